package kd.scmc.im.opplugin.inbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class ImLotInTrackDealOpTest {

    @Test
    void eachNewLotIsTrackedOnceFromItsFirstInboundRowOrAfterRow() {
        String out = Jobs.run("lotintrack.json");
        // the in-bills add L-01 (once, from bill 201) and the in-lot L-IN; the tracked L-OLD and the
        // blank lot add none; the adjust bill adds only its after-row lot L-NEW
        assertEquals(1 + 2 + 1 + 3, Jobs.count(out, "record im_lotintrack"));
        assertTrue(out.contains("\"lotnumber\":\"L-01\",\"producedate\":\"2026-03-01\",\"expirydate\":\"2027-03-01\","
                + "\"biztype\":\"bd_biztype:11 110\",\"biztime\":\"2026-03-02\",\"billtype\":\"im_otherinbill\",\"billid\":201,"
                + "\"entrykey\":\"billentry\",\"entryid\":2011,\"seq\":1}"));
        assertTrue(out.contains("\"material\":\"bd_material:2 M-NUT\",\"lotnumber\":\"L-IN\""));
        assertTrue(out.contains("\"material\":\"bd_material:2 M-NUT\",\"lotnumber\":\"L-NEW\",\"producedate\":\"2026-03-04\","
                + "\"biztype\":\"bd_biztype:11 110\",\"biztime\":\"2026-03-04\",\"billtype\":\"im_adjustbill\",\"billid\":301,"
                + "\"entrykey\":\"afterentity\",\"entryid\":30111,\"seq\":1}"));
    }
}
