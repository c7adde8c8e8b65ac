package com.dranozo.android.phone.recommendtag;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the tag template catalogue. A dir holds templates that are taken one by one; a
 * group is taken as a whole, as a folder with its child tags. A price of 0 or less is free.
 */
public class RecommendTag {
    private String id = "";
    private String name = "";
    private String remark = "";
    private String notes = "";
    private String expression = "";
    private String aider = "";
    private double price = 0;
    private boolean has = false;
    private RecommendTagType type = RecommendTagType.group;
    private List<RecommendTag> childs = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    /**
     * Longer description; a literal "\n" marks a line break.
     */
    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * The expression of the tag this template creates ("" for a folder).
     */
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * "vip" for templates only a VIP account may take.
     */
    public String getAider() {
        return aider;
    }

    public void setAider(String aider) {
        this.aider = aider;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Whether the user already has the tags of this template.
     */
    public boolean isHas() {
        return has;
    }

    public void setHas(boolean has) {
        this.has = has;
    }

    public RecommendTagType getType() {
        return type;
    }

    public void setType(RecommendTagType type) {
        this.type = type;
    }

    public List<RecommendTag> getChilds() {
        return childs;
    }

    public enum RecommendTagType {
        dir, group
    }
}
