/*
 * Describes a sort order for a thing list as a direction plus a field, and converts it to and from
 * text such as "orderDir=Desc;orderField=Level;". The output of toString is exactly what the
 * string constructor reads back. Instances default to descending by Level and compare by value, so
 * two separately built orders with the same settings are equal.
 */
package com.dranozo.android.phone.thing;

import java.io.Serializable;

public class ThingListOrderParam implements Serializable, Cloneable {

    public ThingListOrderParam() {
    }

    public ThingListOrderParam(String param){
        // Any failure is only printed, so fields not yet parsed keep their defaults. For example,
        // "orderDir=Asc" alone sets Asc, then fns[1] throws and the field stays Level.
        try {
            String[] fns = param.split(";");
            // Only the first two segments are read, and they may come in either order; unknown
            // keys are skipped. split drops the empty piece after the final ';'.
            for (int i = 0; i < 2; i++) {
                String[] subfn = fns[i].split("=");
                switch (subfn[0]) {
                    case "orderDir":
                        mOrderDir = OrderDir.valueOf(subfn[1]);
                        break;
                    case "orderField":
                        mOrderField = OrderField.valueOf(subfn[1]);
                        break;
                    default:
                        break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private OrderDir mOrderDir = OrderDir.Desc;

    public OrderDir getOrderDir() {
        return mOrderDir;
    }

    public void setOrderDir(OrderDir orderDir) {
        this.mOrderDir = orderDir;
    }

    private OrderField mOrderField = OrderField.Level;

    public OrderField getOrderField() {
        return mOrderField;
    }

    public void setOrderField(OrderField orderField) {
        this.mOrderField = orderField;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj!=null && obj instanceof ThingListOrderParam) {
            return ((ThingListOrderParam) obj).getOrderField().equals(this.getOrderField()) &&
                    ((ThingListOrderParam) obj).getOrderDir().equals(this.getOrderDir());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal objects hold the same two enum constants, so the XOR of their hashes also matches,
        // as equals requires.
        return this.getOrderDir().hashCode() ^
                this.getOrderField().hashCode();
    }

    @Override
    public String toString() {
        String param = "orderDir=" + mOrderDir.name() + ";";
        param += "orderField=" + mOrderField.name() + ";";
        return param;
    }

    @Override
    public ThingListOrderParam clone() {
        ThingListOrderParam clone = null;
        try {
            // Both fields are enum constants, so the field-by-field copy from Object.clone leaves
            // nothing shared that can change.
            clone = (ThingListOrderParam) super.clone();

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    public enum OrderDir {
        Asc,
        Desc,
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
    }

}
