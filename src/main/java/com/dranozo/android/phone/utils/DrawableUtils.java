package com.dranozo.android.phone.utils;

import android.graphics.drawable.Drawable;

/**
 * Drawable 辅助方法。
 */
public class DrawableUtils {

    /**
     * A recycled row keeps the pressed or ripple state of its last use; this clears it and ends
     * any running state animation.
     */
    public static void clearState(Drawable drawable) {
        if (drawable == null) return;
        drawable.setState(new int[0]);
        drawable.jumpToCurrentState();
    }
}
