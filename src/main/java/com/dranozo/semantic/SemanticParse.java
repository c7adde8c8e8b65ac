package com.dranozo.semantic;

import android.content.Context;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.semantic.zh.cn.CnSemanticEngine;

import java.io.InputStream;

public class SemanticParse {
    private SemanticEngine parser;
    /**
     * Loaded once per process and again when the language changes. A null result from a failed
     * read is tried again on the next construction.
     */
    private static String semanticText = null;
    private static String semanticLang = null;

    public SemanticParse(Context context) {
        // The engine is fixed when the object is built. ja and en need no asset, and any other
        // language uses the English engine.
        switch (ConfigCenter.getLanguage()) {
            case zh_jt:
                if (semanticText == null || !"cn".equals(semanticLang)) {
                    semanticText = loadSemanticText(context, "cn");
                    semanticLang = "cn";
                }
                parser = CnSemanticEngine.create(semanticText);
                break;
            case zh_ft:
                if (semanticText == null || !"ft".equals(semanticLang)) {
                    semanticText = loadSemanticText(context, "ft");
                    semanticLang = "ft";
                }
                parser = com.dranozo.semantic.zh.ft.FtSemanticEngine.create(semanticText);
                break;
            case ja:
                parser = com.dranozo.semantic.ja.JaSemanticEngine.create();
                break;
            case en:
                parser = new com.dranozo.semantic.en.EnSemanticEngine();
                break;
            default:
                parser = new com.dranozo.semantic.en.EnSemanticEngine();
                break;
        }
    }

    /**
     * Null or empty input is ignored, as is every call when no engine was created.
     */
    public void feedInput(String speechSource) {
        if (speechSource != null && !speechSource.isEmpty()) {
            if (parser != null) {
                parser.feedInput(speechSource);
            }
        }
    }

    public boolean isAvailable() {
        if (parser == null) {
            return false;
        }
        return parser.isAvailable();
    }

    public void setEnabled(boolean enabled) {
        if (parser != null) {
            parser.setEnabled(enabled);
        }
    }

    /**
     * In alarm mode a sentence with a time is taken as an alarm even without an alarm word.
     */
    public void setAlarmMode(boolean alarmMode) {
        if (parser != null) {
            parser.setAlarmMode(alarmMode);
        }
    }

    /**
     * Whether the last sentence asked for an alarm (e.g. with a repeat).
     */
    public boolean needAlarm() {
        return parser != null && parser.needAlarm();
    }

    /**
     * Returns null when no engine exists.
     */
    public SemanticResult getResult() {
        if (parser == null) {
            return null;
        }
        return parser.getResult();
    }

    // Reads the time-expression asset for the given language; returns null if it cannot be read.
    private String loadSemanticText(Context context, String langName) {
        String result = null;
        try {
            InputStream inputStream = context.getAssets().open("semantic/TimeExp_" + langName + ".m");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            // Decodes with the platform default charset, which is UTF-8 on Android.
            result = new String(buffer);
        } catch (Exception e) {
        }
        return result;
    }

    public enum SemanticParseType {
        none, command, time, alarm, repeat
    }

    public enum SemanticCommandType {
        none,
        tag, level, title,
        cancel, cancelTime, cancelAlarm, cancelRepeat, cancelTitle, cancelTag,
        save, close, closeSpeech, ok
    }
}
