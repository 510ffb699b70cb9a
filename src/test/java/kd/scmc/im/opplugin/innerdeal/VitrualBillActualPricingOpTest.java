/*
 * Runs actual pricing on two sales out-bills and sends both to the settlement service in one call.
 * The bill that the service rejects fails with the service's own reason and stays at status B,
 * while the other is audited.
 */
package kd.scmc.im.opplugin.innerdeal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class VitrualBillActualPricingOpTest {

    @Test
    void billTheSettlementAppRefusesDropsOutWithItsReasonAndTheOtherIsAudited() {
        String out = Jobs.run("actualpricing.json");
        // Overall success is false because bill 702 fails, even though bill 701 passes.
        assertTrue(out.contains("success: false"));
        assertEquals(1, Jobs.count(out, "message #702 VSO-2 Error: VSO-2：row 2: no settlement price for material M-02"));
        assertEquals(0, Jobs.count(out, "message #701"));
        assertEquals("C", Jobs.stored("im_saloutbill", 701).getString("billstatus"));
        assertEquals("B", Jobs.stored("im_saloutbill", 702).getString("billstatus"));
        assertEquals(1, Jobs.count(out, "call service scmc.ism.SettleBillService.handleBillActualPrcing[im_saloutbill, [701, 702]]"));
    }
}
