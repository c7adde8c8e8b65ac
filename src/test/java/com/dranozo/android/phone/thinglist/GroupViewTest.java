/*
 * Robolectric tests of the tag-grouped list screen and of its drawer tree. Things and tag groups
 * are stored first through ThingSys, TagGroupSys and ViewsTestSupport.add, and only then is the
 * screen opened from an intent with a list parameter. The local helpers find a group row by the
 * start of its label, tap it with raw touch events so the RecyclerView's expandable item manager
 * sees a real tap, and search the drawer tree recursively for a node by its name.
 */
package com.dranozo.android.phone.thinglist;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.entity.TagOfGroup;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagGroupSys;
import com.dranozo.sys.ThingSys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

import static com.dranozo.android.phone.ViewsTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GroupViewTest {

    /**
     * The prefix match allows for a count after the name, as in "Work today 1". Throwing, instead
     * of returning null, names the missing group when the test fails.
     */
    private static View group(RecyclerView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(android.R.id.text1);
            if (text != null && text.getText().toString().startsWith(name)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no group " + name);
    }

    /** A tap on the group row, as the expandable item manager sees it. */
    private static void tap(RecyclerView rows, View row) {
        // Down and up at the same point, 50 ms apart, reads as a tap rather than a drag or a long
        // press.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The row of the drawer's tree whose name reads text, or null. */
    private static View node(View view, String text) {
        // A depth-first search that returns the first match.
        if (view.getId() == R.id.node_name && ((TextView) view).getText().toString().equals(text))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = node(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void drawerTreeListsTheGoalsUnderTheGoalRow() throws Exception {
        start();
        Thing goal = new Thing();
        goal.setTitle("Learn piano");
        goal.setIsOutline(true);
        assertEquals(0, new ThingSys().addThing(goal));
        ThingListGroupActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), ThingListGroupActivity.class)
                .putExtra("listParam", "type=TagGroup;factor=myToday;"));
        View tree = activity.findViewById(R.id.tagTree);
        View row = node(tree, activity.getString(R.string.goal));
        // The name text itself has no click listener, so the search climbs to the nearest ancestor
        // that has one.
        while (!row.hasOnClickListeners())
            row = (View) row.getParent();
        row.performClick();
        idle();
        assertNotNull(node(tree, "Learn piano"));
    }

    @Test
    public void groupViewShowsThingsUnderEachTag() throws Exception {
        start();
        TagOfGroup tomorrowTag = new TagOfGroup();
        tomorrowTag.setTagId("tomorrow");
        // Adds the "tomorrow" tag to the myToday group, giving it a third group row.
        new TagGroupSys().addTagOfGroup("myToday", tomorrowTag, true);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // "Report" is timed today and carries both tags; "Loose" has "work" but no time.
        add("Report", Calendar.getInstance(), 3, false, "work", "today");
        add("Dentist", tomorrow, 3, false);
        add("Loose", null, 3, false, "work");

        ThingListGroupActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), ThingListGroupActivity.class)
                .putExtra("listParam", "type=TagGroup;factor=myToday;").putExtra("listParamTypy", 0).putExtra("needSync", 0));
        final RecyclerView rows = (RecyclerView) activity.findViewById(R.id.main_content).findViewById(R.id.recycler_view);
        // Waits until all three group rows are laid out.
        waitFor(() -> rows.getChildCount() == 3);
        // The label ends in 1: only "Report" is counted under "Work today", not "Loose".
        assertEquals("Work today 1", ((TextView) group(rows, "Work today").findViewById(android.R.id.text1)).getText().toString());
        tap(rows, group(rows, "Work today"));
        assertEquals(Arrays.asList("Report"), texts(rows, R.id.txtTitle));
        tap(rows, group(rows, "Tomorrow"));
        assertEquals(Arrays.asList("Dentist"), texts(rows, R.id.txtTitle));

        // A long press on a group opens a screen listing only that group's things.
        group(rows, "Tomorrow").findViewById(R.id.container).performLongClick();
        idle();
        ThingListOneForGroupActivity one = open(next());
        assertEquals(Arrays.asList("Dentist"), texts((RecyclerView) one.findViewById(R.id.recycler_view), R.id.txtTitle));
    }
}
