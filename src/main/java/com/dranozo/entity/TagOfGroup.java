/*
 * Places one tag, by id, within a group through sortNumber, which defaults to 100, and carries a
 * display name that defaults to empty. The group id itself is not stored here.
 */
package com.dranozo.entity;

/**
 * Tag和Group的对应关系
 */
public class TagOfGroup extends Entity {
    private String tagId;
    private double sortNumber = 100;
    private String name = "";

    public TagOfGroup() {
    }

    public TagOfGroup(String id, double sortNum) {
        this.tagId = id;
        this.sortNumber = sortNum;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public double getSortNumber() {
        return sortNumber;
    }

    public void setSortNumber(double sortNumber) {
        this.sortNumber = sortNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
