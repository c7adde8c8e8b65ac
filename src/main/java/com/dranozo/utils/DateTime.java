/*
 * Converts between Calendar values and several fixed text layouts, and does day-level comparisons.
 * Every formatter goes through one private helper that uses Locale.US and the Calendar's own time
 * zone. parse tries a fixed list of layouts and takes the first one that consumes the whole text.
 * The default time of day and the first day of the week are mutable static fields shared by all
 * callers.
 */
package com.dranozo.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期时间工具：解析、格式化、比较。
 * Text forms: storage "yyyy-MM-ddTHH:mm:ss" (format), sync "yyyy-MM-ddTHH:mm:ss.SSS" (formatFull),
 * "yyyy-MM-dd" (toDateString), "yyyy-MM-dd HH:mm:ss" (toDateTimeString), "yyyy-MM-dd HH:mm" (toText),
 * iCalendar "yyyyMMddTHHmmss" (formatDateTime(c, utc)). parse reads all of them back.
 */
public class DateTime {

    /**
     * 只知道日期时使用的默认时刻，由设置中的 "HH:mm" 写入。
     */
    public static int defaultHour = 9;
    public static int defaultMinute = 0;

    /**
     * Calendar numbers days from 1 for Sunday, so subtracting 1 maps onto the zero-based enum. For
     * example, a Monday-first locale gives 2 - 1 = Monday.
     */
    private static DayOfWeek firstDayOfWeek = DayOfWeek.valueOf(Calendar.getInstance().getFirstDayOfWeek() - 1);

    /**
     * Each layout must match the entire trimmed text. For example, "2024-05-01 10:30" fails the
     * first three layouts and is read by the fourth.
     */
    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /**
     * 星期，value() 从 0 开始，0 为星期日。
     */
    public enum DayOfWeek {
        Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday;

        public int value() {
            return ordinal();
        }

        public static DayOfWeek valueOf(int value) {
            // Values outside 0 to 6 throw ArrayIndexOutOfBoundsException.
            return values()[value];
        }
    }

    public static DayOfWeek getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public static void setFirstDayOfWeek(DayOfWeek value) {
        firstDayOfWeek = value;
    }

    public static Calendar now() {
        return Calendar.getInstance();
    }

    /**
     * 解析日期文本；空文本或无法解析时返回 null。
     */
    public static Calendar parse(String text) {
        if (text == null) return null;
        // Empty or blank text matches no layout and ends up returning null.
        text = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = f.parse(text, pos);
            // parse(text, pos) stops at the first unmatched character without failing, so the
            // index check is what rejects trailing text.
            if (date != null && pos.getIndex() == text.length()) {
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                return c;
            }
        }
        return null;
    }

    public static boolean isDateTime(String text) {
        return parse(text) != null;
    }

    private static String format(Calendar c, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        // Using the calendar's own zone prints its field values unchanged.
        f.setTimeZone(c.getTimeZone());
        return f.format(c.getTime());
    }

    /**
     * 保存用格式，与种子数据的时间戳一致。
     */
    public static String format(Calendar c) {
        // Null gives an empty string here and in toDateTimeString.
        if (c == null) {
            return "";
        }
        return format(c, "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * 同步用格式，精确到毫秒。
     */
    public static String formatFull(Calendar c) {
        return format(c, "yyyy-MM-dd'T'HH:mm:ss.SSS");
    }

    /**
     * iCalendar 格式 yyyyMMddTHHmmss；utc 时换算为 UTC 并加 Z。
     */
    public static String formatDateTime(Calendar c, boolean utc) {
        if (!utc) return format(c, "yyyyMMdd'T'HHmmss");
        // Copying the instant into a UTC calendar makes the helper print UTC fields. For example,
        // 10:00 at UTC+8 becomes 020000Z.
        Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        u.setTimeInMillis(c.getTimeInMillis());
        return format(u, "yyyyMMdd'T'HHmmss'Z'");
    }

    public static String toDateString(Calendar c) {
        return format(c, "yyyy-MM-dd");
    }

    public static String toDateTimeString(Calendar c) {
        if (c == null) {
            return "";
        }
        return format(c, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 编辑和显示用的短格式（到分钟）。
     */
    public static String toText(Calendar c) {
        return format(c, "yyyy-MM-dd HH:mm");
    }

    /**
     * 服务器时间（UTC 的字段值）换成本地时区的同一时刻。
     */
    public static Calendar toLocalTime(Calendar c) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() drops the current time, so no leftover field survives into the rebuilt instant.
        utc.clear();
        // The incoming fields are reread as UTC wall time. For example, fields 08:00 become 16:00
        // in a UTC+8 zone.
        utc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        utc.set(Calendar.MILLISECOND, c.get(Calendar.MILLISECOND));
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(utc.getTimeInMillis());
        return local;
    }

    public static Calendar getDayStart(Calendar c) {
        // Working on a clone leaves the caller's calendar unchanged.
        Calendar start = (Calendar) c.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    /**
     * 只有开始时间时的默认结束时间：开始当天的 23:59:59。会修改并返回参数。
     */
    public static Calendar defaultEnd(Calendar start) {
        start.set(Calendar.HOUR_OF_DAY, 23);
        start.set(Calendar.MINUTE, 59);
        start.set(Calendar.SECOND, 59);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    public static boolean isSameDay(Calendar a, Calendar b) {
        // Fields are read in each calendar's own zone.
        return a != null && b != null && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 相隔的自然天数（to - from），有正负。
     */
    public static int daysBetween(Calendar from, Calendar to) {
        Calendar a = getDayStart(from);
        Calendar b = getDayStart(to);
        // Adding the zone offset turns each midnight into local wall-clock milliseconds, so a day
        // shortened to 23 hours by DST gives 0.958 and still rounds to 1.
        long offsetA = a.getTimeInMillis() + a.getTimeZone().getOffset(a.getTimeInMillis());
        long offsetB = b.getTimeInMillis() + b.getTimeZone().getOffset(b.getTimeInMillis());
        return (int) Math.round((offsetB - offsetA) / 86400000.0);
    }

    /**
     * 时间是否临近：t 为空时否，否则与 now 相差不超过一天。
     */
    public static boolean isNearTime(Calendar now, Calendar t) {
        // The window is inclusive and symmetric: up to 24 hours before or after now.
        return t != null && Math.abs(t.getTimeInMillis() - now.getTimeInMillis()) <= 86400000L;
    }
}
