package com.dranozo.android.phone.webedit;

import android.content.Context;

import com.dranozo.android.phone.R;
import com.zhihu.matisse.filter.Filter;

/**
 * Refuses picked images smaller than a minimum width and height or larger than a maximum file
 * size in bytes.
 */
public class ImageSizeFilter extends Filter {
    private final int minWidth;
    private final int minHeight;
    private final int maxSize;

    public ImageSizeFilter(int minWidth, int minHeight, int maxSize) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxSize = maxSize;
    }

    @Override
    public String filter(Context context, int width, int height, long size) {
        if (width < minWidth || height < minHeight)
            return context.getString(R.string.imageTooSmall, minWidth, minHeight);
        if (size > maxSize)
            return context.getString(R.string.imageTooLarge, maxSize / (K * K));
        return null;
    }
}
