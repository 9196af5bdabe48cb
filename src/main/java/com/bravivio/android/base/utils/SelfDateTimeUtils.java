package com.bravivio.android.base.utils;

import org.apache.commons.lang3.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间工具
 */
public class SelfDateTimeUtils {

    /**
     * 默认格式
     */
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Chat-style time to the minute for a "yyyy-MM-dd HH:mm[:ss]" value: today "HH:mm", yesterday
     * "昨天 HH:mm", earlier this year "MM-dd HH:mm", otherwise "yyyy-MM-dd HH:mm". A null or empty
     * value gives "", and a value that does not parse is returned unchanged.
     */
    public static String formatDateMinute(String dateTime) {
        if (StringUtils.isEmpty(dateTime)) {
            return "";
        }
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(dateTime);
        } catch (ParseException e) {
            return dateTime;
        }
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(target, today)) {
            return format(date, "HH:mm");
        } else if (isSameDay(target, yesterday)) {
            return "昨天 " + format(date, "HH:mm");
        } else if (target.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return format(date, "MM-dd HH:mm");
        }
        return format(date, "yyyy-MM-dd HH:mm");
    }

    public static String formatMillisecond(long millisecond, String pattern) {
        return format(new Date(millisecond), pattern);
    }

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getDateTimeStr() {
        return getDateTimeStr(DEFAULT_PATTERN);
    }

    /**
     * 当前时间，按给定格式
     */
    public static String getDateTimeStr(String pattern) {
        return format(new Date(), pattern);
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
