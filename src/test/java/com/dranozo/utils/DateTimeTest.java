/*
 * Pins DateTime's text handling and day arithmetic: the ISO, space-separated, minute and date-only
 * input forms, output formats that parse back, and null for empty, null, relative or out-of-range
 * text. Also checks comparisons by calendar day and the shared first-day-of-week setting.
 */
package com.dranozo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class DateTimeTest {

    @Test
    public void seedTimestampIsParsedShiftedAndFormattedBack() {
        Calendar c = DateTime.parse("2024-03-05T14:30:00");
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(14, c.get(Calendar.HOUR_OF_DAY));

        // Shifting the date before formatting shows the formatters read the Calendar's current
        // fields, not the text it was parsed from.
        c.add(Calendar.DATE, 1);
        assertEquals("2024-03-06T14:30:00", DateTime.format(c));
        assertEquals("2024-03-06", DateTime.toDateString(c));
        assertEquals("2024-03-06 14:30:00", DateTime.toDateTimeString(c));
        assertEquals("20240306T143000", DateTime.formatDateTime(c, false));
        // defaultEnd gets a clone so c stays untouched whatever defaultEnd does to its argument;
        // the result is 23:59:59 on the same day.
        assertEquals("2024-03-06 23:59:59", DateTime.toDateTimeString(DateTime.defaultEnd((Calendar) c.clone())));
    }

    @Test
    public void rangeTextBuiltByCallersParsesBack() {
        Calendar start = DateTime.parse("2024-03-05 09:00");
        Calendar end = DateTime.parse("2024-03-05 23:59");
        String range = DateTime.toText(start) + "~" + DateTime.toText(end);
        assertEquals("2024-03-05 09:00~2024-03-05 23:59", range);
        String[] parts = range.split("~");
        assertEquals(start, DateTime.parse(parts[0]));
        assertEquals(end, DateTime.parse(parts[1]));

        Calendar full = DateTime.now();
        // Exact millisecond equality means formatFull must keep every field of now(), down to
        // milliseconds.
        assertEquals(full.getTimeInMillis(), DateTime.parse(DateTime.formatFull(full)).getTimeInMillis());
        // A date-only text parses to the start of that day.
        assertEquals(DateTime.getDayStart(start), DateTime.parse(DateTime.toDateString(start)));
    }

    @Test
    public void emptyOrRelativeTextDoesNotParse() {
        assertNull(DateTime.parse(""));
        assertNull(DateTime.parse(null));
        assertNull(DateTime.parse("0d"));
        assertNull(DateTime.parse("2024-13-40"));
        assertFalse(DateTime.isDateTime("1d"));
        assertTrue(DateTime.isDateTime("2010-01-01"));
    }

    @Test
    public void comparisonsCountWholeCalendarDays() {
        Calendar now = DateTime.parse("2024-03-05T23:00:00");
        // 23:00 on the 5th to 01:00 on the 8th is only 26 hours past two days, yet gives 3.
        // daysBetween counts date changes, not 24-hour spans, and is negative for earlier dates.
        assertEquals(3, DateTime.daysBetween(now, DateTime.parse("2024-03-08T01:00:00")));
        assertEquals(-4, DateTime.daysBetween(now, DateTime.parse("2024-03-01T23:59:59")));
        assertTrue(DateTime.isSameDay(now, DateTime.parse("2024-03-05")));
        // Eleven hours later on the next day counts as near, 59 hours later does not; these cases
        // leave the exact limit open.
        assertTrue(DateTime.isNearTime(now, DateTime.parse("2024-03-06T10:00:00")));
        assertFalse(DateTime.isNearTime(now, DateTime.parse("2024-03-08T10:00:00")));
    }

    @Test
    public void weekStartIsStoredAsZeroBasedFromSunday() {
        DateTime.DayOfWeek saved = DateTime.getFirstDayOfWeek();
        // valueOf(1) giving Monday shows values count from Sunday as 0. The setting is static and
        // shared by every test in the JVM, hence the restore at the end.
        DateTime.setFirstDayOfWeek(DateTime.DayOfWeek.valueOf(1));
        assertEquals(DateTime.DayOfWeek.Monday, DateTime.getFirstDayOfWeek());
        assertEquals(0, DateTime.DayOfWeek.Sunday.value());
        DateTime.setFirstDayOfWeek(saved);
    }
}
