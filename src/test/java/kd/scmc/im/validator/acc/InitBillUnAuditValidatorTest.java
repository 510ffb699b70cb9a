/*
 * Runs the opening-bill unaudit scenario and checks which bills the unaudit validators refuse.
 * These are an opening bill of a warehouse whose initialisation is finished, one that is already
 * costed, and an initial purchase in-bill whose costing period is closed.
 */
package kd.scmc.im.validator.acc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class InitBillUnAuditValidatorTest {

    @Test
    void openingBillsOfFinishedWarehousesOrAlreadyCostedStayAudited() {
        String out = Jobs.run("initbill-unaudit.json");
        assertEquals(1, Jobs.count(out, "#22 IB-DONE Error: 仓库“Main store”初始化已完成，初始库存单不可反审核。"));
        assertEquals(1, Jobs.count(out, "#23 IB-COSTED Error: 单据已生成存货核算成本记录“CR-0003”"));
        assertEquals(0, Jobs.count(out, "message #21"));
        // Bill 21 passed, so the unaudit took it to A, while the refused bill 23 keeps C.
        assertEquals("A", Jobs.stored("im_initbill", 21).getString("billstatus"));
        assertEquals("C", Jobs.stored("im_initbill", 23).getString("billstatus"));
    }

    @Test
    void initialBillsInAClosedCostingPeriodStayAudited() {
        String out = Jobs.run("initbill-unaudit.json");
        assertEquals(1, Jobs.count(out, "#32 PI-CLOSEDPERIOD Error: 初始化单据的核算结账期间“2024-01”已结账，不允许反审核。"));
        // The period lookup is made once for both purchase in-bills, with ids 32 and 31 in that
        // order.
        assertEquals(1, Jobs.count(out, "call service fi.cal.CalCloseService.queryBillPeriod[im_purinbill, [32, 31]]"));
        assertEquals("A", Jobs.stored("im_purinbill", 31).getString("billstatus"));
        assertEquals("C", Jobs.stored("im_purinbill", 32).getString("billstatus"));
    }
}
