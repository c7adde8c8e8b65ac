/*
 * Holds a thing list's sort direction and sort field, which default to descending by Level. It
 * converts them to and from a text form such as "orderDir=Desc;orderField=Level;": toString writes
 * that text and the String constructor reads it back. Equality, hashing and cloning depend only on
 * these two enum fields.
 */
package com.dranozo.android.phone.thinglist;

import java.io.Serializable;

public class ThingListOrderParam implements Serializable, Cloneable {

    public enum OrderDir {
        Asc,
        Desc
    }

    public enum OrderField {
        StartTime,
        EndTime,
        CompleteTime,
        Level,
        Title,
        CreateTime,
        LastMod,
        Custom,
        Tag
    }

    private OrderDir mOrderDir = OrderDir.Desc;
    private OrderField mOrderField = OrderField.Level;

    public OrderDir getOrderDir() {
        return mOrderDir;
    }

    public void setOrderDir(OrderDir orderDir) {
        this.mOrderDir = orderDir;
    }

    public OrderField getOrderField() {
        return mOrderField;
    }

    public void setOrderField(OrderField orderField) {
        this.mOrderField = orderField;
    }

    public ThingListOrderParam() {

    }

    /**
     * Reads the first two ';'-separated segments as key=value pairs, in either order. Unknown keys
     * are ignored, and null or empty input keeps the defaults. If there are fewer than two
     * segments, a segment lacks '=', or an enum name doesn't match, the exception is caught and
     * printed. Any field already set from an earlier segment keeps its new value.
     */
    public ThingListOrderParam(String listOrder) {
        if (listOrder == null || listOrder.isEmpty()) {
            return;
        }
        try {
            String[] params = listOrder.split(";");
            for (int i = 0; i < 2; i++) {
                String[] kv = params[i].split("=");
                switch (kv[0]) {
                    case "orderDir":
                        mOrderDir = OrderDir.valueOf(kv[1]);
                        break;
                    case "orderField":
                        mOrderField = OrderField.valueOf(kv[1]);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ThingListOrderParam)) return false;
        return ((ThingListOrderParam) o).getOrderField().equals(getOrderField())
                && ((ThingListOrderParam) o).getOrderDir().equals(getOrderDir());
    }

    @Override
    public int hashCode() {
        return getOrderDir().hashCode() ^ getOrderField().hashCode();
    }

    @Override
    public String toString() {
        // The trailing ';' leaves an empty last segment, which String.split drops, so the
        // constructor sees exactly the two key=value segments.
        return "orderDir=" + this.mOrderDir.name() + ";orderField=" + this.mOrderField.name() + ";";
    }

    @Override
    public ThingListOrderParam clone() {
        ThingListOrderParam o = null;
        try {
            o = (ThingListOrderParam) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
