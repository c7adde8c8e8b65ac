/*
 * Holds the state of one row in the tag tree: a Tag, a TagGroup, or neither for a separator line,
 * plus its id, type, level and expanded, expandable and active flags. The adapter reads name,
 * icons and indentation from it, and only the expanded flag can change after construction.
 */
package com.dranozo.android.phone.tag;

import com.dranozo.entity.Tag;
import com.dranozo.entity.TagGroup;

public class TagTreeItemData {
    private long itemId =0;
    private Tag tag =null;
    private TagGroup tagGroup=null;
    private boolean expandable =false;
    private boolean expanded=false;
    private boolean active=true;
    private int level=1;    //TagTree Level
    private emTagTreeItemType type;

    /**
     * Builds a separator row: type Line, no tag or group, level 1.
     */
    public TagTreeItemData(long itemId) {
        this.itemId=itemId;
        type=emTagTreeItemType.Line;
    }


    public TagTreeItemData(long id, Tag tag, boolean expanded,boolean expandable,boolean active,int level,emTagTreeItemType type) {
        this.itemId =id;
        this.tag =tag;
        this.expandable =expandable;
        this.type = type;
        this.active=active;
        this.level=level;
        this.expanded =expanded;
    }

    /**
     * Group rows leave active at its default of true.
     */
    public TagTreeItemData(long id, TagGroup tg, boolean expanded,boolean expandable,int level,emTagTreeItemType type) {
        this.itemId =id;
        this.expandable=expandable;
        this.tagGroup=tg;
        this.level=level;
        this.type = type;
        this.expanded=expanded;
    }

    public enum emTagTreeItemType {
        TagGroupAir,    //上一级
        TagGroup,       //其他所有组
        TagGroupAdmin,  //标签管理组
        SearchCommAir,    //上一级
        SearchComm,       //其他常用搜索
        Tag,        //分类
        TagAdd,     //新建分类 CommSearchItem
        TagAdmin,   //分类管理 CommSearchItem
        Line,       //分隔线
    }

    public long getItemId() {
        return itemId;
    }

    /**
     * Prefers the tag, then the group; a separator row gives "".
     */
    public String getName() {
        if (tag!=null) return tag.getName();
        if (tagGroup!=null) return tagGroup.getName();
        return "";
    }

    public String getId() {
        if (tag != null) return tag.getTagId();
        if (tagGroup!=null) return tagGroup.getGroupId();
        return "";
    }

    public boolean isActive() {
        return active;
    }

    public Tag getTag() {
        return tag;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Returns the expandable flag given to the constructor, not a count of actual children.
     */
    public boolean hasChildren() {
        return expandable;
    }

    public TagGroup getTagGroup() {
        return tagGroup;
    }

    public emTagTreeItemType getType() {
        return type;
    }

    public int getViewType() {
        // 0 for separators and 1 for every other type, matching the two layouts the adapter
        // inflates.
        return type.equals(emTagTreeItemType.Line)?0:1;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
