/*
 * Reads time, alarm, repeat and priority phrases out of an English sentence. scan hands each regex
 * to the inherited cut together with a lambda. Each lambda maps its match onto the base engine's
 * builders (repeat, in, lead, weekday, date, day, clock, setPeriod) and returns a boolean. The
 * constructor sets the filler words, the level pattern and the command words, and the static
 * helpers turn names and amounts into Calendar numbers and minutes.
 */
package com.dranozo.semantic.en;

import com.dranozo.semantic.SemanticEngine;

import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * English semantic engine ("remind me next monday 3pm call Bob": alarm, next Monday 15:00,
 * title "call Bob").
 */
public class EnSemanticEngine extends SemanticEngine {
    private static final String N = "(\\d+|an?|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|half an?)";
    private static final String UNIT = "\\s+(minute|min|hour|hr|day)s?";
    private static final String DAY_NAMES = "(sunday|monday|tuesday|wednesday|thursday|friday|saturday)";
    private static final String MONTHS = "(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|june?|july?|aug(?:ust)?|sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\.?";

    public EnSemanticEngine() {
        // Strips to/on/at/by/for/that/please from the front and on/at/by/for/please from the end,
        // case-insensitively: "to call Bob please" leaves "call Bob".
        filler = "(?i)^(?:(?:to|on|at|by|for|that|please)\\b\\W*)+|(?:\\W+\\b(?:on|at|by|for|please))+\\W*$";
        levelPattern = Pattern.compile("(?:level|priority)([1-5]|one|two|three|four|five)");
        loadCommands("save=save;ok=ok;okay=ok;done=ok;cancel=cancel;undo=cancel;close=close;exit=close;"
                + "stop listening=closeSpeech;close speech=closeSpeech;title=title;tag=tag;clear title=cancelTitle;"
                + "cancel time=cancelTime;clear time=cancelTime;cancel alarm=cancelAlarm;cancel reminder=cancelAlarm;"
                + "cancel repeat=cancelRepeat;cancel tag=cancelTag;clear tags=cancelTag");
    }

    @Override
    protected void scan() {
        cut("\\bevery\\s+" + DAY_NAMES + "\\b", m -> repeatOn(dow(m.group(1))));
        cut("\\b(?:every\\s+weekday|on\\s+weekdays|weekdays)\\b", m -> repeat("WEEKLY;BYDAY=MO,TU,WE,TH,FR", 1));
        // The interval comes from the optional middle group. "every other week" gives WEEKLY with
        // 2, "every 3 days" gives DAILY with 3 (the trailing space is trimmed before num), and
        // plain "every month" gives 1.
        cut("\\bevery\\s+(other\\s+|\\d+\\s+)?(day|week|month|year)s?\\b", m -> repeat(freq(m.group(2)),
                m.group(1) == null ? 1 : m.group(1).startsWith("other") ? 2 : num(m.group(1).trim())));
        cut("\\b(daily|weekly|monthly|yearly|annually)\\b", m -> repeat(freq(m.group(1)), 1));
        // "in half an hour" gives in(30) through minutes.
        cut("\\bin\\s+" + N + UNIT + "\\b", m -> in(minutes(m.group(1), m.group(2))));
        cut("\\b" + N + UNIT + "\\s+(?:before|early|earlier|ahead|in advance)\\b", m -> lead(minutes(m.group(1), m.group(2))));
        cut("\\b(?:remind(?:\\s+me)?(?:\\s+to)?|set\\s+an?\\s+alarm(?:\\s+for)?|alarm|reminder(?:\\s+to)?|wake\\s+me(?:\\s+up)?)\\b", m -> alarm = true);
        // Offset word to number: none or "coming" gives -1, "next" gives 1 and "this" gives 0; dow
        // supplies the Calendar day constant.
        cut("\\b(?:on\\s+)?(?:(next|this|coming)\\s+)?" + DAY_NAMES + "\\b", m -> weekday(dow(m.group(2)),
                m.group(1) == null || m.group(1).equalsIgnoreCase("coming") ? -1 : m.group(1).equalsIgnoreCase("next") ? 1 : 0));
        cut("\\bnext\\s+week\\b", m -> weekday(Calendar.MONDAY, 1));
        cut("\\b(?:on\\s+)?" + MONTHS + "\\s+(\\d{1,2})(?:st|nd|rd|th)?(?:,?\\s+(\\d{4}))?\\b", m ->
                date(m.group(3) == null ? -1 : num(m.group(3)), month(m.group(1)), num(m.group(2))));
        cut("\\b(?:on\\s+)?(?:the\\s+)?(\\d{1,2})(?:st|nd|rd|th)?\\s+(?:of\\s+)?" + MONTHS + "(?:,?\\s+(\\d{4}))?\\b", m ->
                date(m.group(3) == null ? -1 : num(m.group(3)), month(m.group(2)), num(m.group(1))));
        cut("\\b(?:the\\s+)?(day after tomorrow|today|tonight|tomorrow|tmrw?)\\b", m -> {
            String w = m.group(1).toLowerCase();
            period = w.equals("tonight") ? 4 : period;
            // "day after tomorrow" gives 2. tomorrow, tmr and tmrw start with t and contain m, so
            // they give 1. today and tonight have no m, so they give 0.
            return day(w.startsWith("day") ? 2 : w.startsWith("t") && w.contains("m") ? 1 : 0);
        });
        // Part-of-day codes used by clock and setPeriod here: 1 morning or am, 2 noon, 3 afternoon
        // or pm, 4 evening or night, 0 none. So noon is clock(12, 0, 2) and midnight clock(0, 0,
        // 1).
        cut("\\b(?:(?:from|to|until|till)\\s+)?(?:at\\s+)?(noon|midnight)\\b", m -> m.group(1).equalsIgnoreCase("noon") ? clock(12, 0, 2) : clock(0, 0, 1));
        // A bare number is no time: it needs "at", minutes or am/pm.
        cut("(?:\\b(?:from|to|until|till)\\s+|-\\s*)?(\\bat\\s+)?\\b(\\d{1,2})(?::(\\d{2}))?\\s*(a\\.?m\\.?|p\\.?m\\.?|o'?clock)?(?![\\w:])", m ->
                (m.group(1) != null || m.group(3) != null || m.group(4) != null)
                        && clock(num(m.group(2)), m.group(3) == null ? 0 : num(m.group(3)),
                        m.group(4) == null || m.group(4).startsWith("o") ? 0 : m.group(4).toLowerCase().startsWith("a") ? 1 : 3));
        cut("\\b(?:(?:this|in\\s+the|at)\\s+)?(morning|afternoon|evening|night)\\b", m ->
                setPeriod(m.group(1).toLowerCase().startsWith("m") ? 1 : m.group(1).toLowerCase().startsWith("a") ? 3 : 4));
    }

    /**
     * Looks up the first three letters in a table of three-letter names: "tue" sits at index 6, so
     * 6 / 3 + 1 = 3, Calendar.TUESDAY.
     */
    private static int dow(String name) {
        return "sunmontuewedthufrisat".indexOf(name.substring(0, 3).toLowerCase()) / 3 + 1;
    }

    private static int month(String name) {
        return "janfebmaraprmayjunjulaugsepoctnovdec".indexOf(name.substring(0, 3).toLowerCase()) / 3 + 1;
    }

    /**
     * "day" and "daily" give DAILY, week words WEEKLY and month words MONTHLY; year, yearly and
     * annually fall through to YEARLY.
     */
    private static String freq(String word) {
        String w = word.toLowerCase();
        return w.startsWith("da") ? "DAILY" : w.startsWith("w") ? "WEEKLY" : w.startsWith("m") ? "MONTHLY" : "YEARLY";
    }

    /**
     * Minutes per unit are min/minute 1, hour/hr 60 and day 1440. A half amount halves one unit,
     * so "half a day" is 720; any other amount is multiplied by the unit.
     */
    private static int minutes(String amount, String unit) {
        int per = unit.toLowerCase().startsWith("m") ? 1 : unit.toLowerCase().startsWith("d") ? 1440 : 60;
        return amount.toLowerCase().startsWith("half") ? per / 2 : num(amount) * per;
    }
}
