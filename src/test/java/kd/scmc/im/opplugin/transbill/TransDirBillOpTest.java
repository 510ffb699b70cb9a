/*
 * Runs the direct-transfer audit scenario, whose output logs service calls, links between bills
 * and stored records. Submit writes back purchase receipt data in one call for bills 5, 6 and 7.
 * Audit pushes an other in-bill only for the row whose supplier has an OEM org. Unaudit deletes
 * that pushed bill, calls the delivery service and zeroes the row's unoeminqty, but it is refused
 * when the downstream bill is already audited.
 */
package kd.scmc.im.opplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class TransDirBillOpTest {

    @Test
    void submitWritesBackPurchaseReceiptDataOfEveryBill() {
        String out = Jobs.run("transdir-audit.json");
        assertEquals(1, Jobs.count(out, "call session PurUpdReceiptDataService [scm.pur.PurUpdReceiptDataService "
                + "{ids=[5, 6, 7], entityName=im_transdirbill}]"));
    }

    @Test
    void auditPushesAnOtherInBillForTheOemSupplierRowOnly() {
        String out = Jobs.run("transdir-audit.json");
        // TD-NOOEM's supplier row has no OEM org, TD-OEM's second row is not a supplier's
        assertEquals(1, Jobs.count(out, "  link im_transdirbill#"));
        assertTrue(out.contains("link im_transdirbill#5 billentry#51 -> im_otherinbill#1000001 billentry#1000002"));
        assertTrue(out.contains("stored #1000001: {\"id\":1000001,\"org\":\"bos_org:100 ORG-1\",\"billentry\":[{\"id\":1000002,"
                + "\"seq\":1,\"material\":\"bd_material:1 M-1\",\"qty\":5}],\"billstatus\":\"A\"}"));
    }

    @Test
    void unauditDeletesThePushedOtherInBillAndCallsSrm() {
        String out = Jobs.run("transdir-audit.json");
        assertNull(Jobs.stored("im_otherinbill", 1000001));
        assertTrue(out.contains("call session im_transdirbill_unaudit [scmc.im.TransDirUnAuditCallSrmService.callSrmService "
                + "{param={entityName=pur_moduledelivery, ids=[800]}}] businessType=deleteSrmBill"));
        assertEquals("0", Jobs.stored("im_transdirbill", 5).getDynamicObjectCollection("billentry").get(0)
                .getString("unoeminqty"));
        // TD-DONE's other in-bill is audited: the host refuses its delete, so the unaudit is refused
        assertTrue(out.contains("success: false - 下游其他入库单非暂存状态，不允许反审核。"));
        // Both bills keep status C, so the refused unaudit changed neither of them.
        assertEquals("C", Jobs.stored("im_transdirbill", 8).getString("billstatus"));
        assertEquals("C", Jobs.stored("im_otherinbill", 900).getString("billstatus"));
    }
}
