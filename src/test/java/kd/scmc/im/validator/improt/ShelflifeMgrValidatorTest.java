/*
 * Runs the same shelf-life import scenario for assembly bills. AS-2 is refused for a production
 * date after its expiry and AS-1 passes. The stored bill has dates filled on its entry and its
 * first after row, while the second after row's expiry stays empty.
 */
package kd.scmc.im.validator.improt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class ShelflifeMgrValidatorTest {

    @Test
    void datesOfEntryAndAfterRowsAreFilledAndAProductionAfterExpiryIsRefused() {
        String out = Jobs.run("shelflifeimport.json");
        assertTrue(out.contains("message #0 AS-2 Error: 生产日期不能大于到期日期。"));
        assertEquals(0, Jobs.count(out, "AS-1 Error"));
        DynamicObject entry = Jobs.stored("im_assembbill", 1000001L).getDynamicObjectCollection("billentry").get(0);
        assertEquals("2024-01-31", entry.getString("expirydate"));
        // one month back from the expiry date, the end date being the day before the month is up
        assertEquals("2024-03-01", entry.getDynamicObjectCollection("afterentity").get(0).getString("producedate1"));
        assertEquals("", entry.getDynamicObjectCollection("afterentity").get(1).getString("expirydate1"));
    }
}
