/*
 * Adds purchase-receipt rules on top of the inherited EAS handling. The settlement currency is
 * taken from the cached supplier or, failing that, from the organization's currency. The invoice
 * business type, payment condition and settlement type are derived from the bill's own supplier.
 * inVoiceBizTypeHandle asks the mpscmm/msbd CommonHelperService for the invoice business type
 * matching the supplier's invoice category in the im application, and writes DEFAULT_INVOICE_BIZ
 * whenever none is found.
 */
package kd.scmc.im.validator.integration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;

public class PurReceiveBillIntegrationHandle extends EASIntegrationHandle{

    /**
     * Id written to invoicebiztype when the supplier has no invoice category or the service
     * returns nothing.
     */
    private static final Long DEFAULT_INVOICE_BIZ = 1533341968170710016L;

    @Override
    public void settlecurrencyHandle(final DynamicObject data, final Long orgId, final String settlecurrency) {
        // 来源系统EAS集成标准字段处理
        super.settlecurrencyHandle(data, orgId, settlecurrency);
        final DynamicObject supplier = (DynamicObject) data.get("supplier");
        // Same rule as for purchase-in bills: no supplier means an error, and the currency set by
        // the inherited step is kept.
        if(supplier == null) {
            this.setErrorMsg(String.format(
                                            ResManager.loadKDString(
                                                    "“%1$s”类型编号为“%2$s”的单据没有供应商信息。",
                                                    "EASIntegrationHandle_1",
                                                    "scmc-im-opplugin",
                                                    new Object[0]),
                                                    data.getDataEntityType().getName(),
                                                    data.getString("billno")));
            return;
        }
        final Long supplierId = (Long) supplier.getPkValue();
        if (this.getSupplierInfo().containsKey(supplierId)) {
            final DynamicObject supplierCache = this.getSupplierInfo().get(supplierId);
            final DynamicObject settlementCy = supplierCache.getDynamicObject("settlementcyid");
            if(settlementCy != null) {
                data.set(settlecurrency, settlementCy);
            }
            else {
                // Used when the cached supplier has no settlement currency.
                data.set(settlecurrency, this.getOrgCurrencyInfo().get(orgId));
            }
        }
        else {
            this.setErrorMsg(String.format(
                                        ResManager.loadKDString(
                                                "“%1$s”类型编号为“%2$s”的单据没有查询到供应商的信息。",
                                                "EASIntegrationHandle_2",
                                                "scmc-im-opplugin",
                                                new Object[0]),
                                                data.getDataEntityType().getName(),
                                                data.getString("billno")));
        }
    }

    // 发票业务类型
    @Override
    public void inVoiceBizTypeHandle(final DynamicObject data) {
        super.inVoiceBizTypeHandle(data);
        // 赋值 付款条件 付款方式
        final DynamicObject supplier = (DynamicObject) data.get("supplier");
        // Without a supplier, both payment fields are cleared and invoicebiztype keeps whatever
        // the inherited step set.
        if(supplier == null) {
            data.set("paycondition", null);
            data.set("settletype", null);
            return;
        }

        // These values come from the supplier object on the bill, not from the supplier cache, and
        // only their ids are stored; a missing value stores null.
        final DynamicObject settlementType = supplier.getDynamicObject("settlementtypeid");
        final DynamicObject payCond = supplier.getDynamicObject("paycond");
        data.set("paycondition", (payCond == null ? null: payCond.getPkValue()));
        data.set("settletype", (settlementType == null ? null: settlementType.getPkValue()));

        final DynamicObject invoiceType=(DynamicObject) supplier.get("invoicecategory");
        String appId = "im";
        if(invoiceType != null && appId != null) {
            final Long invoiceTypeId = invoiceType.getLong("id");
            // The remote call takes the invoice category id and then the application id; a null
            // answer falls back to the default id below.
            final DynamicObject invoiceBizType =
            (DynamicObject) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "CommonHelperService", "getInvoiceBizType", new Object[] {
                            invoiceTypeId, appId
            });
            if(invoiceBizType != null) {
                // 属性赋值
                data.set("invoicebiztype", invoiceBizType);
            }
            else {
                data.set("invoicebiztype", DEFAULT_INVOICE_BIZ);
            }
        }
        else {
            data.set("invoicebiztype", DEFAULT_INVOICE_BIZ);
        }
    }

}
