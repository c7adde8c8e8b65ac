package com.dranozo.android.phone.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranozo.sys.Database;
import com.dranozo.sys.TagSys;
import com.dranozo.utils.DateTime;
import com.dranozo.utils.HttpCallback;
import com.dranozo.utils.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 数据同步：把本机改过的数据行发给服务器，并存下服务器发来的其它设备改过的数据行。
 *
 * Wire format (one POST per run to ConfigCenter.getUserSyncUrl(), /Sync/UserSync5.ashx, form
 * fields application/x-www-form-urlencoded, UTF-8):
 *   user    the account (e-mail), pw its plain password, device the device id ("anAttPhone_...")
 *   last    the server time of this device's previous sync, as the server sent it
 *           ("2010-01-01" before the first one)
 *   data    JSON object of the rows changed here since the previous sync:
 *           {"tbThing":[row,...], "tbTag":[...], "tbTagGroup":[...], "tbOutline":[...],
 *            "tbTagThing":{"<ThingId>":[row,...]}, "tbThingAlarm":{"<ThingId>":[...]},
 *            "tbTagLinkTagGroup":{"<GroupId>":[...]}}
 *           A row is an object of column name to value (string, integer or real), the columns of
 *           the local table; null columns are left out. tbThing, tbTag, tbTagGroup and tbOutline
 *           carry the rows whose LastModify (local time "yyyy-MM-ddTHH:mm:ss") is not before the
 *           previous sync; their keys are tbThing (ThingId, RecurId), tbTag (TagId), tbTagGroup
 *           (GroupId), tbOutline (ThingId, ThingRId). The link tables carry, for each thing or group
 *           that changed or has a changed link row, its complete set of link rows (may be empty).
 * The server keeps per key the row with the later LastModify, replaces a parent's link set with the
 * one received, and answers JSON:
 *   {"code":1, "message":"", "time":"<server time now>", "finished":true, "data":{same shape}}
 *   data: what other devices of this account sent after "last" (latest row per key, latest link
 *         set per parent).
 *   code: 1 data came down, 0 nothing came down, -5 user or password wrong, other values are errors
 *         explained by message. finished false means the server holds more; data is then applied
 *         but "time" is not kept, so the next run asks again from the same "last".
 * The client stores the rows as received (replace by key; link sets replaced per parent), keeps
 * "time" for the next "last" and the time the request was built as its own last sync time. Rows
 * deleted for good (recycle bin emptied, tag deleted) are not carried; soft deletes (IsDel, Status)
 * travel as changes.
 */
public class SyncManager {
    private static final String[] TABLES = {"tbThing", "tbTag", "tbTagGroup", "tbOutline"};
    // link table, parent column, parent table
    private static final String[][] LINKS = {{"tbTagThing", "ThingId", "tbThing"},
            {"tbThingAlarm", "ThingId", "tbThing"}, {"tbTagLinkTagGroup", "GroupId", "tbTagGroup"}};

    private static SyncManager instance = new SyncManager();
    private static boolean syncing = false;

    private String lastSyncTime = "2010-01-01";
    private String serverSyncTime = "2010-01-01";
    private String user = "";
    private String password = "";
    private String deviceId = "";
    private String syncUrl = "";

    public static SyncManager getInstance() {
        return instance;
    }

    public static void reset() {
        syncing = false;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    public void setParams(String lastSyncTime, String serverSyncTime, String user, String password, String deviceId, String syncUrl) {
        this.lastSyncTime = lastSyncTime;
        this.serverSyncTime = serverSyncTime;
        this.user = user;
        this.password = password;
        this.deviceId = deviceId;
        this.syncUrl = syncUrl;
    }

    public Calendar getLastSyncTime() {
        return DateTime.parse(lastSyncTime);
    }

    public String getServerSyncTime() {
        return serverSyncTime;
    }

    /**
     * Starts a run; false when one is already going. The callback comes on the main thread.
     */
    public boolean sync(Context context, final SyncCallback callback) {
        if (syncing)
            return false;
        syncing = true;
        final Calendar requestTime = Calendar.getInstance();
        Map<String, String> form = new HashMap<>();
        form.put("user", user);
        form.put("pw", password);
        form.put("device", deviceId);
        form.put("last", serverSyncTime);
        try {
            form.put("data", collectChanges().toString());
        } catch (JSONException e) {
            syncing = false;
            callback.onFailure(new SyncResult(-1, e.getMessage(), true));
            return true;
        }
        HttpHelper.post(syncUrl, form, new HttpCallback(context) {
            @Override
            public void onSuccess(String content) {
                SyncResult result;
                try {
                    JSONObject json = new JSONObject(content);
                    result = new SyncResult(json.getInt("code"), json.optString("message"), json.optBoolean("finished", true));
                    if (result.code == 0 || result.code == 1 || result.code == 5) {
                        applyChanges(json.optJSONObject("data"));
                        if (result.finished) {
                            lastSyncTime = DateTime.formatFull(requestTime);
                            serverSyncTime = json.getString("time");
                        }
                    }
                } catch (JSONException e) {
                    result = new SyncResult(-1, e.getMessage(), true);
                }
                syncing = false;
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(String message) {
                syncing = false;
                callback.onFailure(new SyncResult(-1, message, true));
            }
        });
        return true;
    }

    private JSONObject collectChanges() throws JSONException {
        SQLiteDatabase db = Database.get();
        // Whole seconds, as LastModify is stored; a row of the same second is sent again.
        Calendar last = DateTime.parse(lastSyncTime);
        String since = last == null ? "" : DateTime.format(last);
        JSONObject data = new JSONObject();
        for (String table : TABLES) {
            data.put(table, rows(db, "SELECT * FROM [" + table + "] WHERE [LastModify] >= ?", since));
        }
        for (String[] link : LINKS) {
            JSONObject sets = new JSONObject();
            Cursor c = db.rawQuery("SELECT [" + link[1] + "] FROM [" + link[2] + "] WHERE [LastModify] >= ? UNION SELECT ["
                    + link[1] + "] FROM [" + link[0] + "] WHERE [LastModify] >= ?", new String[]{since, since});
            while (c.moveToNext()) {
                sets.put(c.getString(0), rows(db, "SELECT * FROM [" + link[0] + "] WHERE [" + link[1] + "] = ?", c.getString(0)));
            }
            c.close();
            data.put(link[0], sets);
        }
        return data;
    }

    private JSONArray rows(SQLiteDatabase db, String sql, String arg) throws JSONException {
        JSONArray array = new JSONArray();
        Cursor c = db.rawQuery(sql, new String[]{arg});
        while (c.moveToNext()) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++) {
                switch (c.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL:
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        row.put(c.getColumnName(i), c.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row.put(c.getColumnName(i), c.getDouble(i));
                        break;
                    default:
                        row.put(c.getColumnName(i), c.getString(i));
                        break;
                }
            }
            array.put(row);
        }
        c.close();
        return array;
    }

    private void applyChanges(JSONObject data) throws JSONException {
        if (data == null)
            return;
        SQLiteDatabase db = Database.get();
        db.beginTransaction();
        try {
            for (String table : TABLES) {
                JSONArray rows = data.optJSONArray(table);
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    db.insertWithOnConflict(table, null, values(rows.getJSONObject(i)), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            for (String[] link : LINKS) {
                JSONObject sets = data.optJSONObject(link[0]);
                if (sets == null)
                    continue;
                Iterator<String> parents = sets.keys();
                while (parents.hasNext()) {
                    String parent = parents.next();
                    db.delete(link[0], "[" + link[1] + "] = ?", new String[]{parent});
                    JSONArray rows = sets.getJSONArray(parent);
                    for (int i = 0; i < rows.length(); i++) {
                        db.insert(link[0], null, values(rows.getJSONObject(i)));
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        TagSys.reset();
    }

    private ContentValues values(JSONObject row) throws JSONException {
        ContentValues values = new ContentValues();
        Iterator<String> columns = row.keys();
        while (columns.hasNext()) {
            String column = columns.next();
            Object value = row.get(column);
            if (value instanceof Integer || value instanceof Long)
                values.put(column, ((Number) value).longValue());
            else if (value instanceof Number)
                values.put(column, ((Number) value).doubleValue());
            else
                values.put(column, value.toString());
        }
        return values;
    }
}
