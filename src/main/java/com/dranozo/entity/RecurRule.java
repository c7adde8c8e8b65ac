package com.dranozo.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * A repeat rule in iCalendar RRULE form, e.g. "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,FR;UNTIL=20251231"
 * (an optional "RRULE:" prefix is allowed). The constructor throws on text it cannot read.
 */
public class RecurRule {
    private Freq freq;
    private int interval = 1;
    private List<String> byDay = new ArrayList<>();
    private List<Integer> byMonthDay = new ArrayList<>();
    private int count = 0;
    private Calendar until = null;

    public RecurRule(String text) throws ParseException {
        String rule = text.trim();
        if (rule.toUpperCase().startsWith("RRULE:")) rule = rule.substring(6);
        for (String part : rule.split(";")) {
            if (part.trim().isEmpty()) continue;
            String[] kv = part.split("=", 2);
            if (kv.length < 2) throw new ParseException("bad rule part " + part, 0);
            String key = kv[0].trim().toUpperCase();
            String value = kv[1].trim().toUpperCase();
            switch (key) {
                case "FREQ":
                    freq = Freq.valueOf(value);
                    break;
                case "INTERVAL":
                    interval = Integer.parseInt(value);
                    break;
                case "BYDAY":
                    byDay = new ArrayList<>(Arrays.asList(value.split(",")));
                    break;
                case "BYMONTHDAY":
                    for (String d : value.split(",")) byMonthDay.add(Integer.valueOf(d));
                    break;
                case "COUNT":
                    count = Integer.parseInt(value);
                    break;
                case "UNTIL":
                    until = Calendar.getInstance();
                    until.setTime(new SimpleDateFormat(value.length() > 8 ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd").parse(value.replace("Z", "")));
                    break;
            }
        }
        if (freq == null) throw new ParseException("no FREQ in " + text, 0);
    }

    public Freq getFreq() {
        return freq;
    }

    public int getInterval() {
        return interval;
    }

    /**
     * Week days as "MO", "TU", ... (a month rule may put a number in front, e.g. "2MO").
     */
    public List<String> getByDay() {
        return byDay;
    }

    public List<Integer> getByMonthDay() {
        return byMonthDay;
    }

    /**
     * Number of occurrences; 0 = no limit.
     */
    public int getCount() {
        return count;
    }

    /**
     * Last day of the repeat; null = no end.
     */
    public Calendar getUntil() {
        return until;
    }

    public enum Freq {
        DAILY, WEEKLY, MONTHLY, YEARLY
    }
}
