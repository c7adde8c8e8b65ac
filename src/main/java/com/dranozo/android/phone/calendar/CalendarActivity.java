/*
 * Calendar screen that shows a schedule view above a list fragment holding the things of the
 * selected day. onCreate, a date click and a status change all call loadThingsOfDay. That method
 * writes a whole-day range into the shared list parameters and hands them to the fragment on the
 * UI thread after a short delay. Thing changes and successful syncs only refresh the schedule
 * view, posting to the main thread when needed. Listeners registered in onCreate are removed in
 * onDestroy. The selected date and status are saved to the instance bundle and restored on
 * recreation.
 */
package com.dranozo.android.phone.calendar;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.calendar.schedule.ScheduleLayout;
import com.dranozo.android.phone.share.ShareHelper;
import com.dranozo.android.phone.share.ShareSelectFragment;
import com.dranozo.android.phone.thing.DateFormatUtils;
import com.dranozo.android.phone.thinglist.ThingListFragment;
import com.dranozo.android.phone.thinglist.ThingListOrderParam;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 日历。
 */
public class CalendarActivity extends SwipeBackActivity implements View.OnClickListener, Sync.SyncListener, OnCalendarClickListener, ShareSelectFragment.OnShareSelectListener, ThingSys.ThingChangeListener, DatePickerDialog.OnDateSetListener {

    /**
     * 当前显示的Schedule。
     */
    private ScheduleLayout scheduleLayout;

    /**
     * 标题。
     */
    private TextView titleView;

    /**
     * 事项列表的参数。
     */
    private ThingListParam listParam;

    /**
     * 事项的排序参数。
     */
    private ThingListOrderParam orderParam;

    /**
     * 窗口内的事项列表控件。
     */
    private ThingListFragment thingListFragment;

    /**
     * 当前的事项状态。
     */
    private Thing.ThingStatus thingStatus = Thing.ThingStatus.Todo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //初始化滑动模式。
        applySwipeMode(SwipeModel.OnlyLeftSwipe);

        //初始化参数。
        listParam = new ThingListParam();
        // Date lists are filtered by the factor string that loadThingsOfDay overwrites on every
        // load; the same object also names and feeds shared lists.
        listParam.setType(ThingListParam.ThingListType.Date);
        orderParam = new ThingListOrderParam();
        // Things are ordered by level, descending, for every load and share.
        orderParam.setOrderDir(ThingListOrderParam.OrderDir.Desc);
        orderParam.setOrderField(ThingListOrderParam.OrderField.Level);

        //设置窗口内控件的事件。
        titleView = (TextView) findViewById(R.id.tv_title);
        scheduleLayout = (ScheduleLayout) findViewById(R.id.slSchedule);
        scheduleLayout.setOnCalendarClickListener(this);
        thingListFragment = (ThingListFragment) getSupportFragmentManager().findFragmentById(R.id.thingListFm);
        scheduleLayout.setThingListFragment(thingListFragment);
        // All these clicks go to onClick. The title doubles as a jump-to-today button.
        findViewById(R.id.pv_back).setOnClickListener(this);
        titleView.setOnClickListener(this);
        findViewById(R.id.pv_tool).setOnClickListener(this);
        findViewById(R.id.cal_bottom_menu_left).setOnClickListener(this);
        findViewById(R.id.cal_bottom_menu_speech).setOnClickListener(this);
        findViewById(R.id.cal_bottom_menu_right).setOnClickListener(this);
        findViewById(R.id.cal_bottom_menu_today).setOnClickListener(this);
        findViewById(R.id.cal_bottom_menu_add).setOnClickListener(this);

        //恢复屏幕。
        if (savedInstanceState != null) {
            //恢复日历控件的显示。
            scheduleLayout.setToThedayToView(savedInstanceState.getInt("currentYear"), savedInstanceState.getInt("currentMonth"), savedInstanceState.getInt("currentDay"));
            //恢复当前的事项状态。
            thingStatus = Thing.ThingStatus.valueOf(savedInstanceState.getInt("thingStatus"));
        }

        //更新头部标题。
        updateTitle();

        //注册系统事件。
        ThingSys.addListener(this);
        // Both registrations are undone in onDestroy; without that, change and sync events would
        // keep reaching a destroyed activity.
        Sync.addListener(this);

        //为当前日期加载事项列表。
        // Uses the calendar's selected day (the restored day, else today), with the month zero-based (January is 0).
        loadThingsOfDay(scheduleLayout.getCurrentSelectYear(), scheduleLayout.getCurrentSelectMonth(), scheduleLayout.getCurrentSelectDay());
        //设置列表使用的撤销按钮。
        thingListFragment.setAnchorView(findViewById(R.id.fab_undo1));

        //延时刷新日程表。
        final Timer timer = new Timer();
        // A one-shot timer refreshes the schedule one second after creation. The task cancels its
        // own Timer so the timer thread ends, and the refresh is posted to the UI thread because
        // views cannot be touched from the timer thread.
        timer.

                schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        CalendarActivity.this.

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        scheduleLayout.refresh();
                                    }
                                });
                    }
                }, 1000);
    }

    /**
     * These keys must match the ones read back in onCreate. The month is stored as the schedule
     * returns it and restored unchanged.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //保存日历控件的显示。
        outState.putInt("currentYear", scheduleLayout.getCurrentSelectYear());
        outState.putInt("currentMonth", scheduleLayout.getCurrentSelectMonth());
        outState.putInt("currentDay", scheduleLayout.getCurrentSelectDay());
        //保存当前的事项状态。
        outState.putInt("thingStatus", thingStatus.value());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Sync.removeListener(this);
        ThingSys.removeListener(this);
    }

    /**
     * A back press first clears the list's selection if there is one; only a press with nothing
     * selected leaves the screen.
     */
    @Override
    public void onBackPressed() {
        //事项列表未处理返回时，退出当前窗口。
        if (!thingListFragment.clearSelectionIfAny()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pv_back:
                //左上角返回按钮事件。
                if (!thingListFragment.clearSelectionIfAny()) {
                    finish();
                }
                break;
            // Both the title and the Today button jump to the current date. The explicit refresh
            // then redraws the schedule.
            case R.id.tv_title:
            case R.id.cal_bottom_menu_today:
                //转到今天。
                Calendar cal = Calendar.getInstance();
                scheduleLayout.setToThedayToView(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                scheduleLayout.refresh();
                break;
            case R.id.pv_tool:
                //打开菜单。
                openOptionsMenu();
                break;
            // Left steps to the previous day and right to the next; see moveDay for the reversed
            // flag.
            case R.id.cal_bottom_menu_left:
                //转到前一天。
                moveDay(true);
                break;
            case R.id.cal_bottom_menu_right:
                //转到后一天。
                moveDay(false);
                break;
            // Speech and add open the same input dialog, differing only in whether speech input
            // starts open.
            case R.id.cal_bottom_menu_speech:
                //打开语音输入框。
                openThingDialog(true);
                break;
            case R.id.cal_bottom_menu_add:
                //打开文字输入框。
                openThingDialog(false);
                break;
            default:
                break;
        }
    }

    /**
     * 加载某一天的事项列表。
     *
     * @param year  年。
     * @param month 月。
     * @param day   日。
     */
    private void loadThingsOfDay(final int year, final int month, final int day) {
        //设置参数。
        Calendar toDate = Calendar.getInstance();
        // The range covers the whole selected day, from 00:00:00 to 23:59:59. For example, day 5
        // yields day 5 at 00:00:00 and day 5 at 23:59:59, with Calendar rolling any out-of-range
        // day into the next month.
        toDate.set(year, month, day, 0, 0, 0);
        Calendar formDate = Calendar.getInstance();
        formDate.set(year, month, day, 23, 59, 59);
        // Start and end are joined by a tilde. listParam is changed in place, so if several loads
        // are pending, each task passes the same object holding the factor from the latest call.
        listParam.setFactor(DateTime.toDateTimeString(toDate) + "~" + DateTime.toDateTimeString(formDate));
        //延时加载列表。
        final Timer timer = new Timer();
        // The 100 ms delay pushes the load out of the current call. The task cancels its timer and
        // posts to the UI thread so the fragment is only touched there.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                //使用UI线程加载数据。
                CalendarActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // thingStatus is read when the task runs, not when it was scheduled.
                        thingListFragment.replaceParams(listParam, orderParam, thingStatus);
                    }
                });
            }
        }, 100);
    }

    /**
     * 打开事项录入窗口。
     *
     * @param showSpeech 是否默认打开语音输入。
     */
    private void openThingDialog(boolean showSpeech) {
        //检查是否限制录入。
        if (!Tool.checkThingsLimit(this, getSupportFragmentManager())) {
            //获取默认日期范围。
            Calendar calendarFrom = Calendar.getInstance();
            // The default range for a new thing runs from 09:00 to 23:59 on the selected day and
            // is formatted with DateTime.toText.
            calendarFrom.set(scheduleLayout.getCurrentSelectYear(), scheduleLayout.getCurrentSelectMonth(), scheduleLayout.getCurrentSelectDay(), 9, 0, 0);
            String rangeFactor = DateTime.toText(calendarFrom);
            calendarFrom.set(scheduleLayout.getCurrentSelectYear(), scheduleLayout.getCurrentSelectMonth(), scheduleLayout.getCurrentSelectDay(), 23, 59, 0);
            rangeFactor += "~" + DateTime.toText(calendarFrom);
            // A fresh param is built, so opening the dialog leaves the shared listParam and its
            // day range untouched.
            ThingListParam param = new ThingListParam();
            param.setType(ThingListParam.ThingListType.Date);
            param.setFactor(rangeFactor);
            //打开填写弹窗。
            DateFormatUtils.showAddThing(this, getSupportFragmentManager(), param, showSpeech, false, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.calendar_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //设置事项类型为选中状态。
        switch (this.thingStatus) {
            case All:
                menu.findItem(R.id.list_menu_dis_all).setChecked(true);
                break;
            case Finish:
                menu.findItem(R.id.list_menu_dis_finish).setChecked(true);
                break;
            default:
                menu.findItem(R.id.list_menu_dis_todo).setChecked(true);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.list_menu_dis_todo:
                //设置当前事项状态为Todo。
                filterByStatus(Thing.ThingStatus.Todo);
                break;
            case R.id.list_menu_dis_finish:
                //设置当前事项状态为Finish。
                filterByStatus(Thing.ThingStatus.Finish);
                break;
            case R.id.list_menu_dis_all:
                //设置当前事项状态为All。
                filterByStatus(Thing.ThingStatus.All);
                break;
            case R.id.list_menu_date:
                //转到特定日期。
                showDatePicker();
                break;
            case R.id.list_menu_share:
                //打开分享选择弹窗。
                showShareDialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onShareSelected(ShareSelectFragment.ShareType shareType) {
        switch (shareType) {
            case screen:
                //截图。
                ShareHelper windowS = new ShareHelper();
                // An empty path skips sharing, so a capture that yields no file sends nothing.
                String path = windowS.captureScreen(this);
                if (!path.isEmpty()) {
                    new ShareHelper().shareImage(this, listParam.getLongName(this), path);
                }
                break;
            default:
                // Every other share type shares the list with the same day range, ordering and
                // status as the screen.
                ShareHelper.shareList(this, listParam.getLongName(this), listParam, orderParam, this.thingStatus);
                break;
        }
    }

    /**
     * 打开分享弹窗。
     */
    private void showShareDialog() {
        ShareSelectFragment fragment = new ShareSelectFragment();
        fragment.show(getSupportFragmentManager(), "shareSelect");
    }

    /**
     * 设置用于过滤的事项状态。
     *
     * @param status 事项状态。
     */
    private void filterByStatus(Thing.ThingStatus status) {
        // The new status is kept for later loads, saves and shares, and then the currently
        // selected day is reloaded with it.
        this.thingStatus = status;
        loadThingsOfDay(scheduleLayout.getCurrentSelectYear(), scheduleLayout.getCurrentSelectMonth(), scheduleLayout.getCurrentSelectDay());
    }

    /**
     * 显示日期选择控件。
     */
    private void showDatePicker() {
        // The picker opens at the current date and time, not at the day selected in the schedule.
        Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now
                .get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false, false,
                false);
        int year = now.get(Calendar.YEAR);
        // The allowed years run from 100 before to 400 after the current year.
        dpd.setYearRange(year - 100, year + 400);
        dpd.show(getSupportFragmentManager(), "");
    }

    @Override
    public void onDateSet(DatePickerDialog dialog, Calendar date) {
        scheduleLayout.setToThedayToView(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        scheduleLayout.refresh();
    }

    /**
     * 移动天，一天一天。
     *
     * @param forward 是否为往前移动。
     */
    private void moveDay(final boolean forward) {
        // The flag is inverted: forward set to true steps back one day. Calendar.add rolls across
        // month and year ends, so day 1 of month 0 minus one becomes day 31 of month 11 of the
        // previous year.
        Calendar calendar = Calendar.getInstance();
        calendar.set(scheduleLayout.getCurrentSelectYear(), scheduleLayout.getCurrentSelectMonth(), scheduleLayout.getCurrentSelectDay());
        calendar.add(Calendar.DAY_OF_MONTH, forward ? -1 : 1);
        scheduleLayout.setToThedayToView(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 更新头部标题。
     */
    private void updateTitle() {
        // Chinese languages show the year and month with localized suffixes. Other languages use
        // the default locale's month name followed by the year.
        switch (ConfigCenter.getLanguage()) {
            case zh_jt:
            case zh_ft:
                // The month is zero-based, so 0 shows as 1.
                titleView.setText(scheduleLayout.getCurrentSelectYear() + getString(R.string.year) + (scheduleLayout.getCurrentSelectMonth() + 1) + getString(R.string.month));
                break;
            default:
                DateFormatSymbols symbols = new DateFormatSymbols();
                // getMonths is indexed from 0, so the zero-based month indexes it directly.
                titleView.setText(symbols.getMonths()[scheduleLayout.getCurrentSelectMonth()] + " " + scheduleLayout.getCurrentSelectYear());
                break;
        }
    }

    /**
     * The title is set only here and in onCreate within this class.
     */
    @Override
    public void onDateClick(int year, int month, int day) {
        //更新事项列表。
        loadThingsOfDay(year, month, day);
        //更新标题。
        updateTitle();
    }

    /**
     * Only these event types refresh the schedule, and all others are ignored. The list fragment
     * is not reloaded here.
     */
    @Override
    public void onThingChanged(ThingSys.ThingChangeEvent event) {
        switch (event.type) {
            case add:
            case edit:
            case sortChild:
            case toRecycle:
            case setCompleted:
            case setParent:
            case setTime:
                //更新相关的日历项。
                refreshSchedule();
                break;
            default:
                break;
        }
    }

    /**
     * 刷新日程表。
     */
    private void refreshSchedule() {
        // The refresh runs directly on the main thread and is posted otherwise, so callers on any
        // thread can use it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.scheduleLayout.refresh();
        } else {
            //更新日历项。
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CalendarActivity.this.scheduleLayout.refresh();
                }
            });
        }
    }

    @Override
    public void onSyncStatusChanged(Sync.SyncStatus status) {
        // Only a succeeded sync refreshes the schedule; every other status falls through the
        // switch with no effect.
        switch (status) {
            case succeed:
                refreshSchedule();
                break;
        }
    }
}
