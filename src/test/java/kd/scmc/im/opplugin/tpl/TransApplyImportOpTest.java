/*
 * Runs the transfer-apply import and reads back the first row of bill 1000001. Its transfer-in and
 * transfer-out base quantities start at zero, while the remaining transfer-out quantities equal
 * the row's quantities: 10, and 20 in base units.
 */
package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class TransApplyImportOpTest {

    @Test
    void remainingTransferOutIsTheQuantityAndBillsWithoutEntriesImport() {
        String out = Jobs.run("transapplyimport.json");
        assertTrue(out.contains("== import im_transapply save (2 bills)"));
        DynamicObject row = Jobs.stored("im_transapply", 1000001L).getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, row.getBigDecimal("transinqty").signum());
        assertEquals(0, row.getBigDecimal("transoutbaseqty").signum());
        assertEquals(10, row.getBigDecimal("remaintransoutqty").intValue());
        assertEquals(20, row.getBigDecimal("remaintransoutbaseqty").intValue());
        // Bill 1000004 is stored even though, per the test name, it has no entries.
        assertTrue(out.contains("stored #1000004 TA-2: {\"id\":1000004"));
    }
}
