package com.dranozo.android.phone.thing;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.dranozo.android.phone.R;
import com.dranozo.entity.Thing;

/**
 * 重复条目的作用范围：只这一次，还是全部。
 */
public class RecurRangeDialog {

    /**
     * Asks whether an action on a recurring thing applies to this occurrence or to the whole
     * series, and returns only when answered (the UI keeps running in a nested message loop, as in
     * ConfirmDialogUtil). The dialog cannot be cancelled, so the answer is always One or All.
     *
     * @param isEdit true when the thing is about to be edited, false when it is to be recycled
     */
    public static Thing.DoRange selectDoRange(Activity activity, String title, boolean isEdit) {
        final Thing.DoRange[] result = {Thing.DoRange.One};
        final Handler handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                throw new DialogClosed();
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(isEdit ? R.string.recurRangeEdit : R.string.recurRangeRecycle)
                .setPositiveButton(R.string.recurRangeAll, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result[0] = Thing.DoRange.All;
                    }
                })
                .setNegativeButton(R.string.recurRangeOne, null)
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handler.sendMessage(handler.obtainMessage());
                    }
                })
                .show();
        try {
            Looper.loop();
        } catch (DialogClosed e) {
            // The dialog is closed; result holds the answer.
        }
        return result[0];
    }

    private static class DialogClosed extends RuntimeException {
    }
}
