/*
 * Collects the app's shared helpers: locale text, popups and spinner adapters, HTML stripping and
 * linking, launching help, website and login screens, free-user quota checks that end in a buy
 * dialog or a toast, speech sound cues, home-screen shortcuts, cache and speech-file cleanup, size
 * formatting and crash-log upload. The quota path runs from checkThingsLimit, toastThingsLimit and
 * showThingsAlarm into getRemainingThingCount, which uses getAlignedCalendar and ThingSys to count
 * things in the current monthly period against a cap of 50. The static soundPool is created lazily
 * by the first playSound and shared by later calls. The instance fields emailPattern and matcher
 * serve only isEmailValid.
 */
package com.dranozo.android.phone.utils;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.account.BuyFragment;
import com.dranozo.android.phone.account.HelpActivity;
import com.dranozo.android.phone.account.LoginActivity;
import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.MainBroadcastReceiver;
import com.dranozo.android.phone.speech.Speech;
import com.dranozo.android.phone.thing.ThingEditActivity;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;
import com.dranozo.utils.HttpCallback;
import com.dranozo.utils.HttpHelper;
import com.dranozo.utils.TextConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 工具类
 */
public class Tool {

    //声音效果池
    private static SoundPool soundPool = null;

    //region 系统语言
    /***
     * 获取系统语言和国家
     * @return 系统语言和国家
     */
    public static String getLocaleString(){
        Locale locale = Locale.getDefault();
        StringBuilder sb = new StringBuilder(locale.getLanguage());
        String country = locale.getCountry();
        // Gives "en_US" for English in the United States, but only "en" when the default locale
        // has no country.
        if(!TextUtils.isEmpty(country)) {
            sb.append("_");
            sb.append(country);
        }
        return sb.toString();
    }
    //endregion

    //region 弹出窗口
    /***
     * 创建PopupWindow
     * @param activity activity
     * @param layoutID 窗口布局
     * @return PopupWindow
     */
    public static PopupWindow createPopupWindow(Activity activity, @LayoutRes int layoutID){
        PopupWindow popupWindow=new PopupWindow(activity);
        LayoutInflater mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = mLayoutInflater.inflate(layoutID, null);
        // Measuring with unspecified (0) specs stores the content's natural size in its measured
        // width and height before the window is ever shown.
        contentView.measure(0,0);
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // Focusable plus outside-touchable lets a tap outside close the window; ColorDrawable(0)
        // is a fully transparent background.
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        return popupWindow;
    }
    //endregion

    //region 下拉列表设置
    /***
     * 创建下拉列表适配器
     * @param context 内容
     * @param items 选项列表
     * @param gray 是否灰色
     * @return 适配器
     */
    public ArrayAdapter<String> createSpinnerAdapter(final Context context, String[] items, final boolean gray){
        // The adapter's drop-down rows use the same simple_spinner_item layout unless
        // setDropDownViewResource is called, so both views below contain android.R.id.text1.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // The closed spinner view and every drop-down row both go through styleView, so
                // centring and the optional gray colour apply in both places.
                View view = super.getView(position, convertView, parent);
                return styleView(view);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                return styleView(view);
            }

            private View styleView(View view) {
                TextView result = (TextView) view.findViewById(android.R.id.text1);
                result.setGravity(Gravity.CENTER);
                // With gray false the text keeps the layout's default colour. Only the colour
                // depends on the flag.
                if (gray)
                    result.setTextColor(ContextCompat.getColor(context, R.color.textColorGary));
                return view;
            }
        };
        return adapter;
    }
    //endregion

    //region 文本转换

    /**
     * 转换文本
     * @return 转换后文本
     */
    public static String convertText(String text) {
        // Hands the text straight to TextConverter.convert and returns its result unchanged.
        return TextConverter.convert(text);
    }

    /***
     * 获取APP包信息
     * @param context 上下文
     * @return APP包信息
     */
    public PackageInfo getPackageInfo(Context context){
        // Returns null when the lookup throws, so callers must check for null before reading
        // fields.
        PackageInfo packInfo=null;
        try {
            packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packInfo;
    }

    /***
     * 移除HTML标记
     * @param htmlStr 原HTML文本
     * @return 移除后文本
     */
    public String stripHtml(String htmlStr){
        // Script and style blocks go first, contents included; the later generic tag pass would
        // strip only their tags and leave the code text behind. The lazy [\s\S]*? crosses newlines
        // and stops at the first closing tag, so text between two blocks survives.
        String regEx_script="<script[^>]*?>[\\s\\S]*?<\\/script>";
        Pattern p_script=Pattern.compile(regEx_script,Pattern.CASE_INSENSITIVE);
        Matcher m_script=p_script.matcher(htmlStr);
        htmlStr=m_script.replaceAll("");

        String regEx_style="<style[^>]*?>[\\s\\S]*?<\\/style>";
        Pattern p_style=Pattern.compile(regEx_style,Pattern.CASE_INSENSITIVE);
        Matcher m_style=p_style.matcher(htmlStr);
        htmlStr=m_style.replaceAll("");

        // Block closers and line breaks become CRLF before the generic tag pass would erase them.
        // Example: "<p>a</p><script>x</script>b&nbsp;c" gives "a\r\nb c".
        String regEx_html="</div>|</p>|<br/>|<br>|<hr/>|<hr>|</li>";
        Pattern p_html=Pattern.compile(regEx_html,Pattern.CASE_INSENSITIVE);
        Matcher m_html=p_html.matcher(htmlStr);
        htmlStr=m_html.replaceAll("\r\n");

        // Removes every tag still left, such as opening <p>, <div> or <a ...> tags whose closers
        // were handled above.
        String regEx_html2="<[^>]+>";
        Pattern p_html2=Pattern.compile(regEx_html2,Pattern.CASE_INSENSITIVE);
        Matcher m_html2=p_html2.matcher(htmlStr);
        htmlStr=m_html2.replaceAll("");

        // Runs after tags are gone, and trim then drops any leading or trailing CRLF. The entities
        // an editor writes into text are decoded, "&amp;" last.
        htmlStr=htmlStr.replaceAll("&nbsp;"," ").replace("&lt;","<").replace("&gt;",">").replace("&amp;","&");
        return htmlStr.trim();
    }
    //endregion

    //region 打开登录窗口
    /**
     * 打开帮助页面
     * @param context 上下文
     */
    public void openHelp(Context context){
        // Opens HelpActivity with no extras.
        Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }

    /**
     * 打开网站
     * @param context 上下文
     */
    public void openWebsite(Context context){
        ConfigCenter centerObj = new ConfigCenter();
        // The address comes from ConfigCenter; ACTION_VIEW lets the system choose an app that can
        // show it.
        Uri uri = Uri.parse(centerObj.getWebUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * 联系我们：打开网站上的提问页
     * @param context 上下文
     */
    public void contactUs(Context context){
        // Works like openWebsite, but uses the help-ask URL from ConfigCenter.
        Uri uri = Uri.parse(new ConfigCenter().getHelpAskUrl());
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /***
     * 打开登录窗口
     */
    public void openLogin(Context context, boolean mustWebVerify){
        // The activity held in AThinkThingApp.currentActivity is finished before login opens, so
        // pressing back from login does not return to it.
        if(AThinkThingApp.currentActivity!=null)
            AThinkThingApp.currentActivity.finish();
        Intent intent = new Intent(context,LoginActivity.class);
        Bundle bundle = new Bundle();
        // LoginActivity receives the flag in its extras under the key "mustWebVerify".
        bundle.putBoolean("mustWebVerify", mustWebVerify);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * 获取星期文本
     * @param context 上下文
     * @param calendar1 日期
     * @param inNeed 需要检查语言
     * @return 获取星期文本
     */
    public static String getWeekText(Context context,Calendar calendar1,boolean inNeed){
        String weekText="";
        // A null date gives an empty string rather than an exception.
        if(calendar1==null) return weekText;
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so week-1 indexes 0 to 6.
        // calendar_week must therefore hold seven entries starting with Sunday; a Tuesday gives 3
        // and reads index 2.
        int week= calendar1.get(Calendar.DAY_OF_WEEK);
        if(inNeed){
            // Only the two Chinese language settings put the R.string.week prefix before the day
            // name. Other languages, or inNeed false, get the bare array entry.
            switch (ConfigCenter.getLanguage()){
                case zh_ft:
                case zh_jt:
                    weekText=context.getString(R.string.week)+context.getResources().getStringArray(R.array.calendar_week)[week-1];
                    break;
                default:
                    weekText=context.getResources().getStringArray(R.array.calendar_week)[week-1];
                    break;
            }
        }else{
            weekText=context.getResources().getStringArray(R.array.calendar_week)[week-1];
        }
        return weekText;
    }

    /**
     * Keeps a toast on screen longer than LENGTH_LONG by showing it again every 3000 ms from a
     * Timer thread, starting at once.
     */
    public static void showRepeatingToast(final Toast toast,final int time){
        final Timer timer1 = new Timer();
        TimerTask task1 = new TimerTask() {
            public void run() {
                toast.show();
            }
        };
        timer1.schedule(task1, 0, 3000);
        final Timer timer = new Timer();
        // This one-shot task fires after time milliseconds. It cancels the toast and the repeating
        // timer, then its own timer, so no thread is left running. With time 6000 the toast is
        // shown at 0 ms and 3000 ms, and possibly again at 6000 ms depending on which task runs
        // first.
        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                toast.cancel();
                                timer1.cancel();
                                timer.cancel();
                            }
                        }, time);
    }
    /**
     * 显示提示
     * @param isLong 是否长时间显示
     */
    public static void showToast(Context context, String msg, boolean isLong){
        // isLong only chooses between LENGTH_LONG and LENGTH_SHORT.
        Toast.makeText(context, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
    //endregion

    //region 链接转换
    /**
     * 添加链接
     * @param orignal 原文本
     * @return 转换后文本
     */
    public String linkify(String orignal){
        String str = orignal;
        String regEx_html="((http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)|" +
                "(www.[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)";
        Pattern p_html=Pattern.compile(regEx_html,Pattern.CASE_INSENSITIVE);
        Matcher m_html= p_html.matcher(str);
        String result="";
        int start=0;
        try {
            while (m_html.find()) {
                result = result + str.substring(start, m_html.start());
                String addStr = "<a href=\""+m_html.group()+"\" target='_blank'>"+ m_html.group()+"</a>";
                result = result + addStr;
                start = m_html.end();
            }
            // The tail after the last match is appended here. str is reassigned only at this
            // point, so any exception inside the loop returns the input unchanged.
            str=result + str.substring(start);
        }catch(Exception ex){
        }
        return str;
    }

    /**
     * 文本转为HTML：转义后换行变为 &lt;br/&gt;
     * @param text 原文本
     * @return HTML文本
     */
    public String textToHtml(String text){
        // Encoding runs first so the inserted <br/> tags are not escaped themselves. "\r\n" is
        // replaced before "\n" so a CRLF becomes one break with no stray \r. For example,
        // "a<b\r\nc" gives "a&lt;b<br/>c".
        return TextUtils.htmlEncode(text).replace("\r\n", "<br/>").replace("\n", "<br/>");
    }
    //endregion

    //region 权限
    /**
     * 检查读写存储的权限，没有时申请
     * @return true 表示须先等用户授权
     */
    public static boolean needRequestPermission(Activity activity){
        // Returns true when a request has just been started. The user's answer arrives later
        // through the activity's permission-result callback with request code 321, so the caller
        // should stop its current action and retry from there.
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(activity, perms))
            return false;
        EasyPermissions.requestPermissions(activity, activity.getString(R.string.readFileLimitMsg), 321, perms);
        return true;
    }
    //endregion

    //region 限制检测
    /**
     * 检查记事限制
     * @return 能否执行
     */
    public static boolean checkThingsLimit(Activity context, FragmentManager fm){
        // Returns true when the caller must stop: a free user with no remaining things gets the
        // buy dialog. Paid users get -1 from getRemainingThingCount and so never match 0.
        if(ConfigCenter.isFreeUser()){//试用版限制记事个数
            Tool toolObj = new Tool();
            if(toolObj.getRemainingThingCount() == 0){
                showBuyDialog(context, fm, context.getString(R.string.freeUserThingsLimit),false);
                return true;
            }
        }
        return false;
    }

    /***
     * 弹出提示框显示无法操作
     * @param context 上下文
     * @return 是否有限制
     */
    public static boolean toastThingsLimit(Context context){
        // Same quota test as checkThingsLimit, but it shows a long toast instead of the buy
        // dialog, so it needs only a Context.
        if(ConfigCenter.isFreeUser()){//试用版限制记事个数
            Tool toolObj = new Tool();
            if(toolObj.getRemainingThingCount() == 0){
                Toast.makeText(context, context.getString(R.string.freeUserThingsLimit), Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return false;
    }

    /**
     * 检查目标限制
     * @param context 上下文
     * @param fm 碎片管理器
     * @return 能否执行
     */
    public static boolean checkGoalLimit(Activity context, FragmentManager fm){
        // Free users may hold at most 15 goals, counted across all statuses. Adding the 16th is
        // blocked with the buy dialog.
        if(ConfigCenter.isFreeUser()){
            ThingSys thingSysObj = new ThingSys();
            int goalCount = thingSysObj.getGoalCount(Thing.ThingStatus.All);
            if(goalCount>=15) {
                showBuyDialog(context, fm, context.getString(R.string.freeUserGoalLimit),false);
                return true;
            }
        }
        return false;
    }

    /**
     * 检查素材限制
     * @param context 上下文
     * @param fm 碎片管理器
     * @return 能否执行
     */
    public static boolean checkAnnexLimit(Activity context, FragmentManager fm){
        // Free users cannot add annexes at all, so the dialog opens and the method returns true
        // without any counting.
        if(ConfigCenter.isFreeUser()){//试用版限制添加素材
            showBuyDialog(context, fm, context.getString(R.string.freeUserAnnexLimit),false);
            return true;
        }
        return false;
    }

    /**
     * 获取购买提醒
     * @param context 上下文
     * @param fm 碎片管理器
     */
    public void showBuyAlarm(Activity context, FragmentManager fm){
        // Runs only when the user has an end date and ConfigCenter reports the alarm unlocked.
        if(ConfigCenter.getUserEndDate()!=null){
            if(new ConfigCenter().isAlarmUnlocked()){
                int diffDay= DateTime.daysBetween(Calendar.getInstance(), ConfigCenter.getUserEndDate());
                // The window is open three days either side of the end date: a difference of -3 to
                // 3 shows the dialog, while 4 or -4 does not.
                if(diffDay<4&&diffDay>-4){
                    // showNext30 is true here, unlike the limit checks, and the message carries
                    // the end date formatted by DateTime.toDateString.
                    showBuyDialog(context, fm, context.getString(R.string.buyAlarmMsg, DateTime.toDateString(ConfigCenter.getUserEndDate())),true);
                }
            }
        }
    }

    /***
     * 显示购买窗口
     * @param fm 碎片管理器
     * @param reason 原因
     */
    public static void showBuyDialog(Activity context,FragmentManager fm,String reason,boolean showNext30){
        // The fragment is shown under the tag "buyFragment" in the given FragmentManager.
        BuyFragment buyFragmentObj = BuyFragment.newInstance(reason,showNext30);
        buyFragmentObj.show(fm,"buyFragment");
    }

    /**
     * 检测记事剩余个数最后显示提示
     * */
    public void showThingsAlarm(Context context){
        if (ConfigCenter.isFreeUser()){
            Tool tool = new Tool();
            int count = tool.getRemainingThingCount();
            // The warning appears once five or fewer things remain. The count is put into the
            // freeUserThingsAlarmNote format, and the toast is kept visible for about 6000 ms
            // through showRepeatingToast.
            if(count <= 5){
                String msg = context.getString(R.string.freeUserThingsAlarmNote);
                msg = String.format(msg,String.valueOf(count));
                Toast toast = Toast.makeText(context,msg,Toast.LENGTH_LONG);
                Tool.showRepeatingToast(toast,6000);
            }
        }
    }

    /**
     * 获取记事剩余个数
     * */
    public int getRemainingThingCount(){
        // -1 means no limit and is returned for every user who is not a free user.
        int remainingCount = -1;
        if (ConfigCenter.isFreeUser()){
            // The count starts at the beginning of the current monthly period, aligned to the day
            // after the account end date, not at today.
            Calendar calendarObj = getAlignedCalendar(ConfigCenter.getUserEndDate());
            ThingSys thingSysObj = new ThingSys();
            int todayThingCount = thingSysObj.getThingCountSince(calendarObj);
            // A negative count from ThingSys is treated as nothing counted, giving the full 50.
            // Otherwise the result is clamped at 0, so 53 counted things yield 0 rather than -3.
            if(todayThingCount>=0){
                remainingCount = 50-todayThingCount;
                if(remainingCount<0) remainingCount = 0;
            }else{
                remainingCount = 50;
            }
        }
        return remainingCount;
    }

    /***
     * 获取指定某天剩余记事数
     * @param thingUserId 用户名
     * @param calendarObj 时间
     * @return 剩余数量
     */
    public int getRemainingThingCountOn(String thingUserId,Calendar calendarObj){
        // Same period arithmetic as getRemainingThingCount, but for the given user id and date,
        // and without the free-user check, so it always returns 0 to 50.
        Calendar calendar = getAlignedCalendar(calendarObj);
        int remainingCount;
        ThingSys thingSysObj = new ThingSys();
        int todayThingCount = thingSysObj.getUserThingCountSince(thingUserId,calendar);
        if(todayThingCount>=0){
            remainingCount = 50-todayThingCount;
            if(remainingCount<0) remainingCount = 0;
        }else{
            remainingCount = 50;
        }
        return remainingCount;
    }

    /**
     * Returns the start of the latest past day whose day-of-month equals the day after
     * calendarObj, or the 1st when it is null. For example, an end date of 9 March gives alignDay
     * 10: on 5 June the result is 10 May, and on 15 June it is 10 June.
     */
    public Calendar getAlignedCalendar(Calendar calendarObj){
        int alignDay = 1;
        if(calendarObj!=null){
            // The day is added to the caller's own Calendar object, which stays moved forward
            // after the call returns.
            calendarObj.add(Calendar.DAY_OF_MONTH,1);
            alignDay = calendarObj.get(Calendar.DAY_OF_MONTH);
        }
        Calendar now = Calendar.getInstance();
        // The day start comes from DateTime.getDayStart; only the day-of-month is then replaced.
        Calendar today = DateTime.getDayStart(Calendar.getInstance());
        today.set(Calendar.DAY_OF_MONTH,alignDay);
        // If the aligned day is still ahead in this month, the period began in the previous month,
        // so the result steps back one month.
        if(alignDay>now.get(Calendar.DAY_OF_MONTH)){
            today.add(Calendar.MONTH,-1);
        }
        return today;
    }

    //endregion

    //region 验证
    private Pattern emailPattern = Pattern.compile("^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$");
    /**
     * Reassigned on every isEmailValid call and read only inside that call.
     */
    private Matcher matcher;
    /**
     * 验证eMail
     * */
    public boolean isEmailValid(String str) {
        matcher = emailPattern.matcher(str);
        return matcher.matches();
    }

    /**
     * 验证长度
     */
    public boolean isLongEnough(String str){
        // Needs six or more characters: "abcdef" passes and "abcde" fails.
        return str.length()>5;
    }
    //endregion

    //region 音效
    public enum VoiceType{speechOk,speechFail,speechFinish,speechToRecy,speechOpen}
    /**
     * 播放音效
     * */
    public static void playSound(final Context context,final VoiceType voiceType)
    {
        // The pool is built once and shared by every later call, with up to ten streams. API 21
        // and up use the builder with the music stream type; older versions use the system stream.
        if(soundPool==null){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                SoundPool.Builder builder = new SoundPool.Builder();
                builder.setMaxStreams(10);
                AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
                attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                builder.setAudioAttributes(attrBuilder.build());
                soundPool = builder.build();
            } else {
                soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM,0);
            }
        }

        int soundID;
        switch (voiceType){
            case speechOk:
                soundID = R.raw.speech_ok;
                break;
            case speechToRecy:
                soundID = R.raw.speech_torecy;
                break;
            case speechFail:
                soundID = R.raw.speech_fail;
                break;
            case speechFinish:
                soundID = R.raw.speech_finish;
                break;
            case speechOpen:
                soundID = R.raw.speech_open;
                break;
            // An unmapped voice type returns before anything is loaded.
            default:
                return;
        }

        // Each call loads the clip again and gets a new sample id. The completion listener belongs
        // to the whole pool, so each call replaces the previous call's listener, and the listener
        // in place at completion plays whichever sample id it is given.
        soundPool.load(context, soundID, 1);
        // 声音异步装载完成后才能播放
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Plays at full volume, priority 1, no loop, normal rate.
                try {
                    float streamVolume = 1;
                    soundPool.play(sampleId, streamVolume, streamVolume, 1, 0, 1f);
                }catch (Exception ex) {
                    // The parameter soundPool shadows the static field. The static reference is
                    // cleared only if it still points to the pool that failed, so the next
                    // playSound builds a fresh pool.
                    if (soundPool != null) {
                        try {
                            soundPool.stop(sampleId);
                            soundPool.release();
                            if (Tool.soundPool == soundPool)
                                Tool.soundPool = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
    //endregion

    //region 添加到桌面
    /**
     * 添加列表到桌面快捷方式
     * */
    public void addListShortcut(Activity context,ThingListParam paramObj){
        // Without the install-shortcut permission the method only requests it (request code 123)
        // and adds nothing. The user has to run the action again after granting it.
        if (!EasyPermissions.hasPermissions(context, "com.android.launcher.permission.INSTALL_SHORTCUT")) {
            EasyPermissions.requestPermissions(context, context.getString(R.string.shortcutLimitMsg), 123, new String[]{"com.android.launcher.permission.INSTALL_SHORTCUT"});
        }else {
            Intent shortcutIntent = new Intent();
            shortcutIntent.setClass(context, ThingListActivity.class);
            // paramObj.toString() is used three times: as the intent data, as the "listParam"
            // extra and as the pinned shortcut id. Pinning the same list again therefore reuses
            // one id.
            shortcutIntent.setData(Uri.parse(paramObj.toString()));
            // NEW_TASK with CLEAR_TASK makes a launch from the home screen start the list in a
            // fresh task.
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            shortcutIntent.putExtra("listParam", paramObj.toString());
            shortcutIntent.putExtra("listParamTypy", 0);
            shortcutIntent.putExtra("needSync", true);

            // On Android O and later the launcher is asked to pin the shortcut. If pinning is not
            // supported, nothing is added and no message is shown.
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
                ShortcutManager mShortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
                if(mShortcutManager.isRequestPinShortcutSupported()){
                    ShortcutInfo shortcutInfo=new ShortcutInfo.Builder(context,paramObj.toString())
                            .setIcon(Icon.createWithResource(context, R.mipmap.logo_list))
                            .setShortLabel(paramObj.getName(context))
                            .setIntent(shortcutIntent)
                            .build();
                    Intent pinnedShortcutCallbackIntent = new Intent();
                    // The callback intent names MainBroadcastReceiver explicitly, so the pin
                    // confirmation is broadcast only to that receiver.
                    pinnedShortcutCallbackIntent.setClassName(context.getPackageName(), MainBroadcastReceiver.class.getName());
                    //快捷方式固定后的回调
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mShortcutManager.requestPinShortcut(shortcutInfo, pendingIntent.getIntentSender());
                }
            }else{
                // Before O, the legacy INSTALL_SHORTCUT broadcast is used, and a toast confirms it
                // because the launcher gives no callback here.
                Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, paramObj.getName(context));
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(context, R.mipmap.logo_list));
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                context.sendBroadcast(addShortcutIntent);
                Toast.makeText(context,context.getString(R.string.addToDesk),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same flow as addListShortcut, but the shortcut opens ThingEditActivity in add mode with
     * openSpeech "1". It uses the fixed id "dranoZoSpeechAdd", so pinning again targets the same
     * shortcut.
     */
    public void addSpeechShortcut(Activity context){
        if (!EasyPermissions.hasPermissions(context, "com.android.launcher.permission.INSTALL_SHORTCUT")) {
            EasyPermissions.requestPermissions(context, context.getString(R.string.shortcutLimitMsg), 123, new String[]{"com.android.launcher.permission.INSTALL_SHORTCUT"});
        }else {
            Intent shortcutIntent = new Intent();
            shortcutIntent.setClass(context, ThingEditActivity.class);
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            Bundle datainfo=new Bundle();
            datainfo.putString("doType", ThingEditActivity.DoType.add.name());
            // Empty editThingId and addDefTime are passed as strings, not left out.
            datainfo.putString("editThingId", "");
            datainfo.putString("addDefTime", "");
            datainfo.putString("openSpeech", "1");
            shortcutIntent.putExtras(datainfo);

            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
                ShortcutManager mShortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
                if(mShortcutManager.isRequestPinShortcutSupported()){
                    ShortcutInfo shortcutInfo=new ShortcutInfo.Builder(context,"dranoZoSpeechAdd")
                            .setIcon(Icon.createWithResource(context, R.mipmap.speech))
                            .setShortLabel(context.getString(R.string.dranozoSpeech))
                            .setIntent(shortcutIntent)
                            .build();
                    Intent picShortcutIntent = new Intent(context,MainBroadcastReceiver.class);
                    //快捷方式固定后的回调
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, picShortcutIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mShortcutManager.requestPinShortcut(shortcutInfo, pendingIntent.getIntentSender());
                }
            }else{
                Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                // "duplicate" false asks the legacy launcher not to add a second copy. No toast is
                // shown on this path, unlike addListShortcut.
                addShortcutIntent.putExtra("duplicate", false);
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.dranozoSpeech));
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(context, R.mipmap.speech));
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                context.sendBroadcast(addShortcutIntent);
            }
        }
    }

    /**
     * Differs from addSpeechShortcut only in openSpeech "0", the extra photo "1", its icon and
     * label, and the fixed id "dranoZoPhotoAdd".
     */
    public void addPhotoShortcut(Activity context){
        if (!EasyPermissions.hasPermissions(context, "com.android.launcher.permission.INSTALL_SHORTCUT")) {
            EasyPermissions.requestPermissions(context, context.getString(R.string.shortcutLimitMsg), 123, new String[]{"com.android.launcher.permission.INSTALL_SHORTCUT"});
        }else {
            Intent shortcutIntent = new Intent();
            shortcutIntent.setClass(context, ThingEditActivity.class);
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            Bundle datainfo=new Bundle();
            datainfo.putString("doType", ThingEditActivity.DoType.add.name());
            datainfo.putString("editThingId", "");
            datainfo.putString("addDefTime", "");
            datainfo.putString("openSpeech", "0");
            datainfo.putString("photo","1");
            shortcutIntent.putExtras(datainfo);

            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
                ShortcutManager mShortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
                if(mShortcutManager.isRequestPinShortcutSupported()){
                    ShortcutInfo shortcutInfo=new ShortcutInfo.Builder(context,"dranoZoPhotoAdd")
                            .setIcon(Icon.createWithResource(context, R.mipmap.logo_photo))
                            .setShortLabel(context.getString(R.string.dranozoPhoto))
                            .setIntent(shortcutIntent)
                            .build();
                    Intent picShortcutIntent = new Intent(context,MainBroadcastReceiver.class);
                    //快捷方式固定后的回调
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, picShortcutIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mShortcutManager.requestPinShortcut(shortcutInfo, pendingIntent.getIntentSender());
                }
            }else{
                Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                addShortcutIntent.putExtra("duplicate", false);
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.dranozoPhoto));
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(context, R.mipmap.logo_photo));
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                context.sendBroadcast(addShortcutIntent);
            }
        }
    }
//endregion

    //region 临时文件清理
    /**
     * 获取外部缓存目录路径
     */
    public static String getCacheDirPath(Context ment){
        return ment.getExternalCacheDir().getPath();
    }

    /**
     * 异步清理缓存目录及临时素材
     * @param context 上下文
     */
    public void clearCacheAsync(final Context context){
        // The work runs on a new thread so the caller does not wait. The try covers only starting
        // the thread; errors inside run are not caught here.
        try {
            new Thread() {
                @Override
                public void run() {
                    // The cache directory is cleared before the temporary annexes, both on the
                    // same background thread.
                    clearCacheDir(context);//清空缓存目录
                    new AnnexUtil().clearTempAnnexes(context);
                }
            }.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /***
     * 清除缓存目录
     * @param context 上下文
     */
    private void clearCacheDir(Context context){
        String cachePath = getCacheDirPath(context);
        // Only the top-level entries are deleted. File.delete fails on a non-empty subdirectory,
        // so such folders and their contents stay. A null listFiles result lands in the catch.
        if(!TextUtils.isEmpty(cachePath)){
            try{
                File catchDir = new File(cachePath);
                if(catchDir.isDirectory()) {
                    File[] items = catchDir.listFiles();
                    for (int i = 0; i < items.length; i++)
                        items[i].delete();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region 获取语音缓存大小
    public String getSpeechCacheSize(){
        // Returns "" when the speech directory is missing or sizing throws. A path that exists but
        // is a plain file keeps s at 0 and yields "0B".
        String size = "";
        File f = new File(Speech.getSpeechDir());
        if(!f.exists()) return size;
        try{
            long s = 0;
            if (f.isDirectory()) s = getDirSize(f);
            size = formatSize(s);
        }catch(Exception e){
        }
        return size;
    }
    //endregion

    public void deleteOldSpeechFiles(){
        // Deletes plain files in the speech directory last modified more than 101 days ago.
        // Subdirectories and their contents are left alone.
        File f = new File(Speech.getSpeechDir());
        if(!f.exists()) return;

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH,-101);
        long limitTimeInMilliseconds = calendar.getTimeInMillis();
        File[] itemFiles = f.listFiles();
        for(int i=0;i<itemFiles.length;i++){
            if(!itemFiles[i].isDirectory()&&itemFiles[i].lastModified()<limitTimeInMilliseconds){
                itemFiles[i].delete();
            }
        }
    }

    public void deleteSpeechFiles(List<Thing> thingList){
        if(thingList==null)
            return;
        String speechDirPath = Speech.getSpeechDir();
        File file = new File(speechDirPath);
        if(!file.exists())
            return;
        for (Thing thing : thingList) {
            // The path is plain concatenation, so Speech.getSpeechDir() must end with a separator
            // for dir + thingId + ".wav" to land inside it. Things without a file are skipped.
            File itemFile = new File(speechDirPath+thing.getThingId()+".wav");
            if(itemFile.exists())
                itemFile.delete();
        }
    }

    //region 文件大小
    /**
     * 取得文件夹大小
     */
    public long getDirSize(File dir) throws IOException {
        // Recurses into subdirectories and sums file sizes.
        long size = 0;
        File flist[] = dir.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size += getDirSize(flist[i]);
            } else {
                size += getFileSize(flist[i]);
            }
        }
        return size;
    }

    /**
     * 取得文件大小
     */
    public long getFileSize(File file) throws IOException {
        long size = 0;
        if (file != null && file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            try {
                // The size is the stream's available() count. The stream is closed in finally even
                // if reading fails, and a null or missing file counts as 0.
                size = fis.available();
            } finally {
                fis.close();
            }
        }
        return size;
    }

    /**
     * 转换文件大小
     */
    public String formatSize(long fileS) {
        // Steps through 1024-based units: below 1024 is bytes, below 1048576 (1024²) is KB, below
        // 1073741824 (1024³) is MB, and anything larger is GB. "#.00" always prints two decimals,
        // so 512 gives "512.00B", 1536 gives "1.50KB" and 1048575 gives "1024.00KB". Zero is
        // special-cased to "0B".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (fileS == 0) {
            fileSizeString = "0B";
        } else if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "GB";
        }
        return fileSizeString;
    }
    //endregion

    /**
     * 上传Log文件到服务器
     * @param context 上下文
     * @param e 异常
     */
    public void saveCrashLog(Context context, Exception e){
        StackTraceElement[] stack = e.getStackTrace();
        String message = e.getMessage();

        // The file name carries the current time from DateTime.formatDateTime in the app's private
        // cache directory.
        String fileName = "crash-"+ DateTime.formatDateTime(DateTime.now(),false) +".err";
        final File errorFile = new File(context.getCacheDir(),fileName);
        try {
            // Append mode: if the name repeats, the new report is added after the old one. A null
            // message is written as the text "null".
            FileOutputStream fw = new FileOutputStream(errorFile, true);
            fw.write(String.valueOf(message).getBytes());
            // Stack frames are written back to back with no separator between them.
            for (int i = 0; i < stack.length; i++) {
                fw.write(stack[i].toString().getBytes());
            }
            fw.flush();
            fw.close();
        } catch (Exception ex) {
        }
        //upload
        ConfigCenter configCenterObj = new ConfigCenter();
        HttpHelper httpHelperObj = new HttpHelper();
        httpHelperObj.upload(configCenterObj.getCrashReportUrl(),errorFile,new HttpCallback(context) {
            @Override
            public void onSuccess(String sucMsg) {
                errorFile.delete();
            }
            @Override
            public void onFailure(String errMsg) {
                errorFile.delete();
            }
        });
    }

}
