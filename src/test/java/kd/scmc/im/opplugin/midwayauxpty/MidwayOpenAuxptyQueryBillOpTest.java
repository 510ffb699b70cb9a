package kd.scmc.im.opplugin.midwayauxpty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.scmc.im.Jobs;

class MidwayOpenAuxptyQueryBillOpTest {

    @Test
    void everythingOfTheMaterialIsReportedWhateverTheOrg() {
        String out = Jobs.run("midway.json");
        String aux = out.substring(out.indexOf("== im_midwayopenauxpty"));
        assertTrue(aux.contains("success: true"));
        assertEquals(1, Jobs.data(aux, "updateinvbill").size());
        // both occupied serial numbers, also the one in ORG-OTHER; SN-3 is not occupied
        assertEquals(2, Jobs.data(aux, "billsnoccupy").size());
        assertTrue(aux.contains("\"billNo\":\"SO-2\",\"billStatus\":\"B\",\"bizOrgId\":200"));
        // both negative balances of M-BOLT, not M-NUT's
        JSONArray negative = Jobs.data(aux, "negativecheck");
        assertEquals(2, negative.size());
        assertEquals(3002L, negative.getJSONObject(1).getLongValue("billId"));
        // matched by master material: PI-1 reports M-BOLT itself
        assertEquals(1001L, Jobs.data(aux, "unverifybill").getJSONObject(0).getLongValue("materialId"));
    }
}
