package com.dranozo.sys;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tag tree (tbTag) of the open database, kept in memory and rebuilt after each write or
 * account switch. The root is an invisible tag with id "0"; the system tags (all things, inbox,
 * overdue) are built here, stored nowhere, and head the top-level tags. Every write fires one
 * TagChangeEvent, on the writing thread. Also reads and writes the tbClientConfig values.
 */
public class TagSys {

    public enum TagChangeType {
        add, del, edit, editStatu, marge, setTodoSum, sort
    }

    public static class TagChangeEvent {
        public final TagChangeType type;
        public final Tag tag;

        public TagChangeEvent(TagChangeType type, Tag tag) {
            this.type = type;
            this.tag = tag;
        }
    }

    public interface TagChangeListener {
        void onTagChanged(TagChangeEvent event);
    }

    private static final List<TagChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * One loaded tree; replaced as a whole, never changed, so readers need no lock (a lock held
     * while reading the database could meet a writer's transaction that waits for the lock).
     */
    private static class Tree {
        SQLiteDatabase db;
        Tag root;
        Map<String, Tag> tags;
        List<Tag> systemTags;
    }

    private static volatile Tree current;
    private static final AtomicInteger generation = new AtomicInteger();

    public static void addListener(TagChangeListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(TagChangeListener listener) {
        listeners.remove(listener);
    }

    private static void fire(TagChangeType type, Tag tag) {
        TagChangeEvent event = new TagChangeEvent(type, tag);
        for (TagChangeListener listener : listeners) {
            listener.onTagChanged(event);
        }
    }

    private static Tree tree() {
        Tree tree = current;
        SQLiteDatabase db = Database.get();
        if (tree == null || tree.db != db) {
            int gen = generation.get();
            tree = load(db);
            if (gen == generation.get()) {
                current = tree;
            }
        }
        return tree;
    }

    /**
     * Drops the tree so the next read loads it again; for code that writes tbTag by SQL (the
     * first-run data, sync).
     */
    public static void reset() {
        generation.incrementAndGet();
        current = null;
    }

    private static Tree load(SQLiteDatabase db) {
        Map<String, Tag> map = new HashMap<>();
        List<Tag> ordered = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM [tbTag] ORDER BY [SortNumber], [CreateTime]", null);
        try {
            while (c.moveToNext()) {
                Tag tag = new Tag();
                tag.setTagId(Database.getString(c, "TagId"));
                tag.setParentId(Database.getString(c, "ParentId"));
                tag.setName(Database.getString(c, "Name"), false);
                tag.setExpression(Database.getString(c, "Expression"));
                tag.setStatus(Tag.TagStatus.values()[Database.getInt(c, "Status")]);
                tag.setSortNumber(Database.getDouble(c, "SortNumber"));
                tag.setRemark(Database.getString(c, "Remark"));
                tag.setListStatus(Thing.ThingStatus.valueOf(Database.getInt(c, "ListStatus")));
                tag.setListOrder(Database.getString(c, "ListOrder"));
                tag.setLastModify(Database.toCalendar(Database.getString(c, "LastModify")));
                tag.setCreateTime(Database.toCalendar(Database.getString(c, "CreateTime")));
                map.put(tag.getTagId(), tag);
                ordered.add(tag);
            }
        } finally {
            c.close();
        }
        Tag newRoot = new Tag();
        newRoot.setTagId("0");
        newRoot.setParentId("");
        newRoot.setTagType(Tag.TagType.Dir);
        newRoot.setLevel(0);
        for (Tag tag : ordered) {
            Tag parent = map.get(tag.getParentId());
            (parent == null ? newRoot : parent).getChilds().add(tag);
        }
        for (Tag tag : newRoot.getChilds()) {
            complete(tag, "", 1);
        }
        Tree tree = new Tree();
        tree.db = db;
        tree.root = newRoot;
        tree.tags = map;
        tree.systemTags = new ArrayList<>();
        tree.systemTags.add(systemTag(Tag.ALL_TAG_ID, "All", Tag.TagType.AllThings));
        tree.systemTags.add(systemTag(Tag.INBOX_TAG_ID, "Inbox", Tag.TagType.Inbox));
        tree.systemTags.add(systemTag(Tag.OUTTIME_TAG_ID, "Overdue", Tag.TagType.OutTimeTodo));
        // The trees show the system tags first among the top-level tags.
        newRoot.getChilds().addAll(0, tree.systemTags);
        return tree;
    }

    private static Tag systemTag(String id, String name, Tag.TagType type) {
        Tag tag = new Tag();
        tag.setTagId(id);
        tag.setName(name, true);
        tag.setTagType(type);
        tag.setExpression(type.name() + "=\"\"");
        return tag;
    }

    /**
     * Sets full name, level, type (read from the expression) and the expression's error.
     */
    private static void complete(Tag tag, String parentFullName, int level) {
        tag.setFullName(parentFullName.isEmpty() ? tag.getName() : parentFullName + "/" + tag.getName());
        tag.setLevel(level);
        try {
            tag.setTagType(ExpressParser.parseTagType(tag.getExpression(), true));
            new ExpressionParser(tag);
        } catch (Exception e) {
            tag.setTagType(Tag.TagType.Multiterm);
            tag.setErrorMsg(e.getMessage());
        }
        for (Tag child : tag.getChilds()) {
            complete(child, tag.getFullName(), level + 1);
        }
    }

    public static Tag getRootTag() {
        return tree().root;
    }

    /**
     * A tag of the tree, a system tag, or the root for "0"; null when there is none.
     */
    public static Tag getTag(String tagId) {
        Tree tree = tree();
        if ("0".equals(tagId)) {
            return tree.root;
        }
        for (Tag tag : tree.systemTags) {
            if (tag.getTagId().equals(tagId)) {
                return tag;
            }
        }
        return tree.tags.get(tagId);
    }

    /**
     * The tag with that full name (e.g. "Work/Report") or, failing that, that name; case is
     * ignored. Null when there is none.
     */
    public static Tag getTagByName(String name) {
        Tree tree = tree();
        List<Tag> all = new ArrayList<>(tree.tags.values());
        all.addAll(tree.systemTags);
        for (Tag tag : all) {
            if (tag.getFullName().equalsIgnoreCase(name)) {
                return tag;
            }
        }
        for (Tag tag : all) {
            if (tag.getName().equalsIgnoreCase(name)) {
                return tag;
            }
        }
        return null;
    }

    public static List<Tag> getSystemTags() {
        return new ArrayList<>(tree().systemTags);
    }

    /**
     * The plain tags most used by things (at most 10, most used first), marked "often": the
     * editors offer them unchecked.
     */
    public static List<Tag> getDefaultTags() {
        List<Tag> list = new ArrayList<>();
        Cursor c = Database.get().rawQuery("SELECT [TagId] FROM [tbTagThing] GROUP BY [TagId] ORDER BY COUNT(*) DESC", null);
        try {
            while (c.moveToNext() && list.size() < 10) {
                Tag tag = getTag(c.getString(0));
                if (tag != null && tag.getTagType() == Tag.TagType.General && tag.getStatus() == Tag.TagStatus.Inuse) {
                    Tag often = (Tag) tag.clone();
                    often.setAider("often");
                    list.add(often);
                }
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Whether the tag with that id lies below ancestor.
     */
    public static boolean isDescendantOf(String tagId, Tag ancestor) {
        Tree tree = tree();
        Tag tag = tree.tags.get(tagId);
        while (tag != null) {
            if (tag.getParentId().equals(ancestor.getTagId())) {
                return true;
            }
            tag = tree.tags.get(tag.getParentId());
        }
        return false;
    }

    /**
     * Adds all tags below parent to list, depth first, without the system tags; disabled tags
     * (with what is below them) only with includeDisabled.
     */
    public void loadChildTags(List<Tag> list, Tag parent, boolean includeDisabled) {
        for (Tag child : parent.getChilds()) {
            if (child.getTagType().value() > 100 && (includeDisabled || child.getStatus() != Tag.TagStatus.Disable)) {
                list.add(child);
                loadChildTags(list, child, includeDisabled);
            }
        }
    }

    /**
     * Adds the tags below parent whose name occurs in text (case ignored).
     */
    public void matchTags(List<Tag> list, Tag parent, String text) {
        List<Tag> all = new ArrayList<>();
        loadChildTags(all, parent, false);
        for (Tag tag : all) {
            if (!tag.getName().isEmpty() && text.toLowerCase().contains(tag.getName().toLowerCase())) {
                list.add(tag);
            }
        }
    }

    /**
     * Tag id to the number of open things the tag holds, for every tag of the tree and the system
     * tags; -1 for a tag whose expression fails.
     */
    public Map<String, Integer> getTodoSums() {
        List<Tag> all = new ArrayList<>();
        loadChildTags(all, getRootTag(), true);
        all.addAll(getSystemTags());
        List<Thing> things = new ThingSys().searchThings("", Thing.ThingStatus.Todo);
        Map<String, Integer> sums = new HashMap<>();
        for (Tag tag : all) {
            int sum = 0;
            try {
                ExpressionParser parser = new ExpressionParser(tag);
                for (Thing thing : things) {
                    if (parser.matches(thing)) {
                        sum++;
                    }
                }
            } catch (Exception e) {
                sum = -1;
            }
            sums.put(tag.getTagId(), sum);
        }
        return sums;
    }

    private static List<Tag> siblings(String parentId) {
        Tag parent = getTag(parentId == null || parentId.isEmpty() ? "0" : parentId);
        if (parent == null) {
            return null;
        }
        List<Tag> siblings = new ArrayList<>(parent.getChilds());
        siblings.removeAll(tree().systemTags);
        return siblings;
    }

    private static boolean hasSiblingNamed(List<Tag> siblings, String name, String exceptId) {
        for (Tag t : siblings) {
            if (!t.getTagId().equals(exceptId) && t.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static double lastSortNumber(List<Tag> siblings) {
        List<Double> sorts = new ArrayList<>();
        for (Tag t : siblings) {
            sorts.add(t.getSortNumber());
        }
        return Database.sortNumberAt(sorts, sorts.size());
    }

    private static String expressionOf(Tag tag) {
        return tag.getExpression().isEmpty() ? tag.getTagType().name() + "=\"\"" : tag.getExpression();
    }

    /**
     * Adds the tag (it gets its id here) as the last child of its parent: 1 done, -2 a sibling has
     * the same name, -1 failed.
     */
    public int addTag(Tag tag) {
        if (tag.getParentId() == null || tag.getParentId().isEmpty()) {
            tag.setParentId("0");
        }
        List<Tag> siblings = siblings(tag.getParentId());
        if (siblings == null) {
            return -1;
        }
        if (hasSiblingNamed(siblings, tag.getName(), "")) {
            return -2;
        }
        if (tag.getTagId() == null || tag.getTagId().isEmpty()) {
            tag.setTagId(Database.newId());
        }
        tag.setSortNumber(lastSortNumber(siblings));
        String now = Database.now();
        ContentValues v = new ContentValues();
        v.put("TagId", tag.getTagId());
        v.put("ParentId", tag.getParentId());
        v.put("Name", tag.getName());
        v.put("Expression", expressionOf(tag));
        v.put("Status", tag.getStatus().ordinal());
        v.put("SortNumber", tag.getSortNumber());
        v.put("Remark", tag.getRemark());
        v.put("LastModify", now);
        v.put("CreateTime", now);
        if (Database.get().insert("tbTag", null, v) == -1) {
            return -1;
        }
        reset();
        fire(TagChangeType.add, getTag(tag.getTagId()));
        return 1;
    }

    /**
     * Saves name, parent, expression and remark of edited onto original (edited gets its id): 1
     * done, -2 a sibling has the same name, -4 the new parent lies below the tag, -1 failed.
     */
    public int editTag(Tag edited, Tag original) {
        String parentId = edited.getParentId() == null || edited.getParentId().isEmpty() ? "0" : edited.getParentId();
        if (parentId.equals(original.getTagId()) || isDescendantOf(parentId, original)) {
            return -4;
        }
        List<Tag> siblings = siblings(parentId);
        if (siblings == null) {
            return -1;
        }
        if (hasSiblingNamed(siblings, edited.getName(), original.getTagId())) {
            return -2;
        }
        edited.setTagId(original.getTagId());
        ContentValues v = new ContentValues();
        v.put("ParentId", parentId);
        v.put("Name", edited.getName());
        v.put("Expression", expressionOf(edited));
        v.put("Remark", edited.getRemark());
        if (!parentId.equals(original.getParentId())) {
            v.put("SortNumber", lastSortNumber(siblings));
        }
        v.put("LastModify", Database.now());
        if (Database.get().update("tbTag", v, "[TagId]=?", new String[]{original.getTagId()}) == 0) {
            return -1;
        }
        reset();
        fire(TagChangeType.edit, getTag(original.getTagId()));
        return 1;
    }

    /**
     * Deletes the tag with the tags below it; things lose these tags, groups lose them too.
     */
    public boolean deleteTag(Tag tag) {
        Tag stored = tree().tags.get(tag.getTagId());
        if (stored == null) {
            return false;
        }
        List<Tag> subtree = new ArrayList<>();
        subtree.add(stored);
        loadChildTags(subtree, stored, true);
        SQLiteDatabase db = Database.get();
        db.beginTransaction();
        try {
            for (Tag t : subtree) {
                deleteTagRows(db, t.getTagId());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        reset();
        fire(TagChangeType.del, tag);
        return true;
    }

    /**
     * Deletes the tag's row and its links to things and groups, in the caller's transaction.
     */
    private static void deleteTagRows(SQLiteDatabase db, String tagId) {
        String[] id = new String[]{tagId};
        db.delete("tbTagThing", "[TagId]=?", id);
        db.delete("tbTagLinkTagGroup", "[TagId]=?", id);
        db.delete("tbTag", "[TagId]=?", id);
    }

    /**
     * Saves the status (in use or disabled) of the tag.
     */
    public boolean updateTag(Tag tag) {
        ContentValues v = new ContentValues();
        v.put("Status", tag.getStatus().ordinal());
        v.put("LastModify", Database.now());
        if (Database.get().update("tbTag", v, "[TagId]=?", new String[]{tag.getTagId()}) == 0) {
            return false;
        }
        reset();
        fire(TagChangeType.editStatu, getTag(tag.getTagId()));
        return true;
    }

    /**
     * Merges from into to: the things, group places and child tags of from go to to, then from is
     * deleted. 1 done, -4 to is from or lies below it, -2 not two plain tags or a child name is
     * taken under to, -1 failed.
     */
    public int mergeTag(Tag from, Tag to) {
        Tag source = getTag(from.getTagId());
        Tag target = getTag(to.getTagId());
        if (source == null || target == null) {
            return -1;
        }
        if (source.equals(target) || isDescendantOf(target.getTagId(), source)) {
            return -4;
        }
        if (source.getTagType() != Tag.TagType.General || target.getTagType() != Tag.TagType.General) {
            return -2;
        }
        for (Tag child : source.getChilds()) {
            if (hasSiblingNamed(target.getChilds(), child.getName(), "")) {
                return -2;
            }
        }
        String now = Database.now();
        String[] ids = new String[]{target.getTagId(), now, source.getTagId()};
        SQLiteDatabase db = Database.get();
        db.beginTransaction();
        try {
            db.execSQL("INSERT OR IGNORE INTO [tbTagThing] ([ThingId], [TagId], [LastModify], [CreateTime])"
                    + " SELECT [ThingId], ?, ?, [CreateTime] FROM [tbTagThing] WHERE [TagId]=?", ids);
            db.execSQL("INSERT OR IGNORE INTO [tbTagLinkTagGroup] ([GroupId], [TagId], [SortNumber], [State], [LastModify], [CreateTime])"
                    + " SELECT [GroupId], ?, [SortNumber], [State], ?, [CreateTime] FROM [tbTagLinkTagGroup] WHERE [TagId]=?", ids);
            db.execSQL("UPDATE [tbTag] SET [ParentId]=?, [LastModify]=? WHERE [ParentId]=?", ids);
            deleteTagRows(db, source.getTagId());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        reset();
        fire(TagChangeType.marge, getTag(target.getTagId()));
        return 1;
    }

    /**
     * Puts source beside target (same parent), before it or, with after, behind it: 1 done, -4
     * target lies below source, -2 a new sibling has the same name.
     */
    public int moveTag(Tag source, Tag target, boolean after) {
        if (isDescendantOf(target.getTagId(), source)) {
            return -4;
        }
        List<Tag> siblings = siblings(target.getParentId());
        if (siblings == null) {
            return -1;
        }
        if (hasSiblingNamed(siblings, source.getName(), source.getTagId())) {
            return -2;
        }
        List<Double> others = new ArrayList<>();
        int index = 0;
        for (Tag t : siblings) {
            if (t.getTagId().equals(source.getTagId())) {
                continue;
            }
            if (t.getTagId().equals(target.getTagId())) {
                index = after ? others.size() + 1 : others.size();
            }
            others.add(t.getSortNumber());
        }
        ContentValues v = new ContentValues();
        v.put("ParentId", target.getParentId());
        v.put("SortNumber", Database.sortNumberAt(others, index));
        v.put("LastModify", Database.now());
        if (Database.get().update("tbTag", v, "[TagId]=?", new String[]{source.getTagId()}) == 0) {
            return -1;
        }
        reset();
        fire(TagChangeType.sort, getTag(source.getTagId()));
        return 1;
    }

    /**
     * The status shown in the tag's thing list.
     */
    public void saveListStatus(String tagId, Thing.ThingStatus status) {
        ContentValues v = new ContentValues();
        v.put("ListStatus", status.value());
        saveListSetting(tagId, v);
    }

    /**
     * The order of the tag's thing list (ThingListOrderParam text).
     */
    public void saveListOrder(String tagId, String order) {
        ContentValues v = new ContentValues();
        v.put("ListOrder", order);
        saveListSetting(tagId, v);
    }

    private void saveListSetting(String tagId, ContentValues v) {
        v.put("LastModify", Database.now());
        Database.get().update("tbTag", v, "[TagId]=?", new String[]{tagId});
        reset();
        fire(TagChangeType.edit, getTag(tagId));
    }

    /**
     * A tbClientConfig value (e.g. "DefaultThingsParam", "ThingsShortMenu"); "" when not set.
     */
    public static String getClientConfig(String key) {
        Cursor c = Database.get().rawQuery("SELECT [CValue] FROM [tbClientConfig] WHERE [CKey]=?", new String[]{key});
        try {
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    public static void setClientConfig(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("CKey", key);
        v.put("CValue", value);
        Database.get().insertWithOnConflict("tbClientConfig", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
