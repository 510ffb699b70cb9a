package kd.scmc.im.opplugin.midwaylot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.scmc.im.Jobs;

class MidwayOpenLotQueryBillOpTest {

    @Test
    void billsAndBalancesInTheLotScopeAreReported() {
        String out = Jobs.run("midway.json");
        String lot = out.substring(0, out.indexOf("== im_midwayopenauxpty"));
        assertTrue(lot.contains("success: true"));
        // the submitted sales out-bill; the audited other in-bill is not reported
        assertEquals(1, Jobs.data(lot, "updateinvbill").size());
        assertEquals("SO-1", Jobs.data(lot, "updateinvbill").getJSONObject(0).getString("billNo"));
        // SN-1's latest track is SO-1; SN-2 is in an org out of scope, SN-3 is not occupied
        assertEquals(1, Jobs.data(lot, "billsnoccupy").size());
        assertEquals("SO-1", Jobs.data(lot, "billsnoccupy").getJSONObject(0).getString("billNo"));
        // negative balances only in the create org's subordinates (3001) and assigned orgs (3004)
        JSONArray negative = Jobs.data(lot, "negativecheck");
        assertEquals(2, negative.size());
        assertEquals(3001L, negative.getJSONObject(0).getLongValue("billId"));
        assertEquals(3004L, negative.getJSONObject(1).getLongValue("billId"));
        // the unverified purchase in-bill; PI-2 is verified, PI-OLD is too old
        assertEquals(1, Jobs.data(lot, "unverifybill").size());
        assertEquals("PI-1", Jobs.data(lot, "unverifybill").getJSONObject(0).getString("billNo"));
    }
}
