package com.dranozo.semantic;

import com.dranozo.semantic.SemanticParse.SemanticCommandType;
import com.dranozo.semantic.SemanticParse.SemanticParseType;
import com.dranozo.utils.DateTime;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 语义引擎：把一句话分成命令、时间、提醒、重复和标题。
 * A sentence that equals a command word is a command. Otherwise the language engine cuts its
 * time, alarm and repeat expressions out of the sentence (scan + cut), setting the fields below;
 * what is left becomes the title.
 */
public abstract class SemanticEngine {
    private static final char MASK = '\u0001';
    private static final int[] PERIOD_HOURS = {0, 9, 12, 15, 20};
    protected static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    private static final String[] EN_NUMS = "zero one two three four five six seven eight nine ten eleven twelve".split(" ");

    private boolean enabled = true;
    private boolean alarmMode = false;
    private SemanticResult result;
    private final Map<String, SemanticCommandType> commands = new HashMap<>();
    /** Matched against the whole sentence without spaces and punctuation; group 1 is the level. */
    protected Pattern levelPattern;
    /** What joins the title pieces left on both sides of a cut expression. */
    protected String gap = " ";
    /** Filler words removed from the edges of the title. */
    protected String filler = "";

    // The sentence being parsed; work is its normalised copy, with cut expressions masked.
    private String source;
    private StringBuilder work;
    /** Day said (00:00), or the exact moment of "in N minutes". */
    protected Calendar date, moment;
    /** Clock times said: {hour, minute, period}; the second one is the end. */
    protected int[] from, to;
    /** Part of day said: 0 none, 1 morning, 2 noon, 3 afternoon, 4 evening. */
    protected int period;
    protected String rule, trigger;
    protected boolean alarm;

    protected interface Handler {
        /** Returns false to leave the match in the sentence. */
        boolean on(Matcher m);
    }

    /** Cuts the language's expressions out of the sentence with cut(). */
    protected abstract void scan();

    /** The text matched against; must keep the length of the input (the title is cut by position). */
    protected String normalize(String text) {
        return text;
    }

    public boolean isAvailable() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAlarmMode(boolean alarmMode) {
        this.alarmMode = alarmMode;
    }

    /** Whether the last sentence asked for an alarm. */
    public boolean needAlarm() {
        return result != null && alarm;
    }

    /** Null before the first input and while disabled. */
    public SemanticResult getResult() {
        return result;
    }

    public void feedInput(String text) {
        result = null;
        if (!enabled || text == null)
            return;
        result = new SemanticResult();
        source = text;
        work = new StringBuilder(normalize(text));
        date = moment = null;
        from = to = null;
        period = 0;
        rule = trigger = null;
        alarm = false;

        String key = key(work.toString());
        SemanticCommandType command = commands.get(key);
        Matcher m = levelPattern.matcher(key);
        if (command == null && m.matches()) {
            command = SemanticCommandType.level;
            result.level = num(m.group(1));
        }
        if (command != null) {
            result.parseType = SemanticParseType.command;
            result.command = command;
            return;
        }

        cut("(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})", g -> date(num(g.group(1)), num(g.group(2)), num(g.group(3))));
        scan();
        cut("(\\d{1,2})[:：](\\d{2})", g -> clock(num(g.group(1)), num(g.group(2)), 0));

        Calendar start = moment, end = null;
        if (start == null && (date != null || from != null || period > 0)) {
            start = date != null ? date : DateTime.getDayStart(DateTime.now());
            int p = from != null && from[2] > 0 ? from[2] : period;
            start.set(Calendar.HOUR_OF_DAY, from != null ? adjust(from[0], p) : p > 0 ? PERIOD_HOURS[p] : DateTime.defaultHour);
            start.set(Calendar.MINUTE, from != null ? from[1] : p > 0 ? 0 : DateTime.defaultMinute);
            // A time of day already past today, with no day said, is tomorrow.
            if (date == null && rule == null && start.before(DateTime.now()))
                start.add(Calendar.DATE, 1);
            if (to != null) {
                end = (Calendar) start.clone();
                end.set(Calendar.HOUR_OF_DAY, adjust(to[0], to[2] > 0 ? to[2] : p));
                end.set(Calendar.MINUTE, to[1]);
                while (!end.after(start))
                    end.add(Calendar.HOUR_OF_DAY, 12);
            }
        }
        result.hasTime = start != null;
        result.startTime = start;
        result.endTime = end;

        StringBuilder rest = new StringBuilder();
        for (int i = 0; i < work.length(); i++)
            rest.append(work.charAt(i) == MASK ? MASK : source.charAt(i));
        result.matchText = rest.toString().replaceAll(MASK + "+", gap).replaceAll("\\s+", " ").trim();
        result.titleText = result.matchText.replaceAll(filler, "")
                .replaceAll("^[\\s,，。.、:：;；]+|[\\s,，。.、:：;；]+$", "");

        if (rule != null) {
            result.parseType = SemanticParseType.repeat;
            result.value = rule;
        } else if (start != null && (alarm || alarmMode)) {
            result.parseType = SemanticParseType.alarm;
            result.value = trigger != null ? trigger : "TRIGGER:-P0M";
        } else if (start != null)
            result.parseType = SemanticParseType.time;
    }

    /** Runs the handler on each match of regex (case-insensitive) and masks the matches it takes. */
    protected void cut(String regex, Handler handler) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(work);
        while (m.find())
            if (handler.on(m))
                for (int i = m.start(); i < m.end(); i++)
                    work.setCharAt(i, MASK);
    }

    /** Reads "word=command" lines (or ';'-separated pairs); '#' starts a comment line. */
    protected void loadCommands(String text) {
        for (String line : text.split("[\\r\\n;]+")) {
            String[] pair = line.split("=");
            if (pair.length == 2 && !line.startsWith("#"))
                commands.put(key(normalize(pair[0])), SemanticCommandType.valueOf(pair[1].trim()));
        }
    }

    private static String key(String text) {
        return text.replaceAll("[\\p{P}\\s]+", "").toLowerCase();
    }

    /** Digits, English number words up to twelve ("a"/"an" is 1) or Chinese numerals up to 99. */
    protected static int num(String s) {
        if (s.matches("\\d+"))
            return Integer.parseInt(s);
        if (s.matches("(?i)an?"))
            return 1;
        for (int i = 0; i < EN_NUMS.length; i++)
            if (EN_NUMS[i].equalsIgnoreCase(s))
                return i;
        int n = 0, digit = 0;
        for (char c : s.toCharArray()) {
            if (c == '十') {
                n += (digit == 0 ? 1 : digit) * 10;
                digit = 0;
            } else
                digit = c == '两' ? 2 : Math.max(0, "零一二三四五六七八九".indexOf(c));
        }
        return n + digit;
    }

    private static int adjust(int hour, int period) {
        if ((period >= 3 && hour < 12) || (period == 2 && hour < 6))
            return hour + 12;
        return period == 1 && hour == 12 ? 0 : hour;
    }

    protected boolean clock(int hour, int minute, int period) {
        if (from == null)
            from = new int[]{hour, minute, period};
        else
            to = new int[]{hour, minute, period};
        return true;
    }

    protected boolean day(int offset) {
        date = DateTime.getDayStart(DateTime.now());
        date.add(Calendar.DATE, offset);
        return true;
    }

    /** dow is a Calendar weekday; weeks -1 is the coming one (today included), 0 this week, 1 next week. */
    protected boolean weekday(int dow, int weeks) {
        day(0);
        int today = date.get(Calendar.DAY_OF_WEEK);
        date.add(Calendar.DATE, weeks < 0 ? (dow - today + 7) % 7 : 7 * weeks + (dow + 5) % 7 - (today + 5) % 7);
        return true;
    }

    /** year or month below 0: the coming one. */
    protected boolean date(int year, int month, int dayOfMonth) {
        Calendar today = DateTime.getDayStart(DateTime.now());
        date = (Calendar) today.clone();
        date.set(year < 0 ? today.get(Calendar.YEAR) : year, month < 0 ? today.get(Calendar.MONTH) : month - 1, dayOfMonth);
        if (date.before(today) && year < 0)
            date.add(month < 0 ? Calendar.MONTH : Calendar.YEAR, 1);
        return true;
    }

    /** "in N minutes". */
    protected boolean in(int minutes) {
        moment = DateTime.now();
        moment.set(Calendar.SECOND, 0);
        moment.add(Calendar.MINUTE, minutes);
        return true;
    }

    /** "N minutes before": an alarm that long before the start. */
    protected boolean lead(int minutes) {
        trigger = minutes % 1440 == 0 ? "TRIGGER:-P" + minutes / 1440 + "D"
                : minutes % 60 == 0 ? "TRIGGER:-PT" + minutes / 60 + "H" : "TRIGGER:-PT" + minutes + "M";
        return alarm = true;
    }

    protected boolean repeat(String freq, int interval) {
        rule = "FREQ=" + freq + (interval > 1 ? ";INTERVAL=" + interval : "");
        return true;
    }

    /** Every week on the given Calendar weekday, starting on the coming one. */
    protected boolean repeatOn(int dow) {
        rule = "FREQ=WEEKLY;BYDAY=" + DAYS[dow - 1];
        return weekday(dow, -1);
    }

    protected boolean setPeriod(int period) {
        this.period = period;
        return true;
    }
}
