package com.dranozo.semantic.zh.ft;

import com.dranozo.semantic.SemanticEngine;
import com.dranozo.semantic.zh.cn.CnSemanticEngine;

/**
 * 繁体中文语义引擎：the simplified-Chinese rules run on the sentence with its traditional characters
 * mapped one to one to simplified ones; the title keeps the characters as written. The command
 * words come from semantic/TimeExp_ft.m.
 */
public class FtSemanticEngine extends CnSemanticEngine {
    private static final String TRAD = "週禮個兩鐘頭後鬧號點時裡裏這記級別優確銷關閉語標題籤簽間複復";
    private static final String SIMP = "周礼个两钟头后闹号点时里里这记级别优确销关闭语标题签签间复复";

    private FtSemanticEngine(String ruleText) {
        super(ruleText);
    }

    /** Returns null when the asset could not be read. */
    public static SemanticEngine create(String ruleText) {
        return ruleText == null ? null : new FtSemanticEngine(ruleText);
    }

    @Override
    protected String normalize(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k = TRAD.indexOf(chars[i]);
            if (k >= 0)
                chars[i] = SIMP.charAt(k);
        }
        return new String(chars);
    }
}
