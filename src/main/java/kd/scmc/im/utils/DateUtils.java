/*
 * Date helpers built on Calendar in the JVM default time zone: start of day, yyyy-MM-dd text, and
 * adding one day. getDate returns the same result as getDayStartTime.
 */
package kd.scmc.im.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private DateUtils() {
    }

    /**
     * 日期部分（去掉时分秒）
     *
     * @param date 日期，为空时返回空
     */
    public static Date getDate(Date date) {
        return getDayStartTime(date);
    }

    /**
     * 当天的开始时间
     *
     * @param date 日期，为空时返回空
     */
    public static Date getDayStartTime(Date date) {
        // Null input gives null rather than an exception.
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Time fields are cleared in local time, so a late-evening time keeps its own calendar
        // day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 日期字符串 yyyy-MM-dd
     *
     * @param date 日期，为空时返回空串
     */
    public static String getDateString(Date date) {
        if (date == null) {
            return "";
        }
        // A new formatter is built on each call, because SimpleDateFormat keeps mutable state and
        // is not thread-safe to share.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /**
     * 日期加一天
     *
     * @param date 日期
     */
    public static Date addOneDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adds one calendar day, so across a daylight-saving change the result may differ from 24
        // hours.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
