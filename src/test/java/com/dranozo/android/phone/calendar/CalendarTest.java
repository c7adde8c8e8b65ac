/*
 * Checks the calendar's day list: things for today, tomorrow and no date are added, then only
 * today's thing shows, the right button moves to tomorrow, and a thing added from the calendar
 * gets the day on show. day reads the titles from the thing-list fragment inside the calendar, and
 * each check polls with waitFor because the list reloads after a delay.
 */
package com.dranozo.android.phone.calendar;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.thing.ThingEditActivity;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static com.dranozo.android.phone.ViewsTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * The fragment, its view and the recycler are looked up again on each call, so every poll
     * reads the list as it stands.
     */
    private static List<String> day(CalendarActivity calendar) {
        return texts((RecyclerView) calendar.getSupportFragmentManager().findFragmentById(R.id.thingListFm).getView().findViewById(R.id.recycler_view), R.id.txtTitle);
    }

    @Test
    public void showsTheDaysThingsAndAddsOnTheChosenDay() throws Exception {
        ThingListActivity main = start();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        add("Call mum", Calendar.getInstance(), 3, false);
        add("Dentist", tomorrow, 3, false);
        // The undated thing must show on neither day.
        add("No date", null, 3, false);

        final CalendarActivity calendar = open(more(main, R.id.toolMenu_listType));
        waitFor(() -> day(calendar).equals(Collections.singletonList("Call mum")));
        calendar.findViewById(R.id.cal_bottom_menu_right).performClick();
        waitFor(() -> day(calendar).equals(Collections.singletonList("Dentist")));

        calendar.findViewById(R.id.cal_bottom_menu_add).performClick();
        idle();
        ThingEditActivity editor = open(next());
        ((EditText) editor.findViewById(R.id.editText_title)).setText("Pick up car");
        editor.findViewById(R.id.fab_save).performClick();
        idle();
        // The loop keeps the last match; the title is unique here, so there is one.
        Thing added = null;
        for (Thing t : new ThingSys().searchThings("Pick up car", Thing.ThingStatus.All)) {
            added = t;
        }
        // Only the day of year is compared, so whatever time the editor gives does not matter.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), added.getDtStart().get(Calendar.DAY_OF_YEAR));
        waitFor(() -> day(calendar).size() == 2);
        assertTrue(day(calendar).containsAll(Arrays.asList("Dentist", "Pick up car")));
    }
}
