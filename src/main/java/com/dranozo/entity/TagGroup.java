/*
 * An entity for a named group of tags, with a remark, sort number and timestamps. Identity rests
 * only on groupId: equals, hashCode and compareTo all read it. As a result, two groups with the
 * same id but different names count as equal, and sorting uses the id rather than sortNumber.
 * groupId has no default and must be set before these methods are used.
 */
package com.dranozo.entity;

import java.util.Calendar;

public class TagGroup extends Entity implements Comparable<TagGroup> {
    private String groupId;
    private String name;
    private String remark = "";
    /**
     * New groups start at 100 unless a sort number is assigned.
     */
    private double sortNumber = 100;
    private Calendar lastModify = null;
    private Calendar createTime = null;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public double getSortNumber() {
        return sortNumber;
    }

    public void setSortNumber(double sortNumber) {
        this.sortNumber = sortNumber;
    }

    public Calendar getLastModify() {
        return lastModify;
    }

    public void setLastModify(Calendar lastModify) {
        this.lastModify = lastModify;
    }

    public Calendar getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Calendar createTime) {
        this.createTime = createTime;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof TagGroup) {
            TagGroup oo = (TagGroup) obj;
            return oo.getGroupId().equals(this.getGroupId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.getGroupId().hashCode();
    }

    @Override
    public int compareTo(TagGroup o) {
        // Compares ids as strings, so "g10" sorts before "g2".
        return this.getGroupId().compareTo(o.getGroupId());
    }

    @Override
    public String toString() {
        // Leaves out sortNumber and both timestamps.
        return "TagGroup{" +
                "Id='" + groupId + '\'' +
                ", name='" + name + '\'' +
                ", remark='" + remark + '\'' +
                '}';
    }
}
