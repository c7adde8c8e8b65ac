package com.dranozo.android.phone.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.dranozo.android.phone.speech.Speech;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.android.phone.utils.FileUtil;
import com.dranozo.android.phone.widget.ListWidget;
import com.dranozo.sys.ThingSys;

/**
 * 应用：启动时读取设置、打开当前帐户的数据并完成启动任务；记录当前窗口和主窗口。
 */
public class AThinkThingApp extends Application {
    /**
     * The activity last resumed, and the running main screen; null when there is none.
     */
    public static Activity currentActivity;
    public static Activity mainActivity;
    private static boolean active;
    private static AThinkThingApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof ThingListActivity)
                    mainActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
                active = true;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                active = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity)
                    currentActivity = null;
                if (mainActivity == activity)
                    mainActivity = null;
            }
        });

        // Settings first, then the signed-in account's data, then the start-up work that reads
        // both.
        ConfigCenter config = new ConfigCenter();
        config.initPrefs(this);
        new FileUtil().refreshUserData(this);
        config.initConfig(this);
        // The recordings' folder, which the lists and settings read before any recogniser exists.
        Speech.initPaths(this);
        // The list widgets on the home screen follow every change of the things, and a signed-in
        // account sends it to the server shortly after.
        ThingSys.addListener(new ThingSys.ThingChangeListener() {
            @Override
            public void onThingChanged(ThingSys.ThingChangeEvent event) {
                ListWidget.updateAll(AThinkThingApp.this);
                Sync.getInstance().scheduleSyncIfAllowed(AThinkThingApp.this, false);
            }
        });
    }

    /**
     * True while one of the app's activities is in the foreground.
     */
    public static boolean isActive() {
        return active;
    }

    public static boolean isDebugBuild() {
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Whether the first-run setup (InitSetActivity) still has to be shown for this account.
     */
    public static boolean isNeedInitSet(Context context) {
        return ConfigCenter.prefs.getBoolean("NeedInitSet", false);
    }

    public static void setNeedInitSet(Context context, boolean value) {
        ConfigCenter.prefs.edit().putBoolean("NeedInitSet", value).commit();
    }

    /**
     * Starts the main screen in a new task; needSync asks it to sync when it opens.
     */
    public static void startMainActivity(Context context, boolean needSync) {
        Intent intent = new Intent(context, ThingListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("needSync", needSync);
        context.startActivity(intent);
    }
}
