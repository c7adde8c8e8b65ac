package com.dranozo.android.phone.thing;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.utils.ConfirmDialogUtil;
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
        ConfirmDialogUtil.showAndWait(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(isEdit ? R.string.recurRangeEdit : R.string.recurRangeRecycle)
                .setPositiveButton(R.string.recurRangeAll, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result[0] = Thing.DoRange.All;
                    }
                })
                .setNegativeButton(R.string.recurRangeOne, null)
                .setCancelable(false));
        return result[0];
    }
}
