/*
 * Reads time, alarm, repeat and priority phrases out of a Japanese sentence. scan passes each
 * regex to cut with a lambda that calls the base engine's builders. The helpers map kanji
 * weekdays, part-of-day words and units to Calendar days, period codes and minutes.
 */
package com.dranozo.semantic.ja;

import com.dranozo.semantic.SemanticEngine;

import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * 日本語の語義エンジン ("明日9時に牛乳を買う": tomorrow 9:00, title 牛乳を買う).
 */
public class JaSemanticEngine extends SemanticEngine {
    private static final String N = "(\\d{1,2}|[一二三四五六七八九十]{1,3})";
    private static final String A = "(\\d+|[一二三四五六七八九十]+)";
    private static final String PERIODS = "午前|午後|朝|昼|夕方|夜|晩";

    private JaSemanticEngine() {
        gap = "";
        // The front loses particles (including を and も), punctuation and spaces; the end loses
        // only に, は, で, の, punctuation and spaces.
        filler = "^[にはでのをも、。\\s]+|[にはでの、。\\s]+$";
        levelPattern = Pattern.compile("(?:レベル|優先度)([1-5一二三四五])");
        loadCommands("保存=save;確定=ok;ok=ok;オーケー=ok;取り消し=cancel;キャンセル=cancel;閉じる=close;"
                + "音声終了=closeSpeech;タイトル=title;タグ=tag;タイトルをクリア=cancelTitle;時間を取り消し=cancelTime;"
                + "アラームを取り消し=cancelAlarm;繰り返しを取り消し=cancelRepeat;タグを取り消し=cancelTag");
    }

    public static SemanticEngine create() {
        return new JaSemanticEngine();
    }

    @Override
    protected void scan() {
        cut("毎週([日月火水木金土])曜日?", m -> repeatOn(dow(m.group(1))));
        cut("毎?平日", m -> repeat("WEEKLY;BYDAY=MO,TU,WE,TH,FR", 1));
        cut("毎(日|週|月|年)", m -> repeat(new String[]{"DAILY", "WEEKLY", "MONTHLY", "YEARLY"}["日週月年".indexOf(m.group(1))], 1));
        // 日 counts whole days through day, so "3日後" is day(3), while "2時間後" is in(120).
        cut(A + "(分|時間|日)後に?", m -> m.group(2).equals("日") ? day(num(m.group(1))) : in(minutes(m.group(1), m.group(2))));
        cut(A + "(分|時間|日)前に?", m -> lead(minutes(m.group(1), m.group(2))));
        cut("[をと]?(?:リマインド|通知|アラーム|知らせ|思い出させ)(?:して|する)?(?:ください)?", m -> alarm = true);
        // Week prefix to offset: 再来週 gives 2, 来週 1, 今週 0 and none -1.
        cut("(再来週|来週|今週)?の?([日月火水木金土])曜日?に?", m -> weekday(dow(m.group(2)), m.group(1) == null ? -1
                : m.group(1).startsWith("再") ? 2 : m.group(1).startsWith("来") ? 1 : 0));
        cut("来週", m -> weekday(Calendar.MONDAY, 1));
        cut("(?:(\\d{4})年)?" + N + "月" + N + "日に?", m -> date(m.group(1) == null ? -1 : num(m.group(1)), num(m.group(2)), num(m.group(3))));
        cut("明後日|あさって|明日|あした|あす|今日|きょう|今夜|今晩|今朝", m -> {
            String w = m.group();
            period = w.equals("今朝") ? 1 : w.matches("今夜|今晩") ? 4 : period;
            return day(w.matches("明後日|あさって") ? 2 : w.matches("明日|あした|あす") ? 1 : 0);
        });
        // (?!間) keeps 時間 (a duration) from being read as a clock time. "午後3時半" gives clock(3, 30,
        // 3), and a trailing から, まで or ~ is taken along.
        cut("(" + PERIODS + ")?" + N + "時(?!間)(?:(半)|" + N + "分)?(?:から|まで|[~～\\-])?に?", m ->
                clock(num(m.group(2)), m.group(3) != null ? 30 : m.group(4) != null ? num(m.group(4)) : 0, period(m.group(1))));
        cut(PERIODS, m -> setPeriod(period(m.group())));
    }

    private static int period(String word) {
        // 午前 and 朝 give 1, 昼 2, 午後 3, and 夕方, 夜 and 晩 4; no word gives 0.
        return word == null ? 0 : word.matches("午前|朝") ? 1 : word.equals("昼") ? 2 : word.equals("午後") ? 3 : 4;
    }

    private static int dow(String c) {
        // 火 sits at index 2, giving 3, Calendar.TUESDAY.
        return "日月火水木金土".indexOf(c) + 1;
    }

    private static int minutes(String amount, String unit) {
        return num(amount) * (unit.equals("分") ? 1 : unit.equals("日") ? 1440 : 60);
    }
}
