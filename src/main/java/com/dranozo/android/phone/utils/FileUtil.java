package com.dranozo.android.phone.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.sys.Database;

import java.io.File;

/**
 * 文件辅助：用户数据文件、导出目录、文件名。
 */
public class FileUtil {

    /**
     * Opens the signed-in user's database, the file data path + account + ".db". Called at start,
     * after an account's settings were restored and after an account switch.
     */
    public void refreshUserData(Context context) {
        Database.open(context, ConfigCenter.getDataPath() + ConfigCenter.getDefUser() + ".db");
    }

    /**
     * Exported PDF and image files go to the app's documents folder on external storage.
     */
    public static String getShareDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null)
            dir = new File(context.getFilesDir(), "share");
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Makes sure the export folder exists before the share screen writes to it.
     */
    public static void onActivityStart(Activity activity) {
        getShareDir(activity);
    }

    /**
     * Characters not allowed in file names are dropped; the result may be empty.
     */
    public String toFileName(String title) {
        return title == null ? "" : title.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "").trim();
    }
}
