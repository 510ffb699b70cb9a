/*
 * Runs the close-date scenario. Audit refuses a bill whose book date is on or before the
 * warehouse's close date, and one whose book date falls before its business date. Submit moves the
 * book and business dates of bill 12 to the day after the latest close.
 */
package kd.scmc.im.validator.acc.close;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;
import kd.scmc.im.utils.DateUtils;

class CloseDateValidatorTest {

    @Test
    void auditReportsClosedAndEarlyBookDatesAndSubmitMovesPastTheLatestClose() {
        String out = Jobs.run("closedate.json");
        assertEquals(1, Jobs.count(out, "#12 OI-CLOSED Error: 库存组织“North plant”的仓库“Main store”当前计算后记账日期“2024-03-20”小于等于已关账日期“2024-03-31”，不能审核"));
        assertEquals(1, Jobs.count(out, "#13 OI-EARLY Error: 审核单据“OI-EARLY”，当前计算后记账日期“2024-04-02”小于业务日期“2024-04-10”"));
        assertEquals(0, Jobs.count(out, "message #11"));
        // INV0008 on submit: book date (and, with INV0004, business date) move to the day after the latest close
        DynamicObject moved = Jobs.stored("im_otherinbill", 12);
        assertEquals("B", moved.getString("billstatus"));
        assertEquals("2024-04-01", DateUtils.getDateString(moved.getDate("bookdate")));
        assertEquals("2024-04-01", DateUtils.getDateString(moved.getDate("biztime")));
    }
}
