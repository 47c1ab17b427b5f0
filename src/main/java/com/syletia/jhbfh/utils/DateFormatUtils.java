/*
 * Reformats server time strings into three display patterns through one shared helper; text that
 * does not parse is returned unchanged.
 */
package com.syletia.jhbfh.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 服务器时间（yyyy-MM-dd HH:mm:ss.S）的格式转换
 */
public class DateFormatUtils {

    /**
     * Parses only up to the seconds: DateFormat.parse(String) ignores trailing text, so a string
     * with a fractional-second suffix still parses.
     */
    private static String format(String time, String pattern) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            return new SimpleDateFormat(pattern, Locale.CHINA).format(in.parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    public static String getFormat2Day(String time) {
        return format(time, "yyyy-MM-dd");
    }

    public static String getFormatNoYear(String time) {
        return format(time, "MM-dd HH:mm");
    }

    public static String getFormat2Second(String time) {
        return format(time, "yyyy-MM-dd HH:mm:ss");
    }
}
