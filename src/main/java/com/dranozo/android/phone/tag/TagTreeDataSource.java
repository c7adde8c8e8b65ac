package com.dranozo.android.phone.tag;

/**
 * The rows of a tag tree shown by TagTreeAdapter: a flat list in display order, where an expanded
 * row is followed by its visible children.
 */
public interface TagTreeDataSource {
    /**
     * Rebuilds every row from the stored expand state.
     */
    void reload();

    void toggleExpand(TagTreeItemData item);

    /**
     * Removes the rows below the one at position that are deeper than it, and returns how many.
     */
    int collapseChildren(int position);

    int size();

    TagTreeItemData getItem(int index);

    void moveItem(int fromPosition, int toPosition);

    /**
     * The ids of the expanded rows as ",id1,id2,".
     */
    String getExpandedIds();

    boolean isShowDisabled();
}
