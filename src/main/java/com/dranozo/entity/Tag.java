package com.dranozo.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A tag of the tag tree. Its expression says which things it holds: General="" for a plain tag,
 * Dir="" for a folder, otherwise terms joined by and/or/minus (ExpressParser). Tags are equal when
 * their ids are.
 */
public class Tag extends Entity implements Cloneable {
    /**
     * Ids of the system tags (all things, things without a tag, open things past their end).
     */
    public static final String ALL_TAG_ID = "all";
    public static final String INBOX_TAG_ID = "inbox";
    public static final String OUTTIME_TAG_ID = "outtime";

    private String tagId = "";
    /**
     * "0" = top level.
     */
    private String parentId = "0";
    private String name = "";
    private String fullName = "";
    private String expression = "";
    private TagType tagType = TagType.General;
    private TagStatus status = TagStatus.Inuse;
    private double sortNumber = 100;
    private String remark = "";
    private Calendar createTime = null;
    private Calendar lastModify = null;
    private Thing.ThingStatus listStatus = Thing.ThingStatus.Todo;
    private String listOrder = "";
    /**
     * Open things the tag holds; negative = unknown, the counter is hidden.
     */
    private int todoThingsSum = 0;
    private String errorMsg = "";
    private String aider = "";
    /**
     * Depth in the tree, 1 = top level.
     */
    private int level = 1;
    private List<Tag> childs = new ArrayList<>();

    public Tag() {
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    /**
     * With resetFullName the full name becomes the bare name too (TagSys puts the parent path in
     * front when it saves or loads the tag).
     */
    public void setName(String name, boolean resetFullName) {
        this.name = name;
        if (resetFullName) fullName = name;
    }

    /**
     * The names from the top of the tree down to this tag, joined by "/".
     */
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression == null ? "" : expression;
    }

    public TagType getTagType() {
        return tagType;
    }

    public void setTagType(TagType tagType) {
        this.tagType = tagType;
    }

    public TagStatus getStatus() {
        return status;
    }

    public void setStatus(TagStatus status) {
        this.status = status;
    }

    public double getSortNumber() {
        return sortNumber;
    }

    public void setSortNumber(double sortNumber) {
        this.sortNumber = sortNumber;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Calendar getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Calendar createTime) {
        this.createTime = createTime;
    }

    public Calendar getLastModify() {
        return lastModify;
    }

    public void setLastModify(Calendar lastModify) {
        this.lastModify = lastModify;
    }

    public Thing.ThingStatus getListStatus() {
        return listStatus;
    }

    public void setListStatus(Thing.ThingStatus listStatus) {
        this.listStatus = listStatus;
    }

    public String getListOrder() {
        return listOrder;
    }

    public void setListOrder(String listOrder) {
        this.listOrder = listOrder;
    }

    public int getTodoThingsSum() {
        return todoThingsSum;
    }

    public void setTodoThingsSum(int todoThingsSum) {
        this.todoThingsSum = todoThingsSum;
    }

    /**
     * Why the expression cannot be used; "" when it is fine.
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg == null ? "" : errorMsg;
    }

    /**
     * Marker of the special rows the screens build ("goal", "goalGroup", "parent", "often"), or
     * the search text of a search tag.
     */
    public String getAider() {
        return aider;
    }

    public void setAider(String aider) {
        this.aider = aider;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * The children in sort order (the live list).
     */
    public List<Tag> getChilds() {
        return childs;
    }

    /**
     * @param countDisabled whether a disabled child counts
     */
    public boolean hasChild(boolean countDisabled) {
        for (Tag t : childs) {
            if (countDisabled || t.getStatus() != TagStatus.Disable) return true;
        }
        return false;
    }

    /**
     * The copy has its own child list (holding the same children).
     */
    @Override
    public Object clone() {
        try {
            Tag t = (Tag) super.clone();
            t.childs = new ArrayList<>(childs);
            return t;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Tag && tagId != null && tagId.equals(((Tag) obj).tagId);
    }

    @Override
    public int hashCode() {
        return tagId == null ? 0 : tagId.hashCode();
    }

    /**
     * Codes up to 100 are system tags (no delete, edit, merge or children). The term types are
     * also the keys of expression terms (Prority is spelt so on purpose).
     */
    public enum TagType {
        AllThings(1), Inbox(2), OutTimeTodo(3), Outline(4),
        General(101), Dir(102), Multiterm(103),
        TagId(110), TagFullName(111), Prority(112), Title(113), Remark(114),
        InTime(115), StartTime(116), EndTime(117), FinishTime(118), CreateTime(119), ModifyTime(120),
        Cycle(121), Alarm(122), HasChild(123), HasParent(124), HasInTime(125), HasRemark(126),
        HasTag(127), Goal(128);

        private final int code;

        TagType(int code) {
            this.code = code;
        }

        public int value() {
            return code;
        }

        public static TagType valueOf(int code) {
            for (TagType t : values()) {
                if (t.code == code) return t;
            }
            throw new IllegalArgumentException("unknown tag type " + code);
        }
    }

    /**
     * Stored as 0 (Inuse) and 1 (Disable).
     */
    public enum TagStatus {
        Inuse, Disable
    }
}
