package com.dranozo.android.phone.thing;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dranozo.android.phone.R;
import com.dranozo.utils.DateTime;

import java.util.Calendar;

/**
 * 计划时间（开始~结束）的设置窗口。
 * The time comes back as "yyyy-MM-dd HH:mm~yyyy-MM-dd HH:mm", or "" when the time is cleared.
 */
public class ThingTimeSetFragment extends DialogFragment implements View.OnClickListener {
    private ThingTimeSetListener listener;
    private Calendar startTime;
    private Calendar endTime;
    private TextView startText;
    private TextView endText;

    /**
     * @param times the current "start~end", or "" for none
     */
    public static ThingTimeSetFragment newInstance(ThingTimeSetListener listener, String times) {
        ThingTimeSetFragment f = new ThingTimeSetFragment();
        f.listener = listener;
        Bundle args = new Bundle();
        args.putString("times", times);
        f.setArguments(args);
        return f;
    }

    public void setListener(ThingTimeSetListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.thing_time_set_fragment, container, false);
        String times = savedInstanceState != null ? savedInstanceState.getString("times") : getArguments().getString("times");
        String[] parts = times == null ? new String[0] : times.split("~");
        startTime = parts.length > 0 ? DateTime.parse(parts[0]) : null;
        endTime = parts.length > 1 ? DateTime.parse(parts[1]) : null;

        startText = (TextView) view.findViewById(R.id.txt_start);
        endText = (TextView) view.findViewById(R.id.txt_end);
        startText.setOnClickListener(this);
        endText.setOnClickListener(this);
        view.findViewById(R.id.btn_clear).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        refreshTexts();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("times", (startTime == null ? "" : DateTime.toText(startTime)) + "~" + (endTime == null ? "" : DateTime.toText(endTime)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_start:
                pickTime(true);
                break;
            case R.id.txt_end:
                pickTime(false);
                break;
            case R.id.btn_clear:
                notifyListener("");
                break;
            case R.id.btn_ok:
                // Nothing picked counts as no time. A missing end is the end of the start's day, a
                // missing start the beginning of the end's day.
                if (startTime == null && endTime == null)
                    notifyListener("");
                else {
                    if (endTime == null)
                        endTime = DateTime.defaultEnd((Calendar) startTime.clone());
                    if (startTime == null)
                        startTime = DateTime.getDayStart(endTime);
                    notifyListener(DateTime.toText(startTime) + "~" + DateTime.toText(endTime));
                }
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    private void notifyListener(String times) {
        if (listener != null)
            listener.onTimeSet(times);
        dismiss();
    }

    /**
     * Picks a date and then a time of day. An unset time opens on the other end's day, or today, at
     * the default hour.
     */
    private void pickTime(final boolean isStart) {
        Calendar shown = isStart ? startTime : endTime;
        if (shown == null) {
            Calendar other = isStart ? endTime : startTime;
            shown = other != null ? (Calendar) other.clone() : Calendar.getInstance();
            shown.set(Calendar.HOUR_OF_DAY, DateTime.defaultHour);
            shown.set(Calendar.MINUTE, DateTime.defaultMinute);
        }
        final Calendar picked = (Calendar) shown.clone();
        picked.set(Calendar.SECOND, 0);
        picked.set(Calendar.MILLISECOND, 0);
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                picked.set(year, month, day);
                new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        picked.set(Calendar.HOUR_OF_DAY, hour);
                        picked.set(Calendar.MINUTE, minute);
                        setPicked(isStart, picked);
                    }
                }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
            }
        }, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * The other end moves along when it would otherwise come before the start.
     */
    private void setPicked(boolean isStart, Calendar picked) {
        if (isStart) {
            startTime = picked;
            if (endTime != null && endTime.before(startTime))
                endTime = DateTime.defaultEnd((Calendar) startTime.clone());
        } else {
            endTime = picked;
            if (startTime != null && endTime.before(startTime))
                startTime = DateTime.getDayStart(endTime);
        }
        refreshTexts();
    }

    private void refreshTexts() {
        startText.setText(getString(R.string.timeStart) + ": " + (startTime == null ? getString(R.string.str_null) : DateTime.toText(startTime)));
        endText.setText(getString(R.string.timeEnd) + ": " + (endTime == null ? getString(R.string.str_null) : DateTime.toText(endTime)));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface ThingTimeSetListener {
        /**
         * @param times "start~end", or "" when the time was cleared
         */
        void onTimeSet(String times);
    }
}
