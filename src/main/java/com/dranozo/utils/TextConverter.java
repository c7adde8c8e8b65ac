/*
 * Converts Simplified Chinese text to Traditional with ICU's "Hans-Hant" transliterator, gated on
 * API level 29.
 */
package com.dranozo.utils;

import android.icu.text.Transliterator;
import android.os.Build;

/**
 * 简体转繁体。Android 10 以下没有转换表，原样返回。
 */
public class TextConverter {

    public static String convert(String text) {
        if (Build.VERSION.SDK_INT < 29)
            return text;
        return Transliterator.getInstance("Hans-Hant").transliterate(text);
    }
}
