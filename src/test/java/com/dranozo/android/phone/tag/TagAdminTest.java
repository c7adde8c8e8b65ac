/*
 * Tests tag administration in a tall 360 by 1200 dp configuration, so the lists lay out many rows
 * at once. start() walks a first launch into the main screen. Other helpers open screens from the
 * intent last started, find rows by their shown name, and fetch dialog fragments by tag after
 * idling. Changes go through the admin list, its context menu, the tag editor and the templates,
 * and are checked in the admin list, in TagSys, and in the drawer tree. The drawer refreshes
 * later, so it is polled with await. Things are added straight through ThingSys to see where
 * merges and deletions leave them.
 */
package com.dranozo.android.phone.tag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.ViewsTestSupport;
import com.dranozo.android.phone.account.InitSetActivity;
import com.dranozo.android.phone.account.LoginActivity;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ExpressParser;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tag administration as a new (trial) user reaches it: the More sheet and the drawer open the
 * admin list; its rows open the context menu (add a child, edit, disable, delete, merge); the
 * drawer's tree follows every change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class TagAdminTest {

    static void idle() {
        // Runs the main looper for 50 ms of simulated time, so short delayed posts also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static Intent next() {
        // Takes the next recorded activity intent; each helper that opens a screen consumes one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** First start, trial account from the login screen, first-run setup: the main screen. */
    static ThingListActivity start() {
        ViewsTestSupport.forgetOldScreens();
        Robolectric.buildActivity(ThingListActivity.class).setup();
        // The intent started by the first main screen is discarded, and login is built from an
        // empty intent instead.
        next();
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        login.findViewById(R.id.btn_try).performClick();
        idle();
        ThingListActivity main = Robolectric.buildActivity(ThingListActivity.class, next()).setup().get();
        idle();
        Activity init = Robolectric.buildActivity(InitSetActivity.class, next()).setup().get();
        init.findViewById(R.id.btn_ok).performClick();
        idle();
        return main;
    }

    /** Polls (at most 5 s) while background work and Timer refreshes post to the main looper. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 50 checks, 100 ms apart, idling between them. The final call is asserted, so a
        // condition still false after about 5 s fails the test.
        for (int i = 0; i < 50 && !condition.call(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(condition.call());
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Idling first lets a pending show() commit before the lookup by tag.
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The More sheet of the bottom bar. */
    static DialogFragment more(ThingListActivity main) {
        View tool = main.findViewById(R.id.pvTool);
        (tool.isShown() ? tool : main.findViewById(R.id.main_bottom_menu_tool)).performClick();
        return dialog(main, "toolbarBottomMore");
    }

    static <T extends Activity> T open(Class<T> cls) {
        Intent intent = next();
        // Checks that the last start targets cls before building it, so a wrong screen fails here
        // rather than in a later lookup.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static TagAdminActivity openAdmin(ThingListActivity main) {
        more(main).getView().findViewById(R.id.toolMenu_tag).performClick();
        idle();
        return open(TagAdminActivity.class);
    }

    static RecyclerView list(View root) {
        return (RecyclerView) root.findViewById(R.id.recycler_view);
    }

    static View adminView(TagAdminActivity admin) {
        return dialog(admin, "tagAdminFrag").getView();
    }

    static RecyclerView adminList(TagAdminActivity admin) {
        return list(adminView(admin));
    }

    static RecyclerView drawer(ThingListActivity main) {
        // The drawer tree is the list inside the main screen's tagTreeMenu fragment.
        return list(main.getSupportFragmentManager().findFragmentByTag("tagTreeMenu").getView());
    }

    /** The names the rows of a tag list or tree show, top down. */
    static List<String> names(RecyclerView list) {
        // Reads the txtName label of each row.
        return names(list, R.id.txtName);
    }

    static List<String> names(RecyclerView list, int textId) {
        idle();
        List<String> names = new ArrayList<>();
        // Only attached children are read, that is, the rows currently laid out. A row without the
        // text view gives an empty string, so indexes stay aligned with child positions.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(textId);
            names.add(name == null ? "" : name.getText().toString());
        }
        return names;
    }

    static View row(RecyclerView list, String name, int part) {
        return row(list, name, R.id.txtName, part);
    }

    static View row(RecyclerView list, String name, int textId, int part) {
        List<String> names = names(list, textId);
        assertTrue(name + " in " + names, names.contains(name));
        // indexOf takes the first row with the name, so a duplicate name resolves to the topmost
        // row.
        return list.getChildAt(names.indexOf(name)).findViewById(part);
    }

    /** A new tag saved in the editor that an add button opened. */
    static TagEditActivity saveNewTag(String name) {
        TagEditActivity edit = open(TagEditActivity.class);
        ((EditText) edit.findViewById(R.id.editText_name)).setText(name);
        edit.findViewById(R.id.ly_save).performClick();
        idle();
        return edit;
    }

    static TagContextMenuFragment contextMenu(TagAdminActivity admin, String name) {
        // The click goes to the row's lv_main part, which opens the tagContextMenu dialog.
        row(adminList(admin), name, R.id.lv_main).performClick();
        return (TagContextMenuFragment) dialog(admin, "tagContextMenu");
    }

    static Tag tag(String name) {
        return TagSys.getTagByName(name);
    }

    /**
     * Priority is set as given. A startDay of 1 means today and 2 tomorrow, while 0 leaves the
     * start unset. The tags go in as a mutable list, and a return of 0 from addThing is required.
     */
    static Thing addThing(String title, int priority, int startDay, Tag... tags) {
        Thing thing = new Thing();
        thing.setTitle(title);
        thing.setPriority(priority);
        if (startDay != 0) {
            Calendar start = Calendar.getInstance();
            start.add(Calendar.DAY_OF_MONTH, startDay - 1);
            thing.setDtStart(start);
        }
        thing.setTagList(new ArrayList<>(Arrays.asList(tags)));
        assertEquals(0, new ThingSys().addThing(thing));
        return thing;
    }

    static List<String> things(Tag tag) throws Exception {
        List<String> titles = new ArrayList<>();
        for (Thing t : new ExpressParser(tag).parse(Thing.ThingStatus.Todo, new ArrayList<Thing>())) {
            titles.add(t.getTitle());
        }
        Collections.sort(titles);
        return titles;
    }

    static String text(int id) {
        // Resolves a string resource so that expectations follow the app's own texts.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void tagAddedUnderAnotherShowsInAdminListAndDrawerTree() throws Exception {
        ThingListActivity main = start();
        // The drawer's "Manage tags" row opens the admin screen as the More sheet does.
        row(drawer(main), text(R.string.tagAdmin), R.id.lyMain).performClick();
        assertEquals(TagAdminActivity.class.getName(), next().getComponent().getClassName());
        TagAdminActivity admin = openAdmin(main);

        adminView(admin).findViewById(R.id.btn_add).performClick();
        assertTrue(saveNewTag("Work").isFinishing());
        assertEquals(text(R.string.save) + text(R.string.succeed), ShadowToast.getTextOfLatestToast());
        // btn_addChlid opens the editor with Work already set as the parent, as the parent label
        // check below shows.
        contextMenu(admin, "Work").getView().findViewById(R.id.btn_addChlid).performClick();
        idle();
        TagEditActivity child = saveNewTag("Report");
        assertEquals("Work", ((TextView) child.findViewById(R.id.textView_tagParent)).getText().toString());
        assertEquals("Work/Report", tag("Report").getFullName());

        // The parent row expands to show the child, in the admin list and in the drawer.
        RecyclerView list = adminList(admin);
        // A new child starts collapsed, so it is not among the visible rows until the parent's
        // fly_btn expander is clicked.
        assertFalse(names(list).contains("Report"));
        row(list, "Work", R.id.fly_btn).performClick();
        List<String> rows = names(list);
        // The child must be the row directly after its parent.
        assertEquals(rows.indexOf("Work") + 1, rows.indexOf("Report"));
        final RecyclerView drawer = drawer(main);
        // The drawer refreshes a moment after a change; then Work shows its expander.
        await(() -> names(drawer).contains("Work") && row(drawer, "Work", R.id.pvChildExp).getVisibility() == View.VISIBLE);
        row(drawer, "Work", R.id.lyChild).performClick();
        rows = names(drawer);
        assertEquals(rows.indexOf("Work") + 1, rows.indexOf("Report"));
    }

    @Test
    public void renameAndReorderKeepSiblingNamesUniqueAndChildrenBelowTheirParent() throws Exception {
        ThingListActivity main = start();
        TagAdminActivity admin = openAdmin(main);
        adminView(admin).findViewById(R.id.btn_add).performClick();
        saveNewTag("Work");
        adminView(admin).findViewById(R.id.btn_add).performClick();
        saveNewTag("Home");

        contextMenu(admin, "Work").getView().findViewById(R.id.btn_edit).performClick();
        idle();
        TagEditActivity edit = open(TagEditActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.editText_name);
        assertEquals("Work", name.getText().toString());
        // Sibling names are compared without case, so "home" clashes with Home: the save is
        // refused and the editor stays open.
        name.setText("home");
        edit.findViewById(R.id.ly_save).performClick();
        assertEquals(text(R.string.hasBrotherSameName), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        name.setText("Job");
        edit.findViewById(R.id.ly_save).performClick();
        assertTrue(edit.isFinishing());
        RecyclerView list = adminList(admin);
        assertTrue(names(list).contains("Job"));
        assertFalse(names(list).contains("Work"));

        // A drop (the drag manager's onMoveItem): Home above Today, in the list and the store.
        DraggableItemAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), DraggableItemAdapter.class);
        // Calling onMoveItem directly skips the touch drag. Both arguments are visible row
        // positions: Home's row and Today's row.
        adapter.onMoveItem(names(list).indexOf("Home"), names(list).indexOf("Today"));
        List<String> rows = names(list);
        // Home ends directly above Today, both in the rows and in the root's stored children.
        assertEquals(rows.indexOf("Today") - 1, rows.indexOf("Home"));
        List<Tag> top = TagSys.getRootTag().getChilds();
        assertEquals(top.indexOf(tag("Today")) - 1, top.indexOf(tag("Home")));
        final RecyclerView drawer = drawer(main);
        await(() -> names(drawer).indexOf("Today") - 1 == names(drawer).indexOf("Home"));

        // A parent dropped beside its own child is refused and the list shows the stored order.
        contextMenu(admin, "Job").getView().findViewById(R.id.btn_addChlid).performClick();
        idle();
        saveNewTag("Report");
        row(list, "Job", R.id.fly_btn).performClick();
        rows = names(list);
        // Report is Job's expanded child directly below it. Moving Job to Report's position is
        // refused with a toast, the rows keep their order, and Report keeps its full name.
        adapter.onMoveItem(rows.indexOf("Job"), rows.indexOf("Report"));
        assertEquals(text(R.string.parentIsChilds), ShadowToast.getTextOfLatestToast());
        assertEquals(rows, names(list));
        assertEquals("Job/Report", tag("Report").getFullName());
    }

    @Test
    public void disabledTagHidesUntilShownAndDeletedTagGoesWithItsChildren() throws Exception {
        ThingListActivity main = start();
        TagAdminActivity admin = openAdmin(main);
        adminView(admin).findViewById(R.id.btn_add).performClick();
        saveNewTag("Work");
        contextMenu(admin, "Work").getView().findViewById(R.id.btn_addChlid).performClick();
        idle();
        saveNewTag("Report");
        final RecyclerView drawer = drawer(main);
        await(() -> names(drawer).contains("Work"));

        TagContextMenuFragment menu = contextMenu(admin, "Work");
        TextView using = (TextView) menu.getView().findViewById(R.id.btn_using);
        // The use toggle reads stopUsing while the tag is enabled.
        assertEquals(text(R.string.stopUsing), using.getText().toString());
        using.performClick();
        // Disabling is stored at once and hides Work from the admin list, and from the drawer
        // after its refresh.
        assertEquals(Tag.TagStatus.Disable, tag("Work").getStatus());
        RecyclerView list = adminList(admin);
        assertFalse(names(list).contains("Work"));
        await(() -> !names(drawer).contains("Work"));

        // "Show disabled tags" in the admin tool menu lists it again; enabling it restores it.
        adminView(admin).findViewById(R.id.btnTool).performClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        // The popup item is fired through the menu's click listener, the way a tap on it would be
        // delivered.
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_disStopTag));
        assertTrue(names(list).contains("Work"));
        menu = contextMenu(admin, "Work");
        using = (TextView) menu.getView().findViewById(R.id.btn_using);
        assertEquals(text(R.string.startUsing), using.getText().toString());
        using.performClick();
        assertEquals(Tag.TagStatus.Inuse, tag("Work").getStatus());
        await(() -> names(drawer).contains("Work"));

        // Delete asks first (naming the child count); cancel keeps the tag, confirm removes both.
        Thing report = addThing("Write report", 3, 0, tag("Report"));
        contextMenu(admin, "Work").getView().findViewById(R.id.btn_del).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message starts with the hasChilds text filled in with the child count, 1.
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith(String.format(text(R.string.hasChilds), "1")));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(tag("Work"));
        contextMenu(admin, "Work").getView().findViewById(R.id.btn_del).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(tag("Work"));
        assertNull(tag("Report"));
        assertFalse(names(list).contains("Work"));
        // The thing survives the deletion of its only tag, with an empty tag list.
        assertTrue(ThingSys.getThing(report.getThingId(), "").getTagList().isEmpty());
        await(() -> !names(drawer).contains("Work"));
    }

    @Test
    public void mergingMovesTheThingsAndChildTagsOntoTheOtherTag() throws Exception {
        ThingListActivity main = start();
        TagAdminActivity admin = openAdmin(main);
        for (String name : new String[]{"Old", "New"}) {
            adminView(admin).findViewById(R.id.btn_add).performClick();
            saveNewTag(name);
        }
        contextMenu(admin, "Old").getView().findViewById(R.id.btn_addChlid).performClick();
        idle();
        saveNewTag("Old child");
        addThing("X", 3, 0, tag("Old"));
        addThing("Y", 3, 0, tag("Old"), tag("New"));
        addThing("Z", 3, 0);

        contextMenu(admin, "Old").getView().findViewById(R.id.btn_magre).performClick();
        DialogFragment merge = dialog(admin, "tagMargeFragment");
        // The merge dialog names the source tag, and ly_to opens the tag picker.
        assertEquals("Old", ((TextView) merge.getView().findViewById(R.id.textView_from)).getText().toString());
        merge.getView().findViewById(R.id.ly_to).performClick();
        RecyclerView choices = list(dialog(admin, "tagSelectFrag").getView());
        // Only plain tags can be picked.
        assertFalse(names(choices).contains("Today"));
        // Clicking the row's flyLevel part picks New as the target.
        row(choices, "New", R.id.flyLevel).performClick();
        idle();
        assertEquals("New", ((TextView) merge.getView().findViewById(R.id.textView_to)).getText().toString());
        merge.getView().findViewById(R.id.button_ok).performClick();
        idle();

        assertNull(tag("Old"));
        assertEquals(Arrays.asList("X", "Y"), things(tag("New")));
        // Old's child moves under New, as its full name shows.
        assertEquals("New/Old child", tag("Old child").getFullName());
        assertFalse(names(adminList(admin)).contains("Old"));
    }

    @Test
    public void systemTagsRefuseDeletionAndEditing() throws Exception {
        ThingListActivity main = start();
        TagAdminActivity admin = openAdmin(main);
        RecyclerView list = adminList(admin);
        // System tags lead the admin list in this order.
        assertEquals(Arrays.asList("All", "Inbox", "Overdue", "Today"), names(list).subList(0, 4));
        // The drawer lists "All" above the user's tags (inbox and overdue have their own places).
        assertEquals(Arrays.asList("All", "Today"), names(drawer(main)).subList(2, 4));

        // For All, Inbox and Overdue, the context menu labels the type as system and hides delete,
        // edit, merge and add child. pintView_back closes each menu before the next is opened.
        for (String name : new String[]{"All", "Inbox", "Overdue"}) {
            View menu = contextMenu(admin, name).getView();
            assertEquals(text(R.string.type) + ": " + text(R.string.systemTag), ((TextView) menu.findViewById(R.id.textView_type)).getText().toString());
            for (int button : new int[]{R.id.btn_del, R.id.btn_edit, R.id.btn_magre, R.id.btn_addChlid}) {
                assertEquals(View.GONE, menu.findViewById(button).getVisibility());
            }
            menu.findViewById(R.id.pintView_back).performClick();
        }
        // deleteTag on the All tag returns false even when called directly, without going through
        // the menu.
        assertFalse(new TagSys().deleteTag(TagSys.getTag(Tag.ALL_TAG_ID)));
        // Today is listed among the system tags but still shows a delete button.
        assertEquals(View.VISIBLE, contextMenu(admin, "Today").getView().findViewById(R.id.btn_del).getVisibility());
    }

    @Test
    public void emptyTagNameIsRefused() throws Exception {
        ThingListActivity main = start();
        TagAdminActivity admin = openAdmin(main);
        adminView(admin).findViewById(R.id.btn_add).performClick();
        TagEditActivity edit = open(TagEditActivity.class);
        ((EditText) edit.findViewById(R.id.editText_name)).setText("   ");
        // The root's child count is taken before saving and must be unchanged after the refusal.
        int tags = TagSys.getRootTag().getChilds().size();
        edit.findViewById(R.id.ly_save).performClick();
        // A name of only spaces counts as empty: the toast asks for a name and the editor stays
        // open.
        assertEquals(text(R.string.pleaseWrite) + text(R.string.name), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The floating save button stays hidden in this editor; ly_save is the one clicked.
        assertEquals(View.GONE, edit.findViewById(R.id.fab_save).getVisibility());
        assertEquals(tags, TagSys.getRootTag().getChilds().size());
    }

    @Test
    public void templatesAddFreeTagsWhileVipAndPaidOnesStayBehindTheLicence() throws Exception {
        ThingListActivity main = start();
        TagAdminActivity admin = openAdmin(main);
        adminView(admin).findViewById(R.id.btn_recommend).performClick();
        RecyclerView dir = list(dialog(admin, "tagAdminRecommendTagFragment").getView());
        // Priorities is a free template: buying adds its tags at once, with children under
        // Priorities and rules such as Low's priority range.
        row(dir, "Priorities", R.id.lyBody).performClick();
        // The template detail is the RecommandTagFragment dialog, and its price label reads free.
        View detail = dialog(admin, "RecommandTagFragment").getView();
        assertEquals(text(R.string.free), ((TextView) detail.findViewById(R.id.price)).getText().toString());
        detail.findViewById(R.id.btn_buy).performClick();
        assertEquals("Priorities/High", tag("High").getFullName());
        assertEquals("Prority=\"1~2\"", tag("Priorities/Low").getExpression());
        assertTrue(names(adminList(admin)).contains("Priorities"));

        // VIP views refuse a trial user, in the catalogue and in the drawer's template lists.
        String limit = String.format(text(R.string.limitNote), text(R.string.freeUserCommonTagLimit));
        // Progress holds VIP templates. For a trial user, buying one gives the limit toast and
        // adds no tag.
        row(dir, "Progress", R.id.lyBody).performClick();
        detail = dialog(admin, "RecommandTagFragment").getView();
        row(list(detail), "Done this week", R.id.ly_Buy).performClick();
        assertEquals(limit, ShadowToast.getTextOfLatestToast());
        assertNull(tag("Done this week"));
        detail.findViewById(R.id.pvBack).performClick();
        RecyclerView drawer = drawer(main);
        // The drawer lists the same templates under the common-tag group, reached by expanding
        // commonTag and then Progress.
        row(drawer, text(R.string.commonTag), R.id.lyMain).performClick();
        row(drawer, "Progress", R.id.lyMain).performClick();
        // Reset so that the assertion sees the drawer's toast, not the one from the catalogue.
        ShadowToast.reset();
        row(drawer, "Done this week", R.id.lyMain).performClick();
        assertEquals(limit, ShadowToast.getTextOfLatestToast());

        // A paid template goes to Google Play, which the stand-in never reaches: nothing is added.
        row(dir, "Weekly review", R.id.lyBody).performClick();
        detail = dialog(admin, "RecommandTagFragment").getView();
        // Weekly review has a price, so its button reads the buy text. The store cannot be reached
        // here, so a failure toast appears and nothing is added.
        assertEquals(text(R.string.buy), ((TextView) detail.findViewById(R.id.btn_buy)).getText().toString());
        detail.findViewById(R.id.btn_buy).performClick();
        assertEquals(text(R.string.toGooglePlayFail), ShadowToast.getTextOfLatestToast());
        assertNull(tag("Weekly review"));
    }

    /** A long press on a drawer row: the drag manager's press without a move opens the menu. */
    static TagContextMenuFragment longPress(ThingListActivity main, String name) {
        RecyclerView drawer = drawer(main);
        View item = (View) row(drawer, name, R.id.lyMain).getParent();
        // The centre of the row's container, in the drawer's coordinates.
        float x = item.getX() + item.getWidth() / 2f, y = item.getY() + item.getHeight() / 2f;
        // Frames advance the clock; the drag's scroll runnable re-posts itself on every frame.
        ShadowChoreographer.setPaused(true);
        long t = SystemClock.uptimeMillis();
        // Down, one second of held time with frames paused, then up at the same point: a long
        // press without movement, which opens the context menu instead of starting a drag.
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return (TagContextMenuFragment) dialog(main, "tagContextMenu");
    }

    @Test
    public void drawerMenuAddsTheTagToTheShortcutBarAndPinsItToTheHomeScreen() throws Exception {
        ThingListActivity main = start();
        Tag work = new Tag();
        work.setName("Work", true);
        new TagSys().addTag(work);
        await(() -> names(drawer(main)).contains("Work"));
        // btn_addTool appends Work as the last entry of the shortcut bar.
        longPress(main, "Work").getView().findViewById(R.id.btn_addTool).performClick();
        idle();
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.ly_tool_menu_parent);
        TextView last = (TextView) bar.getChildAt(bar.getChildCount() - 1);
        assertEquals("Work", last.getText().toString());
        // A second long press shows the add button disabled, because Work is already on the bar.
        assertFalse(longPress(main, "Work").getView().findViewById(R.id.btn_addTool).isEnabled());

        // The launcher grants the install permission; the pinned shortcut opens the tag's list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        // With the install permission granted, btn_addDesk pins a shortcut to the home screen.
        dialog(main, "tagContextMenu").getView().findViewById(R.id.btn_addDesk).performClick();
        idle();
        List<ShortcutInfo> pinned = main.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals("Work", pinned.get(0).getShortLabel().toString());
        // The shortcut's listParam names the tag by type and id in the form type=Tag;factor=<id>;.
        assertEquals("type=Tag;factor=" + work.getTagId() + ";", pinned.get(0).getIntent().getStringExtra("listParam"));
        assertEquals(text(R.string.addToDesk), ShadowToast.getTextOfLatestToast());
    }
}
