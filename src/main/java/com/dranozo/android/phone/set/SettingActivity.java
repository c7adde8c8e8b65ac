/*
 * Main settings screen. It routes rows to other settings screens, the account and purchase
 * screens, contact, re-login and exit, and writes the auto-login switch, the attachment-on-wifi
 * switch and the first day of the week to ConfigCenter. A single onClick handles both the screen's
 * rows and the buttons of the add-shortcut dialog. Adding a shortcut first checks the launcher's
 * install-shortcut permission through EasyPermissions. Permission results are forwarded to
 * EasyPermissions, which then calls onPermissionsGranted or onPermissionsDenied. Re-login and exit
 * are refused with a toast while Sync reports that a sync is running.
 */
package com.dranozo.android.phone.set;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.account.MyAccountActivity;
import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.utils.DateTime;

import java.text.DateFormatSymbols;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SettingActivity extends SwipeBackActivity implements View.OnClickListener, pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);

        findViewById(R.id.pv_back).setOnClickListener(this);
        findViewById(R.id.rl_alarm).setOnClickListener(this);
        findViewById(R.id.rl_weekOne).setOnClickListener(this);
        findViewById(R.id.rl_tobuy).setOnClickListener(this);
        findViewById(R.id.rl_exit).setOnClickListener(this);
        findViewById(R.id.rl_contact).setOnClickListener(this);
        findViewById(R.id.rl_about).setOnClickListener(this);
        findViewById(R.id.rl_reSign).setOnClickListener(this);
        findViewById(R.id.rl_addShortcut).setOnClickListener(this);
        findViewById(R.id.speech_set).setOnClickListener(this);
        findViewById(R.id.rl_acc).setOnClickListener(this);

        ConfigCenter cc = new ConfigCenter();
        final Switch swAutoLogin = findViewById(R.id.switch_autoLogin);
        swAutoLogin.setChecked(cc.isAutoLogin());
        // A click listener is used rather than a checked-change listener, so the setChecked call
        // above does not write to config; only user taps reach onClick.
        swAutoLogin.setOnClickListener(this);

        final Switch swAnnexWifi = findViewById(R.id.switch_annexWifi);
        swAnnexWifi.setChecked(cc.isAnnexWifiOnly());
        swAnnexWifi.setOnClickListener(this);

        // Fills the first-day-of-week label from the current setting.
        refreshWeekday();

        ((TextView) findViewById(R.id.txt_user)).setText(ConfigCenter.getDefUser());

        ((TextView) findViewById(R.id.tv_tobuyNote)).setText(getString(ConfigCenter.isFreeUser() ? R.string.buyVip : R.string.renew));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pv_back:
                finish();
                break;
            // This id and the next come from the add-shortcut dialog layout, registered in
            // showAddShortcutDialog: speech gives true, photo gives false.
            case R.id.ry_addSpeech:
                checkAndAddShortcut(true);
                break;
            case R.id.ry_addPhoto:
                checkAndAddShortcut(false);
                break;
            case R.id.rl_acc:
                startActivity(new Intent(this, MyAccountActivity.class));
                break;
            case R.id.rl_tobuy:
                Tool.showBuyDialog(this, getSupportFragmentManager(), "", false);
                break;
            case R.id.speech_set:
                startActivity(new Intent(this, SpeechSetActivity.class));
                break;
            case R.id.rl_alarm:
                startActivity(new Intent(this, AlarmSetActivity.class));
                break;
            case R.id.switch_autoLogin:
                // When the click listener runs, the switch has already toggled, so isChecked gives
                // the new state to store.
                new ConfigCenter().setAutoLogin(((Switch) findViewById(R.id.switch_autoLogin)).isChecked());
                break;
            case R.id.switch_annexWifi:
                new ConfigCenter().setAnnexWifiOnly(((Switch) findViewById(R.id.switch_annexWifi)).isChecked());
                break;
            case R.id.rl_weekOne:
                showWeekPicker();
                break;
            case R.id.rl_addShortcut:
                showAddShortcutDialog();
                break;
            case R.id.rl_contact:
                new Tool().contactUs(this);
                break;
            case R.id.rl_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.rl_reSign:
                Sync.getInstance();
                // While a sync is running, the toast is shown and the method returns, so the login
                // screen does not open and this screen stays.
                if (Sync.isSyncing()) {
                    Toast.makeText(this, getString(R.string.syncIn), Toast.LENGTH_SHORT).show();
                    return;
                }
                new Tool().openLogin(this, false);
                // The login screen is started first, then this settings screen closes.
                finish();
                break;
            case R.id.rl_exit:
                Sync.getInstance();
                if (Sync.isSyncing()) {
                    Toast.makeText(this, getString(R.string.syncIn), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The main activity is reached through a static field and finished only if it is
                // set. This screen then finishes, and System.exit ends the whole process.
                if (AThinkThingApp.mainActivity != null) {
                    AThinkThingApp.mainActivity.finish();
                }
                finish();
                System.exit(0);
                break;
        }
    }

    private void showAddShortcutDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingActivity.this);
        View view = View.inflate(SettingActivity.this, R.layout.add_short_dialog, null);
        dialog.setView(view);
        dialog.setCancelable(true);
        view.findViewById(R.id.ry_addSpeech).setOnClickListener(this);
        view.findViewById(R.id.ry_addPhoto).setOnClickListener(this);
        AlertDialog showDialog = dialog.create();
        showDialog.show();
    }

    /**
     * 检查权限并添加快捷方式
     */
    private void checkAndAddShortcut(boolean isAddSpeech) {
        // Uses the launcher's install-shortcut permission string with request code 123.
        // onPermissionsGranted is empty, so granting later does not add the shortcut by itself.
        if (EasyPermissions.hasPermissions(this, "com.android.launcher.permission.INSTALL_SHORTCUT")) {
            addShortcut(isAddSpeech);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.shortcutLimitMsg), 123, "com.android.launcher.permission.INSTALL_SHORTCUT");
        }
    }

    /**
     * 添加快捷方式
     */
    private void addShortcut(boolean isAddSpeech) {
        if (isAddSpeech) {
            new Tool().addSpeechShortcut(this);
        } else {
            new Tool().addPhotoShortcut(this);
        }
        // The finish toast appears after either Tool call without checking any result from it.
        Toast.makeText(this, getString(R.string.finish), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding is needed so EasyPermissions can turn the raw result into the granted and
        // denied callbacks below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
    }

    /**
     * A denial that is not permanent does nothing. A permanent one, for any request code, opens
     * the app-settings dialog with the shortcut rationale.
     */
    @Override
    public void onPermissionsDenied(int i, @NonNull List<String> list) {
        // 如果权限被永久拒绝，弹框提醒用户到App Setting 权限里进行操作
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle(R.string.toAccredit)
                    .setRationale(getString(R.string.shortcutLimitMsg) + getString(R.string.toLimitSet))
                    .build()
                    .show();
        }
    }

    /**
     * 刷新显示一周开始日
     */
    private void refreshWeekday() {
        // getWeekdays() is indexed by Calendar day constants: element 0 is empty and elements 1 to
        // 7 run from Sunday to Saturday. The stored value is therefore shifted by one, so a value
        // of 0 shows the Sunday name.
        DateTime.DayOfWeek week = DateTime.getFirstDayOfWeek();
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] weekdays = symbols.getWeekdays();
        ((TextView) findViewById(R.id.tv_weekOne)).setText(weekdays[week.value() + 1]);
    }

    private void showWeekPicker() {
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] weekList = symbols.getWeekdays();
        // The empty element 0 is dropped, so list position i holds weekday name i+1. For example,
        // position 1 holds Monday.
        String[] dataList = new String[7];
        for (int i = 0; i < 7; i++) {
            dataList[i] = weekList[i + 1];
        }

        new AlertDialog.Builder(this).setItems(dataList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int selectIndex) {
                // The tapped position is passed as is, the same 0-based numbering that
                // refreshWeekday shifts by one.
                setWeekStart(DateTime.DayOfWeek.valueOf(selectIndex));
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    private void setWeekStart(DateTime.DayOfWeek weekday) {
        // The setting is stored first, and the label is then rebuilt from
        // DateTime.getFirstDayOfWeek().
        ConfigCenter.setWeekStart(weekday);
        refreshWeekday();
    }
}
