package kd.scmc.im.helper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * 天数计算帮助类
 */
public class DaysCalcHelper {

    private DaysCalcHelper() {
    }

    /**
     * 两个时间在指定时区下相差的自然天数（endDate 的日期减 startDate 的日期）
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @param zoneId    时区
     */
    public static int differentDays(Date startDate, Date endDate, ZoneId zoneId) {
        LocalDate start = startDate.toInstant().atZone(zoneId).toLocalDate();
        LocalDate end = endDate.toInstant().atZone(zoneId).toLocalDate();
        return (int) ChronoUnit.DAYS.between(start, end);
    }
}
