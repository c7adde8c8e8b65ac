/*
 * Adapts a ThingListData to the DataProvider interface. load fills it for a list parameter and
 * status, and every other method reads or changes that same loaded data, so load must run before
 * rows, counts or groups are read. Group positions pass through unchanged as group indexes. Each
 * group is wrapped in a GroupItem view whose setExpanded writes back to the underlying group.
 * getThings and getCounts walk the children of every group in order.
 */
package com.dranozo.android.phone.share;

import android.content.Context;

import com.dranozo.android.phone.thing.ThingItem;
import com.dranozo.android.phone.thinglist.ThingListData;
import com.dranozo.android.phone.thinglist.ThingListOrderParam;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.entity.Thing;

import java.util.ArrayList;
import java.util.List;

/**
 * The things of a list for ShareFragment, grouped and folded as in the grouped thing list.
 */
public class ThingDataSource implements DataProvider {
    /**
     * Holds every loaded group and row; removeGroup and removeChild change it in place, so later
     * reads see the removals.
     */
    private final ThingListData data;

    public ThingDataSource(Context context) {
        data = new ThingListData(context);
    }

    /**
     * Tags of a tag group that are missing or fail to load are left out.
     */
    public void load(ThingListParam listParam, ThingListOrderParam orderParam, Thing.ThingStatus status) throws Exception {
        // A fresh StringBuilder is passed each time, and its content is not read afterwards.
        data.loadData(listParam, orderParam, status, new StringBuilder());
        // A tag group list ends with the row that adds a tag to the group; a shared list has none.
        if (listParam.getType() == ThingListParam.ThingListType.TagGroup)
            data.removeGroup(data.getGroupCount() - 1);
    }

    /**
     * The shown rows of all groups, in order.
     */
    public List<ThingItem> getThings() {
        List<ThingItem> items = new ArrayList<>();
        // Only children reported by getChildCount are collected, so the list holds the rows the
        // data currently shows, group by group.
        for (int g = 0; g < data.getGroupCount(); g++) {
            for (int c = 0; c < data.getChildCount(g); c++)
                items.add(data.getChild(g, c));
        }
        return items;
    }

    /**
     * Shown rows to do and done.
     */
    public int[] getCounts() {
        // Index 0 counts every status other than Finish, index 1 only Finish; three rows with one
        // Finish give {2, 1}.
        int[] counts = new int[2];
        for (ThingItem item : getThings()) {
            if (item.getThing().getStatus() == Thing.ThingStatus.Finish)
                counts[1]++;
            else
                counts[0]++;
        }
        return counts;
    }

    @Override
    public int getGroupCount() {
        return data.getGroupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return data.getChildCount(groupPosition);
    }

    @Override
    public GroupItem getGroupItem(int groupPosition) {
        // The group object is fetched once here, and the returned view keeps forwarding to it even
        // if later removals shift group positions.
        final ThingListData.GroupItem group = data.getGroup(groupPosition);
        return new GroupItem() {
            @Override
            public long getId() {
                return group.getId();
            }

            @Override
            public String getTitle() {
                return group.getName();
            }

            @Override
            public String getTagId() {
                return group.getTagId();
            }

            @Override
            public void setExpanded(boolean expanded) {
                group.setExpanded(expanded);
            }
        };
    }

    @Override
    public ThingItem getThingItem(int groupPosition, int childPosition) {
        return data.getChild(groupPosition, childPosition);
    }

    @Override
    public int getGroupIndex(int groupPosition) {
        // Positions and indexes are the same here, so the groupIndex taken by the methods below is
        // a group position.
        return groupPosition;
    }

    @Override
    public int getRepeatCount(int groupIndex, ThingItem item) {
        // getGroupData turns the index into that group's data on each call, so the repeat and
        // child methods always act on the current group.
        return data.getRepeatCount(data.getGroupData(groupIndex), item);
    }

    @Override
    public void toggleRepeat(int groupIndex, ThingItem item, int indent, boolean setIndent) {
        data.toggleRepeats(data.getGroupData(groupIndex), item, indent, setIndent);
    }

    @Override
    public int getSubThingCount(int groupIndex, ThingItem item) {
        return data.getChildThingCount(data.getGroupData(groupIndex), item);
    }

    @Override
    public void toggleChildren(int groupIndex, ThingItem item, int indent, boolean setIndent) {
        data.toggleChildren(data.getGroupData(groupIndex), item, indent, setIndent);
    }

    @Override
    public ThingListParam getListParam() {
        return data.getParam();
    }

    @Override
    public void removeGroup(int groupPosition) {
        data.removeGroup(groupPosition);
    }

    @Override
    public void removeChild(int groupPosition, int childPosition) {
        data.removeChild(groupPosition, childPosition);
    }
}
