package com.dranozo.android.phone.app;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.dranozo.sys.Database;
import com.dranozo.sys.TagSys;

import java.util.List;

/**
 * 首次设置时写入默认数据。
 */
public class DefaultDataInitializer {

    /**
     * Runs the statements in order on the signed-in account's database, all or none; a row it
     * already has is kept.
     */
    public void initData(Context context, List<String> sqlList) {
        SQLiteDatabase db = Database.get();
        db.beginTransaction();
        try {
            for (String sql : sqlList) {
                try {
                    db.execSQL(sql);
                } catch (SQLiteConstraintException e) {
                    // A row the account already has (synced from another device) stays as it is.
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        TagSys.reset();
        // The given SQL dates its rows before any sync, so the next sync sends all rows again.
        ConfigCenter.prefs.edit().remove("LastSyncTime").commit();
        // The rows went in past TagSys and ThingSys, so no change event told the open screens;
        // they reload as after a sync that brought data.
        Sync.broadcastStatus(Sync.SyncStatus.succeed, false);
    }
}
