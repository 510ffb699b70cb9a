/*
 * Unaudits material requisitions and transfer applications. A closed row, or a base-data change
 * made part-way through, refuses the unaudit and leaves the bill at status C. The other bills go
 * back to status A.
 */
package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class ApplyBillTplUnAuditOpTest {

    @Test
    void closedRowsAndLaterMaterialChangesBlockUnaudit() {
        String out = Jobs.run("applybill-unaudit.json");
        assertTrue(out.contains("#932 MR-932 Error: 物料明细第2行已关闭，不能反审核。"));
        assertTrue(out.contains("#933 MR-933 Error: 存在中途修改基础数据记录，不允许反审核。"));
        // transfer applications keep the close state in rowbillstatus
        assertTrue(out.contains("#942 TA-942 Error: 物料明细第1行已关闭，不能反审核。"));
        assertEquals("A", Jobs.stored("im_materialreqbill", 931).getString("billstatus"));
        // Refused bills keep their audited status C.
        assertEquals("C", Jobs.stored("im_materialreqbill", 932).getString("billstatus"));
        assertEquals("A", Jobs.stored("im_transapply", 941).getString("billstatus"));
        assertEquals("C", Jobs.stored("im_transapply", 942).getString("billstatus"));
    }
}
