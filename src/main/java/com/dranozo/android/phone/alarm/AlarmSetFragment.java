/*
 * A dialog that edits the alarms attached to an item, held as one string of "action#trigger"
 * entries joined by "&". populateItems turns that string into checkable AlarmSetItemView rows,
 * starting with a fixed list of relative presets and then adding any other saved entries. The
 * custom-duration dialog and the date picker add further rows through addTrigger. collectTriggers
 * reads the checked rows back into alarmData, which is handed to the listener on OK, emptied by
 * the clear button, or saved across recreation. After recreation, the two child dialogs are found
 * again by their tags so their results still reach this fragment.
 */
package com.dranozo.android.phone.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.set.AlarmSetActivity;
import com.dranozo.entity.Alarm;
import com.dranozo.utils.DateTime;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class AlarmSetFragment extends DialogFragment implements View.OnClickListener, AlarmCustomFragment.TriggerSelectedListener, DatePickerDialog.OnDateSetListener {

    private LinearLayout itemContainer;
    /**
     * Each preset row has action code 1. populateItems inserts each one at index 0, so they appear
     * in reverse order, with "P0M" at the top and "P1W" last.
     */
    private final String[] defaultTriggers = new String[]{
            "1#TRIGGER:-P1W",
            "1#TRIGGER:-P1D",
            "1#TRIGGER:-PT1H",
            "1#TRIGGER:-PT30M",
            "1#TRIGGER:-PT15M",
            "1#TRIGGER:-PT5M",
            "1#TRIGGER:-P0M"
    };
    /**
     * Holds the current alarms as "action#trigger" entries joined by "&"; an empty string means no
     * alarm.
     */
    private String alarmData = "";

    private TriggerSavedListener listener;

    /**
     * 创建设置提醒的Fragment
     *
     * @param listener 确认后将提醒传回的接口
     * @param alarmStr 原先就有的提醒
     * @return 本Fragment
     */
    public static AlarmSetFragment newInstance(TriggerSavedListener listener, String alarmStr) {
        AlarmSetFragment f = new AlarmSetFragment();
        f.listener = listener;
        // Null or empty input falls back to the single "P0M" entry, so that preset row starts
        // checked.
        f.alarmData = (alarmStr == null || alarmStr.isEmpty()) ? "1#TRIGGER:-P0M" : alarmStr;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            alarmData = savedInstanceState.getString("alarmStr");

            // Listeners are plain fields that a recreated fragment does not get back. The child
            // dialogs still showing are therefore looked up by the tags used when they were shown,
            // and pointed at this fragment again.
            AlarmCustomFragment customFragment = (AlarmCustomFragment) getActivity().getSupportFragmentManager().findFragmentByTag("cusAlarmFragment");
            if (customFragment != null) {
                customFragment.setListener(this);
            }
            DatePickerDialog dateDialog = (DatePickerDialog) getActivity().getSupportFragmentManager().findFragmentByTag("thingAlarmDateDialog");
            if (dateDialog != null) {
                dateDialog.setOnDateSetListener(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Rows exist only after onCreateView; before that, alarmData is saved as it stands.
        // Collecting first keeps checkbox changes made since the last OK.
        if (itemContainer != null) {
            collectTriggers();
        }
        outState.putString("alarmStr", alarmData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.alarm_thing_fragment, container, false);
        itemContainer = (LinearLayout) view.findViewById(R.id.ly_list);

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.ly_addCus).setOnClickListener(this);
        view.findViewById(R.id.ly_addDateTime).setOnClickListener(this);

        view.findViewById(R.id.btn_set).setOnClickListener(this);
        Button clearBtn = (Button) view.findViewById(R.id.btn_clear);
        clearBtn.setText(getString(R.string.cancelAlarm));
        clearBtn.setOnClickListener(this);
        // This must run after itemContainer is assigned, because every row is inserted into it.
        populateItems();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel: {
                dismiss();
                break;
            }
            case R.id.btn_ok: {
                // Collects first, because notifyListener sends alarmData and then dismisses the
                // dialog.
                collectTriggers();
                notifyListener();
                break;
            }
            case R.id.ly_addCus: {
                showCustomDialog();
                break;
            }
            case R.id.ly_addDateTime: {
                showDatePicker();
                break;
            }
            case R.id.btn_set: {// 跳转到提醒设置界面
                Intent intent = new Intent(getContext(), AlarmSetActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn_clear: {
                clearAlarm();
                break;
            }
        }
    }

    /**
     * 清空提醒内容
     */
    private void clearAlarm() {
        // Clearing sends an empty string without reading the rows.
        alarmData = "";
        notifyListener();
    }

    /**
     * 将提醒数据传回给监听器
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onTriggerSaved(alarmData);
        }
        // The dialog closes even when no listener is set.
        dismiss();
    }

    /**
     * 显示日期选择窗
     */
    private void showDatePicker() {
        Calendar minDate = Calendar.getInstance();
        // The picker opens on tomorrow at 08:00. For example, opened at 22:15 on some day, it
        // starts at 08:00 on the next day.
        minDate.add(Calendar.DATE, 1);
        minDate.set(Calendar.HOUR_OF_DAY, 8);
        minDate.set(Calendar.MINUTE, 0);
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, minDate.get(Calendar.YEAR),
                minDate.get(Calendar.MONTH), minDate.get(Calendar.DATE),
                minDate.get(Calendar.HOUR_OF_DAY), minDate.get(Calendar.MINUTE), true, false, false);
        int year = minDate.get(Calendar.YEAR);
        // Allows 50 years on either side of the starting year.
        datePickerDialog.setYearRange(year - 50, year + 50);
        // This tag must match the one onCreate looks up to reattach the listener.
        datePickerDialog.show(getActivity().getSupportFragmentManager(), "thingAlarmDateDialog");
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, Calendar calendar) {
        // Cloned so that zeroing the seconds leaves the picker's own calendar untouched.
        Calendar alarmDate = (Calendar) calendar.clone();
        alarmDate.set(Calendar.SECOND, 0);
        // This builds an absolute trigger with no action prefix; addTrigger adds "1#".
        addTrigger("TRIGGER;VALUE=DATE-TIME:" + DateTime.formatDateTime(alarmDate, false));
    }

    /**
     * 添加一条提醒
     *
     * @param trg 对应的提醒内容
     */
    private void addTrigger(String trg) {
        boolean alreadyContains = false;
        // The last two children of the container are not rows. Rows are only ever inserted at
        // index 0 or 1, so they stay ahead of those two.
        int count = itemContainer.getChildCount() - 2;
        for (int i = 0; i < count; i++) {
            AlarmSetItemView view = (AlarmSetItemView) itemContainer.getChildAt(i);
            // Matches by containment. For example, a custom "TRIGGER:-PT30M" contains the preset
            // row's trigger, so that row is checked instead of a duplicate being added.
            if (trg.contains(view.getTrigger())) {
                view.setChecked(true);
                alreadyContains = true;
                break;
            }
        }
        if (!alreadyContains) {
            // A new row gets action code 1 and goes to index 1, just below the top row.
            AlarmSetItemView view = createItemView("1#" + trg, getContext());
            if (view != null) {
                view.setChecked(true);
                itemContainer.addView(view, 1);
            }
        }
    }

    /**
     * 显示自定义提醒的Fragment
     */
    private void showCustomDialog() {
        AlarmCustomFragment customFragment = AlarmCustomFragment.newInstance(this);
        customFragment.show(getActivity().getSupportFragmentManager(), "cusAlarmFragment");
    }

    @Override
    public void onTriggerSelected(String triggerStr) {
        addTrigger(triggerStr);
    }

    /**
     * 填充模板数据
     */
    private void populateItems() {
        Context context = getContext();
        String[] datas = alarmData.split("&");
        String itemData;
        int index;
        for (String trigger : defaultTriggers) {
            if (trigger.trim().isEmpty()) continue;
            index = findTriggerIndex(trigger, datas);
            // A saved entry that matches a preset replaces it, keeping the saved action code. Its
            // slot is then emptied so the second loop does not add it twice.
            itemData = (index > -1) ? datas[index] : trigger;
            if (index > -1) datas[index] = "";
            AlarmSetItemView alarmItem = createItemView(itemData, context);
            if (alarmItem != null) {
                itemContainer.addView(alarmItem, 0);
            }
        }
        //添加剩下的自定义提醒
        for (String data : datas) {
            if (data.trim().isEmpty()) continue;
            AlarmSetItemView alarmItem = createItemView(data, context);
            if (alarmItem != null) {
                // Entries not matched to a preset, such as absolute dates or custom durations, go
                // in at index 1. Each lands below the top row and above those added before it.
                itemContainer.addView(alarmItem, 1);
            }
        }
    }

    /**
     * 查询某个提醒在提醒数组中的位置
     *
     * @param findTrigger 需要查询的提醒
     * @param triggerList 被查询的提醒数组
     * @return 在之中的位置，没有则返回-1
     */
    private int findTriggerIndex(String findTrigger, String[] triggerList) {
        if (triggerList == null) return -1;
        String[] trgParts;
        for (int i = 0; i < triggerList.length; i++) {
            // Empty slots come from entries already matched in populateItems, or from an empty
            // alarmData.
            if (triggerList[i].isEmpty()) continue;
            trgParts = triggerList[i].split("#");
            if (trgParts.length < 2) continue;
            // The preset string is searched for the saved entry's trigger part, and the first
            // matching index wins.
            if (findTrigger.contains(trgParts[1])) return i;
        }
        return -1;
    }

    /**
     * 根据提醒数据创建对应的视图
     *
     * @param itemData 提醒数据
     * @param context  创建时候需要的上下文
     * @return 提醒数据对应的视图
     */
    private AlarmSetItemView createItemView(String itemData, Context context) {
        // 创建一个子项
        AlarmSetItemView alarmItem = new AlarmSetItemView(context);
        try {
            String[] parseParams = itemData.split("#");
            // An entry without a "#" yields no row.
            if (parseParams.length < 2) return null;
            alarmItem.setTrigger(parseParams[1]);
            // A non-numeric action code makes Integer.valueOf throw. Any exception drops the entry
            // by returning null, and callers skip nulls.
            alarmItem.setAction(Alarm.AlarmAction.valueOf(Integer.valueOf(parseParams[0])));
        } catch (Exception e) {
            return null;
        }

        // 标识该子项是否需要勾选
        if (alarmData.contains(itemData)) {
            alarmItem.setChecked(true);
        }
        return alarmItem;
    }

    /**
     * 采集提醒数据
     */
    private void collectTriggers() {
        StringBuilder sb = new StringBuilder();
        // Skips the last two non-row children, as addTrigger does.
        int trgCount = itemContainer.getChildCount() - 2;
        AlarmSetItemView item;
        for (int i = 0; i < trgCount; i++) {
            item = (AlarmSetItemView) itemContainer.getChildAt(i);
            if (item.isTimeChecked()) {
                // Each checked row adds "value#trigger&". For example, a row with action value 1
                // and trigger "TRIGGER:-PT5M" adds "1#TRIGGER:-PT5M&".
                sb.append(item.getAction().value()).append("#").append(item.getTrigger()).append("&");
            }
        }
        // With no checked rows the builder is empty and alarmData becomes ""; otherwise the
        // trailing "&" is cut off.
        if (sb.length() <= 1) {
            alarmData = "";
        } else {
            alarmData = sb.substring(0, sb.length() - 1).toString();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detaching, the host must call setListener to receive results again.
        listener = null;
    }

    public void setListener(TriggerSavedListener listener) {
        this.listener = listener;
    }

    public interface TriggerSavedListener {
        /**
         * 当提醒数据改变并需要保存时调用
         */
        void onTriggerSaved(String triggerStr);
    }
}
