/*
 * Every activity extending this class is created with its font scale replaced by the static value
 * from setFontScale, which is 1.0 until set.
 */
package com.dranozo.android.phone.app;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.app.AppCompatActivity;

/**
 * 所有窗口的基类：按设置的字体缩放显示文字。
 */
public class BaseActivity extends AppCompatActivity {
    private static float fontScale = 1.0F;

    /**
     * Applies to activities created afterwards.
     */
    public static void setFontScale(float scale) {
        fontScale = scale;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // A copy, so the base context's own configuration is left unchanged.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = fontScale;
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }
}
