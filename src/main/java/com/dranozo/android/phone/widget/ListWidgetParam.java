package com.dranozo.android.phone.widget;

import android.net.Uri;

import com.dranozo.android.phone.thinglist.ThingListParam;

/**
 * What one list widget shows: its widget id and the list (tag, tag group or goal).
 */
public class ListWidgetParam {
    private int widgetId;
    private ThingListParam listParam = new ThingListParam();

    /**
     * A new widget shows the default list.
     */
    public ListWidgetParam(int widgetId) {
        this.widgetId = widgetId;
    }

    /**
     * Parses toString output, e.g. "12#type%3DTag%3Bfactor%3D1%3B".
     */
    public ListWidgetParam(String param) {
        int pos = param.indexOf('#');
        this.widgetId = Integer.parseInt(param.substring(0, pos));
        this.listParam = new ThingListParam(Uri.decode(param.substring(pos + 1)));
    }

    public int getWidgetId() {
        return widgetId;
    }

    public ThingListParam getListParam() {
        return listParam;
    }

    public void setListParam(ThingListParam listParam) {
        this.listParam = listParam;
    }

    /**
     * The list part is URI-encoded, so the text holds no '&' (ConfigCenter joins params with it).
     */
    @Override
    public String toString() {
        return widgetId + "#" + Uri.encode(listParam.toString());
    }
}
