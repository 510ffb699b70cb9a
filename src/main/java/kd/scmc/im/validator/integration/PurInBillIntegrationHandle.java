/*
 * Specializes the settlement-currency step for purchase-in bills. After the inherited handling
 * runs, the bill's settlement currency is overwritten from the supplier cache returned by
 * getSupplierInfo(), falling back to the organization's currency. Problems are reported through
 * setErrorMsg rather than thrown, and in each error case the value set by the inherited step stays
 * in place.
 */
package kd.scmc.im.validator.integration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class PurInBillIntegrationHandle extends EASIntegrationHandle{

    @Override
    public void settlecurrencyHandle(final DynamicObject data, final Long orgId, final String settlecurrency) {
        // 来源系统EAS集成标准字段处理
        super.settlecurrencyHandle(data, orgId, settlecurrency);
        // With no supplier, only an error is recorded and the field keeps what the inherited step
        // set.
        final DynamicObject supplier = (DynamicObject) data.get("supplier");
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
        // The supplier must be in the cache; the supplier object on the bill itself is not read
        // for the currency.
        if (this.getSupplierInfo().containsKey(supplierId)) {
            final DynamicObject supplierCache = this.getSupplierInfo().get(supplierId);
            final DynamicObject settlementCy = supplierCache.getDynamicObject("settlementcyid");
            if(settlementCy != null) {
                data.set(settlecurrency, settlementCy);
            }
            else {
                // A cached supplier without a settlement currency falls back to the value held for
                // orgId in getOrgCurrencyInfo().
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

}
