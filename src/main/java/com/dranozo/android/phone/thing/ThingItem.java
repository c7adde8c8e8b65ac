package com.dranozo.android.phone.thing;

import com.dranozo.entity.Thing;

/**
 * One row of a thing list: the Thing plus the row state the list providers keep (selection,
 * child expansion, recurrence-group head and expansion, indent).
 */
public class ThingItem {
    private final long id;
    private final Thing thing;
    private boolean selected = false;
    private boolean hasChildren = false;
    private boolean expanded = false;
    private boolean groupHead = false;
    private boolean groupExpanded = false;
    private int indent = 0;

    /**
     * @param id stable row id handed to the adapters (getItemId/getChildId)
     */
    public ThingItem(long id, Thing thing) {
        this.id = id;
        this.thing = thing;
    }

    public long getId() {
        return id;
    }

    public Thing getThing() {
        return thing;
    }

    public String getThingId() {
        return thing.getThingId();
    }

    public String getRecurId() {
        return thing.getRecurId();
    }

    /**
     * All rows use the same layout.
     */
    public int getViewType() {
        return 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * True when some of the loaded rows are children of this one.
     */
    public boolean hasChildren() {
        return hasChildren;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    /**
     * Children shown below this row.
     */
    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * An occurrence of a recurring thing; occurrences sharing a thing id form a group.
     */
    public boolean isGroupItem() {
        return thing.getRecurType() != Thing.ThingRecurType.NoRecur;
    }

    /**
     * First row of its recurrence group, the one that stays visible when the group is closed.
     */
    public boolean isGroupHead() {
        return groupHead;
    }

    public void setGroupHead(boolean groupHead) {
        this.groupHead = groupHead;
    }

    public boolean isGroupExpanded() {
        return groupExpanded;
    }

    public void setGroupExpanded(boolean groupExpanded) {
        this.groupExpanded = groupExpanded;
    }

    /**
     * Left padding of the row in pixels.
     */
    public int getIndent() {
        return indent;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }
}
