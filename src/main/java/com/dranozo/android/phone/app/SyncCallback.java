package com.dranozo.android.phone.app;

/**
 * 同步结果回调，在主线程上调用。onSuccess: the server answered (its code says how it went);
 * onFailure: no usable answer.
 */
public interface SyncCallback {
    void onSuccess(SyncResult syncResult);

    void onFailure(SyncResult syncResult);
}
