/*
 * Runs the apply-bill data file once for all three tests, which then read its messages and the
 * bills as stored afterwards; unsubmit results are taken from the first billentry row of bills 703
 * and 713.
 */
package kd.scmc.im.validator.outbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

/** Material requisitions and transfer applications: unaudit with closed rows, and unsubmit. */
class ApplyBillJobsTest {
    private static String out;

    @BeforeAll
    static void run() {
        out = Jobs.run("applybills.json");
    }

    @Test
    void closedRowsBlockUnauditReadFromTheFormsOwnStatusField() {
        assertEquals(1, Jobs.count(out, "MR-702 Error: 物料明细第2、3行已关闭，不能反审核。"));
        assertEquals(1, Jobs.count(out, "TA-712 Error: 物料明细第2行已关闭，不能反审核。"));
        // a transfer application's rowstatus is not its close state
        assertEquals("A", Jobs.stored("im_transapply", 711).getString("billstatus"));
        assertEquals("A", Jobs.stored("im_materialreqbill", 701).getString("billstatus"));
    }

    @Test
    void requisitionUnsubmitZeroesOutAndRemainingQuantities() {
        DynamicObject row = Jobs.stored("im_materialreqbill", 703).getDynamicObjectCollection("billentry").get(0);
        // compareTo is used rather than equals because BigDecimal equals also compares scale, so 0
        // and 0.00 would count as different.
        assertEquals(0, row.getBigDecimal("remainoutqty").compareTo(BigDecimal.ZERO));
        assertEquals(0, row.getBigDecimal("outbaseqty").compareTo(BigDecimal.ZERO));
        assertEquals(4, row.getInt("auditqty"));
    }

    @Test
    void transferApplicationUnsubmitClearsRemainingQuantitiesAndReopensRows() {
        DynamicObject row = Jobs.stored("im_transapply", 713).getDynamicObjectCollection("billentry").get(0);
        // Here the remaining quantities become null, whereas the requisition's become zero.
        assertNull(row.get("remaintransoutqty"));
        assertNull(row.get("remtrsinbaseqty"));
        assertEquals("A", row.getString("rowbillstatus"));
    }
}
