/*
 * Robolectric tests that drive the phone app's tag screens through real clicks, then check both
 * what TagSys stored and what the lists show. Each test starts the main list activity and seeds
 * things before opening the tag editor, the advanced search dialog or the tag group admin. The
 * statically imported helpers start activities, find dialogs and rows by text, settle the main
 * looper, and poll. List refreshes are not immediate, so list checks go through await rather than
 * being read once. The DialogTabHost shadow is enabled only for the full-mode test.
 */
package com.dranozo.android.phone.tag;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.taggroup.TagGroupAdminActivity;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.android.phone.thinglist.ThingListOneActivity;
import com.dranozo.entity.Tag;
import com.dranozo.sys.TagSys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dranozo.android.phone.tag.TagAdminTest.*;
import static org.junit.Assert.*;

/**
 * Tags that list things by a rule: an expression tag built in the tag editor, a search saved as a
 * tag, and a tag group; each opened from the drawer lists exactly its things in the main list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class TagExpressTest {

    /** Things by priority and plan day (1 today, 2 tomorrow, 0 none). */
    private static void addThings() {
        // The second argument is the priority and the third the plan day. For the range 4~5 used
        // below, P5 tomorrow and P5 undated pass on priority alone, while P3 today fails on
        // priority.
        addThing("P5 today", 5, 1);
        addThing("P4 today", 4, 1);
        addThing("P3 today", 3, 1);
        addThing("P5 tomorrow", 5, 2);
        addThing("P5 undated", 5, 0);
    }

    /** The titles the main list shows, sorted. */
    private static List<String> shown(ThingListActivity main) {
        // Rows whose title view is empty are dropped so only thing titles are compared, and the
        // sort keeps each check independent of list order.
        List<String> titles = names(list(main.findViewById(R.id.main_content)), R.id.txtTitle);
        titles.removeAll(Collections.singleton(""));
        Collections.sort(titles);
        return titles;
    }

    /** Opens a drawer row once the drawer's refresh shows it. */
    private static void openFromDrawer(ThingListActivity main, final String name) throws Exception {
        final RecyclerView drawer = drawer(main);
        // The row name must appear before it can be clicked, so this polls the drawer's names
        // until the refreshed list includes it.
        await(() -> names(drawer).contains(name));
        row(drawer, name, R.id.lyMain).performClick();
    }

    @Test
    public void expressionTagBuiltInTheEditorListsExactlyTheMatchingThings() throws Exception {
        final ThingListActivity main = start();
        addThings();
        TagAdminActivity admin = openAdmin(main);
        adminView(admin).findViewById(R.id.btn_add).performClick();
        TagEditActivity edit = open(TagEditActivity.class);
        // The term layout stays hidden until the term radio button is chosen.
        assertEquals(View.GONE, edit.findViewById(R.id.ly_multiterm).getVisibility());
        edit.findViewById(R.id.rbtnTerm).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ly_multiterm).getVisibility());

        // Simple mode: the tag "Today", and level 4 to 5.
        edit.findViewById(R.id.ly_tagSimple1).performClick();
        // Clicking the first simple slot opens a tag picker dialog, and the tag is chosen by
        // clicking its row's flyLevel view.
        RecyclerView choices = list(dialog(edit, "TagSelectOneFragment").getView());
        row(choices, "Today", R.id.flyLevel).performClick();
        idle();
        assertEquals("Today", ((TextView) edit.findViewById(R.id.tv_tag1)).getText().toString());
        ((Spinner) edit.findViewById(R.id.sp_level)).setSelection(10);
        idle();
        ((EditText) edit.findViewById(R.id.editText_name)).setText("Urgent today");
        edit.findViewById(R.id.ly_save).performClick();
        assertTrue(edit.isFinishing());
        Tag tag = TagSys.getTagByName("Urgent today");
        // The simple-mode choices are joined with " and ", with the tag term before the level
        // term.
        assertEquals("TagId=\"today\" and Prority=\"4~5\"", tag.getExpression());
        assertEquals(Tag.TagType.Multiterm, tag.getTagType());

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        openFromDrawer(main, "Urgent today");
        // The count is 2 because P5 today and P4 today are the only things that carry Today and
        // have a priority of 4 or 5.
        assertEquals("2", ((TextView) row(drawer(main), "Urgent today", R.id.txtChildSum)).getText().toString());
        await(() -> shown(main).equals(Arrays.asList("P4 today", "P5 today")));
        // Opening a tag from the drawer also closes the drawer.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // The editor reopens the tag with its terms in full mode.
        View menu = contextMenu(admin, "Urgent today").getView();
        // The admin context menu's type line ends with the stored expression.
        assertTrue(((TextView) menu.findViewById(R.id.textView_type)).getText().toString().endsWith(tag.getExpression()));
        menu.findViewById(R.id.btn_edit).performClick();
        idle();
        edit = open(TagEditActivity.class);
        // (Robolectric reports a spinner's first selection at once, so only the terms are read.)
        ViewGroup flow = (ViewGroup) edit.findViewById(R.id.flowLayout);
        // Terms and operators sit in the flow layout alternately, so two terms give three
        // children, with the operator at index 1.
        assertEquals(3, flow.getChildCount());
        assertEquals("TagId=\"today\"", ((TagExpItemView) flow.getChildAt(0)).getExpress());
        assertEquals("Prority=\"4~5\"", ((TagExpItemView) flow.getChildAt(2)).getExpress());
    }

    @Test
    public void searchSavedAsTagShowsInTheTree() throws Exception {
        final ThingListActivity main = start();
        addThings();
        more(main).getView().findViewById(R.id.toolMenu_search).performClick();
        DialogFragment search = dialog(main, "searchAdv");
        View view = search.getView();

        // Nothing chosen: nothing to search or save.
        view.findViewById(R.id.ly_save).performClick();
        // With no term chosen, saving only shows the empty-expression toast, and next() returning
        // null shows that no screen was opened.
        assertEquals(text(R.string.expressIsNull), ShadowToast.getTextOfLatestToast());
        assertNull(next());

        ((Spinner) view.findViewById(R.id.sp_level)).setSelection(10);
        view.findViewById(R.id.ly_search).performClick();
        // Unlike the tag in the first test, the search has no Today term, so all four things with
        // priority 4 or 5 match whatever their day.
        await(() -> shown(main).equals(Arrays.asList("P4 today", "P5 today", "P5 tomorrow", "P5 undated")));

        view.findViewById(R.id.ly_save).performClick();
        idle();
        TagEditActivity edit = open(TagEditActivity.class);
        // Saving a search opens the editor already in term mode, with the search's expression
        // filled in.
        assertTrue(((android.widget.RadioButton) edit.findViewById(R.id.rbtnTerm)).isChecked());
        assertEquals("Prority=\"4~5\"", ((EditText) edit.findViewById(R.id.editText_express)).getText().toString());
        ((EditText) edit.findViewById(R.id.editText_name)).setText("Important");
        edit.findViewById(R.id.ly_save).performClick();
        assertTrue(edit.isFinishing());

        openFromDrawer(main, "Important");
        // The tag keeps exactly the searched expression and becomes reachable from the drawer once
        // it is saved.
        assertEquals("Prority=\"4~5\"", TagSys.getTagByName("Important").getExpression());
    }

    @Test
    public void groupOfTwoTagsListsTheirThings() throws Exception {
        final ThingListActivity main = start();
        // These tags are added through TagSys directly rather than through the editor, so the
        // group test depends only on plain tags.
        Tag work = new Tag();
        work.setName("Work", true);
        new TagSys().addTag(work);
        Tag home = new Tag();
        home.setName("Home", true);
        new TagSys().addTag(home);
        // This overload attaches the given tag, while Untagged gets none and must not appear in
        // any group count.
        addThing("Report", 3, 0, work);
        addThing("Garden", 3, 0, home);
        addThing("Untagged", 3, 0);

        more(main).getView().findViewById(R.id.toolMenu_group).performClick();
        idle();
        TagGroupAdminActivity groups = open(TagGroupAdminActivity.class);
        Fragment admin = groups.getSupportFragmentManager().findFragmentByTag("TagGroupFragment");
        RecyclerView tiles = list(admin.getView());
        // Tiles are matched on their text1 label and clicked on their container, and the add tile
        // is found by its string resource.
        row(tiles, text(R.string.add), android.R.id.text1, R.id.container).performClick();
        DialogFragment edit = dialog(groups, "TagGroupEditFragment");
        ((EditText) edit.getView().findViewById(R.id.txt_name)).setText("Focus");
        edit.getView().findViewById(R.id.btn_ok).performClick();
        idle();

        // Clicking an existing group's tile reopens the edit dialog, this time for its members.
        row(tiles, "Focus", android.R.id.text1, R.id.container).performClick();
        edit = dialog(groups, "TagGroupEditFragment");
        RecyclerView members = list(edit.getView());
        for (String name : new String[]{"Work", "Home"}) {
            // Each member is added through the add row followed by the tag picker, and the add row
            // stays last, as the assertion below checks.
            row(members, text(R.string.add), android.R.id.text1, R.id.container).performClick();
            row(list(dialog(groups, "TagSelectOneFragment").getView()), name, R.id.flyLevel).performClick();
            idle();
        }
        assertEquals(Arrays.asList("Work", "Home", text(R.string.add)), names(members, android.R.id.text1));
        edit.getView().findViewById(R.id.btn_ok).performClick();
        // A long press shows the groups' delete buttons.
        row(tiles, "Focus", android.R.id.text1, R.id.container).performLongClick();
        // The delete view on a tile shows only after a long press.
        assertEquals(View.VISIBLE, row(tiles, "Focus", android.R.id.text1, R.id.pvDel).getVisibility());

        // The group entry in the drawer must be opened before the group itself appears there.
        openFromDrawer(main, text(R.string.tagGroup));
        openFromDrawer(main, "Focus");
        // The group list shows each tag with the count of its things; a tag opens its things.
        final RecyclerView list = list(main.findViewById(R.id.main_content));
        // Each tag row is labelled with its thing count, which is 1 here because Report and Garden
        // are the only tagged things. The list ends with an add-tag row.
        await(() -> names(list, android.R.id.text1).equals(Arrays.asList("Work 1", "Home 1", text(R.string.addTag))));
        row(list, "Home 1", android.R.id.text1, R.id.container).performClick();
        ThingListOneActivity one = open(ThingListOneActivity.class);
        final RecyclerView things = list(one.getWindow().getDecorView());
        // A tag opened from a group shows only its own things in a separate activity.
        await(() -> names(things, R.id.txtTitle).equals(Arrays.asList("Garden")));
    }

    /** Robolectric's TabHost shadow looks for the tab row among an activity's views only. */
    @Implements(TabHost.class)
    public static class DialogTabHost extends ShadowTabHost {
        /**
         * The field holds the TabHost instance this shadow stands for, so the override can search
         * that host's own views.
         */
        @RealObject
        private TabHost host;

        @Implementation
        protected TabWidget getTabWidget() {
            // The tab row is looked up under the host itself, which finds it even when the TabHost
            // sits inside a dialog rather than an activity's views.
            return (TabWidget) host.findViewById(android.R.id.tabs);
        }
    }

    @Test
    @Config(shadows = DialogTabHost.class)
    public void fullModeTermsComeFromTheTermDialogs() throws Exception {
        final ThingListActivity main = start();
        addThings();
        TagAdminActivity admin = openAdmin(main);
        adminView(admin).findViewById(R.id.btn_add).performClick();
        TagEditActivity edit = open(TagEditActivity.class);
        edit.findViewById(R.id.rbtnTerm).performClick();
        edit.findViewById(R.id.chk_type).performClick();
        EditText express = (EditText) edit.findViewById(R.id.editText_express);
        // The two arrays are read in step: each term button opens the dialog whose tag has the
        // same index.
        int[] terms = {R.id.tag_term_level, R.id.tag_term_inTime, R.id.tag_term_title, R.id.tag_term_tag};
        String[] dialogs = {"TagLevelFragment", "TagTimeFrameSetFragment", "TagTextSetFragment", "TagSelectOneFragment"};
        for (int i = 0; i < terms.length; i++) {
            edit.findViewById(R.id.btn_addExpress).performClick();
            dialog(edit, "TagTermSelectFragment").getView().findViewById(terms[i]).performClick();
            View value = dialog(edit, dialogs[i]).getView();
            // The tag term is chosen from a list row, with no OK button, so the rest of the loop
            // body is skipped.
            if (terms[i] == R.id.tag_term_tag) {
                row(list(value), "Today", R.id.flyLevel).performClick();
                continue;
            }
            if (terms[i] == R.id.tag_term_title) ((EditText) value.findViewById(R.id.editText_body)).setText("today");
            value.findViewById(R.id.button_ok).performClick();
            // A time frame takes two times: the dialog opens again for the end (as given, 0 days).
            if (terms[i] == R.id.tag_term_inTime) dialog(edit, dialogs[i]).getView().findViewById(R.id.button_ok).performClick();
            idle();
        }
        // The level and time dialogs are accepted unchanged, and the terms appear in the order
        // added, joined with " and ".
        assertEquals("Prority=\"3~5\" and InTime=\"-3day~0day\" and Title=\"today\" and TagId=\"today\"", express.getText().toString());

        // A term's delete icon takes it out with its operator.
        ViewGroup flow = (ViewGroup) edit.findViewById(R.id.flowLayout);
        // Terms sit at even indices and operators at odd ones, so child 4 is the third term, the
        // Title term.
        flow.getChildAt(4).findViewById(R.id.pv_del).performClick();
        assertEquals("Prority=\"3~5\" and InTime=\"-3day~0day\" and TagId=\"today\"", express.getText().toString());
        ((EditText) edit.findViewById(R.id.editText_name)).setText("Recent");
        edit.findViewById(R.id.ly_save).performClick();
        // Only the three things planned today pass all of the remaining terms; P5 tomorrow and P5
        // undated each fail at least one of them.
        assertEquals(Arrays.asList("P3 today", "P4 today", "P5 today"), things(TagSys.getTagByName("Recent")));
    }
}
