package com.dranozo.android.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dranozo.android.phone.account.InitSetActivity;
import com.dranozo.android.phone.account.LoginActivity;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.sys.TagGroupSys;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the tests of the other views: a new trial user brought to the main screen the way the app
 * does it, and small readers of what the screens show.
 */
public class ViewsTestSupport {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Idles the main looper until the condition holds (ten seconds at most). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        T activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        idle();
        return activity;
    }

    /** First start, the trial from the login screen, the first-run setup with the "work" tags: the main screen. */
    public static ThingListActivity start() {
        forgetOldScreens();
        Robolectric.buildActivity(ThingListActivity.class).setup();
        next();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_try).performClick();
        idle();
        ThingListActivity main = Robolectric.buildActivity(ThingListActivity.class, next()).setup().get();
        idle();
        Activity init = Robolectric.buildActivity(InitSetActivity.class, next()).setup().get();
        init.findViewById(R.id.chk_work).performClick();
        init.findViewById(R.id.chk_workToday).performClick();
        init.findViewById(R.id.btn_ok).performClick();
        idle();
        return main;
    }

    /**
     * Screens of earlier tests are never destroyed: their static listeners go before a new start,
     * with a sync that a change of theirs queued.
     */
    public static void forgetOldScreens() {
        Sync.listeners.clear();
        if (Sync.getInstance().timer != null)
            Sync.getInstance().timer.cancel();
        Sync.timerScheduled = false;
        try {
            for (Class<?> sys : new Class<?>[]{ThingSys.class, TagSys.class, TagGroupSys.class}) {
                java.lang.reflect.Field field = sys.getDeclaredField("listeners");
                field.setAccessible(true);
                ((List<?>) field.get(null)).removeIf(l -> l instanceof android.support.v4.app.Fragment || l instanceof Activity);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks an item of the main screen's "More" sheet and returns the screen it starts, if any. */
    public static Intent more(ThingListActivity main, int itemId) {
        main.findViewById(R.id.pvTool).performClick();
        idle();
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("toolbarBottomMore");
        sheet.getDialog().findViewById(itemId).performClick();
        idle();
        return next();
    }

    public static Thing add(String title, Calendar start, int priority, boolean done, String... tagIds) {
        Thing t = new Thing();
        t.setTitle(title);
        t.setDtStart(start);
        t.setPriority(priority);
        List<Tag> tags = new ArrayList<>();
        for (String id : tagIds) {
            tags.add(TagSys.getTag(id));
        }
        t.setTagList(tags);
        assertEquals(0, new ThingSys().addThing(t));
        if (done) {
            new ThingSys().setCompleted(Collections.singletonList(t), true);
        }
        return ThingSys.getThing(t.getThingId(), t.getRecurId());
    }

    /** The texts of the views with the id in the list's rows, top to bottom. */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && view.isShown()) {
                texts.add(((TextView) view).getText().toString().trim());
            }
        }
        return texts;
    }
}
