/*
 * Keeps tag groups in tbTagGroup and the links of tags to groups in tbTagLinkTagGroup, both
 * ordered by a double SortNumber. Readers map cursor rows through readGroup and readTagOfGroup.
 * Writers build ContentValues, stamp LastModify (and CreateTime on insert) from Database.now, and
 * then call fire, which hands one GroupChangeEvent to each registered listener. Moves compute a
 * new sort number from the numbers of the other rows with Database.sortNumberAt, so only the moved
 * row is rewritten.
 */
package com.dranozo.sys;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranozo.entity.TagGroup;
import com.dranozo.entity.TagOfGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tag groups (tbTagGroup) and the tags in each group (tbTagLinkTagGroup), both in sort order.
 * Every write fires one GroupChangeEvent, on the writing thread.
 */
public class TagGroupSys {

    /**
     * Kind of change that each event carries; setTagOfGroupState also reports tagOfGroupSort.
     */
    public enum GroupChangeType {
        add, del, edit, sort, tagOfGroupAdd, tagOfGroupDel, tagOfGroupSort
    }

    public static class GroupChangeEvent {
        public final GroupChangeType type;
        /**
         * For group writes this is the group as passed in. For link changes it is the group read
         * back, or a TagGroup holding only the id when the group row is missing.
         */
        public final TagGroup group;

        public GroupChangeEvent(GroupChangeType type, TagGroup group) {
            this.type = type;
            this.group = group;
        }
    }

    public interface GroupChangeListener {
        void onTagGroupChanged(GroupChangeEvent event);
    }

    /**
     * fire walks a snapshot of this copy-on-write list, so a listener may add or remove listeners
     * while being notified without a ConcurrentModificationException.
     */
    private static final List<GroupChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(GroupChangeListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(GroupChangeListener listener) {
        listeners.remove(listener);
    }

    private static void fire(GroupChangeType type, TagGroup group) {
        GroupChangeEvent event = new GroupChangeEvent(type, group);
        // Listeners run one after another on the caller's thread. An exception from one stops the
        // later listeners and reaches the writer after its database change is already done.
        for (GroupChangeListener listener : listeners) {
            listener.onTagGroupChanged(event);
        }
    }

    public static List<TagGroup> getTagGroups() {
        List<TagGroup> list = new ArrayList<>();
        // CreateTime orders groups that have equal sort numbers.
        Cursor c = Database.get().rawQuery("SELECT * FROM [tbTagGroup] ORDER BY [SortNumber], [CreateTime]", null);
        try {
            while (c.moveToNext()) {
                list.add(readGroup(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Null when there is no group with that id.
     */
    public TagGroup getTagGroup(String groupId) {
        Cursor c = Database.get().rawQuery("SELECT * FROM [tbTagGroup] WHERE [GroupId]=?", new String[]{groupId});
        try {
            return c.moveToFirst() ? readGroup(c) : null;
        } finally {
            c.close();
        }
    }

    private static TagGroup readGroup(Cursor c) {
        TagGroup group = new TagGroup();
        group.setGroupId(Database.getString(c, "GroupId"));
        group.setName(Database.getString(c, "Name"));
        group.setRemark(Database.getString(c, "Remark"));
        group.setSortNumber(Database.getDouble(c, "SortNumber"));
        group.setLastModify(Database.toCalendar(Database.getString(c, "LastModify")));
        group.setCreateTime(Database.toCalendar(Database.getString(c, "CreateTime")));
        return group;
    }

    /**
     * A group without an id gets a new one. With keepSortNumber false the group goes last.
     */
    public boolean addTagGroup(TagGroup group, boolean keepSortNumber) {
        if (group.getGroupId() == null || group.getGroupId().isEmpty()) {
            group.setGroupId(Database.newId());
        }
        if (!keepSortNumber) {
            // The new number is one above the highest stored number. With no groups, IFNULL turns
            // MAX's null into 0, so the first group gets 1.
            group.setSortNumber(Database.count("SELECT IFNULL(MAX([SortNumber]), 0) FROM [tbTagGroup]") + 1);
        }
        String now = Database.now();
        ContentValues v = new ContentValues();
        v.put("GroupId", group.getGroupId());
        v.put("Name", group.getName());
        v.put("Remark", group.getRemark());
        v.put("SortNumber", group.getSortNumber());
        v.put("LastModify", now);
        v.put("CreateTime", now);
        // insert returns -1 on failure; no event fires then.
        if (Database.get().insert("tbTagGroup", null, v) == -1) {
            return false;
        }
        fire(GroupChangeType.add, group);
        return true;
    }

    /**
     * Saves the name and the remark of the group with the same id.
     */
    public boolean editTagGroup(TagGroup group) {
        ContentValues v = new ContentValues();
        v.put("Name", group.getName());
        v.put("Remark", group.getRemark());
        v.put("LastModify", Database.now());
        // Zero rows updated means there is no group with that id; no event fires.
        if (Database.get().update("tbTagGroup", v, "[GroupId]=?", new String[]{group.getGroupId()}) == 0) {
            return false;
        }
        fire(GroupChangeType.edit, group);
        return true;
    }

    /**
     * Deletes the group and its tag links (the tags stay).
     */
    public boolean delete(TagGroup group) {
        SQLiteDatabase db = Database.get();
        db.beginTransaction();
        try {
            // Links are deleted first, inside the transaction. If the group row is then not found,
            // the return leaves the transaction unmarked, so endTransaction rolls back the link
            // deletion and nothing changes.
            db.delete("tbTagLinkTagGroup", "[GroupId]=?", new String[]{group.getGroupId()});
            if (db.delete("tbTagGroup", "[GroupId]=?", new String[]{group.getGroupId()}) == 0) {
                return false;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        fire(GroupChangeType.del, group);
        return true;
    }

    /**
     * Moves the group to newIndex of the group list.
     */
    public void move(TagGroup group, int newIndex) {
        // The group's own number is left out (compared by equals), so newIndex counts positions
        // among the other groups only.
        List<Double> others = new ArrayList<>();
        for (TagGroup g : getTagGroups()) {
            if (!g.equals(group)) {
                others.add(g.getSortNumber());
            }
        }
        group.setSortNumber(Database.sortNumberAt(others, newIndex));
        ContentValues v = new ContentValues();
        v.put("SortNumber", group.getSortNumber());
        v.put("LastModify", Database.now());
        Database.get().update("tbTagGroup", v, "[GroupId]=?", new String[]{group.getGroupId()});
        fire(GroupChangeType.sort, group);
    }

    /**
     * The tags of a group in sort order, each with its name.
     */
    public static List<TagOfGroup> getTagsOfGroup(String groupId) {
        List<TagOfGroup> list = new ArrayList<>();
        // The LEFT JOIN keeps links whose tag row is gone; their name is then null.
        Cursor c = Database.get().rawQuery("SELECT l.[TagId], l.[SortNumber], t.[Name] FROM [tbTagLinkTagGroup] l"
                + " LEFT JOIN [tbTag] t ON t.[TagId]=l.[TagId] WHERE l.[GroupId]=? ORDER BY l.[SortNumber]", new String[]{groupId});
        try {
            while (c.moveToNext()) {
                list.add(readTagOfGroup(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public TagOfGroup getTagOfGroup(String groupId, String tagId) {
        Cursor c = Database.get().rawQuery("SELECT l.[TagId], l.[SortNumber], t.[Name] FROM [tbTagLinkTagGroup] l"
                + " LEFT JOIN [tbTag] t ON t.[TagId]=l.[TagId] WHERE l.[GroupId]=? AND l.[TagId]=?", new String[]{groupId, tagId});
        try {
            return c.moveToFirst() ? readTagOfGroup(c) : null;
        } finally {
            c.close();
        }
    }

    private static TagOfGroup readTagOfGroup(Cursor c) {
        TagOfGroup t = new TagOfGroup(Database.getString(c, "TagId"), Database.getDouble(c, "SortNumber"));
        t.setName(Database.getString(c, "Name"));
        return t;
    }

    /**
     * Adds the tag to the group: -3 the group does not exist, -2 the tag is in it already, -1 the
     * insert failed, 1 done. With keepSortNumber the tag keeps its sort number (undo of a removal),
     * otherwise it goes last.
     */
    public int addTagOfGroup(String groupId, TagOfGroup tagOfGroup, boolean keepSortNumber) {
        TagGroup group = getTagGroup(groupId);
        if (group == null) {
            return -3;
        }
        // An existing link is refused before the insert, so -2 returns without touching the table.
        if (getTagOfGroup(groupId, tagOfGroup.getTagId()) != null) {
            return -2;
        }
        if (!keepSortNumber) {
            // Numbering is per group: the highest number in this group plus one, or 1 for an empty
            // group.
            tagOfGroup.setSortNumber(Database.count("SELECT IFNULL(MAX([SortNumber]), 0) FROM [tbTagLinkTagGroup] WHERE [GroupId]=?", groupId) + 1);
        }
        String now = Database.now();
        ContentValues v = new ContentValues();
        v.put("GroupId", groupId);
        v.put("TagId", tagOfGroup.getTagId());
        v.put("SortNumber", tagOfGroup.getSortNumber());
        v.put("LastModify", now);
        v.put("CreateTime", now);
        if (Database.get().insert("tbTagLinkTagGroup", null, v) == -1) {
            return -1;
        }
        fire(GroupChangeType.tagOfGroupAdd, group);
        return 1;
    }

    public boolean delTagOfGroup(String groupId, String tagId) {
        // Nothing deleted means the link did not exist; no event fires.
        if (Database.get().delete("tbTagLinkTagGroup", "[GroupId]=? AND [TagId]=?", new String[]{groupId, tagId}) == 0) {
            return false;
        }
        fire(GroupChangeType.tagOfGroupDel, groupOrId(groupId));
        return true;
    }

    /**
     * Moves the tag to newIndex among the tags of the group.
     */
    public void moveTagOfGroup(String groupId, TagOfGroup tagOfGroup, int newIndex) {
        List<Double> others = new ArrayList<>();
        // As in move, the tag's own entry is skipped (matched by tag id), so newIndex counts among
        // the other tags of the group.
        for (TagOfGroup t : getTagsOfGroup(groupId)) {
            if (!t.getTagId().equals(tagOfGroup.getTagId())) {
                others.add(t.getSortNumber());
            }
        }
        tagOfGroup.setSortNumber(Database.sortNumberAt(others, newIndex));
        ContentValues v = new ContentValues();
        v.put("SortNumber", tagOfGroup.getSortNumber());
        v.put("LastModify", Database.now());
        Database.get().update("tbTagLinkTagGroup", v, "[GroupId]=? AND [TagId]=?", new String[]{groupId, tagOfGroup.getTagId()});
        fire(GroupChangeType.tagOfGroupSort, groupOrId(groupId));
    }

    /**
     * Saves the state (expanded or not) of the tag's row in the group. The row changes in place,
     * so the event is the one of a reordered row.
     */
    public void setTagOfGroupState(String groupId, TagOfGroup tagOfGroup, int state) {
        ContentValues v = new ContentValues();
        v.put("State", state);
        v.put("LastModify", Database.now());
        Database.get().update("tbTagLinkTagGroup", v, "[GroupId]=? AND [TagId]=?", new String[]{groupId, tagOfGroup.getTagId()});
        fire(GroupChangeType.tagOfGroupSort, groupOrId(groupId));
    }

    /**
     * Listeners always receive a group: the stored one, or a new TagGroup holding just the id when
     * the group row cannot be read.
     */
    private TagGroup groupOrId(String groupId) {
        TagGroup group = getTagGroup(groupId);
        if (group == null) {
            group = new TagGroup();
            group.setGroupId(groupId);
        }
        return group;
    }
}
