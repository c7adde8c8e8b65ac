package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

/**
 * Stands in for com.zhihu.matisse.MimeType of the Matisse image picker: the kinds of media that
 * may be picked. Only images are asked for.
 */
public enum MimeType {
    IMAGE;

    public static Set<MimeType> ofImage() {
        return EnumSet.of(IMAGE);
    }
}
