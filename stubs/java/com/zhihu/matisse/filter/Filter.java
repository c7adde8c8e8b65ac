package com.zhihu.matisse.filter;

import android.content.Context;

/**
 * Stands in for com.zhihu.matisse.filter.Filter of the Matisse image picker: a rule that refuses
 * some picked images. The stand-in measures each picked image and asks every filter of the pick.
 */
public abstract class Filter {
    public static final int K = 1024;

    /**
     * @param width  image width in pixels
     * @param height image height in pixels
     * @param size   file size in bytes
     * @return null when the image may be used, otherwise the text telling the user why not
     */
    public abstract String filter(Context context, int width, int height, long size);
}
