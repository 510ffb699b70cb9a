package kd.scmc.im.opplugin.count;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class InvCountBillAuditOpTest {

    @Test
    void lossesAndGainsArePushedPairedAndTheSchemeCompletes() {
        String out = Jobs.run("invcountbill.json");
        // CB-1: one out-bill for its loss, one in-bill for its gain; CB-2: VMI and other rows split
        assertEquals(2, Jobs.count(out, "link im_invcountbill#902 billentry#902"));
        assertEquals(0, Jobs.count(out, "link im_invcountbill#905"));
        Matcher m = Pattern.compile("#9011 -> im_otheroutbill#\\d+ billentry#(\\d+)").matcher(out);
        assertTrue(m.find());
        assertTrue(out.contains("\"lotnumber\":\"L2\",\"qty\":1,\"baseqty\":1,\"srcbillentryid\":" + m.group(1) + "}"));
        assertTrue(out.contains("\"lotnumber\":\"L1\",\"qty\":2,\"baseqty\":2}"));
        List<DynamicObject> relations = Store.get().all("sbs_billsnrelation");
        assertEquals(2, relations.size());
        assertEquals(2, relations.get(0).getDynamicObjectCollection("entryentity").size());
        assertEquals("im_otherinbill", relations.get(1).getString("billtype"));
        assertEquals("B", Jobs.stored("im_invcountscheme", 801).getString("completestatus"));
        assertEquals("A", Jobs.stored("im_invcountscheme", 802).getString("completestatus"));
        // CB-6: its gain row has no lot, so the in-bill is not saved, the audit fails with the
        // save's reason and the out-bill pushed before it is rolled back with its links
        assertTrue(out.contains("success: false - 盘点表审核生成其他出入库单据失败，im_otherinbill: not saved: "
            + "第1行物料已开启批号管理，批号不允许为空。"));
        assertEquals(0, Jobs.count(out, "link im_invcountbill#906"));
        assertEquals("B", Jobs.stored("im_invcountbill", 906).getString("billstatus"));
    }
}
