package kd.scmc.im.validator.inbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

/** Production in-bill unaudit and charge-against: split/restructure bills and later material changes. */
class UnauditJobsTest {
    private static String out;

    @BeforeAll
    static void run() {
        out = Jobs.run("unaudit.json");
    }

    @Test
    void billMadeBySplitOrRestructureCannotBeUnaudited() {
        assertEquals(1, Jobs.count(out, "MI-1302 Error: 拆分/改制生成不允许反审核。"));
        assertEquals("A", Jobs.stored("im_mdc_mftmanuinbill", 1301).getString("billstatus"));
    }

    @Test
    void materialChangedOnOrAfterTheAuditBlocksUnauditAndChargeAgainst() {
        // inventory-info record on the audit day; master record (optype D) after the audit
        assertEquals(1, Jobs.count(out, "MI-1303 Error: 存在中途修改基础数据记录，不允许反审核。"));
        assertEquals(1, Jobs.count(out, "MI-1304 Error: 存在中途修改基础数据记录，不允许冲销。"));
        assertEquals(0, Jobs.count(out, "message #1301"));
    }
}
