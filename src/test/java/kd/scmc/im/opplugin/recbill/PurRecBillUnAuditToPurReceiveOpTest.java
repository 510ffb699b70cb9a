/*
 * Unaudits purchase receipt bills. Only bills whose supplier collaborates have their collaboration
 * receipt 800 and receipt return 810 unaudited and deleted, each in one service call.
 */
package kd.scmc.im.opplugin.recbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class PurRecBillUnAuditToPurReceiveOpTest {

    @Test
    void unauditDeletesCollaborationReceiptsAndReturnsOfCollaborativeSuppliersOnly() {
        String out = Jobs.run("purreceive.json");
        assertEquals(1, Jobs.count(out, "[scm.pur.PurBillUnAduitAndDeleteService {param={ids=[800], entityName=pur_receipt}}]"));
        assertEquals(1, Jobs.count(out, "[scm.pur.PurBillUnAduitAndDeleteService {param={ids=[810], entityName=pur_receipt_return}}]"));
        // PR-PLAIN's supplier does not collaborate: its receipt 820 stays
        assertEquals(0, Jobs.count(out, "820"));
    }
}
