/*
 * Runs the adjust-bill scenario and splits its output on the section marker. Section 1 holds the
 * submit run, 2 the unsubmit, 3 the unaudit and 4 an unsubmit of an empty batch. Each test reruns
 * the scenario and checks one section.
 */
package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class TransFormBillTplOpsTest {

    private static String section(String out, int run) {
        // Index 0 is whatever comes before the first marker, so runs count from 1. An index past
        // the last section throws ArrayIndexOutOfBoundsException.
        return out.split("== ")[run];
    }

    @Test
    void submitTrimsTheDatesToTheDayAndRecordsTheBills() {
        String submit = section(Jobs.run("transformbill.json"), 1);
        assertTrue(submit.contains("\"bookdate\":\"2026-03-05\",\"billstatus\":\"B\",\"org\":\"bos_org:100 ORG-1\",\"billno\":\"AD-701\",\"biztime\":\"2026-03-05\"}"));
        assertTrue(submit.contains("\"billtype\":\"im_adjustbill\",\"billid\":701,\"billno\":\"AD-701\",\"org\":\"bos_org:100 ORG-1\","
                + "\"operatorgroup\":\"bd_operatorgroup:31 KG-1\",\"issubmit\":true}"));
        // Bill 702 has no operator group, and its submit record must appear exactly once.
        assertEquals(1, Jobs.count(submit, "\"billid\":702,\"billno\":\"AD-702\",\"org\":\"bos_org:100 ORG-1\",\"issubmit\":true}"));
    }

    @Test
    void unsubmitDeletesTheSubmitRecordsAndAnEmptyBatchIsRefused() {
        String out = Jobs.run("transformbill.json");
        assertEquals(0, Jobs.count(section(out, 2), "\"billid\":702"));
        assertEquals(1, Jobs.count(section(out, 2), "\"billid\":701"));
        assertTrue(section(out, 4).startsWith("im_adjustbill unsubmit (0 bills)\nsuccess: false"));
    }

    @Test
    void unauditDeletesOnlyTheAuditRecords() {
        String unaudit = section(Jobs.run("transformbill.json"), 3);
        assertEquals(0, Jobs.count(unaudit, "record im_bizgrouprecord #92"));
        assertEquals(1, Jobs.count(unaudit, "record im_bizgrouprecord #91"));
        assertTrue(unaudit.contains("\"billno\":\"AD-703\",\"biztime\":\"2026-03-01\"}"));
    }
}
