/*
 * Holds one task or note as the database and screens use it: plain fields with getters and
 * setters, plus a few answers derived from them. Two booleans live as bits of the short flag, and
 * whether the thing repeats is read from whether recurRuleStr is empty. Identity is the pair
 * thingId and recurId, so equals and hashCode ignore every other field, and occurrences of one
 * repeating thing are distinct objects. clone gives the copy its own calendars and lists, while
 * the tags, alarms and children in those lists stay shared.
 */
package com.dranozo.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A task or note. It is identified by thingId and recurId (recurId is "" for a thing that does not
 * repeat); a child points to its parent by parentId and parentRId ("" = top level).
 */
public class Thing extends Entity implements Cloneable {
    /**
     * Bits of flag.
     */
    public static final short FLAG_SPEECH = 1;
    /**
     * Bits combine: flag 3 means both speech and outline.
     */
    public static final short FLAG_OUTLINE = 2;

    /**
     * With both ids at their default "", any two new things are equal and hash the same.
     */
    private String thingId = "";
    private String recurId = "";
    private String title = "";
    private String remark = "";
    private ThingStatus status = ThingStatus.Todo;
    private int priority = 1;
    private Calendar dtStart = null;
    /**
     * Null makes isOutTime false whatever the status.
     */
    private Calendar dtEnd = null;
    private Calendar dtFinish = null;
    private Calendar createTime = null;
    private Calendar lastModify = null;
    private String parentId = "";
    private String parentRId = "";
    private int childSortNumber = 0;
    /**
     * Kept non-null by setRecurRuleStr, which getRecurType relies on when it calls isEmpty.
     */
    private String recurRuleStr = "";
    private short flag = 0;
    private boolean isDel = false;
    private boolean isCollect = false;
    private boolean isEncrypt = false;
    private boolean hasRemark = false;
    /**
     * The getters hand out these live lists; the setters store the given list itself and only
     * replace null with a new empty one.
     */
    private List<Tag> tagList = new ArrayList<>();
    private List<Alarm> alarmList = new ArrayList<>();
    private List<Thing> childs = new ArrayList<>();

    public Thing() {
    }

    public String getThingId() {
        return thingId;
    }

    public void setThingId(String thingId) {
        this.thingId = thingId;
    }

    public String getRecurId() {
        return recurId;
    }

    public void setRecurId(String recurId) {
        this.recurId = recurId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * HTML text; encrypted when isEncrypt().
     */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public ThingStatus getStatus() {
        return status;
    }

    public void setStatus(ThingStatus status) {
        this.status = status;
    }

    /**
     * 1 (lowest) to 5.
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Calendar getDtStart() {
        return dtStart;
    }

    public void setDtStart(Calendar dtStart) {
        this.dtStart = dtStart;
    }

    public Calendar getDtEnd() {
        return dtEnd;
    }

    public void setDtEnd(Calendar dtEnd) {
        this.dtEnd = dtEnd;
    }

    public Calendar getDtFinish() {
        return dtFinish;
    }

    public void setDtFinish(Calendar dtFinish) {
        this.dtFinish = dtFinish;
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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentRId() {
        return parentRId;
    }

    public void setParentRId(String parentRId) {
        this.parentRId = parentRId;
    }

    public int getChildSortNumber() {
        return childSortNumber;
    }

    public void setChildSortNumber(int childSortNumber) {
        this.childSortNumber = childSortNumber;
    }

    /**
     * The repeat rule text (RecurRule); "" when the thing does not repeat.
     */
    public String getRecurRuleStr() {
        return recurRuleStr;
    }

    public void setRecurRuleStr(String recurRuleStr) {
        this.recurRuleStr = recurRuleStr == null ? "" : recurRuleStr;
    }

    public ThingRecurType getRecurType() {
        // Any non-empty text counts as Recur. The text is not parsed here, so a rule that
        // RecurRule would reject still gives Recur.
        return recurRuleStr.isEmpty() ? ThingRecurType.NoRecur : ThingRecurType.Recur;
    }

    public short getFlag() {
        return flag;
    }

    public void setFlag(short flag) {
        this.flag = flag;
    }

    public boolean hasSpeech() {
        return (flag & FLAG_SPEECH) != 0;
    }

    public void setHasSpeech(boolean hasSpeech) {
        // Sets or clears only this bit: flag 2 becomes 3 with true and stays 2 with false. The
        // cast is needed because the bit operations yield an int.
        flag = (short) (hasSpeech ? flag | FLAG_SPEECH : flag & ~FLAG_SPEECH);
    }

    /**
     * An outline is a goal: the editor's goal box sets it, and goal lists show these things.
     */
    public boolean isOutline() {
        return (flag & FLAG_OUTLINE) != 0;
    }

    public void setIsOutline(boolean isOutline) {
        flag = (short) (isOutline ? flag | FLAG_OUTLINE : flag & ~FLAG_OUTLINE);
    }

    /**
     * In the recycle bin.
     */
    public boolean isDel() {
        return isDel;
    }

    public void setDel(boolean del) {
        isDel = del;
    }

    public boolean isCollect() {
        return isCollect;
    }

    public void setCollect(boolean collect) {
        isCollect = collect;
    }

    public boolean isEncrypt() {
        return isEncrypt;
    }

    public void setEncrypt(boolean encrypt) {
        isEncrypt = encrypt;
    }

    public boolean hasRemark() {
        return hasRemark;
    }

    public void setHasRemark(boolean hasRemark) {
        this.hasRemark = hasRemark;
    }

    public List<Tag> getTagList() {
        return tagList;
    }

    public void setTagList(List<Tag> tagList) {
        this.tagList = tagList == null ? new ArrayList<Tag>() : tagList;
    }

    /**
     * The tag names wrapped in brackets and joined by commas, e.g. "[Work,Home]"; "[]" when
     * untagged.
     */
    public String getTags() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < tagList.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(tagList.get(i).getName());
        }
        return sb.append(']').toString();
    }

    public List<Alarm> getAlarmList() {
        return alarmList;
    }

    public void setAlarmList(List<Alarm> alarmList) {
        this.alarmList = alarmList == null ? new ArrayList<Alarm>() : alarmList;
    }

    public boolean hasAlarm() {
        return !alarmList.isEmpty();
    }

    /**
     * The loaded children; never null.
     */
    public List<Thing> getChilds() {
        return childs;
    }

    /**
     * Has a start time, i.e. is placed on the calendar.
     */
    public boolean isSchedule() {
        return dtStart != null;
    }

    /**
     * Past its end: finished after the end, or still open after the end.
     */
    public boolean isOutTime() {
        // A finished thing is late only if its finish time is after the end: end 10:00 and finish
        // 11:00 gives true, and a missing finish time gives false. Any other status, All included,
        // is compared with the current time.
        if (dtEnd == null) return false;
        if (status == ThingStatus.Finish) return dtFinish != null && dtFinish.after(dtEnd);
        return Calendar.getInstance().after(dtEnd);
    }

    @Override
    public Object clone() {
        try {
            // super.clone copies fields shallowly, so each Calendar and list is replaced below;
            // otherwise changing a date or list on the copy would change the original.
            Thing t = (Thing) super.clone();
            t.dtStart = copy(dtStart);
            t.dtEnd = copy(dtEnd);
            t.dtFinish = copy(dtFinish);
            t.createTime = copy(createTime);
            t.lastModify = copy(lastModify);
            // New lists, same elements: editing a Tag, Alarm or child through the copy changes it
            // in the original too.
            t.tagList = new ArrayList<>(tagList);
            t.alarmList = new ArrayList<>(alarmList);
            t.childs = new ArrayList<>(childs);
            return t;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since Thing implements Cloneable.
            throw new AssertionError(e);
        }
    }

    private static Calendar copy(Calendar c) {
        return c == null ? null : (Calendar) c.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Thing)) return false;
        Thing o = (Thing) obj;
        // Calls equals on this thing's ids, so both must be non-null; a null id on the argument
        // just gives false.
        return thingId.equals(o.thingId) && recurId.equals(o.recurId);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing both ids. The comma keeps ids "a","bc" and "ab","c" apart as
        // "a,bc" and "ab,c".
        return (thingId + "," + recurId).hashCode();
    }

    /**
     * All is a filter value only, never the status of a thing.
     */
    public enum ThingStatus {
        Todo(0), Finish(1), All(2);

        private final int code;

        ThingStatus(int code) {
            this.code = code;
        }

        public int value() {
            return code;
        }

        /**
         * Finds the status by its stored code with a linear search; an unknown code such as 3
         * throws IllegalArgumentException. It overloads the enum's built-in valueOf(String), which
         * looks up by name instead.
         */
        public static ThingStatus valueOf(int code) {
            for (ThingStatus s : values()) {
                if (s.code == code) return s;
            }
            throw new IllegalArgumentException("unknown thing status " + code);
        }
    }

    /**
     * For a repeating thing: this occurrence only, or the whole series.
     */
    public enum DoRange {
        One, All
    }

    /**
     * Derived by getRecurType, not stored.
     */
    public enum ThingRecurType {
        NoRecur, Recur
    }
}
