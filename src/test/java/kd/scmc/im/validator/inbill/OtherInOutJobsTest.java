/*
 * Runs the other in/out scenario once before all tests and shares its output. OI-904 is refused
 * for a business type outside its transaction's scheme and for missing shelf-life dates, and
 * OI-902 and OI-903 are refused for zero quantities. The in-bill submit of 901 saves only its new
 * lot and sets its returnable base quantity. Out-bill OO-952 is refused while 951 reaches B.
 */
package kd.scmc.im.validator.inbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

/** Other in/out bills: save and submit checks, and the in-bill submit's lot numbers and quantities. */
class OtherInOutJobsTest {
    private static String out;

    @BeforeAll
    static void run() {
        out = Jobs.run("otherinout.json");
    }

    @Test
    void businessTypeOutsideTheSchemeIsReported() {
        assertEquals(1, Jobs.count(out, "OI-904 Error: 库存事务“Standard other in”不是业务类型“Inventory loss”关联的库存事务。"));
        assertEquals(0, Jobs.count(out, "message #901"));
    }

    @Test
    void shelfLifeDatesRequiredOrCleared() {
        assertEquals(1, Jobs.count(out, "OI-904 Error: 第1行物料已开启保质期管理，生产日期和到期日期不允许为空。"));
        DynamicObject bill = Jobs.stored("im_otherinbill", 901);
        // The first row of bill 901 has its production date cleared.
        assertNull(bill.getDynamicObjectCollection("billentry").get(0).get("producedate"));
    }

    @Test
    void inBillSubmitRejectsZeroQuantitiesByBusinessType() {
        assertEquals(1, Jobs.count(out, "OI-902 Error: 业务类型为盘盈入库时,分录第2行，数量与辅助数量不可同时为空。"));
        assertEquals(1, Jobs.count(out, "OI-903 Error: 分录第1行，基本数量不能为空。"));
    }

    @Test
    void inBillSubmitSavesNewLotNumbersAndSetsReturnableQuantities() {
        assertEquals(1, Jobs.count(out, "call LotHelper.saveLotNumber im_otherinbill#901: new bd_lot L-01"));
        // No lot L-00 reaches the save call; only L-01 is created.
        assertEquals(0, Jobs.count(out, "new bd_lot L-00"));
        DynamicObject bill = Jobs.stored("im_otherinbill", 901);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(5, bill.getDynamicObjectCollection("billentry").get(0).getBigDecimal("remainreturnbaseqty").intValue());
    }

    @Test
    void outBillSubmitRejectsZeroQuantitiesButLossNeedsOnlyOne() {
        assertEquals(1, Jobs.count(out, "OO-952 Error: 分录第2行,数量、基本数量不能为空。"));
        // Per the test name, a loss bill with only one of its quantities set still passes, which
        // bill 951 reaching B shows.
        assertEquals("B", Jobs.stored("im_otheroutbill", 951).getString("billstatus"));
    }
}
