/*
 * Runs un-submit on three location transfers. Bill 962 is refused because its computed book date
 * is not after the warehouse's closed date. Bill 963 is refused because its book date is not after
 * the owner's costing close date. Only bill 961 returns to status A and publishes the unsubmit
 * event.
 */
package kd.scmc.im.opplugin.location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class LocationTransferUnSubmitOPTest {

    @Test
    void closedInventoryAndCostingPeriodsBlockUnsubmitAndTheOthersPublishTheEvent() {
        String out = Jobs.run("locationtransfer-unsubmit.json");
        assertTrue(out.contains("#962 LT-962 Error: 库存组织“North plant”的仓库“Main store”当前计算后记账日期“2026-03-20”"
                + "小于等于已关账日期“2026-03-31”，不能撤销提交当前及以前记账日期单据"));
        assertTrue(out.contains("#963 LT-963 Error: 当前计算后记账日期“2026-04-10”小于等于货主（编码“ORG2”，名称“South plant”）"
                + "的核算关账日期“2026-04-30”，不能撤销提交当前及以前记账日期单据"));
        assertEquals(0, Jobs.count(out, "message #961"));
        assertEquals(1, Jobs.count(out, "call event im_locationtransfer.unsubmit [961]"));
        // Counting every event line shows that the refused bills publish no event.
        assertEquals(1, Jobs.count(out, "call event"));
        assertEquals("A", Jobs.stored("im_locationtransfer", 961).getString("billstatus"));
        assertEquals("B", Jobs.stored("im_locationtransfer", 962).getString("billstatus"));
        assertEquals("B", Jobs.stored("im_locationtransfer", 963).getString("billstatus"));
    }
}
