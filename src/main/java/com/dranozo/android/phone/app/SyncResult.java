package com.dranozo.android.phone.app;

/**
 * 一次同步的结果。code: -5 user or password wrong; data sync 0 nothing changed, 1 or 5 data
 * changed; annex sync 1 done, 0 failed; other values are errors. finished is false when the
 * server has more to send.
 */
public class SyncResult {
    public int code;
    public String message;
    public boolean finished;

    public SyncResult(int code, String message, boolean finished) {
        this.code = code;
        this.message = message;
        this.finished = finished;
    }
}
