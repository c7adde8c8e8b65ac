/*
 * Robolectric tests that drive the thing editor through its own views and dialogs, as a user
 * would. The static helpers reach the editor in two ways: a long press on the main list's add
 * button, or a tap on a list row followed by an answer to the repeat question. Both paths pass the
 * next started intent to open, which builds the editor from it. After each action, idle lets
 * posted work and fragment transactions run, so dialog fragments can then be found by their tag.
 * Saved results are read back through ThingSys by exact title.
 */
package com.dranozo.android.phone.thing;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranozo.android.phone.BlockingDialog;
import com.dranozo.android.phone.R;
import com.dranozo.android.phone.ViewsTestSupport;
import com.dranozo.android.phone.app.AccountStore;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.share.ShareTest;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.android.phone.webedit.WebEditView;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.github.johnkil.print.PrintView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The thing editor as a new user reaches it from the main screen (its bottom bar's add, a list
 * row) and from another app's share sheet, with its time, repeat, reminder, tag, level, parent and
 * drawing dialogs, and the refusals and free-user limits of its save and attachments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ThingEditActivityTest {

    /**
     * Runs before each test, so every test starts with this permission already granted to the
     * application.
     */
    @Before
    public void grantInstallPermissions() {
        // A normal permission of the manifest, which the system grants at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED);
    }

    /**
     * All helpers here go through this one call, so the whole file settles pending work in the
     * same way as ViewsTestSupport.
     */
    static void idle() {
        ViewsTestSupport.idle();
    }

    /**
     * The class check makes a wrong intent fail here instead of building an editor from it.
     * setup() takes the activity through create, start and resume, and idle then runs what those
     * steps posted.
     */
    static ThingEditActivity open(Intent intent) {
        assertEquals(ThingEditActivity.class.getName(), intent.getComponent().getClassName());
        ThingEditActivity editor = Robolectric.buildActivity(ThingEditActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /** The bottom bar's add button, held down (a tap with no title starts speech). */
    static ThingEditActivity addFromBottomBar(ThingListActivity main) {
        // Failing here when the button is not shown keeps the test to what a user could actually
        // reach.
        assertTrue(main.findViewById(R.id.pvAdd).isShown());
        main.findViewById(R.id.pvAdd).performLongClick();
        // The long press starts the editor through an intent, which open then checks and builds.
        return open(ViewsTestSupport.next());
    }

    /**
     * The list row of a repeating thing is tapped and its "this one or all?" answered.
     */
    static ThingEditActivity openRow(ThingListActivity main, String title, int answer) throws Exception {
        // The row is looked up before the dialog opens, so the runnable only clicks it.
        final View row = ShareTest.row(main, title);
        // The click runs inside the runnable because the question dialog only appears as a result
        // of it; BlockingDialog.answer presses the given button and returns that dialog.
        AlertDialog asked = BlockingDialog.answer(answer, new Runnable() {
            @Override
            public void run() {
                row.performClick();
            }
        });
        // Checking the message proves the dialog answered was the repeat-range question and not
        // some other prompt.
        assertEquals(main.getString(R.string.recurRangeEdit), text(asked.getWindow().getDecorView(), android.R.id.message));
        idle();
        return open(ViewsTestSupport.next());
    }

    /**
     * Idling first commits any pending fragment transaction before the lookup. A fragment that is
     * missing or not yet added gives null, so tests can assert that a dialog did not open.
     */
    static View dialog(FragmentActivity activity, String tag) {
        idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || !f.isAdded() ? null : f.getView();
    }

    /** The view with the id in an activity or a view. */
    static View in(Object parent, int id) {
        // Any parent that is not an Activity is cast to View, so passing another type throws
        // ClassCastException.
        return parent instanceof android.app.Activity ? ((android.app.Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
    }

    /**
     * Idling after the click makes dialogs and fragments opened by it available to the next
     * lookup.
     */
    static void click(Object parent, int id) {
        in(parent, id).performClick();
        idle();
    }

    static String text(Object parent, int id) {
        return ((TextView) in(parent, id)).getText().toString();
    }

    /**
     * No idle here; the click that follows does the settling.
     */
    static void type(Object parent, int id, String text) {
        ((EditText) in(parent, id)).setText(text);
    }

    /**
     * searchThings can return titles that only contain the query, so the exact-title check is
     * needed. For example, searching "Gym" could also return "Gym with Ann", and only the exact
     * "Gym" is accepted. The first exact match wins, and null means none was stored.
     */
    static Thing stored(String title) {
        for (Thing t : new ThingSys().searchThings(title, Thing.ThingStatus.All))
            if (t.getTitle().equals(title))
                return t;
        return null;
    }

    @Test
    public void newThingShowsTimeRepeatReminderTagsLevelAndParentInTheListAndWhenOpenedAgain() throws Exception {
        ThingListActivity main = ViewsTestSupport.start();
        ThingEditActivity editor = addFromBottomBar(main);
        type(editor, R.id.editText_title, "Weekly review");

        editor.findViewById(R.id.lyTime).performClick();
        View time = dialog(editor, "timeSetFragment");
        click(time, R.id.txt_start);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so (2030, 0, 7) is 2030-01-07, the date asserted in the row
        // and in the reopened editor.
        date.updateDate(2030, 0, 7);
        date.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the date opens the time picker, which is now the latest dialog.
        TimePickerDialog hour = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hour.updateTime(10, 30);
        hour.getButton(BUTTON_POSITIVE).performClick();
        click(time, R.id.btn_ok);

        editor.findViewById(R.id.ly_repeat).performClick();
        View recur = dialog(editor, "recurSetFragment");
        ((Spinner) recur.findViewById(R.id.sp_freq)).setSelection(2);
        click(recur, R.id.btn_ok);

        // The first time, the reminder button only explains reminders.
        click(editor, R.id.ly_alarm);
        // The first tap shows only an explanation AlertDialog, not the reminder fragment; that
        // dialog must be confirmed before a second tap opens the fragment.
        assertNull(dialog(editor, "alarmSetFragment"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();
        click(editor, R.id.ly_alarm);
        // Accepting the defaults gives the reminder that later reads "At the start time Short
        // sound".
        click(dialog(editor, "alarmSetFragment"), R.id.btn_ok);

        click(editor, R.id.lyParent);
        View parents = dialog(editor, "parentSelectFragment");
        Toolbar bar = (Toolbar) parents.findViewById(R.id.toolbar);
        ((SearchView) bar.getMenu().findItem(R.id.search).getActionView()).setQuery("My goals", true);
        idle();
        ((View) ShareTest.find(parents.findViewById(R.id.listView), "My goals").getParent().getParent()).performClick();
        idle();

        click(editor, R.id.pintView_tag);
        View tags = dialog(editor, "tagSelectFragment");
        ListView tagList = (ListView) tags.findViewById(R.id.listView_tag);
        // Only rows already laid out are child views, which is why the tall screen qualifier on
        // the class matters. Each item click uses i as both position and id.
        for (int i = 0; i < tagList.getChildCount(); i++)
            if (text(tagList.getChildAt(i), R.id.text1).equals("Work"))
                tagList.performItemClick(tagList.getChildAt(i), i, i);
        type(tags, R.id.text_add, "Home");
        // The Enter key adds the typed "Home" as a new tag next to the ticked "Work".
        tags.findViewById(R.id.text_add).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        click(tags, R.id.btn_ok);

        click(editor, R.id.ly_level);
        // The level picker is a PopupWindow rather than a dialog fragment, so it is reached
        // through the application shadow. lev4 is read back as "Level 4" and as colour index 3 of
        // level_arr.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.lev4);

        click(editor, R.id.fab_save);
        // Finishing after the save is the sign that the save was accepted.
        assertTrue(editor.isFinishing());

        // In the list: below its parent, with its time, reminder icon, tags and level colour.
        click(ShareTest.row(main, "My goals"), R.id.ly_child);
        View row = ShareTest.row(main, "Weekly review");
        assertTrue(text(row, R.id.txtTime).startsWith("2030-01-07 10:30"));
        // Either tag order is accepted, because the row's order is not what is under test.
        assertTrue(text(row, R.id.txtTags).matches("Work,Home|Home,Work"));
        // A larger left padding than the parent's row is how the child's indent shows.
        assertTrue(row.findViewById(R.id.ly_level).getPaddingLeft() > ShareTest.row(main, "My goals").findViewById(R.id.ly_level).getPaddingLeft());
        int level4 = main.getResources().obtainTypedArray(R.array.level_arr).getColor(3, 0);
        assertEquals(level4, ((PrintView) row.findViewById(R.id.pv_check)).getIconColor().getDefaultColor());
        CharSequence timeText = ((TextView) row.findViewById(R.id.txtTime)).getText();
        // Exactly one image span in the time text is the reminder icon.
        assertEquals(1, ((Spanned) timeText).getSpans(0, timeText.length(), ImageSpan.class).length);

        // Opened again from its row (a repeating thing: this occurrence).
        ThingEditActivity again = openRow(main, "Weekly review", BUTTON_NEGATIVE);
        assertEquals("Weekly review", text(again, R.id.editText_title));
        assertTrue(text(again, R.id.textView_time).startsWith("2030-01-07 10:30"));
        assertEquals("Repeat:every 1 week MO", text(again, R.id.tv_recurNote));
        assertEquals("Alarm:At the start time Short sound", text(again, R.id.tv_alarmNote));
        assertEquals("Level 4", text(again, R.id.textView_level));
        assertEquals("Parent:My goals", text(again, R.id.tv_parentNote));
        ViewGroup chips = (ViewGroup) again.findViewById(R.id.flowLayout_tag);
        // Only ticked checkboxes count; unticked tag chips are ignored.
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++)
            if (chips.getChildAt(i) instanceof CheckBox && ((CheckBox) chips.getChildAt(i)).isChecked())
                checked.add(((CheckBox) chips.getChildAt(i)).getText().toString());
        // Sorting makes the comparison independent of chip order.
        Collections.sort(checked);
        assertEquals("[Home, Work]", checked.toString());
    }

    @Test
    public void editingAnOccurrenceOfARepeatingThingAsksThisOneOrAllAndDoesThat() throws Exception {
        ThingListActivity main = ViewsTestSupport.start();
        // Today at 18:00, with the seconds left as they are.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 18);
        start.set(Calendar.MINUTE, 0);
        Thing gym = new Thing();
        gym.setTitle("Gym");
        gym.setDtStart(start);
        gym.setRecurRuleStr("FREQ=WEEKLY");
        // 0 from addThing is the success value asserted throughout.
        assertEquals(0, new ThingSys().addThing(gym));
        // Done this week: next week's occurrence is open.
        new ThingSys().setCompleted(Collections.singletonList(gym), true);

        ThingEditActivity editor = openRow(main, "Gym", BUTTON_NEGATIVE);
        // One occurrence keeps the series' rule.
        assertFalse(editor.findViewById(R.id.pv_recuDel).isShown());
        click(editor, R.id.ly_repeat);
        // No repeat dialog opens; only the toast explains why.
        assertNull(dialog(editor, "recurSetFragment"));
        assertEquals(editor.getString(R.string.recurOneNotEditRepeat), ShadowToast.getTextOfLatestToast());
        type(editor, R.id.editText_title, "Gym with Ann");
        click(editor, R.id.fab_save);
        assertTrue(editor.isFinishing());
        // The edited occurrence is stored as its own open thing, while the series keeps its
        // finished status.
        assertEquals(Thing.ThingStatus.Todo, stored("Gym with Ann").getStatus());
        assertEquals(Thing.ThingStatus.Finish, stored("Gym").getStatus());

        // This time the positive answer, which edits all occurrences.
        editor = openRow(main, "Gym with Ann", BUTTON_POSITIVE);
        assertEquals("Gym with Ann", text(editor, R.id.editText_title));
        type(editor, R.id.editText_title, "Swim");
        click(editor, R.id.fab_save);
        assertTrue(editor.isFinishing());
        // Two things now match "Swim", and no thing has the exact title "Gym" any more.
        assertEquals(2, new ThingSys().searchThings("Swim", Thing.ThingStatus.All).size());
        assertNull(stored("Gym"));
    }

    @Test
    public void textSharedFromAnotherAppOpensTheEditorWithIt() throws Exception {
        ThingListActivity main = ViewsTestSupport.start();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Read the guide https://example.com/guide");
        // The package manager's first match shows that the manifest routes plain-text sends to the
        // editor.
        assertEquals(ThingEditActivity.class.getName(), main.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);
        // The explicit class is set because open asserts the intent's component.
        send.setClassName(main, ThingEditActivity.class.getName());
        ThingEditActivity editor = open(send);
        // The link stays in the remark only.
        assertEquals("Read the guide ", text(editor, R.id.editText_title));
        assertTrue(((WebEditView) editor.findViewById(R.id.webView)).getHtml().contains("https://example.com/guide"));
        click(editor, R.id.fab_save);
        assertTrue(stored("Read the guide").getRemark().contains("https://example.com/guide"));
    }

    @Test
    public void saveIsRefusedWithoutTitleOrTimeForAReminderOrPastTheFreeCount() throws Exception {
        ThingListActivity main = ViewsTestSupport.start();
        // Taken before the attempts and compared afterwards to show that the refusals stored
        // nothing.
        int count = ThingSys.getThingCount(2);
        ThingEditActivity editor = addFromBottomBar(main);
        // A title of only spaces and a title of a single full-width comma are both refused with
        // the same toast.
        for (String title : new String[]{"  ", "，"}) {
            type(editor, R.id.editText_title, title);
            click(editor, R.id.fab_save);
            assertFalse(editor.isFinishing());
            assertEquals(editor.getString(R.string.pleaseWrite) + " " + editor.getString(R.string.thingOrThink), ShadowToast.getTextOfLatestToast());
            // After a refusal the save button is hidden for a while.
            assertFalse(editor.findViewById(R.id.fab_save).isShown());
        }
        // The save button comes back after three seconds.
        for (int i = 0; i < 100 && !editor.findViewById(R.id.fab_save).isShown(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(editor.findViewById(R.id.fab_save).isShown());

        // A reminder before the start needs a time: the reminders open again.
        type(editor, R.id.editText_title, "Call Bob");
        // As in the first test, the first tap only explains reminders, and the second tap opens
        // the reminder fragment.
        click(editor, R.id.ly_alarm);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();
        click(editor, R.id.ly_alarm);
        click(dialog(editor, "alarmSetFragment"), R.id.btn_ok);
        click(editor, R.id.fab_save);
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.noStartOnlyValueAlarm), ShadowToast.getTextOfLatestToast());
        // The refusal reopens the reminder dialog.
        assertNotNull(dialog(editor, "alarmSetFragment"));
        assertEquals(count, ThingSys.getThingCount(2));

        // Meanwhile the free user's things of the month are used up: the buy prompt, no save.
        click(editor, R.id.pv_alarmDel);
        // Adding exactly the remaining number of things brings the remaining count down to zero.
        for (int i = new Tool().getRemainingThingCount(); i > 0; i--)
            ViewsTestSupport.add("Old " + i, null, 1, false);
        click(editor, R.id.fab_save);
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.freeUserThingsLimit), text(dialog(editor, "buyFragment"), R.id.txt_msg));
        // The buy prompt comes instead of a save, so nothing titled "Call Bob" exists.
        assertNull(stored("Call Bob"));
    }

    /** A signed-in account without an end date, as LoginActivity.openAccount leaves it: the main screen. */
    static ThingListActivity startAsFreeAccount() {
        // The default user and the account store are set before reload, so getUserType reads this
        // account.
        Application app = RuntimeEnvironment.getApplication();
        ConfigCenter config = new ConfigCenter();
        config.setDefUser("painter@mail.example");
        new AccountStore().initWithUser(app, "painter@mail.example");
        config.reload(app);
        // The main screen is built directly, skipping the intro and login screens.
        ThingListActivity main = Robolectric.buildActivity(ThingListActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void attachmentsShowTheBuyPromptToAFreeUserAndABoughtUsersDrawingGoesInTheRemark() throws Exception {
        ThingListActivity main = startAsFreeAccount();
        assertEquals(ConfigCenter.UserType.UserTypeFree, ConfigCenter.getUserType());
        ThingEditActivity editor = addFromBottomBar(main);
        // Each attachment entry, including the tool button, leads to the same buy prompt.
        for (int id : new int[]{R.id.ly_selectImg, R.id.ly_selectPhoth, R.id.ly_selectDraw, R.id.pintView_tool}) {
            // The attachment panel is opened again on every pass.
            click(editor, R.id.btn_img);
            click(editor, id);
            View buy = dialog(editor, "buyFragment");
            assertEquals(editor.getString(R.string.freeUserAnnexLimit), text(buy, R.id.txt_msg));
            ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("buyFragment")).dismiss();
        }
        assertNull(dialog(editor, "paintFragment"));
        // No activity was started, for example a gallery or camera intent.
        assertNull(ViewsTestSupport.next());

        // Bought (the end date a purchase gives), the board opens; a stroke is saved as an image.
        ConfigCenter.setUserEndDate("2099-12-31");
        type(editor, R.id.editText_title, "Sketch");
        WebEditView web = (WebEditView) editor.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(web);
        // The shadow WebView runs no page, so the test reports the load to the client itself.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        click(editor, R.id.btn_img);
        click(editor, R.id.ly_selectDraw);
        View board = dialog(editor, "paintFragment");
        View paint = board.findViewById(R.id.view_paint);
        long t = SystemClock.uptimeMillis();
        // One stroke: down at (20,20), a move to (120,90), then up.
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 90, 0));
        click(board, R.id.btn_save);
        assertNull(dialog(editor, "paintFragment"));
        // Escaped slashes are unescaped so the path can be read as plain text.
        String js = page.getLastEvaluatedJavascript().replace("\\/", "/");
        assertTrue(js, js.startsWith("insertImage(\"file:///"));
        // The prefix is 21 characters long and its own quote sits at index 12, so searching from
        // 20 finds the quote that closes the path.
        String path = js.substring("insertImage(\"file:///".length(), js.indexOf('"', 20));
        assertTrue(path, path.endsWith(".jpg") && new File(path).length() > 0);

        // The page puts the image in the remark and reports it, as its script does.
        Object bridge = page.getJavascriptInterface("android");
        Method onChange = bridge.getClass().getMethod("onChange", String.class);
        onChange.setAccessible(true);
        // This HTML stands in for what the page's script would report after inserting the image.
        onChange.invoke(bridge, "<img tag=\"attAnnex\" src=\"file:///" + path + "\" class=\"img-responsive\"><br>");
        click(editor, R.id.fab_save);
        assertTrue(editor.isFinishing());
        Thing sketch = stored("Sketch");
        assertTrue(sketch.getRemark().contains("src=\"file:///" + path));
        assertTrue(sketch.hasRemark());
    }
}
