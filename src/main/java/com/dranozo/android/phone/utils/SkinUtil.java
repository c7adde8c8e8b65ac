package com.dranozo.android.phone.utils;

import android.content.Context;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;

/**
 * 皮肤：当前皮肤及其主题。
 */
public class SkinUtil {
    public enum SkinType {
        ColorWhite
    }

    private static SkinType currentSkin = SkinType.ColorWhite;

    /**
     * save also stores the skin in the settings; the start-up call only restores it.
     */
    public void setSkin(Context context, SkinType type, boolean save) {
        currentSkin = type;
        if (save)
            new ConfigCenter().setSkinType(type);
    }

    public void apply(Context context) {
        switch (currentSkin) {
            case ColorWhite:
            default:
                context.setTheme(R.style.AppTheme);
                break;
        }
    }
}
