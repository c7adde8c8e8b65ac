/*
 * A checkable alarm row made of three controls: a checkbox labelled with the formatted trigger, a
 * spinner choosing the sound, and a "continuous" checkbox. The raw trigger string is kept as the
 * tag of the first checkbox. The action is encoded across the spinner position and the continuous
 * checkbox, and setAction and getAction map between these and Alarm.AlarmAction. Checking the row
 * shows the spinner and, unless hideContinuous is set, the continuous checkbox. Checking the
 * continuous box disables the spinner.
 */
package com.dranozo.android.phone.alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Alarm;

public class AlarmSetItemView extends LinearLayout {

    /**
     * Set to true only in the single-argument constructor, for the en and ja languages. While it
     * is true, checking the row does not show the continuous checkbox.
     */
    private boolean hideContinuous = false;//根据语言隐藏循环的Checkbox

    private CheckBox timeCheck;
    private Spinner songSpinner;
    private CheckBox continuousCheck;

    public AlarmSetItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AlarmSetItemView(Context context) {
        super(context);
        initViews(context);
        switch (ConfigCenter.getLanguage()) {
            case en:
            case ja:
                hideContinuous = true;
                break;
        }
    }

    private void initViews(Context context) {
        inflate(context, R.layout.alarm_set_item, this);
        timeCheck = (CheckBox) findViewById(R.id.chk_time);
        songSpinner = (Spinner) findViewById(R.id.sp_song);
        continuousCheck = (CheckBox) findViewById(R.id.chk_continuous);
        // This is a click listener rather than a checked-change listener, so only user clicks
        // toggle the spinner. For that reason, setAction sets the spinner's enabled state itself
        // for NoAudio.
        continuousCheck.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                songSpinner.setEnabled(!continuousCheck.isChecked());
            }
        });

        if (hideContinuous) {
            continuousCheck.setVisibility(View.GONE);
        }

        //歌曲选择框
        ArrayAdapter<String> videoAdapter = new Tool().createSpinnerAdapter(getContext(),
                getContext().getResources().getStringArray(R.array.alarmSongNames), true);
        videoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        songSpinner.setAdapter(videoAdapter);

        // 时间点选择框选中时候与下方输入框的关联
        timeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This also fires on programmatic setChecked, so the fragment's setChecked calls
                // show or hide the sound controls too.
                songSpinner.setVisibility(isChecked ? VISIBLE : GONE);
                if (!hideContinuous) {
                    continuousCheck.setVisibility(isChecked ? VISIBLE : GONE);
                }
            }
        });

    }

    /**
     * 获取提醒的触发内容
     */
    public String getTrigger() {
        // Returns the raw trigger string that setTrigger stored as the tag, not the visible label.
        return timeCheck.getTag().toString();
    }

    /**
     * 设置提醒的触发内容
     *
     * @param timeStr 触发内容
     */
    public void setTrigger(String timeStr) {
        // The visible text is the formatted label, while the tag keeps the raw string that
        // matching and collecting rely on.
        timeCheck.setText(new AlarmFormatter().triggerText(getContext(), timeStr));
        timeCheck.setTag(timeStr);
    }

    /**
     * 获取提醒动作
     */
    public Alarm.AlarmAction getAction() {
        // The continuous box overrides the spinner: when it is checked, the result is NoAudio
        // whatever song is selected.
        if (continuousCheck.isChecked()) {
            //循环提醒
            return Alarm.AlarmAction.NoAudio;
        } else {
            switch (songSpinner.getSelectedItemPosition()) {
                case 0:
                    return Alarm.AlarmAction.AudioShort;
                case 1:
                    return Alarm.AlarmAction.AudioLong;
                case 2:
                    return Alarm.AlarmAction.AudioMusic;
            }
        }
        // Positions outside 0–2 fall back to AudioShort.
        return Alarm.AlarmAction.AudioShort;
    }

    /**
     * 设置铃声选择框信息
     *
     * @param alarmSong 铃声
     */
    public void setAction(Alarm.AlarmAction alarmSong) {
        // This is the inverse of getAction: AudioShort, AudioLong and AudioMusic select positions
        // 0, 1 and 2, and any other action besides NoAudio selects position 0.
        switch (alarmSong) {
            case AudioShort:
                songSpinner.setSelection(0);
                continuousCheck.setChecked(false);
                break;
            case AudioLong:
                songSpinner.setSelection(1);
                continuousCheck.setChecked(false);
                break;
            case AudioMusic:
                songSpinner.setSelection(2);
                continuousCheck.setChecked(false);
                break;
            case NoAudio:
                // setChecked does not fire the continuous box's click listener, so the spinner is
                // disabled here directly.
                songSpinner.setEnabled(false);
                continuousCheck.setChecked(true);
                break;
            default:
                songSpinner.setSelection(0);
                continuousCheck.setChecked(false);
        }
    }

    /**
     * 设置勾选状态
     */
    public void setChecked(boolean isChecked) {
        // This goes through the checked-change listener, so the sound controls appear or hide as
        // well.
        timeCheck.setChecked(isChecked);
    }

    /**
     * 时间点是否勾选
     */
    public boolean isTimeChecked() {
        return timeCheck.isChecked();
    }
}
