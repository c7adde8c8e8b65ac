package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * Stands in for com.zhihu.matisse.engine.impl.GlideEngine of the Matisse image picker (no Glide
 * is needed: the system picker draws the thumbnails).
 */
public class GlideEngine implements ImageEngine {
}
