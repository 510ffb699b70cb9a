/*
 * Specializes the settlement-currency step for sales-out bills, using the customer instead of the
 * supplier. After the inherited handling, the bill's settlement currency comes from the customer
 * cache returned by getCustomerInfo(). When that customer has no settlement currency, the
 * organization's currency is used. A missing or uncached customer only records an error through
 * setErrorMsg.
 */
package kd.scmc.im.validator.integration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class SaleOutIntegrationHandle extends EASIntegrationHandle{

    @Override
    public void settlecurrencyHandle(final DynamicObject data, final Long orgId, final String settleCurrency) {
        super.settlecurrencyHandle(data, orgId, settleCurrency);
        final DynamicObject customer = (DynamicObject) data.get("customer");
        // With no customer on the bill, the value set by the inherited step stays in place.
        if(customer == null) {
            this.setErrorMsg(String.format(
                                ResManager.loadKDString(
                                        "“%1$s”类型编号为“%2$s”的单据没有客户信息。",
                                        "EASIntegrationHandle_3",
                                        "scmc-im-opplugin",
                                        new Object[0]),
                                        data.getDataEntityType().getName(),
                                        data.getString("billno")));
            return;
        }
        final Long customerId = (Long) customer.getPkValue();
        if (this.getCustomerInfo().containsKey(customerId)) {
            final DynamicObject customerCache = this.getCustomerInfo().get(customerId);
            final DynamicObject settlementCy = customerCache.getDynamicObject("settlementcyid");
            if(settlementCy != null) {
                // Unlike the supplier-based handlers, this stores the currency's primary key
                // rather than the currency object.
                data.set(settleCurrency, settlementCy.getPkValue());
            }
            else {
                data.set(settleCurrency, this.getOrgCurrencyInfo().get(orgId));
            }
        }
        else {
            // An uncached customer leaves the field as the inherited step set it and adds one
            // error.
            this.setErrorMsg(String.format(
                                ResManager.loadKDString(
                                        "“%1$s”类型编号为“%2$s”的单据没有查询到客户的信息。",
                                        "EASIntegrationHandle_4",
                                        "scmc-im-opplugin",
                                        new Object[0]),
                                        data.getDataEntityType().getName(),
                                        data.getString("billno")));
        }
    }

}
