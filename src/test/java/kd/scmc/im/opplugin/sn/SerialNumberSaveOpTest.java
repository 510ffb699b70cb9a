/*
 * Saves other in-bills that carry serial numbers, across several runs of one scenario split on "==
 * ". Stored bills are validated by the serial-number service and their surplus relations are
 * deleted. New bills get relations carried from their source entry or built from the entry. A
 * batch whose only bill fails ends with that bill's message.
 */
package kd.scmc.im.opplugin.sn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class SerialNumberSaveOpTest {

    @Test
    void storedBillsAreCheckedAndTheirRelationsTrimmedAndNewBillsCarryOrCopyTheirNumbers() {
        // Index 0 holds whatever comes before the first marker, so the runs of interest are 1 and
        // 2, and 3 is the failing batch.
        String[] runs = Jobs.run("serialnumber.json").split("== ");
        String out = runs[1] + runs[2];
        // stored bills: the service's message lands on the bill with too few numbers, which drops out
        assertEquals(1, Jobs.count(out, "message #402 OI-402 Error: 第1行：序列号数量2与基本数量3不一致。"));
        assertEquals(1, Jobs.count(out, "deleteSurplusRelation[im_otherinbill, [401], [4011]]"));
        assertEquals(1, Jobs.count(out, "relation #802 of entry 4019 deleted"));
        assertTrue(out.contains("\"snnumber\":\"SN-1\",\"invorg\":\"bos_org:100 ORG-1\",\"handlestatus\":\"A\"},{\"id\":1000005,"
                + "\"seq\":2,\"snnumber\":\"SN-2\""));
        assertEquals(0, Jobs.count(out, "SN-0"));
        // new bills: numbers carried from the source entry, or copied from the entry
        assertTrue(out.contains("\"billid\":1000006,\"entrykey\":\"billentry\",\"entryid\":1000007,\"srcbilltype\":\"im_purinbill\","
                + "\"srcbillid\":600,\"srcentrykey\":\"billentry\",\"srcentryid\":6001,\"entryentity\":[{\"id\":1000011,\"seq\":1,"
                + "\"snnumber\":\"SN-9\""));
        assertTrue(out.contains("\"billid\":1000008,\"entryid\":1000009,\"entryentity\":[{\"id\":1000013,\"seq\":1,\"snnumber\":\"SN-3\""));
        // New bill 1000006 is not sent to the validation service.
        assertEquals(0, Jobs.count(out, "BillSNValidateService.validateBillSN[im_otherinbill, save, [im_otherinbill#1000006"));
    }

    @Test
    void aBatchWhoseEveryBillFailsTheCheckEndsWithItsMessages() {
        String last = Jobs.run("serialnumber.json").split("== ")[3];
        assertTrue(last.startsWith("im_otherinbill save (1 bills)\nsuccess: false\n"
                + "  message #402 OI-402 Error: 第1行：序列号数量2与基本数量3不一致。"));
        // When no bill passes the check, no relation is trimmed.
        assertEquals(0, Jobs.count(last, "deleteSurplusRelation"));
    }
}
