/*
 * Runs the transfer-out submit scenario. Bill 972 is refused because its in warehouse manages
 * locations and row 1 has none, so it stays at status A. Bill 971 moves to B with remaining
 * transfer-in and return quantities equal to 5 units, 50 in base units, its return quantity at
 * zero and its owner set to 301.
 */
package kd.scmc.im.opplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class TransOutSubmitOpTest {

    @Test
    void submitNeedsTheTransitLocationAndRestartsTransferInAndReturnCounters() {
        String out = Jobs.run("transout-submit.json");
        assertTrue(rows(out, "#972 TO-972 Error: 分录.*\\[1\\].*的“In warehouse”启用了仓位管理，请录入“In location”。"));
        assertEquals(0, Jobs.count(out, "message #971"));
        DynamicObject row = Jobs.stored("im_transoutbill", 971).getDynamicObjectCollection("billentry").get(0);
        assertEquals(5, row.getBigDecimal("remaintransinqty").intValue());
        assertEquals(50, row.getBigDecimal("remaintransinbaseqty").intValue());
        assertEquals(0, row.getBigDecimal("returnqty").signum());
        assertEquals(5, row.getBigDecimal("remainreturnqty").intValue());
        assertEquals(50, row.getBigDecimal("remainreturnbaseqty").intValue());
        assertEquals(301L, row.getLong("owner.id"));
        assertEquals("B", Jobs.stored("im_transoutbill", 971).getString("billstatus"));
        assertEquals("A", Jobs.stored("im_transoutbill", 972).getString("billstatus"));
    }

    /** A line of the output with the bill's message about row 1 (the row list's wording is the error code's). */
    private static boolean rows(String out, String regex) {
        // find looks for the pattern anywhere in the output, so the regex need not match a whole
        // line.
        return Pattern.compile(regex).matcher(out).find();
    }
}
