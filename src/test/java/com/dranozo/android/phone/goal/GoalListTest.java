/*
 * Checks the goal picker: a goal in progress, a finished goal and a plain thing are added. The
 * to-do, finished and all tabs then list the matching goals, and tapping a goal closes the picker
 * and shows that goal in the main list.
 */
package com.dranozo.android.phone.goal;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static com.dranozo.android.phone.ViewsTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GoalListTest {

    /**
     * A goal is an outline thing here; addThing must return 0, and a done goal is then marked
     * completed.
     */
    private static Thing goal(String title, boolean done) {
        Thing t = new Thing();
        t.setTitle(title);
        t.setIsOutline(true);
        assertEquals(0, new ThingSys().addThing(t));
        if (done) {
            new ThingSys().setCompleted(Collections.singletonList(t), true);
        }
        return t;
    }

    @Test
    public void goalsShowByStatusAndAPickedGoalOpensInTheMainList() throws Exception {
        ThingListActivity main = start();
        goal("Learn piano", false);
        goal("Run a marathon", true);
        add("Buy milk", null, 1, false, "inbox");

        // more returns null because this menu item shows the picker as a dialog fragment rather
        // than starting a screen.
        assertNull(more(main, R.id.toolMenu_goal));
        GoalFragment goals = (GoalFragment) main.getSupportFragmentManager().findFragmentByTag("goalSelect");
        Dialog dialog = goals.getDialog();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        // Buy milk is no outline, so it is in no tab; the picker opens on unfinished goals.
        assertEquals(Arrays.asList("Learn piano"), texts(list, R.id.txtTitle));
        dialog.findViewById(R.id.bottom_finish).performClick();
        idle();
        assertEquals(Arrays.asList("Run a marathon"), texts(list, R.id.txtTitle));
        dialog.findViewById(R.id.bottom_all).performClick();
        idle();
        // The all tab shows both goals, finished or not.
        assertEquals(2, texts(list, R.id.txtTitle).size());

        dialog.findViewById(R.id.bottom_todo).performClick();
        idle();
        list.getChildAt(0).findViewById(R.id.ly_thing).performClick();
        idle();
        assertFalse(goals.isAdded());
        // startsWith leaves room for text after the goal's title.
        assertTrue(main.getTitle().toString().startsWith("Learn piano"));
    }
}
