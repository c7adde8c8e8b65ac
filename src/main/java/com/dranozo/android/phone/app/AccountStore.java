package com.dranozo.android.phone.app;

import android.content.Context;

import com.dranozo.utils.Crypter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 帐户资料库：每个帐户一份设置快照（密码和到期日加密保存），切换帐户或升级后从中恢复。
 * Kept in the settings (ConfigCenter.prefs, key "Account_" + account, a JSON object), so it can be
 * read as soon as initPrefs has run.
 */
public class AccountStore {
    private static final String PREFIX = "Account_";
    private static String versionName = "";

    public void setVersionName(String value) {
        versionName = value;
    }

    /**
     * The client tag sent with the sync verification is the app's version name.
     */
    public static String getSignKey() {
        return versionName;
    }

    /**
     * Refreshes the snapshot of the signed-in account, if there is one.
     */
    public void init(Context context) {
        String user = ConfigCenter.getDefUser();
        if (!user.isEmpty())
            initWithUser(context, user);
    }

    /**
     * Stores the current settings as the snapshot of user. Keys are the ones restoreFromServer
     * reads; UserPw and EndDate stay encrypted as in the settings, no end date is the encrypted
     * "null".
     */
    public void initWithUser(Context context, String user) {
        String endDate = ConfigCenter.prefs.getString("UserEndDate", "");
        if (endDate.isEmpty() || endDate.equals("null"))
            endDate = new Crypter().encrypt("null", Crypter.getKey());
        Map<String, String> info = new HashMap<>();
        info.put("BuildNextRecurDate", ConfigCenter.prefs.getString("BuildNextRecurDate", ""));
        info.put("UserPw", ConfigCenter.prefs.getString("UserPw", ""));
        info.put("EndDate", endDate);
        info.put("LastSyncTime", ConfigCenter.prefs.getString("LastSyncTime", "2010-01-01"));
        info.put("ServerSyncTime", ConfigCenter.getServerSyncTime());
        info.put("annexLastDownloadTime", ConfigCenter.prefs.getString("AnnexLastSyncTime", "2010-01-01"));
        ConfigCenter.prefs.edit().putString(PREFIX + user, new JSONObject(info).toString()).commit();
    }

    public boolean isEmpty() {
        for (String key : ConfigCenter.prefs.getAll().keySet()) {
            if (key.startsWith(PREFIX))
                return false;
        }
        return true;
    }

    /**
     * The snapshot of user, or null when there is none.
     */
    public HashMap<String, String> getUserInfo(String user) {
        String value = ConfigCenter.prefs.getString(PREFIX + user, "");
        if (value.isEmpty())
            return null;
        HashMap<String, String> info = new HashMap<>();
        try {
            JSONObject json = new JSONObject(value);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                info.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            return null;
        }
        return info;
    }

    /**
     * Removes every snapshot.
     */
    public void clear() {
        android.content.SharedPreferences.Editor editor = ConfigCenter.prefs.edit();
        for (String key : ConfigCenter.prefs.getAll().keySet()) {
            if (key.startsWith(PREFIX))
                editor.remove(key);
        }
        editor.commit();
    }

    public static String getAccountCode() {
        return ConfigCenter.prefs.getString("AccountCode", "");
    }

    public void setAccountCode(String value) {
        ConfigCenter.prefs.edit().putString("AccountCode", value).commit();
    }
}
