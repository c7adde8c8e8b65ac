/*
 * Checks tag editing, moving, merging and tag groups against a fresh database for each test. Both
 * listeners write each change event into one list as "tag <type>" or "group <type>". Each success
 * must leave exactly one event there, and a refused call must leave none. Success and refusal are
 * told apart by the result codes. It uses the tag, thing and listing helpers of ThingSysTest.
 */
package com.dranozo.sys;

import static com.dranozo.sys.ThingSysTest.addTag;
import static com.dranozo.sys.ThingSysTest.listed;
import static com.dranozo.sys.ThingSysTest.newThing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dranozo.entity.Tag;
import com.dranozo.entity.TagGroup;
import com.dranozo.entity.TagOfGroup;
import com.dranozo.entity.Thing;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The tag tree and tag groups through TagSys and TagGroupSys, with the result codes the tag and
 * group screens branch on and the change events they refresh from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TagSysTest {

    private final TagSys tagSys = new TagSys();
    private final TagGroupSys groupSys = new TagGroupSys();
    /**
     * Collects events in the order they fire; tests clear it after setup so only the call under
     * test counts.
     */
    private final List<String> events = new ArrayList<>();
    private final TagSys.TagChangeListener tagListener = new TagSys.TagChangeListener() {
        @Override
        public void onTagChanged(TagSys.TagChangeEvent event) {
            events.add("tag " + event.type);
        }
    };
    private final TagGroupSys.GroupChangeListener groupListener = new TagGroupSys.GroupChangeListener() {
        @Override
        public void onTagGroupChanged(TagGroupSys.GroupChangeEvent event) {
            events.add("group " + event.type);
        }
    };

    /**
     * The old file is deleted before opening, so each test starts from a new store. The listeners
     * are registered through static methods, so they are removed after each test.
     */
    @Before
    public void openDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        File db = new File(new File(app.getFilesDir(), "data"), "me.db");
        db.delete();
        Database.open(app, db.getPath());
        TagSys.addListener(tagListener);
        TagGroupSys.addListener(groupListener);
    }

    @After
    public void removeListeners() {
        TagSys.removeListener(tagListener);
        TagGroupSys.removeListener(groupListener);
    }

    /**
     * Exactly one event must have fired since the last clear; the list is then emptied for the
     * next step.
     */
    private void assertOneEvent(String event) {
        assertEquals(Arrays.asList(event), events);
        events.clear();
    }

    /**
     * Adds a tag under the parent, expects result 1, and returns the tag as stored.
     */
    private static Tag child(String name, Tag parent) {
        Tag tag = new Tag();
        tag.setName(name, true);
        tag.setParentId(parent.getTagId());
        assertEquals(1, new TagSys().addTag(tag));
        return TagSys.getTag(tag.getTagId());
    }

    private static List<String> names(List<Tag> tags) {
        List<String> list = new ArrayList<>();
        for (Tag t : tags) {
            list.add(t.getName());
        }
        return list;
    }

    @Test
    public void tagMovesUnderAnotherButNotUnderItsOwnChild() {
        Tag work = addTag("Work", "");
        Tag report = addTag("Report", "");
        Tag draft = child("Draft", report);
        // Adding three tags fired events, and these are dropped so only the moves are counted.
        events.clear();

        // The edit screen's parent choice.
        Tag edited = (Tag) report.clone();
        edited.setParentId(work.getTagId());
        assertEquals(1, tagSys.editTag(edited, report));
        assertOneEvent("tag edit");
        // Draft's full name follows its parent chain, so it moves along with Report.
        assertEquals("Work/Report/Draft", TagSys.getTag(draft.getTagId()).getFullName());
        assertEquals(Arrays.asList("Report"), names(TagSys.getTag(work.getTagId()).getChilds()));

        // Under its own child or grandchild: -4 from the edit screen and from a drag.
        edited = (Tag) work.clone();
        // Draft is now Work's grandchild, so Work cannot be put under it.
        edited.setParentId(draft.getTagId());
        assertEquals(-4, tagSys.editTag(edited, TagSys.getTag(work.getTagId())));
        assertEquals(-4, tagSys.moveTag(TagSys.getTag(work.getTagId()), TagSys.getTag(draft.getTagId()), false));
        assertEquals(Arrays.asList(), events);
        // After both refusals Work is still at the root, parent "0", and no event fired.
        assertEquals("0", TagSys.getTag(work.getTagId()).getParentId());

        // Dragged beside a tag of another level: it takes that parent and that place.
        assertEquals(1, tagSys.moveTag(TagSys.getTag(draft.getTagId()), TagSys.getTag(work.getTagId()), false));
        assertOneEvent("tag sort");
        List<String> top = names(TagSys.getRootTag().getChilds());
        // Draft now sits at the root just before Work, and its full name is only "Draft".
        assertEquals(top.indexOf("Work") - 1, top.indexOf("Draft"));
        assertEquals("Draft", TagSys.getTag(draft.getTagId()).getFullName());
    }

    @Test
    public void siblingWithTheSameNameIsRefused() {
        Tag work = addTag("Work", "");
        Tag report = child("Report", work);
        Tag loose = addTag("Report", "");
        events.clear();

        Tag same = new Tag();
        same.setName("work", true);
        assertEquals(-2, tagSys.addTag(same));
        // The move is refused with -2, and Work keeps a single child named Report.
        assertEquals(-2, tagSys.moveTag(loose, report, true));
        Tag renamed = (Tag) loose.clone();
        renamed.setName("WORK", true);
        assertEquals(-2, tagSys.editTag(renamed, loose));
        assertEquals(Arrays.asList(), events);
        assertEquals(Arrays.asList("Report"), names(TagSys.getTag(work.getTagId()).getChilds()));
        assertEquals("Report", TagSys.getTag(loose.getTagId()).getName());
    }

    @Test
    public void mergedTagHandsItsThingsChildTagsAndGroupPlacesOn() throws Exception {
        // Old has a child, two things (one also tagged New) and a place in a group, so each part
        // of a merge is checked.
        Tag old = addTag("Old", "");
        Tag oldChild = child("Old child", old);
        Tag target = addTag("New", "");
        ThingSys things = new ThingSys();
        Thing x = newThing("X", null, old);
        things.addThing(x);
        things.addThing(newThing("Y", null, old, target));
        TagGroup group = new TagGroup();
        group.setName("Focus");
        groupSys.addTagGroup(group, false);
        groupSys.addTagOfGroup(group.getGroupId(), new TagOfGroup(old.getTagId(), 0), false);
        events.clear();

        // Merging into its own child gives -4; merging into the "today" tag gives -2; neither
        // fires an event.
        assertEquals(-4, tagSys.mergeTag(old, oldChild));
        assertEquals(-2, tagSys.mergeTag(old, TagSys.getTag("today")));
        assertEquals(Arrays.asList(), events);

        assertEquals(1, tagSys.mergeTag(old, target));
        // The event type is spelled "marge" as the code emits it.
        assertOneEvent("tag marge");
        assertNull(TagSys.getTag(old.getTagId()));
        // Y had both tags before and is still listed once.
        assertEquals(Arrays.asList("X", "Y"), listed(TagSys.getTag(target.getTagId()), Thing.ThingStatus.Todo));
        // X's tag list now holds New in place of Old.
        assertEquals(Arrays.asList("New"), names(ThingSys.getThing(x.getThingId(), "").getTagList()));
        assertEquals("New/Old child", TagSys.getTag(oldChild.getTagId()).getFullName());
        // The group's place that held Old now holds New.
        assertEquals(target.getTagId(), TagGroupSys.getTagsOfGroup(group.getGroupId()).get(0).getTagId());
    }

    @Test
    public void groupWithTwoTagsListsTheirThings() throws Exception {
        Tag work = addTag("Work", "");
        Tag home = addTag("Home", "");
        ThingSys things = new ThingSys();
        things.addThing(newThing("Report", null, work));
        things.addThing(newThing("Garden", null, home));
        things.addThing(newThing("Untagged", null));
        events.clear();

        TagGroup group = new TagGroup();
        group.setName("Focus");
        assertTrue(groupSys.addTagGroup(group, false));
        assertOneEvent("group add");
        assertEquals(1, groupSys.addTagOfGroup(group.getGroupId(), new TagOfGroup(work.getTagId(), 0), false));
        assertOneEvent("group tagOfGroupAdd");
        assertEquals(1, groupSys.addTagOfGroup(group.getGroupId(), new TagOfGroup(home.getTagId(), 0), false));
        assertOneEvent("group tagOfGroupAdd");
        assertEquals(-2, groupSys.addTagOfGroup(group.getGroupId(), new TagOfGroup(work.getTagId(), 0), false));
        assertEquals(-3, groupSys.addTagOfGroup("no such group", new TagOfGroup(work.getTagId(), 0), false));
        assertEquals(Arrays.asList(), events);

        // As the group list loads it: each tag of the group in its order, with the tag's things.
        assertEquals(Arrays.asList("Work: [Report]", "Home: [Garden]"), groupList(group));
        // Moving Home to place 0 puts it before Work.
        groupSys.moveTagOfGroup(group.getGroupId(), groupSys.getTagOfGroup(group.getGroupId(), home.getTagId()), 0);
        assertOneEvent("group tagOfGroupSort");
        assertEquals(Arrays.asList("Home: [Garden]", "Work: [Report]"), groupList(group));

        // A deleted tag leaves the group; a deleted group leaves the tags.
        assertTrue(tagSys.deleteTag(home));
        assertOneEvent("tag del");
        assertEquals(Arrays.asList("Work: [Report]"), groupList(group));
        assertTrue(groupSys.delete(group));
        assertOneEvent("group del");
        assertEquals(Arrays.asList(), groupList(group));
        // The tag read back after the group is deleted equals the one added.
        assertEquals(work, TagSys.getTag(work.getTagId()));
    }

    /**
     * Lists the group's tags in stored order, each with the titles of its open things, for example
     * "Work: [Report]".
     */
    private static List<String> groupList(TagGroup group) throws Exception {
        List<String> list = new ArrayList<>();
        for (TagOfGroup t : TagGroupSys.getTagsOfGroup(group.getGroupId())) {
            Tag tag = TagSys.getTag(t.getTagId());
            list.add(tag.getName() + ": " + listed(tag, Thing.ThingStatus.Todo));
        }
        return list;
    }
}
