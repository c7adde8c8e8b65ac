/*
 * Checks the review screen. Things with and without a work tag are added, one of them planned
 * eight days back. The drawer's tag tree then filters by Work, a select dialog narrows that list,
 * and the time trees filter by completion and plan time. tapTree opens the drawer and clicks the
 * named row; shown returns the main list's titles sorted, so the checks do not depend on list
 * order.
 */
package com.dranozo.android.phone.review;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.thinglist.ThingListActivity;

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
public class ReviewTest {

    /** Clicks the view with clickId in the drawer row named name. */
    private static void tapTree(ReviewActivity review, String name, int clickId) {
        // The drawer is opened through the tag menu item before every row search.
        org.robolectric.Shadows.shadowOf(review).clickMenuItem(R.id.list_menu_tag);
        idle();
        RecyclerView tree = (RecyclerView) review.findViewById(R.id.frag_draw).findViewById(R.id.recycler_view);
        for (int i = 0; i < tree.getChildCount(); i++) {
            View row = tree.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.txtName);
            if (text != null && text.getText().toString().equals(name)) {
                row.findViewById(clickId).performClick();
                idle();
                return;
            }
        }
        // The failure message lists the rows shown, so a missing or renamed row is easy to see.
        fail("no row " + name + " in " + texts(tree, R.id.txtName));
    }

    private static List<String> shown(ReviewActivity review) {
        List<String> list = texts((RecyclerView) review.findViewById(R.id.main_content).findViewById(R.id.recycler_view), R.id.txtTitle);
        Collections.sort(list);
        return list;
    }

    @Test
    public void reviewByTagAndByTime() throws Exception {
        ThingListActivity main = start();
        Calendar lastWeek = Calendar.getInstance();
        lastWeek.add(Calendar.DAY_OF_MONTH, -8);
        add("Report", Calendar.getInstance(), 3, false, "work");
        add("Slides", lastWeek, 3, true, "work");
        add("Groceries", Calendar.getInstance(), 3, true);

        final ReviewActivity review = open(more(main, R.id.toolMenu_review));
        tapTree(review, "My tags", R.id.lyMain);
        tapTree(review, "Work", R.id.lyMain);
        // The title gives the tag with its count: two things carry the work tag.
        waitFor(() -> review.getTitle().toString().equals("Work(2)"));
        assertEquals(Arrays.asList("Report", "Slides"), shown(review));
        review.findViewById(R.id.pv_select).performClick();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(Arrays.asList("Slides"), shown(review));

        tapTree(review, "My tags", R.id.lyMain);
        tapTree(review, "By completion time", R.id.lyMain);
        tapTree(review, "Today", R.id.lyMain);
        // Slides, planned eight days back, shows with Groceries under completion time Today.
        waitFor(() -> shown(review).equals(Arrays.asList("Groceries", "Slides")));
        tapTree(review, "By plan time", R.id.lyMain);
        tapTree(review, "Today", R.id.lyMain);
        // Under plan time Today only Groceries shows; Report, planned today, does not.
        waitFor(() -> shown(review).equals(Arrays.asList("Groceries")));
    }
}
