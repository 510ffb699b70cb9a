/*
 * Runs audit and then unaudit on material requisition out-bills from one scenario. Each pass
 * releases closed source rows. VMI settlement counters restart only on VMI bills. Unaudit zeroes
 * the counters and takes back open source rows.
 */
package kd.scmc.im.opplugin.outbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class MaterialReqOutBillOpTest {

    @Test
    void auditRestartsCountersVmiOnlyForVmiBillsAndReleasesClosedSourceRows() {
        String out = Jobs.run("materialreqout.json");
        // audit and the unaudit after it each release MR-1's closed row
        assertEquals(2, Jobs.count(out, "{formId=im_materialreqbill, operateKey=rowclose, action=rowclose, entryIds=[11]}"));
        // MO-VMI's settlement counters restart from its quantity; MO-RED is not VMI: they stay
        assertEquals(1, Jobs.count(out, "\"id\":51,\"seq\":1,\"vmiremainsettleqty\":\"4\""));
        // MO-RED keeps its earlier value, printed unquoted, so it was not reset.
        assertEquals(1, Jobs.count(out, "\"id\":61,\"seq\":1,\"vmiremainsettleqty\":5,"));
        assertEquals("10", Jobs.stored("im_materialreqoutbill", 7).getDynamicObjectCollection("billentry").get(0)
                .getString("remainpuramount"));
    }

    @Test
    void unauditZeroesCountersAndRetakesOpenSourceRows() {
        String out = Jobs.run("materialreqout.json");
        DynamicObject vmi = Jobs.stored("im_materialreqoutbill", 5).getDynamicObjectCollection("billentry").get(0);
        assertEquals("0", vmi.getString("vmiremainsettleqty"));
        assertEquals("0", vmi.getString("remainreturnqty"));
        // Row 12 is taken back twice across the run, the same count as the release of row 11.
        assertEquals(2, Jobs.count(out, "operateKey=rowunclose, action=rowunclose, entryIds=[12]"));
    }
}
