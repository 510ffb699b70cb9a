/*
 * Runs the aux-property data file: bill 62 gets one error per before-assembly row that lacks aux
 * properties, and bills 61 and 71 pass, each stored with one row's aux property as null.
 */
package kd.scmc.im.validator.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class AuxptyMustInputValidatorsTest {

    @Test
    void assemblyAfterRowsNeedCompleteAuxPropertiesAndLoseUnwantedOnes() {
        String out = Jobs.run("auxpty.json");
        assertEquals(1, Jobs.count(out, "#62 AS-BAD Error: 请输入组装后分录第1行中，组装前分录第[1]行中“辅助属性”。"));
        assertEquals(1, Jobs.count(out, "#62 AS-BAD Error: 请输入组装后分录第1行中，组装前分录第[2]行中“辅助属性”。"));
        assertEquals(0, Jobs.count(out, "message #61"));
        // This is row 1 of billentry, then the second row of its afterentity sub-entry.
        assertNull(Jobs.stored("im_assembbill", 61).getDynamicObjectCollection("billentry").get(0)
                .getDynamicObjectCollection("afterentity").get(1).get("auxpty1"));
    }

    @Test
    void entryRowsNeedCompleteAuxPropertiesAndLoseUnwantedOnes() {
        String out = Jobs.run("auxpty.json");
        // Row 1 is asked to fill in the aux property, and row 2 to enter it completely.
        assertEquals(1, Jobs.count(out, "#72 OI-BAD Error: 请填写“物料明细”第1行“辅助属性”字段。"));
        assertEquals(1, Jobs.count(out, "#72 OI-BAD Error: 请完整录入“物料明细”第2行“辅助属性”字段。"));
        assertEquals(0, Jobs.count(out, "message #71"));
        assertNull(Jobs.stored("im_otherinbill", 71).getDynamicObjectCollection("billentry").get(1).get("auxpty"));
    }
}
