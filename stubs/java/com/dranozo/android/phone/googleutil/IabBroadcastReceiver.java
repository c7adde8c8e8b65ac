/*
 * Part of the plain billing stand-in (see IabHelper): passes the Play Store's
 * "com.android.vending.billing.PURCHASES_UPDATED" broadcast on to its listener. Registered at run
 * time by the buying screen.
 */
package com.dranozo.android.phone.googleutil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    private final BroadcastListener listener;

    public IabBroadcastReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null)
            listener.receivedBroadcast();
    }

    public interface BroadcastListener {
        void receivedBroadcast();
    }
}
