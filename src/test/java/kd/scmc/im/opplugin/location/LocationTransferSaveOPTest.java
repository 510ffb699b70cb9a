/*
 * Runs the location-transfer save scenario and checks what is stored. An import whose warehouse
 * has no warehouse settings is refused. Saved bills get their book date, settlement currency, base
 * quantity and master material filled in. A failed import leaves exactly one serial-number
 * relation.
 */
package kd.scmc.im.opplugin.location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class LocationTransferSaveOPTest {

    @Test
    void importedBillsAreHandledOnceAndAFailedImportSavesNoSerialNumbers() {
        String out = Jobs.run("locationtransfer.json");
        assertTrue(out.contains("message #0 LT-3 Error: 库存组织“Org one”的仓库“Side”未创建仓库设置，请检查。"));
        DynamicObject lt1 = Jobs.stored("im_locationtransfer", 1000004L);
        assertEquals("2024-03-01", lt1.getString("bookdate"));
        assertEquals(101L, lt1.getLong("settlescurrency"));
        DynamicObject boxRow = lt1.getDynamicObjectCollection("billentry").get(0);
        assertEquals(24, boxRow.getBigDecimal("baseqty").intValue());
        assertEquals(61L, boxRow.getLong("materialmasterid"));
        assertEquals(2, Jobs.stored("im_locationtransfer", 1000005L).getDynamicObjectCollection("billentry").get(0)
                .getBigDecimal("qty").intValue());
        assertEquals("2024-01-05", Jobs.stored("im_locationtransfer", 901L).getString("bookdate"));
        // one relation, its serial rows written once: their ids follow the relation's own
        assertEquals(1, Store.get().all("sbs_billsnrelation").size());
        DynamicObject relation = Store.get().all("sbs_billsnrelation").get(0);
        assertEquals(1000007L, relation.getLong("entryid"));
        // The first serial row's id is the relation's id plus one, so the rows were written right
        // after their relation and not a second time later.
        assertEquals(relation.getLong("id") + 1, relation.getDynamicObjectCollection("entryentity").get(0).getLong("id"));
        // This is the failed import: one serial number against a base quantity of two stops the
        // save.
        assertTrue(out.contains("success: false - billentry第1行，序列号数量1小于基本数量2，请修改。"));
    }
}
