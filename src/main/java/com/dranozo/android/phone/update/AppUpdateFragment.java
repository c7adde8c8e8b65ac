/*
 * Shows a dialog with the new version number in its title and the update notes as its message;
 * "update" opens the site URL from ConfigCenter in whatever app handles ACTION_VIEW, and cancel
 * only closes the dialog.
 */
package com.dranozo.android.phone.update;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;

/**
 * 新版本提示：显示版本号和更新说明，“更新”打开网站的下载页面。
 */
public class AppUpdateFragment extends DialogFragment {

    /**
     * The values go into the arguments bundle, so they are still there when the framework
     * recreates the fragment, for instance after rotation.
     */
    public static AppUpdateFragment newInstance(String version, String description) {
        AppUpdateFragment fragment = new AppUpdateFragment();
        Bundle args = new Bundle();
        args.putString("version", version);
        args.putString("description", description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.newVersion, getArguments().getString("version")))
                .setMessage(getArguments().getString("description"))
                .setPositiveButton(getString(R.string.toUpdate), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The URL is read from a new ConfigCenter on every press.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(new ConfigCenter().getWebUrl())));
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
    }
}
