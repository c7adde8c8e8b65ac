/*
 * Keeps the app's settings in one SharedPreferences file, held in the static field prefs and
 * shared by every instance, plus a few cached static values such as the language flag, the edit
 * page address, the user end date and the data folder. initPrefs must run before anything else,
 * because almost every getter and setter reads prefs directly. initConfig then runs the startup
 * sequence: it checks the stored version code, restores account settings, copies the web editor
 * assets, applies time and week settings, loads the end date, starts sync and startup tasks, and
 * applies font, night mode and skin. Most settings are written one key at a time with commit, and
 * some values, such as the user type and the alarm lock, are computed from several stored keys.
 * Server addresses are built on the prefix from getServerUrl, and the default list and shortcut
 * lists are kept in TagSys client config rather than in prefs.
 */
package com.dranozo.android.phone.app;

import com.dranozo.utils.Crypter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.account.RegistActivity;
import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.speech.Speech;
import com.dranozo.android.phone.thinglist.ThingListOrderParam;
import com.dranozo.android.phone.thinglist.ThingListOrderParam.OrderDir;
import com.dranozo.android.phone.thinglist.ThingListOrderParam.OrderField;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.thing.ThingHelper.MainBottomMenuButton;
import com.dranozo.android.phone.utils.AudioItem;
import com.dranozo.android.phone.utils.FileUtil;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.android.phone.widget.ListWidgetParam;
import com.dranozo.sys.TagSys;
import com.dranozo.utils.DateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/*
 * 配置中心
 */
public class ConfigCenter {
    /**
     * Set from the default locale by initPrefs and true until then; getSpeechLanguage falls back
     * on it when no speech language is stored.
     */
    public static boolean isChinese=true;
    /**
     * Set only at the end of initConfig, so getEditPageUrl returns null before that.
     */
    public static String editPageUrl;
    /**
     * Cached end date, decrypted from prefs by loadUserEndDate or set by setUserEndDate; null
     * means no end date, which getUserType treats as a free user.
     */
    public static Calendar userEndDate;
    /**
     * Null until initPrefs runs, so calling any accessor before that throws a
     * NullPointerException.
     */
    public static SharedPreferences prefs;
    /**
     * Folder of the database file, with a trailing slash; getAccountList scans it for account
     * databases.
     */
    private static String dataPath;

    /**
     * Must be called before every other member, since it creates prefs and dataPath. A language of
     * "zh" sets isChinese to true and "en" sets it to false. Only the language code is checked, so
     * every Chinese locale counts, whatever its region.
     */
    public void initPrefs(Context context)
    {
        //识别语言是否为中文
        String language = Locale.getDefault().getLanguage();
        isChinese = language.toLowerCase().startsWith("zh");
        prefs = context.getSharedPreferences("TThingsConfig", Context.MODE_PRIVATE);
        dataPath = context.getDatabasePath("TThings.db").getParent() + "/";
    }

    public static boolean isChineseLanguage()
    {
        return isChinese;
    }

    /**
     * Chooses a start path from the stored version code. If it equals the installed code, this is
     * a normal start: the account store is initialised and the assets are copied only if their
     * folder is missing. On a new code, an update (install and update times differ) restores
     * settings and initialises for the default user, while a fresh install initialises plainly;
     * both paths overwrite the assets and store the new code. Example: stored 0, installed 12,
     * fresh install, so init runs, assets are overwritten and OldVer becomes 12.
     */
    public void initConfig(Context context){
        Tool tool = new Tool();
        //检查是否需要更新webEdit
        PackageInfo packageInfo = tool.getPackageInfo(context);
        if (packageInfo!=null) {
            AccountStore accountStore=new AccountStore();
            accountStore.setVersionName(packageInfo.versionName);
            int oldVer = getOldVersion();
            if (oldVer==packageInfo.versionCode) {
                accountStore.init(context);
                copyWebEditAssets(context, false);
            }
            else {
                if (packageInfo.firstInstallTime != packageInfo.lastUpdateTime)
                {
                    restoreFromServer(context);
                    accountStore.initWithUser(context, getDefUser());
                }
                else
                    accountStore.init(context);

                copyWebEditAssets(context, true);
                setOldVersion(packageInfo.versionCode);
            }
        }
        else {
            restoreFromServer(context);
            AccountStore accountStore=new AccountStore();
            accountStore.initWithUser(context, getDefUser());
        }
        // Points into the same root folder that copyWebEditAssets fills, so the page exists once
        // the copy has succeeded.
        editPageUrl="file://"+ AnnexUtil.getRootPath(context)+"webedit/edit.html";
        // Applies the default hour and minute before the later steps run.
        applyDefaultTime();
        // When no WeekStart is stored, the current first day of the week is passed back in, so it
        // stays unchanged.
        DateTime.setFirstDayOfWeek(DateTime.DayOfWeek.valueOf(prefs.getInt("WeekStart", DateTime.getFirstDayOfWeek().value())));
        // Runs after restoreFromServer, which may have written a new UserEndDate through
        // setUserEndDate.
        loadUserEndDate();
        syncWithServer(context);
        runStartupTasks(context);
        BaseActivity.setFontScale(getFontScale());
        // IsLightMode defaults to true, so a new install starts in day mode.
        AppCompatDelegate.setDefaultNightMode(isLightMode() ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);

        SkinUtil skinUtil = new SkinUtil();
        skinUtil.setSkin(context, getSkinType(), false);
        skinUtil.apply(context);
    }

    /**
     * Starts building the next recurring things and then hands over to StartupHelper; initConfig
     * calls this after sync has started.
     */
    public final void runStartupTasks(Context context) {
        ThingHelper thingHelper = new ThingHelper();
        thingHelper.startBuildRecurNextThings();

        StartupHelper.start(context);
    }

    /**
     * The prefix is 11 characters and a random UUID string is 36, so the 47-character result is
     * always cut to 40, which keeps the first 29 UUID characters.
     */
    public final String generateDeviceId(Context context) {
        StringBuilder des = new StringBuilder();
        des.append("anAttPhone_");
        des.append(UUID.randomUUID().toString());
        if (des.length() > 40) {
            return des.substring(0, 40).toString();
        }
        return des.toString();
    }

    /**
     * Generates the id once and stores it under DeviceId, so later calls return the same value; an
     * empty stored string counts as missing.
     */
    public final String getDeviceId(Context context) {
        String value = prefs.getString("DeviceId", "");
        if (value.length() > 0) {
            return value;
        }
        String deviceId = new ConfigCenter().generateDeviceId(context);
        prefs.edit().putString("DeviceId", deviceId).commit();
        return deviceId;
    }

    /**
     * Passes the stored sync state and credentials to SyncManager: last sync time in full format,
     * the raw server sync time string, the default user, the decrypted password, the device id and
     * the sync address. Only then does it start Sync.
     */
    public void syncWithServer(Context context) {
        SyncManager.getInstance().setParams(DateTime.formatFull(getLastSyncTime()), getServerSyncTime(), getDefUser(),
                getUserPw(), getDeviceId(context), getUserSyncUrl());
        Sync.getInstance().startSync(context, true, true, true);
    }

    // 上次运行的版本号
    public final int getOldVersion(){
        return prefs.getInt("OldVer", 0);
    }
    public final void setOldVersion(int version){
        prefs.edit().putInt("OldVer", version).commit();
    }

    /**
     * Copies the values that AccountStore holds for the default user back into prefs, one key at a
     * time, and only for keys present in the map. It returns early without refreshing user data if
     * the store is empty or the map is null or empty.
     */
    public final void restoreFromServer(Context context){
        AccountStore accountStore=new AccountStore();
        if (accountStore.isEmpty()) {
            return;
        }
        HashMap<String, String> userInfos = accountStore.getUserInfo(getDefUser());
        if (userInfos == null||userInfos.size()<1)
        {
            return;
        }
        String value;
        value = userInfos.get("BuildNextRecurDate");
        if (value != null) setBuildNextRecurDate(DateTime.parse(value));
        value = userInfos.get("UserPw");
        // The stored password is decrypted here, and setUserPw encrypts it again with the same key
        // before saving it.
        if (value != null) try {
            setUserPw(new Crypter().decrypt(value,Crypter.getKey()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        value = userInfos.get("EndDate");
       // A decryption failure here is silently ignored, so the previous end date stays; a success
       // also updates the cached userEndDate.
       if (value!=null)
           try {
            setUserEndDate(new Crypter().decrypt(value,Crypter.getKey()));
        } catch (Exception e) {

        }
        value= userInfos.get("LastSyncTime");
        if (value != null) setLastSyncTime(DateTime.parse(value));
        value = userInfos.get("ServerSyncTime");
        if (value != null) setServerSyncTime(value);
        // The map key is annexLastDownloadTime, while prefs stores it as AnnexLastSyncTime.
        value = userInfos.get("annexLastDownloadTime");
        if (value != null) setAnnexLastSyncTime(DateTime.parse(value));
        FileUtil fileUtil = new FileUtil();
        fileUtil.refreshUserData(context);
    }


    /**
     * Returns true at once if the folder exists and isOverWrite is false. Otherwise it creates the
     * folder if needed and copies each top-level asset from "webedit" into it. It returns false if
     * the asset list cannot be read or any copy throws an IOException; files copied before that
     * failure stay in place.
     */
    public final boolean copyWebEditAssets(Context context, boolean isOverWrite){
        String filePath= AnnexUtil.getRootPath(context)+"webedit";
        File file=new File(filePath);
        if (file.exists()){
            if (!isOverWrite)
                return true; //如果以前有就不覆盖写了
        } else {
            file.mkdir();
        }
        String[] fileNames;

        try {
            Resources resources=context.getResources();
            AssetManager assetManager=resources.getAssets();
            fileNames = assetManager.list("webedit");
        } catch (Exception e) {
            return false;
        }

        for (String name : fileNames) {
            try {
                // Only names containing a dot are copied, so subfolders and any file without an
                // extension are skipped.
                if (name.contains(".")) //只复制文件，不复制文件夹
                {
                    File desFile = new File(filePath, name);
                    if (desFile.exists())
                        desFile.delete();
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    InputStream is = context.getAssets().open("webedit/" + name);
                    OutputStream os = new FileOutputStream(desFile);
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    while ((len = is.read(bytes)) > 0) {
                        os.write(bytes, 0, len);
                    }
                    is.close();
                    os.flush();
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;

    }

    // 试用用户提示注册
    public final void showTryUserDialog(final Activity activity) {
        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.tryUserNotSyncMsg))
                .setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.startActivity(new Intent(activity, RegistActivity.class));
                activity.finish();
            }
        }).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    // 未注册用户时弹出提示并返回true
    public static boolean checkTryUser(Activity activity) {
        if (getUserType().value > UserType.UserTypeTry.value) {
            return false;
        }
        new ConfigCenter().showTryUserDialog(activity);
        return true;
    }

    /**
     * value must not be null. Empty or "null" clears the cache and stores the raw value, which
     * loadUserEndDate reads back as no date. Any other value is parsed into the cache and then
     * stored encrypted. If parsing or encryption throws, the error is printed and the stored value
     * is left as it was.
     */
    public static void setUserEndDate(String value) {
        if (value.isEmpty()||value.equals("null")) {
            userEndDate=null;
            prefs.edit().putString("UserEndDate", value).commit();
        }
        else {
            try {
                userEndDate= DateTime.parse(value);
                Crypter cryptUtil=new Crypter();
                String postData=cryptUtil.encrypt(value, Crypter.getKey());
                prefs.edit().putString("UserEndDate", postData).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A copy, so a caller that moves the date (Tool.getAlignedCalendar) cannot change the stored
     * one.
     */
    public static Calendar getUserEndDate() {
        return userEndDate == null ? null : (Calendar) userEndDate.clone();
    }


    /**
     * Decrypts and parses the stored end date into the cache; any failure sets it to null, which
     * makes getUserType return Free for a registered user.
     */
    public void loadUserEndDate() {
        String value = prefs.getString("UserEndDate", "");
        if (value.isEmpty() || value.equals("null")) {
            userEndDate = null;
        }
        else
        {
            try {
                Crypter cryptUtil=new Crypter();
                value=cryptUtil.decrypt(value, Crypter.getKey());
                userEndDate= DateTime.parse(value);
            } catch (Exception e) {
                userEndDate=null;
            }
        }
    }

    /**
     * Expects three comma-separated integers. Extra parts are ignored, and a missing part or a
     * non-number falls back to the defaults: "199,90" throws on array[2], so it returns 199, 90,
     * 9.
     */
    public int[] getPrice() {
        String value = prefs.getString("Price", "199,90,9");
        try {
            String[] array = value.split(",");
            return new int[]{
                    Integer.parseInt(array[0]),
                    Integer.parseInt(array[1]),
                    Integer.parseInt(array[2])
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new int[]{199, 90, 9};
    }

    public void setPrice(String value) {
        prefs.edit().putString("Price", value).commit();
    }

    public boolean hasNewVersion(){
        return prefs.getBoolean("HasNewVer", false);
    }
    public void setHasNewVer(boolean newVer) {
        prefs.edit().putBoolean("HasNewVer", newVer).commit();
    }

    /**
     * Returned as a raw string with no parsing; syncWithServer passes it on unchanged.
     */
    public static String getServerSyncTime() {
        return prefs.getString("ServerSyncTime", "2010-01-01");
    }

    public static void setServerSyncTime(String value) {
        prefs.edit().putString("ServerSyncTime", value).commit();
    }

    /**
     * The default string is parsed when the key is missing; only an empty stored string gives
     * null.
     */
    public Calendar getAnnexLastSyncTime() {
        String value = prefs.getString("AnnexLastSyncTime", "2010-01-01");
        if (value==null||value.isEmpty())
            return null;
        return DateTime.parse(value);
    }

    public void setAnnexLastSyncTime(Calendar time) {
        prefs.edit().putString("AnnexLastSyncTime", DateTime.formatFull(time)).commit();
    }

    /**
     * Stored in full format by setLastSyncTime, and syncWithServer formats it the same way before
     * passing it on.
     */
    public static Calendar getLastSyncTime() {
        String value=prefs.getString("LastSyncTime", "2010-01-01");
        if (value==null||value.isEmpty())
            return null;
        else
            return DateTime.parse(value);
    }

    public static void setLastSyncTime(Calendar time) {
        prefs.edit().putString("LastSyncTime", DateTime.formatFull(time)).commit();
    }

    public static boolean isFirstScan() {
        return prefs.getBoolean("IsFirstScan", true);
    }

    public void setFirstScan(boolean value) {
        prefs.edit().putBoolean("IsFirstScan", value).commit();
    }

    //首次使用语音录入
    public static boolean isFirstUseSpeech() {
        return prefs.getBoolean("KEY_isFirstUseSpeech", true);
    }

    //首次使用语音录入
    public void setFirstUseSpeech(boolean value) {
        prefs.edit().putBoolean("KEY_isFirstUseSpeech", value).commit();
    }

    // 上次更新桌面时间
    public Calendar getUpdateWidgetTime() {
        String value = prefs.getString("UpdateWidgetTime", "");
        if (value.isEmpty()) {
            return null;
        }
        return DateTime.parse(value);
    }

    public void setUpdateWidgetTime(Calendar value) {
        prefs.edit().putString("UpdateWidgetTime", DateTime.format(value)).commit();
    }

    // 上次拉取节假日时间
    public Calendar getDownNationalHolidayDate() {
        // A far-past default makes the first check see the holiday data as long out of date.
        String value = prefs.getString("DownNationalHolidayDate", "2000-01-01T00:00:00");
        return DateTime.parse(value);
    }

    public void setDownNationalHolidayDate(Calendar value) {
        prefs.edit().putString("DownNationalHolidayDate", DateTime.format(value)).commit();
    }

    // 上次新建附件时间
    public void setAddAnnexDate(Calendar value) {
        prefs.edit().putString("addAnnexDate", DateTime.format(value)).commit();
    }

    public void setEverydayDoDate(Calendar value) {
        prefs.edit().putString("GetEverydayDoDate", DateTime.format(value)).commit();
    }

    public Calendar getEverydayDoDate() {
        String value = prefs.getString("GetEverydayDoDate", "2000-01-01T00:00:00");
        return DateTime.parse(value);
    }


    public Calendar getBuildNextRecurDate() {
        String value = prefs.getString("BuildNextRecurDate", "");
        return DateTime.parse(value);
    }

    public void setBuildNextRecurDate(Calendar value) {
        prefs.edit().putString("BuildNextRecurDate", DateTime.format(value)).commit();
    }

    public static boolean isLightMode() {
        return prefs.getBoolean("IsLightMode", true);
    }

    public void setLightMode(boolean value) {
        prefs.edit().putBoolean("IsLightMode", value).commit();
    }

    // 是否自动登录
    public static boolean isAutoLogin() {
        return prefs.getBoolean("AutoLogin", true);
    }

    public void setAutoLogin(boolean value) {
        prefs.edit().putBoolean("AutoLogin", value).commit();
    }

    /**
     * Used by initConfig through BaseActivity.setFontScale; 1.05 is the value until the user
     * changes it.
     */
    public float getFontScale() {
        float defaultValue = 1.05F;
        return prefs.getFloat("FontScale", defaultValue);
    }

    public void setFontScale(float value) {
        prefs.edit().putFloat("FontScale", value).commit();
    }

    // 皮肤
    public SkinUtil.SkinType getSkinType() {
        String value = prefs.getString("SkinName", "");
        try {
            return SkinUtil.SkinType.valueOf(value);
        } catch (Exception ex) {
            return SkinUtil.SkinType.ColorWhite;
        }
    }

    public void setSkinType(SkinUtil.SkinType type) {
        prefs.edit().putString("SkinName", type.name()).commit();
    }

    // 样式
    public String getShareBgNo() {
        return prefs.getString("ShareBgNo", "1");
    }
    public void setShareBgNo(String value) {
        prefs.edit().putString("ShareBgNo", value).commit();
    }

    // 默认主列表
    public static ThingListParam getMainListStartParam() {
        // Without a saved value, the main list starts on the default list (all things).
        String json = prefs.getString("MainListStartParam", "");
        if (json.isEmpty()) {
            return new ThingListParam();
        }

        return new ThingListParam(json);
    }

    public static void setMainListStartParam(ThingListParam param) {
        prefs.edit().putString("MainListStartParam", param.toString()).commit();
    }

    // 默认主列表排序方式
    public static ThingListOrderParam getMainListOrderParam() {
        try {
            String json = prefs.getString("MainListOrderParam", "");
            if (json.isEmpty()) {
                ThingListOrderParam param = new ThingListOrderParam();
                param.setOrderDir(OrderDir.Desc);
                param.setOrderField(OrderField.Level);
                return param;
            } else {
                return new ThingListOrderParam(json);
            }
        } catch (Exception ex) {
            ThingListOrderParam param = new ThingListOrderParam();
            param.setOrderDir(OrderDir.Desc);
            param.setOrderField(OrderField.LastMod);
            prefs.edit().putString("MainListOrderParam", param.toString()).commit();
            return param;
        }
    }

    public void setMainListOrderParam(ThingListOrderParam param) {
        prefs.edit().putString("MainListOrderParam", param.toString()).commit();
    }

    // 主页底部菜单按钮
    public static MainBottomMenuButton getMainBottomMenuButton() {
        String key = "Main_Bottom_Menu";
        String value = prefs.getString(key, "My");
        try {
            MainBottomMenuButton button = MainBottomMenuButton.valueOf(value);
            return button;
        } catch (Exception ex) {
        }

        return MainBottomMenuButton.My;
    }

    public void setMainBottomMenuButton(MainBottomMenuButton button) {
        String key = "Main_Bottom_Menu";
        prefs.edit().putString(key, button.name()).commit();
    }

    // 桌面列表小部件配置
    public List<ListWidgetParam> getListWidgetParams() {
        List<ListWidgetParam> list = new ArrayList<>();
        String value = prefs.getString("ListWidgetConfig", "");
        if (value.isEmpty()) {
            return list;
        }
        for (String item : value.split("&")) {
            list.add(new ListWidgetParam(item));
        }
        return list;
    }

    /**
     * Appends "&" after each entry and then cuts the last one off: entries "a" and "b" give
     * "a&b&", stored as "a&b". An empty list stores "".
     */
    public void setListWidgetParams(List<ListWidgetParam> list) {
        StringBuilder builder = new StringBuilder();
        for (ListWidgetParam param : list) {
            builder.append(param.toString());
            builder.append("&");
        }
        prefs.edit().putString("ListWidgetConfig", builder.length() > 1 ? builder.substring(0, builder.length() - 1) : "")
                .commit();
    }

    // 提醒编号列表
    public List<String> getAlarmIds() {
        String value = prefs.getString("AlarmIds", "");
        List<String> list = new ArrayList<>();
        if (value.isEmpty()) {
            return list;
        }
        String[] array = value.split("&");
        for (String id : array) {
            list.add(id);
        }
        return list;
    }

    /**
     * A null or empty list stores "", which getAlarmIds returns as an empty list; ["x","y"] is
     * stored as "x&y".
     */
    public void setAlarmIds(List<String> list) {
        StringBuilder builder = new StringBuilder();
        if (list != null && list.size() > 0) {
            for (String id : list) {
                builder.append(id);
                builder.append("&");
            }
            builder = builder.deleteCharAt(builder.length() - 1);
        }
        prefs.edit().putString("AlarmIds", builder.toString()).commit();
    }

    /**
     * The setter uses apply, so the write finishes in the background, while the other setters here
     * use commit.
     */
    public  boolean isAgreeTerm() {
        return prefs.getBoolean("KEY_IsArgeeTerm", false);
    }

    public  void setAgreeTerm(boolean value) {
        prefs.edit().putBoolean("KEY_IsArgeeTerm", value).apply();
    }

    // 托盘树状态
    public static String getTagTreeStatus() {
        return prefs.getString("TagTreeStatu", ",");
    }
    public static void setTagTreeStatus(String value) {
        prefs.edit().putString("TagTreeStatu", value).commit();
    }

    // 工程树状态
    public String getTagFolderTreeStatus() {
        return prefs.getString("TagFolderTreeStatu", ",");
    }
    public void setTagFolderTreeStatus(String value) {
        prefs.edit().putString("TagFolderTreeStatu", value).commit();
    }

    // 当前工程树状态
    public String getFolderTreeStatus() {
        return prefs.getString("FolderTreeStatu", ",");
    }
    public void setFolderTreeStatus(String value) {
        prefs.edit().putString("FolderTreeStatu", value).commit();
    }

    // 当前查询的托盘树状态
    public String getTagSelectTreeStatus() {
        return prefs.getString("TagSelectTreeStatu", ",");
    }
    public void setTagSelectTreeStatus(String value) {
        prefs.edit().putString("TagSelectTreeStatu", value).commit();
    }

    // 默认用户登录
    public static String getDefUser() {
        return prefs.getString("DefUser", "");
    }

    public void setDefUser(String value) {
        prefs.edit().putString("DefUser", value).commit();
    }
    /**
     * Clears only the AccountStore; the values in prefs are left as they are.
     */
    public void clearLocalState(){
        AccountStore accountStore=new AccountStore();
        accountStore.clear();
    }

    /**
     * Stored encoded in AccountStore and decoded here; an empty code stays "" without decoding.
     */
    public static String getAccountCode() {
        String value = AccountStore.getAccountCode();
        if (value.isEmpty()) {
            return "";
        }
        return Crypter.decode(value);
    }

    public void setAccountCode(String value) {
        new AccountStore().setAccountCode(Crypter.encode(value));
    }

    /**
     * A stored password that fails to decrypt is returned as "", the same as having no password.
     */
    public static String getUserPw() {
        String value = prefs.getString("UserPw", "");
        if (value.isEmpty()) {
            return "";
        }

        try {
            Crypter cryptUtil=new Crypter();
            value=cryptUtil.decrypt(value,Crypter.getKey());
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
    
    /**
     * If encryption throws, nothing is written and the old stored password stays.
     */
    public void setUserPw(String value) {
        try {
            Crypter cryptUtil=new Crypter();
            value=cryptUtil.encrypt(value,Crypter.getKey());
            prefs.edit().putString("UserPw", value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Levels are ordered by number, and callers compare them with value, not by ordinal. The
     * static valueOf(int) maps any number other than 0, 1 or 51 to Free, so 5 and 7 both give
     * UserTypeFree.
     */
    public enum UserType {
        UserTypeFirstOpen(0),
        UserTypeTry(1),
        UserTypeFree(5),
        UserTypeA1(51);

        private int value = 0;

        UserType(int value) {
            this.value = value;
        }

        public static UserType valueOf(int value) {
            switch (value) {
                case 0:
                    return UserTypeFirstOpen;
                case 1:
                    return UserTypeTry;
                case 51:
                    return UserTypeA1;
                default:
                    return UserTypeFree;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Tests in order: no default user gives FirstOpen, and a name without "@" gives Try. For a
     * name with "@", a missing end date or one before now gives Free, and anything else gives A1.
     * Example: an end date of tomorrow gives A1, and yesterday gives Free.
     */
    public static UserType getUserType() {
        String defUser = getDefUser();
        if (defUser.length() < 1) {
            return UserType.UserTypeFirstOpen;
        }
        if (!defUser.contains("@")) {
            return UserType.UserTypeTry;
        }

        Calendar endDate = getUserEndDate();
        if (endDate == null) { // 没有到期日默认为免费
            return UserType.UserTypeFree;
        }

        if (endDate.compareTo(DateTime.now()) < 0) {
            return UserType.UserTypeFree;
        }

        return UserType.UserTypeA1;
    }

    //判断是否开启闹钟，开启返回true
    public boolean isAlarmUnlocked(){
        String status = "";
        try {
            status = prefs.getString("IsBuyAlarm_KEY", "");
        } catch (Exception ex) {
            setAlarmBought(true);
        }
        if (status.length()<1)
            return true;
        String oldEndStr = status.substring(1);
        String newEndStr = DateTime.format(getUserEndDate());
        if (newEndStr.isEmpty() && oldEndStr.isEmpty() || newEndStr.equals(oldEndStr)) {
            return status.startsWith("1");
        }
        return true;
    }
    //设置购买闹钟状态
    public void setAlarmBought(boolean value){
        prefs.edit().putString("IsBuyAlarm_KEY", (value ? "1" : "0") + DateTime.format(getUserEndDate())).commit();
    }

    public boolean isDisCopyToOneMsg() {
        return prefs.getBoolean("DisCopyToOneMsg", true);
    }

    public void setDisCopyToOneMsg(boolean value) {
        prefs.edit().putBoolean("DisCopyToOneMsg", value).commit();
    }

    public boolean isDisMergeMsg() {
        return prefs.getBoolean("DisMergeMsg", true);
    }

    public void setDisMergeMsg(boolean value) {
        prefs.edit().putBoolean("DisMergeMsg", value).commit();
    }

    public boolean isDisScanSet() {
        return prefs.getBoolean("IsDisScanSet", true);
    }

    public void setDisScanSet(boolean value) {
        prefs.edit().putBoolean("IsDisScanSet", value).commit();
    }

    public static boolean isDisTagOfTree() {
        return prefs.getBoolean("IsDisTagOfTree", false);
    }

    public void setDisTagOfTree(boolean value) {
        prefs.edit().putBoolean("IsDisTagOfTree", value).commit();
    }

    // 记录上次托盘树展开折叠状况
    public static void setThingTreeStatus(String tag, String value) {
        prefs.edit().putString("ThingTreeStatu_" + tag, value.toString()).commit();
    }

    public static String getThingTreeStatus(String tag) {
        return prefs.getString("ThingTreeStatu_" + tag, ",");
    }

    public static boolean isThingTreeDisFinish(String tag) {
        return prefs.getBoolean("ThingTreeDisFinish_" + tag, true);
    }

    public static void setThingTreeDisFinish(String tag, boolean value) {
        prefs.edit().putBoolean("ThingTreeDisFinish_" + tag, value).commit();
    }

    public static boolean isThingTreeDisCheck(String tag) {
        return prefs.getBoolean("ThingTreeDisCheck_" + tag, true);
    }

    public static void setThingTreeDisCheck(String tag, boolean value) {
        prefs.edit().putBoolean("ThingTreeDisCheck_" + tag, value).commit();
    }

    // 记录主界面日历栏折叠或展开
    public static boolean isExpandCalendarView() {
        return prefs.getBoolean("IsExpandCalendarView", true);
    }

    public void setExpandCalendarView(boolean value) {
        prefs.edit().putBoolean("IsExpandCalendarView", value).commit();
    }

    /**
     * The key is appended without a separator, so keys "1" and "12" give distinct names only
     * because the strings differ.
     */
    public static boolean getListFinishGroupStatus(String key) {
        return prefs.getBoolean("ListFinishGroupStatus" + key, false);
    }

    public static void setListFinishGroupStatus(String key, boolean isExpand) {
        prefs.edit().putBoolean("ListFinishGroupStatus" + key, isExpand).commit();
    }

    public static String getDefaultFolderId() {
        String key = "defaultFolderId";
        return prefs.getString(key, "inbox");
    }

    public void setDefaultFolderId(String value) {
        String key = "defaultFolderId";
        prefs.edit().putString(key, value).commit();
    }

    public String getDefaultTime() {
        String key = "defaultTime";
        return prefs.getString(key, "9:00");
    }

    /**
     * value must be "hour:minute" with numbers, for example "9:00" gives hour 9 and minute 0. The
     * value is stored before parsing, and a malformed value throws after it is already saved.
     */
    public void setDefaultTime(String value) {
        String key = "defaultTime";
        prefs.edit().putString(key, value).commit();

        String[] pairs = value.split(":");
        DateTime.defaultHour = Integer.valueOf(pairs[0]);
        DateTime.defaultMinute = Integer.valueOf(pairs[1]);
    }

    /**
     * Same parse as setDefaultTime, but failures are only printed, so the previous DateTime
     * defaults stay in effect.
     */
    public final void applyDefaultTime() {
        String value = getDefaultTime();
        try {
            String[] pairs = value.split(":");
            DateTime.defaultHour = Integer.valueOf(pairs[0]);
            DateTime.defaultMinute = Integer.valueOf(pairs[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 提醒弹窗
    public static boolean isAlarmPopupWin() {
        return prefs.getBoolean("alarmPopupWin", true);
    }

    public static void setAlarmPopupWin(boolean value) {
        prefs.edit().putBoolean("alarmPopupWin", value).commit();
    }
    // 提醒振动
    public static boolean isAlarmVibrate() {
        return prefs.getBoolean("alarmVibrate", true);
    }

    public static void setAlarmVibrate(boolean value) {
        prefs.edit().putBoolean("alarmVibrate", value).commit();
    }
    // 提醒声音（1 至 3 号）
    public static AudioItem getAlarmSound(Context context, int index) {
            String list = prefs.getString("alarmSoundShort" + index, "");
            if (list.isEmpty()) {
                return null;
            }
            try {
                String[] array = list.split("&");
                if (!new File(array[1]).exists()) {
                    return new ConfigCenter().getDefaultRingtone(context, index);
                }
                AudioItem item = new AudioItem();
                item.setName(array[0]);
                item.setPath(array[1]);
                return item;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        return new ConfigCenter().getDefaultRingtone(context, index);
    }

    /**
     * Reads the system default alarm URI and takes its title from the first row of a content
     * query. It then saves the item for the index, so later calls find it stored. Any failure,
     * such as a null URI, no rows or a null cursor, returns null and saves nothing.
     */
    public final AudioItem getDefaultRingtone(Context context, int index) {
        try {
            Uri defUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
            AudioItem item = new AudioItem();
            item.setPath(defUri.toString());
            Cursor cRing = context.getContentResolver().query(defUri, null, null, null, null);
            try {
                cRing.moveToNext();
                item.setName(cRing.getString(cRing.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            } finally {
                if (cRing != null) cRing.close();
            }
            setAlarmSound(item, index);
            return item;
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * "&" is stripped from the name so getAlarmSound's split keeps name and path apart. A null
     * item stores "", which reads back as null.
     */
    public void setAlarmSound(AudioItem item, int index) {
        String str=item==null?
                "":(item.getName().replaceAll("&","")+"&"+item.getPath());

        prefs.edit().putString("alarmSoundShort" + index, str).commit();
    }


    public int getScanParagraphSpace() {
        int gap = 2;
        return prefs.getInt("ScanParagraphSpace", gap);
    }

    public void setScanParagraphSpace(int value) {
        prefs.edit().putInt("ScanParagraphSpace", value).commit();
    }

    /**
     * Returns null until a date has been stored.
     */
    public Calendar getGradedDate() {
        String key = "GradedDate";
        String value = prefs.getString(key, "");
        if (value.isEmpty()) {
            return null;
        }
        return DateTime.parse(value);
    }

    public void setGradedDate(Calendar value) {
        String key = "GradedDate";
        prefs.edit().putString(key, DateTime.format(value)).commit();
    }

    public boolean isGraded() {
        String key = "IsGrage";
        boolean value = prefs.getBoolean(key, false);
        return value;
    }

    public void setGraded(boolean value) {
        String key = "IsGrage";
        prefs.edit().putBoolean(key, value).commit();
    }
    public String getPaintSizeColor() {
        String key = "PaintSizeColor";
        return prefs.getString(key, "#DC3545,1");
    }

    public void setPaintSizeColor(String value) {
        String key = "PaintSizeColor";
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Each address is the server prefix plus a fixed path; the prefix has no trailing slash, so
     * every path starts with "/".
     */
    public String getPriceUrl()
    {
        return getServerUrl() + "/Order/GetPrice190.ashx";
    }
    public String getWxOrderUrl()
    {
        return getServerUrl() + "/Order/WxGetOrder.ashx";
    }

    public static String getUserSyncUrl()
    {
        return getServerUrl() + "/Sync/UserSync5.ashx";
    }
    public static String getUserSyncVerifyUrl()
    {
        return getServerUrl() + "/Sync/UserSyncVerify106.ashx";
    }

    public static String getAnnexFileUrl() {
        return getServerUrl() + "/AnnexSync/GetFile2.ashx";
    }

    public static String getAnnexUploadUrl() {
        return getServerUrl() + "/AnnexSync/UploadFile2.ashx";
    }

    public static String getAnnexDownloadListUrl() {
        return getServerUrl() + "/AnnexSync/GetDownLoadFiles.ashx";
    }

    public String getHelpUrl() {
        return getServerUrl() + "/Help/AndroidPhone.aspx";
    }

    public String getHelpAskUrl() {
        return getServerUrl() + "/Help/Ask.aspx";
    }

    public String getNationalHolidayUrl() {
        return getServerUrl() + "/SysUpdate/NationalHoliday.txt";
    }

    public static String getSignKey() {
        return AccountStore.getSignKey();
    }

    public String getUpdateServerUrl() {
        return getServerUrl() + "/SysUpdate/AndroidPhone/UpdateServer.xml";
    }

    public String getUserVerifyUrl() {
        return getServerUrl() + "/Account/UserVerify.ashx";
    }

    public String getUserRegistUrl() {
        return getServerUrl() + "/Account/UserRegist.ashx";
    }

    public String getLostPwUrl() {
        return getServerUrl() + "/Account/Lostpw.aspx";
    }

    public String getAccountToUrl() {
        return getServerUrl() + "/Account/to.aspx";
    }

    public String getMyAccountUrl() {
        return getServerUrl() + "/User/MyAccount.aspx";
    }
    public String getServerTermsUrl() {
        return getServerUrl() + "/Account/ServerTerms.aspx";
    }
    public String getPrivacyTermsUrl() {
        return getServerUrl() + "/Account/PrivatyTerms.aspx";
    }

    public String getVideoTutorialUrl() {
        return "https://v.qq.com/x/page/o0940rg6vmo.html";
    }
    public String getCrashReportUrl() {
        return getServerUrl() + "/Error/AndroidCrash.aspx";
    }
    /**
     * Set by initConfig; null before it runs.
     */
    public static String getEditPageUrl() {
        return editPageUrl;
    }

    public void setScanDate(Calendar value) {
        prefs.edit().putString("scanDate", DateTime.format(value)).commit();
    }

    /**
     * The far-past default makes the first update check run at once; the value is written in full
     * format.
     */
    public Calendar getSysUpLastDate() {
        String key = "SysUpLastDate";
        String value = prefs.getString(key, "2000-01-01T00:00:00");
        return DateTime.parse(value);
    }

    public void setSysUpLastDate(Calendar value) {
        String key = "SysUpLastDate";
        prefs.edit().putString(key, DateTime.formatFull(value)).commit();
    }

    public enum Language {
        zh_jt, zh_ft, en, ja
    }

    // 界面语言：简体中文、繁体中文、日语，其它语言按英语处理
    public static Language getLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage().toLowerCase();
        if (language.startsWith("zh")) {
            String country = locale.getCountry();
            return "Hant".equals(locale.getScript()) || country.equals("TW") || country.equals("HK") || country.equals("MO")
                    ? Language.zh_ft : Language.zh_jt;
        }
        return language.equals("ja") ? Language.ja : Language.en;
    }

    /**
     * Applies the new start day at once and stores it; initConfig reads it back on the next start.
     */
    public static void setWeekStart(DateTime.DayOfWeek value) {
        prefs.edit().putInt("WeekStart", value.value()).commit();
        DateTime.setFirstDayOfWeek(value);
    }

    // 服务器地址，所有服务器网址都以它开头（不带结尾的 /）
    public static String getServerUrl() {
        return prefs.getString("ServerUrl", "https://www.sync-host.example");
    }

    public static void setServerUrl(String value) {
        prefs.edit().putString("ServerUrl", value).commit();
    }

    public String getWebUrl() {
        return getServerUrl() + "/";
    }

    public String getOpenCodeUrl() {
        return getServerUrl() + "/Help/OpenCode.aspx";
    }

    public String getNoticeUrl() {
        return getServerUrl() + "/Notice/GetNotices.ashx";
    }

    public String getVerifyOrderUrl() {
        return getServerUrl() + "/Order/GoogleOrderVerify.ashx";
    }

    /**
     * Free, trial and first-open users: the same test as the limits in LimitDialogs.
     */
    public static boolean isFreeUser() {
        // FirstOpen (0), Try (1) and Free (5) are all at or below 5, so only A1 (51) returns
        // false.
        return getUserType().value() <= UserType.UserTypeFree.value();
    }

    // 下次登录须经网站验证（网站上改过密码后）
    public boolean isMustWebVerify() {
        return prefs.getBoolean("MustWebVerify", false);
    }

    public void setMustWebVerify(boolean value) {
        prefs.edit().putBoolean("MustWebVerify", value).commit();
    }

    // 待服务器验证的订单
    public String getPendingOrders() {
        return prefs.getString("PendingOrders", "");
    }

    public void setPendingOrders(String value) {
        prefs.edit().putString("PendingOrders", value).commit();
    }

    // 帐户数据库所在的文件夹，以 / 结尾
    public static String getDataPath() {
        return dataPath;
    }

    // 本机上的帐户：数据文件夹中的数据库文件
    public ArrayList<String> getAccountList() {
        ArrayList<String> list = new ArrayList<>();
        File[] files = new File(getDataPath()).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (name.endsWith(".db") && name.length() > 3)
                list.add(name.substring(0, name.length() - 3));
        }
        return list;
    }

    /**
     * Keeps the settings of the signed-in account in the account store and makes account the
     * signed-in one; reload then brings in its settings and data.
     */
    public void switchAccount(Context context, String account) {
        // Uses the default user read before setDefUser changes it, so the current account's
        // settings are stored, not the new account's.
        new AccountStore().initWithUser(context, getDefUser());
        setDefUser(account);
    }

    /**
     * Restores the signed-in account's stored settings, opens its data and syncs it.
     */
    public void reload(Context context) {
        restoreFromServer(context);
        loadUserEndDate();
        // restoreFromServer already refreshes user data when the store has values; this call makes
        // sure the refresh also runs when it returned early.
        new FileUtil().refreshUserData(context);
        syncWithServer(context);
    }

    // 语音
    public Speech.SpeechLanguage getSpeechLanguage() {
        try {
            return Speech.SpeechLanguage.valueOf(prefs.getString("SpeechLanguage", ""));
        } catch (Exception ex) {
            return isChinese ? Speech.SpeechLanguage.china : Speech.SpeechLanguage.english;
        }
    }

    public void setSpeechLanguage(Speech.SpeechLanguage language) {
        prefs.edit().putString("SpeechLanguage", language.name()).commit();
    }

    public boolean isSpeechAutoSave() {
        return prefs.getBoolean("SpeechAutoSave", false);
    }

    public void setSpeechAutoSave(boolean value) {
        prefs.edit().putBoolean("SpeechAutoSave", value).commit();
    }

    public boolean isAlarmMsgRead() {
        return prefs.getBoolean("AlarmMsgRead", false);
    }

    public void setAlarmMsgRead(boolean value) {
        prefs.edit().putBoolean("AlarmMsgRead", value).commit();
    }

    public boolean isAnnexWifiOnly() {
        return prefs.getBoolean("AnnexWifiOnly", false);
    }

    public void setAnnexWifiOnly(boolean value) {
        prefs.edit().putBoolean("AnnexWifiOnly", value).commit();
    }

    /**
     * Only a getter exists here; the key is read with a default of false.
     */
    public static boolean isSharedImageIgnored() {
        return prefs.getBoolean("SharedImageIgnored", false);
    }

    public static boolean isSyncDisabled() {
        return prefs.getBoolean("SyncDisabled", false);
    }

    // 标签树
    public static boolean isShowDisabledTags() {
        return prefs.getBoolean("ShowDisabledTags", false);
    }

    public static void setShowDisabledTags(boolean value) {
        prefs.edit().putBoolean("ShowDisabledTags", value).commit();
    }

    // 标签与标签组树的展开状态（AndroidTreeView 的保存串）
    public static String getTagTreeState() {
        return prefs.getString("TagTreeState", "");
    }

    public static void setTagTreeState(String value) {
        prefs.edit().putString("TagTreeState", value).commit();
    }

    // 回顾的标签树展开的标签，形如 ",id1,id2,"
    public String getReviewTagExpandIds() {
        return prefs.getString("ReviewTagExpandIds", ",");
    }

    public void setReviewTagExpandIds(String value) {
        prefs.edit().putString("ReviewTagExpandIds", value).commit();
    }

    // 分组清单展开的组，每个清单一份
    public static String getExpandState(String factor) {
        return prefs.getString("ExpandState_" + factor, "");
    }

    public static void setExpandState(String factor, String value) {
        prefs.edit().putString("ExpandState_" + factor, value).commit();
    }

    public String getCollectTagId() {
        return prefs.getString("CollectTagId", "");
    }

    public void setCollectTagId(String value) {
        prefs.edit().putString("CollectTagId", value).commit();
    }

    public String getOutlineTagId() {
        return prefs.getString("OutlineTagId", "");
    }

    public void setOutlineTagId(String value) {
        prefs.edit().putString("OutlineTagId", value).commit();
    }

    public static String getLastSearchExpress() {
        return prefs.getString("LastSearchExpress", "");
    }

    public static void setLastSearchExpress(String value) {
        prefs.edit().putString("LastSearchExpress", value).commit();
    }

    // 清单显示
    public static boolean isCompactMode() {
        return prefs.getBoolean("CompactMode", false);
    }

    public static boolean isOutlineStyle() {
        return prefs.getBoolean("OutlineStyle", true);
    }

    public static boolean isOutlineShow() {
        return prefs.getBoolean("OutlineShow", false);
    }

    public void setOutlineShow(boolean value) {
        prefs.edit().putBoolean("OutlineShow", value).commit();
    }

    public static boolean isGroupView() {
        return prefs.getBoolean("GroupView", false);
    }

    public void setGroupView(boolean value) {
        prefs.edit().putBoolean("GroupView", value).commit();
    }

    public static boolean isToolbarTop() {
        return prefs.getBoolean("ToolbarTop", false);
    }

    public static void setToolbarTop(boolean value) {
        prefs.edit().putBoolean("ToolbarTop", value).commit();
    }

    public static boolean isAddInputMode() {
        return prefs.getBoolean("AddInputMode", true);
    }

    // 分享时显示的内容
    public boolean isShareShowTime() {
        return prefs.getBoolean("ShareShowTime", true);
    }

    public void setShareShowTime(boolean value) {
        prefs.edit().putBoolean("ShareShowTime", value).commit();
    }

    public boolean isShareShowTag() {
        return prefs.getBoolean("ShareShowTag", true);
    }

    public void setShareShowTag(boolean value) {
        prefs.edit().putBoolean("ShareShowTag", value).commit();
    }

    public boolean isShareShowStatus() {
        return prefs.getBoolean("ShareShowStatus", true);
    }

    public void setShareShowStatus(boolean value) {
        prefs.edit().putBoolean("ShareShowStatus", value).commit();
    }

    // 默认清单（当前帐户数据库 tbClientConfig 的 DefaultThingsParam，首次设置时写入）
    public static ThingListParam getDefaultParam() {
        // Read from the current account's database through TagSys, not from prefs, so it changes
        // when the account changes.
        return new ThingListParam(TagSys.getClientConfig("DefaultThingsParam"));
    }

    public static void saveParam(ThingListParam param) {
        TagSys.setClientConfig("DefaultThingsParam", param.toString());
    }

    // 快捷清单栏（tbClientConfig 的 ThingsShortMenu，各清单参数以 & 连接）
    public static List<ThingListParam> getShortcutMenus() {
        // Empty items are skipped, so an empty config string gives an empty list rather than one
        // blank parameter.
        List<ThingListParam> list = new ArrayList<>();
        for (String item : TagSys.getClientConfig("ThingsShortMenu").split("&")) {
            if (!item.isEmpty())
                list.add(new ThingListParam(item));
        }
        return list;
    }

    /**
     * Puts "&" only between entries, so one entry is stored without a separator and an empty list
     * stores "".
     */
    public static void saveShortcutMenus(List<ThingListParam> list) {
        StringBuilder builder = new StringBuilder();
        for (ThingListParam param : list) {
            if (builder.length() > 0)
                builder.append("&");
            builder.append(param.toString());
        }
        TagSys.setClientConfig("ThingsShortMenu", builder.toString());
    }
}
