/*
 * Builds and maintains the row model for a list screen. load chooses a source by list type: tag
 * rows with counts for tag groups and directory tags, or a tree of thing rows otherwise, and swaps
 * it in for the old one. Thing rows live in an ItemStore whose items list is what is shown, while
 * groupMap holds children by parent key and keyMap holds further rows sharing a thing id under
 * their first row; expandItem and toggleGroup move rows between these maps and the visible list.
 * finishThing and recycleThing remove a row at once and persist it after a 500 ms timer, recording
 * enough position state for restoreThing to undo the last one. Open parents and groups can be
 * saved as string keys and reopened from them, and tag rows support pick-and-drop reordering.
 */
package com.dranozo.android.phone.thinglist;

import android.content.Context;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.thing.DateFormatUtils;
import com.dranozo.android.phone.thing.ThingItem;
import com.dranozo.entity.Tag;
import com.dranozo.entity.TagOfGroup;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ExpressParser;
import com.dranozo.sys.TagGroupSys;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Only load, the four key save and restore methods, getSelectedCount and clearSelection are
 * synchronized; finishThing and recycleThing persist from Timer threads.
 */
public class ThingListDataProvider {
    /**
     * Source of TagItem ids. Each load resets it to 0, and it goes up once per tag row, including
     * tags that fail to load, so ids can skip.
     */
    private long idCounter;
    private Context context;
    private ThingListParam listParam;
    private ListSource source;
    /**
     * Which of finishThing or recycleThing made the pending removal, so restoreThing knows whether
     * to undo a completion or a recycle.
     */
    private doType lastOperation = doType.finish;
    /**
     * Timer of the last recycleThing; restoreThing cancels it so the recycle is not persisted if
     * it has not fired yet.
     */
    private Timer recycleTimer;
    /**
     * movingIndex, sortNumber and movingTag hold the tag taken out by pickTag until dropTag puts
     * it back; -1 means none.
     */
    private int movingIndex = -1;
    private double sortNumber = -1d;
    /**
     * removedIndex and removedThing are the row taken out by the last finish or recycle;
     * removedChildIndex and childIndex are its positions in its keyMap group and its parent's
     * groupMap list, -1 when not recorded.
     */
    private int removedIndex = -1;
    private ThingItem removedThing;
    private int removedChildIndex = -1;
    private int childIndex = -1;
    /**
     * Status filter from the last load; All keeps finished rows in place instead of removing them.
     */
    private Thing.ThingStatus status = Thing.ThingStatus.Todo;
    private boolean outline = false;
    /**
     * True for tag-group and directory-tag lists; finish, recycle and restore do nothing then.
     */
    private boolean groupMode = false;
    private TagItem movingTag;
    /**
     * Read by refreshChildren, which toggles each descendant until its expanded flag equals this
     * value.
     */
    public boolean showFinished = false;

    public ThingListDataProvider(Context context) {
        this.context = context;
    }

    /**
     * Builds the new source completely before touching the old one, so the old rows stay readable
     * while loading. For a Tag factor with no matching tag it returns early, keeping the old
     * source even though listParam and status have already changed. An exception thrown during
     * loading also leaves the old source in place.
     */
    public synchronized void load(ThingListParam listParam, ThingListOrderParam orderParam, Thing.ThingStatus status, StringBuilder outInfo) throws Exception {
        this.listParam = listParam;
        this.status = status;
        this.outline = listParam.isOutline();
        idCounter = 0;
        ListSource newSource;

        // TagGroup and directory tags give tag rows. Thing gives one parent with its children. Any
        // other type, and non-directory tags, list what DateFormatUtils.getThings returns for the
        // parameters.
        switch (listParam.getType()) {
            case TagGroup:
                this.groupMode = true;
                newSource = new ListSource(true);
                loadTagGroup(newSource, listParam.getFactor(), status, outInfo);
                break;
            case Thing:
                this.groupMode = false;
                newSource = new ListSource(false);
                loadSingleThing(newSource, listParam.getFactor(), status, orderParam);
                break;
            case Tag: {
                Tag tag = TagSys.getTag(listParam.getFactor());
                if (tag == null) {
                    return;
                }
                if (tag.getTagType() == Tag.TagType.Dir) {
                    this.groupMode = true;
                    newSource = new ListSource(true);
                    loadTagChildren(newSource, tag, status);
                } else {
                    this.groupMode = false;
                    newSource = new ListSource(false);
                    List<Thing> things = DateFormatUtils.getThings(listParam, status);
                    loadThingList(newSource, things, orderParam);
                }
                break;
            }
            default:
                this.groupMode = false;
                newSource = new ListSource(false);
                List<Thing> things = DateFormatUtils.getThings(listParam, status);
                loadThingList(newSource, things, orderParam);
                break;
        }

        // clear nulls the old store's collections, so any ItemStore taken from getThingData
        // before this load is empty afterwards.
        if (this.source != null) {
            if (this.source.tagItems != null)
                this.source.tagItems.clear();
            if (this.source.itemStore != null) {
                source.itemStore.clear();
                this.source = null;
            }
        }
        this.source = newSource;
    }

    private void loadSingleThing(ThingListDataProvider.ListSource newSource, String factor, Thing.ThingStatus status, ThingListOrderParam orderParam) {
        ItemStore itemStore = new ItemStore();
        newSource.itemStore = itemStore;

        String[] sub = factor.split(",");
        ThingSys sys = new ThingSys();
        // factor is a thing id optionally followed by a comma and a recur id; without the second
        // part the recur id is empty.
        Thing parentThing = sys.getThing(sub[0], sub.length < 2 ? "" : sub[1]);
        // A missing or deleted parent leaves the new store empty, and that empty store still
        // replaces the old source.
        if (parentThing == null || parentThing.isDel()) {
            return;
        }

        List<Thing> childList = ThingSys.getChildThings(parentThing.getThingId(), parentThing.getRecurId(), status);
        List<ThingItem> items = itemStore.getItems();
        // The parent row is numbered 0 and the children 1 to n, so linkChildren can find the
        // parent among these rows.
        items.add(new ThingItem(0, parentThing));
        for (int i = 0, len = childList.size(); i < len; i++) {
            items.add(new ThingItem(i + 1, childList.get(i)));
        }

        List<ThingItem> processedItems = new ArrayList<>();
        groupChildren(itemStore, processedItems);
        linkChildren(itemStore, processedItems, orderParam);

        // Removing the grouped and linked rows leaves only top-level rows, which expandAll then
        // opens one level.
        items.removeAll(processedItems);
        DateFormatUtils.sortThings(orderParam, items);
        expandAll(itemStore);
    }

    private void loadTagChildren(ListSource newSource, Tag parent, Thing.ThingStatus status) throws Exception {
        // Each child tag becomes one row whose depth is the count ExpressParser.countThings
        // reports for the status; the collected things are discarded. A failure for any child
        // aborts the whole load, unlike in loadTagGroup.
        List<Tag> childList = parent.getChilds();
        for (Tag child : childList) {
            idCounter++;
            TagItem item = new TagItem(idCounter, child.getTagId(), child.getName());
            List<Thing> tempThings = new ArrayList<>();
            item.setDepth(ExpressParser.countThings(child, status, tempThings));
            newSource.tagItems.add(item);
        }
    }

    private void loadTagGroup(ListSource newSource, String group, Thing.ThingStatus status, StringBuilder outInfo) {
        // Missing tags, and tags whose count throws, are reported in outInfo and skipped but still
        // use up an id. A final addGroupTag row is always appended, even when the group is empty.
        List<TagOfGroup> groups = TagGroupSys.getTagsOfGroup(group);
        for (TagOfGroup t : groups) {
            idCounter++;
            Tag tag = TagSys.getTag(t.getTagId());
            if (tag == null) {
                outInfo.append("error:the tag not exist " + t.getName() + "\r\n");
                continue;
            }
            try {
                TagItem item = new TagItem(idCounter, tag.getTagId(), tag.getName());
                List<Thing> tempThings = new ArrayList<>();
                item.setDepth(ExpressParser.countThings(tag, status, tempThings));
                newSource.tagItems.add(item);
            } catch (Exception e) {
                outInfo.append("error:" + e.getMessage() + t.getName() + "\r\n");
            }
        }
        idCounter++;
        TagItem item = new TagItem(idCounter, "addGroupTag", context.getString(R.string.addTag));
        newSource.tagItems.add(item);
    }

    /**
     * Same grouping and linking as loadSingleThing but without expandAll, so children stay only in
     * groupMap until their parent is opened.
     */
    private void loadThingList(ListSource newSource, List<Thing> things, ThingListOrderParam orderParam) {
        ItemStore itemStore = new ItemStore();
        newSource.itemStore = itemStore;
        List<ThingItem> processedItems = new ArrayList<>();
        for (int i = 0, len = things.size(); i < len; i++) {
            itemStore.getItems().add(new ThingItem(i, things.get(i)));
        }
        groupChildren(itemStore, processedItems);
        linkChildren(itemStore, processedItems, orderParam);
        itemStore.getItems().removeAll(processedItems);
        DateFormatUtils.sortThings(orderParam, itemStore.getItems());
    }

    public void sortAll(ThingListOrderParam orderParam) {
        // Returns without sorting when the list parameter reports isGroupDir.
        if (listParam != null && listParam.isGroupDir()) {
            return;
        }
        // Closing every open group and parent first leaves only top-level rows shown, so sorting
        // them cannot separate an open row from the children inserted after it.
        removeCollapsedChildren(source.itemStore);
        hideGroupChildren(source.itemStore);

        // Child lists are sorted in place so a later expand shows them in the new order; keyMap
        // member lists are not re-sorted.
        for (List<ThingItem> things : source.itemStore.groupMap.values()) {
            DateFormatUtils.sortThings(orderParam, things);
        }

        DateFormatUtils.sortThings(orderParam, source.itemStore.getItems());
    }

    /**
     * Scans every row, including the group members groupChildren just collected, and files each
     * row whose parent is among the rows under the key parentId + parentRId. A child whose parent
     * is not loaded stays at top level. Each linked row is reported as processed so the caller
     * removes it from the visible list.
     */
    private void linkChildren(ItemStore itemStore, List<ThingItem> outProcessedItems, ThingListOrderParam orderParam) {
        List<ThingItem> items = itemStore.getItems();
        HashMap<String, List<ThingItem>> groupMap = itemStore.groupMap;
        for (int i = 0, count = items.size(); i < count; i++) {
            ThingItem item = items.get(i);
            String parentId = item.getThing().getParentId();
            if (parentId.isEmpty()) {
                continue;
            }
            String parentRId = item.getThing().getParentRId();
            ThingItem parent = findItem(parentId, parentRId, items);
            if (parent == null) {
                continue;
            }
            parent.setHasChildren(true);
            // Plain concatenation, the same key expandItem builds from a parent's thing id and
            // recur id.
            String key = parentId + parentRId;
            if (!groupMap.containsKey(key)) {
                groupMap.put(key, new ArrayList<ThingItem>());
            }
            List<ThingItem> group = groupMap.get(key);
            // 留虚拟行处理 条件：父任务的虚拟行同时也是一个子任务，有这样的情况吧
            if (item.isGroupItem()) {
                if (!containsItem(item.getThingId(), group)) {
                    group.add(item);
                }
            } else {
                group.add(item);
            }
            // Every linked row, including a group member skipped above, is reported so the caller
            // takes it off the top level.
            outProcessedItems.add(item);
        }
        for (List<ThingItem> group : groupMap.values()) {
            DateFormatUtils.sortThings(orderParam, group);
        }
    }

    public void expandAll(ItemStore itemStore) {
        // Rows are collected first because expandItem inserts into the same list, which would
        // break the iteration. Only rows shown at the start are opened, one level each, with their
        // children indented 55.
        List<ThingItem> groupItems = new ArrayList<>();
        for (ThingItem item : itemStore.getItems()) {
            if (item.hasChildren()) {
                groupItems.add(item);
            }
        }
        for (ThingItem item : groupItems) {
            expandItem(itemStore, item, 0, true);
        }
    }

    /**
     * Walks the whole child tree under item through groupMap and toggles each child whose expanded
     * flag differs from showFinished, so afterwards every descendant's flag equals showFinished.
     * Each child's own indent is passed as depth, so grandchildren go 55 further in. Returns
     * quietly in tag mode or when item has no child list.
     */
    public void refreshChildren(ThingItem item) {
        ItemStore itemStore = getThingData();
        if (itemStore == null) {
            return;
        }
        HashMap<String, List<ThingItem>> groups = itemStore.groupMap;
        if (groups == null) {
            return;
        }

        List<ThingItem> children = groups.get(item.getThingId() + item.getThing().getRecurId());
        if (children == null) {
            return;
        }
        for (ThingItem child : children) {
            // Example: expanded with showFinished false gives true, so the child closes; closed
            // with showFinished true also gives true, so it opens.
            if (child.isExpanded() ^ showFinished) {
                expandItem(itemStore, child, child.getIndent(), true);
            }

            refreshChildren(child);
        }
    }

    private boolean containsItem(String id, List<ThingItem> things) {
        for (ThingItem item : things) {
            if (item.getThingId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search for the first row matching both thing id and recur id; id must be non-null
     * because equals is called on it.
     */
    private ThingItem findItem(String id, String recurId, List<ThingItem> things) {
        for (ThingItem item : things) {
            if (id.equals(item.getThingId())) {
                if (recurId.equals(item.getRecurId())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 when the item has no groupMap entry.
     */
    public int countChildren(ItemStore itemStore, ThingItem item) {
        HashMap<String, List<ThingItem>> groupMap = itemStore.groupMap;
        List<ThingItem> group = groupMap.get(item.getThingId() + item.getThing().getRecurId());
        return group == null ? 0 : group.size();
    }

    /**
     * Toggles item. Opening inserts its groupMap children right after it; closing removes them
     * together with every open descendant row. With keepFinished each child's indent becomes depth
     * + 55, so depth 55 gives 110; with false the indents stay as they are. The flag flips even
     * when item has no children.
     */
    public void expandItem(ItemStore itemStore, ThingItem item, int depth, boolean keepFinished) {
        HashMap<String, List<ThingItem>> groupMap = itemStore.groupMap;
        List<ThingItem> items = itemStore.getItems();
        List<ThingItem> childItems = groupMap.get(item.getThingId() + item.getThing().getRecurId());
        if (childItems != null) {
            boolean collapsed = item.isExpanded();
            // When this call closes item, each open group head among the children is closed first
            // so its members leave the list too.
            for (ThingItem thingItem : childItems) {
                // Children are deselected whether they are being shown or hidden.
                thingItem.setSelected(false);
                if (keepFinished)
                    thingItem.setIndent(depth + 55);

                if (collapsed && thingItem.isGroupItem() && thingItem.isGroupHead() && thingItem.isGroupExpanded()) {
                    // 折叠后，也要折叠展开的分组
                    toggleGroup(itemStore, thingItem, 0, false);
                }
            }

            if (item.isExpanded()) {
                collapseItems(itemStore, childItems);
            } else {
                // Children go directly after item, ahead of any rows that followed it.
                items.addAll(items.indexOf(item) + 1, childItems);
            }
        }

        item.setExpanded(!item.isExpanded());
    }

    /**
     * Recursive close. Each row with children is marked closed and its subtree removed, and each
     * open group is closed, before the rows themselves leave the list. removeAll ignores rows that
     * are not shown, and a null list, as for a row with no map entry, ends the recursion.
     */
    private void collapseItems(ItemStore itemStore, List<ThingItem> inItems) {
        if (inItems == null) {
            return;
        }
        HashMap<String, List<ThingItem>> groupMap = itemStore.groupMap;
        for (ThingItem item : inItems) {
            if (item.hasChildren()) {
                item.setExpanded(false);
                collapseItems(itemStore, groupMap.get(item.getThingId() + item.getRecurId()));
            }
            if (item.isGroupExpanded()) {
                toggleGroup(itemStore, item, 0, false);
            }
        }
        itemStore.getItems().removeAll(inItems);
    }

    /**
     * Closes every shown parent and removes its direct children. Nested open parents are handled
     * in the same pass because they are shown and collected too. Candidates are gathered first so
     * removal does not disturb the scan.
     */
    private void hideGroupChildren(ItemStore itemStore) {
        List<ThingItem> tempGroups = new ArrayList<>();
        List<ThingItem> items = itemStore.getItems();
        for (ThingItem item : items) {
            if (item.hasChildren() && item.isExpanded()) {
                tempGroups.add(item);
            }
        }

        HashMap<String, List<ThingItem>> groupMap = itemStore.groupMap;
        for (ThingItem item : tempGroups) {
            item.setExpanded(false);
            List<ThingItem> children = groupMap.get(item.getThingId() + item.getRecurId());
            if (children != null) {
                items.removeAll(children);
            }
        }
    }

    // 收集展开的父项
    public synchronized ArrayList<String> getExpandedKeys() {
        // Each key has the form factor&thingId&recurId&indent; factor t1, thing a, an empty recur
        // id and indent 55 give t1&a&&55. Keys come in row order, so a parent's key comes before
        // the keys of its shown children.
        ArrayList<String> keys = new ArrayList<>();
        if (source == null || source.itemStore == null) {
            return keys;
        }
        List<ThingItem> items = source.itemStore.getItems();
        String prefix = listParam.getFactor();
        for (ThingItem item : items) {
            if (item.hasChildren() && item.isExpanded()) {
                keys.add(prefix + '&' + item.getThingId() + '&' + item.getRecurId() + '&' + item.getIndent());
            }
        }
        return keys;
    }

    /**
     * Keys from another factor are ignored. Saved order matters because a nested parent can only
     * be found after its own parent has been opened and has inserted it. split keeps the inner
     * empty part of t1&a&&55, giving four parts, and the saved indent is passed as depth.
     */
    public synchronized void restoreExpandedKeys(List<String> keys) {
        if (keys == null || keys.size() < 1 || source.itemStore == null)
            return;

        for (String key : keys) {
            String[] strings = key.split("&");
            if (!listParam.getFactor().equals(strings[0]))
                continue;
            ItemStore itemStore = source.itemStore;
            ThingItem item = findItemByKeys(strings[1], strings[2], itemStore.getItems());
            if (item != null && item.hasChildren() && !item.isExpanded()) {
                expandItem(itemStore, item, Integer.valueOf(strings[3]), true);
            }
        }
    }

    /**
     * Size of the group including its head: -1 when no head is registered for the thing id,
     * otherwise members + 1, so a head with two members gives 3. A result above 1 therefore means
     * at least one member besides the head.
     */
    public int countGroupChildren(ItemStore itemStore, ThingItem item) {
        HashMap<String, List<ThingItem>> groupMap = itemStore.getKeyMap();
        List<ThingItem> group = groupMap.get(item.getThingId());
        return group == null ? -1 : group.size() + 1;
    }

    /**
     * The first group item seen for a thing id becomes the head, with an empty member list, and
     * starts collapsed. Each later group item is appended to the list of the head with its thing
     * id and reported as processed, so the caller drops it from the visible list. keyMap is
     * cleared first so a rebuild starts empty.
     */
    private void groupChildren(ItemStore itemStore, List<ThingItem> outProcessedItems) {
        itemStore.getKeyMap().clear();
        List<ThingItem> items = itemStore.getItems();
        HashMap<String, List<ThingItem>> groupMap = itemStore.getKeyMap();
        List<ThingItem> group = null;
        for (int i = 0, count = items.size(); i < count; i++) {
            ThingItem item = items.get(i);
            if (!item.isGroupItem()) {
                continue;
            }

            // Any value other than -1 means a head for this thing id was already seen earlier in
            // the scan.
            int ret = countGroupChildren(itemStore, item);
            switch (ret) {
                case -1:
                    group = new ArrayList<>();
                    item.setGroupHead(true);
                    item.setGroupExpanded(false);
                    groupMap.put(item.getThingId(), group);
                    break;
                default:
                    groupMap.get(item.getThingId()).add(item);
                    outProcessedItems.add(item);
                    item.setGroupHead(false);
                    break;
            }
        }
    }

    /**
     * Same match as findItem, used with the ids parsed from saved keys; only shown rows can be
     * found.
     */
    private ThingItem findItemByKeys(String key, String recurId, List<ThingItem> items) {
        for (ThingItem item : items) {
            if (key.equals(item.getThingId())) {
                if (recurId.equals(item.getRecurId())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Closes every open group head and takes its keyMap members out of the visible list; heads are
     * gathered first so removal does not disturb the scan.
     */
    private void removeCollapsedChildren(ItemStore itemStore) {
        List<ThingItem> tempGroups = new ArrayList<>();
        List<ThingItem> items = itemStore.getItems();
        for (ThingItem item : items) {
            if (item.isGroupItem() && item.isGroupHead() && item.isGroupExpanded()) {
                tempGroups.add(item);
            }
        }

        HashMap<String, List<ThingItem>> groupMap = itemStore.getKeyMap();
        for (ThingItem item : tempGroups) {
            item.setGroupExpanded(false);
            List<ThingItem> children = groupMap.get(item.getThingId());
            if (children != null) {
                items.removeAll(children);
            }
        }
    }

    /**
     * Opens or closes the group of rows sharing item's thing id. Members sit at the head's level:
     * with keepFinished their indent becomes depth itself, not depth + 55. Closing also closes any
     * open member's children. Opening inserts the members right after the head and then closes the
     * head's own children if they are shown, so the head ends up closed with its members below it.
     */
    public void toggleGroup(ItemStore itemStore, ThingItem item, int depth, boolean keepFinished) {
        List<ThingItem> list = itemStore.getItems();
        HashMap<String, List<ThingItem>> groupMap = itemStore.getKeyMap();
        List<ThingItem> group = groupMap.get(item.getThingId());
        if (group != null) {
            boolean collapsed = item.isGroupExpanded();
            for (ThingItem thingItem : group) {
                thingItem.setSelected(false);
                if (keepFinished)
                    thingItem.setIndent(depth);

                if (collapsed && thingItem.hasChildren() && thingItem.isExpanded()) {
                    // 折叠后，也要折叠展开的父项
                    expandItem(itemStore, thingItem, 0, false);
                }
            }
            if (collapsed) {
                list.removeAll(group);
            } else {
                list.addAll(list.indexOf(item) + 1, group);
                if (item.hasChildren() && item.isExpanded()) {
                    expandItem(itemStore, item, 0, false);
                }
            }
        }
        item.setGroupExpanded(!item.isGroupExpanded());
    }

    /**
     * Records each open group head, using the key format of getExpandedKeys.
     */
    public synchronized ArrayList<String> getCollapsedKeys() {
        ArrayList<String> keys = new ArrayList<>();
        if (source == null || source.itemStore == null) {
            return keys;
        }

        List<ThingItem> items = source.itemStore.getItems();
        String prefix = listParam.getFactor();
        for (ThingItem item : items) {
            if (item.isGroupItem() && item.isGroupHead() && item.isGroupExpanded()) {
                keys.add(prefix + '&' + item.getThingId() + '&' + item.getRecurId() + '&' + item.getIndent());
            }
        }
        return keys;
    }

    /**
     * Reopens the heads named by saved keys of the current factor that are closed now; the saved
     * indent becomes the members' indent directly.
     */
    public synchronized void restoreCollapsedKeys(List<String> keys) {
        if (keys == null || keys.size() < 1 || source.itemStore == null)
            return;

        for (String key : keys) {
            String[] strings = key.split("&");
            if (!listParam.getFactor().equals(strings[0]))
                continue;
            ItemStore itemStore = source.itemStore;
            ThingItem item = findItemByKeys(strings[1], strings[2], itemStore.getItems());
            if (item != null && item.isGroupItem() && item.isGroupHead() && !item.isGroupExpanded()) {
                toggleGroup(itemStore, item, Integer.valueOf(strings[3]), true);
            }
        }
    }

    public ThingListParam getListParam() {
        return listParam;
    }

    public boolean isOutline() {
        return outline;
    }

    /**
     * Sort number of the tag held by pickTag; -1 before any pick and after dropTag, and left
     * unchanged by pickTag when the tag has no group entry.
     */
    public Double getSortNumber() {
        return sortNumber;
    }

    /**
     * Counts tag rows in tag mode, otherwise only shown thing rows; hidden children and group
     * members are not counted.
     */
    public int getCount() {
        if (source == null)
            return 0;
        return source.tagMode ? source.tagItems.size() : source.itemStore.getItems().size();
    }

    public TagItem getTagItem(int position) {
        if (!source.tagMode || position < 0 || position >= getCount()) {
            return null;
        }
        return source.tagItems.get(position);
    }

    /**
     * Null in tag mode; otherwise the live store, whose lists the expand and toggle methods change
     * in place.
     */
    public ItemStore getThingData() {
        if (source.tagMode) {
            return null;
        }
        return source.itemStore;
    }

    public ThingItem getThingAt(int pos) {
        if (source.tagMode) {
            return null;
        }
        List<ThingItem> items = source.itemStore.getItems();
        if (items == null || pos < 0 || pos >= items.size()) {
            return null;
        }

        return items.get(pos);
    }

    /**
     * Only shown rows are scanned. Duplicates by equals and hashCode are dropped while the order
     * of first appearance is kept.
     */
    public List<Thing> getSelectedThings() {
        List<Thing> selectedThings = new ArrayList<>();
        if (source.tagMode) {
            return selectedThings;
        }
        for (ThingItem item : source.itemStore.getItems()) {
            if (item.isSelected()) {
                selectedThings.add(item.getThing());
            }
        }

        Set<Thing> uniqueThingSet = new HashSet<>();
        List<Thing> uniqueSelectedThings = new ArrayList<>();
        for (Thing thing : selectedThings) {
            if (uniqueThingSet.add(thing)) {
                uniqueSelectedThings.add(thing);
            }
        }
        return uniqueSelectedThings;
    }

    /**
     * Same scan and de-duplication as getSelectedThings, returning the rows themselves.
     */
    public List<ThingItem> getSelectedItems() {
        List<ThingItem> selectedItems = new ArrayList<>();
        if (source.tagMode) {
            return selectedItems;
        }
        for (ThingItem item : source.itemStore.getItems()) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        Set<ThingItem> uniqueItemSet = new HashSet<>();
        List<ThingItem> uniqueSelectedItems = new ArrayList<>();
        for (ThingItem item : selectedItems) {
            if (uniqueItemSet.add(item)) {
                uniqueSelectedItems.add(item);
            }
        }
        return uniqueSelectedItems;
    }

    /**
     * Counts selected shown rows without the de-duplication getSelectedItems applies; returns 0
     * before the first load.
     */
    public synchronized int getSelectedCount() {
        int count = 0;
        if (source == null || source.tagMode) {
            return count;
        }
        for (ThingItem item : source.itemStore.getItems()) {
            if (item.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Deselects shown rows only.
     */
    public synchronized void clearSelection() {
        if (source.tagMode) {
            return;
        }
        for (ThingItem item : source.itemStore.getItems()) {
            item.setSelected(false);
        }
    }

    /**
     * Reads the row at position directly, with no bounds check, from the tag rows or the shown
     * thing rows.
     */
    public long getItemId(int position) {
        return source.tagMode ? source.tagItems.get(position).getId() : source.itemStore.items.get(position).getId();
    }

    public boolean isGroupMode() {
        return groupMode;
    }

    /**
     * toPos indexes the list after removal: moving A from 0 to 2 in A, B, C removes A to give B, C
     * and then inserts at 2 to give B, C, A. Only the order in memory changes.
     */
    public void moveTag(int fromPos, int toPos) {
        if (!source.tagMode || fromPos == toPos) {
            return;
        }
        TagItem item = source.tagItems.remove(fromPos);
        source.tagItems.add(toPos, item);
    }

    /**
     * Takes the tag row out of the list until dropTag, and looks up the tag's stored sort number
     * within the current group factor.
     */
    public void pickTag(int pos) {
        if (!source.tagMode) {
            return;
        }
        movingTag = source.tagItems.remove(pos);
        movingIndex = pos;
        TagGroupSys tagGroupSys = new TagGroupSys();
        TagOfGroup group = tagGroupSys.getTagOfGroup(listParam.getFactor(), movingTag.getTagId());
        if (group != null) {
            sortNumber = group.getSortNumber();
        }
    }

    /**
     * Puts the held tag back at its original index, or at the end when that index is now past the
     * end. Picking index 3 from four rows leaves three, so 3 is out of range and the tag goes to
     * the end, which is index 3. Returns the position, or -1 when nothing is held.
     */
    public int dropTag() {
        if (!source.tagMode || movingTag == null) {
            return -1;
        }
        int pos = -1;
        if (movingIndex >= 0 && movingIndex < source.tagItems.size()) {
            pos = movingIndex;
        } else {
            pos = source.tagItems.size();
        }
        source.tagItems.add(pos, movingTag);
        movingTag = null;
        movingIndex = -1;
        sortNumber = -1;
        return pos;
    }

    /**
     * Moves a shown row only; groupMap and keyMap lists and the stored order stay unchanged.
     */
    public void moveThing(int fromPos, int toPos) {
        if (source.tagMode || fromPos == toPos) {
            return;
        }

        ThingItem item = source.itemStore.getItems().remove(fromPos);
        source.itemStore.getItems().add(toPos, item);
    }

    public void finishThing(int position) {
        if (isGroupMode()) {
            return;      // 结束不支持分组下的任务
        }

        // getThingAt returns null for an out-of-range position, whereas remove on the list needs a
        // valid index.
        ThingItem item = status == Thing.ThingStatus.All ? getThingAt(position) : source.itemStore.getItems().remove(position);
        removedIndex = position;
        removedThing = item;
        lastOperation = doType.finish;
        if (item == null) {
            return;
        }
        final Thing thing = item.getThing();
        // The clone keeps the state from before the toggle, and it is what setCompleted receives.
        final Thing copy = (Thing) thing.clone();
        boolean finish = thing.getStatus() == Thing.ThingStatus.Todo;
        thing.setStatus(finish ? Thing.ThingStatus.Finish : Thing.ThingStatus.Todo);
        thing.setDtFinish(finish ? DateTime.now() : null);

        if (status != Thing.ThingStatus.All) {
            unlinkFromParent(position, item);
            relinkToParent(position, item);
        }

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                List<Thing> oldThings = new ArrayList<>();
                oldThings.add(copy);
                ThingSys thingSys = new ThingSys();
                // Read when the timer fires, so it reflects the row's status at that moment rather
                // than at the call.
                boolean finished = item.getThing().getStatus() == Thing.ThingStatus.Finish;
                thingSys.setCompleted(oldThings, finished);
            }
        }, 500);
    }

    /**
     * Removes the shown row, detaches it from its parent and group, and after 500 ms moves it to
     * the recycle bin through ThingSys, unless restoreThing cancels the timer first.
     */
    public void recycleThing(int position) {
        if (isGroupMode()) {
            return;
        }
        ThingItem item = source.itemStore.getItems().remove(position);
        unlinkFromParent(position, item);
        relinkToParent(position, item);
        removedThing = item;
        removedIndex = position;
        lastOperation = doType.recycle;
        if (item == null) {
            return;
        }
        final Timer timer = new Timer();
        recycleTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                List<Thing> things = new ArrayList<>();
                // Cloned when the timer fires, not at the call.
                things.add((Thing) item.getThing().clone());
                ThingSys thingSys = new ThingSys();
                thingSys.toRecycle(things, Thing.DoRange.One);
            }
        }, 500);
    }

    /**
     * Acts only when the parent row is currently shown and flagged as having children. childIndex
     * records the row's place in the parent's child list, -1 if it is not there, for
     * reinsertChild. If it is the only child, a group row with other members hands the parent its
     * first member at the same indent, so the parent keeps a child; otherwise the parent loses its
     * children flag.
     */
    private void unlinkFromParent(int position, ThingItem item) {
        ItemStore itemStore = source.itemStore;
        ThingItem parent = findItem(item.getThing().getParentId(), item.getThing().getParentRId(), itemStore.getItems());
        if (parent == null) {
            return;
        }
        if (parent.hasChildren()) {
            List<ThingItem> childList = source.itemStore.groupMap.get(parent.getThingId() + parent.getRecurId());
            childIndex = childList.indexOf(item);
            if (countChildren(itemStore, parent) == 1) {
                if (item.isGroupItem() && countGroupChildren(itemStore, item) > 1) {
                    // 交换父和第一个子节点
                    List<ThingItem> groupList = itemStore.getKeyMap().get(item.getThingId());
                    ThingItem tempGroup = groupList.get(0);
                    if (tempGroup != null) {
                        tempGroup.setIndent(item.getIndent());
                        childList.add(tempGroup);
                    }
                } else {
                    parent.setHasChildren(false);
                }
            }
            childList.remove(item);
        }
    }

    /**
     * Removing a head promotes the first member to head with the same open state. If the group was
     * closed, that member is inserted at the removed position; if it was open, the member is
     * already shown there. Removing a member records its index in removedChildIndex and drops it
     * from the group.
     */
    private void relinkToParent(int position, ThingItem item) {
        if (isGroupMode() || !item.isGroupItem()) {
            return;
        }
        ItemStore itemStore = source.itemStore;
        if (item.isGroupHead()) {
            if (countGroupChildren(itemStore, item) > 1) {
                // 交换父和第一个子节点
                ThingItem child = itemStore.getKeyMap().get(item.getThingId()).remove(0);
                child.setGroupHead(true);
                child.setGroupExpanded(item.isGroupExpanded());
                if (!item.isGroupExpanded()) {
                    itemStore.getItems().add(position, child);
                }
            }
        } else {
            List<ThingItem> group = itemStore.getKeyMap().get(item.getThingId());
            if (group != null) {
                removedChildIndex = group.indexOf(item);
                group.remove(item);
            }
        }
    }

    /**
     * Undoes the last finishThing or recycleThing once, then resets all removal state to -1 or
     * null. Returns the position the row went back to, or -1 in group mode or when nothing is
     * pending.
     */
    public int restoreThing() {
        if (isGroupMode()) {
            return -1;      // 恢复不支持分组下的任务
        }
        if (removedThing == null) {
            return -1;
        }

        int pos;
        ItemStore itemStore = source.itemStore;
        // The saved index is used while it is still inside the list, else the end. A row removed
        // at 5 from six rows leaves five, so 5 is out of range and the end, also 5, is used.
        if (removedIndex >= 0 && removedIndex < itemStore.getItems().size()) {
            pos = removedIndex;
        } else {
            pos = itemStore.getItems().size();
        }

        List<Thing> things = new ArrayList<>();
        // Cloned before the finish branch toggles the status back, so setCompleted gets the
        // earlier state, as in finishThing.
        things.add((Thing) removedThing.getThing().clone());

        if (lastOperation == doType.recycle) {
            // Cancelling stops a recycle that has not run yet; restoreThings is called either way.
            if (recycleTimer != null) recycleTimer.cancel();
            ThingSys thingSys = new ThingSys();
            thingSys.restoreThings(things);

            // The group and the parent's child list are repaired before the row goes back into the
            // shown list, because reinsertThing inspects the row now at pos.
            reinsertThing(pos);
            reinsertChild(pos);
            itemStore.getItems().add(pos, removedThing);
        } else {
            Thing thing = removedThing.getThing();
            boolean finish = thing.getStatus() == Thing.ThingStatus.Todo;
            thing.setStatus(finish ? Thing.ThingStatus.Finish : Thing.ThingStatus.Todo);
            thing.setDtFinish(finish ? DateTime.now() : null);
            ThingSys thingSys = new ThingSys();
            boolean finished = thing.getStatus() == Thing.ThingStatus.Finish;
            thingSys.setCompleted(things, finished);

            // Under the All filter the row never left the list, so only its status changes.
            if (status != Thing.ThingStatus.All) {
                reinsertThing(pos);
                reinsertChild(pos);
                itemStore.getItems().add(pos, removedThing);
            }
        }
        removedThing = null;
        removedIndex = -1;
        removedChildIndex = -1;
        childIndex = -1;
        return pos;
    }

    /**
     * Puts the row back into its parent's child list at its old index, capped at the list's
     * current size, so old index 3 in a list of two goes to index 2. The parent must be shown; it
     * is flagged as having children and as open, but no other child rows are inserted here.
     */
    private void reinsertChild(int position) {
        if (childIndex < 0) {
            return;
        }

        ItemStore itemStore = source.itemStore;
        ThingItem parent = findItem(removedThing.getThing().getParentId(), removedThing.getThing().getParentRId(), itemStore.getItems());
        if (parent == null) {
            return;
        }
        parent.setHasChildren(true);
        parent.setExpanded(true);
        List<ThingItem> children = itemStore.groupMap.get(parent.getThingId() + parent.getRecurId());
        int delta = children.size();
        if (delta == 0) {
            delta = 0;
        } else {
            delta = childIndex > delta ? delta : childIndex;
        }
        children.add(delta, removedThing);
    }

    /**
     * Reverses relinkToParent. For a head, the member promoted in its place is recognised by its
     * thing id at position, demoted, put back first in keyMap, and taken out of the shown list if
     * its group is closed. For a member, the row goes back at its old index, capped at the group's
     * current size.
     */
    private void reinsertThing(int position) {
        if (!removedThing.isGroupItem()) {
            return;
        }
        ItemStore itemStore = source.itemStore;
        if (removedThing.isGroupHead()) {
            if (position < itemStore.getItems().size()) {
                ThingItem thing = itemStore.getItems().get(position);
                if (thing != null && removedThing.getThingId().equals(thing.getThingId())) {
                    if (!thing.isGroupExpanded()) {
                        itemStore.getItems().remove(thing);
                    }
                    List<ThingItem> group = itemStore.getKeyMap().get(removedThing.getThingId());
                    thing.setGroupHead(false);
                    thing.setGroupExpanded(false);
                    group.add(0, thing);
                }
            }
        } else {
            if (removedChildIndex >= 0) {
                List<ThingItem> group = itemStore.getKeyMap().get(removedThing.getThingId());
                int delta = group.size();
                if (delta < 1) {
                    delta = 0;
                } else {
                    delta = removedChildIndex > delta ? delta : removedChildIndex;
                }
                group.add(delta, removedThing);
            }
        }
    }

    /**
     * Sets the flag on the thing of a shown row in memory only; out-of-range positions and tag
     * mode do nothing.
     */
    public void setFlag(int index, short flag) {
        ThingItem thingItem = getThingAt(index);
        if (thingItem != null) {
            Thing thing = thingItem.getThing();
            thing.setFlag(flag);
        }
    }

    private enum doType {
        finish,
        recycle
    }

    /**
     * Only one side is filled: tag mode creates tagItems, while in thing mode tagItems stays null
     * and a loader assigns itemStore.
     */
    public final static class ListSource {
        public boolean tagMode = false;
        public List<TagItem> tagItems;
        public ItemStore itemStore;

        ListSource(boolean b) {
            this.tagMode = b;
            if (b) {
                this.tagItems = new LinkedList<>();
            }
        }
    }

    /**
     * items is the shown row order; groupMap maps parentId + parentRecurId to child rows; keyMap
     * maps a thing id to the group rows after its head. Rows move between these lists as parents
     * and groups open and close.
     */
    public final static class ItemStore {
        private LinkedList<ThingItem> items;
        private HashMap<String, List<ThingItem>> keyMap = new HashMap<>();
        private HashMap<String, List<ThingItem>> groupMap = new HashMap<>();

        ItemStore() {
            items = new LinkedList<ThingItem>();
        }

        /**
         * Empties and drops all three collections, so the getters return null afterwards and the
         * store cannot be used again.
         */
        public void clear() {
            if (this.items != null) {
                this.items.clear();
                this.items = null;
            }

            if (this.keyMap != null) {
                this.keyMap.clear();
                this.keyMap = null;
            }

            if(this.groupMap != null){
                this.groupMap.clear();
                this.groupMap=null;
            }
        }

        public LinkedList<ThingItem> getItems() {
            return items;
        }

        public HashMap<String, List<ThingItem>> getKeyMap() {
            return keyMap;
        }

        public HashMap<String, List<ThingItem>> getGroupMap() {
            return groupMap;
        }
    }

    /**
     * One row of a tag list; id comes from idCounter, and depth holds the thing count from
     * ExpressParser.countThings rather than a nesting level.
     */
    public final static class TagItem {
        private final long id;
        private final String name;
        private int depth = 0;
        private final String tagId;

        TagItem(long id, String tagId, String name) {
            this.id = id;
            this.name = name;
            this.tagId = tagId;
        }

        public long getId() {
            return this.id;
        }

        public String getTagId() {
            return this.tagId;
        }

        public String getName() {
            return this.name;
        }

        public int getDepth() {
            return depth;
        }

        public void setDepth(int depth) {
            this.depth = depth;
        }
    }
}
