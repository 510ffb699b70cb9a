package kd.scmc.im.opplugin.disassemblebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.im.Jobs;

class DisassembleBillSubmitOpTest {

    @Test
    void submitChecksAfterRowsMatchesLotsStampsAndPublishesTheEvent() {
        String out = Jobs.run("disassemble-submit.json");
        assertTrue(rows(out, "#952 DB-952 Error: 分录.*\\[1\\].*的“Warehouse after”启用了仓位管理，请录入“Location after”。"));
        assertTrue(out.contains("#952 DB-952 Error: 拆卸前物料明细第1行的拆卸后物料明细，“成本分摊比例%”合计不等于0或者100，请修改。"));
        // the conversion family's quantity sign check, from the template plug-in
        assertTrue(out.contains("#953 DB-953 Error: 分录第1行的“数量”在拆卸前后的正负方向应一致，请修改。"));
        assertEquals(0, Jobs.count(out, "message #951"));
        assertEquals(1, Jobs.count(out, "call event im_disassemblebill.submit [951]"));
        DynamicObject bill = Jobs.stored("im_disassemblebill", 951);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(7L, bill.getLong("lastupdateuser.id"));
        DynamicObjectCollection after = bill.getDynamicObjectCollection("billentry").get(0)
                .getDynamicObjectCollection("afterentity");
        // the lot of the frame's master, not the wheel's lot of the same number
        assertEquals(71L, after.get(0).getLong("lot1.id"));
        assertNull(after.get(1).get("lot1"));
        assertEquals("A", Jobs.stored("im_disassemblebill", 952).getString("billstatus"));
    }

    /** A line of the output with the bill's message about row 1 (the row list's wording is the error code's). */
    private static boolean rows(String out, String regex) {
        return Pattern.compile(regex).matcher(out).find();
    }
}
