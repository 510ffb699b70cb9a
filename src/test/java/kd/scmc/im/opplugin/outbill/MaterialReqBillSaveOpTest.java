/*
 * Saves material requisitions from one scenario file. A row whose quantity and auxiliary quantity
 * are both zero is refused. An import whose business type is not linked to its bill type is also
 * refused. Saved bills get their settlement currency, line type and quantities filled in.
 */
package kd.scmc.im.opplugin.outbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class MaterialReqBillSaveOpTest {

    @Test
    void easBillsGetCurrencyAndLineTypeAndImportedBillsTheirQuantities() {
        String out = Jobs.run("materialreqsave.json");
        assertTrue(out.contains("message #0 MR-2 Error: 数量和辅助数量不能同时为0。"));
        // The refused bill never gets an id, so it is reported as #0 and shown as not stored.
        assertTrue(out.contains("stored #0 MR-2: (not stored)"));
        assertTrue(out.contains("MR-4 Error: 导入的单据业务类型“BT2Return”不是单据类型“MR_STDStandard requisition”的关联业务类型"));
        DynamicObject mr1 = Jobs.stored("im_materialreqbill", 1000005L);
        assertEquals(101L, mr1.getLong("settlecurrency"));
        // Saving sets the last update user, here user 7.
        assertEquals(7L, mr1.getLong("lastupdateuser"));
        DynamicObject row1 = mr1.getDynamicObjectCollection("billentry").get(0);
        assertEquals(451L, row1.getLong("linetype"));
        assertEquals(36, row1.getBigDecimal("baseqty").intValue());
        assertEquals(3, row1.getBigDecimal("auditqty").intValue());
        // an audit quantity below the quantity is kept and gives the base quantity
        DynamicObject row3 = Jobs.stored("im_materialreqbill", 1000006L).getDynamicObjectCollection("billentry").get(0);
        assertEquals(4, row3.getBigDecimal("auditqty").intValue());
        assertEquals(4, row3.getBigDecimal("baseqty").intValue());
    }
}
