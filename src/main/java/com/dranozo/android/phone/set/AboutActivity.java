/*
 * Shows the about screen: an app name and version label, a new-version badge, and rows that open
 * help, notices, web pages, an update check and a rate-or-share choice. One onClick handles both
 * the screen's rows and the buttons inside the share dialog, which is kept in a field so those
 * buttons can close it before acting. An update check reports back through onUpdateChecked. That
 * callback opens the update fragment only when ConfigCenter reports a newer version.
 */
package com.dranozo.android.phone.set;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.android.phone.notice.NoticesActivity;
import com.dranozo.android.phone.share.ShareHelper;
import com.dranozo.android.phone.update.AppUpdateChecker;
import com.dranozo.android.phone.update.AppUpdateFragment;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.android.phone.wxapi.WeChatApiProvider;

public class AboutActivity extends SwipeBackActivity implements View.OnClickListener, AppUpdateChecker.UpdateCallback {
    /**
     * The last share dialog built by showShareDialog. The dialog's buttons are handled in onClick,
     * which dismisses it through this field. It stays null until a dialog is built.
     */
    private AlertDialog shareDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        findViewById(R.id.pv_back).setOnClickListener(this);
        findViewById(R.id.rl_help).setOnClickListener(this);
        findViewById(R.id.rl_message).setOnClickListener(this);
        findViewById(R.id.rl_updata).setOnClickListener(this);
        findViewById(R.id.rl_toWeb).setOnClickListener(this);
        findViewById(R.id.ly_openCode).setOnClickListener(this);
        findViewById(R.id.rl_grade).setOnClickListener(this);
        findViewById(R.id.ly_serverTerm).setOnClickListener(this);

        // The rating row is shown only when ShareHelper says the app can be rated from this
        // context; otherwise it is removed from the layout.
        findViewById(R.id.rl_grade).setVisibility(new ShareHelper().canRateApp(this) ? View.VISIBLE : View.GONE);

        // If the package info cannot be read, the exception is swallowed and the version label
        // keeps its layout text.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.txt_ver)).setText(getString(R.string.app_name) + " " + version);
        } catch (Exception e) {
        }

        // The badge reflects the stored new-version flag when the screen opens; onClick and
        // onUpdateChecked hide it later.
        findViewById(R.id.tv_update_new).setVisibility(new ConfigCenter().hasNewVersion() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pv_back:
                finish();
                break;
            case R.id.rl_updata:
                // The badge is hidden as soon as a check is requested, before any result arrives.
                findViewById(R.id.tv_update_new).setVisibility(View.GONE);
                // This activity is passed as the callback, so the result comes back in
                // onUpdateChecked.
                new AppUpdateChecker(this, this).checkUpdate(false);
                break;
            case R.id.rl_grade:
                showShareDialog();
                break;
            case R.id.rl_toWeb:
                Uri uri = Uri.parse(new ConfigCenter().getWebUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                // The about screen closes once the site URL has been handed to a viewer.
                finish();
                break;
            case R.id.rl_message: // 站内消息
                startActivity(new Intent(this, NoticesActivity.class));
                break;
            case R.id.rl_help: // 使用说明
                new Tool().openHelp(this);
                break;
            case R.id.ly_serverTerm: // 服务条款
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(new ConfigCenter().getServerTermsUrl())));
                break;
            case R.id.ly_openCode: // 开放代码
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(new ConfigCenter().getOpenCodeUrl())));
                break;
            // This id and the two after it belong to the share dialog layout. They reach this
            // method only because showShareDialog registers this activity as their click listener.
            case R.id.ry_grae: // 评分
                if (shareDialog != null) shareDialog.dismiss();
                new ShareHelper().rateApp(this);
                break;
            case R.id.ry_wx_group: // 微信群
                if (shareDialog != null) shareDialog.dismiss();
                new ShareHelper().shareToWeChat(this, true);
                break;
            case R.id.ry_wx_friend: // 微信好友
                if (shareDialog != null) shareDialog.dismiss();
                new ShareHelper().shareToWeChat(this, false);
                break;
        }
    }

    private void showShareDialog() {
        // With no WeChat API there is nothing to share to, so the rate action runs at once and no
        // dialog is built.
        if (WeChatApiProvider.getApi(this) == null) {
            new ShareHelper().rateApp(this);
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(AboutActivity.this);
        View view = View.inflate(AboutActivity.this, R.layout.share_app_dialog, null);
        dialog.setView(view);
        dialog.setCancelable(true);
        view.findViewById(R.id.ry_wx_group).setOnClickListener(this);
        view.findViewById(R.id.ry_wx_friend).setOnClickListener(this);
        view.findViewById(R.id.ry_grae).setOnClickListener(this);
        AlertDialog showDialog = dialog.create();
        // The field is set before show() so the dialog's buttons can dismiss this instance.
        shareDialog = showDialog;
        showDialog.show();
    }

    @Override
    public void onUpdateChecked(AppUpdateChecker.UpdateInfo updateInfo) {
        // The badge is cleared whatever the result of the check.
        findViewById(R.id.tv_update_new).setVisibility(View.GONE);
        // The decision rests on the stored flag in ConfigCenter, not on fields of updateInfo;
        // updateInfo only supplies the version and description text for the fragment.
        if (new ConfigCenter().hasNewVersion()) {
            AppUpdateFragment.newInstance(updateInfo.version, updateInfo.description).show(getSupportFragmentManager(), "appUpdateFragment");
        }
    }
}
