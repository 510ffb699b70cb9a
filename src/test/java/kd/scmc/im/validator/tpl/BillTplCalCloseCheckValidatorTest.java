package kd.scmc.im.validator.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;
import kd.scmc.im.utils.DateUtils;

class BillTplCalCloseCheckValidatorTest {

    @Test
    void bookDatesInTheOwnersClosedCostingAreRefusedOrMovedOnSubmit() {
        String out = Jobs.run("calclose.json");
        // the empty book date is first taken from the business date
        assertEquals(1, Jobs.count(out, "#12 CC-CLOSED Error: 当前计算后记账日期“2024-03-15”小于等于货主（编码“ORG1”，名称“North plant”）的核算关账日期“2024-03-31”，不能审核"));
        assertEquals(1, Jobs.count(out, "#12 CC-CLOSED Error: 当前计算后记账日期“2024-03-15”小于存货核算成本账簿（编码“CA1”，名称“North book”）的核算当前期间的开始日期“2024-04-01”。"));
        assertEquals(0, Jobs.count(out, "message #11"));
        // INV0008 on submit: the book date moves to the day after the close date
        DynamicObject moved = Jobs.stored("im_otherinbill", 12);
        assertEquals("B", moved.getString("billstatus"));
        assertEquals("2024-04-01", DateUtils.getDateString(moved.getDate("bookdate")));
        assertEquals("2024-03-15", DateUtils.getDateString(moved.getDate("biztime")));
    }

    @Test
    void eachBillIsCheckedAgainstItsOwnOwnersOnly() {
        String out = Jobs.run("calclose.json");
        // CC-SOUTH's owner closed on 2024-01-31; the other bill's owner closed later
        assertEquals(0, Jobs.count(out, "message #13"));
        assertEquals("C", Jobs.stored("im_otherinbill", 13).getString("billstatus"));
    }
}
