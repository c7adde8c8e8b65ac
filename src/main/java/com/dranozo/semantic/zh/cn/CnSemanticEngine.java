/*
 * Reads time, alarm, repeat and priority phrases out of a simplified-Chinese sentence with the
 * same cut-and-lambda scheme as the other engines. Its command words come from the rule text given
 * to the constructor. The helpers map weekday characters or digits, part-of-day words and units to
 * Calendar days, period codes and minutes.
 */
package com.dranozo.semantic.zh.cn;

import com.dranozo.semantic.SemanticEngine;

import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * 简体中文语义引擎。The command words come from the asset semantic/TimeExp_cn.m ("词=命令" lines);
 * the time, alarm and repeat expressions are below.
 */
public class CnSemanticEngine extends SemanticEngine {
    private static final String N = "(\\d{1,2}|[零一二两三四五六七八九十]{1,3})";
    /** An amount: number or 半 (half). */
    private static final String A = "(\\d+|[零一二两三四五六七八九十]+|半)";
    private static final String UNIT = "个?(分钟|小时|钟头|天)";
    private static final String WEEK = "(?:周|星期|礼拜)";
    private static final String PERIODS = "凌晨|清晨|早上|早晨|上午|中午|下午|傍晚|晚上|夜里";

    protected CnSemanticEngine(String ruleText) {
        gap = "";
        filler = "^(?:记得|的)+";
        levelPattern = Pattern.compile("(?:级别|优先级|重要性?)([1-5一二三四五])");
        loadCommands(ruleText);
    }

    /** Returns null when the asset could not be read. */
    public static SemanticEngine create(String ruleText) {
        return ruleText == null ? null : new CnSemanticEngine(ruleText);
    }

    @Override
    protected void scan() {
        cut("每个?" + WEEK + "([一二三四五六日天1-7])", m -> repeatOn(dow(m.group(1))));
        // For 每月15号, the repeat rule gets BYMONTHDAY=15, and date(-1, -1, 15) also runs, but only
        // when repeat returns true.
        cut("每个?月" + N + "[日号]", m -> repeat("MONTHLY;BYMONTHDAY=" + num(m.group(1)), 1) && date(-1, -1, num(m.group(1))));
        cut("每?个?工作日", m -> repeat("WEEKLY;BYDAY=MO,TU,WE,TH,FR", 1));
        cut("每" + N + "?个?(天|日|周|星期|礼拜|月|年)", m -> repeat(freq(m.group(2)), m.group(1) == null ? 1 : num(m.group(1))));
        // "3天后" counts whole days through day(3). "半天后" is kept out of that branch and becomes
        // in(720).
        cut(A + UNIT + "(?:以后|之后|后)", m -> m.group(2).equals("天") && !m.group(1).equals("半") ? day(num(m.group(1))) : in(minutes(m.group(1), m.group(2))));
        cut("提前" + A + UNIT, m -> lead(minutes(m.group(1), m.group(2))));
        cut("提醒我?|叫我|闹钟", m -> alarm = true);
        // Prefix to offset: 下下 gives 2, 下 or 下个 1, 这 or 本 0 and none -1.
        cut("(下下|下个?|这个?|本)?" + WEEK + "([一二三四五六日天1-7])", m -> weekday(dow(m.group(2)), m.group(1) == null ? -1
                : m.group(1).startsWith("下下") ? 2 : m.group(1).startsWith("下") ? 1 : 0));
        cut("下个?" + WEEK, m -> weekday(Calendar.MONDAY, 1));
        cut("(?:(\\d{4})年)?" + N + "月" + N + "[日号]", m -> date(m.group(1) == null ? -1 : num(m.group(1)), num(m.group(2)), num(m.group(3))));
        cut(N + "[日号]", m -> date(-1, -1, num(m.group(1))));
        cut("大后天|后天|明天|明日|明早|明晚|今天|今日|今早|今晚", m -> {
            String w = m.group();
            period = w.endsWith("早") ? 1 : w.endsWith("晚") ? 4 : period;
            // 大后天 gives 3, 后天 2, the 明 words 1 and the 今 words 0. Words ending in 早 also set
            // period 1, and words ending in 晚 set period 4.
            return day(w.startsWith("大") ? 3 : w.startsWith("后") ? 2 : w.startsWith("明") ? 1 : 0);
        });
        // "一点" on its own usually means "a little", so it needs a part of day or minutes.
        cut("(?:[到至~\\-]\\s*)?(" + PERIODS + ")?" + N + "\\s*[点时]钟?(半|一刻|三刻|" + N + "分?)?", m ->
                !(m.group(2).equals("一") && m.group(1) == null && m.group(3) == null)
                        && clock(num(m.group(2)), m.group(3) == null ? 0 : m.group(3).equals("半") ? 30
                        : m.group(3).endsWith("刻") ? 15 * num(m.group(3).substring(0, 1)) : num(m.group(4)), period(m.group(1))));
        cut(PERIODS, m -> setPeriod(period(m.group())));
    }

    private static int period(String word) {
        // 凌晨, 清晨, 早上, 早晨 and 上午 all fall to 1. 中午 gives 2, 下午 3, and 傍晚, 晚上 and 夜里 4.
        return word == null ? 0 : word.equals("中午") ? 2 : word.equals("下午") ? 3 : word.matches("傍晚|晚上|夜里") ? 4 : 1;
    }

    private static int dow(String c) {
        char ch = c.charAt(0);
        if (Character.isDigit(ch))
            return ch == '7' ? Calendar.SUNDAY : ch - '0' + 1;
        // The table gives 日 index 0 and 天 index 1, and max lifts both to Calendar.SUNDAY. 一 gives
        // 2 (MONDAY) on up to 六, which gives 7. Digits map 1 to 2 and 7 to SUNDAY.
        return Math.max(Calendar.SUNDAY, "日天一二三四五六".indexOf(ch));
    }

    private static String freq(String unit) {
        return unit.matches("天|日") ? "DAILY" : unit.equals("月") ? "MONTHLY" : unit.equals("年") ? "YEARLY" : "WEEKLY";
    }

    private static int minutes(String amount, String unit) {
        int per = unit.equals("分钟") ? 1 : unit.equals("天") ? 1440 : 60;
        // 半 halves one unit, so 半小时 is 30 and 半天 is 720.
        return amount.equals("半") ? per / 2 : num(amount) * per;
    }
}
