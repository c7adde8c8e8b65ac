package com.dranozo.android.phone.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.dranozo.android.phone.R;

/**
 * 确认框，等用户选择后才返回。
 */
public class ConfirmDialogUtil {

    /**
     * Blocks the calling (UI) thread until the dialog is answered: a nested message loop keeps the
     * UI running, and a message sent when the dialog closes ends that loop with an exception.
     * Returns true only for the confirm button; cancel, back and touching outside give false.
     */
    public static boolean confirm(Activity activity, String title, String message) {
        final boolean[] result = new boolean[1];
        showAndWait(new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result[0] = true;
                    }
                })
                .setNegativeButton(R.string.cancel, null));
        return result[0];
    }

    /**
     * Shows the dialog and returns only once it is closed (also used by RecurRangeDialog); the
     * builder's buttons record the answer.
     */
    public static void showAndWait(AlertDialog.Builder builder) {
        final Handler handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                throw new DialogClosed();
            }
        };
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.sendMessage(handler.obtainMessage());
            }
        }).show();
        try {
            Looper.loop();
        } catch (DialogClosed e) {
            // The dialog is closed; the buttons have recorded the answer.
        }
    }

    private static class DialogClosed extends RuntimeException {
    }
}
