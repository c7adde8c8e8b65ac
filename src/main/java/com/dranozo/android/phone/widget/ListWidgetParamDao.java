package com.dranozo.android.phone.widget;

import com.dranozo.android.phone.app.ConfigCenter;

import java.util.Iterator;
import java.util.List;

/**
 * Stores the params of the list widgets in the settings (ConfigCenter.get/setListWidgetParams).
 */
public class ListWidgetParamDao {

    /**
     * The stored params of the widget, or null when it has none.
     */
    public static ListWidgetParam getParam(int widgetId) {
        for (ListWidgetParam param : new ConfigCenter().getListWidgetParams()) {
            if (param.getWidgetId() == widgetId) {
                return param;
            }
        }
        return null;
    }

    /**
     * Replaces the widget's stored params, or adds them.
     */
    public void saveParam(int widgetId, ListWidgetParam widgetParam) {
        List<ListWidgetParam> params = paramsWithout(widgetId);
        params.add(widgetParam);
        new ConfigCenter().setListWidgetParams(params);
    }

    public void deleteParam(int widgetId) {
        new ConfigCenter().setListWidgetParams(paramsWithout(widgetId));
    }

    private static List<ListWidgetParam> paramsWithout(int widgetId) {
        List<ListWidgetParam> params = new ConfigCenter().getListWidgetParams();
        Iterator<ListWidgetParam> it = params.iterator();
        while (it.hasNext()) {
            if (it.next().getWidgetId() == widgetId) {
                it.remove();
            }
        }
        return params;
    }
}
