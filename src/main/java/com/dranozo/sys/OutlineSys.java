/*
 * Reads and writes per-thing list settings in tbOutline, keyed by thing id and ThingRId.
 * getOutlineStatus maps one row to an OutlineStatus. The two save methods each fill one column and
 * share save, which updates the row or creates it.
 */
package com.dranozo.sys;

import android.content.ContentValues;
import android.database.Cursor;

import com.dranozo.entity.OutlineStatus;
import com.dranozo.entity.Thing;

/**
 * The list settings of each outline (a thing whose children are listed): shown status and order,
 * one tbOutline row per thing.
 */
public class OutlineSys {

    /**
     * Null when nothing was saved for the thing.
     */
    public OutlineStatus getOutlineStatus(String thingId, String thingRId) {
        // Only the first matching row is read.
        Cursor c = Database.get().rawQuery("SELECT * FROM [tbOutline] WHERE [ThingId]=? AND [ThingRId]=?", new String[]{thingId, thingRId});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            OutlineStatus outline = new OutlineStatus();
            outline.setThingId(thingId);
            outline.setThingRId(thingRId);
            outline.setListOrder(Database.getString(c, "ListOrder"));
            // ListStatus is stored as the status's number and turned back into a status with
            // valueOf.
            outline.setListStatus(Thing.ThingStatus.valueOf(Database.getInt(c, "ListStatus")));
            outline.setLastModify(Database.toCalendar(Database.getString(c, "LastModify")));
            outline.setCreateTime(Database.toCalendar(Database.getString(c, "CreateTime")));
            return outline;
        } finally {
            c.close();
        }
    }

    public void saveListStatus(String thingId, String thingRId, Thing.ThingStatus status) {
        ContentValues v = new ContentValues();
        v.put("ListStatus", status.value());
        save(thingId, thingRId, v);
    }

    public void saveListOrder(String thingId, String thingRId, String order) {
        ContentValues v = new ContentValues();
        v.put("ListOrder", order);
        save(thingId, thingRId, v);
    }

    private void save(String thingId, String thingRId, ContentValues v) {
        String now = Database.now();
        v.put("LastModify", now);
        // The update is tried first. When no row matched, the same values plus the keys and
        // CreateTime are inserted, so a new row gets only the column being saved and the other
        // column keeps the table default. LastModify and CreateTime share one timestamp.
        if (Database.get().update("tbOutline", v, "[ThingId]=? AND [ThingRId]=?", new String[]{thingId, thingRId}) == 0) {
            v.put("ThingId", thingId);
            v.put("ThingRId", thingRId);
            v.put("CreateTime", now);
            Database.get().insert("tbOutline", null, v);
        }
    }
}
