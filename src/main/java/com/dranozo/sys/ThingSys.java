package com.dranozo.sys;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranozo.entity.Alarm;
import com.dranozo.entity.RecurRule;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.utils.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The things of the open database (tbThing, with their tags in tbTagThing and their alarms in
 * tbThingAlarm). A thing is a row keyed by thing id and recur id. A repeating thing is a series of
 * rows with one thing id, one per occurrence (recur id = the occurrence's date, yyyyMMdd); tags and
 * alarms belong to the series. Recycling is a soft delete (IsDel). Lists leave recycled things out
 * and come in child sort order. Every write fires one ThingChangeEvent, on the writing thread.
 */
public class ThingSys {

    public enum ThingChangeType {
        add, edit, setCompleted, setLev, setParent, setTag, setTime, setAlarm, setCollect, sortChild,
        toRecycle, restoreRecycle, clearAll
    }

    public static class ThingChangeEvent {
        public final ThingChangeType type;

        public ThingChangeEvent(ThingChangeType type) {
            this.type = type;
        }
    }

    public interface ThingChangeListener {
        void onThingChanged(ThingChangeEvent event);
    }

    private static final List<ThingChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(ThingChangeListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(ThingChangeListener listener) {
        listeners.remove(listener);
    }

    private static void fire(ThingChangeType type) {
        ThingChangeEvent event = new ThingChangeEvent(type);
        for (ThingChangeListener listener : listeners) {
            listener.onThingChanged(event);
        }
    }

    // region reading

    private static final String KEY = "[ThingId]=? AND [RecurId]=?";
    private static final String LIVE = "[IsDel]=0";
    private static final String ORDER = "[ChildSortNumber], [CreateTime]";

    private static String statusFilter(Thing.ThingStatus status) {
        return status == Thing.ThingStatus.All ? "" : " AND [Status]=" + status.value();
    }

    /**
     * The rows matching where, each with its tags and alarms.
     */
    private static List<Thing> query(String where, String order, String... args) {
        SQLiteDatabase db = Database.get();
        List<Thing> list = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM [tbThing] WHERE " + where + " ORDER BY " + order, args);
        try {
            while (c.moveToNext()) {
                list.add(read(c));
            }
        } finally {
            c.close();
        }
        if (list.isEmpty()) {
            return list;
        }
        Map<String, List<Tag>> tags = new HashMap<>();
        c = db.rawQuery("SELECT [ThingId], [TagId] FROM [tbTagThing]", null);
        try {
            while (c.moveToNext()) {
                Tag tag = TagSys.getTag(c.getString(1));
                if (tag != null) {
                    if (!tags.containsKey(c.getString(0))) {
                        tags.put(c.getString(0), new ArrayList<Tag>());
                    }
                    tags.get(c.getString(0)).add(tag);
                }
            }
        } finally {
            c.close();
        }
        Map<String, List<Alarm>> alarms = new HashMap<>();
        c = db.rawQuery("SELECT [ThingId], [Action], [Trigger] FROM [tbThingAlarm] ORDER BY [rowid]", null);
        try {
            while (c.moveToNext()) {
                if (!alarms.containsKey(c.getString(0))) {
                    alarms.put(c.getString(0), new ArrayList<Alarm>());
                }
                alarms.get(c.getString(0)).add(new Alarm(c.getString(2), Alarm.AlarmAction.valueOf(c.getInt(1))));
            }
        } finally {
            c.close();
        }
        for (Thing t : list) {
            List<Tag> tl = tags.get(t.getThingId());
            List<Alarm> al = alarms.get(t.getThingId());
            t.setTagList(tl == null ? null : new ArrayList<>(tl));
            t.setAlarmList(al == null ? null : new ArrayList<>(al));
        }
        return list;
    }

    private static Thing read(Cursor c) {
        Thing t = new Thing();
        t.setThingId(Database.getString(c, "ThingId"));
        t.setRecurId(Database.getString(c, "RecurId"));
        t.setTitle(Database.getString(c, "Title"));
        t.setRemark(Database.getString(c, "Remark"));
        t.setStatus(Thing.ThingStatus.valueOf(Database.getInt(c, "Status")));
        t.setPriority(Database.getInt(c, "Priority"));
        t.setDtStart(Database.toCalendar(Database.getString(c, "DtStart")));
        t.setDtEnd(Database.toCalendar(Database.getString(c, "DtEnd")));
        t.setDtFinish(Database.toCalendar(Database.getString(c, "DtFinish")));
        t.setParentId(Database.getString(c, "ParentId"));
        t.setParentRId(Database.getString(c, "ParentRId"));
        t.setChildSortNumber(Database.getInt(c, "ChildSortNumber"));
        t.setRecurRuleStr(Database.getString(c, "RecurRule"));
        t.setFlag((short) Database.getInt(c, "Flag"));
        t.setDel(Database.getInt(c, "IsDel") != 0);
        t.setCollect(Database.getInt(c, "IsCollect") != 0);
        t.setEncrypt(Database.getInt(c, "IsEncrypt") != 0);
        t.setHasRemark(Database.getInt(c, "HasRemark") != 0);
        t.setLastModify(Database.toCalendar(Database.getString(c, "LastModify")));
        t.setCreateTime(Database.toCalendar(Database.getString(c, "CreateTime")));
        return t;
    }

    /**
     * The thing with its tags and alarms, recycled or not; null when there is none. An empty recur
     * id of a repeating thing stands for its series (the editor's range All): its open occurrence,
     * else its latest.
     */
    public static Thing getThing(String thingId, String recurId) {
        List<Thing> list = query(KEY, ORDER, thingId, recurId);
        if (list.isEmpty() && recurId.isEmpty()) {
            list = query("[ThingId]=? AND [RecurRule]<>''", "[Status], [DtStart] DESC", thingId);
        }
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The direct children with that status (All = any); empty for an unknown thing.
     */
    public static List<Thing> getChildThings(String thingId, String recurId, Thing.ThingStatus status) {
        return query("[ParentId]=? AND [ParentRId]=? AND " + LIVE + statusFilter(status), ORDER, thingId, recurId);
    }

    public static int getChildCount(String thingId, String recurId, Thing.ThingStatus status) {
        return Database.count("SELECT COUNT(*) FROM [tbThing] WHERE [ParentId]=? AND [ParentRId]=? AND " + LIVE
                + statusFilter(status), thingId, recurId);
    }

    /**
     * The things whose title or remark holds text ("" = all things) with that status.
     */
    public List<Thing> searchThings(String text, Thing.ThingStatus status) {
        return query(LIVE + statusFilter(status) + " AND (instr(lower([Title]), lower(?)) > 0 OR instr(lower([Remark]), lower(?)) > 0)",
                ORDER, text, text);
    }

    public List<Thing> getCollectThings(Thing.ThingStatus status) {
        return query(LIVE + " AND [IsCollect]=1" + statusFilter(status), ORDER);
    }

    public List<Thing> searchCollectThings(String text, Thing.ThingStatus status) {
        return query(LIVE + " AND [IsCollect]=1" + statusFilter(status) + " AND instr(lower([Title]), lower(?)) > 0", ORDER, text);
    }

    /**
     * The goals (outline things) with that status.
     */
    public List<Thing> getGoals(Thing.ThingStatus status) {
        return query(LIVE + " AND ([Flag] & " + Thing.FLAG_OUTLINE + ") <> 0" + statusFilter(status), ORDER);
    }

    public List<Thing> searchOutlines(String text, Thing.ThingStatus status) {
        return query(LIVE + " AND ([Flag] & " + Thing.FLAG_OUTLINE + ") <> 0" + statusFilter(status)
                + " AND instr(lower([Title]), lower(?)) > 0", ORDER, text);
    }

    /**
     * The things whose time (start to end; one of them when the other is missing) meets the range
     * from start to end; a null bound is open.
     */
    public List<Thing> getThingsByDate(Calendar start, Calendar end, Thing.ThingStatus status) {
        String from = "CASE WHEN [DtStart]<>'' THEN [DtStart] ELSE [DtEnd] END";
        String to = "CASE WHEN [DtEnd]<>'' THEN [DtEnd] ELSE [DtStart] END";
        return query(LIVE + statusFilter(status) + " AND " + from + "<>'' AND (?='' OR " + from + "<=?) AND (?='' OR " + to + ">=?)",
                "[DtStart], [DtEnd]", Database.toText(end), Database.toText(end), Database.toText(start), Database.toText(start));
    }

    public List<Thing> getRecycleThings() {
        return query("[IsDel]=1", "[LastModify] DESC");
    }

    /**
     * Whether the thing (candidateId, candidateRId) is the thing (thingId, recurId) or lies below
     * it, i.e. could not become its parent.
     */
    public boolean isChildOf(String thingId, String recurId, String candidateId, String candidateRId) {
        String id = candidateId;
        String rid = candidateRId;
        for (int depth = 0; depth < 1000 && !id.isEmpty(); depth++) {
            if (id.equals(thingId) && rid.equals(recurId)) {
                return true;
            }
            Cursor c = Database.get().rawQuery("SELECT [ParentId], [ParentRId] FROM [tbThing] WHERE " + KEY, new String[]{id, rid});
            try {
                if (!c.moveToFirst()) {
                    return false;
                }
                id = c.getString(0);
                rid = c.getString(1);
            } finally {
                c.close();
            }
        }
        return false;
    }

    /**
     * The thing and all rows below it, recycled or not.
     */
    private static void addSubtree(Thing thing, List<Thing> out) {
        out.add(thing);
        for (Thing child : query("[ParentId]=? AND [ParentRId]=?", ORDER, thing.getThingId(), thing.getRecurId())) {
            addSubtree(child, out);
        }
    }

    // endregion

    // region counts (the licence limits use these)

    /**
     * The number of stored things (a repeating thing counts once), recycle bin included, with
     * that status code (2 = all).
     */
    public static int getThingCount(int status) {
        return Database.count("SELECT COUNT(DISTINCT [ThingId]) FROM [tbThing]"
                + (status == Thing.ThingStatus.All.value() ? "" : " WHERE [Status]=" + status));
    }

    /**
     * The number of stored goals (recycle bin included) with that status.
     */
    public int getGoalCount(Thing.ThingStatus status) {
        return Database.count("SELECT COUNT(DISTINCT [ThingId]) FROM [tbThing] WHERE ([Flag] & " + Thing.FLAG_OUTLINE + ") <> 0"
                + statusFilter(status));
    }

    /**
     * The number of things created since the given time (a repeating thing counts once, at its
     * first creation); negative when there is no time.
     */
    public int getThingCountSince(Calendar since) {
        return countSince(Database.get(), since);
    }

    /**
     * The same count in the database of another account; negative when that account has none.
     */
    public int getUserThingCountSince(String userId, Calendar since) {
        File file = Database.getAccountFile(userId);
        if (file == null) {
            return -1;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return countSince(db, since);
        } finally {
            db.close();
        }
    }

    private static int countSince(SQLiteDatabase db, Calendar since) {
        if (since == null) {
            return -1;
        }
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM (SELECT [ThingId] FROM [tbThing] GROUP BY [ThingId] HAVING MIN([CreateTime])>=?)",
                new String[]{DateTime.format(since)});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    // endregion

    // region adding and editing

    private static boolean isValueAlarm(Alarm alarm) {
        return alarm.getTrigger().toUpperCase().contains("VALUE=DATE-TIME");
    }

    /**
     * 0 or the code of what is wrong: -6 start after end, -7 repeat without start, -8 a relative
     * alarm without start, -9 a value alarm on a repeating thing, -21 the parent lies below the
     * thing, -1 the repeat rule cannot be read.
     */
    private int check(Thing t, String selfId, String selfRId) {
        if (t.getDtStart() != null && t.getDtEnd() != null && t.getDtStart().after(t.getDtEnd())) {
            return -6;
        }
        boolean recur = !t.getRecurRuleStr().isEmpty();
        if (recur && t.getDtStart() == null) {
            return -7;
        }
        for (Alarm alarm : t.getAlarmList()) {
            if (!isValueAlarm(alarm) && t.getDtStart() == null) {
                return -8;
            }
            if (isValueAlarm(alarm) && recur) {
                return -9;
            }
        }
        if (!selfId.isEmpty() && !t.getParentId().isEmpty() && isChildOf(selfId, selfRId, t.getParentId(), t.getParentRId())) {
            return -21;
        }
        if (recur) {
            try {
                new RecurRule(t.getRecurRuleStr());
            } catch (Exception e) {
                return -1;
            }
        }
        return 0;
    }

    private static String recurKey(Calendar start) {
        return DateTime.formatDateTime(start, false).substring(0, 8);
    }

    private static ContentValues fields(Thing t) {
        ContentValues v = new ContentValues();
        v.put("Title", t.getTitle());
        v.put("Remark", t.getRemark());
        v.put("Priority", t.getPriority());
        v.put("Flag", t.getFlag());
        v.put("HasRemark", t.hasRemark() ? 1 : 0);
        v.put("RecurRule", t.getRecurRuleStr());
        v.put("ParentId", t.getParentId());
        v.put("ParentRId", t.getParentRId());
        v.put("LastModify", Database.now());
        return v;
    }

    private static long insertRow(Thing t) {
        ContentValues v = fields(t);
        v.put("ThingId", t.getThingId());
        v.put("RecurId", t.getRecurId());
        v.put("Status", t.getStatus() == Thing.ThingStatus.Finish ? 1 : 0);
        v.put("DtStart", Database.toText(t.getDtStart()));
        v.put("DtEnd", Database.toText(t.getDtEnd()));
        v.put("DtFinish", Database.toText(t.getDtFinish()));
        v.put("ChildSortNumber", t.getChildSortNumber());
        v.put("IsCollect", t.isCollect() ? 1 : 0);
        v.put("IsEncrypt", t.isEncrypt() ? 1 : 0);
        v.put("CreateTime", Database.toText(t.getCreateTime()));
        return Database.get().insert("tbThing", null, v);
    }

    private static void saveTags(String thingId, List<Tag> tags) {
        SQLiteDatabase db = Database.get();
        db.delete("tbTagThing", "[ThingId]=?", new String[]{thingId});
        String now = Database.now();
        for (Tag tag : tags) {
            ContentValues v = new ContentValues();
            v.put("ThingId", thingId);
            v.put("TagId", tag.getTagId());
            v.put("LastModify", now);
            v.put("CreateTime", now);
            db.insertWithOnConflict("tbTagThing", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    private static void saveAlarms(String thingId, List<Alarm> alarms) {
        SQLiteDatabase db = Database.get();
        db.delete("tbThingAlarm", "[ThingId]=?", new String[]{thingId});
        String now = Database.now();
        for (Alarm alarm : alarms) {
            ContentValues v = new ContentValues();
            v.put("ThingId", thingId);
            v.put("Action", alarm.getAction().value());
            v.put("Trigger", alarm.getTrigger());
            v.put("LastModify", now);
            v.put("CreateTime", now);
            db.insert("tbThingAlarm", null, v);
        }
    }

    /**
     * Checks and stores a new thing; it gets its ids and times here.
     */
    private int insert(Thing t) {
        int code = check(t, "", "");
        if (code != 0) {
            return code;
        }
        if (t.getThingId().isEmpty()) {
            t.setThingId(Database.newId());
        }
        t.setRecurId(t.getRecurRuleStr().isEmpty() ? "" : recurKey(t.getDtStart()));
        t.setCreateTime(DateTime.now());
        t.setLastModify(t.getCreateTime());
        SQLiteDatabase db = Database.get();
        db.beginTransaction();
        try {
            if (insertRow(t) == -1) {
                return -1;
            }
            saveTags(t.getThingId(), t.getTagList());
            saveAlarms(t.getThingId(), t.getAlarmList());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return 0;
    }

    /**
     * Stores a new thing (it gets its id here): 0 done, else a code of check() or -1.
     */
    public int addThing(Thing thing) {
        int code = insert(thing);
        if (code == 0) {
            fire(ThingChangeType.add);
        }
        return code;
    }

    /**
     * Saves edited over old: title, remark, priority, flag, repeat rule, parent, tags and alarms;
     * for a repeating thing with range All these go to the whole series, the time only to old's
     * occurrence. Status, finish time and collect mark stay. 0 done, else a code of check().
     */
    public int updateThing(Thing old, Thing edited, Thing.DoRange range) {
        int code = check(edited, old.getThingId(), old.getRecurId());
        if (code != 0) {
            return code;
        }
        edited.setThingId(old.getThingId());
        edited.setRecurId(!edited.getRecurRuleStr().isEmpty() && old.getRecurId().isEmpty() ? recurKey(edited.getDtStart()) : old.getRecurId());
        String[] oldKey = new String[]{old.getThingId(), old.getRecurId()};
        SQLiteDatabase db = Database.get();
        db.beginTransaction();
        try {
            ContentValues v = fields(edited);
            if (range == Thing.DoRange.All && old.getRecurType() != Thing.ThingRecurType.NoRecur) {
                db.update("tbThing", v, "[ThingId]=?", new String[]{old.getThingId()});
            }
            v.put("RecurId", edited.getRecurId());
            v.put("DtStart", Database.toText(edited.getDtStart()));
            v.put("DtEnd", Database.toText(edited.getDtEnd()));
            if (db.update("tbThing", v, KEY, oldKey) == 0) {
                return -1;
            }
            if (!edited.getRecurId().equals(old.getRecurId())) {
                ContentValues p = new ContentValues();
                p.put("ParentRId", edited.getRecurId());
                db.update("tbThing", p, "[ParentId]=? AND [ParentRId]=?", oldKey);
            }
            saveTags(old.getThingId(), edited.getTagList());
            saveAlarms(old.getThingId(), edited.getAlarmList());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        fire(ThingChangeType.edit);
        return 0;
    }

    /**
     * Stores merged as a new thing that takes the place of the sources (only their ids are
     * needed): their children move to it and they go to the recycle bin. 0 done, else a code of
     * check() or -1.
     */
    public int mergeThings(List<Thing> sources, Thing merged) {
        SQLiteDatabase db = Database.get();
        db.beginTransaction();
        try {
            int code = insert(merged);
            if (code != 0) {
                return code;
            }
            String now = Database.now();
            for (Thing s : sources) {
                String[] key = new String[]{s.getThingId(), s.getRecurId()};
                ContentValues p = new ContentValues();
                p.put("ParentId", merged.getThingId());
                p.put("ParentRId", merged.getRecurId());
                p.put("LastModify", now);
                db.update("tbThing", p, "[ParentId]=? AND [ParentRId]=?", key);
                ContentValues d = new ContentValues();
                d.put("IsDel", 1);
                d.put("LastModify", now);
                db.update("tbThing", d, KEY, key);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        fire(ThingChangeType.add);
        return 0;
    }

    /**
     * The child sort number for a new thing: mode 0 last child of parent (null = top level), 1
     * just above sibling, 2 just below it; the siblings after it move one down to make room.
     */
    public int newChildSortNumber(Thing parent, Thing sibling, int mode) {
        String pid = sibling != null ? sibling.getParentId() : parent == null ? "" : parent.getThingId();
        String prid = sibling != null ? sibling.getParentRId() : parent == null ? "" : parent.getRecurId();
        if (mode == 0 || sibling == null) {
            return Database.count("SELECT IFNULL(MAX([ChildSortNumber]) + 1, 0) FROM [tbThing] WHERE [ParentId]=? AND [ParentRId]=?", pid, prid);
        }
        int number = mode == 1 ? sibling.getChildSortNumber() : sibling.getChildSortNumber() + 1;
        Database.get().execSQL("UPDATE [tbThing] SET [ChildSortNumber]=[ChildSortNumber]+1 WHERE [ParentId]=? AND [ParentRId]=? AND [ChildSortNumber]>=?",
                new Object[]{pid, prid, number});
        return number;
    }

    /**
     * Puts from right before to (right after it with toEnd), under to's parent: -4 that parent is
     * from or lies below it, 0 done.
     */
    public int moveThing(Thing from, Thing to, boolean toEnd) {
        if (isChildOf(from.getThingId(), from.getRecurId(), to.getParentId(), to.getParentRId())) {
            return -4;
        }
        List<Thing> siblings = getChildThings(to.getParentId(), to.getParentRId(), Thing.ThingStatus.All);
        siblings.remove(from);
        int index = siblings.indexOf(to);
        siblings.add(index < 0 ? siblings.size() : toEnd ? index + 1 : index, from);
        SQLiteDatabase db = Database.get();
        String now = Database.now();
        db.beginTransaction();
        try {
            for (int i = 0; i < siblings.size(); i++) {
                Thing t = siblings.get(i);
                if (t.getChildSortNumber() != i || t == from) {
                    placeChild(db, t, to.getParentId(), to.getParentRId(), i, now);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        fire(ThingChangeType.sortChild);
        return 0;
    }

    // endregion

    // region batch writes

    private static void update(List<Thing> things, ContentValues v) {
        SQLiteDatabase db = Database.get();
        v.put("LastModify", Database.now());
        db.beginTransaction();
        try {
            for (Thing t : things) {
                db.update("tbThing", v, KEY, new String[]{t.getThingId(), t.getRecurId()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Finishes the things (finished true) with their open things below them, or re-opens them
     * with their finished parents. The flag decides, not the status inside the things. Finishing
     * the open occurrence of a repeating thing adds its next occurrence.
     */
    public void setCompleted(List<Thing> things, boolean finished) {
        SQLiteDatabase db = Database.get();
        db.beginTransaction();
        try {
            List<Thing> rows = new ArrayList<>();
            for (Thing t : things) {
                Thing stored = getThing(t.getThingId(), t.getRecurId());
                if (stored == null) {
                    continue;
                }
                if (finished) {
                    for (Thing s : subtree(stored)) {
                        if (s.getStatus() == Thing.ThingStatus.Todo && !s.isDel()) {
                            rows.add(s);
                        }
                    }
                } else {
                    for (Thing p = stored; p != null; p = p.getParentId().isEmpty() ? null : getThing(p.getParentId(), p.getParentRId())) {
                        if (p.getStatus() == Thing.ThingStatus.Finish) {
                            rows.add(p);
                        }
                    }
                }
            }
            ContentValues v = new ContentValues();
            v.put("Status", finished ? 1 : 0);
            v.put("DtFinish", finished ? Database.now() : "");
            update(rows, v);
            if (finished) {
                for (Thing t : rows) {
                    if (t.getRecurType() != Thing.ThingRecurType.NoRecur) {
                        addNextOccurrence(t.getThingId());
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        fire(ThingChangeType.setCompleted);
    }

    private static List<Thing> subtree(Thing thing) {
        List<Thing> list = new ArrayList<>();
        addSubtree(thing, list);
        return list;
    }

    /**
     * Start and end of the things; null clears.
     */
    public void setTime(List<Thing> things, Calendar start, Calendar end) {
        ContentValues v = new ContentValues();
        v.put("DtStart", Database.toText(start));
        v.put("DtEnd", Database.toText(end));
        update(things, v);
        fire(ThingChangeType.setTime);
    }

    /**
     * The priority (1 to 5).
     */
    public void setLevel(List<Thing> things, int priority) {
        ContentValues v = new ContentValues();
        v.put("Priority", priority);
        update(things, v);
        fire(ThingChangeType.setLev);
    }

    /**
     * Makes the things the last children of the parent ("" = top level); false (and nothing
     * changed) when the parent is one of them or lies below one.
     */
    public boolean setParent(List<Thing> things, String parentId, String parentRId) {
        for (Thing t : things) {
            if (!parentId.isEmpty() && isChildOf(t.getThingId(), t.getRecurId(), parentId, parentRId)) {
                return false;
            }
        }
        int number = Database.count("SELECT IFNULL(MAX([ChildSortNumber]) + 1, 0) FROM [tbThing] WHERE [ParentId]=? AND [ParentRId]=?", parentId, parentRId);
        SQLiteDatabase db = Database.get();
        String now = Database.now();
        db.beginTransaction();
        try {
            for (Thing t : things) {
                placeChild(db, t, parentId, parentRId, number++, now);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        fire(ThingChangeType.setParent);
        return true;
    }

    /**
     * Stores the thing under the parent ("" = top level) at the sort number, in the caller's
     * transaction.
     */
    private static void placeChild(SQLiteDatabase db, Thing t, String parentId, String parentRId, int sortNumber, String now) {
        ContentValues v = new ContentValues();
        v.put("ParentId", parentId);
        v.put("ParentRId", parentRId);
        v.put("ChildSortNumber", sortNumber);
        v.put("LastModify", now);
        db.update("tbThing", v, KEY, new String[]{t.getThingId(), t.getRecurId()});
    }

    /**
     * Replaces the tags of the things; null removes them all.
     */
    public void setTags(List<Thing> things, List<Tag> tags) {
        SQLiteDatabase db = Database.get();
        db.beginTransaction();
        try {
            for (Thing t : things) {
                saveTags(t.getThingId(), tags == null ? new ArrayList<Tag>() : tags);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        fire(ThingChangeType.setTag);
    }

    /**
     * Replaces the alarms of the things with those of alarmText ("action#trigger" joined by "&";
     * "" clears). False, and nothing saved, when an alarm does not suit one of the things (see
     * the codes -8 and -9 of addThing).
     */
    public boolean setAlarm(List<Thing> things, String alarmText) {
        List<Alarm> alarms = new ArrayList<>();
        for (String entry : alarmText.split("&")) {
            String[] a = entry.split("#", 2);
            if (a.length == 2) {
                alarms.add(new Alarm(a[1], Alarm.AlarmAction.valueOf(Integer.parseInt(a[0].trim()))));
            }
        }
        for (Thing t : things) {
            Thing stored = getThing(t.getThingId(), t.getRecurId());
            if (stored == null) {
                return false;
            }
            stored.setAlarmList(alarms);
            if (check(stored, "", "") != 0) {
                return false;
            }
        }
        SQLiteDatabase db = Database.get();
        db.beginTransaction();
        try {
            for (Thing t : things) {
                saveAlarms(t.getThingId(), alarms);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        fire(ThingChangeType.setAlarm);
        return true;
    }

    public void setCollect(List<Thing> things, boolean collect) {
        ContentValues v = new ContentValues();
        v.put("IsCollect", collect ? 1 : 0);
        update(things, v);
        fire(ThingChangeType.setCollect);
    }

    /**
     * Saves Thing.getFlag() (speech, outline bits) for every occurrence of the thing.
     */
    public void setFlag(String thingId, short flag) {
        ContentValues v = new ContentValues();
        v.put("Flag", flag);
        v.put("LastModify", Database.now());
        Database.get().update("tbThing", v, "[ThingId]=?", new String[]{thingId});
        fire(ThingChangeType.edit);
    }

    // endregion

    // region recycle bin

    /**
     * Moves the things with everything below them to the recycle bin; for a repeating thing with
     * range All the whole series.
     */
    public void toRecycle(List<Thing> things, Thing.DoRange range) {
        List<Thing> rows = new ArrayList<>();
        for (Thing t : things) {
            List<Thing> heads = range == Thing.DoRange.All && t.getRecurType() != Thing.ThingRecurType.NoRecur
                    ? query("[ThingId]=?", ORDER, t.getThingId()) : query(KEY, ORDER, t.getThingId(), t.getRecurId());
            for (Thing head : heads) {
                rows.addAll(subtree(head));
            }
        }
        ContentValues v = new ContentValues();
        v.put("IsDel", 1);
        update(rows, v);
        fire(ThingChangeType.toRecycle);
    }

    /**
     * Takes the things out of the recycle bin, with the recycled things below them and the
     * recycled things above them (so they show again).
     */
    public void restoreThings(List<Thing> things) {
        List<Thing> rows = new ArrayList<>();
        for (Thing t : things) {
            Thing stored = getThing(t.getThingId(), t.getRecurId());
            if (stored == null) {
                continue;
            }
            rows.addAll(subtree(stored));
            for (Thing p = stored; !p.getParentId().isEmpty(); ) {
                p = getThing(p.getParentId(), p.getParentRId());
                if (p == null || !p.isDel()) {
                    break;
                }
                rows.add(p);
            }
        }
        ContentValues v = new ContentValues();
        v.put("IsDel", 0);
        update(rows, v);
        fire(ThingChangeType.restoreRecycle);
    }

    /**
     * Deletes the things (with the rows below them) for ever.
     */
    public void deleteThings(List<Thing> things) {
        SQLiteDatabase db = Database.get();
        db.beginTransaction();
        try {
            for (Thing t : things) {
                Thing stored = getThing(t.getThingId(), t.getRecurId());
                if (stored != null) {
                    for (Thing s : subtree(stored)) {
                        deleteRow(db, s);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        fire(ThingChangeType.clearAll);
    }

    /**
     * Deletes every thing of the recycle bin for ever.
     */
    public boolean clearRecycle() {
        SQLiteDatabase db = Database.get();
        db.beginTransaction();
        try {
            for (Thing t : getRecycleThings()) {
                deleteRow(db, t);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        fire(ThingChangeType.clearAll);
        return true;
    }

    /**
     * The row, its outline settings and, with the last row of its series, its tags and alarms.
     */
    private static void deleteRow(SQLiteDatabase db, Thing t) {
        String[] key = new String[]{t.getThingId(), t.getRecurId()};
        db.delete("tbThing", KEY, key);
        db.delete("tbOutline", "[ThingId]=? AND [ThingRId]=?", key);
        if (Database.count("SELECT COUNT(*) FROM [tbThing] WHERE [ThingId]=?", t.getThingId()) == 0) {
            db.delete("tbTagThing", "[ThingId]=?", new String[]{t.getThingId()});
            db.delete("tbThingAlarm", "[ThingId]=?", new String[]{t.getThingId()});
        }
    }

    // endregion

    // region repeating things

    /**
     * Adds the next occurrence of every repeating thing none of whose occurrences is open (run at
     * start). Fires one add event when it added any.
     */
    public void buildRecurNextThings() {
        List<String> ids = new ArrayList<>();
        Cursor c = Database.get().rawQuery("SELECT DISTINCT [ThingId] FROM [tbThing] WHERE [RecurRule]<>'' AND " + LIVE, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        boolean added = false;
        for (String id : ids) {
            added |= addNextOccurrence(id);
        }
        if (added) {
            fire(ThingChangeType.add);
        }
    }

    /**
     * Adds the occurrence after the latest one when no occurrence is open and the rule goes on
     * (COUNT, UNTIL). The new row copies the latest (same length, tags and alarms of the series)
     * and keeps the series' creation time.
     */
    private static boolean addNextOccurrence(String thingId) {
        if (Database.count("SELECT COUNT(*) FROM [tbThing] WHERE [ThingId]=? AND [Status]=0 AND " + LIVE, thingId) > 0) {
            return false;
        }
        List<Thing> series = query("[ThingId]=? AND [DtStart]<>''", "[DtStart]", thingId);
        if (series.isEmpty()) {
            return false;
        }
        Thing first = series.get(0);
        Thing last = series.get(series.size() - 1);
        RecurRule rule;
        try {
            rule = new RecurRule(last.getRecurRuleStr());
        } catch (Exception e) {
            return false;
        }
        if (rule.getCount() > 0 && series.size() >= rule.getCount()) {
            return false;
        }
        Calendar next = nextOccurrence(rule, first.getDtStart(), last.getDtStart());
        if (next == null || (rule.getUntil() != null && DateTime.daysBetween(rule.getUntil(), next) > 0)) {
            return false;
        }
        Thing t = (Thing) last.clone();
        if (last.getDtEnd() != null) {
            Calendar end = (Calendar) next.clone();
            end.setTimeInMillis(next.getTimeInMillis() + last.getDtEnd().getTimeInMillis() - last.getDtStart().getTimeInMillis());
            t.setDtEnd(end);
        }
        t.setDtStart(next);
        t.setRecurId(recurKey(next));
        t.setStatus(Thing.ThingStatus.Todo);
        t.setDtFinish(null);
        t.setCreateTime(first.getCreateTime());
        return insertRow(t) != -1;
    }

    private static final String[] WEEK_DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /**
     * The first start after last that the rule gives, for a series that began at first; null when
     * none is found within ten years.
     */
    private static Calendar nextOccurrence(RecurRule rule, Calendar first, Calendar last) {
        int interval = Math.max(1, rule.getInterval());
        Calendar c = (Calendar) last.clone();
        if (rule.getByDay().isEmpty() && rule.getByMonthDay().isEmpty()) {
            switch (rule.getFreq()) {
                case DAILY:
                    c.add(Calendar.DAY_OF_MONTH, interval);
                    break;
                case WEEKLY:
                    c.add(Calendar.DAY_OF_MONTH, 7 * interval);
                    break;
                case MONTHLY:
                    c.add(Calendar.MONTH, interval);
                    c.set(Calendar.DAY_OF_MONTH, Math.min(first.get(Calendar.DAY_OF_MONTH), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    break;
                default:
                    c.add(Calendar.YEAR, interval);
                    c.set(Calendar.DAY_OF_MONTH, Math.min(first.get(Calendar.DAY_OF_MONTH), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    break;
            }
            return c;
        }
        for (int i = 0; i < 3660; i++) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            if (isOccurrenceDay(rule, first, c, interval)) {
                return c;
            }
        }
        return null;
    }

    private static boolean isOccurrenceDay(RecurRule rule, Calendar first, Calendar c, int interval) {
        int period;
        switch (rule.getFreq()) {
            case DAILY:
                period = DateTime.daysBetween(first, c);
                break;
            case WEEKLY:
                Calendar weekStart = (Calendar) first.clone();
                int firstDay = DateTime.getFirstDayOfWeek().value() + Calendar.SUNDAY;
                weekStart.add(Calendar.DAY_OF_MONTH, -((weekStart.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7));
                period = DateTime.daysBetween(weekStart, c) / 7;
                break;
            case MONTHLY:
                period = (c.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12 + c.get(Calendar.MONTH) - first.get(Calendar.MONTH);
                break;
            default:
                period = c.get(Calendar.YEAR) - first.get(Calendar.YEAR);
                break;
        }
        if (period % interval != 0) {
            return false;
        }
        int day = c.get(Calendar.DAY_OF_MONTH);
        if (!rule.getByMonthDay().isEmpty() && !rule.getByMonthDay().contains(day)) {
            return false;
        }
        if (rule.getByDay().isEmpty()) {
            return true;
        }
        String weekDay = WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
        for (String d : rule.getByDay()) {
            if (!d.endsWith(weekDay)) {
                continue;
            }
            String n = d.substring(0, d.length() - 2).replace("+", "");
            if (n.isEmpty()) {
                return true;
            }
            int k = Integer.parseInt(n);
            int nth = k > 0 ? (day - 1) / 7 + 1 : -((c.getActualMaximum(Calendar.DAY_OF_MONTH) - day) / 7 + 1);
            if (nth == k) {
                return true;
            }
        }
        return false;
    }

    // endregion
}
