/*
 * Submits three material requisitions. Bill 902 is refused because its warehouse has not finished
 * initialisation, and bill 903 because a lot-managed row has no lot. Bill 901 moves to status B
 * with its issuing counters restarted.
 */
package kd.scmc.im.opplugin.outbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class MaterialReqBillSubmitOpTest {

    @Test
    void submitRestartsIssuingAndRefusesUninitialisedWarehousesAndMissingLots() {
        String out = Jobs.run("materialreq-submit.json");
        assertTrue(out.contains("#902 MR-902 Error: 库存组织“North plant”的仓库“New store”未结束初始化，不允许进行库存业务。"));
        // the lot check comes from the template plug-in
        assertTrue(out.contains("#903 MR-903 Error: 第1行物料已开启批号管理，批号不允许为空。"));
        assertEquals(0, Jobs.count(out, "message #901"));
        DynamicObject mr = Jobs.stored("im_materialreqbill", 901);
        assertEquals("B", mr.getString("billstatus"));
        assertEquals(7L, mr.getLong("lastupdateuser.id"));
        DynamicObject row = mr.getDynamicObjectCollection("billentry").get(0);
        // The outbound quantity goes back to zero, while the remaining quantities equal the row's
        // full quantity, 8, and base quantity, 80.
        assertEquals(0, row.getBigDecimal("outqty").signum());
        assertEquals(8, row.getBigDecimal("remainoutqty").intValue());
        assertEquals(80, row.getBigDecimal("remainoutbaseqty").intValue());
        assertEquals("B", row.getString("rowstatus"));
        // The second row passes with an empty lot number, so the lot check does not apply to that
        // row.
        assertEquals("", mr.getDynamicObjectCollection("billentry").get(1).getString("lotnumber"));
        assertEquals("A", Jobs.stored("im_materialreqbill", 902).getString("billstatus"));
    }
}
