/*
 * Runs the warehouse-initialisation scenario. Bills whose warehouse has not finished
 * initialisation, or has no warehouse settings, are refused and stay at A, while bill 11 passes
 * without messages and reaches B.
 */
package kd.scmc.im.validator.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class WarehouseUnFinishInitValidatorTest {

    @Test
    void unfinishedAndMissingWarehouseSettingsAreRefused() {
        String out = Jobs.run("warehouseinit.json");
        assertEquals(1, Jobs.count(out, "#12 OI-INIT Error: 库存组织“North plant”的仓库“New store”未结束初始化"));
        assertEquals(1, Jobs.count(out, "#13 OI-UNSET Error: 库存组织“North plant”的仓库“Yard”未创建仓库设置"));
        assertEquals(0, Jobs.count(out, "message #11"));
        assertEquals("B", Jobs.stored("im_otherinbill", 11).getString("billstatus"));
        assertEquals("A", Jobs.stored("im_otherinbill", 12).getString("billstatus"));
    }
}
