/*
 * Puts free-tier features behind a purchase prompt. Each check reads the user type from
 * ConfigCenter and compares it with the free type. When the user is at or below free, the check
 * shows a BuyFragment dialog or a toast and returns true, so the caller can stop the action.
 * showBuyAlarm instead warns when the account end date is close, using a dialog the user can
 * cancel.
 */
package com.dranozo.android.phone.app;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import android.support.v4.app.FragmentManager;

import com.dranozo.android.phone.R;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import com.dranozo.android.phone.account.BuyFragment;

import java.util.Calendar;

public class LimitDialogs {

    public static boolean showAnnexLimit(Activity c, FragmentManager fm) {
        // A type value above free means no limit applies, so false tells the caller to go ahead.
        if (ConfigCenter.getUserType().value() > ConfigCenter.UserType.UserTypeFree.value()) {
            return false;
        }
        showBuyDialog(fm, c.getString(R.string.freeUserAnnexLimit), false);
        return true;
    }

    public static boolean showCountLimit(Activity c, FragmentManager fm) {
        if (ConfigCenter.getUserType().value() > ConfigCenter.UserType.UserTypeFree.value()) {
            return false;
        }
        // The limit starts at 500 on the count from ThingSys.getThingCount(2). At 499 nothing is
        // shown; at 500 the dialog appears with 500 put into the message.
        if (ThingSys.getThingCount(2) < 500) {
            return false;
        }
        showBuyDialog(fm,
                c.getString(R.string.freeUserCountLimit, String.valueOf(500)),
                false);
        return true;
    }
    /**
     * Runs the same test as showCountLimit for callers that have only a Context. It shows a long
     * toast instead of the dialog.
     */
    public static boolean toastCountLimit(Context c) {
        if (ConfigCenter.getUserType().value() > ConfigCenter.UserType.UserTypeFree.value()) {
            return false;
        }
        if (ThingSys.getThingCount(2) < 500) {
            return false;
        }
        Toast.makeText(c, c.getString(R.string.freeUserCountLimit, String.valueOf(500)), Toast.LENGTH_LONG).show();
        return true;
    }

    public static boolean showScanLimit(Activity c, FragmentManager fm) {
        if (ConfigCenter.getUserType().value() > ConfigCenter.UserType.UserTypeFree.value()) {
            return false;
        }
        showBuyDialog(fm, c.getString(R.string.freeUserScanLimit), false);
        return true;
    }

    public void showBuyAlarm(Activity c, FragmentManager ft) {
        if (ConfigCenter.getUserEndDate() == null) return;
        // Needs both a stored end date and the alarm to be unlocked in ConfigCenter; otherwise it
        // shows nothing.
        if (!new ConfigCenter().isAlarmUnlocked()) return;

        int days = DateTime.daysBetween(
                Calendar.getInstance(), ConfigCenter.getUserEndDate());
        // Only a difference strictly between -4 and 4 days shows the dialog. So -3 through 3 show
        // it, while 4 or -4 do not. This is the only call here that passes true, so the user can
        // cancel.
        if (days < 4 && days > -4)
            showBuyDialog(ft, c.getString(R.string.buyAlarmMsg,
                    DateTime.toDateString(ConfigCenter.getUserEndDate())), true);
    }

    public static void showBuyDialog(FragmentManager fm, String content, boolean hasCancel) {
        BuyFragment bd = BuyFragment.newInstance(content, hasCancel);
        // Every buy dialog is added under the same fragment tag, "buyFragment".
        bd.show(fm, "buyFragment");
    }
}
