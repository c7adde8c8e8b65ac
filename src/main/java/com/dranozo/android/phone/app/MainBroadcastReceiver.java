/*
 * Shows a short toast with the addToDesk text each time a broadcast reaches this receiver,
 * whatever the intent holds.
 */
package com.dranozo.android.phone.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dranozo.android.phone.R;

/**
 * 桌面快捷方式固定后的回调。
 */
public class MainBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, context.getString(R.string.addToDesk), Toast.LENGTH_SHORT).show();
    }
}
