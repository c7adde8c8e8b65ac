/*
 * Shows a dialog of preset task-list shares plus two share modes that the host screen carries out.
 * The range buttons are handled here: shareThingList turns the button id into a title and a
 * ThingListParam filter and passes them to ShareHelper.shareList. The nowList and nowScreen
 * buttons are reported to the host through OnShareSelectListener, which onAttach takes from the
 * attaching context and onDetach clears. Every click, the close button included, ends by
 * dismissing the dialog.
 */
package com.dranozo.android.phone.share;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.thinglist.ThingListOrderParam;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.entity.Thing;

public class ShareSelectFragment extends DialogFragment implements View.OnClickListener {
	/**
	 * Host activity captured in onAttach and cleared in onDetach, which is why notifyShareSelected
	 * checks it for null.
	 */
	private OnShareSelectListener listener;
	public enum ShareType{
		nowList,	// 当前列表
		screen,		// 当前屏幕列表
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// requestWindowFeature only takes effect before the window's content is set, so the title
		// bar is dropped here, ahead of returning the view.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.share_select_fragment, container, false);
		// Each range button reaches onClick's default branch, which maps the id to a filter in
		// shareThingList.
		v.findViewById(R.id.yestadayThing).setOnClickListener(this);
		v.findViewById(R.id.todayThing).setOnClickListener(this);
		v.findViewById(R.id.tomorrowThing).setOnClickListener(this);
		v.findViewById(R.id.nextTomorrowThing).setOnClickListener(this);
		
		v.findViewById(R.id.oldWeekThing).setOnClickListener(this);
		v.findViewById(R.id.thisWeekThing).setOnClickListener(this);
		v.findViewById(R.id.nextWeekThing).setOnClickListener(this);
		
		v.findViewById(R.id.oldMonthThing).setOnClickListener(this);
		v.findViewById(R.id.thisMonthThing).setOnClickListener(this);
		v.findViewById(R.id.nextMonthThing).setOnClickListener(this);

		v.findViewById(R.id.yesterdayFinishThing).setOnClickListener(this);
		v.findViewById(R.id.todayFinishThing).setOnClickListener(this);
		v.findViewById(R.id.thisWeekFinishThing).setOnClickListener(this);
		v.findViewById(R.id.oldWeekFinishThing).setOnClickListener(this);
		v.findViewById(R.id.thisWeekFinishThing).setOnClickListener(this);
		v.findViewById(R.id.thisMonthFinishThing).setOnClickListener(this);
		v.findViewById(R.id.oldMonthFinishThing).setOnClickListener(this);
		
		// These two are not filtered shares; onClick reports them to the host as ShareType values.
		v.findViewById(R.id.nowList).setOnClickListener(this);
		v.findViewById(R.id.nowScreen).setOnClickListener(this);
		
		// The close button has no action of its own; onClick's common dismiss() closes the dialog.
		v.findViewById(R.id.pv_close).setOnClickListener(this);		
		return v;
	}
	
	@Override
	public void onAttach(Context context) {
	    super.onAttach(context);
	    // Throws a RuntimeException if the host does not implement OnShareSelectListener, so a
	    // listener is set for as long as the fragment is attached.
	    if (context instanceof OnShareSelectListener) {
	    	listener = (OnShareSelectListener) context;
	    } else {
	        throw new RuntimeException(context.toString()
	                + " must implement OnShareSelectListener");
	    }
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	public interface OnShareSelectListener{
		void onShareSelected(ShareType type);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pv_close:
			break;
		case R.id.nowList:
			notifyShareSelected(ShareType.nowList);
			break;
		case R.id.nowScreen:
			notifyShareSelected(ShareType.screen);
			break;
		default:
			// Any other id is treated as a range button; an id that shareThingList does not know
			// makes it return without sharing.
			shareThingList(v.getId());
			break;
		}
		
		// Runs after every branch, so the dialog closes whether or not a share started.
		dismiss();
	}
	
	private void shareThingList(int whichBtn) {
		ThingListParam param = new ThingListParam();
		param.setType(ThingListParam.ThingListType.Express);
		
		// 0 is only a placeholder; the default branch returns before getString could receive it.
		int title = 0;
		switch (whichBtn) {
		case R.id.yestadayThing:
			title = R.string.yestadayThing;
			// Each factor names a field, inTime here and finish for the finished-task buttons,
			// with a range whose two ends are equal, so one button selects a single period:
			// -1d~-1d goes with the yesterday title, 0d~0d with today.
			param.setFactor("inTime='-1d~-1d'");
			break;
		case R.id.todayThing:
			title = R.string.todayThing;
			param.setFactor("inTime='0d~0d'");
			break;
		case R.id.tomorrowThing:
			title = R.string.tomorrowThing;
			param.setFactor("inTime='1d~1d'");
			break;
		case R.id.nextTomorrowThing:
			title = R.string.nextTomorrowThing;
			param.setFactor("inTime='2d~2d'");
			break;
			
		case R.id.oldWeekThing:
			title = R.string.oldWeekThing;
			param.setFactor("inTime='-1tw~-1tw'");
			break;
		case R.id.thisWeekThing:
			title = R.string.thisWeekThing;
			param.setFactor("inTime='0tw~0tw'");
			break;
		case R.id.nextWeekThing:
			title = R.string.nextWeekThing;
			param.setFactor("inTime='1tw~1tw'");
			break;
			
		case R.id.oldMonthThing:
			title = R.string.oldMonthThing;
			param.setFactor("inTime='-1tM~-1tM'");
			break;
		case R.id.thisMonthThing:
			title = R.string.thisMonthThing;
			param.setFactor("inTime='0tM~0tM'");
			break;
		case R.id.nextMonthThing:
			title = R.string.nextMonthThing;
			param.setFactor("inTime='1tM~1tM'");
			break;

		// Finished-task filters use the finish field with the same range forms, covering only the
		// current and previous periods.
		case R.id.yesterdayFinishThing:
			title = R.string.yesterdayFinishThing;
			param.setFactor("finish='-1d~-1d'");
			break;
		case R.id.todayFinishThing:
			title = R.string.todayFinishThing;
			param.setFactor("finish='0d~0d'");
			break;
		case R.id.oldWeekFinishThing:
			title = R.string.oldWeekFinishThing;
			param.setFactor("finish='-1tw~-1tw'");
			break;
		case R.id.thisWeekFinishThing:
			title = R.string.thisWeekFinishThing;
			param.setFactor("finish='0tw~0tw'");
			break;
		case R.id.oldMonthFinishThing:
			title = R.string.oldMonthFinishThing;
			param.setFactor("finish='-1tM~-1tM'");
			break;
		case R.id.thisMonthFinishThing:
			title = R.string.thisMonthFinishThing;
			param.setFactor("finish='0tM~0tM'");
			break;
		default:
			return;
		}
		
		// The list is shared with a new ThingListOrderParam and Thing.ThingStatus.All, so the
		// factor is the only filter set here.
		ShareHelper.shareList(getContext(), getString(title), param, new ThingListOrderParam(), Thing.ThingStatus.All);
	}
	
	// 通知事件
	private void notifyShareSelected(ShareType type) {
		// Skips the callback when the dialog is no longer attached.
		if (listener != null)
			listener.onShareSelected(type);
	}
}
