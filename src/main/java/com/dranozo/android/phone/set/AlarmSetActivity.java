/*
 * Lets the user pick a sound for each of three alarm slots and toggle the alarm popup and
 * vibration, with every value stored through ConfigCenter. A row click records its slot in
 * alarmIndex and then opens the audio picker. The picker calls back onAudioSelected, which stores
 * the chosen item under that slot and reloads all three labels, so the index must be set before
 * the picker opens. From API 23 the screen also asks the system to exempt the app from battery
 * optimization when it is not already exempt, and shows a message if the user cancels.
 */
package com.dranozo.android.phone.set;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.android.phone.utils.AudioItem;
import com.dranozo.android.phone.utils.AudioSelectFragment;

import pub.devrel.easypermissions.EasyPermissions;

public class AlarmSetActivity extends SwipeBackActivity implements View.OnClickListener, AudioSelectFragment.OnFragmentInteractionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_set_activity);

        findViewById(R.id.pv_back).setOnClickListener(this);
        findViewById(R.id.rl_alarm1).setOnClickListener(this);
        findViewById(R.id.rl_alarm2).setOnClickListener(this);
        findViewById(R.id.rl_alarm3).setOnClickListener(this);
        findViewById(R.id.txt_noteTitle).setOnClickListener(this);
        refreshAlarmLabels();

        Switch swPopup = findViewById(R.id.switch_popup);
        // Each switch starts from the stored value, and every change is written straight back with
        // no separate save step.
        swPopup.setChecked(ConfigCenter.isAlarmPopupWin());
        swPopup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ConfigCenter.setAlarmPopupWin(b);
            }
        });
        Switch swVibrate = findViewById(R.id.switch_vibrate);
        swVibrate.setChecked(ConfigCenter.isAlarmVibrate());
        swVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ConfigCenter.setAlarmVibrate(b);
            }
        });

        // 申请忽略电池优化
        requestBatteryExemption();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pv_back:
                finish();
                break;
            case R.id.rl_alarm1:
                alarmIndex = 1;
                showAudioPicker();
                break;
            case R.id.rl_alarm2:
                alarmIndex = 2;
                showAudioPicker();
                break;
            case R.id.rl_alarm3:
                alarmIndex = 3;
                showAudioPicker();
                break;
            case R.id.txt_noteTitle:
                // Tapping the title shows or hides the note body.
                View nt = findViewById(R.id.txt_note);
                nt.setVisibility(nt.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                break;
        }
    }

    /**
     * The slot that the next onAudioSelected writes to. The row clicks set it to 1, 2 or 3; it
     * defaults to 1.
     */
    private int alarmIndex = 1;

    /**
     * Each slot is read fresh from ConfigCenter, so after a pick the labels show the stored result
     * rather than the picked item.
     */
    private void refreshAlarmLabels() {
        ((TextView) findViewById(R.id.tv_alarm1)).setText(describeAlarm(ConfigCenter.getAlarmSound(this, 1)));
        ((TextView) findViewById(R.id.tv_alarm2)).setText(describeAlarm(ConfigCenter.getAlarmSound(this, 2)));
        ((TextView) findViewById(R.id.tv_alarm3)).setText(describeAlarm(ConfigCenter.getAlarmSound(this, 3)));
    }

    /**
     * A null item, or one with an empty name or an empty path, shows the follow-system text;
     * otherwise the item's name is shown. For example, an item named "Bell" with an empty path
     * still shows follow-system.
     */
    private String describeAlarm(AudioItem item) {
        if (item == null || item.getName().isEmpty() || item.getPath().isEmpty()) {
            return getString(R.string.followSystem);
        }
        return item.getName();
    }

    private void showAudioPicker() {
        // Without storage read permission, this requests it with request code 321 and returns
        // without opening the picker.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, getString(R.string.readFileLimitMsg), 321, Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        }
        AudioSelectFragment.newInstance().show(getSupportFragmentManager(), "song select");
    }

    @Override
    public void onAudioSelected(AudioItem item) {
        // The item is stored under whichever slot the last row click set.
        new ConfigCenter().setAlarmSound(item, alarmIndex);
        refreshAlarmLabels();
    }


    //--------------------- 电池优化白名单 start ------------------------
    private void requestBatteryExemption() {
        // The battery-optimization API exists only from API 23, so older devices skip the whole
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isIgnoringBatteryOptimizations()) {
            requestIgnoreBatteryOptimization();
        }
    }

    @TargetApi(23)
    private boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        String packageName = getPackageName();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // This always replaces the initial false with the system's answer for this package.
        isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
        return isIgnoring;
    }

    private void requestIgnoreBatteryOptimization() {
        // The exemption is checked again here and the system screen is opened only when the app is
        // not already ignored. Request code 1 is what onActivityResult matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = null;
            try {
                intent = new Intent();
                String packageName = getPackageName();
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivityForResult(intent, 1);
                }
            } catch (Exception e) {
                // Any exception from building or starting the request is printed and dropped, so
                // the screen continues without the exemption.
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled result for request code 1 shows the message; every other result is
        // ignored.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 1) {
                new AlertDialog.Builder(AlarmSetActivity.this).setMessage(getString(R.string.openPower)).create().show();
            }
        }
    }
    //-------------- 电池优化白名单 end ---------------


}
