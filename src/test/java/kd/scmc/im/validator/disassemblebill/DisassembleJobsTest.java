/*
 * Runs the disassembly scenario once before all tests and shares its output. after(id) reaches the
 * after rows under the first entry of a stored bill, where most checks look. Errors are asserted
 * per after row, and the stored bill shows which fields the save clears and which master ids it
 * fills from the materials.
 */
package kd.scmc.im.validator.disassemblebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.im.Jobs;

/** Disassembly bill save: after-row checks and the material master sync. */
class DisassembleJobsTest {
    private static String out;

    @BeforeAll
    static void run() {
        out = Jobs.run("disassemble.json");
    }

    private static DynamicObjectCollection after(long id) {
        // Only the first entry's after rows are returned; a bill without entries makes get(0)
        // throw.
        return Jobs.stored("im_disassemblebill", id).getDynamicObjectCollection("billentry").get(0)
                .getDynamicObjectCollection("afterentity");
    }

    @Test
    void auxiliaryPropertyMissingOrIncompleteIsReportedAndClearedWhereUnused() {
        assertEquals(1, Jobs.count(out, "DB-1102 Error: 请输入拆卸前分录第1行中，拆卸后分录第[1]行的“辅助属性”。"));
        assertEquals(1, Jobs.count(out, "DB-1102 Error: 请输入拆卸前分录第1行中，拆卸后分录第[2]行的“辅助属性”。"));
        // The second after row of bill 1101 has its auxiliary property cleared, while the missing
        // ones are reported.
        assertNull(after(1101).get(1).get("auxpty1"));
    }

    @Test
    void afterRowQuantityOfTheOtherSignIsReported() {
        assertEquals(1, Jobs.count(out, "DB-1103 Error: 分录第1行的“数量”在拆卸前后的正负方向应一致，请修改。"));
        assertEquals(0, Jobs.count(out, "message #1104"));
    }

    @Test
    void shelfLifeDatesOfAfterRowsRequiredOrCleared() {
        assertEquals(1, Jobs.count(out, "DB-1103 Error: Before第1行分录中，After物料第[1]行已开启保质期管理，生产日期和到期日期不允许为空。"));
        // The first after row of bill 1101 has its production date cleared after the date error is
        // reported.
        assertNull(after(1101).get(0).get("producedate1"));
    }

    @Test
    void entryAndAfterRowMastersFollowTheirMaterials() {
        DynamicObject entry = Jobs.stored("im_disassemblebill", 1101).getDynamicObjectCollection("billentry").get(0);
        assertEquals(1L, entry.get("materialmasterid_id"));
        assertEquals(3L, after(1101).get(1).get("materialmasterid1_id"));
        // Bill 1104, which gets no message, also has its entry master id set to 1 from its
        // material.
        assertEquals(1L, Jobs.stored("im_disassemblebill", 1104).getDynamicObjectCollection("billentry").get(0)
                .get("materialmasterid_id"));
    }
}
