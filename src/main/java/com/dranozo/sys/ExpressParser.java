package com.dranozo.sys;

import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tag expressions: terms Type="value" (Type is a Tag.TagType name, the value in double or single
 * quotes), joined by and / or / minus (also &amp;, +, -) and grouped by parentheses, e.g.
 * TagId="study" and TagId="today", Prority="4~5", InTime='0d~0d', General="".
 * An instance lists the things a tag holds; the static members read single terms and time
 * expressions. ExpressionParser compiles and evaluates whole expressions.
 */
public class ExpressParser {
    private final Tag tag;

    public ExpressParser(Tag tag) {
        this.tag = tag;
    }

    /**
     * Adds the things with the given status that the tag's expression selects to result and
     * returns it. Throws when the expression cannot be read or evaluated.
     */
    public List<Thing> parse(Thing.ThingStatus status, List<Thing> result) throws Exception {
        ExpressionParser expression = new ExpressionParser(tag);
        for (Thing thing : new ThingSys().searchThings("", status)) {
            if (expression.matches(thing)) result.add(thing);
        }
        return result;
    }

    /**
     * The number of things with the given status that the tag holds; the things go into result.
     */
    public static int countThings(Tag tag, Thing.ThingStatus status, List<Thing> result) throws Exception {
        return new ExpressParser(tag).parse(status, result).size();
    }

    /**
     * The type of a term (Prority="2~4" gives Prority); an expression of several terms gives
     * Multiterm. Throws when the text does not start with a term of a known type.
     */
    public static Tag.TagType parseTagType(String express, boolean ignoreCase) throws Exception {
        String exp = trimBrackets(express);
        Matcher m = Patterns.TAG_PATTERN.matcher(exp);
        if (!m.find()) throw new Exception("not a term: " + express);
        Tag.TagType type = null;
        for (Tag.TagType t : Tag.TagType.values()) {
            if (ignoreCase ? t.name().equalsIgnoreCase(m.group(1)) : t.name().equals(m.group(1))) type = t;
        }
        if (type == null) throw new Exception("unknown term type: " + m.group(1));
        return trimBrackets(exp.substring(m.end())).isEmpty() ? type : Tag.TagType.Multiterm;
    }

    /**
     * The text between the quotes of a term: "3" or "2~4" for a priority, the text of a title term.
     */
    public static String parseValue(String express) throws Exception {
        Matcher m = Patterns.TAG_PATTERN.matcher(trimBrackets(express));
        if (!m.find()) throw new Exception("not a term: " + express);
        String quoted = m.group(2);
        return quoted.substring(1, quoted.length() - 1);
    }

    public static boolean parseBoolean(String value) {
        String v = value.trim();
        if (v.equalsIgnoreCase("true")) return true;
        if (v.equalsIgnoreCase("false")) return false;
        throw new IllegalArgumentException("not a boolean: " + value);
    }

    /**
     * "2~4" gives {"2", "4"}, "3" gives {"3"}; an open side stays empty ("~0d" gives {"", "0d"}).
     */
    public static String[] splitValues(String value) {
        return value.contains("~") ? value.split("~", -1) : new String[]{value};
    }

    /**
     * The index in TimeMark.marks of a time unit ("day" or "d" gives 2); day for an unknown unit.
     */
    public static int getTimeMarkIndex(String unit) {
        int mark = markOf(unit.trim());
        return mark < 0 ? 2 : mark;
    }

    private static int markOf(String unit) {
        for (int i = 0; i < TimeMark.marks.length; i++) {
            if (TimeMark.marks[i].equalsIgnoreCase(unit) || TimeMark.shorts[i].equals(unit)) return i;
        }
        return -1;
    }

    /**
     * The time of a time expression: "now", a date "yyyy-MM-dd[ HH:mm]", or a number and a unit of
     * TimeMark ("-3day", "0tw", "1tM"): that many units from now. With isStart the time is the
     * start of that minute, hour, day, calendar week, month or year, otherwise its end.
     */
    public static Calendar parse(String timeExp, boolean isStart) {
        String exp = timeExp.trim();
        if (exp.equalsIgnoreCase("now")) return Calendar.getInstance();
        Calendar c = DateTime.parse(exp);
        if (c != null) {
            if (exp.length() <= 10 && !isStart) c.add(Calendar.MILLISECOND, 24 * 3600 * 1000 - 1);
            return c;
        }
        Matcher m = Pattern.compile("^([+-]?\\d+)\\s*([A-Za-z]+)$").matcher(exp);
        if (!m.find()) throw new IllegalArgumentException("not a time: " + timeExp);
        int n = Integer.parseInt(m.group(1));
        String u = m.group(2);
        int mark = markOf(u);
        c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        int field = Calendar.DAY_OF_MONTH;
        switch (mark) {
            case 0:
                c.add(Calendar.MINUTE, n);
                field = Calendar.MINUTE;
                break;
            case 1:
                c.add(Calendar.HOUR_OF_DAY, n);
                field = Calendar.HOUR_OF_DAY;
                break;
            case 2:
                c.add(Calendar.DAY_OF_MONTH, n);
                break;
            case 3:
                c.add(Calendar.DAY_OF_MONTH, 7 * n);
                break;
            case 4:
                c.add(Calendar.MONTH, n);
                break;
            case 5:
                c.add(Calendar.YEAR, n);
                break;
            case 6:
                c.add(Calendar.DAY_OF_MONTH, 7 * n);
                int firstDay = DateTime.getFirstDayOfWeek().value() + Calendar.SUNDAY;
                c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7));
                if (!isStart) c.add(Calendar.DAY_OF_MONTH, 6);
                break;
            case 7:
                c.add(Calendar.MONTH, n);
                c.set(Calendar.DAY_OF_MONTH, isStart ? 1 : c.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            case 8:
                c.add(Calendar.YEAR, n);
                c.set(Calendar.DAY_OF_YEAR, isStart ? 1 : c.getActualMaximum(Calendar.DAY_OF_YEAR));
                break;
            default:
                throw new IllegalArgumentException("unknown time unit: " + u);
        }
        c.set(Calendar.SECOND, isStart ? 0 : 59);
        if (field == Calendar.MINUTE) return endAt(c, isStart);
        c.set(Calendar.MINUTE, isStart ? 0 : 59);
        if (field == Calendar.HOUR_OF_DAY) return endAt(c, isStart);
        c.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        return endAt(c, isStart);
    }

    private static Calendar endAt(Calendar c, boolean isStart) {
        c.set(Calendar.MILLISECOND, isStart ? 0 : 999);
        return c;
    }

    static String trimBrackets(String exp) {
        String s = exp.trim();
        while (s.startsWith("(") || s.startsWith(")")) s = s.substring(1).trim();
        while (s.endsWith("(") || s.endsWith(")")) s = s.substring(0, s.length() - 1).trim();
        return s;
    }

    /**
     * Both match at the start of the text: a term (group 1 the type, group 2 the quoted value),
     * and an operator with the spaces before it.
     */
    public static class Patterns {
        public static final Pattern TAG_PATTERN = Pattern.compile("^\\s*([A-Za-z]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");
        public static final Pattern OPERATOR_PATTERN = Pattern.compile("^\\s*(?:(?:and|or|minus)(?![A-Za-z0-9_])|&|\\+|-)", Pattern.CASE_INSENSITIVE);
    }

    /**
     * The time units of time expressions, in the order of the unit spinner (R.array.timeMark):
     * minute, hour, day, week (7 days), month, year, and the calendar week, month and year. The
     * short forms are accepted too.
     */
    public static class TimeMark {
        public static final String[] marks = {"minute", "hour", "day", "week", "month", "year", "tw", "tM", "ty"};
        static final String[] shorts = {"m", "h", "d", "w", "M", "y", "tw", "tM", "ty"};
    }
}
