/*
 * Runs bom.json through the launcher and checks the printed output and stored bills: bill 102's
 * three faults are reported on both runs, and bill 101 draws no message.
 */
package kd.scmc.im.opplugin.basedata.bom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class AssembBOMOpTest {

    @Test
    void saveAndSubmitReportTheBadBomAndPassTheGoodOne() {
        String out = Jobs.run("bom.json");
        // save and submit each report the three faults of BOM-BAD, and nothing for BOM-GOOD
        assertEquals(2, Jobs.count(out, "#102 BOM-BAD Error: “组件明细”第1行的“组件编码”与“产品编码”不允许相同"));
        assertEquals(2, Jobs.count(out, "#102 BOM-BAD Error: 组件明细的“生效日期”和“失效日期”存在重叠"));
        assertEquals(2, Jobs.count(out, "#102 BOM-BAD Error: 生效日期和失效日期相同的组件明细分录"));
        // The launcher prints each error as a "message #id" line, so zero here means bill 101 drew
        // no message at any level.
        assertEquals(0, Jobs.count(out, "message #101"));
        assertEquals("B", Jobs.stored("im_assembbom", 101).getString("billstatus"));
        assertEquals("A", Jobs.stored("im_assembbom", 102).getString("billstatus"));
        // The submit header counts both bills, including 102, whose submit fails.
        assertTrue(out.contains("== im_assembbom submit (2 bills)"));
    }
}
