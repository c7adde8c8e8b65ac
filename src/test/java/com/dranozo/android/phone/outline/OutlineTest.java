/*
 * Checks outlines in two ways. A thing with children opens as an outline listing itself and then
 * its children in sort order, and a drag's new order survives reopening. The outline browser lists
 * only outline things, and the one picked shows with its child in the main list. child adds a
 * thing under a parent; openOutline taps the parent's row and opens the screen it starts.
 */
package com.dranozo.android.phone.outline;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.android.phone.thinglist.ThingListAdapter;
import com.dranozo.android.phone.thinglist.ThingListOneActivity;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.dranozo.android.phone.ViewsTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OutlineTest {

    /**
     * The child is tied to both the parent's thing id and recur id; sort gives its place among its
     * siblings.
     */
    private static void child(Thing parent, String title, int sort) {
        Thing t = new Thing();
        t.setTitle(title);
        t.setParentId(parent.getThingId());
        t.setParentRId(parent.getRecurId());
        t.setChildSortNumber(sort);
        assertEquals(0, new ThingSys().addThing(t));
    }

    private static RecyclerView list(android.app.Activity a) {
        return (RecyclerView) a.findViewById(R.id.main_content).findViewById(R.id.recycler_view);
    }

    /** Taps the main list's row of the thing: a thing with children opens as its outline. */
    private static ThingListOneActivity openOutline(ThingListActivity main, final String title) throws Exception {
        final RecyclerView rows = list(main);
        // The row may not be drawn yet, so the title is awaited before the rows are scanned.
        waitFor(() -> texts(rows, R.id.txtTitle).contains(title));
        // Only the child views laid out at this moment are scanned.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.txtTitle);
            if (text != null && text.getText().toString().equals(title)) {
                row.findViewById(R.id.ly_thing).performClick();
            }
        }
        idle();
        return open(next());
    }

    @Test
    public void outlineShowsChildrenAndKeepsDraggedOrder() throws Exception {
        ThingListActivity main = start();
        Thing plan = add("Plan", null, 5, false, "inbox");
        child(plan, "Step A", 0);
        child(plan, "Step B", 1);
        child(plan, "Step C", 2);
        idle();

        ThingListOneActivity outline = openOutline(main, "Plan");
        assertEquals(Arrays.asList("Plan", "Step A", "Step B", "Step C"), texts(list(outline), R.id.txtTitle));
        ThingListAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(list(outline).getAdapter(), ThingListAdapter.class);
        // Moves adapter position 3 to 1: Step C goes above Step A, below Plan at 0, giving Plan,
        // Step C, Step A, Step B.
        adapter.onMoveItem(3, 1);
        idle();
        assertEquals(Arrays.asList("Plan", "Step C", "Step A", "Step B"), texts(list(outline), R.id.txtTitle));
        // The outline is closed, so the reopened screen must show the order the move left.
        outline.finish();

        ThingListOneActivity again = openOutline(main, "Plan");
        assertEquals(Arrays.asList("Plan", "Step C", "Step A", "Step B"), texts(list(again), R.id.txtTitle));
    }

    @Test
    public void outlineBrowserListsOutlinesAndThePickedOneOpensInTheMainList() throws Exception {
        ThingListActivity main = start();
        Thing goal = new Thing();
        goal.setTitle("Learn piano");
        goal.setIsOutline(true);
        assertEquals(0, new ThingSys().addThing(goal));
        child(goal, "Scales", 0);
        // Buy milk is no outline, so the browser leaves it out.
        add("Buy milk", null, 1, false);

        main.findViewById(R.id.pv_outLine).performClick();
        // The request is kept so that the browser's result can be handed back to the main screen
        // against it.
        android.content.Intent request = next();
        OutlineActivity browser = open(request);
        RecyclerView rows = (RecyclerView) browser.findViewById(R.id.main_content).findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Learn piano"), texts(rows, R.id.txtTitle));
        rows.getChildAt(0).findViewById(R.id.ly_thing).performClick();
        assertTrue(browser.isFinishing());
        // The result is passed to the main screen by hand, with the browser's own result code and
        // intent.
        org.robolectric.Shadows.shadowOf(main).receiveResult(request, org.robolectric.Shadows.shadowOf(browser).getResultCode(),
                org.robolectric.Shadows.shadowOf(browser).getResultIntent());
        final RecyclerView list = list(main);
        // The main list then shows the picked outline and its child.
        waitFor(() -> texts(list, R.id.txtTitle).equals(Arrays.asList("Learn piano", "Scales")));
    }
}
