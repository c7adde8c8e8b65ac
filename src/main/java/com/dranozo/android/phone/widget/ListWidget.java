package com.dranozo.android.phone.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.thing.ThingEditActivity;

/**
 * Home-screen widget showing the things of one list. A tap on its title picks the list
 * (WidgetTagAndGroupSelectActivity), a tap on a thing opens it in the editor.
 */
public class ListWidget extends AppWidgetProvider {

    /**
     * A widget without stored params gets the default list first.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            if (ListWidgetParamDao.getParam(appWidgetId) == null) {
                new ListWidgetParamDao().saveParam(appWidgetId, new ListWidgetParam(appWidgetId));
            }
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            new ListWidgetParamDao().deleteParam(appWidgetId);
        }
    }

    /**
     * Redraws every list widget on the home screen; the app calls it when the things change.
     */
    public static void updateAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, ListWidget.class))) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Redraws the widget: the list name as title and the rows from ListWidgetService, reloaded.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        ListWidgetParam param = ListWidgetParamDao.getParam(appWidgetId);
        if (param == null) {
            return;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list);
        views.setTextViewText(R.id.tv_title, param.getListParam().getName(context));

        Intent selectIntent = new Intent(context, WidgetTagAndGroupSelectActivity.class);
        selectIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        views.setOnClickPendingIntent(R.id.tv_title, PendingIntent.getActivity(context, appWidgetId,
                selectIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent serviceIntent = new Intent(context, ListWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The data makes the intent differ per widget, so each widget gets its own factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.lv_things, serviceIntent);
        views.setEmptyView(R.id.lv_things, R.id.tv_empty);
        // Each row fills in the thing to edit (ListWidgetService).
        Intent editIntent = new Intent(context, ThingEditActivity.class);
        views.setPendingIntentTemplate(R.id.lv_things, PendingIntent.getActivity(context, appWidgetId,
                editIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        appWidgetManager.updateAppWidget(appWidgetId, views);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lv_things);
    }
}
