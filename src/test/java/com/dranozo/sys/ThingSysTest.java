/*
 * Checks ThingSys on a fresh store for each test: tag listing, completion with children and
 * repeats, the recycle bin, counts, change events and refused writes. Things are built with
 * newThing and stored with add, which also reads them back. Listings go through ExpressParser as
 * the list screens use it. The listener records every event type, so a test can demand exactly one
 * per write.
 */
package com.dranozo.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dranozo.entity.Alarm;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.utils.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Things through ThingSys, on a database opened the way the app opens it (data path + account +
 * ".db"), which starts with the first-run rows: the time tags and four untagged things.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThingSysTest {

    private final ThingSys sys = new ThingSys();
    private final List<ThingSys.ThingChangeType> events = new ArrayList<>();
    /**
     * Keeps only the event type, in firing order.
     */
    private final ThingSys.ThingChangeListener listener = new ThingSys.ThingChangeListener() {
        @Override
        public void onThingChanged(ThingSys.ThingChangeEvent event) {
            events.add(event.type);
        }
    };
    private File dataDir;

    /**
     * me.db and other.db are deleted first, so each test sees only the first-run rows and no other
     * account's file.
     */
    @Before
    public void openDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        dataDir = new File(app.getFilesDir(), "data");
        new File(dataDir, "me.db").delete();
        new File(dataDir, "other.db").delete();
        Database.open(app, dataDir.getPath() + "/me.db");
        ThingSys.addListener(listener);
    }

    @After
    public void removeListener() {
        ThingSys.removeListener(listener);
    }

    /**
     * Parses a date-time such as "2024-01-01T09:00:00" with the app's own parser.
     */
    static Calendar at(String text) {
        return DateTime.parse(text);
    }

    /**
     * Today at the given hour with minutes, seconds and milliseconds at zero, so two calls with
     * the same hour give equal times.
     */
    static Calendar todayAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * An empty expression makes a plain tag; a non-empty one selects things by its rule. A
     * successful add returns 1.
     */
    static Tag addTag(String name, String expression) {
        Tag tag = new Tag();
        tag.setName(name, true);
        tag.setExpression(expression);
        assertEquals(1, new TagSys().addTag(tag));
        return TagSys.getTag(tag.getTagId());
    }

    /**
     * The tags are copied into an ArrayList, because Arrays.asList gives a fixed-size list. A null
     * start leaves the thing without a time.
     */
    static Thing newThing(String title, Calendar start, Tag... tags) {
        Thing t = new Thing();
        t.setTitle(title);
        t.setDtStart(start);
        t.setTagList(new ArrayList<>(Arrays.asList(tags)));
        return t;
    }

    /**
     * addThing returns 0 on success, unlike addTag's 1. The stored copy is returned.
     */
    private Thing add(Thing t) {
        assertEquals(0, sys.addThing(t));
        return ThingSys.getThing(t.getThingId(), t.getRecurId());
    }

    /** The titles a tag's thing list shows, as the list screens load it. */
    static List<String> listed(Tag tag, Thing.ThingStatus status) throws Exception {
        // Parses the tag with ExpressParser into an empty list for the given status, then returns
        // the titles sorted.
        return titles(new ExpressParser(tag).parse(status, new ArrayList<Thing>()));
    }

    static List<String> titles(List<Thing> things) {
        List<String> list = new ArrayList<>();
        for (Thing t : things) {
            list.add(t.getTitle());
        }
        // Sorting makes the comparison independent of storage order.
        Collections.sort(list);
        return list;
    }

    private void assertOneEvent(ThingSys.ThingChangeType type) {
        assertEquals(Collections.singletonList(type), events);
        events.clear();
    }

    @Test
    public void thingWithTwoTagsIsListedByEachTagAndByExpressionTags() throws Exception {
        Tag work = addTag("Work", "");
        Tag home = addTag("Home", "");
        // Matches things that have Work's id and are also under "today".
        Tag workToday = addTag("Work today", "TagId=\"" + work.getTagId() + "\" and TagId=\"today\"");
        // "Prority" is written as the expression syntax takes it, with range 4~5.
        Tag level45 = addTag("Level 4-5", "Prority=\"4~5\"");

        Thing report = newThing("Report", todayAt(10), work, home);
        report.setPriority(5);
        add(report);
        Calendar tomorrow = todayAt(10);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        add(newThing("Plan", tomorrow, work));
        add(newThing("Loose", null));

        assertEquals(2, ThingSys.getThing(report.getThingId(), "").getTagList().size());
        assertEquals(Arrays.asList("Plan", "Report"), listed(work, Thing.ThingStatus.Todo));
        assertEquals(Arrays.asList("Report"), listed(home, Thing.ThingStatus.Todo));
        // Report was not tagged "today" by hand, yet its start today puts it in this list. Plan,
        // starting tomorrow, is left out.
        assertEquals(Arrays.asList("Report"), listed(workToday, Thing.ThingStatus.Todo));
        // Only Report has priority 5; Plan and Loose keep their defaults and are left out.
        assertEquals(Arrays.asList("Report"), listed(level45, Thing.ThingStatus.Todo));
    }

    @Test
    public void completedRecycledRestoredAndDeletedForEver() throws Exception {
        Tag work = addTag("Work", "");
        Thing a = add(newThing("A", null, work));
        Thing b = add(newThing("B", null, work));
        Thing b1 = newThing("B1", null);
        // B1 is a child of B, which drives the cascades below.
        b1.setParentId(b.getThingId());
        add(b1);

        // Finishing B finishes the open thing below it too; both leave the open lists.
        sys.setCompleted(Collections.singletonList(b), true);
        assertEquals(Arrays.asList("A"), listed(work, Thing.ThingStatus.Todo));
        assertEquals(Arrays.asList("B"), listed(work, Thing.ThingStatus.Finish));
        assertFalse(titles(sys.searchThings("", Thing.ThingStatus.Todo)).contains("B1"));
        // B1 is finished too, with a finish time set.
        assertNotNull(ThingSys.getThing(b1.getThingId(), "").getDtFinish());

        // Recycling B takes B1 with it; restoring B brings both back.
        sys.toRecycle(Collections.singletonList(b), Thing.DoRange.One);
        // Recycling one thing takes its child along, so the bin holds two.
        assertEquals(Arrays.asList("B", "B1"), titles(sys.getRecycleThings()));
        assertEquals(Arrays.asList(), listed(work, Thing.ThingStatus.Finish));
        sys.restoreThings(Collections.singletonList(b));
        assertEquals(Arrays.asList(), titles(sys.getRecycleThings()));
        // B1 is still B's child after the restore.
        assertEquals(Arrays.asList("B1"), titles(ThingSys.getChildThings(b.getThingId(), "", Thing.ThingStatus.All)));

        // Deleted for ever: the row and its tag links are gone.
        int stored = ThingSys.getThingCount(2);
        sys.deleteThings(Collections.singletonList(a));
        assertNull(ThingSys.getThing(a.getThingId(), ""));
        assertEquals(stored - 1, ThingSys.getThingCount(2));
        // No tag link rows are left for A.
        assertEquals(0, Database.count("SELECT COUNT(*) FROM [tbTagThing] WHERE [ThingId]=?", a.getThingId()));

        // Clearing the bin deletes what is in it, with the thing below it.
        sys.toRecycle(Collections.singletonList(b), Thing.DoRange.One);
        assertTrue(sys.clearRecycle());
        assertEquals(Arrays.asList(), titles(sys.getRecycleThings()));
        assertNull(ThingSys.getThing(b.getThingId(), ""));
        assertNull(ThingSys.getThing(b1.getThingId(), ""));
        // A, B and B1 are now gone, so the count is three below the earlier one.
        assertEquals(stored - 3, ThingSys.getThingCount(2));
    }

    @Test
    public void finishingARepeatingThingAddsItsNextOccurrence() throws Exception {
        Tag work = addTag("Work", "");
        // Every second week, an hour long.
        Thing gym = newThing("Gym", at("2024-01-01T09:00:00"), work);
        gym.setDtEnd(at("2024-01-01T10:00:00"));
        gym.setRecurRuleStr("FREQ=WEEKLY;INTERVAL=2");
        add(gym);
        // The recur id is the occurrence's start date as yyyyMMdd.
        assertEquals("20240101", gym.getRecurId());
        sys.setCompleted(Collections.singletonList(gym), true);
        // Each occurrence shares the thing id and is fetched by its own recur id: two weeks after
        // January 1 is January 15.
        Thing next = ThingSys.getThing(gym.getThingId(), "20240115");
        assertNotNull(next);
        assertEquals(Thing.ThingStatus.Todo, next.getStatus());
        assertEquals("2024-01-15T09:00:00", DateTime.format(next.getDtStart()));
        assertEquals("2024-01-15T10:00:00", DateTime.format(next.getDtEnd()));
        // The finished occurrence leaves the open list, and the new one keeps the tag, so Gym is
        // listed once.
        assertEquals(Arrays.asList("Gym"), listed(work, Thing.ThingStatus.Todo));

        // Mondays and Fridays, three times: Mon 1st, Fri 5th, Mon 8th, then the series ends.
        Thing swim = newThing("Swim", at("2024-01-01T07:00:00"));
        swim.setRecurRuleStr("FREQ=WEEKLY;BYDAY=MO,FR;COUNT=3");
        add(swim);
        sys.setCompleted(Collections.singletonList(swim), true);
        Thing second = ThingSys.getThing(swim.getThingId(), "20240105");
        assertEquals("2024-01-05T07:00:00", DateTime.format(second.getDtStart()));
        sys.setCompleted(Collections.singletonList(second), true);
        Thing third = ThingSys.getThing(swim.getThingId(), "20240108");
        assertEquals("2024-01-08T07:00:00", DateTime.format(third.getDtStart()));
        sys.setCompleted(Collections.singletonList(third), true);
        // After the third of COUNT=3 is finished, no open Swim remains.
        assertFalse(titles(sys.searchThings("", Thing.ThingStatus.Todo)).contains("Swim"));

        // Monthly from the 31st: a short month takes its last day, and the month after the 31st.
        Thing rent = newThing("Rent", at("2024-01-31T08:00:00"));
        rent.setRecurRuleStr("FREQ=MONTHLY");
        add(rent);
        sys.setCompleted(Collections.singletonList(rent), true);
        Thing february = ThingSys.getThing(rent.getThingId(), "20240229");
        // 2024 is a leap year, so February's last day is the 29th.
        assertEquals("2024-02-29T08:00:00", DateTime.format(february.getDtStart()));
        sys.setCompleted(Collections.singletonList(february), true);
        // The next date is taken from the 31st, not from February 29, so March gives the 31st.
        assertEquals("2024-03-31T08:00:00", DateTime.format(ThingSys.getThing(rent.getThingId(), "20240331").getDtStart()));
    }

    @Test
    public void freeUserCountsCountWhatTheLimitsCount() {
        Calendar periodStart = DateTime.getDayStart(Calendar.getInstance());
        // The first-run things are older than any period.
        assertEquals(4, ThingSys.getThingCount(2));
        assertEquals(0, sys.getThingCountSince(periodStart));
        // With no period start, the result is negative.
        assertTrue(sys.getThingCountSince(null) < 0);

        Thing plain = add(newThing("Plain", null));
        Thing daily = newThing("Daily", todayAt(8));
        daily.setRecurRuleStr("FREQ=DAILY");
        add(daily);
        Thing goal = newThing("Goal", null);
        goal.setIsOutline(true);
        add(goal);
        // A series counts once, however many occurrences it has; recycled and finished things count.
        sys.setCompleted(Collections.singletonList(daily), true);
        sys.toRecycle(Collections.singletonList(plain), Thing.DoRange.One);
        sys.setCompleted(Collections.singletonList(goal), true);
        // 4 + 3 = 7, so finishing Daily adds no count for its next occurrence.
        assertEquals(7, ThingSys.getThingCount(2));
        // Plain, Daily and Goal count, even though Plain is recycled and the other two are
        // finished.
        assertEquals(3, sys.getThingCountSince(periodStart));
        // Goal counts as a goal because it is set as an outline.
        assertEquals(1, sys.getGoalCount(Thing.ThingStatus.All));
        // Only deleting for ever gives a place back.
        sys.deleteThings(Arrays.asList(plain, goal));
        assertEquals(5, ThingSys.getThingCount(2));
        // Only Daily is left from this period.
        assertEquals(1, sys.getThingCountSince(periodStart));
        assertEquals(0, sys.getGoalCount(Thing.ThingStatus.All));

        // Another account's count is read from its own file; none for an account without one.
        assertTrue(sys.getUserThingCountSince("other", periodStart) < 0);
        Database.open(RuntimeEnvironment.getApplication(), dataDir.getPath() + "/other.db");
        add(newThing("Elsewhere", null));
        add(newThing("Elsewhere too", null));
        // Switching back to me.db keeps the other account's two things out of this count.
        Database.open(RuntimeEnvironment.getApplication(), dataDir.getPath() + "/me.db");
        assertEquals(2, sys.getUserThingCountSince("other", periodStart));
        assertEquals(1, sys.getThingCountSince(periodStart));
    }

    @Test
    public void eachWriteFiresOneEvent() {
        Tag work = addTag("Work", "");
        Thing a = add(newThing("A", todayAt(9)));
        assertOneEvent(ThingSys.ThingChangeType.add);
        Thing b = add(newThing("B", null));
        events.clear();
        List<Thing> one = Collections.singletonList(a);

        Thing edited = (Thing) a.clone();
        edited.setTitle("A2");
        // updateThing returns 0 on success.
        assertEquals(0, sys.updateThing(a, edited, Thing.DoRange.One));
        assertOneEvent(ThingSys.ThingChangeType.edit);
        sys.setTags(one, Collections.singletonList(work));
        assertOneEvent(ThingSys.ThingChangeType.setTag);
        sys.setLevel(one, 3);
        assertOneEvent(ThingSys.ThingChangeType.setLev);
        sys.setTime(one, todayAt(9), todayAt(10));
        assertOneEvent(ThingSys.ThingChangeType.setTime);
        // The alarm is set from one encoded string and reports true.
        assertTrue(sys.setAlarm(one, "1#TRIGGER:-PT15M"));
        assertOneEvent(ThingSys.ThingChangeType.setAlarm);
        sys.setCollect(one, true);
        assertOneEvent(ThingSys.ThingChangeType.setCollect);
        assertTrue(sys.setParent(one, b.getThingId(), ""));
        assertOneEvent(ThingSys.ThingChangeType.setParent);
        sys.setCompleted(one, true);
        assertOneEvent(ThingSys.ThingChangeType.setCompleted);
        sys.toRecycle(one, Thing.DoRange.One);
        assertOneEvent(ThingSys.ThingChangeType.toRecycle);
        sys.restoreThings(one);
        assertOneEvent(ThingSys.ThingChangeType.restoreRecycle);
        sys.deleteThings(one);
        assertOneEvent(ThingSys.ThingChangeType.clearAll);
        // Merging B returns 0 and fires add.
        assertEquals(0, sys.mergeThings(Collections.singletonList(b), newThing("Merged", null)));
        assertOneEvent(ThingSys.ThingChangeType.add);
        assertTrue(sys.clearRecycle());
        assertOneEvent(ThingSys.ThingChangeType.clearAll);

        // A repeating thing finished: its next occurrence comes with the same single event.
        Thing daily = newThing("Daily", todayAt(8));
        daily.setRecurRuleStr("FREQ=DAILY");
        add(daily);
        events.clear();
        sys.setCompleted(Collections.singletonList(daily), true);
        // The next occurrence does not fire an event of its own.
        assertOneEvent(ThingSys.ThingChangeType.setCompleted);
    }

    @Test
    public void refusedWritesReturnTheCodesCallersShowAndChangeNothing() {
        Thing parent = add(newThing("Parent", null));
        Thing child = newThing("Child", null);
        child.setParentId(parent.getThingId());
        add(child);
        events.clear();
        int stored = ThingSys.getThingCount(2);

        Thing late = newThing("Late", todayAt(10));
        late.setDtEnd(todayAt(9));
        // The end, 9:00, comes before the start, 10:00.
        assertEquals(-6, sys.addThing(late));
        Thing recurNoStart = newThing("Recur", null);
        recurNoStart.setRecurRuleStr("FREQ=DAILY");
        // A repeating thing needs a start.
        assertEquals(-7, sys.addThing(recurNoStart));
        Thing relativeNoStart = newThing("Relative", null);
        relativeNoStart.setAlarmList(new ArrayList<>(Arrays.asList(new Alarm("TRIGGER:-PT15M", Alarm.AlarmAction.AudioShort))));
        // A relative trigger has no start to count from.
        assertEquals(-8, sys.addThing(relativeNoStart));
        Thing recurValue = newThing("Recur value", todayAt(9));
        recurValue.setRecurRuleStr("FREQ=DAILY");
        recurValue.setAlarmList(new ArrayList<>(Arrays.asList(new Alarm("TRIGGER;VALUE=DATE-TIME:20300101T080000", Alarm.AlarmAction.AudioShort))));
        // A repeating thing is refused an alarm given as a fixed date-time.
        assertEquals(-9, sys.addThing(recurValue));

        // A thing cannot go below its own child.
        Thing underChild = (Thing) parent.clone();
        underChild.setParentId(child.getThingId());
        assertEquals(-21, sys.updateThing(parent, underChild, Thing.DoRange.One));
        // setParent reports the same refusal as false, and moveThing as -4.
        assertFalse(sys.setParent(Collections.singletonList(parent), child.getThingId(), ""));
        assertEquals(-4, sys.moveThing(parent, ThingSys.getThing(child.getThingId(), ""), false));

        assertEquals(Arrays.asList(), events);
        assertEquals(stored, ThingSys.getThingCount(2));
        // A thing at the top has an empty parent id, not "0" as a top-level tag has.
        assertEquals("", ThingSys.getThing(parent.getThingId(), "").getParentId());
    }
}
