package com.dranozo.android.phone.thinglist;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.ViewsTestSupport;
import com.dranozo.android.phone.account.InitIntroActivity;
import com.dranozo.android.phone.account.InitSetActivity;
import com.dranozo.android.phone.account.LoginActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.thing.ThingEditActivity;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen from the app's start: a new user opens the app, takes the trial account on the
 * login screen and ticks "Life" in the first-run setup; then the list, the quick-add bar, the
 * shortcut bar and the tag drawer are used as a user would. The screen is tall enough to lay out
 * every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class MainScreenTest {
    private static final List<String> SEEDED = Arrays.asList("My ideal", "My goals", "Places I want to go", "My questions");

    private ThingListActivity main;
    private RecyclerView list;

    @Before
    public void firstRun() {
        ViewsTestSupport.forgetOldScreens();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ThingListActivity.class);
        assertTrue(Robolectric.buildActivity(ThingListActivity.class, launcher).setup().get().isFinishing());
        Activity intro = Robolectric.buildActivity(InitIntroActivity.class, next(InitIntroActivity.class)).setup().get();
        intro.findViewById(R.id.btn_sign).performClick();
        Activity login = Robolectric.buildActivity(LoginActivity.class, next(LoginActivity.class)).setup().get();
        login.findViewById(R.id.btn_try).performClick();
        idle();
        ActivityController<ThingListActivity> controller = Robolectric.buildActivity(ThingListActivity.class, next(ThingListActivity.class)).setup();
        main = controller.get();
        Activity initSet = Robolectric.buildActivity(InitSetActivity.class, next(InitSetActivity.class)).setup().get();
        controller.pause().stop();
        initSet.findViewById(R.id.chk_life).performClick();
        initSet.findViewById(R.id.btn_ok).performClick();
        assertTrue(initSet.isFinishing());
        controller.restart().resume();
        list = (RecyclerView) main.findViewById(R.id.main_content).findViewById(R.id.recycler_view);
        waitFor(() -> titles().containsAll(SEEDED));
    }

    @Test
    public void startShowsTheStartListTheAppReads() {
        // No start list chosen: all open things.
        assertEquals(ConfigCenter.getMainListStartParam().getLongName(main), title());
        assertEquals(SEEDED.size(), titles().size());
        assertTrue(titles().containsAll(SEEDED));

        // A stored start list is the one the next start shows.
        ThingListParam life = new ThingListParam("type=Tag;factor=life;");
        ConfigCenter.setMainListStartParam(life);
        main = Robolectric.buildActivity(ThingListActivity.class).setup().get();
        list = (RecyclerView) main.findViewById(R.id.main_content).findViewById(R.id.recycler_view);
        waitFor(() -> titles().size() == SEEDED.size());
        assertEquals("Life", title());
        assertTrue(titles().containsAll(SEEDED));
    }

    @Test
    public void typedThingAppearsAndEmptyInputAddsNothing() {
        EditText input = (EditText) main.findViewById(R.id.editTitle);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyAddInput).getVisibility());
        input.setText("Buy milk");
        main.findViewById(R.id.pvAdd).performClick();
        waitFor(() -> titles().contains("Buy milk"));
        assertTrue(titles().contains("Buy milk"));
        assertEquals("", input.getText().toString());
        // A trial account does not sync: its change queues nothing for the server.
        assertFalse(Sync.timerScheduled);

        // Blank input saves nothing; the button then offers speech in the editor instead.
        input.setText("   ");
        main.findViewById(R.id.pvAdd).performClick();
        idle();
        assertEquals(SEEDED.size() + 1, titles().size());
        assertEquals(SEEDED.size() + 1, ThingSys.getThingCount(Thing.ThingStatus.All.value()));
        Intent editor = next(ThingEditActivity.class);
        assertEquals("1", editor.getStringExtra("openSpeech"));
    }

    @Test
    public void tickCompletesSwipeRecyclesAndUndoBringsBack() {
        // Tick: the thing is finished and leaves the open list; undo makes it open again.
        row("My goals").findViewById(R.id.pv_check).performClick();
        waitFor(() -> ThingSys.getThing("mygoal", "").getStatus() == Thing.ThingStatus.Finish);
        assertFalse(titles().contains("My goals"));
        View undo = main.findViewById(R.id.fab_undo);
        assertEquals(View.VISIBLE, undo.getVisibility());
        undo.performClick();
        waitFor(() -> ThingSys.getThing("mygoal", "").getStatus() == Thing.ThingStatus.Todo && titles().contains("My goals"));
        assertEquals(Thing.ThingStatus.Todo, ThingSys.getThing("mygoal", "").getStatus());
        assertTrue(titles().contains("My goals"));

        // Swipe to the left: the thing goes to the recycle bin; undo brings it back.
        ThingListAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), ThingListAdapter.class);
        int position = list.getChildAdapterPosition(row("My ideal"));
        adapter.onSwipeItem(list.findViewHolderForAdapterPosition(position), position, 2).performAction();
        waitFor(() -> ThingSys.getThing("myideal", "").isDel());
        assertFalse(titles().contains("My ideal"));
        main.findViewById(R.id.fab_undo).performClick();
        waitFor(() -> titles().contains("My ideal"));
        assertFalse(ThingSys.getThing("myideal", "").isDel());
        assertTrue(titles().contains("My ideal"));

        // Undo before the recycle is saved (500 ms) keeps the thing out of the bin.
        position = list.getChildAdapterPosition(row("My ideal"));
        adapter.onSwipeItem(list.findViewHolderForAdapterPosition(position), position, 2).performAction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        main.findViewById(R.id.fab_undo).performClick();
        waitFor(() -> ThingSys.getThing("myideal", "").isDel());
        assertFalse(ThingSys.getThing("myideal", "").isDel());
        assertTrue(titles().contains("My ideal"));
    }

    @Test
    public void drawerShowsTagTreeAndPickingATagShowsItsThings() {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        RecyclerView tree = (RecyclerView) main.findViewById(R.id.drawer_menu).findViewById(R.id.recycler_view);
        // The tag set up on the first run is in the tree, though it came after the drawer was built.
        waitFor(() -> find(tree, R.id.txtName, "Life") != null);
        assertTrue(texts(tree, R.id.txtName).containsAll(Arrays.asList("Today", "Tomorrow", "This week", "Life")));

        ((EditText) main.findViewById(R.id.editTitle)).setText("Read a book");
        main.findViewById(R.id.pvAdd).performClick();
        waitFor(() -> titles().contains("Read a book"));
        ((View) find(tree, R.id.txtName, "Life").getParent()).performClick();
        waitFor(() -> !titles().contains("Read a book"));
        assertEquals("Life", title());
        assertEquals(SEEDED.size(), titles().size());
        assertTrue(titles().containsAll(SEEDED));
        for (int i = 0; i < 50; i++) {
            // Frames of the drawer's closing slide.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void shortcutBarSwitchesLists() {
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.ly_tool_menu_parent);
        // The first-run setup put its tags on the bar.
        waitFor(() -> find(bar, 0, "Life") != null);
        find(bar, 0, "Life").performClick();
        waitFor(() -> title().equals("Life"));
        assertTrue(titles().containsAll(SEEDED));

        // A thing typed while a tag's list is open carries that tag and stays in the list.
        ((EditText) main.findViewById(R.id.editTitle)).setText("Call mum");
        main.findViewById(R.id.pvAdd).performClick();
        waitFor(() -> titles().contains("Call mum"));
        assertTrue(titles().contains("Call mum"));

        find(bar, 0, "Today").performClick();
        waitFor(() -> titles().isEmpty());
        assertEquals("Today", title());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ly_note).getVisibility());
    }

    /** The list's name in the title bar, without the count the list adds. */
    private String title() {
        return main.getTitle().toString().split(" \\(")[0];
    }

    private List<String> titles() {
        return texts(list, R.id.txtTitle);
    }

    private View row(String title) {
        View view = find(list, R.id.txtTitle, title);
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The texts of the views with that id (any TextView when id is 0) below the group, in order. */
    private static List<String> texts(ViewGroup group, int id) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && (id == 0 || child.getId() == id)) {
                found.add(((TextView) child).getText().toString());
            } else if (child instanceof ViewGroup) {
                found.addAll(texts((ViewGroup) child, id));
            }
        }
        return found;
    }

    private static TextView find(ViewGroup group, int id, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && (id == 0 || child.getId() == id) && ((TextView) child).getText().toString().startsWith(text)) {
                return (TextView) child;
            } else if (child instanceof ViewGroup && find((ViewGroup) child, id, text) != null) {
                return find((ViewGroup) child, id, text);
            }
        }
        return null;
    }

    private static Intent next(Class<? extends Activity> cls) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName())));
        assertTrue(cls.getSimpleName() + " started", intent != null);
        return intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper, timers and loader threads run until cond holds (at most 3 s). */
    private static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 60 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        idle();
    }
}
