/*
 * OK builds the Calendar it reports from the fragment arguments rather than from the widgets, so
 * keepPicked must copy the widgets into them first; seconds and milliseconds are always zero.
 */
package com.fourmob.datetimepicker.date;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Stands in for com.fourmob.datetimepicker.date.DatePickerDialog in the fork that also picks a
 * time: a support DialogFragment around Android's DatePicker (and TimePicker when the time is
 * asked for) with an OK button. It is shown as a dialog or placed into a layout like any fragment.
 */
public class DatePickerDialog extends DialogFragment {
    private static final String YEAR = "year", MONTH = "month", DAY = "day", HOUR = "hour",
            MINUTE = "minute", SHOW_TIME = "showTime", MIN_YEAR = "minYear", MAX_YEAR = "maxYear";

    private OnDateSetListener listener;
    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * @param showTime whether a time is picked as well; without it the given hour and minute are
     *                 handed back unchanged. The other two flags of the fork's signature change
     *                 nothing here.
     */
    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day,
                                               int hourOfDay, int minute, boolean showTime, boolean flag2, boolean flag3) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putInt(YEAR, year);
        args.putInt(MONTH, month);
        args.putInt(DAY, day);
        args.putInt(HOUR, hourOfDay);
        args.putInt(MINUTE, minute);
        args.putBoolean(SHOW_TIME, showTime);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Unlike fourmob's setYearRange, which throws IllegalArgumentException when maxYear does not
     * exceed minYear, this takes any pair unchecked; it writes into the arguments, so it must come
     * after newInstance, and only a view created afterwards applies the range.
     */
    public void setYearRange(int minYear, int maxYear) {
        getArguments().putInt(MIN_YEAR, minYear);
        getArguments().putInt(MAX_YEAR, maxYear);
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getShowsDialog())
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Bundle args = getArguments();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        datePicker = new DatePicker(getContext());
        if (args.containsKey(MIN_YEAR)) {
            Calendar min = Calendar.getInstance();
            min.set(args.getInt(MIN_YEAR), Calendar.JANUARY, 1, 0, 0, 0);
            Calendar max = Calendar.getInstance();
            max.set(args.getInt(MAX_YEAR), Calendar.DECEMBER, 31, 23, 59, 59);
            datePicker.setMinDate(min.getTimeInMillis());
            datePicker.setMaxDate(max.getTimeInMillis());
        }
        datePicker.updateDate(args.getInt(YEAR), args.getInt(MONTH), args.getInt(DAY));
        layout.addView(datePicker);

        if (args.getBoolean(SHOW_TIME)) {
            timePicker = new TimePicker(getContext());
            timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
            timePicker.setCurrentHour(args.getInt(HOUR));
            timePicker.setCurrentMinute(args.getInt(MINUTE));
            layout.addView(timePicker);
        }

        Button okButton = new Button(getContext());
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keepPicked();
                Calendar calendar = Calendar.getInstance();
                calendar.set(args.getInt(YEAR), args.getInt(MONTH), args.getInt(DAY), args.getInt(HOUR), args.getInt(MINUTE), 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if (listener != null)
                    listener.onDateSet(DatePickerDialog.this, calendar);
                if (getShowsDialog())
                    dismiss();
            }
        });
        layout.addView(okButton);

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(layout);
        return scrollView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        keepPicked();
    }

    /**
     * The arguments always hold the values on screen, so a recreated dialog shows them again.
     */
    private void keepPicked() {
        if (datePicker == null)
            return;
        Bundle args = getArguments();
        args.putInt(YEAR, datePicker.getYear());
        args.putInt(MONTH, datePicker.getMonth());
        args.putInt(DAY, datePicker.getDayOfMonth());
        if (timePicker != null) {
            args.putInt(HOUR, timePicker.getCurrentHour());
            args.putInt(MINUTE, timePicker.getCurrentMinute());
        }
    }

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, Calendar calendar);
    }
}
