/*
 * Shows a weekday bar and a 42-cell grid of six weeks, starting at the configured first weekday on
 * or before the 1st of the selected month. refresh recomputes that start day, loads the things
 * over the 42-day span, marks and styles each cell, and hides every row but one in week mode. A
 * cell tap and setToThedayToView both update selected, then call refresh, then tell the listener.
 * The click handlers and dayIndex read first, so refresh must have run for the current selection
 * before any index means anything.
 */
package com.dranozo.android.phone.calendar.schedule;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.calendar.OnCalendarClickListener;
import com.dranozo.android.phone.calendar.WeekBarView;
import com.dranozo.android.phone.thinglist.ThingListFragment;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import java.util.Calendar;

/**
 * The calendar of CalendarActivity: a weekday bar and six weeks of day cells above the views the
 * layout declares inside it (the day's thing list). Days on which things lie are marked with a dot.
 * A fling up folds the month to the week of the selected day; a fling down unfolds it once the
 * list is at its top. Months are zero-based, as in Calendar.MONTH.
 */
public class ScheduleLayout extends LinearLayout {
    /**
     * Six rows of seven cells; index r*7+c shows the day first plus index.
     */
    private final TextView[] cells = new TextView[42];
    private final LinearLayout[] rows = new LinearLayout[6];
    /**
     * selected holds the chosen day; first holds cell 0's date at midnight and is rewritten by
     * each refresh.
     */
    private final Calendar selected = Calendar.getInstance();
    private final Calendar first = Calendar.getInstance();
    private final GestureDetector gestureDetector;
    /**
     * When true, only the row holding the selected day stays visible.
     */
    private boolean weekMode = false;
    private OnCalendarClickListener listener;
    private ThingListFragment thingListFragment;

    public ScheduleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 40 dp in pixels; the weekday bar gets three quarters of it, so density 2 gives 80 px
        // cells and a 60 px bar.
        int cellHeight = (int) (40 * getResources().getDisplayMetrics().density);
        addView(new WeekBarView(context), new LayoutParams(LayoutParams.MATCH_PARENT, cellHeight * 3 / 4));
        for (int r = 0; r < rows.length; r++) {
            rows[r] = new LinearLayout(context);
            for (int c = 0; c < 7; c++) {
                final int index = r * 7 + c;
                cells[index] = new TextView(context);
                cells[index].setGravity(Gravity.CENTER);
                cells[index].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A clone, so first is not moved; because it is read at tap time, tapping
                        // a grey day of the next month selects it and refresh moves the grid to
                        // that month.
                        Calendar day = (Calendar) first.clone();
                        day.add(Calendar.DAY_OF_MONTH, index);
                        setToThedayToView(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
                    }
                });
                // Zero width with weight 1 gives seven equal columns.
                rows[r].addView(cells[index], new LayoutParams(0, cellHeight, 1));
            }
            addView(rows[r]);
        }
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only mostly vertical flings count; a negative velocityY is upward.
                if (Math.abs(velocityY) > Math.abs(velocityX)) {
                    if (velocityY < 0 && !weekMode) {
                        weekMode = true;
                        refresh();
                    } else if (velocityY > 0 && weekMode && (thingListFragment == null || thingListFragment.isAtTop())) {
                        weekMode = false;
                        refresh();
                    }
                }
                // Nothing is consumed; dispatchTouchEvent ignores the detector's result anyway.
                return false;
            }
        });
        // The first draw shows today, since selected starts as Calendar.getInstance().
        refresh();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Watched here rather than intercepted, so the list keeps scrolling as before.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void setOnCalendarClickListener(OnCalendarClickListener listener) {
        this.listener = listener;
    }

    public void setThingListFragment(ThingListFragment thingListFragment) {
        this.thingListFragment = thingListFragment;
    }

    public int getCurrentSelectYear() {
        return selected.get(Calendar.YEAR);
    }

    public int getCurrentSelectMonth() {
        return selected.get(Calendar.MONTH);
    }

    public int getCurrentSelectDay() {
        return selected.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Selects the day, shows its month (or week) and tells the listener.
     */
    public void setToThedayToView(int year, int month, int day) {
        // Only the date fields change; the time of day is kept, and dayIndex uses noon in any
        // case.
        selected.set(year, month, day);
        refresh();
        if (listener != null)
            listener.onDateClick(year, month, day);
    }

    /**
     * Redraws the cells of the selected day's month, marking the days things lie on again.
     */
    public void refresh() {
        first.setTimeInMillis(selected.getTimeInMillis());
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        // Java's % keeps the sign, so the +7 keeps the result in 0..6; with value() 0 and the 1st
        // on a Wednesday (DAY_OF_WEEK 4), (4-1-0+7)%7 = 3, so cell 0 is the Sunday three days
        // earlier.
        first.add(Calendar.DAY_OF_MONTH, -((first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY - DateTime.getFirstDayOfWeek().value() + 7) % 7));
        Calendar last = (Calendar) first.clone();
        // 42 days after first: the day after the last cell.
        last.add(Calendar.DAY_OF_MONTH, cells.length);

        boolean[] marked = new boolean[cells.length];
        for (Thing thing : new ThingSys().getThingsByDate(first, last, Thing.ThingStatus.All)) {
            // A thing with only one of start or end is treated as lying on that single day; one
            // with neither is skipped.
            Calendar start = thing.getDtStart() != null ? thing.getDtStart() : thing.getDtEnd();
            Calendar end = thing.getDtEnd() != null ? thing.getDtEnd() : start;
            if (start == null)
                continue;
            // Clamped to 0..41, so a thing that starts before the grid or ends after it marks only
            // the visible cells.
            for (int i = Math.max(0, dayIndex(start)); i <= Math.min(cells.length - 1, dayIndex(end)); i++)
                marked[i] = true;
        }

        int selectedIndex = dayIndex(selected);
        Calendar today = Calendar.getInstance();
        Calendar day = (Calendar) first.clone();
        for (int i = 0; i < cells.length; i++) {
            boolean isSelected = i == selectedIndex;
            boolean isToday = day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
            // Priority: selected, then today, then days of the selected month, then the grey days
            // of neighbouring months.
            int color = isSelected ? R.color.white : isToday ? R.color.timeOut
                    : day.get(Calendar.MONTH) == selected.get(Calendar.MONTH) ? R.color.textColor : R.color.textColorGary;
            // The dot goes on a second line under the day number.
            cells[i].setText(day.get(Calendar.DAY_OF_MONTH) + (marked[i] ? "\n•" : ""));
            cells[i].setTextColor(ContextCompat.getColor(getContext(), color));
            cells[i].setTypeface(null, isToday ? Typeface.BOLD : Typeface.NORMAL);
            cells[i].setBackgroundResource(isSelected ? R.color.colorPrimary : R.color.bg_item_normal_state);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The week row is selectedIndex / 7, so cell 17 keeps row 2.
        for (int r = 0; r < rows.length; r++)
            rows[r].setVisibility(!weekMode || r == selectedIndex / 7 ? VISIBLE : GONE);
    }

    /**
     * The cell index of the day of c, counted from the first cell (negative before it).
     */
    private int dayIndex(Calendar c) {
        Calendar day = (Calendar) c.clone();
        // Counting from noon against first's midnight keeps a one-hour daylight-saving shift from
        // changing the day: 3.5 days become 3.46 or 3.54, and both floor to 3.
        day.set(Calendar.HOUR_OF_DAY, 12);
        // floor, not a cast, so a day before first gives a negative index; -0.5 becomes -1, not 0.
        return (int) Math.floor((day.getTimeInMillis() - first.getTimeInMillis()) / 86400000.0);
    }
}
