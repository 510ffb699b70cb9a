/*
 * Runs the warehouse-material data file: row 2 of bill 12 (M-BOLT) is refused both as undefined in
 * its warehouse and as outside the keeper's scope, no row 1 is named anywhere, and bill 11 is
 * stored with status B.
 */
package kd.scmc.im.validator.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class WarehouseMaterialValidatorTest {

    @Test
    void materialsOutsideTheWarehouseAndKeeperScopeAreRefused() {
        String out = Jobs.run("warehousematerial.json");
        assertEquals(1, Jobs.count(out, "#12 WM-BAD Error: 物料明细第2行，物料：M-BOLT（Bolt）未在对应仓库中定义"));
        assertEquals(1, Jobs.count(out, "#12 WM-BAD Error: 物料明细第2行，物料：M-BOLT（Bolt）不在库管员（组、部门）管理范围内"));
        assertEquals(0, Jobs.count(out, "第1行"));
        assertEquals("B", Jobs.stored("im_otherinbill", 11).getString("billstatus"));
    }
}
