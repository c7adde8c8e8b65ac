package com.zhihu.matisse.engine;

/**
 * Stands in for com.zhihu.matisse.engine.ImageEngine of the Matisse image picker. The stand-in
 * leaves showing the images to the system picker, so the engine has nothing to do.
 */
public interface ImageEngine {
}
