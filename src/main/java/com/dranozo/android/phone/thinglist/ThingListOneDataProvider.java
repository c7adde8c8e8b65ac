/*
 * Holds the visible rows of one thing list and the hidden structure behind them. load wraps each
 * loaded Thing in a ThingItem and folds later repeats of one thing id into a group under their
 * first occurrence (groupMap). It files each item whose parent was loaded into that parent's child
 * list (childMap), and keeps only the remaining roots, sorted, in items. Expanding a parent or
 * group splices its stored list into items right after that row, and collapsing takes it out
 * again. setCompleted and removeAt take one row out, patch both maps and write the change 500 ms
 * later, remembering one operation so getLastRemovedIndex can undo it.
 */
package com.dranozo.android.phone.thinglist;

import android.util.Log;

import com.dranozo.android.phone.thing.DateFormatUtils;
import com.dranozo.android.phone.thing.ThingItem;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ThingListOneDataProvider {

    /**
     * Set by each load; its list type decides whether every parent starts expanded.
     */
    private ThingListParam param;

    public ThingListParam getListParam() {
        return param;
    }

    /**
     * Visible position of the row last completed or recycled; -1 when nothing is held for undo,
     * and getLastRemovedIndex appends instead when it is out of range.
     */
    private int selectedIndex = -1;
    /**
     * Status set passed to load; with All, completing a row leaves it visible instead of removing
     * it.
     */
    private Thing.ThingStatus statusFilter = Thing.ThingStatus.Todo;
    /**
     * Tells getLastRemovedIndex whether to undo a completion or a recycle.
     */
    private doType lastOperation = doType.finish;

    /**
     * 分组项-组内子项集合
     */
    private HashMap<String, List<ThingItem>> groupMap = new HashMap<>();

    /**
     * Slot the last detached group member had among its group's members, reused by restoreToGroup;
     * -1 when none.
     */
    private int insertIndex = -1;
    /**
     * Slot the last detached child had in its parent's child list, reused by attachToParent; -1
     * when none.
     */
    private int dropIndex = -1;

    /**
     * Held by the delayed recycle write and by undo, so an undo that arrives while the write is
     * running waits for it to finish before restoring.
     */
    private final Object recycleLock = new Object();
    /**
     * Timer and task of the pending recycle write, kept so undo can cancel it before it runs.
     */
    private Timer recycleTimer;
    private TimerTask recycleTask;

//region 获取数据

    /**
     * 当前显示的项目集合
     */
    private List<ThingItem> items = new ArrayList<>();

    /**
     * 加载数据
     */
    public void load(ThingListParam param, ThingListOrderParam orderParam, Thing.ThingStatus status) throws Exception {
        this.statusFilter = status;
        this.param = param;
        List<ThingItem> items = new ArrayList<>();
        List<Thing> originThings = DateFormatUtils.getThings(param, status);
        int len = originThings.size();
        for (int i = 0; i < len; i++) {
            items.add(new ThingItem(i, originThings.get(i)));
        }
        //将组内子项提取出来，并生成分组存储至groupMap中。
        ArrayList<ThingItem> removeList = new ArrayList<>();
        // Repeats are only marked in removeList here and stay in items, so linkChildren below
        // still sees them and can match them as children.
        buildGroups(items, removeList);
        //将所有子项联入相应父项的子项集合。
        linkChildren(items, removeList, orderParam);

        //删除已链入父项或分组的项，最后剩下最初的根项。
        items.removeAll(removeList);
        //根项排序
        DateFormatUtils.sortThings(orderParam, items);

        if (this.items != null) {
            this.items.clear();
            this.items = null;
        }
        this.items = items;
        // Only plain thing lists open every parent at load; other list types start collapsed.
        if (param.getType() == ThingListParam.ThingListType.Thing) {
            expandAll();
        }
    }


    /**
     * 获取项目个数
     */
    public int getCount() {
        return items.size();
    }

    /**
     * 获取指定位置项目
     */
    public ThingItem getItem(int position) {
        // Out-of-range positions, including any position on an empty list, are logged and give
        // null instead of throwing.
        if (position >= 0 && position < getCount()) {
            return items.get(position);
        } else {
            Log.e("ThingsDataProvider", "getItem: index out of bounds");
        }
        return null;
    }

    /**
     * Only rows now in items are checked, so selected children hidden inside collapsed parents or
     * groups are not returned; getSelectedItems works the same way.
     */
    public List<Thing> getSelectedThings() {
        List<Thing> things = new ArrayList<>();
        for (ThingItem item : items) {
            if (item.isSelected()) {
                things.add(item.getThing());
            }
        }
        return things;
    }

    public List<ThingItem> getSelectedItems() {
        List<ThingItem> result = new ArrayList<>();
        for (ThingItem item : items) {
            if (item.isSelected()) {
                result.add(item);
            }
        }
        return result;
    }
//endregion 获取数据

//region 单项操作
    /**
     * 当前操作（完成或回收）的项
     */
    private ThingItem currentItem;

    /**
     * Returns the row of the last completion or recycle until getLastRemovedIndex clears it to
     * null.
     */
    public ThingItem getLastRemoved() {
        return currentItem;
    }

    /**
     * Kind of the last single-row operation: setCompleted records finish, removeAt records
     * recycle.
     */
    public enum doType {
        finish,
        recycle
    }

    /**
     * 父项-子项集合
     */
    private HashMap<String, List<ThingItem>> childMap = new HashMap<>();


    /**
     * 将所有的项组织成父—子关系。
     *
     * @param sourceItems 原始数据项
     * @param matchedItems 存储匹配的项（子项）
     */
    private void linkChildren(List<ThingItem> sourceItems, List<ThingItem> matchedItems,
                              ThingListOrderParam orderParam) {
        childMap.clear();
        int count = sourceItems.size();
        for (int i = 0; i < count; i++) {
            ThingItem child = sourceItems.get(i);
            String pId = child.getThing().getParentId();
            // An empty parent id marks a root; a child whose parent was not loaded also stays a
            // root, because it is never added to matchedItems.
            if (!pId.isEmpty()) {
                String pRId = child.getThing().getParentRId();
                ThingItem parent = findItem(pId, pRId, sourceItems);
                if (parent != null) {
                    parent.setHasChildren(true);
                    // Children are filed under parent id plus parent recurrence id, the same key
                    // getChildCount and toggleChildren build from the parent row.
                    String key = pId + pRId;
                    if (!childMap.containsKey(key)) {
                        List<ThingItem> thingItems = new ArrayList<>();
                        childMap.put(key, thingItems);
                    }
                    List<ThingItem> childItems = childMap.get(key);
                    //同一UUID的重复项只加入一个
                    if (child.isGroupItem()) {
                        if (!hasSibling(child.getThingId(), childItems)) {
                            childItems.add(child);
                        }
                    } else {
                        childItems.add(child);
                    }
                    matchedItems.add(child);
                }
            }
        }

        //子项集合排序
         for (List<ThingItem> items : childMap.values()) {
             // Each child list is sorted with the same order as the roots.
             DateFormatUtils.sortThings(orderParam, items);
         }
    }

    /**
     * 展开所有父项
     */
    public void expandAll() {
        // Parents are gathered first because toggleChildren inserts into items while expanding;
        // only rows visible now are expanded, so nested parents stay collapsed.
        List<ThingItem> parents = new ArrayList<>();
        for (ThingItem item : items) {
            if (item.hasChildren()) {
                parents.add(item);
            }
        }
        for (ThingItem item : parents) {
            toggleChildren(item, 0, true);
        }
    }

    /**
     * 指定子项集合中是否已包含指定UUID项
     *
     * @param id    查找项UUID
     * @param items 子项集合
     * @return 是否已包含
     */
    private boolean hasSibling(String id, List<ThingItem> items) {
        boolean result = false;
        for (ThingItem item : items) {
            if (item.getThingId().equals(id)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 通过UUID/ReUUID查找待办项目
     */
    private ThingItem findItem(String id, String recurId, List<ThingItem> source) {
        for (ThingItem item : source) {
            if (id.equals(item.getThingId()) && recurId.equals(item.getRecurId())) {
                return item;
            }
        }
        return null;
    }


    /**
     * 获取父项的子项个数
     */
    public int getChildCount(ThingItem parent) {
        // Zero when the parent has no stored child list.
        List<ThingItem> items = childMap.get(parent.getThingId() + parent.getThing().getRecurId());
        return items == null ? 0 : items.size();

    }

    /**
     * 展开与收缩子项
     *
     * @param parent    父项
     * @param indent    子项缩进基准
     * @param setIndent 是否设置子项缩进
     */
    public void toggleChildren(ThingItem parent, int indent, boolean setIndent) {
        // With no stored child list nothing is inserted or removed, and only the expanded flag
        // flips.
        List<ThingItem> children = childMap.get(parent.getThingId() + parent.getThing().getRecurId());
        if (children != null) {
            boolean oldExp = parent.isExpanded();
            for (ThingItem child : children) {
                child.setSelected(false);
                if (setIndent) {
                    // Children sit 35 past the given base, so a parent restored with saved indent
                    // 35 shows its children at 70.
                    child.setIndent(indent + 35);
                }
                // Open groups among the children are closed first, so their members leave items
                // along with the group head.
                if (oldExp && child.isGroupItem() && child.isGroupHead() && child.isGroupExpanded()) {
                    toggleGroup(child, 0, false);
                }
            }
            if (parent.isExpanded()) {
                removeChildren(children);
            } else {
                int index = items.indexOf(parent);
                // Children go straight after the parent: a parent at index 3 with two children
                // puts them at 4 and 5.
                items.addAll(index + 1, children);
            }
        }
        // Flipped after items is updated, since the branch above reads the old state.
        parent.setExpanded(!parent.isExpanded());
    }

    private void removeChildren(List<ThingItem> children) {
        if (children != null) {
            for (ThingItem item : children) {
                // Nested parents are marked collapsed and their descendants removed too, whether
                // shown or not; removing rows that are not in items changes nothing.
                if (item.hasChildren()) {
                    item.setExpanded(false);
                    List<ThingItem> grandChildren = childMap.get(item.getThingId() + item.getRecurId());
                    removeChildren(grandChildren);
                }
                //如果组已打开，关闭分组
                if (item.isGroupExpanded()) {
                    toggleGroup(item, 0, false);
                }
            }
            items.removeAll(children);
        }
    }

    private void detachFromParent(int position, ThingItem thingItem) {
        ThingItem parent = findItem(
                thingItem.getThing().getParentId(),
                thingItem.getThing().getParentRId(),
                items);
        if (parent != null && parent.hasChildren()) {
            List<ThingItem> children = childMap.get(parent.getThingId() + parent.getRecurId());
            // Saved so an undo can put the child back at the same place among its siblings.
            dropIndex = children.indexOf(thingItem);
            // When this is the last child and it belongs to a group that still has members, the
            // first member takes its place under the parent so the parent keeps a child; otherwise
            // the parent loses its children flag.
            if (getChildCount(parent) == 1) {
                //仅存在一个子项
                if (thingItem.isGroupItem() && getGroupCount(thingItem) > 1) {
                    //将分组内的第一项转入父项的子项集合
                    ThingItem group = groupMap.get(thingItem.getThingId()).get(0);
                    if (group != null) {
                        group.setIndent(thingItem.getIndent());
                        children.add(group);
                    }
                } else {
                    parent.setHasChildren(false);
                }
            }
            children.remove(thingItem);
        }
    }

    private void attachToParent(int dx) {
        if (dropIndex >= 0) {
            ThingItem parent = findItem(currentItem.getThing().getParentId(), currentItem.getThing().getParentRId(), items);
            if (parent != null) {
                parent.setHasChildren(true);
                // The parent is forced open because the row is about to be shown again just below
                // it.
                parent.setExpanded(true);
                List<ThingItem> children = childMap.get(parent.getThingId() + parent.getRecurId());
                // The insert slot is dropIndex clamped to the list size: with 2 children left and
                // dropIndex 5, the row goes at index 2.
                int count = children.size();
                int index = count;
                if (count == 0) {
                    index = 0;
                } else if (dropIndex <= count) {
                    index = dropIndex;
                }
                children.add(index, currentItem);
            }

        }
    }

    /**
     * 获取展开的项目key集合
     */
    public ArrayList<String> getChildItemStatus() {
        // Each key is thingId&recurId&indent of an expanded parent, the form setChildItemStatus
        // splits on &.
        ArrayList<String> items = new ArrayList<>();
        for (ThingItem item : this.items) {
            if (item.hasChildren() && item.isExpanded()) {
                items.add(item.getThingId() + "&" + item.getRecurId() + "&" + item.getIndent());
            }
        }
        return items;
    }

    /**
     * 重新还原存在的展开项
     */
    public void setChildItemStatus(List<String> expandedKeys) {
        if (expandedKeys != null && expandedKeys.size() > 0) {
            for (String exp : expandedKeys) {
                // Parents are reopened in saved order, with the saved indent as the base for their
                // children; keys of parents no longer visible are skipped.
                String[] keys = exp.split("&");
                ThingItem ti = findItemByKey(keys[0], keys[1], this.items);
                if (ti != null && ti.hasChildren() && !ti.isExpanded()) {
                    toggleChildren(ti, Integer.valueOf(keys[2]), true);
                }
            }
        }
    }
    /****************分组操作*****************/

    /**
     * 获取分组内项目个数，不存在分组时返回-1
     */
    public int getGroupCount(ThingItem parent) {
        // The head counts too: a head with two stored repeats gives 3; -1 means no group exists
        // for that id, which buildGroups uses to spot a first occurrence.
        List<ThingItem> children = groupMap.get(parent.getThingId());
        return children == null ? -1 : children.size() + 1;
    }

    /**
     * 将同一UUID的项归入分组，首项作为分组项
     *
     * @param originThings  待办项
     * @param matchedThings 存储归入分组的项
     */
    private void buildGroups(List<ThingItem> originThings,
                                    List<ThingItem> matchedThings) {
        groupMap.clear();
        int count = originThings.size();
        //当前分组的子项集合
        List<ThingItem> currentMap = null;
        for (int i = 0; i < count; i++) {
            ThingItem item = originThings.get(i);
            // The first group item seen for a thing id becomes a collapsed head and opens an empty
            // member list; later ones are appended to the member list opened most recently and
            // marked for removal from the roots.
            if (item.isGroupItem()) {
                int value = getGroupCount(item);
                switch (value) {
                    case -1:
                        //分组项
                        currentMap = new ArrayList<>();
                        item.setGroupHead(true);
                        item.setGroupExpanded(false);
                        groupMap.put(item.getThingId(), currentMap);
                        break;
                    default:
                        //子项
                        currentMap.add(item);
                        //记录下来，稍后从根项中删除
                        matchedThings.add(item);
                        item.setGroupHead(false);
                        break;
                }
            }
        }
    }

    /**
     * 通过key查找指定项目
     */
    private ThingItem findItemByKey(String uuid, String re, List<ThingItem> items) {
        for (ThingItem item : items) {
            if (uuid.equals(item.getThingId()) && re.equals(item.getRecurId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * 展开或折叠分组
     */
    public void toggleGroup(ThingItem item, int dx, boolean processDrop) {
        // Members are looked up by thing id alone, without the recurrence id.
        List<ThingItem> groups = groupMap.get(item.getThingId());
        if (groups != null) {
            boolean oldExp = item.isGroupExpanded();
            for (ThingItem group : groups) {
                group.setSelected(false);
                // With processDrop the members take indent dx directly, as setRepeatItemStatus
                // does with a saved indent; otherwise their indents stay.
                if (processDrop) {
                    group.setIndent(dx);
                }

                // Closing a group first collapses its members' open children, so those rows leave
                // items too.
                if (oldExp && group.hasChildren() && group.isExpanded()) {
                    toggleChildren(group, 0, false);
                }
            }

            if (oldExp) {
                items.removeAll(groups);
            } else {
                int index = items.indexOf(item);
                items.addAll(index + 1, groups);
                // After the members are placed right after the head, the head's own shown children
                // are collapsed rather than left below the members.
                if (item.hasChildren() && item.isExpanded()) {
                    toggleChildren(item, 0, false);
                }
            }
        }
        item.setGroupExpanded(!item.isGroupExpanded());
    }

    /**
     * 获取已展开分组的key集合
     *
     * @return 已展开分组的key集合
     */
    public ArrayList<String> getRepeatItemStatus() {
        // Same thingId&recurId&indent key form as getChildItemStatus, collected only for open
        // group heads.
        ArrayList<String> selected = new ArrayList<>();
        for (ThingItem item : this.items) {
            if (item.isGroupItem()) {
                if (item.isGroupHead()) {
                    if (item.isGroupExpanded()) {
                        selected.add(item.getThingId() + "&" + item.getRecurId() + "&" + item.getIndent());
                    }
                }
            }
        }
        return selected;
    }

    /**
     * 通过Keys重新展开分组
     *
     * @param selectedKeys 已展开分组的keys集合
     */
    public void setRepeatItemStatus(List<String> selectedKeys) {
        if (selectedKeys != null && selectedKeys.size() > 0) {
            for (String key : selectedKeys) {
                String[] keys = key.split("&");
                ThingItem item = findItemByKey(keys[0], keys[1], this.items);
                if (item != null && item.isGroupItem()) {
                    if (item.isGroupHead() && !item.isGroupExpanded()) {
                        // The saved indent is applied to the members as is, without the +35 that
                        // children get.
                        toggleGroup(item, Integer.valueOf(keys[2]), true);
                    }
                }
            }
        }
    }

    /**
     * 撤销当前项的操作，并将其放回列表
     */
    public int getLastRemovedIndex() {
        if (currentItem == null) {
            return -1;
        } else {
            int position;
            // Falls back to appending: with 4 rows and selectedIndex 4, position becomes 4.
            if (selectedIndex < 0 || selectedIndex >= items.size()) {
                position = items.size();
            } else {
                position = selectedIndex;
            }
            List<Thing> things = new ArrayList<>();
            things.add((Thing) currentItem.getThing().clone());
            if (lastOperation == doType.recycle) {
                // TimerTask.cancel returns true only when it stops a run that has not started,
                // meaning the recycle was never written.
                boolean pending = recycleTask != null && recycleTask.cancel();
                if (recycleTimer != null) {
                    recycleTimer.cancel();
                }
                recycleTask = null;
                recycleTimer = null;
                // If the write already ran or is running, the lock makes this wait for it, and
                // then the thing is restored.
                synchronized (recycleLock) {
                    if (!pending) {
                        new ThingSys().restoreThings(things);
                    }
                }
                // Group and parent lists are patched before the row goes back, and restoreToGroup
                // inspects the row at position before the insert shifts it.
                restoreToGroup(position);
                attachToParent(position);
                items.add(position, currentItem);
            } else {
                // Undoing a completion flips the status again and writes it at once.
                Thing thing = currentItem.getThing();
                boolean isTodo = thing.getStatus() == Thing.ThingStatus.Todo;
                thing.setStatus(isTodo ? Thing.ThingStatus.Finish : Thing.ThingStatus.Todo);
                thing.setDtFinish(isTodo ? DateTime.now() : null);

                new ThingSys().setCompleted(things, thing.getStatus() == Thing.ThingStatus.Finish);
                // With All the row was never removed, so nothing is reinserted.
                if (statusFilter != Thing.ThingStatus.All) {
                    restoreToGroup(position);
                    attachToParent(position);
                    items.add(position, currentItem);
                }
            }
            // Clearing the record makes a second call return -1.
            currentItem = null;
            selectedIndex = -1;
            insertIndex = -1;
            dropIndex = -1;
            return position;
        }
    }

    private void restoreToGroup(int insertIndex) {
        if (currentItem.isGroupItem()) {
            // Removing a head promoted the next member into its place; that member, found at the
            // reinsert position, goes back to the front of the members and, if the group is
            // closed, leaves the visible list.
            if (currentItem.isGroupHead()) {
                if (insertIndex < items.size()) {
                    ThingItem item = items.get(insertIndex);
                    if (item != null && currentItem.getThingId().equals(item.getThingId())) {
                        if (!item.isGroupExpanded()) {
                            items.remove(item);
                        }
                        List<ThingItem> groups = groupMap.get(currentItem.getThingId());
                        item.setGroupHead(false);
                        item.setGroupExpanded(false);
                        groups.add(0, item);
                    }
                }
            } else {
                // The parameter is the list position, while this.insertIndex is the member slot
                // saved by detachFromGroup; it is clamped to the member count, so with 1 member
                // left and slot 3 the row goes at 1.
                if (this.insertIndex >= 0) {
                    List<ThingItem> groups = groupMap.get(currentItem.getThingId());
                    int count = groups.size();
                    int index = count;
                    if (count < 1) {
                        index = 0;
                    } else if (this.insertIndex <= count) {
                        index = this.insertIndex;
                    }
                    groups.add(index, currentItem);
                }
            }
        }
    }

    public void setCompleted(int position) {
        // With the All filter the row stays visible with its new status; with any other filter it
        // leaves the list.
        ThingItem item = statusFilter == Thing.ThingStatus.All ? items.get(position) : items.remove(position);
        selectedIndex = position;
        currentItem = item;
        lastOperation = doType.finish;
        if (item != null) {
            Thing oriThing = item.getThing();
            // The copy keeps the status from before the toggle and is what the delayed write
            // sends.
            final Thing copyThing = (Thing) oriThing.clone();
            boolean isTodo = oriThing.getStatus() == Thing.ThingStatus.Todo;
            oriThing.setStatus(isTodo ? Thing.ThingStatus.Finish : Thing.ThingStatus.Todo);
            oriThing.setDtFinish(isTodo ? DateTime.now() : null);

            if (statusFilter != Thing.ThingStatus.All) {
                detachFromParent(position, item);
                detachFromGroup(position, item);
            }
            final ThingItem ti = item;
            final Timer timer = new Timer();
            // Runs 500 ms later on the timer's own thread; the completed flag is read from the row
            // at that moment, so an undo in between makes it write the undone status. This timer
            // is not stored, so undo cannot cancel it.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        List<Thing> things = new ArrayList<>();
                        things.add(copyThing);
                        new ThingSys().setCompleted(things, ti.getThing().getStatus() == Thing.ThingStatus.Finish);
                    } finally {
                        timer.cancel();
                    }
                }
            }, 500);
        }
    }

    public void setFlag(int position, short value) {
        // Changes only the in-memory thing; no write is issued here.
        ThingItem item = items.get(position);
        if (item != null) {
            item.getThing().setFlag(value);
        }
    }

    public void removeAt(int position) {
        // Unlike setCompleted, the row is removed whatever the status filter.
        ThingItem item = items.remove(position);
        detachFromParent(position, item);
        detachFromGroup(position, item);

        currentItem = item;
        selectedIndex = position;
        lastOperation = doType.recycle;
        if (item != null) {
            final Timer timer = new Timer();
            recycleTimer = timer;
            // Kept in recycleTask so getLastRemovedIndex can cancel it; the write holds
            // recycleLock while it runs.
            recycleTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (recycleLock) {
                        try {
                            List<Thing> things = new ArrayList<>();
                            things.add((Thing) item.getThing().clone());
                            new ThingSys().toRecycle(things, Thing.DoRange.One);
                        } finally {
                            timer.cancel();
                        }
                    }
                }
            };
            timer.schedule(recycleTask, 500);
        }
    }


    private void detachFromGroup(int position, ThingItem item) {
        if (item.isGroupItem()) {
            if (item.isGroupHead()) {
                // A removed head that still has members hands its role and open state to the first
                // member; in a closed group that member is shown at the old head's position, in an
                // open group it is already the next row.
                if (getGroupCount(item) > 1) {
                    List<ThingItem> children = groupMap.get(item.getThingId());
                    ThingItem group = children.remove(0);
                    group.setGroupHead(true);
                    group.setGroupExpanded(item.isGroupExpanded());
                    if (!item.isGroupExpanded()) {
                        items.add(position, group);
                    }
                }
            } else {
                List<ThingItem> children = groupMap.get(item.getThingId());
                if (children != null) {
                    // The member's slot is saved for restoreToGroup before it is removed.
                    insertIndex = children.indexOf(item);
                    children.remove(item);
                }
            }
        }
    }


    /**
     * 返回选中项的个数，最多计到2
     */
    public int getSelectedCount() {
        // Counting stops at two, enough to tell none, one or several: three selected rows return
        // 2.
        int counter = 0;
        for (ThingItem item : items) {
            if (item.isSelected()) {
                counter++;
            }
            if (counter > 1) {
                break;
            }
        }
        return counter;
    }

    public void clearSelection() {
        // Only visible rows are cleared; rows hidden in parents or groups are cleared when next
        // toggled.
        for (ThingItem item : items) {
            item.setSelected(false);
        }
    }
//endregion
}
