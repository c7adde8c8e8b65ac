/*
 * A dialog showing the loading_dialog layout that neither back nor a touch outside can close, so
 * the code that shows it must dismiss it.
 */
package com.dranozo.android.phone.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.dranozo.android.phone.R;

/**
 * 处理中提示框：转圈和一行文字，不能取消。
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
