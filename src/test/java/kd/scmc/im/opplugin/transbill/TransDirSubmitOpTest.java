/*
 * Runs the direct-transfer submit scenario and checks what the submit refuses and what it resets.
 * Bill 82 gets one error per row: a location is missing where the out warehouse needs one, and
 * given where it does not. Bill 83 is refused because its out and in sides are identical. Bill 84
 * fails for a missing in-lot and stays at status A, while bill 81 passes with its counters reset.
 */
package kd.scmc.im.opplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class TransDirSubmitOpTest {

    @Test
    void submitChecksLocationsAndInLotsAndResetsTheCounters() {
        String out = Jobs.run("transdir-submit.json");
        assertEquals(1, Jobs.count(out, "#82 TD-LOCATION Error: 分录行[1]的“调出仓库”启用了仓位管理，请录入“调出仓位”。"));
        assertEquals(1, Jobs.count(out, "#82 TD-LOCATION Error: 分录行[2]的“调出仓库”未启用仓位管理，不能录入“调出仓位”。"));
        assertEquals(0, Jobs.count(out, "message #81"));
        DynamicObject row = Jobs.stored("im_transdirbill", 81).getDynamicObjectCollection("billentry").get(0);
        // compareTo is used rather than equals so that a scale difference, such as 10 against
        // 10.00, does not fail the check.
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("returnqty")));
        assertEquals(0, new BigDecimal(10).compareTo(row.getBigDecimal("remainreturnqty")));
        assertEquals(0, new BigDecimal(20).compareTo(row.getBigDecimal("unoeminbaseqty")));
        assertEquals("L01", Jobs.stored("im_transdirbill", 81).getDynamicObjectCollection("billentry").get(1)
                .getString("lotnumber"));
        // a lot material of a cross-org transfer without in-lot stops the submit
        assertTrue(out.contains("success: false - 请填写“物料明细”第1行“调入批号”。"));
        assertEquals("A", Jobs.stored("im_transdirbill", 84).getString("billstatus"));
    }

    @Test
    void sameWarehouseOwnerStatusAndKeeperOnBothSidesIsRefused() {
        String out = Jobs.run("transdir-submit.json");
        assertEquals(1, Jobs.count(out, "#83 TD-SAMESIDE Error: 分录第1行的调出与调入的仓库、货主、库存状态、保管者及项目均相同"));
        assertEquals("A", Jobs.stored("im_transdirbill", 83).getString("billstatus"));
    }
}
