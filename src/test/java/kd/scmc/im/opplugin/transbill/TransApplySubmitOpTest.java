package kd.scmc.im.opplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class TransApplySubmitOpTest {

    @Test
    void submitSetsRemainingQuantitiesAndChecksBothSidesWarehouses() {
        String out = Jobs.run("transapply-submit.json");
        // the out side's warehouse, taken from the out org on the row
        assertTrue(out.contains("#922 TA-922 Error: 库存组织“North plant”的仓库“New store”未结束初始化，不允许进行库存业务。"));
        // the apply family's checks, from the template plug-in
        assertTrue(rows(out, "#923 TA-923 Error: 分录.*\\[1\\].*的调出仓库与调入仓库、调出货主与调入货主均相同，请修改。"));
        assertTrue(rows(out, "#924 TA-924 Error: 分录.*\\[1\\].*的调出组织与调入组织相同，跨组织调拨请选择不同的组织。"));
        assertEquals(0, Jobs.count(out, "message #921"));
        DynamicObject row = Jobs.stored("im_transapply", 921).getDynamicObjectCollection("billentry").get(0);
        assertEquals(5, row.getBigDecimal("remaintransoutqty").intValue());
        assertEquals(5, row.getBigDecimal("remtrsinqty").intValue());
        assertEquals(60, row.getBigDecimal("remaintransoutbaseqty").intValue());
        assertEquals(60, row.getBigDecimal("remtrsinbaseqty").intValue());
        assertEquals("B", row.getString("rowbillstatus"));
        assertEquals("B", Jobs.stored("im_transapply", 921).getString("billstatus"));
    }

    /** A line of the output with the bill's message about row 1 (the row list's wording is the error code's). */
    private static boolean rows(String out, String regex) {
        return Pattern.compile(regex).matcher(out).find();
    }
}
