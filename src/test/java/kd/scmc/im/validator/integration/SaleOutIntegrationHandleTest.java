/*
 * Runs the integration data file and checks the settlement currency of sales out-bills: USD for
 * bill 401; SO-2's customer is not found, which is reported, and the bill is still handled with
 * CNY.
 */
package kd.scmc.im.validator.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class SaleOutIntegrationHandleTest {

    @Test
    void settlementCurrencyComesFromTheCustomerAndAnUnknownCustomerIsReported() {
        String out = Jobs.run("integration.json");
        assertTrue(out.matches("(?s).*handled #401 SO-1: [^\\n]*\"settlecurrency\":\"bd_currency:102 USD\".*"));
        assertTrue(out.contains("error: “im_saloutbill”类型编号为“SO-2”的单据没有查询到客户的信息。"));
        assertTrue(out.matches("(?s).*handled #402 SO-2: [^\\n]*\"settlecurrency\":\"bd_currency:101 CNY\".*"));
    }
}
