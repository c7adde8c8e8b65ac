/*
 * Checks a tag's thing list opened through the "My today" shortcut. Four things are added, and
 * only three of them carry both "work" and "today". The status button at the bottom switches which
 * of those three are listed. A title order is then picked from a popup menu. The filter and the
 * order must still be in force when the same list is opened again.
 */
package com.dranozo.android.phone.thinglist;

import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dranozo.android.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

import static com.dranozo.android.phone.ViewsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagListTest {

    /** The "My today" shortcut shows the group's tags; a tag's row opens its list. */
    private ThingListOneActivity openWorkToday(ThingListActivity main) throws Exception {
        android.view.ViewGroup bar = (android.view.ViewGroup) main.findViewById(R.id.ly_tool_menu_parent);
        // Every child of the tool bar is cast to TextView, and the one reading "My today" is
        // clicked.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().toString().equals("My today")) {
                bar.getChildAt(i).performClick();
            }
        }
        final RecyclerView rows = (RecyclerView) main.findViewById(R.id.main_content).findViewById(R.id.recycler_view);
        // The wait ends only when the shortcut shows exactly these two rows: the group's tag and
        // "Add tag".
        waitFor(() -> texts(rows, android.R.id.text1).equals(Arrays.asList("Work today 2", "Add tag")));
        // Clicking the first row's container starts the tag's list activity, which is taken from
        // next() once the looper is idle.
        rows.getChildAt(0).findViewById(R.id.container).performClick();
        idle();
        return open(next());
    }

    /**
     * The thing rows are in the recycler_view inside main_content, not in a recycler view anywhere
     * on the screen.
     */
    private static RecyclerView list(ThingListOneActivity a) {
        return (RecyclerView) a.findViewById(R.id.main_content).findViewById(R.id.recycler_view);
    }

    @Test
    public void statusFilterAndOrderAreShownAndKept() throws Exception {
        ThingListActivity main = start();
        Calendar now = Calendar.getInstance();
        add("Alpha", now, 5, false, "work", "today");
        add("Delta", now, 1, false, "work", "today");
        add("Beta", now, 3, true, "work", "today");
        // "Other" has no "work" tag, so it never appears. "Beta", the one added with true, is
        // missing from the first listing.
        add("Other", now, 3, false, "today");

        ThingListOneActivity one = openWorkToday(main);
        // Before any click, only Alpha and Delta are listed.
        assertEquals(Arrays.asList("Alpha", "Delta"), texts(list(one), R.id.txtTitle));
        one.findViewById(R.id.bottom_todo).performClick();
        idle();
        assertEquals("All", ((TextView) one.findViewById(R.id.tv_todo)).getText().toString());
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta"), texts(list(one), R.id.txtTitle));
        one.findViewById(R.id.bottom_todo).performClick();
        idle();
        // The second click lists Beta alone.
        assertEquals(Arrays.asList("Beta"), texts(list(one), R.id.txtTitle));
        one.findViewById(R.id.bottom_todo).performClick();
        one.findViewById(R.id.bottom_todo).performClick();
        idle();

        // The order menu item opens a popup, and its title entry is clicked.
        shadowOf(one).clickMenuItem(R.id.list_menu_order);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.menu_title).performClick();
        idle();
        // Delta, Beta, Alpha is neither the order the things were added in nor the order listed
        // before.
        assertEquals(Arrays.asList("Delta", "Beta", "Alpha"), texts(list(one), R.id.txtTitle));
        // The activity is closed, then the same tag is reopened to see which settings were kept.
        one.finish();

        ThingListOneActivity again = openWorkToday(main);
        assertEquals("All", ((TextView) again.findViewById(R.id.tv_todo)).getText().toString());
        assertEquals(Arrays.asList("Delta", "Beta", "Alpha"), texts(list(again), R.id.txtTitle));
    }
}
