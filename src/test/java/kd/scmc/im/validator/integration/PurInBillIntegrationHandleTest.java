/*
 * Runs the integration data file and checks each purchase in-bill's settlement currency: USD for
 * bill 201, CNY for 202, and two errors for PI-3, which has no supplier and whose org has no base
 * currency.
 */
package kd.scmc.im.validator.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class PurInBillIntegrationHandleTest {

    @Test
    void settlementCurrencyComesFromTheSupplierElseTheOrg() {
        String out = Jobs.run("integration.json");
        assertTrue(out.matches("(?s).*handled #201 PI-1: [^\\n]*\"settlecurrency\":\"bd_currency:102 USD\".*"));
        assertTrue(out.matches("(?s).*handled #202 PI-2: [^\\n]*\"settlecurrency\":\"bd_currency:101 CNY\".*"));
        assertTrue(out.contains("error: “im_purinbill”类型编号为“PI-3”的单据未查询到组织的本位币信息。"));
        assertTrue(out.contains("error: “im_purinbill”类型编号为“PI-3”的单据没有供应商信息。"));
    }
}
