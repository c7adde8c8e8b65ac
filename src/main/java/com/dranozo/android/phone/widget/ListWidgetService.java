/*
 * Feeds a home-screen collection widget its rows. The platform asks onGetViewFactory for a
 * ListFactory bound to one widget id. onDataSetChanged then rebuilds a flat row list from the
 * params stored for that id and a ThingListData load, and getCount and getViewAt read that list
 * until the next rebuild. Group names and things share the list as String and Thing objects, and
 * getViewAt tells them apart by type, giving only thing rows a click fill-in intent.
 */
package com.dranozo.android.phone.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.thing.ThingEditActivity;
import com.dranozo.android.phone.thinglist.ThingListData;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.entity.Thing;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a ListWidget: the things of its list as the list screen loads them (ThingListData, with
 * the list's own status and order). Lists of several groups (tag groups, tag folders) get a bold
 * row with the group name above each group's things.
 */
public class ListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // An intent without the widget id yields INVALID_APPWIDGET_ID; unless params were saved
        // under that id, getParam returns null and the widget shows no rows.
        return new ListFactory(getApplicationContext(),
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
    }

    private static class ListFactory implements RemoteViewsFactory {
        private final Context context;
        private final int appWidgetId;
        // A String is a group name row, a Thing a thing row.
        private final List<Object> rows = new ArrayList<>();

        ListFactory(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // Clearing first means deleted params or a failed load leave the widget empty instead
            // of showing the previous rows.
            rows.clear();
            ListWidgetParam param = ListWidgetParamDao.getParam(appWidgetId);
            if (param == null) {
                return;
            }
            ThingListParam listParam = param.getListParam();
            ThingListData data = new ThingListData(context);
            try {
                // The list's own order and status filter come from its param, and the new
                // StringBuilder is not read afterwards. Any exception is logged and leaves rows
                // empty.
                data.loadData(listParam, listParam.getListOrderParam(), listParam.getListDisStatus(), new StringBuilder());
            } catch (Exception e) {
                Log.e("ListWidgetService", "load: " + e.getMessage());
                return;
            }
            for (int g = 0; g < data.getGroupCount(); g++) {
                // Skips the trailing "add a tag" row of a tag group.
                if ("addGroupTag".equals(data.getGroup(g).getTagId())) {
                    continue;
                }
                // Headers appear only when there are two or more groups, and the count includes a
                // skipped addGroupTag group: groups [Work, addGroupTag] give 2, so "Work" still
                // gets a header row.
                if (data.getGroupCount() > 1) {
                    rows.add(data.getGroup(g).getName());
                }
                for (int c = 0; c < data.getChildCount(g); c++) {
                    rows.add(data.getChild(g, c).getThing());
                }
            }
        }

        @Override
        public void onDestroy() {
            rows.clear();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
            Object row = rows.get(position);
            // Header rows get bold text and no fill-in intent.
            if (row instanceof String) {
                SpannableString name = new SpannableString((String) row);
                name.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                views.setTextViewText(R.id.tv_title, name);
                return views;
            }
            Thing thing = (Thing) row;
            views.setTextViewText(R.id.tv_title, thing.getTitle());
            Intent fillIn = new Intent();
            // The platform merges these extras into the collection's pending intent template: edit
            // mode, the thing and occurrence ids, and range One for this occurrence only.
            fillIn.putExtra("doType", ThingEditActivity.DoType.edit.name());
            fillIn.putExtra("editThingId", thing.getThingId());
            fillIn.putExtra("editRId", thing.getRecurId());
            fillIn.putExtra("editRange", Thing.DoRange.One.name());
            views.setOnClickFillInIntent(R.id.tv_title, fillIn);
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Header and thing rows both use widget_list_item, so one view type suffices.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions and change whenever a rebuild shifts rows, hence hasStableIds
            // returns false.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
