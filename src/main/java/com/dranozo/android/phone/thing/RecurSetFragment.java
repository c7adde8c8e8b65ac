package com.dranozo.android.phone.thing;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.utils.FlowLayout;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.RecurRule;
import com.dranozo.utils.DateTime;

import java.util.Calendar;

/**
 * 重复规则的设置窗口。
 * The rule comes back in the RRULE form RecurRule reads, e.g. "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,FR",
 * or "" for no repeat. Parts of a given rule that the window does not edit (UNTIL, BYMONTHDAY) are
 * kept as they are.
 */
public class RecurSetFragment extends DialogFragment implements View.OnClickListener {
    // Calendar.DAY_OF_WEEK - 1, in the order of R.array.calendar_week.
    private static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    private RecurSetListener listener;
    private Spinner freqSpinner;
    private Spinner intervalSpinner;
    private Spinner countSpinner;
    private FlowLayout weekdayLayout;
    private final CheckBox[] dayChecks = new CheckBox[7];

    /**
     * @param start the thing's start; a new weekly rule repeats on its day of the week
     * @param rule  the current rule, or "" for none
     */
    public static RecurSetFragment newInstance(RecurSetListener listener, Calendar start, String rule) {
        RecurSetFragment f = new RecurSetFragment();
        f.listener = listener;
        Bundle args = new Bundle();
        args.putString("start", start == null ? "" : DateTime.toText(start));
        args.putString("rule", rule == null ? "" : rule);
        f.setArguments(args);
        return f;
    }

    public void setListener(RecurSetListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.recur_set_fragment, container, false);
        freqSpinner = (Spinner) view.findViewById(R.id.sp_freq);
        intervalSpinner = (Spinner) view.findViewById(R.id.sp_interval);
        countSpinner = (Spinner) view.findViewById(R.id.sp_count);
        weekdayLayout = (FlowLayout) view.findViewById(R.id.ly_weekdays);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);

        Tool tool = new Tool();
        freqSpinner.setAdapter(dropDown(tool, getResources().getStringArray(R.array.recur_freq)));
        String[] intervals = new String[30];
        for (int i = 0; i < intervals.length; i++)
            intervals[i] = getString(R.string.recurEvery, i + 1);
        intervalSpinner.setAdapter(dropDown(tool, intervals));
        // Position 0 is no end; position i ends after i + 1 occurrences.
        String[] counts = new String[99];
        counts[0] = getString(R.string.recurNoEnd);
        for (int i = 1; i < counts.length; i++)
            counts[i] = getString(R.string.recurCount, i + 1);
        countSpinner.setAdapter(dropDown(tool, counts));

        String[] dayNames = getResources().getStringArray(R.array.calendar_week);
        for (int i = 0; i < 7; i++) {
            dayChecks[i] = new CheckBox(getContext());
            dayChecks[i].setText(dayNames[i]);
            weekdayLayout.addView(dayChecks[i]);
        }
        freqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                weekdayLayout.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The spinners restore their own state after recreation; the day boxes have no ids.
        if (savedInstanceState == null)
            showRule(getArguments().getString("rule"));
        else {
            boolean[] days = savedInstanceState.getBooleanArray("days");
            for (int i = 0; i < 7; i++)
                dayChecks[i].setChecked(days[i]);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        boolean[] days = new boolean[7];
        for (int i = 0; i < 7; i++)
            days[i] = dayChecks[i].isChecked();
        outState.putBooleanArray("days", days);
    }

    private ArrayAdapter<String> dropDown(Tool tool, String[] items) {
        ArrayAdapter<String> adapter = tool.createSpinnerAdapter(getContext(), items, false);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void showRule(String text) {
        Calendar start = DateTime.parse(getArguments().getString("start"));
        if (start != null)
            dayChecks[start.get(Calendar.DAY_OF_WEEK) - 1].setChecked(true);
        if (text.isEmpty())
            return;
        RecurRule rule;
        try {
            rule = new RecurRule(text);
        } catch (Exception e) {
            return;
        }
        // Positions of R.array.recur_freq: 0 none, then DAILY, WEEKLY, MONTHLY, YEARLY.
        freqSpinner.setSelection(rule.getFreq().ordinal() + 1);
        intervalSpinner.setSelection(Math.min(rule.getInterval(), 30) - 1);
        countSpinner.setSelection(rule.getCount() > 1 ? Math.min(rule.getCount(), 99) - 1 : 0);
        if (!rule.getByDay().isEmpty()) {
            for (int i = 0; i < 7; i++)
                dayChecks[i].setChecked(rule.getByDay().contains(DAYS[i]));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                if (listener != null)
                    listener.onRepeatSet(buildRule());
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    private String buildRule() {
        int freq = freqSpinner.getSelectedItemPosition();
        if (freq == 0)
            return "";
        StringBuilder sb = new StringBuilder("FREQ=").append(RecurRule.Freq.values()[freq - 1].name());
        int interval = intervalSpinner.getSelectedItemPosition() + 1;
        if (interval > 1)
            sb.append(";INTERVAL=").append(interval);
        if (freq == 2) {
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < 7; i++)
                if (dayChecks[i].isChecked())
                    days.append(days.length() > 0 ? "," : "").append(DAYS[i]);
            if (days.length() > 0)
                sb.append(";BYDAY=").append(days);
        }
        int count = countSpinner.getSelectedItemPosition();
        if (count > 0)
            sb.append(";COUNT=").append(count + 1);
        for (String part : getArguments().getString("rule").split(";")) {
            String key = part.split("=")[0].trim().toUpperCase();
            if (key.equals("UNTIL") || key.equals("BYMONTHDAY"))
                sb.append(";").append(part.trim());
        }
        return sb.toString();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface RecurSetListener {
        /**
         * @param rule the new rule, or "" for no repeat
         */
        void onRepeatSet(String rule);
    }
}
