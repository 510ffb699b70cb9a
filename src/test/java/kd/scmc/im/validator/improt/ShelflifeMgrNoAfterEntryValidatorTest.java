/*
 * Runs the shelf-life import scenario and checks the other in-bills. The production-after-expiry
 * error is judged on the recomputed expiry, so OI-2, whose two dates were both imported, passes.
 * The second row of bill 1000005 is stored with an empty production date.
 */
package kd.scmc.im.validator.improt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class ShelflifeMgrNoAfterEntryValidatorTest {

    @Test
    void recomputedExpiryIsWhatTheOrderCheckSees() {
        String out = Jobs.run("shelflifeimport.json");
        assertTrue(out.contains("message #0 OI-3 Error: 生产日期不能大于到期日期。"));
        // both dates of OI-2 were imported: the expiry date is recomputed from the production date
        assertEquals(0, Jobs.count(out, "OI-2 Error"));
        assertEquals("2024-03-09", Jobs.stored("im_otherinbill", 1000008L).getDynamicObjectCollection("billentry")
                .get(0).getString("expirydate"));
        assertEquals("", Jobs.stored("im_otherinbill", 1000005L).getDynamicObjectCollection("billentry")
                .get(1).getString("producedate"));
    }
}
