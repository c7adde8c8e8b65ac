/*
 * Holds the rows of a review list of things. load queries things, sorts them by thing id then
 * recur id, filters them by a display range, and folds repeated group rows under a group head and
 * child things under their parent; the remaining top-level rows are then sorted. Folded rows live
 * in two maps, finishGroups keyed by thing id and childGroups keyed by parent id plus parent recur
 * id. Expanding a head or parent splices those rows into items right after it, and collapsing
 * takes them out again. Toggling status or recycling a row changes the in-memory thing at once and
 * writes to ThingSys 500 ms later on a Timer, and commitPending reverses that last action, so it
 * follows beginToggle or beginRecycle.
 */
package com.dranozo.android.phone.review;

import com.dranozo.android.phone.thing.DateFormatUtils;
import com.dranozo.android.phone.thing.ThingItem;
import com.dranozo.android.phone.thinglist.ThingListOrderParam;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReviewThingsDataProvider
{
    /**
     * Sorted result of the last load. beginRecycle removes a thing from it and commitPending
     * appends it back, and reload rebuilds rows from it. If the query in load failed it is null
     * and reload yields no rows.
     */
    private List<Thing> allThings; // 全部事务（扩展事务）
    /**
     * Row of the last beginToggle or beginRecycle; commitPending acts on it and then sets it to
     * null, so a second commitPending returns -1.
     */
    private ThingItem pendingItem; // 最后操作事务（完成或回收）
    /**
     * Position the pending row had when it was toggled or recycled; commitPending puts it back
     * there, or at the end when that index no longer fits in items.
     */
    private int pendingIndex = -1; // 最后操作的索引
    private doType pendingType = doType.finish; // 最后操作类型
    /**
     * Set only by beginRecycle, so commitPending can cancel the delayed recycle write if it has
     * not run yet.
     */
    private Timer pendingTimer; // 最后回收操作的定时器

    /**
     * Keyed by thing id alone; each list holds the group's members without its head, so a head
     * with two members maps to a list of two.
     */
    private HashMap<String, List<ThingItem>> finishGroups = new HashMap<>(); // 完成项目的事务分组
    /**
     * Keyed by the parent's thing id and recur id joined with no separator, for example P and 1
     * give P1; each list holds the rows shown under that parent while it is expanded.
     */
    private HashMap<String, List<ThingItem>> childGroups = new HashMap<>(); // 子事务分组
    /**
     * Fixed to All, so beginToggle keeps the row in items and only flips its status, and
     * commitPending only flips it back.
     */
    private static final Thing.ThingStatus statusFilter = Thing.ThingStatus.All;
    /**
     * Set by removeFromGroup and read by restorePending to put a member back at its old place in
     * its group; commitPending resets it to -1.
     */
    private int childIndex = -1; // 最后操作事项在完成分组中的索引
    /**
     * Set by detachChild and read by attachChild; while it is -1, attachChild does nothing.
     */
    private int childPosition = -1; // 最后操作事项在父事务子列表中的索引

    /**
     * Visible rows only: group members and children are in it only while their head or parent is
     * expanded.
     */
    private List<ThingItem> items; // 默认在屏幕上显示的Things列表

    private ThingListParam listParam;

    public ReviewThingsDataProvider()
    {
        items = new ArrayList<>();
    }

    /**
     * Builds a new list and swaps it in; the old items list is cleared first, so a caller still
     * holding it sees it empty. groupFinishes and linkChildren both need the full filtered list,
     * and only after both have marked their rows can those rows be taken off the top level.
     */
    public void load(ThingListParam listParam, ReviewHelper.DisRange disRange, ThingListOrderParam orderParam)
    {
        this.listParam = listParam;
        List<ThingItem> filter = new ArrayList<>();
        List<Thing> things = queryThings(listParam);
        // Sorting by thing id keeps the rows of one thing adjacent, which groupFinishes relies on.
        if (things != null) sortThings(things);
        buildItems(filter, things, disRange);

        List<ThingItem> groupsList = new ArrayList<>();
        groupFinishes(filter, groupsList);
        linkChildren(filter, groupsList, orderParam);
        // Leaves only rows that are neither group members nor linked children.
        filter.removeAll(groupsList);
        sortGroup(filter, orderParam);

        if (items != null)
        {
            items.clear();
            items = null;
        }

        allThings = things;
        items = filter;
        // Only a list of type Thing opens every parent automatically.
        if (listParam.getType() == ThingListParam.ThingListType.Thing)
        {
            expandChecked();
        }
    }

    public ThingListParam getListParam()
    {
        return listParam;
    }

    // 自动展开有子事务的项目
    private void expandChecked()
    {
        // Parents are collected first because toggleChildren inserts into items, which would break
        // a loop over items. Their children get indent 35, and children shown this way are not
        // expanded in turn, as they were not in the first pass.
        List<ThingItem> checkedList = new ArrayList<>();
        for (ThingItem item : items)
        {
            if (item.hasChildren()) checkedList.add(item);
        }
        for (ThingItem item : checkedList)
        {
            toggleChildren(item, 0, true);
        }
    }

    /**
     * Any exception from the query is printed and null is returned, which load turns into an empty
     * row list.
     */
    private List<Thing> queryThings(ThingListParam listParam)
    {
        List<Thing> things = null;
        try
        {
            things = DateFormatUtils.getThings(listParam, Thing.ThingStatus.All);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return things;
    }

    /**
     * Orders by thing id, then by recur id within one thing, with null entries last; for example
     * (B,1),(A,2),(A,1) becomes (A,1),(A,2),(B,1). Both keys use String compareTo, so the order is
     * lexicographic.
     */
    private void sortThings(List<Thing> things)
    {
        Collections.sort(things, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs)
            {
                Thing lt = (Thing) lhs;
                Thing rt = (Thing) rhs;
                return compareThings(lt, rt);
            }

            public int compareThings(Thing lt, Thing rt)
            {
                if (lt == null && rt == null)
                    return 0;
                if (lt == null) return 1;
                if (rt == null) return -1;
                if (lt.getThingId().equals(rt.getThingId()))
                    return lt.getRecurId().compareTo(rt.getRecurId());
                else
                    return lt.getThingId().compareTo(rt.getThingId());
            }
        });
    }

    // 将Things转换为显示项目
    private void buildItems(List<ThingItem> filter, List<Thing> things, ReviewHelper.DisRange disRange)
    {
        // filter is cleared first so reload can rebuild items in place. Each row's index is its
        // place among the things that passed the range, not among all things.
        filter.clear();
        if (things != null)
        {
            List<Thing> list = new ArrayList<>();
            // 根据选择刷选显示项目
            for (Thing thing : things)
            {
                switch (disRange)
                {
                    case OutTime:
                        if (thing.isOutTime()) list.add(thing);
                        break;
                    case Finish:
                        if (thing.getStatus() == Thing.ThingStatus.Finish)
                            list.add(thing);
                        break;
                    case Todo:
                        if (thing.getStatus() == Thing.ThingStatus.Todo)
                            list.add(thing);
                        break;
                    case OutTimeTodo:
                        if (thing.getStatus() == Thing.ThingStatus.Todo && thing.isOutTime())
                            list.add(thing);
                        break;
                    case All:
                        list.add(thing);
                        break;
                }
            }

            int size = list.size();
            for (int i = 0; i < size; i++)
            {
                filter.add(new ThingItem(i, list.get(i)));
            }
        }
    }

    /**
     * 根据显示范围重新生成显示项目
     */
    public void reload(ThingListOrderParam orderParam, ReviewHelper.DisRange disRange)
    {
        // Reuses allThings without querying again and refills items with new ThingItem objects.
        // Both maps are rebuilt, so expansion starts over; keys from getExpandedKeys and
        // getCheckedKeys can restore it.
        buildItems(items, allThings, disRange);// 需要重新排序

        List<ThingItem> groupsList = new ArrayList<>();
        groupFinishes(items, groupsList);
        linkChildren(items, groupsList, orderParam);
        items.removeAll(groupsList);
        sortGroup(items, orderParam);

        if (listParam.getType() == ThingListParam.ThingListType.Thing)
        {
            // 自动展开列表
            expandChecked();
        }
    }

    // 返回项目个数
    public int getCount()
    {
        return items.size();
    }

    /**
     * Unlike the other lookups this checks the range, so index 5 with 5 visible rows throws
     * IndexOutOfBoundsException.
     */
    public ThingItem getItem(int index)
    {
        if (index < 0 || index >= getCount())
        {
            throw new IndexOutOfBoundsException("index = " + index);
        }

        return items.get(index);
    }

    /**
     * Returns the live list, so changes made by beginRecycle and commitPending show through it.
     */
    public List<Thing> getAllThings()
    {
        return allThings;
    }

    public ThingItem getPendingItem()
    {
        return pendingItem;
    }


    // 将生成子任务分组
    private void linkChildren(List<ThingItem> items, List<ThingItem> groupsList, ThingListOrderParam orderParam)
    {
        // Runs after groupFinishes, over the same unreduced list. A parent is looked up only in
        // this list, so a child whose parent was filtered out by the display range stays a
        // top-level row.
        childGroups.clear();
        int size = items.size();
        for (int i = 0; i < size; i++)
        {
            ThingItem item = items.get(i); // 将已完成子事务放入子事项列表

            String parentId = item.getThing().getParentId();
            // Things with an empty parent id stay top-level rows.
            if (parentId.isEmpty()) continue;

            String parentRId = item.getThing().getParentRId();

            ThingItem parentItem = findItem(parentId, parentRId, items);
            if (parentItem == null) continue;
            // The parent is marked even if it is itself a child or a group member.
            parentItem.setHasChildren(true);

            String key = parentId + parentRId;
            if (!childGroups.containsKey(parentId + parentRId))
            {
                List<ThingItem> childItems = new ArrayList<>();
                childGroups.put(key, childItems);
            }
            List<ThingItem> childItems = childGroups.get(key);

            // Only the first row of a repeated thing becomes a child: with rows sorted, the head
            // with id T goes in first and later rows with id T are skipped, having already been
            // folded into its group by groupFinishes.
            if ((item.isGroupItem()))
            {
                if (!containsId(item.getThingId(), childItems)) childItems.add(item);
            }
            else
            {
                childItems.add(item);
            }
            // Every linked row goes into groupsList, including one skipped as a duplicate, so load
            // and reload take it off the top level.
            groupsList.add(item);
        }

        for (List<ThingItem> list : childGroups.values())
        {
            sortGroup(list, orderParam);
        }
    }

    private boolean containsId(String id, List<ThingItem> list)
    {
        for (ThingItem item : list)
        {
            if (item.getThingId().equals(id)) return true;
        }
        return false;
    }

    /**
     * Returns the first row whose thing id and recur id both match, or null. Outside load and
     * reload, callers pass items, so only rows now visible can be found.
     */
    private ThingItem findItem(String thingId, String recurId, List<ThingItem> items)
    {
        ThingItem find = null;
        for (ThingItem item : items)
        {
            if (thingId.equals(item.getThingId())
                    && recurId.equals(item.getRecurId()))
            {
                find = item;
                break;
            }
        }
        return find;
    }

    /**
     * Uses the same id plus recur id key as linkChildren, so it is 0 for a thing never linked as a
     * parent.
     */
    public int countChildren(ThingItem item)
    {
        List<ThingItem> children = childGroups.get(item.getThingId() + item.getThing().getRecurId());
        return children == null ? 0 : children.size();
    }

    // 展开或折叠子列表
    public void toggleChildren(ThingItem item, int order, boolean setOrder)
    {
        // order is the parent's indent: with setOrder, each child gets order + 35, so a parent at
        // 35 puts its children at 70. Without setOrder, children keep their indent.
        List<ThingItem> children = childGroups.get(item.getThingId() + item.getThing().getRecurId());
        if (children != null)
        {
            boolean isExpanded = item.isExpanded();
            for (ThingItem child : children)
            {
                child.setSelected(false);
                if (setOrder) child.setIndent(order + 35);
                // Before the children are removed, a child that heads an open group has that group
                // closed, so its members leave items too.
                if (isExpanded && child.isGroupItem() && child.isGroupHead() && child.isGroupExpanded()) toggleGroup(child, 0, false);
            }
            if (item.isExpanded())
            {
                collapseList(children);
            }
            else
            {
                int position = items.indexOf(item);
                // Children go right after the parent, in the childGroups order that sortGroup set.
                items.addAll(position + 1, children);
            }
        }

        // The flag flips even when the item has no child list.
        item.setExpanded(!item.isExpanded());
    }

    /**
     * Recursive: shown grandchildren are removed, and their parents are marked collapsed, before
     * this level is removed.
     */
    private void collapseList(List<ThingItem> list)
    {
        if (list != null)
        {
            for (ThingItem item : list)
            {
                if (item.hasChildren())
                {
                    item.setExpanded(false);
                    List<ThingItem> children = childGroups.get(item.getThingId() + item.getRecurId());
                    collapseList(children);
                }
            }
            items.removeAll(list);
        }
    }

    /**
     * Collects first, then removes, since changing items while iterating it would throw
     * ConcurrentModificationException. It does not recurse, but nested open parents are visible
     * rows too and are collected in the same pass.
     */
    private void collapseExpanded()
    {
        List<ThingItem> expandList = new ArrayList<>();
        for (ThingItem item : items)
        {
            if (item.hasChildren() && item.isExpanded()) expandList.add(item);
        }
        for (ThingItem item : expandList)
        {
            item.setExpanded(false);
            List<ThingItem> children = childGroups.get(item.getThingId() + item.getRecurId());
            if (children != null) items.removeAll(children);
        }
    }

    // 将子事项从父事项详情中删除
    private void detachChild(int pos, ThingItem item)
    {
        // The parent must still be visible in items to be found; when it is not, nothing changes
        // and childPosition keeps its previous value.
        ThingItem parentItem = findItem(item.getThing().getParentId(), item.getThing().getParentRId(), items);
        if (parentItem == null || !parentItem.hasChildren()) return;

        List<ThingItem> children = childGroups.get(parentItem.getThingId() + parentItem.getRecurId());
        // Remembered so attachChild can put the row back at the same place.
        childPosition = children.indexOf(item);
        // When this is the last child and it heads a group with members, the group's first member
        // takes its place under the parent, and the parent keeps its children mark. A countGroup
        // above 1 means at least one member, so get(0) exists.
        if (countChildren(parentItem) == 1)
        {
            if (item.isGroupItem() && countGroup(item) > 1)
            {
                List<ThingItem> fGroup = finishGroups.get(item.getThingId());
                ThingItem vItem = fGroup.get(0);
                if (vItem != null)
                {
                    vItem.setIndent(item.getIndent());
                    children.add(vItem);
                }
            }
            else
                parentItem.setHasChildren(false);
        }
        children.remove(item);

    }

    // 将子事项添加回父事项详情中
    private void attachChild(int pos)
    {
        // Needs pendingItem set and its parent visible. The parent is marked expanded because
        // commitPending shows the row again in items.
        if (childPosition < 0) return;

        ThingItem parentItem = findItem(pendingItem.getThing().getParentId(), pendingItem.getThing().getParentRId(), items);
        if (parentItem == null) return;

        parentItem.setHasChildren(true);
        parentItem.setExpanded(true);

        List<ThingItem> children = childGroups.get(parentItem.getThingId() + parentItem.getRecurId());
        int size = children.size();
        // The index is the smaller of childPosition and the list size, so childPosition 3 with two
        // children left inserts at 2.
        if (size == 0)
            size = 0;
        else if (childPosition <= size) size = childPosition;
        children.add(size, pendingItem);
    }

    /**
     * Each key is thingId&recurId&indent, for example T&1&35. Keys come out in row order, so a
     * parent's key comes before the key of any nested parent shown under it.
     */
    public ArrayList<String> getExpandedKeys()
    {
        ArrayList<String> keys = new ArrayList<>();
        for (ThingItem item : items)
        {
            if (item.hasChildren() && item.isExpanded())
            {
                keys.add(item.getThingId() + "&" + item.getRecurId() + "&" + item.getIndent()); //保存事务ID，并用“&”分隔ID和RID,然后是Order
            }
        }
        return keys;
    }

    /**
     * Keys are applied in order, and a nested parent can only be found after an earlier key has
     * expanded its own parent, which the row order of getExpandedKeys provides. The third part is
     * the saved parent indent, so the children get that plus 35.
     */
    public void restoreExpanded(List<String> keys)
    {
        if (keys != null && keys.size() > 0)
        {
            for (String key : keys)
            {
                String[] g = key.split("&");
                ThingItem item = findItem(g[0], g[1], items);
                if (item != null && item.hasChildren() && !item.isExpanded())
                {
                    toggleChildren(item, Integer.valueOf(g[2]), true);
                }
            }
        }
    }

    /**
     * Returns -1 when the thing has no group, otherwise the member count plus one for the head: a
     * head with two members gives 3, and a head alone gives 1.
     */
    public int countGroup(ThingItem item)
    {
        List<ThingItem> group = finishGroups.get(item.getThingId());
        return group == null ? -1 : group.size() + 1;
    }

    // 将完成事项分组（每组由首项目和其它组成）
    private void groupFinishes(List<ThingItem> items, List<ThingItem> groupsList)
    {
        // Members are appended to the group opened last, not looked up by id, so this needs the
        // group rows of one thing to come in a run, which the sort in load gives. finishGroups is
        // cleared first, so the first group row opens a group and group is never null when a
        // member is added; that first row, the lowest recur id, becomes the head.
        finishGroups.clear();
        int size = items.size();
        List<ThingItem> group = null;
        for (int i = 0; i < size; i++)
        {
            ThingItem item = items.get(i);
            if (!item.isGroupItem()) continue;
            switch (countGroup(item))
            {
                case -1: // 首项目
                    group = new ArrayList<>();
                    item.setGroupHead(true);
                    item.setGroupExpanded(false);
                    finishGroups.put(item.getThingId(), group);
                    break;
                default: // 其它项目
                    group.add(item);
                    groupsList.add(item);
                    item.setGroupHead(false);
                    break;
            }
        }
    }

    /**
     * Same key format as getCheckedKeys, but the third part becomes each member's indent directly,
     * with no 35 added as for children.
     */
    public void restoreChecked(List<String> keys)
    {
        if (keys != null && keys.size() > 0)
        {
            for (String key : keys)
            {
                String[] g = key.split("&");
                ThingItem item = findItemById(g[0], g[1], items);
                if (item != null && item.isGroupItem() && item.isGroupHead() && !item.isGroupExpanded())
                {
                    toggleGroup(item, Integer.valueOf(g[2]), true);
                }
            }
        }
    }

    /**
     * Matches the same way as findItem: the first row with equal thing id and recur id, or null.
     */
    private ThingItem findItemById(String id, String key, List<ThingItem> items)
    {
        ThingItem find = null;
        for (ThingItem myItem : items)
        {
            if (id.equals(myItem.getThingId())
                    && key.equals(myItem.getRecurId()))
            {
                find = myItem;
                break;
            }
        }
        return find;
    }

    /**
     * Closes every open group and drops its members from items while the heads stay; it collects
     * first so items is not changed inside the loop.
     */
    private void collapseChecked()
    {
        List<ThingItem> expandList = new ArrayList<>();
        for (ThingItem item : items)
        {
            if (item.isGroupItem() && item.isGroupHead() && item.isGroupExpanded())
                expandList.add(item);
        }
        for (ThingItem item : expandList)
        {
            item.setGroupExpanded(false);
            List<ThingItem> children = finishGroups.get(item.getThingId());
            if (children != null) items.removeAll(children);
        }
    }

    // 展开分组（全部展开，只显示首项目）
    public void toggleGroup(ThingItem item, int order, boolean setOrder)
    {
        // With setOrder, members take order as their indent, so restoreChecked passing 35 puts
        // each at 35. Before a group closes, members with open children are collapsed so those
        // children leave items as well.
        List<ThingItem> vItems = finishGroups.get(item.getThingId()); // 用首项目依次列出其它
        if (vItems != null)
        {
            boolean isExpanded = item.isGroupExpanded();
            for (ThingItem vItem : vItems)
            {
                vItem.setSelected(false); // 先将所有项目去除勾选状态
                if (setOrder) vItem.setIndent(order);
                if (isExpanded && vItem.hasChildren() && vItem.isExpanded())
                {
                    toggleChildren(vItem, 0, false);
                }
            }
            if (isExpanded) // 如果已展开
            {
                items.removeAll(vItems);
            }
            else
            {
                // Members go right after the head, so any open children of the head now sit after
                // them; those children are then closed, and removeAll takes them out wherever they
                // are.
                int position = items.indexOf(item);
                items.addAll(position + 1, vItems);
                if (item.hasChildren() && item.isExpanded())
                {
                    toggleChildren(item, 0, false);
                }
            }

        }

        // The flag flips even when the thing has no group.
        item.setGroupExpanded(!item.isGroupExpanded());
    }

    /**
     * Records only open group heads, in row order, as thingId&recurId&indent.
     */
    public ArrayList<String> getCheckedKeys()
    {
        ArrayList<String> keys = new ArrayList<>();
        for (ThingItem item : items)
        {
            if (item.isGroupItem() && item.isGroupHead() && item.isGroupExpanded())
            {
                keys.add(item.getThingId() + "&" + item.getRecurId() + "&" + item.getIndent()); //保存事务ID，并用“&”分隔ID和RID,然后是Order
            }
        }
        return keys;
    }

    private void sortGroup(List<ThingItem> group, ThingListOrderParam orderParam)
    {
        DateFormatUtils.sortThings(orderParam, group);
    }

    /**
     * Closes every group and parent first so that sorting items moves only top-level rows. Child
     * lists are re-sorted in childGroups, while finishGroups members keep their order. A Thing
     * list then reopens its parents.
     */
    public void resort(ThingListOrderParam orderParam)
    {
        collapseChecked();
        collapseExpanded();
        sortGroup(items, orderParam);
        for (List<ThingItem> group : childGroups.values())
        {
            sortGroup(group, orderParam);
        }
        if (listParam.getType() == ThingListParam.ThingListType.Thing)
        {
            // 自动展开列表
            expandChecked();
        }
    }

    /**
     * Reverses the last beginToggle or beginRecycle and returns the row position used, or -1 when
     * nothing is pending. A saved index past the end, such as 7 with 5 rows, becomes 5, so the row
     * is appended.
     */
    public int commitPending()
    {
        int pos;
        if (pendingItem == null)
            pos = -1;
        else
        {
            pos = (pendingIndex < 0 || pendingIndex >= items.size()) ? items.size() : pendingIndex;

            List<Thing> things = new ArrayList<>();
            things.add((Thing) pendingItem.getThing().clone());
            if (pendingType == doType.recycle)
            {
                // Cancelling stops the delayed toRecycle only if it has not run yet; restoreThings
                // is called either way.
                if (pendingTimer != null) pendingTimer.cancel();
                ThingSys thingSys = new ThingSys();
                thingSys.restoreThings(things);

                // restorePending runs before the row goes back at pos, since it reads the row
                // currently at pos in items.
                restorePending(pos);
                attachChild(pos);
                items.add(pos, pendingItem);

                // The thing is appended at the end, not at its old place in the sorted order.
                allThings.add(pendingItem.getThing());
            }
            else
            {
                Thing thing = pendingItem.getThing();
                boolean switchDone = thing.getStatus() == Thing.ThingStatus.Todo;
                thing.setStatus(switchDone ? Thing.ThingStatus.Finish : Thing.ThingStatus.Todo);
                thing.setDtFinish(switchDone ? DateTime.now() : null);

                ThingSys thingSys = new ThingSys();
                thingSys.setCompleted(things, thing.getStatus() == Thing.ThingStatus.Finish);

                // All需要即时更新列表
                if (statusFilter != Thing.ThingStatus.All)
                {
                    restorePending(pos);
                    attachChild(pos);
                    items.add(pos, pendingItem);
                }
            }

            // Clearing these makes a second call return -1 and keeps old positions out of the next
            // action; pendingType and pendingTimer are left as they are.
            pendingItem = null;
            pendingIndex = -1;
            // 操作完成后清除
            childIndex = -1;
            childPosition = -1;
        }
        return pos;
    }

    private void restorePending(int pos)
    {
        // Only group rows need work. For a former head, the row found at pos with the same thing
        // id is the member promoted earlier; it is taken out of items if its group is closed,
        // demoted, and put back first among the members.
        if (pendingItem.isGroupItem())
        {
            if (pendingItem.isGroupHead())
            {
                if (!(pos >= items.size())) // 没越界
                {
                    ThingItem myItem = items.get(pos);
                    if (myItem != null && pendingItem.getThingId().equals(myItem.getThingId())) // 确实是相同的事项
                    {
                        if (!myItem.isGroupExpanded()) items.remove(myItem);
                        List<ThingItem> vItems = finishGroups.get(pendingItem.getThingId());
                        myItem.setGroupHead(false);
                        myItem.setGroupExpanded(false);
                        vItems.add(0, myItem);
                    }
                }
            }
            else
            {
                // A former member goes back at the smaller of childIndex and the member count, so
                // childIndex 4 with two members left gives 2.
                if (childIndex >= 0)
                {
                    List<ThingItem> vItems = finishGroups.get(pendingItem.getThingId());
                    int count = vItems.size();
                    if (count < 1)
                        count = 0;
                    else if (childIndex <= count) count = childIndex;
                    vItems.add(count, pendingItem);
                }
            }
        }
    }

    /**
     * Flips the row's status at once and defers the store write by 500 ms on a Timer thread. This
     * Timer is not kept in pendingTimer, so commitPending does not cancel it.
     */
    public void beginToggle(final int pos)
    {
        ThingItem thingItem;
        if (statusFilter == Thing.ThingStatus.All)
        {
            thingItem = items.get(pos);
        }
        else
        {
            thingItem = items.remove(pos);
        }
        pendingIndex = pos;
        pendingItem = thingItem;
        pendingType = doType.finish;
        if (thingItem != null)
        {
            final Thing thing = pendingItem.getThing();
            // The delayed task passes this clone taken before the flip to setCompleted, with the
            // row's status read when the task runs. A commitPending within the 500 ms therefore
            // makes it write the restored status.
            final Thing original = (Thing) thing.clone();

            boolean switchDone = thing.getStatus() == Thing.ThingStatus.Todo;
            thing.setStatus(switchDone ? Thing.ThingStatus.Finish : Thing.ThingStatus.Todo);
            thing.setDtFinish(switchDone ? DateTime.now() : null);

            // All需要即时更新列表
            if (statusFilter != Thing.ThingStatus.All)
            {
                detachChild(pos, thingItem);
                removeFromGroup(pos, thingItem);
            }
            final ThingItem toggledItem = thingItem;
            final Timer time = new Timer();
            time.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Cancelling inside run ends the Timer's thread after this one task.
                    time.cancel();
                    List<Thing> things = new ArrayList<>();
                    things.add(original);
                    ThingSys thingSys = new ThingSys();
                    thingSys.setCompleted(things, toggledItem.getThing().getStatus() == Thing.ThingStatus.Finish);
                }
            }, 500);
        }
    }

    /**
     * getItem throws for an out-of-range position; the flag changes in memory only, with no
     * ThingSys call here.
     */
    public void setFlag(int position, short newVal)
    {
        ThingItem thingItem = getItem(position);
        if (thingItem != null)
        {
            thingItem.getThing().setFlag(newVal);
        }
    }

    /**
     * Removes the row and its thing at once, unlinks it from its parent and group, and sends it to
     * the recycle store 500 ms later unless commitPending cancels pendingTimer first. A second
     * call before commitPending replaces the pending row, and the first timer still fires.
     */
    public void beginRecycle(final int pos)
    {
        final ThingItem thingItem = items.remove(pos);
        allThings.remove(thingItem.getThing());
        // detachChild runs before removeFromGroup because it may hand the group's first member to
        // the parent, and removeFromGroup then takes that member out of the group as the new head.
        detachChild(pos, thingItem);
        removeFromGroup(pos, thingItem);
        pendingItem = thingItem;
        pendingIndex = pos;
        pendingType = doType.recycle;
        if (thingItem != null)
        {
            final Timer time = new Timer();
            pendingTimer = time;
            time.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    time.cancel();
                    List<Thing> things = new ArrayList<>();
                    things.add(thingItem.getThing());
                    ThingSys thingSys = new ThingSys();
                    thingSys.toRecycle(things, Thing.DoRange.One);
                }
            }, 500);
        }
    }

    // 完成分组时移除某个项目
    private void removeFromGroup(int pos, ThingItem item)
    {
        // A removed head passes its place to the first member, which takes on the group's open or
        // closed state. When the group was closed, that member is inserted at pos so the group
        // stays visible; when open, it is already shown. A head with no members needs no change.
        if (!item.isGroupItem()) return;

        if (item.isGroupHead())
        {
            if (countGroup(item) > 1)
            {
                List<ThingItem> groups = finishGroups.get(item.getThingId());
                ThingItem thingItem = groups.remove(0);
                thingItem.setGroupHead(true);
                thingItem.setGroupExpanded(item.isGroupExpanded());
                if (!item.isGroupExpanded()) items.add(pos, thingItem);
            }
        }
        else
        {
            List<ThingItem> groups = finishGroups.get(item.getThingId());
            // The member's index is kept in childIndex for restorePending.
            childIndex = groups.indexOf(item);
            groups.remove(item);
        }
    }

    /**
     * Only visible rows are cleared; hidden children and members are cleared when toggleChildren
     * or toggleGroup next runs over them.
     */
    public void clearSelection()
    {
        for (ThingItem item : items)
        {
            item.setSelected(false);
        }
    }

    /**
     * Tells commitPending whether to reverse a status flip or a recycle.
     */
    private enum doType { finish, recycle }
}
