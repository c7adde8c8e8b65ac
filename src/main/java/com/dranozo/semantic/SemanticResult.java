package com.dranozo.semantic;

import java.util.Calendar;

/**
 * 语义解析结果。matchText is what is left of the sentence once the recognised time, alarm and
 * repeat words are cut out; titleText is the same text without leading/trailing filler words.
 */
public class SemanticResult {
    public SemanticParse.SemanticParseType parseType = SemanticParse.SemanticParseType.none;
    public SemanticParse.SemanticCommandType command = SemanticParse.SemanticCommandType.none;
    /** Priority for the level command, 1 to 5. */
    public int level;
    public boolean hasTime;
    public Calendar startTime;
    /** Null when no end was said. */
    public Calendar endTime;
    public String matchText = "";
    public String titleText = "";
    /** Repeat rule ("FREQ=WEEKLY;BYDAY=MO") for repeat results, alarm trigger ("TRIGGER:-PT10M") for alarm results. */
    public String value;
}
