/*
 * Feeds sentences to the Chinese and the English semantic engines and checks what each result
 * holds: parse type, time, remaining title text and command. The Chinese engine is built from a
 * rules file in the app's assets. The English engine needs none. Each engine is reused across
 * inputs, with its result read right after each input.
 */
package com.dranozo.semantic;

import com.dranozo.semantic.SemanticParse.SemanticCommandType;
import com.dranozo.semantic.SemanticParse.SemanticParseType;
import com.dranozo.semantic.en.EnSemanticEngine;
import com.dranozo.semantic.zh.cn.CnSemanticEngine;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SemanticEnginesTest {

    /**
     * Feeds one sentence, then reads the engine's result for it.
     */
    private static SemanticResult parse(SemanticEngine engine, String text) {
        engine.feedInput(text);
        return engine.getResult();
    }

    /**
     * Compares the year and the day of the year with those of now plus one day, so it also holds
     * across a month or year end: December 31 expects day 1 of the next year. Minutes must be
     * zero; seconds are not checked.
     */
    private static void assertTomorrowAt(int hour, Calendar time) {
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DATE, 1);
        assertEquals(expected.get(Calendar.YEAR), time.get(Calendar.YEAR));
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), time.get(Calendar.DAY_OF_YEAR));
        assertEquals(hour, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, time.get(Calendar.MINUTE));
    }

    @Test
    public void chineseSentenceGivesTitleTimeAndTagCommand() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // folder.
        String rules = new String(Files.readAllBytes(Paths.get("src/main/assets/semantic/TimeExp_cn.m")), StandardCharsets.UTF_8);
        SemanticEngine engine = CnSemanticEngine.create(rules);

        // "Tomorrow morning at 9, buy milk": the time part is taken out and the rest becomes the
        // title.
        SemanticResult r = parse(engine, "明天上午9点买牛奶");
        assertEquals(SemanticParseType.time, r.parseType);
        assertTrue(r.hasTime);
        assertTomorrowAt(9, r.startTime);
        assertEquals("买牛奶", r.titleText);

        // Half a day later is twelve hours from now.
        Calendar before = Calendar.getInstance();
        r = parse(engine, "半天后开会");
        assertEquals("开会", r.titleText);
        // Twelve hours is 720 minutes. The range 719 to 721 allows for integer division and for
        // time passing after "before" was read.
        long minutes = (r.startTime.getTimeInMillis() - before.getTimeInMillis()) / 60000;
        assertTrue(String.valueOf(minutes), minutes >= 719 && minutes <= 721);

        // The single word for "tag" is read as the tag command.
        r = parse(engine, "标签");
        assertEquals(SemanticParseType.command, r.parseType);
        assertEquals(SemanticCommandType.tag, r.command);

        // Without a time the type is none, and no start time is set.
        r = parse(engine, "买牛奶");
        assertEquals(SemanticParseType.none, r.parseType);
        assertFalse(r.hasTime);
        assertNull(r.startTime);
    }

    @Test
    public void englishSentenceGivesTitleTimeAlarmAndTagCommand() {
        SemanticEngine engine = new EnSemanticEngine();

        SemanticResult r = parse(engine, "tomorrow at 9 buy milk");
        assertEquals(SemanticParseType.time, r.parseType);
        assertTomorrowAt(9, r.startTime);
        assertEquals("buy milk", r.titleText);

        engine.setAlarmMode(true);
        r = parse(engine, "remind me next monday 3pm call Bob");
        assertEquals(SemanticParseType.alarm, r.parseType);
        assertEquals("TRIGGER:-P0M", r.value);
        assertEquals("call Bob", r.titleText);
        // "next monday 3pm" gives a Monday, hour 15, later than now.
        assertEquals(Calendar.MONDAY, r.startTime.get(Calendar.DAY_OF_WEEK));
        assertEquals(15, r.startTime.get(Calendar.HOUR_OF_DAY));
        assertTrue(r.startTime.after(Calendar.getInstance()));
        engine.setAlarmMode(false);

        r = parse(engine, "Tag");
        assertEquals(SemanticCommandType.tag, r.command);

        r = parse(engine, "buy milk");
        assertEquals(SemanticParseType.none, r.parseType);
        assertNull(r.startTime);
        // With no time found, the whole input stays as the title.
        assertEquals("buy milk", r.titleText);
    }
}
