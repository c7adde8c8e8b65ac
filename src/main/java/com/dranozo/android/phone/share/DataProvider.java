package com.dranozo.android.phone.share;

import com.dranozo.android.phone.thing.ThingItem;
import com.dranozo.android.phone.thinglist.ThingListParam;

/**
 * Data of ShareListAdapter: groups whose children are thing rows, with the recurrence and
 * sub-thing rows that can be shown or hidden under a row.
 */
public interface DataProvider {
    int getGroupCount();

    int getChildCount(int groupPosition);

    GroupItem getGroupItem(int groupPosition);

    ThingItem getThingItem(int groupPosition, int childPosition);

    /**
     * The index of the group data behind a group position.
     */
    int getGroupIndex(int groupPosition);

    /**
     * -1 when the row heads no recurrence group, otherwise the occurrences including the head.
     */
    int getRepeatCount(int groupIndex, ThingItem item);

    void toggleRepeat(int groupIndex, ThingItem item, int indent, boolean setIndent);

    int getSubThingCount(int groupIndex, ThingItem item);

    void toggleChildren(int groupIndex, ThingItem item, int indent, boolean setIndent);

    ThingListParam getListParam();

    void removeGroup(int groupPosition);

    void removeChild(int groupPosition, int childPosition);

    interface GroupItem {
        long getId();

        String getTitle();

        String getTagId();

        void setExpanded(boolean expanded);
    }
}
