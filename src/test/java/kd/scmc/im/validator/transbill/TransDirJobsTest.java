package kd.scmc.im.validator.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.im.Jobs;

/** Direct transfer: lot numbers on save, OEM org and supplier warehouse on submit. */
class TransDirJobsTest {
    private static String out;

    @BeforeAll
    static void run() {
        out = Jobs.run("transdir.json");
    }

    @Test
    void inLotRequiredByRowMaterialOrByTheReceivingOrgsInventoryRecord() {
        // transtype A: the row material; B: org 8's record with control strategy 7 wins over the other
        assertEquals(1, Jobs.count(out, "TD-1201 Error: 第1行物料已开启批号管理，调入批号不允许为空。"));
        assertEquals(1, Jobs.count(out, "TD-1202 Error: 第1行物料已开启批号管理，调入批号不允许为空。"));
        DynamicObjectCollection rows = Jobs.stored("im_transdirbill", 1203).getDynamicObjectCollection("billentry");
        assertEquals("", rows.get(0).getString("inlotnumber"));
        assertEquals("", rows.get(1).getString("lotnumber"));
    }

    @Test
    void internalSupplierKeeperNeedsAnOemOrg() {
        assertEquals(1, Jobs.count(out, "TD-1201 Error: 物料明细第1行为内部受托生产业务，请填写“受托库存组织”。"));
        assertEquals(0, Jobs.count(out, "TD-1202 Error: 物料明细"));
    }

    @Test
    void outWarehouseMustBeInTheSettlementPath() {
        assertEquals(1, Jobs.count(out, "TD-1203 Error: 第1行物料，调出仓库“Annex”在结算路径中不存在，请检查。"));
        assertEquals("B", Jobs.stored("im_transdirbill", 1202).getString("billstatus"));
    }
}
