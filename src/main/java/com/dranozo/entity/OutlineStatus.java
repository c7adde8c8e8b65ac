/*
 * An entity holding the outline state of one thing: its thingId and thingRId, a list order string
 * and a status filter, plus modification and creation times. Strings default to empty, the status
 * to All and both times to null.
 */
package com.dranozo.entity;

import java.util.Calendar;

/**
 * 大纲展开选取状态信息
 */
public class OutlineStatus extends Entity {
    private String thingId = "";
    private String thingRId = "";

    private String ListOrder = "";
    /**
     * Defaults to All, so a new status object applies no status filter unless one is set.
     */
    private Thing.ThingStatus ListStatus = Thing.ThingStatus.All;

    private Calendar lastModify = null;
    private Calendar CreateTime = null;

    public OutlineStatus() {
    }

    public String getThingId() {
        return thingId;
    }

    public void setThingId(String thingId) {
        this.thingId = thingId;
    }

    public String getThingRId() {
        return thingRId;
    }

    public void setThingRId(String thingRId) {
        this.thingRId = thingRId;
    }

    public String getListOrder() {
        return ListOrder;
    }

    public void setListOrder(String listOrder) {
        ListOrder = listOrder;
    }

    public Thing.ThingStatus getListStatus() {
        return ListStatus;
    }

    public void setListStatus(Thing.ThingStatus listStatus) {
        ListStatus = listStatus;
    }

    public Calendar getLastModify() {
        return lastModify;
    }

    public void setLastModify(Calendar lastModify) {
        this.lastModify = lastModify;
    }

    public Calendar getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(Calendar createTime) {
        CreateTime = createTime;
    }
}
