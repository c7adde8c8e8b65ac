/*
 * Shows a dialog for picking a time expression, either relative, built from three spinners, or
 * absolute, picked on a date-time picker hosted as a child fragment in a second tab. The starting
 * expression arrives through newInstance and is kept in saved state. It decides which tab opens
 * and how the picker and spinners start. Each spinner change rebuilds the relative expression with
 * buildTimeExp and shows its computed date-time as a preview. Both the OK button and the picker's
 * date-set callback end in finishWithResult, which hands a string to the listener and dismisses
 * the dialog.
 */
package com.dranozo.android.phone.tag;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.sys.ExpressParser;
import com.dranozo.utils.DateTime;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设置时间表达式的对话框片段
 */
public class TagTimeSetFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	/**
	 * Sign/mode selector for the relative expression: position 0 adds a leading "-", position 2
	 * yields the fixed expression "now", and any other position adds no prefix.
	 */
	private Spinner nowSpinner;
	/**
	 * Positions 0 to 364; the selected position is itself the number written into the expression.
	 */
	private Spinner numberSpinner;
	private Spinner timeMarkSpinner;
	private LinearLayout numberLayout;
	private LinearLayout timeLayout;
	private TextView timeText;
	/**
	 * Expression the dialog opened with; it decides the first tab and the initial picker and
	 * spinner state, and survives recreation through the saved-state bundle.
	 */
	private String timeExp = "";

	/**
	 * May be null, in which case a choice only dismisses the dialog.
	 */
	private TimeSetListener listener;

	public static TagTimeSetFragment newInstance(TimeSetListener l,String te) {
		TagTimeSetFragment frag=new TagTimeSetFragment();
		frag.setListener(l);
		// Assigned straight to the field; after a recreation onCreate overwrites it with the saved
		// copy instead.
		frag.timeExp=te;
		return frag;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a recreated fragment has saved state; a fresh one keeps the value set in
		// newInstance.
		if (savedInstanceState != null) {
			timeExp=savedInstanceState.getString("timeExp");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("timeExp",timeExp);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.tag_time_set_fragment, container, false);
		TabHost host = (TabHost) v.findViewById(R.id.tabHost);
		host.setup();
		//add相对时间
		host.addTab(host.newTabSpec("tab1").setIndicator(getString(R.string.raletive)+getString(R.string.time)).setContent(R.id.relativeLayout_relative));
		//add绝对时间
		host.addTab(host.newTabSpec("tab2").setIndicator(getString(R.string.abs)+getString(R.string.time)).setContent(R.id.linearLayout_abs));
		//修改Tab Title 大小
		TabWidget tw = host.getTabWidget();
		for (int i = 0; i < tw.getChildCount(); i++) {
			TextView tv = (TextView) tw.getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(Color.rgb(255,255,255));
			tv.setTextSize(16);
		}

		// A string that DateTime accepts as a date-time means an absolute time; anything else is
		// treated as a relative expression.
		boolean validExp=DateTime.isDateTime(timeExp);
		Calendar calendar=Calendar.getInstance();
		if (validExp) {
			Calendar c=DateTime.parse(timeExp);
			// If parsing fails the picker falls back to the current moment rather than the 9:00
			// default below.
			if (c!=null)
				calendar=c;
		} else {
			// For relative or empty input the absolute picker starts at 09:00 today.
			calendar.set(Calendar.HOUR_OF_DAY,9);
			calendar.set(Calendar.MINUTE,0);
		}
		DatePickerDialog dpd = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true, true,false);
		int year=calendar.get(Calendar.YEAR);
		// Years offered are 50 either side of the initial year, e.g. 1975 to 2075 for 2025.
		dpd.setYearRange(year-50,year+50);
		FragmentTransaction tran=getChildFragmentManager().beginTransaction();
		tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The picker lives in the child fragment manager, so it is nested in this dialog rather
		// than shown as its own window.
		tran.replace(R.id.time_picker,dpd).commit();

		nowSpinner=(Spinner)v.findViewById(R.id.sp_now);
		numberSpinner=(Spinner)v.findViewById(R.id.sp_num);
		timeMarkSpinner=(Spinner)v.findViewById(R.id.sp_time);
		numberLayout=(LinearLayout)v.findViewById(R.id.ly_spNum);
		timeLayout=(LinearLayout)v.findViewById(R.id.ly_spTime);
		timeText=(TextView)v.findViewById(R.id.tv_time);
		// Must run before restoreSelection, which overrides the default selections (sign 0, number
		// 3, mark 2) set here.
		initSpinners();
		if (validExp) {
			// Absolute input opens on the second tab; the spinners keep their defaults.
			host.setCurrentTab(1);
		} else {
			restoreSelection();
		}

		v.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmSelection();
			}
		});

		v.findViewById(R.id.button_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(getString(R.string.relativeTimeNotes)).setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog helpDialog = builder.create();
				helpDialog.show();
			}
		});

		// Fills the preview for whatever selection the spinners hold at this point.
		updateTimeText();
		return v;
	}

	private void initSpinners() {
		// 365 entries, "0" to "364", so a relative count above 364 cannot be chosen.
		String[] nums = new String[365];
		for (int i = 0; i < nums.length; i++)
			nums[i] = String.valueOf(i);
		ArrayAdapter<String> adapter = new Tool().createSpinnerAdapter(getContext(), nums, false);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		numberSpinner.setAdapter(adapter);
		numberSpinner.setSelection(3);
		numberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateTimeText();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		Resources res = getResources();

		String[] tms = res.getStringArray(R.array.timeMark);
		adapter = new Tool().createSpinnerAdapter(getContext(), tms, false);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeMarkSpinner.setAdapter(adapter);
		timeMarkSpinner.setSelection(2);
		timeMarkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateTimeText();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		String[] fns = res.getStringArray(R.array.frontNow);
		adapter = new Tool().createSpinnerAdapter(getContext(), fns, false);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		nowSpinner.setAdapter(adapter);
		nowSpinner.setSelection(0);
		nowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 2 ("now") needs no count or unit, so both rows are hidden but keep
				// their space.
				timeLayout.setVisibility(position == 2 ? View.INVISIBLE : View.VISIBLE);
				numberLayout.setVisibility(position == 2 ? View.INVISIBLE : View.VISIBLE);
				updateTimeText();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private void updateTimeText() {
		// Any failure building or parsing the expression blanks the preview instead of showing an
		// error.
		try {
			String exp = buildTimeExp();
			Calendar c = ExpressParser.parse(exp, true);
			timeText.setText(getString(R.string.nowCompute)+":"+DateTime.toDateTimeString(c));
		} catch (Exception e) {
			timeText.setText("");
		}
	}

	/**
	 * Splits the relative expression into the three spinner choices: "now" first, then an optional
	 * leading "-", a leading digit run, and the rest as the time-mark text. E.g. "-12" followed by
	 * a mark leaves sign position 0, number position 12, and the mark text looked up by
	 * ExpressParser.getTimeMarkIndex.
	 */
	private void restoreSelection() {
		String exp=timeExp.trim();
		if (exp.equalsIgnoreCase("now")) {
			nowSpinner.setSelection(2);
			timeLayout.setVisibility(View.INVISIBLE);
			numberLayout.setVisibility(View.INVISIBLE);
		} else {
			// A leading "-" keeps the default sign position 0 set in initSpinners; only the
			// unsigned case needs changing to position 1.
			if (exp.startsWith("-")) {
				exp=exp.substring(1);
			} else {
				nowSpinner.setSelection(1);
			}

			Pattern p = Pattern.compile("^\\d+");
			Matcher m = p.matcher(exp);
			// With no leading digits the number spinner keeps its default of 3 and the whole
			// remainder is used as the mark.
			if (m.find()) {
				String number = m.group(0);
				numberSpinner.setSelection(Integer.parseInt(number));
				exp=m.replaceFirst("").trim();
			}

			int markId=ExpressParser.getTimeMarkIndex(exp);
			timeMarkSpinner.setSelection(markId);
		}
	}

	@Override
	public void onDateSet(DatePickerDialog dialog, Calendar calendar) {
		// The absolute result is formatted to the minute, e.g. "2024-03-05 09:00".
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String stime = df.format(calendar.getTime());
		finishWithResult(stime);
	}

	private void confirmSelection() {
		String exp=buildTimeExp();
		finishWithResult(exp);
	}

	/**
	 * Joins sign, count and unit mark. With the defaults (sign 0, number 3, mark 2) the result is
	 * "-3" followed by ExpressParser.TimeMark.marks[2]; sign position 2 returns "now" and ignores
	 * the other spinners.
	 */
	private String buildTimeExp() {
		String result;
		// 0: 加 "-" 前缀；2: 现在
		switch (nowSpinner.getSelectedItemPosition()) {
			case 0:
				result="-";
				break;
			case 2:
				return "now";
			default:
				result="";
				break;
		}
		result+=numberSpinner.getSelectedItemPosition()+ExpressParser.TimeMark.marks[timeMarkSpinner.getSelectedItemPosition()];
		return result;
	}

	private void finishWithResult(String timeExp) {
		if (listener!=null)
			listener.onTimeSelected(timeExp);
		// Dismisses whether or not a listener was set.
		dismiss();
	}

	public interface  TimeSetListener {
		void onTimeSelected(String timeExp);
	}

	public void setListener(TimeSetListener listener) {
		this.listener = listener;
	}

}
