/*
 * Runs the inner-profit settlement scenario once, then checks its output and two stored bills.
 * Sales out-bills 801 and 803 travel together in one asynchronous session, and bills 802 and 804
 * keep status C.
 */
package kd.scmc.im.opplugin.innerdeal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class InnerProfitSettleOpTest {

    @Test
    void sessionCarriesTheInnerTradeBillsOnlyAndTheSettlementAppsOwnRunRegistersNone() {
        String out = Jobs.run("innerprofit.json");
        // SO-1: two profit centers; SO-3: supply side only; SO-2 is a logistics row
        assertEquals(1, Jobs.count(out, "call session ism_interprofitprice [scmc.ism.InterProfitPriceECService"
                + " {entitytype=im_saloutbill, ids=[801,803], curuserid=9001}] businessType=InnerProfitSettleOp"
                + " businessInfo=[im_saloutbill#801, im_saloutbill#803] async=true"));
        // Counting every "call " line proves that this session is the run's only outgoing call.
        assertEquals(1, Jobs.count(out, "call "));
        assertEquals("C", Jobs.stored("im_saloutbill", 802).getString("billstatus"));
        assertEquals("C", Jobs.stored("im_saloutbill", 804).getString("billstatus"));
    }
}
