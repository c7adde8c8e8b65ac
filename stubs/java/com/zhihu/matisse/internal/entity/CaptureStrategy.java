package com.zhihu.matisse.internal.entity;

/**
 * Stands in for com.zhihu.matisse.internal.entity.CaptureStrategy of the Matisse image picker:
 * where a photo taken from the picker would be stored (public folder or not, FileProvider
 * authority). The system picker of the stand-in offers no camera cell, so it is only kept.
 */
public class CaptureStrategy {
    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
