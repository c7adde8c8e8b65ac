package com.iflytek.cloud;

/**
 * Stands in for InitListener of iFlytek's MSC speech SDK (com.iflytek.cloud, not served by Maven
 * Central). Code 0 means the engine is ready.
 */
public interface InitListener {
    void onInit(int code);
}
