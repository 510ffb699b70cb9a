/*
 * Runs the integration data file and checks the purchase in-bill lines: bill 201 is handled
 * carrying its org's rate table RT1, and PI-3, whose org has none, is reported yet still handled
 * without one.
 */
package kd.scmc.im.validator.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class NCIntegrationUnitTest {

    @Test
    void purchaseInBillsGetTheirOrgsRateTableAndAnOrgWithoutOneIsReported() {
        String out = Jobs.run("integration.json");
        assertTrue(out.contains("handled #201 PI-1: {\"id\":201,\"exratetable\":\"bd_exratetable:111 RT1\""));
        assertTrue(out.contains("error: “im_purinbill”类型编号为“PI-3”的单据未查询到组织的汇率表信息。"));
        assertTrue(out.contains("handled #203 PI-3: {\"id\":203,\"org\":\"bos_org:2 O2\",\"billno\":\"PI-3\"}"));
    }
}
