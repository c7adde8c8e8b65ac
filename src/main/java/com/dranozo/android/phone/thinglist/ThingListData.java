package com.dranozo.android.phone.thinglist;

import android.content.Context;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.thing.DateFormatUtils;
import com.dranozo.android.phone.thing.ThingItem;
import com.dranozo.entity.Tag;
import com.dranozo.entity.TagOfGroup;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagGroupSys;
import com.dranozo.sys.TagSys;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data of ThingListGroupAdapter: groups (the tags of a tag group or of a Dir tag, or one group
 * holding the whole list) whose children are thing rows. Inside a group the rows are built like
 * ThingListDataProvider's: occurrences of a recurring thing are folded under their first row, and
 * children are linked under their parents.
 */
public class ThingListData {
    /**
     * In icon mode (Thing lists) the first row's arrow opens or closes all children at once.
     */
    public boolean rootExpanded = true;

    private final Context context;
    private List<GroupItem> groups = new ArrayList<>();
    private ThingListParam param = new ThingListParam();
    private ThingListOrderParam orderParam = new ThingListOrderParam();
    private Thing.ThingStatus queryStatus = Thing.ThingStatus.Todo;
    private long idCounter;
    private long lastRemovedGroupPos = -1;
    private long lastRemovedChildPos = -1;

    public ThingListData(Context context) {
        this.context = context;
    }

    /**
     * Builds the new groups completely before swapping them in. Tags that are missing or fail to
     * load are reported in errors and skipped.
     */
    public void loadData(ThingListParam listParam, ThingListOrderParam orderParam, Thing.ThingStatus status, StringBuilder errors) throws Exception {
        List<GroupItem> newGroups = new ArrayList<>();
        idCounter = 0;
        switch (listParam.getType()) {
            case TagGroup:
                for (TagOfGroup tagOfGroup : TagGroupSys.getTagsOfGroup(listParam.getFactor())) {
                    Tag tag = TagSys.getTag(tagOfGroup.getTagId());
                    if (tag == null) {
                        errors.append("error:the tag not exist " + tagOfGroup.getName() + "\r\n");
                        continue;
                    }
                    try {
                        newGroups.add(loadTagGroup(tag, orderParam, status));
                    } catch (Exception e) {
                        errors.append("error:" + e.getMessage() + tagOfGroup.getName() + "\r\n");
                    }
                }
                newGroups.add(new GroupItem(++idCounter, "addGroupTag", context.getString(R.string.addTag)));
                break;
            case Tag:
                Tag tag = TagSys.getTag(listParam.getFactor());
                if (tag == null) {
                    throw new Exception("the tag not exist");
                }
                if (tag.getTagType() == Tag.TagType.Dir) {
                    for (Tag child : tag.getChilds()) {
                        newGroups.add(loadTagGroup(child, orderParam, status));
                    }
                    break;
                }
                // A plain tag is one group, like every other list type.
            default:
                GroupItem group = new GroupItem(++idCounter, listParam.getFactor(), listParam.getName(context));
                buildRows(group.data, DateFormatUtils.getThings(listParam, status), orderParam);
                if (listParam.getType() == ThingListParam.ThingListType.Thing) {
                    // The thing itself is row 0 and its children are shown under it.
                    rootExpanded = true;
                    expandParents(group.data);
                }
                newGroups.add(group);
                break;
        }
        this.param = listParam.clone();
        this.orderParam = orderParam.clone();
        this.queryStatus = status;
        this.groups = newGroups;
        lastRemovedGroupPos = -1;
        lastRemovedChildPos = -1;
    }

    private GroupItem loadTagGroup(Tag tag, ThingListOrderParam orderParam, Thing.ThingStatus status) throws Exception {
        ThingListParam tagParam = new ThingListParam();
        tagParam.setType(ThingListParam.ThingListType.Tag);
        tagParam.setFactor(tag.getTagId());
        GroupItem group = new GroupItem(++idCounter, tag.getTagId(), tag.getName());
        buildRows(group.data, DateFormatUtils.getThings(tagParam, status), orderParam);
        return group;
    }

    /**
     * Folds recurrence occurrences under their first row, links children under their parents and
     * leaves the remaining top-level rows sorted in items.
     */
    private void buildRows(GroupData data, List<Thing> things, ThingListOrderParam orderParam) {
        for (Thing thing : things) {
            data.items.add(new ThingItem(++idCounter, thing));
        }
        List<ThingItem> processed = new ArrayList<>();
        ThingItem head = null;
        for (ThingItem item : data.items) {
            if (!item.isGroupItem()) {
                continue;
            }
            if (head == null || !data.keyMap.containsKey(item.getThingId())) {
                head = item;
                item.setGroupHead(true);
                item.setGroupExpanded(false);
                data.keyMap.put(item.getThingId(), new ArrayList<ThingItem>());
            } else {
                item.setGroupHead(false);
                data.keyMap.get(item.getThingId()).add(item);
                processed.add(item);
            }
        }
        for (ThingItem item : data.items) {
            String parentId = item.getThing().getParentId();
            if (parentId.isEmpty()) {
                continue;
            }
            String parentRId = item.getThing().getParentRId();
            ThingItem parent = findItem(parentId, parentRId, data.items);
            if (parent == null) {
                continue;
            }
            parent.setHasChildren(true);
            String key = parentId + parentRId;
            if (!data.childMap.containsKey(key)) {
                data.childMap.put(key, new ArrayList<ThingItem>());
            }
            List<ThingItem> children = data.childMap.get(key);
            if (!item.isGroupItem() || !containsThing(item.getThingId(), children)) {
                children.add(item);
            }
            processed.add(item);
        }
        for (List<ThingItem> children : data.childMap.values()) {
            DateFormatUtils.sortThings(orderParam, children);
        }
        data.items.removeAll(processed);
        DateFormatUtils.sortThings(orderParam, data.items);
    }

    private void expandParents(GroupData data) {
        List<ThingItem> parents = new ArrayList<>();
        for (ThingItem item : data.items) {
            if (item.hasChildren()) {
                parents.add(item);
            }
        }
        for (ThingItem item : parents) {
            toggleChildren(data, item, 0, true);
        }
    }

    private boolean containsThing(String thingId, List<ThingItem> items) {
        for (ThingItem item : items) {
            if (item.getThingId().equals(thingId)) {
                return true;
            }
        }
        return false;
    }

    private ThingItem findItem(String thingId, String recurId, List<ThingItem> items) {
        for (ThingItem item : items) {
            if (thingId.equals(item.getThingId()) && recurId.equals(item.getRecurId())) {
                return item;
            }
        }
        return null;
    }

    // region groups

    public int getGroupCount() {
        return groups.size();
    }

    public GroupItem getGroup(int groupPosition) {
        return groupPosition >= 0 && groupPosition < groups.size() ? groups.get(groupPosition) : null;
    }

    /**
     * The row store of a group, handed back to the row toggles below.
     */
    public GroupData getGroupData(int groupPosition) {
        return groups.get(groupPosition).data;
    }

    public int getChildCount(int groupPosition) {
        GroupItem group = getGroup(groupPosition);
        return group == null ? 0 : group.data.items.size();
    }

    public ThingItem getChild(int groupPosition, int childPosition) {
        GroupItem group = getGroup(groupPosition);
        if (group == null || childPosition < 0 || childPosition >= group.data.items.size()) {
            return null;
        }
        return group.data.items.get(childPosition);
    }

    public void moveGroup(int fromPosition, int toPosition) {
        if (fromPosition != toPosition) {
            groups.add(toPosition, groups.remove(fromPosition));
        }
    }

    public void moveChild(int fromGroup, int fromChild, int toGroup, int toChild) {
        ThingItem item = groups.get(fromGroup).data.items.remove(fromChild);
        groups.get(toGroup).data.items.add(toChild, item);
    }

    public void removeGroup(int groupPosition) {
        groups.remove(groupPosition);
        lastRemovedGroupPos = RecyclerViewExpandableItemManager.getPackedPositionForGroup(groupPosition);
        lastRemovedChildPos = -1;
    }

    /**
     * Drops the rows of a group, so it shows empty while it leaves the list.
     */
    public void clearGroup(int groupPosition) {
        groups.get(groupPosition).data.items.clear();
    }

    public void removeChild(int groupPosition, int childPosition) {
        groups.get(groupPosition).data.items.remove(childPosition);
        lastRemovedChildPos = RecyclerViewExpandableItemManager.getPackedPositionForChild(groupPosition, childPosition);
        lastRemovedGroupPos = -1;
    }

    /**
     * A group closed by the user drops the selection of its rows.
     */
    public void collapseGroup(int groupPosition) {
        GroupItem group = groups.get(groupPosition);
        group.setExpanded(false);
        for (ThingItem item : group.data.items) {
            item.setSelected(false);
        }
    }

    public long getLastRemovedGroupPos() {
        return lastRemovedGroupPos;
    }

    public long getLastRemovedChildPos() {
        return lastRemovedChildPos;
    }

    /**
     * Sort number that puts a tag after every tag of the current group.
     */
    public Double getNextSortNum() {
        double max = 0;
        for (TagOfGroup tagOfGroup : TagGroupSys.getTagsOfGroup(param.getFactor())) {
            max = Math.max(max, tagOfGroup.getSortNumber());
        }
        return max + 1;
    }

    public ThingListParam getParam() {
        return param;
    }

    public Thing.ThingStatus getQueryStatus() {
        return queryStatus;
    }

    /**
     * Thing lists show their first group as compact rows under the thing itself.
     */
    public boolean isIconMode() {
        return param.getType() == ThingListParam.ThingListType.Thing;
    }

    /**
     * Re-sorts the top-level rows of every group, closing open recurrence groups and parents first.
     * Thing lists keep the thing in row 0; their children are sorted through resetChildren.
     */
    public void setOrderParam(ThingListOrderParam orderParam) {
        this.orderParam = orderParam.clone();
        if (isIconMode()) {
            return;
        }
        for (GroupItem group : groups) {
            for (ThingItem item : new ArrayList<>(group.data.items)) {
                if (item.isGroupHead() && item.isGroupExpanded()) {
                    toggleRepeats(group.data, item, 0, false);
                }
            }
            for (ThingItem item : new ArrayList<>(group.data.items)) {
                if (item.hasChildren() && item.isExpanded() && group.data.items.contains(item)) {
                    toggleChildren(group.data, item, 0, false);
                }
            }
            for (List<ThingItem> children : group.data.childMap.values()) {
                DateFormatUtils.sortThings(this.orderParam, children);
            }
            DateFormatUtils.sortThings(this.orderParam, group.data.items);
        }
    }

    /**
     * The children of the first row of a group (the thing of a Thing list), or null.
     */
    public List<ThingItem> getChildren(int groupPosition) {
        GroupData data = getGroupData(groupPosition);
        if (data.items.isEmpty()) {
            return null;
        }
        ThingItem root = data.items.get(0);
        return data.childMap.get(root.getThingId() + root.getRecurId());
    }

    /**
     * Sorts the children of the first row of group 0 again and shows them anew under it.
     */
    public void resetChildren(List<ThingItem> children) {
        if (children == null || groups.isEmpty()) {
            return;
        }
        GroupData data = groups.get(0).data;
        ThingItem root = data.items.get(0);
        if (root.isExpanded()) {
            toggleChildren(data, root, 0, false);
        }
        DateFormatUtils.sortThings(orderParam, children);
        toggleChildren(data, root, root.getIndent(), true);
    }

    // endregion

    // region rows

    /**
     * -1 when the row heads no recurrence group, otherwise the occurrences including the head.
     */
    public int getRepeatCount(GroupData data, ThingItem item) {
        List<ThingItem> members = data.keyMap.get(item.getThingId());
        return members == null ? -1 : members.size() + 1;
    }

    /**
     * Shows or hides the other occurrences right after the head, at the given indent. Closing a
     * group first closes open children of its members; opening it closes the head's children.
     */
    public void toggleRepeats(GroupData data, ThingItem head, int indent, boolean setIndent) {
        List<ThingItem> members = data.keyMap.get(head.getThingId());
        if (members != null) {
            boolean close = head.isGroupExpanded();
            for (ThingItem member : members) {
                member.setSelected(false);
                if (setIndent) {
                    member.setIndent(indent);
                }
                if (close && member.hasChildren() && member.isExpanded()) {
                    toggleChildren(data, member, 0, false);
                }
            }
            if (close) {
                data.items.removeAll(members);
            } else {
                data.items.addAll(data.items.indexOf(head) + 1, members);
                if (head.hasChildren() && head.isExpanded()) {
                    toggleChildren(data, head, 0, false);
                }
            }
        }
        head.setGroupExpanded(!head.isGroupExpanded());
    }

    public int getChildThingCount(GroupData data, ThingItem item) {
        List<ThingItem> children = data.childMap.get(item.getThingId() + item.getRecurId());
        return children == null ? 0 : children.size();
    }

    /**
     * Shows the children right after the parent, indented 35 more than the given base, or hides
     * them with all their open descendants.
     */
    public void toggleChildren(GroupData data, ThingItem parent, int indent, boolean setIndent) {
        List<ThingItem> children = data.childMap.get(parent.getThingId() + parent.getRecurId());
        if (children != null) {
            if (parent.isExpanded()) {
                hideChildren(data, children);
            } else {
                for (ThingItem child : children) {
                    child.setSelected(false);
                    if (setIndent) {
                        child.setIndent(indent + 35);
                    }
                }
                data.items.addAll(data.items.indexOf(parent) + 1, children);
            }
        }
        parent.setExpanded(!parent.isExpanded());
    }

    private void hideChildren(GroupData data, List<ThingItem> children) {
        for (ThingItem child : children) {
            child.setSelected(false);
            if (child.hasChildren() && child.isExpanded()) {
                child.setExpanded(false);
                List<ThingItem> grandChildren = data.childMap.get(child.getThingId() + child.getRecurId());
                if (grandChildren != null) {
                    hideChildren(data, grandChildren);
                }
            }
            if (child.isGroupHead() && child.isGroupExpanded()) {
                toggleRepeats(data, child, 0, false);
            }
        }
        data.items.removeAll(children);
    }

    /**
     * Brings every parent under the first row of group 0 to the rootExpanded state.
     */
    public void toggleRootChildren(ThingItem root) {
        GroupData data = groups.get(0).data;
        List<ThingItem> children = data.childMap.get(root.getThingId() + root.getRecurId());
        if (children == null) {
            return;
        }
        for (ThingItem child : new ArrayList<>(children)) {
            if (child.hasChildren() && child.isExpanded() != rootExpanded) {
                toggleChildren(data, child, child.getIndent(), true);
            }
        }
    }

    public void setChildFlag(int groupPosition, int childPosition, short flag) {
        ThingItem item = getChild(groupPosition, childPosition);
        if (item != null) {
            item.getThing().setFlag(flag);
        }
    }

    // endregion

    // region selection

    public int getSelectedCount() {
        return getSelectedItems().size();
    }

    public List<ThingItem> getSelectedItems() {
        List<ThingItem> selected = new ArrayList<>();
        Set<ThingItem> seen = new HashSet<>();
        for (GroupItem group : groups) {
            for (ThingItem item : group.data.items) {
                if (item.isSelected() && seen.add(item)) {
                    selected.add(item);
                }
            }
        }
        return selected;
    }

    public List<Thing> getSelectedThings() {
        List<Thing> things = new ArrayList<>();
        for (ThingItem item : getSelectedItems()) {
            if (!things.contains(item.getThing())) {
                things.add(item.getThing());
            }
        }
        return things;
    }

    public void clearSelected() {
        for (GroupItem group : groups) {
            for (ThingItem item : group.data.items) {
                item.setSelected(false);
            }
        }
    }

    // endregion

    // region kept state

    /**
     * Keys "tagId&thingId&recurId&indent" of the open recurrence groups.
     */
    public ArrayList<String> getRepeatItemStatus() {
        return openKeys(true);
    }

    public void setRepeatItemStatus(ArrayList<String> keys) {
        for (String[] key : splitKeys(keys)) {
            GroupData data = findGroupData(key[0]);
            ThingItem item = data == null ? null : findItem(key[1], key[2], data.items);
            if (item != null && item.isGroupHead() && !item.isGroupExpanded()) {
                toggleRepeats(data, item, Integer.parseInt(key[3]), true);
            }
        }
    }

    /**
     * Keys "tagId&thingId&recurId&indent" of the parents showing their children.
     */
    public ArrayList<String> getChildItemStatus() {
        return openKeys(false);
    }

    /**
     * Opens the parents of the saved keys that the load left closed; the saved indent is the base
     * of their children.
     */
    public void setChildItemStatus(ArrayList<String> keys) {
        for (String[] key : splitKeys(keys)) {
            GroupData data = findGroupData(key[0]);
            ThingItem item = data == null ? null : findItem(key[1], key[2], data.items);
            if (item != null && item.hasChildren() && !item.isExpanded()) {
                toggleChildren(data, item, Integer.parseInt(key[3]), true);
            }
        }
    }

    /**
     * The keys of the open recurrence groups (repeats) or of the parents showing their children.
     */
    private ArrayList<String> openKeys(boolean repeats) {
        ArrayList<String> keys = new ArrayList<>();
        for (GroupItem group : groups) {
            for (ThingItem item : group.data.items) {
                if (repeats ? item.isGroupHead() && item.isGroupExpanded() : item.hasChildren() && item.isExpanded()) {
                    keys.add(group.getTagId() + '&' + item.getThingId() + '&' + item.getRecurId() + '&' + item.getIndent());
                }
            }
        }
        return keys;
    }

    private List<String[]> splitKeys(List<String> keys) {
        List<String[]> result = new ArrayList<>();
        if (keys != null) {
            for (String key : keys) {
                String[] parts = key.split("&", -1);
                if (parts.length == 4) {
                    result.add(parts);
                }
            }
        }
        return result;
    }

    private GroupData findGroupData(String tagId) {
        for (GroupItem group : groups) {
            if (group.getTagId().equals(tagId)) {
                return group.data;
            }
        }
        return null;
    }

    // endregion

    /**
     * The rows of one group: items are the visible rows in order, keyMap holds the other
     * occurrences of a recurring thing by thing id, childMap the children by parent id + recur id.
     */
    public static class GroupData {
        private final List<ThingItem> items = new ArrayList<>();
        private final HashMap<String, List<ThingItem>> keyMap = new HashMap<>();
        private final HashMap<String, List<ThingItem>> childMap = new HashMap<>();
    }

    public static class GroupItem {
        private final long id;
        private final String tagId;
        private final String name;
        private boolean expanded = false;
        private final GroupData data = new GroupData();

        GroupItem(long id, String tagId, String name) {
            this.id = id;
            this.tagId = tagId;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        /**
         * The group's tag, "addGroupTag" for the trailing row that adds a tag to the group.
         */
        public String getTagId() {
            return tagId;
        }

        public String getName() {
            return name;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }
}
