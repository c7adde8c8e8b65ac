package com.dranozo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * HttpHelper 请求的回调，在主线程上调用。
 */
public abstract class HttpCallback {

    private final Handler handler;

    public HttpCallback() {
        handler = new Handler(Looper.getMainLooper());
    }

    public HttpCallback(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * 服务器返回 2xx，参数为应答正文。
     */
    public abstract void onSuccess(String content);

    /**
     * 连接失败时为异常信息，服务器返回其它状态时为状态码。
     */
    public void onFailure(String message) {
    }

    void deliver(final boolean success, final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (success)
                    onSuccess(text);
                else
                    onFailure(text);
            }
        });
    }
}
