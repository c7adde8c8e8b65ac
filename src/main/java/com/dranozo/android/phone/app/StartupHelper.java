package com.dranozo.android.phone.app;

import android.content.Context;

import com.dranozo.android.phone.utils.Tool;

/**
 * 每次启动时的后台清理。
 */
public class StartupHelper {

    /**
     * The cache folder and the temporary annexes left by earlier runs are removed in the
     * background.
     */
    public static void start(Context context) {
        new Tool().clearCacheAsync(context);
    }
}
