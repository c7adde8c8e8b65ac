/*
 * A home-screen widget that, when tapped, opens the thing editor in add mode with speech input
 * requested. onUpdate rebuilds each widget so that a tap on its main layout sends an "open"
 * broadcast back to this same provider. onReceive first passes every broadcast to the superclass,
 * which handles the standard widget events. For "open", it starts the editor unless
 * Tool.toastThingsLimit returns true.
 */
package com.dranozo.android.phone.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.thing.ThingEditActivity;
import com.dranozo.android.phone.utils.Tool;

public class SpeechWidget extends AppWidgetProvider {

    /**
     * Builds the widget's view and ties a tap on ly_main to an "open" broadcast aimed at this
     * class. It then pushes the view to the given widget id.
     */
    static void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews rvContainer = new RemoteViews(context.getPackageName(), R.layout.widget_speech);
        Intent openIntent = new Intent(context, SpeechWidget.class);
        openIntent.setAction("open");
        openIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Every instance uses request code 0 and the same action and component, and PendingIntent
        // matching ignores extras. So all widgets share one PendingIntent, and FLAG_UPDATE_CURRENT
        // overwrites its widget-id extra with the id of the last widget updated.
        PendingIntent openPendingIntent = PendingIntent.getBroadcast(context,
                0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rvContainer.setOnClickPendingIntent(R.id.ly_main, openPendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, rvContainer);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidgetView(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must run before the action check, or standard update broadcasts would never reach
        // onUpdate.
        super.onReceive(context, intent);
        if (intent.getAction().equals("open")) {
            if (!Tool.toastThingsLimit(context)) {
                Intent editIntent = new Intent(context, ThingEditActivity.class);
                // Required because this starts an activity from a receiver context rather than
                // from an activity.
                editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putString("doType", ThingEditActivity.DoType.add.name());
                // An empty id goes with the add mode set above, since no existing thing is being
                // edited.
                bundle.putString("editThingId", "");
                bundle.putString("openSpeech", "1");
                editIntent.putExtras(bundle);
                context.startActivity(editIntent);
            }
        }
    }
}
