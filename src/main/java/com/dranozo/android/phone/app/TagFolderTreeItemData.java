/*
 * Holds one row of a folder-and-tag tree. The row type decides whether thing or tag is the
 * payload, and getItemId, hasChildren and isDirectory all switch on that type. The expanded state
 * is kept on the item itself and starts collapsed.
 */
package com.dranozo.android.phone.app;

import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;

public class TagFolderTreeItemData {
    /**
     * TagTitle and TagAdmin rows carry no entity, and their ids are their enum names.
     */
    public enum ItemType {
        Folder,
        Tag,
        TagTitle,
        TagAdmin,
    }

    public Tag tag;
    public Thing thing;
    public ItemType type;
    public boolean expanded = false;

    public TagFolderTreeItemData(ItemType type) {
        this.type = type;
    }

    /**
     * Falls back to the enum name when the entity is unset, so two folder rows without a thing
     * share the id "Folder".
     */
    public String getItemId() {
        switch (type) {
            case Folder:
                return thing == null ? ItemType.Folder.name() : thing.getThingId();
            case TagTitle:
                return ItemType.TagTitle.name();
            case Tag:
                return tag == null ? ItemType.Tag.name() : tag.getTagId();
            case TagAdmin:
                return ItemType.TagAdmin.name();
        }
        // All four constants return inside the switch; Java still requires a return after it.
        return "";
    }

    /**
     * Folder and Tag rows need their entity set, because the child list is read from it. TagTitle
     * always counts as having children.
     */
    public boolean hasChildren() {
        switch (type) {
            case Folder:
                return thing.getChilds().size() > 0;
            case TagTitle:
                return true;
            case Tag:
                return tag.getChilds().size() > 0;
            case TagAdmin:
                return false;
        }
        return false;
    }

    public Thing getThing() {
        return thing;
    }

    public ItemType getType() {
        return type;
    }

    public Tag getTag() {
        return tag;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isDirectory() {
        // && binds tighter than ||, so every Folder is a directory, and a Tag is one only when its
        // tag type is Dir. The tag is read only for Tag rows.
        return type == ItemType.Folder || type == ItemType.Tag && tag.getTagType() == Tag.TagType.Dir;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setThing(Thing thing) {
        this.thing = thing;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }
}
