/*
 * Runs the transfer-in scenario and counts the reserve-release calls made on transfer-apply rows.
 * Audit releases closed rows of blue sources and retakes open rows of red sources. Unaudit retakes
 * open rows of blue sources only.
 */
package kd.scmc.im.opplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class TransInBillOpTest {

    /**
     * Shared prefix of each logged release call; each assertion appends the operation key and the
     * entry ids.
     */
    private static final String RESERVE = "mpscmm.mscommon.MpsReserveService.doReleaseReserveByEntryIds {formId=im_transapply, ";

    @Test
    void auditReleasesClosedRowsOfBlueSourcesAndRetakesOpenRowsOfRedSources() {
        String out = Jobs.run("transin.json");
        // TI-BLUE comes from TA-1 through a transfer-out bill; TI-NOSRC has no source
        assertEquals(1, Jobs.count(out, RESERVE + "operateKey=rowclose, action=rowclose, entryIds=[11]}"));
        assertEquals(1, Jobs.count(out, RESERVE + "operateKey=rowunclose, action=rowunclose, entryIds=[21]}"));
    }

    @Test
    void unauditRetakesOpenRowsOfBlueSourcesOnly() {
        String out = Jobs.run("transin.json");
        // red TI-RED's source TA-2 has no closed row
        assertEquals(1, Jobs.count(out, RESERVE + "operateKey=rowunclose, action=rowunclose, entryIds=[12]}"));
        assertEquals(3, Jobs.count(out, "call session"));
    }
}
