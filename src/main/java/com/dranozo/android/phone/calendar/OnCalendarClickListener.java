package com.dranozo.android.phone.calendar;

/**
 * Told by the schedule layout which day is selected; month is zero-based as in Calendar.MONTH.
 */
public interface OnCalendarClickListener {
    void onDateClick(int year, int month, int day);
}
