/*
 * Derives a production date or an expiry date from a shelf life. When the calculation mode is "1",
 * the expiry date moves a given number of days earlier.
 */
package kd.scmc.im.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 保质期日期计算
 */
public class ShelfLifeDateUtil {

    /**
     * 到期日计算方式：保质期满的前一天为到期日
     */
    private static final String ENDDATE_DAY_BEFORE = "1";

    /**
     * 按物料的到期日计算方式，到期日相对保质期满当天提前的天数
     */
    public static int getCalculationForEnddateNum(DynamicObject material) {
        // Returns 1 only for mode "1"; any other value, including null, gives 0.
        return ENDDATE_DAY_BEFORE.equals(material.getString("calculationforenddate")) ? 1 : 0;
    }

    /**
     * 由一个日期按保质期推算另一个日期：保质期为正时由生产日期推算到期日期，为负时由到期日期倒推生产日期
     *
     * @param shelflifeUnit 保质期单位：day、month、year
     * @param shelflife 保质期
     * @param date 起算日期
     * @param calculationForEndDate 到期日计算方式
     * @param num 到期日提前的天数
     */
    public static Date shelflifeDateCal(String shelflifeUnit, int shelflife, Date date, String calculationForEndDate,
            int num) {
        // The Calendar uses the JVM default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if ("year".equals(shelflifeUnit)) {
            calendar.add(Calendar.YEAR, shelflife);
        } else if ("month".equals(shelflifeUnit)) {
            calendar.add(Calendar.MONTH, shelflife);
        } else {
            // Any unit other than year or month, including null, counts as days.
            calendar.add(Calendar.DAY_OF_MONTH, shelflife);
        }
        if (ENDDATE_DAY_BEFORE.equals(calculationForEndDate)) {
            // For 30 days with num 1, the forward call adds 30 and then subtracts 1, giving 29
            // days later. The backward call with -30 subtracts 30 and then adds 1, so the two
            // directions undo each other.
            calendar.add(Calendar.DAY_OF_MONTH, shelflife < 0 ? num : -num);
        }
        return calendar.getTime();
    }
}
