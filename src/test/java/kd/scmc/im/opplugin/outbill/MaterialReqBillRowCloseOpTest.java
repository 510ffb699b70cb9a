/*
 * Runs row close on transfer applications and a material requisition. A bill with no open row left
 * moves to status D, and the closed rows are passed on to be released.
 */
package kd.scmc.im.opplugin.outbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class MaterialReqBillRowCloseOpTest {

    @Test
    void rowCloseClosesBillsWithoutOpenRowsAndReleasesTheClosedRows() {
        String out = Jobs.run("rowclose.json");
        assertEquals("D", Jobs.stored("im_transapply", 1).getString("billstatus"));
        // TA-PART still has an open row
        assertEquals("C", Jobs.stored("im_transapply", 2).getString("billstatus"));
        assertEquals("D", Jobs.stored("im_materialreqbill", 3).getString("billstatus"));
        // The closed entries are grouped by business time: entries 11 and 12 share one time, and
        // entry 21 has another.
        assertTrue(out.contains("[fi.cal.CalTransInIsOverService {bills=[{biztime=2026-03-02, entryIds=[11, 12]}, "
                + "{biztime=2026-03-05, entryIds=[21]}]}]"));
        // All three transfer-application entries go out in a single release request.
        assertEquals(1, Jobs.count(out, "{formId=im_transapply, operateKey=rowclose, action=rowclose, entryIds=[11, 12, 21]}"));
        assertEquals(1, Jobs.count(out, "{formId=im_materialreqbill, operateKey=rowclose, action=rowclose, entryIds=[31]}"));
    }
}
