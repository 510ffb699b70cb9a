/*
 * Runs the integration data file and checks purchase receipts: bill 301 gets an invoice business
 * type, a payment condition and a settlement type, bill 302 gets the default invoice type, and
 * PR-3, which has no supplier, is reported yet still handled with only its org and CNY.
 */
package kd.scmc.im.validator.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class PurReceiveBillIntegrationHandleTest {

    @Test
    void supplierTermsAndInvoiceBusinessTypeAreFilled() {
        String out = Jobs.run("integration.json");
        assertTrue(out.matches("(?s).*handled #301 PR-1: [^\\n]*\"invoicebiztype\":\"bd_invoicebiztype:141 SP00002_S\","
                + "\"paycondition\":\"bd_paycondition:151 PC30\".*\"settletype\":\"bd_settlementtype:161 ST1\".*"));
        // The invoice business type is looked up through this service, called with the arguments
        // 131 and im.
        assertTrue(out.contains("call service mpscmm.msbd.CommonHelperService.getInvoiceBizType[131, im]"));
        // no invoice category: the default invoice business type
        assertTrue(out.matches("(?s).*handled #302 PR-2: [^\\n]*bd_invoicebiztype:1533341968170710016 SP00001_S.*"));
        assertTrue(out.contains("error: “im_purreceivebill”类型编号为“PR-3”的单据没有供应商信息。"));
        assertTrue(out.contains("handled #303 PR-3: {\"id\":303,\"org\":\"bos_org:1 O1\",\"settlecurrency\":\"bd_currency:101 CNY\",\"billno\":\"PR-3\"}"));
    }
}
