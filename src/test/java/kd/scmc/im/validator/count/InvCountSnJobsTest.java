/*
 * Runs the serial-number count scenario once before all tests and shares its output through a
 * static field, so the tests only read it and do not depend on their order.
 */
package kd.scmc.im.validator.count;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

/** Count bill by serial number: save and submit checks, and the export of the serial entry. */
class InvCountSnJobsTest {
    private static String out;

    @BeforeAll
    static void run() {
        out = Jobs.run("invcount-sn.json");
    }

    @Test
    void saveComparesSerialRowsWithTheTruncatedCountedQuantity() {
        // The two serial rows are compared with the counted quantity truncated, per the test name,
        // and the mismatch keeps CB-NEW2 from being stored.
        assertEquals(1, Jobs.count(out, "CB-NEW2 Error: 方案编号CS-2，物料M-PHONE，Phone，序列号数量2和物料数量3.7不一致"));
        assertTrue(out.contains("stored #0 CB-NEW2: (not stored)"));
        assertTrue(out.matches("(?s).*stored #\\d+ CB-NEW1: \\{.*"));
    }

    @Test
    void submitRejectsFractionalAndMismatchedCountedQuantities() {
        assertEquals(1, Jobs.count(out, "CB-802 Error: 物料M-PHONE（Phone）已启用序列号管理，Counted base qty不允许为小数。"));
        assertEquals(1, Jobs.count(out, "CB-802 Error: 方案编号“CS-1”，物料明细行2，序列号数量1与Counted base qty3不一致，请修改。"));
        assertEquals(0, Jobs.count(out, "message #801"));
        assertEquals("B", Jobs.stored("im_invcountbill", 801).getString("billstatus"));
        assertEquals("A", Jobs.stored("im_invcountbill", 802).getString("billstatus"));
    }

    @Test
    void exportedSerialEntryFileNameGetsTheTimeAppended() {
        // Thirteen digits fit a time in milliseconds appended to the file name; the second
        // argument prints the whole output when the match fails.
        assertTrue(out.matches("(?s).*export im_invcountbill #801 billentry.subentryentity: 2 rows to "
                + "Count bill_Serial numbers\\d{13}\\.csv\n.*"), out);
    }
}
