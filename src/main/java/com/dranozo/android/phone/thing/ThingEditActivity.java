/*
 * Runs a form that creates, edits or merges to-do items (Thing) with a title, a time range, a
 * priority, tags, alarms, a recurrence, a parent and an HTML remark edited in a WebEditView.
 * onCreate reads the doType extra and builds the views, then handles share intents and loads data
 * for that mode. It then restores saved state and redraws each section from a few string fields
 * (tagText, timeRange, alarmText, recurText, priority), which act as the screen's shared state.
 * Pickers, chips and voice input all write those fields through the same callbacks. saveThing
 * turns them into a new Thing for ThingSys to add, update or merge. Voice results go from the
 * Speech callbacks into handleSpeechText, where SemanticParse sorts them into time, alarm, repeat,
 * command or plain title text.
 */
package com.dranozo.android.phone.thing;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.alarm.AlarmFormatter;
import com.dranozo.android.phone.alarm.AlarmSetFragment;
import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.android.phone.outline.OutlineHelper;
import com.dranozo.android.phone.set.SpeechSetActivity;
import com.dranozo.android.phone.share.ShareHelper;
import com.dranozo.android.phone.speech.Speech;
import com.dranozo.android.phone.tag.TagSelectFragment;
import com.dranozo.android.phone.tag.TagTreeHelper;
import com.dranozo.android.phone.thinglist.ThingListOneActivity;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.utils.ConfirmDialogUtil;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.android.phone.utils.FlowLayout;
import com.dranozo.android.phone.utils.TagArrayAdapter;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.android.phone.webedit.ImageSizeFilter;
import com.dranozo.android.phone.webedit.PaintViewFragment;
import com.dranozo.android.phone.webedit.WebEditView;
import com.dranozo.entity.Alarm;
import com.dranozo.entity.RecurRule;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.semantic.SemanticParse;
import com.dranozo.semantic.SemanticResult;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;
import com.github.johnkil.print.PrintView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * to-do编辑类
 */
public class ThingEditActivity extends SwipeBackActivity
        implements View.OnClickListener, AlarmSetFragment.TriggerSavedListener, TagSelectFragment.OnTagSelectListener, RecurSetFragment.RecurSetListener, ThingSelectFragment.OnThingSelectListener, ThingTimeSetFragment.ThingTimeSetListener, PaintViewFragment.SaveListener, EasyPermissions.PermissionCallbacks
{
    /**
     * Request codes handed to EasyPermissions; onPermissionsDenied picks its rationale text by
     * matching REQUEST_SPEECH, REQUEST_CAMERA or REQUEST_ALARM, so a new code needs a case there
     * to get its own message.
     */
    protected static final int REQUEST_SPEECH = 223;
    protected static final int REQUEST_CAMERA = 224;
    protected static final int REQUEST_ALARM = 225;
    /**
     * Used by pickImage when READ_EXTERNAL_STORAGE is missing; no method is re-run when this
     * request is granted.
     */
    protected static final int REQUEST_READ_FILE = 321;
    /**
     * Result code for the system speech recognizer started by startGoogleSpeech; onActivityResult
     * reads the first entry of EXTRA_RESULTS for it.
     */
    private static final int REQUEST_SPEECH_GOOGLE = 105;
    /**
     * EasyPermissions.hasPermissions is given the whole array, so recognition starts only once
     * every entry is granted.
     */
    private static final String[] SPEECH_PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}; //语音输入需要的权限
    private static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};//拍照需要的权限
    /**
     * Static, so one parser is shared by every instance of this activity; handleSpeechText creates
     * it lazily on the first recognized text.
     */
    private static SemanticParse semanticParse = null; // 语义库
    /**
     * Holds each piece of text appendTitleText added, newest on top, so undoTitleInput can drop
     * the last one. Because it is static, onCreate and onDestroy clear it so undo does not reach
     * text from an earlier screen.
     */
    private static Stack<String> titleInputs = null; // 标题输入进的语义记录
    private TextView timeText; // 时间
    /**
     * Splitting on the separator leaves a leading empty string, for example "&#a&#b&#" gives "",
     * "a", "b", and every reader skips empty names. The string is rebuilt from the checked chips
     * by updateTagString, so chips are the real source after any tag change.
     */
    private String tagText = ""; // 选中的标签,开头和分隔符是&#，&#samplea&#sampleb&#
    /**
     * Tags passed in by the caller to be shown as unchecked chips; addExtraTags reads it once with
     * the same &# separator.
     */
    private String noCheckedTags = "";
    /**
     * Written as "thingId,recurId" by loadSiblingThing; saveThing splits it on the comma to find
     * the neighbour for the sort number.
     */
    private String siblingThingId = ""; // 上方下方新增时选定的行动标识,逗号分隔
    private String remark = "";
    /**
     * refreshTimeText shows it only when splitting on "~" yields two parts; fillThingFields
     * accepts a start alone and derives the end with DateTime.defaultEnd.
     */
    private String timeRange = ""; // 时间，格式 开始~结束
    /**
     * refreshLevel uses priority - 1 as an index into R.array.level_arr, so the value has to stay
     * within that array; the level popup passes 1 to 5.
     */
    private int priority = 1;
    /**
     * Example: "1#t1&2#t2" holds two alarms; refreshAlarmNote then shows a generic "more alarms"
     * note, and fillThingFields builds one Alarm per part.
     */
    private String alarmText = ""; // 提醒，格式 动作#触发&动作#触发
    /**
     * Parsed by RecurRule when the note is drawn; an empty string means no recurrence, and
     * onTimeSet("") clears it as well because the time is gone.
     */
    private String recurText = ""; // 重复规则
    /**
     * Set from the "doType" extra in onCreate, then forced to add by handleSendText and
     * handleSendImage; it selects both the loader in loadByDoType and the ThingSys call in
     * saveThing.
     */
    private DoType doType = DoType.add;
    /**
     * Only loadEditThing assigns it, so methods reached from edit-only controls (childList,
     * addChild, the tool popup) read it without a null check.
     */
    private Thing editingThing = null;
    /**
     * For a recurring thing, One edits a single occurrence and All the series; loadEditThing
     * blanks the recur id when it is All.
     */
    private Thing.DoRange doRange = Thing.DoRange.One;
    /**
     * Supplies parent id and recur id to fillThingFields on save; onSaveInstanceState stores it as
     * "thingId&recurId" and restoreState looks it up again.
     */
    private Thing parentThing = null;
    private LinearLayout childLayout;
    private LinearLayout parentLayout;
    /**
     * True from startSpeechRecognition until stopSpeech; stopSpeech checks it first, so a second
     * stop call does nothing.
     */
    private boolean speechActive = false;
    private TagArrayAdapter tagAdapter;
    private FloatingActionButton fabVoice;
    private Drawable[] voiceDrawables;
    /**
     * Assigned in initSpeech after the isSpeechDisabled check; onSpeechEnd reads it to decide
     * whether to save by itself.
     */
    private CheckBox autoSaveCheck;

    /**
     * 语音识别状态回调
     */
    private Speech.SpeechCallback speechCallback = new Speech.SpeechCallback()
    {
        // Each callback does its work inside runOnUiThread, so it can touch views whichever thread
        // the Speech engine calls from. A failed init shows a toast and stops the session.
        @Override
        public void onInit(final boolean success)
        {
            ThingEditActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!success)
                    {
                        Log.e("ThingEditActivity", "onInitOfSpeech fail");
                        showToast(getString(R.string.speechInitFail));
                        stopSpeech();
                    }
                }
            });
        }

        @Override
        public void onSpeechStart()
        {

        }

        // With auto save on, the end of speech saves at once. The continuous checkbox is passed to
        // saveThing as noFinish, so error toasts appear only in continuous mode. Otherwise the
        // outcome is reported by a sound and the screen closes whether or not the save succeeded.
        @Override
        public void onSpeechEnd()
        {
            ThingEditActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    stopSpeech();
                    // 如果自动写入，则直接保存
                    if (autoSaveCheck.isChecked())
                    {
                        boolean isContinuous = ((CheckBox) findViewById(R.id.chk_continuous)).isChecked();
                        boolean b = ThingEditActivity.this.saveThing(isContinuous);
                        if (!isContinuous)
                        {
                            Tool.playSound(ThingEditActivity.this, b ? Tool.VoiceType.speechOk : Tool.VoiceType.speechFail);
                            ThingEditActivity.this.finish();
                        }
                    }
                }
            });
        }

        // The session is stopped before the message so the mic button returns to idle;
        // not-speaking and no-network errors get their own text, all others show the engine's
        // message.
        @Override
        public void onError(final Speech.RecognitionError error)
        {
            ThingEditActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    stopSpeech();
                    switch (error.errorType)
                    {
                        case NotSpeakOrLimit:
                            showToast(getString(R.string.speechNoteSpeakOrLimit));
                            break;
                        case NotNetworking:
                            showToast(getString(R.string.speechInitFail) + ":" + getString(R.string.not_connect));
                            break;
                        default:
                            showToast(getString(R.string.speechInitFail) + ":" + error.message);
                            break;
                    }
                }
            });
        }

        // level is used directly as an index into voiceDrawables, so it must be 0 to 5; once
        // speechActive is false the idle icon at index 5 is shown instead, so a volume event after
        // stopSpeech does not light the button.
        @Override
        public void onVolumeChanged(final int level)
        {
            ThingEditActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!speechActive)
                        fabVoice.setImageDrawable(voiceDrawables[5]);
                    else
                        fabVoice.setImageDrawable(voiceDrawables[level]);
                }
            });
        }

        // speechSaved marks that this thing now has a voice record: saveThing sets hasSpeech from
        // it and handleSaveResult renames the record to the saved thing's id.
        @Override
        public void onResult(final Speech.RecognitionResult result)
        {
            if (result != null)
            {
                ThingEditActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        speechSaved = true;
                        handleSpeechText(result.segmentText);
                    }
                });
            }
        }
    };

    /**
     * Order matters: initViews creates the tag layout and toast that handleIntent and the loaders
     * use, restoreState runs after loadByDoType so saved values replace loaded ones, bindListeners
     * then draws every section from the fields, and initRemark comes last so the editor shows the
     * final remark.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // enableSlowWholeDocumentDraw must be called before any WebView is created, which is why
        // it precedes setContentView; it makes the WebView draw its whole document rather than
        // only the visible part.
        if (Build.VERSION.SDK_INT >= 21)
            WebView.enableSlowWholeDocumentDraw();
        setContentView(R.layout.thing_edit_activity);
        titleEdit = (EditText) findViewById(R.id.editText_title);
        bottomLayout = (RelativeLayout) findViewById(R.id.ry_bottom);
        goalCheck = (CheckBox) findViewById(R.id.chk_goal);
        goalCheck.setOnClickListener(this);
        childLayout = (LinearLayout) findViewById(R.id.ly_child);
        childLayout.setOnClickListener(this);
        mainScroll = (ScrollView) findViewById(R.id.scroll_main);
        // Cleared here as well as in onDestroy because the stack is static and would otherwise
        // carry undo pieces from a previous screen.
        if (titleInputs != null)
            titleInputs.clear();

        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        // DoType.valueOf throws for an unknown name; the catch falls back to add instead of
        // letting onCreate fail.
        try
        {
            if (extras == null)
                this.doType = DoType.add;
            else
            {
                String type = extras.getString("doType");
                if (type != null)
                    this.doType = DoType.valueOf(type);
            }
        }
        catch (Exception e)
        {
            this.doType = DoType.add;
        }

        initViews();
        handleIntent(intent);
        loadByDoType(extras, savedInstanceState);
        restoreState(savedInstanceState);
        bindListeners();
        initRemark();

        // The "photo" extra opens the camera at once, but only on a fresh start, so a rotation
        // does not launch it a second time.
        if ((savedInstanceState == null) && (extras != null) && extras.getString("photo") != null)
        {
            titleEdit.requestFocus();

            photoAndCheckPermiss();
        }
        else if (savedInstanceState == null)
        {
            // With no extras the value defaults to "0"; when it is "1" the open sound plays, the
            // keyboard is kept hidden and recognition starts 500 ms later through the permission
            // check.
            String openSpeech = extras == null ? "0" : extras.getString("openSpeech");
            if (openSpeech != null && openSpeech.equals("1"))
            {
                Tool.playSound(this, Tool.VoiceType.speechOpen);
                setAdjustResize();
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startSpeechAndCheckPermiss();
                    }
                }, 500);
            }
        }
    }

    /**
     * Only the stored intent is replaced; fields are not reloaded, but mergeThings reads its ids
     * from getIntent and so sees the newest one.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        this.setIntent(intent);
    }

    /**
     * 恢复状态
     */
    private void restoreState(Bundle savedInstanceState)
    {
        // Fields are read back under the keys written by onSaveInstanceState. Dialog fragments
        // come back through the FragmentManager, but their listener reference does not survive, so
        // each one found by tag is pointed back at this activity. The tags here must match the
        // ones used when each fragment is shown.
        if (savedInstanceState != null)
        {
            remark = savedInstanceState.getString("remark");
            tagText = savedInstanceState.getString("tags");
            timeRange = savedInstanceState.getString("times");
            priority = savedInstanceState.getInt("level");
            alarmText = savedInstanceState.getString("alarm");
            recurText = savedInstanceState.getString("recurStr");
            siblingThingId = savedInstanceState.getString("thingIdForAddBelowAbove");
            String parentThingId = savedInstanceState.getString("parentThingId");
            // onSaveInstanceState writes "" when there is no parent, so the key is present after
            // any save; "id&rid" is split on "&" and a missing second part means an empty recur
            // id.
            if (parentThingId.isEmpty())
                parentThing = null;
            else
            {
                String[] temp = parentThingId.split("&");
                String recurId = temp.length > 1 ? temp[1] : "";
                parentThing = new ThingSys().getThing(temp[0], recurId);
            }

            ThingTimeSetFragment timeSetFragment = (ThingTimeSetFragment) getSupportFragmentManager().findFragmentByTag("timeSetFragment");
            if (timeSetFragment != null)
                timeSetFragment.setListener(this);

            TagSelectFragment tagSelectFragment = (TagSelectFragment) getSupportFragmentManager().findFragmentByTag("tagSelectFragment");
            if (tagSelectFragment != null)
                tagSelectFragment.setListener(this);

            AlarmSetFragment alarmSetFragment = (AlarmSetFragment) getSupportFragmentManager().findFragmentByTag("alarmSetFragment");
            if (alarmSetFragment != null)
                alarmSetFragment.setListener(this);

            RecurSetFragment recurSetFragment = (RecurSetFragment) getSupportFragmentManager().findFragmentByTag("recurSetFragment");
            if (recurSetFragment != null)
                recurSetFragment.setListener(this);

            ThingSelectFragment parentSelectFragment = (ThingSelectFragment) getSupportFragmentManager().findFragmentByTag("parentSelectFragment");
            if (parentSelectFragment != null)
                parentSelectFragment.setOnThingSelectListener(this);

            // The saved value is photoUri.toString(), or "" when no photo was pending. The camera
            // result arriving after recreation uses it.
            this.photoUri = Uri.parse(savedInstanceState.getString("remarkImgUrl"));

            PaintViewFragment paintViewFragment = (PaintViewFragment) getSupportFragmentManager().findFragmentByTag("paintFragment");
            if (paintViewFragment != null)
                paintViewFragment.setListener(this);
        }
    }

    /**
     * Picks the loader for the current mode. Merge is skipped on recreation because the merged
     * remark, tags and priority come back through restoreState. The clipboard is offered only to
     * new items on a fresh start.
     */
    private void loadByDoType(Bundle extras, Bundle savedInstanceState)
    {
        switch (doType)
        {
            case edit:
                loadEditThing(extras, savedInstanceState);
                break;
            case merge:
                if (savedInstanceState == null)
                    loadMergeThings(extras);
                break;
            case addChild:
                loadParentThing(extras, savedInstanceState);
                break;
            case addAbove:
            case addBelow:
                loadSiblingThing(extras, savedInstanceState);
                break;
            default:
                loadAddDefaults(extras);
                break;
        }

        if (doType != DoType.edit && savedInstanceState == null)
            pasteClipboardText();
    }

    /**
     * 合并
     */
    private void loadMergeThings(Bundle extras)
    {
        // Merges the things named in "id,rid&id,rid". Example with titles A, B, C: the title
        // becomes "A;B;" (at most two titles), the remark holds one div per thing with its title
        // and remark, tags are collected without repeats, and priority takes the highest value.
        String editThingIds = extras.getString("editThingId");
        if (editThingIds == null)
            return;
        String[] tIds = editThingIds.split("&"); // id,rid&id,rid
        // split drops trailing empty strings, so the array is empty only when the string holds
        // nothing but separators, such as "&&".
        if (tIds.length < 1)
            return;

        ThingSys sys = new ThingSys();

        StringBuilder remarkbBuilder = new StringBuilder();
        StringBuilder tagBuilder = new StringBuilder();
        StringBuilder titleBuilder = new StringBuilder();
        int titleCount = 0;
        // Local copy that shadows the field; starting at 1 means the merged priority is never
        // below 1, and the field is set once after the loop.
        int priority = 1;
        String parentIds = "";
        for (String tId : tIds)
        {
            String[] temp = tId.split(",");
            // Missing or deleted ids return null and are skipped, so the merge continues with the
            // remaining things.
            Thing e = sys.getThing(temp[0], temp.length > 1 ? temp[1] : "");
            if (e == null)
                continue;

            if (titleCount < 2)
            {
                titleBuilder.append(e.getTitle() + ";");
                titleCount++;
            }

            remarkbBuilder.append("<div><p>" + e.getTitle() + "</p>");
            remarkbBuilder.append("<p>" + e.getRemark() + "</p></div><br/>");
            List<Tag> tags = e.getTagList();
            if (tags != null)
            {
                for (Tag tag : tags)
                {
                    String tagName = tag.getFullName() + "&#";
                    // Each name is stored with its trailing separator, and the check looks for
                    // that string in what has been collected so far, so a name already added is
                    // not appended again.
                    if (tagBuilder.indexOf(tagName) < 0)
                        tagBuilder.append(tagName);
                }
            }
            if (e.getPriority() > priority)
                priority = e.getPriority();

            // Uses the first parent that is not itself one of the merged things, so merging a
            // parent with its child does not make the result its own child.
            if (parentIds.isEmpty() && !e.getParentId().isEmpty())
            {
                String tParentId = e.getParentId() + "," + e.getParentRId();
                if (!editThingIds.contains(tParentId))
                    parentIds = tParentId;
            }
        }

        this.priority = priority;
        this.remark = remarkbBuilder.toString();
        this.tagText += tagBuilder.toString();
        if (!parentIds.isEmpty())
        {
            String[] temp = parentIds.split(",");
            parentThing = sys.getThing(temp[0], temp.length > 1 ? temp[1] : "");
        }

        titleEdit.setText(titleBuilder.toString());
        titleEdit.setSelection(titleBuilder.length());
        // The title is already filled, so the keyboard is kept hidden on open.
        setAdjustResize();
    }

    /**
     * 上方下方增加to-do
     */
    private void loadSiblingThing(Bundle extras, Bundle savedInstanceState)
    {
        // Adds a thing next to the given one: its id is kept for the sort number and its parent
        // becomes the new thing's parent. The parent row is disabled so that parent cannot be
        // changed, and the screen closes if either thing is missing.
        Thing e = new ThingSys().getThing(extras.getString("editThingId"), extras.getString("editRId"));
        if (e == null)
        {
            Toast.makeText(ThingEditActivity.this, getString(R.string.thingIsNull), Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        siblingThingId = e.getThingId() + "," + e.getRecurId();
        parentThing = new ThingSys().getThing(e.getParentId(), e.getParentRId());
        if (parentThing == null)
        {
            Toast.makeText(ThingEditActivity.this, getString(R.string.thingIsNull), Toast.LENGTH_LONG).show();
            this.finish();
        }
        findViewById(R.id.lyParent).setEnabled(false);
        if (savedInstanceState == null && parentThing != null)
            appendParentTags();
    }

    /**
     * 添加子代
     */
    private void loadParentThing(Bundle extras, Bundle savedInstanceState)
    {
        // The thing named by the extras becomes the parent of the new one; its tags are copied
        // into tagText only on a fresh start, since a restored tagText already holds them.
        parentThing = new ThingSys().getThing(extras.getString("editThingId"), extras.getString("editRId"));
        if (parentThing == null)
        {
            Toast.makeText(ThingEditActivity.this, getString(R.string.thingIsNull), Toast.LENGTH_LONG).show();
            this.finish();
        }

        if (savedInstanceState == null && parentThing != null)
            appendParentTags();
    }

    /**
     * 一般新增
     */
    private void loadAddDefaults(Bundle extras)
    {
        // Extras can be null for a plain launch, hence the guards. Time and checked tags are taken
        // only when non-empty, while the unchecked-tag list is taken even when it is empty.
        String addDefTime = extras == null ? "" : extras.getString("addDefTime");
        if (addDefTime != null && !addDefTime.isEmpty())
            this.timeRange = addDefTime;

        String addCheckedTags = extras == null ? "" : extras.getString("addCheckedTags");
        if (addCheckedTags != null && !addCheckedTags.isEmpty())
            this.tagText = addCheckedTags;

        String addNoCheckedTags = extras == null ? "" : extras.getString("addNoCheckedTags");
        if (addNoCheckedTags != null)
            this.noCheckedTags = addNoCheckedTags;
    }

    /**
     * 编辑模式
     */
    private void loadEditThing(Bundle extras, Bundle savedInstanceState)
    {
        // 恢复编辑范围
        String editRange = extras.getString("editRange");
        // Loads the thing being edited. For range All the recur id is blanked before the lookup,
        // and goal marking is hidden unless a single occurrence is edited. If the thing is missing
        // the screen shows a toast and closes.
        if (editRange != null && !editRange.isEmpty())
            doRange = Thing.DoRange.valueOf(editRange);

        String editRId = extras.getString("editRId");
        if (editRId == null)
            editRId = "";
        if (doRange == Thing.DoRange.All)
            editRId = "";

        if (doRange != Thing.DoRange.One)
            goalCheck.setVisibility(View.GONE);

        String editThingId = extras.getString("editThingId");
        if (editThingId == null)
            editingThing = null;
        else
            editingThing = new ThingSys().getThing(editThingId, editRId);

        if (editingThing == null)
        {
            Toast.makeText(ThingEditActivity.this, getString(R.string.thingIsNull), Toast.LENGTH_LONG).show();
            this.finish();
        }
        else
        {
            // The thing's own values are copied into the fields only on a fresh start; after
            // recreation restoreState has already supplied the user's unsaved values.
            if (savedInstanceState == null && editingThing != null)
                loadEditingThing();
            showChildCount();

            ((TextView) findViewById(R.id.textView_title)).setText(getString(R.string.edit));
            findViewById(R.id.pintView_share).setVisibility(View.VISIBLE);
            findViewById(R.id.chk_continuous).setVisibility(View.GONE);

            // A recurring thing cannot get children here and cannot be a goal, so both controls
            // are hidden.
            if (editingThing.getRecurType() != Thing.ThingRecurType.NoRecur)
            {
                findViewById(R.id.txt_addChild).setVisibility(View.GONE);
                goalCheck.setVisibility(View.GONE);
            }
            else
                findViewById(R.id.txt_addChild).setVisibility(View.VISIBLE);

            parentThing = new ThingSys().getThing(editingThing.getParentId(), editingThing.getParentRId());

            setAdjustResize();
        }
    }

    /**
     * 不自动弹出软键盘
     */
    private void setAdjustResize()
    {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The toast is created once and reused by showToast, so a new message replaces the text of the
     * one on screen. In edit mode the tool button opens the status popup; otherwise it starts the
     * camera, with the photo icon set here.
     */
    private void initViews()
    {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toolButton = (PrintView) findViewById(R.id.pintView_tool);
        toolButton.setOnClickListener(this);
        if (doType != DoType.edit)
            toolButton.setIconTextRes(R.string.ico_photo);

        findViewById(R.id.txt_addChild).setOnClickListener(this);
        findViewById(R.id.ly_alarm).setOnClickListener(this);
        findViewById(R.id.ly_close).setOnClickListener(this);
        findViewById(R.id.ly_level).setOnClickListener(this);
        findViewById(R.id.ly_repeat).setOnClickListener(this);
        findViewById(R.id.pintView_share).setOnClickListener(this);
        findViewById(R.id.lyAlarmNote).setOnClickListener(this);
        findViewById(R.id.lyRecuNote).setOnClickListener(this);
        findViewById(R.id.pv_alarmDel).setOnClickListener(this);
        findViewById(R.id.pv_recuDel).setOnClickListener(this);
        findViewById(R.id.fab_save).setOnClickListener(this);
        parentLayout = (LinearLayout) findViewById(R.id.lyParent);
        parentLayout.setOnClickListener(this);
        // A long press on the parent row opens the parent in this editor and closes the current
        // screen without saving.
        parentLayout.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                openParentThing();
                return true;
            }
        });
        initTags();
    }

    /**
     * refreshTagChips runs before addExtraTags so the checked chips exist first and extra tags are
     * added only if missing. updateTagString then rebuilds tagText from the chips, which drops
     * names with no tag, removes repeats and adds tags found by TagTreeHelper.collectTags.
     */
    private void bindListeners()
    {
        refreshParent();
        initTime();
        refreshTagChips();
        addExtraTags();
        updateTagString();
        refreshLevel();
        refreshAlarmNote();
        refreshRepeatNote();
        initSpeech();
    }

    /**
     * The remark is read from the editor rather than the field, so unsaved remark edits survive
     * recreation. The parent uses "&" between id and recur id while the sibling uses ",", and
     * restoreState and saveThing split each with the matching character.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("remark", getRemarkHtml());
        outState.putString("tags", tagText);
        outState.putString("times", timeRange);
        outState.putInt("level", priority);
        outState.putString("alarm", alarmText);
        outState.putString("recurStr", recurText);
        outState.putString("thingIdForAddBelowAbove", siblingThingId);
        outState.putString("parentThingId", parentThing == null ? "" : parentThing.getThingId() + "&" + parentThing.getRecurId());
        outState.putString("remarkImgUrl", photoUri == null ? "" : photoUri.toString());
    }

    /**
     * Speech and the WebView are released and nulled; the static undo stack is cleared so the next
     * screen starts with empty undo.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (speech != null)
        {
            speech.release();
            speech = null;
        }

        if (webEditor != null)
        {
            webEditor.destroy();
            webEditor = null;
        }

        if (titleInputs != null)
            titleInputs.clear();
    }

    /**
     * The WebView's own pause and resume follow the activity so it suspends its work while hidden.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (webEditor != null)
            webEditor.onPause();
    }

    @Override
    public void onResume()
    {
        if (webEditor != null)
            webEditor.onResume();
        super.onResume();
    }

    /**
     * Stops recognition when the screen is no longer visible so the microphone is not kept open in
     * the background.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        stopSpeech();
    }

    /**
     * 返回事件
     */
    @Override
    public void onBackPressed()
    {
        // handleBack returns true when it used the event, either to close a tool panel or to ask
        // about an unsaved remark.
        boolean b = handleBack();
        if (!b)
            super.onBackPressed();
    }

    /**
     * 返回时先收起工具栏，备注有改动时提示确认
     */
    private boolean handleBack()
    {
        // The tool panel state is read before collapseEditor hides it, so a back press with the
        // panel open only closes the panel. With the panel closed and undo history in the remark,
        // the save-or-discard dialog is shown.
        boolean toolOpen = bottomToolLayout.getVisibility() == View.VISIBLE;
        collapseEditor();
        if (toolOpen)
        {
            bottomToolLayout.setVisibility(View.GONE);
            imgToolLayout.setVisibility(View.GONE);
            charSetLayout.setVisibility(View.GONE);
            return true;
        }
        else if (remarkChanged)
        {
            confirmExit();
            return true;
        }
        return false;
    }

    /**
     * One dispatcher for the activity and its popups: the level buttons and the finish, delete and
     * delete-speech buttons also register this listener. Font size, heading and color buttons keep
     * their value in the view tag, for example a tag "3" gives setFontSize(3).
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.pintView_tool:
                if (doType == DoType.edit)
                    showThingToolPopup();
                else
                    photoAndCheckPermiss();
                break;
            case R.id.pintView_tag:
                openTagSelect();
                break;
            case R.id.ly_level:
                showLevelPopup();
                break;
            case R.id.lyTime:
                openTimeSet();
                break;
            case R.id.ly_close:
                ThingEditActivity.this.finish();
                break;
            case R.id.ly_child:
                childList();
                break;
            case R.id.fab_save:
            case R.id.btn_save:
                // noFinish is true for a button save, so saveThing and handleSaveResult show their
                // toasts.
                saveThing(true);
                break;
            case R.id.btn_finish:
                finishThing();
                break;
            case R.id.btn_del:
                recycleThing();
                break;
            case R.id.btn_delSpeech:
                deleteSpeech();
                break;
            case R.id.txt_addChild:
                addChild();
                break;
            case R.id.ly_repeat:
            case R.id.lyRecuNote:
                openRepeatSet();
                break;
            case R.id.lyParent:
                selectParent();
                break;
            case R.id.pv_parentDel:
                // Clearing the parent leaves any tags copied from it in tagText.
                parentThing = null;
                refreshParent();
                break;
            case R.id.ly_alarm:
            case R.id.lyAlarmNote:
                openAlarmSet();
                break;
            case R.id.pv_alarmDel:
                alarmText = "";
                refreshAlarmNote();
                break;
            case R.id.pv_recuDel:
                recurText = "";
                refreshRepeatNote();
                break;
            case R.id.pv_timeDel:
                clearTime();
                break;
            case R.id.pintView_share:
                // A thing with no remark is shared as text; one with a remark goes through
                // shareThing.
                if (getRemarkHtml().isEmpty())
                    new ShareHelper().shareThingText(this, editingThing, true, true);
                else
                    new ShareHelper().shareThing(this, editingThing);
                break;
            case R.id.chk_goal:
                toggleGoal();
                break;
            case R.id.fab_voice:
                toggleSpeech();
                break;
            case R.id.speech_set:
                stopSpeech();
                startActivity(new Intent(this, SpeechSetActivity.class));
                break;
            case R.id.btn_img:
                toggleToolPanel(imgToolLayout.getVisibility() == View.GONE);
                break;
            case R.id.btn_a:
                toggleCharSet();
                break;
            case R.id.btn_undo:
                webEditor.undo();
                break;
            case R.id.btn_do:
                webEditor.redo();
                break;
            case R.id.btn_list_num:
                webEditor.setNumbers();
                break;
            case R.id.btn_list_dia:
                webEditor.setBullets();
                break;
            case R.id.btn_addleft:
                webEditor.setIndent();
                break;
            case R.id.btn_addright:
                webEditor.setOutdent();
                break;
            case R.id.btn_left:
                webEditor.setAlignLeft();
                break;
            case R.id.btn_center:
                webEditor.setAlignCenter();
                break;
            case R.id.btn_right:
                webEditor.setAlignRight();
                break;
            case R.id.btn_todo:
                webEditor.insertTodo();
                break;
            case R.id.btn_hr:
                webEditor.insertHr();
                break;
            case R.id.btn_time:
                webEditor.insertText(DateTime.toText(Calendar.getInstance()));
                break;
            case R.id.ly_selectImg:
                pickImage();
                break;
            case R.id.ly_selectPhoth:
                photoAndCheckPermiss();
                break;
            case R.id.ly_selectDraw:
                openPaintEditor(null);
                break;
            case R.id.btn_b:
                webEditor.setBold();
                break;
            case R.id.btn_i:
                webEditor.setItalic();
                break;
            case R.id.btn_u:
                webEditor.setUnderline();
                break;
            case R.id.btn_s:
                webEditor.setStrikeThrough();
                break;
            case R.id.btn_sup:
                webEditor.setSuperscript();
                break;
            case R.id.btn_sub:
                webEditor.setSubscript();
                break;
            case R.id.btn_blockquote:
                webEditor.setBlockquote();
                break;
            case R.id.btn_format_clear:
                webEditor.removeFormat();
                break;
            case R.id.tv_fontsize1:
            case R.id.tv_fontsize2:
            case R.id.tv_fontsize3:
            case R.id.tv_fontsize4:
            case R.id.tv_fontsize5:
            case R.id.tv_fontsize6:
            case R.id.tv_fontsize7:
                webEditor.setFontSize(Integer.valueOf(v.getTag().toString()));
                break;
            case R.id.btn_fontcolor1:
            case R.id.btn_fontcolor2:
            case R.id.btn_fontcolor3:
            case R.id.btn_fontcolor4:
            case R.id.btn_fontcolor5:
                webEditor.setTextColor(v.getTag().toString());
                break;
            case R.id.tv_h1:
            case R.id.tv_h2:
            case R.id.tv_h3:
            case R.id.tv_h4:
            case R.id.tv_h5:
            case R.id.tv_h6:
                webEditor.setHeading(Integer.valueOf(v.getTag().toString()));
                break;
            case R.id.btn_fontbg1:
            case R.id.btn_fontbg2:
            case R.id.btn_fontbg3:
            case R.id.btn_fontbg4:
                webEditor.setTextBackgroundColor(v.getTag().toString());
                break;
            case R.id.btn_fontbg_clear:
                // Clearing the background sets it to white rather than removing the style.
                webEditor.setTextBackgroundColor("#FFFFFF");
                break;
            case R.id.lev5:
                setLevel(5);
                break;
            case R.id.lev4:
                setLevel(4);
                break;
            case R.id.lev3:
                setLevel(3);
                break;
            case R.id.lev2:
                setLevel(2);
                break;
            case R.id.lev1:
                setLevel(1);
                break;
            default:
                break;
        }
    }

    /**
     * 返回的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK is handled; a cancelled result of any kind is dropped here, including one
        // meant for the tag fragment.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_PICK_IMAGE:
                    handlePickedImages(data);
                    break;

                case REQUEST_CAPTURE_IMAGE:
                    // Insertion of the photo waits 500 ms after the camera returns.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            insertCapturedImage();
                        }
                    }, 500);
                    break;

                case REQUEST_SPEECH_GOOGLE:
                    if (resultCode == Activity.RESULT_OK && null != data)
                    {
                        // Only the first, most likely hypothesis is used; handleSpeechText then
                        // treats it like text from the built-in recognizer.
                        ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        String recognizedText = result.get(0);
                        handleSpeechText(recognizedText);
                    }
                    break;
                default:
                    // 处理标签选择返回
                    TagSelectFragment tagSelectFragment = (TagSelectFragment) getSupportFragmentManager().findFragmentByTag("tagSelectFragment");
                    if (tagSelectFragment != null)
                        tagSelectFragment.onActivityResult(501, resultCode, data);
                    else
                        super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    /**
     * 处理接收的信息
     */
    private void handleIntent(Intent intent)
    {
        // Only ACTION_SEND and ACTION_SEND_MULTIPLE with a MIME type are handled; text types fill
        // title and remark, image types add pictures to the remark.
        String action = intent.getAction();
        String type = intent.getType();
        if (action != null && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE))
                && type != null)
        {
            if (type.startsWith("text/"))
                handleSendText(intent);
            else if (type.startsWith("image/"))
                handleSendImage(intent);

            setAdjustResize();
        }
    }

    /**
     * 处理single-share/multiple-share image
     */
    private void handleSendImage(Intent intent)
    {
        // Builds a new item from shared images. Without a subject the shared text supplies the
        // title when it is longer than 2 characters, cut to 150 characters plus "..." (a
        // 200-character text gives its first 150). The else belongs to the inner if, so a present
        // subject is left untouched.
        Tool.checkAnnexLimit(this, getSupportFragmentManager());
        doType = DoType.add;
        StringBuilder remarkBuilder = new StringBuilder();
        String shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
        String subjectStr = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (subjectStr == null || subjectStr.isEmpty())
            if (shareText != null && shareText.length() > 2)
            {
                if (shareText.length() > 150)
                    subjectStr = shareText.substring(0, 150) + "...";
                else
                    subjectStr = shareText;
            }
            else
                subjectStr = "";
        titleEdit.setText(subjectStr);
        titleEdit.setSelection(subjectStr.length());

        if (shareText != null)
            remarkBuilder.append(new Tool().textToHtml(shareText));

        // When the setting to ignore shared images is on, only the text is kept.
        if (!ConfigCenter.isSharedImageIgnored())
        {
            // single-share
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A single shared image arrives as one Uri; when that is null the extra is read as a
            // list for a multiple share.
            if (imageUri != null)
            {
                remarkBuilder.append(annexHtml(imageUri));
            }
            else
            {
                // multiple-share
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (imageUris != null)
                    for (Uri uri : imageUris)
                        remarkBuilder.append(annexHtml(uri));
            }
        }

        remark = remarkBuilder.toString();
    }

    /**
     * Imports the Uri through AnnexUtil and returns an img tag pointing at the imported file. Any
     * failure, including an exception, yields "", so the caller appends nothing. The random "?t="
     * value gives every insert a different URL.
     */
    private String annexHtml(Uri imageUri)
    {
        String fileUrl, html = "";
        try
        {
            if (imageUri == null)
                return html;
            imageUri = new AnnexUtil().importUri(this, imageUri);
            if (imageUri == null)
                return html;
            fileUrl = new AnnexUtil().getFilePath(this, imageUri);
            if (fileUrl == null)
                return html;
            html = "<img tag='attAnnex' src='file:///" + fileUrl + "?t=" + Math.random() + "' class='img-responsive' alt='' /><br/>";
        }
        catch (Exception exception)
        {
        }
        return html;
    }

    /**
     * A subject over 300 characters becomes the remark instead of the title. A shorter subject
     * becomes the title.
     */
    private void handleSendText(Intent intent)
    {
        doType = DoType.add;
        boolean subjectNull = true;
        String subjectStr = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (subjectStr != null && !subjectStr.trim().isEmpty())
            subjectNull = false;
        String shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!subjectNull)
            if (subjectStr.length() > 300)
            {
                remark = new Tool().textToHtml(subjectStr);
                titleEdit.setSelection(0);
            }
            else
            {
                titleEdit.setText(subjectStr);
                titleEdit.setSelection(subjectStr.length());
            }

        if (shareText != null && !shareText.trim().isEmpty())
        {
            // 没有主题时，去掉链接后的短文本作为标题
            if (subjectNull && shareText.length() < 300)
            {
                String titleText = shareText.replaceAll("((http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)|(www.[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)", "");
                titleEdit.setText(titleText);
                titleEdit.setSelection(titleText.length());
            }
            String remarkText = new Tool().textToHtml(shareText);
            // "\r\n" is replaced before single "\n" so a CR LF pair becomes one <br/> without a
            // leftover CR.
            remarkText = remarkText.replace("\r\n", "<br/>").replaceAll("\\n", "<br/>");
            remark += remarkText;
        }
    }

    /**
     * 选中目标时检查是否受限
     */
    private void toggleGoal()
    {
        // A true result from Tool.checkGoalLimit is treated as "cannot mark as goal", so the box
        // is unchecked again.
        if (goalCheck.isChecked() && Tool.checkGoalLimit(this, getSupportFragmentManager()))
            goalCheck.setChecked(false);
    }

    /**
     * Takes only a clip whose label is the app's own label. It replaces that clip with an empty
     * one under the same label so the text is offered once, then shows a snackbar that puts the
     * text in the title on tap.
     */
    private void pasteClipboardText()
    {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip())
            return;

        ClipDescription clipDescription = clipboard.getPrimaryClip().getDescription();
        if (clipDescription == null)
            return;
        if (clipDescription.getLabel() == null || !clipDescription.getLabel().equals("com.dranozo.android.phone.app"))
            return;

        final String clipText;
        try
        {
            // A clip with no item or no text throws here and the method quietly returns.
            clipText = clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim();
            clipboard.setPrimaryClip(ClipData.newPlainText("com.dranozo.android.phone.app", ""));
        }
        catch (Exception e)
        {
            return;
        }
        if (clipText == null || clipText.isEmpty())
            return;

        final Snackbar snackbar = Snackbar.make(findViewById(R.id.main), getString(R.string.clipboard) + clipText, Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.add), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    titleEdit.setText(clipText);
                    titleEdit.setSelection(clipText.length());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        snackbar.show();
    }

    /**
     * 打开父事件，并退出当前页面
     */
    private void openParentThing()
    {
        // Opens the parent with range One in the editor and closes this screen without saving.
        if (parentThing != null)
        {
            DateFormatUtils.openEdit(this, parentThing, Thing.DoRange.One);
            finish();
        }
    }

    /**
     * 选择父事件，默认定位到第一个有效标签
     */
    private void selectParent()
    {
        // The thing being edited is passed as disabled ("id&recurId") so it cannot be picked as
        // its own parent. The picker opens at the first name in tagText that resolves to a Tag.
        ArrayList<String> disableChilds = new ArrayList<>();
        if (editingThing != null)
            disableChilds.add(editingThing.getThingId() + "&" + editingThing.getRecurId());

        String tagId = "";
        // Length above 3 skips "" and the bare "&#" written when no chip is checked; a one-letter
        // tag "&#a&#" has length 5.
        if (tagText != null && tagText.length() > 3)
        {
            String[] tagTemp = tagText.split("&#");
            for (String tagName : tagTemp)
            {
                Tag tag = TagSys.getTagByName(tagName);
                if (tag != null)
                {
                    tagId = tag.getTagId();
                    break;
                }
            }
        }

        // The tag must stay "parentSelectFragment" so restoreState can re-attach the listener
        // after recreation.
        ThingSelectFragment dialogFragment = ThingSelectFragment.newInstance(this, disableChilds, tagId, true, false);
        dialogFragment.show(getSupportFragmentManager(), "parentSelectFragment");
    }

    /**
     * 显示/删除父事件按钮
     */
    private void refreshParent()
    {
        // Re-binds the delete button on each call and shows the parent's title, or the empty text
        // when there is none.
        View delP = findViewById(R.id.pv_parentDel);
        delP.setOnClickListener(this);
        boolean pShow = parentThing != null;
        delP.setVisibility(pShow ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_parentNote)).setText(getString(R.string.parent) + ":" + (pShow ? parentThing.getTitle() : getString(R.string.str_null)));
    }

    @Override
    public void onThingSelected(Thing thing)
    {
        // An empty id from the picker means "no parent". Otherwise the thing is read again from
        // ThingSys.
        if (thing.getThingId().isEmpty())
            parentThing = null;
        else
            parentThing = new ThingSys().getThing(thing.getThingId(), thing.getRecurId());
        refreshParent();
        // The new parent's tags are appended to tagText and the chips rebuilt; tags added from an
        // earlier parent stay in tagText.
        appendParentTags();
        refreshTagChips();
        updateTagString();
    }

    /**
     * 父事件标签附加到新事件标签
     */
    private void appendParentTags()
    {
        // Appends "&#name&#" pieces, so tagText may hold a doubled separator: "&#x&#" plus parent
        // tags a, b gives "&#x&#&#a&#b&#", which splits to "", "x", "", "a", "b", and the empty
        // names are skipped.
        if (parentThing == null)
            return;
        List<Tag> parentTags = parentThing.getTagList();
        if (parentTags.size() <= 0)
            return;
        StringBuilder sb = new StringBuilder();
        sb.append("&#");
        for (Tag tag : parentTags)
        {
            sb.append(tag.getFullName()).append("&#");
        }
        this.tagText += sb.toString();
    }

    /**
     * 显示子代总项和待做项
     */
    private void showChildCount()
    {
        // The child row stays hidden when there are no children. Otherwise it shows the total and
        // the to-do count through the childsSum format string.
        if (doType == DoType.edit && editingThing != null)
        {
            int sumChilds = ThingSys.getChildCount(editingThing.getThingId(), editingThing.getRecurId(), Thing.ThingStatus.All);
            if (sumChilds < 1)
            {
                return;
            }
            childLayout.setVisibility(View.VISIBLE);
            int todoChilds = ThingSys.getChildCount(editingThing.getThingId(), editingThing.getRecurId(), Thing.ThingStatus.Todo);
            TextView childText = (TextView) findViewById(R.id.tv_child);
            childText.setText(getString(R.string.childsSum, String.valueOf(sumChilds), String.valueOf(todoChilds)));
        }
    }

    /**
     * 跳转到子项目列表
     */
    private void childList()
    {
        // Opens the child list for "thingId,recurId" and closes the editor without saving.
        Intent intent = new Intent(this, ThingListOneActivity.class);
        Bundle para_bundle = new Bundle();
        ThingListParam tlp = new ThingListParam();
        tlp.setType(ThingListParam.ThingListType.Thing);
        tlp.setFactor(editingThing.getThingId() + "," + editingThing.getRecurId());
        para_bundle.putString("listParam", tlp.toString());

        intent.putExtras(para_bundle);
        startActivity(intent);
        finish();
    }

    /**
     * 添加子代
     */
    private void addChild()
    {
        // Stops when Tool.checkThingsLimit reports the limit. Otherwise it reopens this activity
        // in addChild mode with the current thing as parent and closes the current screen without
        // saving.
        if (Tool.checkThingsLimit(this, getSupportFragmentManager()))
            return;

        Bundle b = new Bundle();
        b.putString("doType", DoType.addChild.name());
        b.putString("editThingId", editingThing.getThingId());
        b.putString("editRId", editingThing.getRecurId());
        b.putString("addDefTime", "");
        b.putString("openSpeech", "0");
        Intent intent = new Intent(this, ThingEditActivity.class);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }

    /**
     * Binds the voice buttons, loads the button icons and, since isSpeechDisabled returns false
     * here, creates the Speech engine with the saved auto-save flag and language.
     */
    private void initSpeech()
    {
        findViewById(R.id.speech_set).setOnClickListener(this);
        fabVoice = (FloatingActionButton) findViewById(R.id.fab_voice);
        fabVoice.setOnClickListener(this);

        // Indices 0 to 4 are volume steps and index 5 is the idle microphone. onVolumeChanged
        // indexes this array with the level directly, so levels must be 0 to 5.
        voiceDrawables = new Drawable[6];
        voiceDrawables[0] = ContextCompat.getDrawable(this, R.drawable.voice1);
        voiceDrawables[1] = ContextCompat.getDrawable(this, R.drawable.voice2);
        voiceDrawables[2] = ContextCompat.getDrawable(this, R.drawable.voice3);
        voiceDrawables[3] = ContextCompat.getDrawable(this, R.drawable.voice4);
        voiceDrawables[4] = ContextCompat.getDrawable(this, R.drawable.voice5);
        voiceDrawables[5] = ContextCompat.getDrawable(this, R.drawable.voice);

        if (isSpeechDisabled())
            return;
        boolean autoSave = new ConfigCenter().isSpeechAutoSave();
        autoSaveCheck = (CheckBox) findViewById(R.id.chk_voice_autosave);
        autoSaveCheck.setChecked(autoSave);
        // Each toggle is saved to ConfigCenter and passed to a running engine with
        // setStopAfterSpeech.
        autoSaveCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                new ConfigCenter().setSpeechAutoSave(isChecked);
                if (speech != null)
                    speech.setStopAfterSpeech(isChecked);
            }
        });

        speech = new Speech(this, speechCallback, autoSave);
        if (speech != null)
            speech.setLanguage(new ConfigCenter().getSpeechLanguage());
    }

    /**
     * Returns false here, so startSpeechRecognition uses the built-in engine rather than the
     * system recognizer.
     */
    private boolean isSpeechDisabled()
    {
        return false;
    }

    /**
     * The mic button toggles between starting and stopping recognition.
     */
    private void toggleSpeech()
    {
        if (speechActive)
            stopSpeech();
        else
            startSpeechAndCheckPermiss();
    }

    /**
     * EasyPermissions calls this method again when the request with code REQUEST_SPEECH is
     * granted.
     */
    @AfterPermissionGranted(REQUEST_SPEECH)
    private void startSpeechAndCheckPermiss()
    {
        if (EasyPermissions.hasPermissions(this, SPEECH_PERMISSIONS))
        {
            startSpeechRecognition();
        }
        else
        {
            // EasyPermissions shows the rationale and requests both permissions; a permanent
            // refusal is handled in onPermissionsDenied.
            EasyPermissions.requestPermissions(this, getString(R.string.speechLimitMsg), REQUEST_SPEECH, SPEECH_PERMISSIONS);
        }
    }

    /**
     * 开始语音，首次使用时先选择语言
     */
    private void startSpeechRecognition()
    {
        // On first use showSpeechLanguageDialog stops the session and asks for a language;
        // choosing one calls this method again.
        if (isSpeechDisabled())
        {
            startGoogleSpeech();
        }
        else
        {
            showSpeechLanguageDialog();
            speechActive = true;
            // Posted so it runs after the current layout pass: the form scrolls to the top and the
            // title gets focus before any text arrives.
            mainScroll.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mainScroll.fullScroll(ScrollView.FOCUS_UP);
                    titleEdit.requestFocus();
                }
            });
            findViewById(R.id.rl_voice_set).setVisibility(View.VISIBLE);
            // The button starts at a mid volume icon until the first volume callback arrives.
            fabVoice.setImageDrawable(voiceDrawables[3]);
            if (speech != null)
                speech.startListening();
        }
    }

    /**
     * 停止语音
     */
    private void stopSpeech()
    {
        // speech is used without a null check, so a session can only be active once initSpeech
        // created the engine.
        if (speechActive)
        {
            speechActive = false;
            findViewById(R.id.rl_voice_set).setVisibility(View.GONE);
            speech.stop();
            speech.cancel();
            fabVoice.setImageDrawable(voiceDrawables[5]);
            Log.d("ThingEditActivity", "stopSpeech");
        }
    }

    /**
     * 显示语音选择语言窗口
     */
    private void showSpeechLanguageDialog()
    {
        // Shown only while the first-use flag is set. The dialog cannot be cancelled, so a
        // language has to be chosen.
        if (!new ConfigCenter().isFirstUseSpeech())
            return;

        stopSpeech();
        final String[] languages = getResources().getStringArray(R.array.speech_language);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.speechSet))
                .setItems(languages, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Items map to languages in the order of R.array.speech_language; index 1
                        // and any index without a case fall to SpeechLanguage.china.
                        switch (which)
                        {
                            case 0:
                                setSpeechLanguage(Speech.SpeechLanguage.english);
                                break;
                            case 2:
                                setSpeechLanguage(Speech.SpeechLanguage.yueYu);
                                break;
                            case 3:
                                setSpeechLanguage(Speech.SpeechLanguage.siChuan);
                                break;
                            case 4:
                                setSpeechLanguage(Speech.SpeechLanguage.heNan);
                                break;
                            case 1:
                            default:
                                setSpeechLanguage(Speech.SpeechLanguage.china);
                                break;
                        }
                        // The flag is cleared before startSpeechRecognition runs again, so the
                        // dialog does not reappear and recognition proceeds.
                        new ConfigCenter().setFirstUseSpeech(false);
                        startSpeechRecognition();
                        dialog.dismiss();
                    }
                }).setCancelable(false).create();
        dialog.show();
    }

    private void setSpeechLanguage(Speech.SpeechLanguage language)
    {
        // The choice is saved to ConfigCenter and applied to the current engine if one exists.
        new ConfigCenter().setSpeechLanguage(language);
        if (speech != null)
            speech.setLanguage(language);
    }

    /**
     * 打开google语音识别
     */
    private void startGoogleSpeech()
    {
        // On first use the flag is cleared and a notice shown; closing it calls
        // startSpeechRecognition, which comes back here with the flag now off and starts the
        // recognizer.
        if (new ConfigCenter().isFirstUseSpeech())
        {
            new ConfigCenter().setFirstUseSpeech(false);
            new AlertDialog.Builder(this)
                    .setMessage(R.string.speechGoogleSearchNote)
                    .setNegativeButton(getString(R.string.know), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            startSpeechRecognition();
                        }
                    }).show();
            return;
        }

        // Stops early, after a toast, when no activity can handle the recognize action.
        if (!hasSpeechRecognizer()) return;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.googleSpeechMsg));
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        try
        {
            startActivityForResult(intent, REQUEST_SPEECH_GOOGLE);
        }
        catch (ActivityNotFoundException e)
        {
            Toast t = Toast.makeText(getApplicationContext(), "sorry! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT);
            t.show();
        }
    }

    // 请求权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Forwarding to EasyPermissions makes it call onPermissionsGranted or onPermissionsDenied
        // and re-run the @AfterPermissionGranted method for the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms)
    {

    }

    // 拒绝所需权限回调
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms)
    {
        // 有权限被永久拒绝时，提示去设置中授权
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
        {
            // Only a permanent refusal reaches this point; the dialog built below sends the user
            // to the app's system settings.
            int limitMsgNo;
            // Request codes with no entry here, such as REQUEST_READ_FILE, use R.string.app_name
            // in the message.
            switch (requestCode)
            {
                case REQUEST_SPEECH:
                    limitMsgNo = R.string.speechLimitMsg;
                    break;
                case REQUEST_CAMERA:
                    limitMsgNo = R.string.cameraLimitMsg;
                    break;
                case REQUEST_ALARM:
                    limitMsgNo = R.string.alarmLimitMsg;
                    break;
                default:
                    limitMsgNo = R.string.app_name;
                    break;
            }

            // The rationale joins the request's own message with the text pointing at the settings
            // screen.
            new AppSettingsDialog.Builder(this)
                    .setTitle(R.string.toAccredit)
                    .setRationale(getString(limitMsgNo) + getString(R.string.toLimitSet)).build().show();
        }
    }

    /**
     * Queries the PackageManager for activities that handle ACTION_RECOGNIZE_SPEECH and shows a
     * toast when there are none.
     */
    private boolean hasSpeechRecognizer()
    {
        boolean isCapable = false;
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0)
        {
            isCapable = true;
        }
        else
        {
            Toast.makeText(this, "please install google search!", Toast.LENGTH_SHORT).show();
        }
        return isCapable;
    }

    /**
     * 将语音识别的文本分类，然后分别处理
     */
    private void handleSpeechText(String speechText)
    {
        // With the tag input focused, the text first tries to match a tag; a match or a text of
        // only punctuation ends here, anything else falls through to the parser.
        View focusView = getCurrentFocus();
        if (focusView != null && focusView.getId() == R.id.text_tagAdd && tryTagAdd(speechText))
            return;

        if (semanticParse == null)
            semanticParse = new SemanticParse(this);

        if (speechText != null && !speechText.isEmpty())
        {
            // Alarm mode is reset to off because handleAlarmSemantic leaves it on after its second
            // parse.
            semanticParse.setAlarmMode(false);
            try
            {
                semanticParse.feedInput(speechText);
            }
            catch (Exception e)
            {
                // A parser error or an empty result does not lose the words: they are appended to
                // the title as plain text.
                Log.e("ThingEditActivity", "semantic error:" + e.getMessage());
                appendTitleText(speechText);
                return;
            }
            SemanticResult semanticResult = semanticParse.getResult();
            if (semanticResult == null)
            {
                appendTitleText(speechText);
                return;
            }
            switch (semanticResult.parseType)
            {
                case time:
                    applyTimeSemantic(semanticResult);
                    break;
                case alarm:
                    // 提醒以提醒模式重新解析
                    handleAlarmSemantic(speechText);
                    break;
                case repeat:
                    applyRepeatSemantic(semanticResult);
                    break;
                case command:
                    runCommand(semanticResult);
                    break;
                default:
                    appendTitleText(speechText);
                    break;
            }
        }
    }

    /* 语音命令 */

    private boolean tryTagAdd(String speechText)
    {
        // Strips common ASCII and full-width punctuation. An empty remainder still returns true,
        // so a spoken comma is consumed rather than added to the title.
        speechText = speechText.replaceAll("[，\\,。\\.\\?？！\\!]", "").trim();
        if (speechText.isEmpty())
            return true;
        List<Tag> matchTag = new ArrayList<>();
        // matchTags fills matchTag from the whole tag tree; only the first match is toggled.
        new TagSys().matchTags(matchTag, TagSys.getRootTag(), speechText);
        if (matchTag.size() > 0)
        {
            addTagFromText(matchTag.get(0));
            return true;
        }
        return false;
    }

    /**
     * A spoken time is applied first. Without one, today from 9 o'clock is filled in, because save
     * rejects a recurrence with no time (result -7).
     */
    private void applyRepeatSemantic(SemanticResult semanticResult)
    {
        if (semanticResult.hasTime)
            applyTimeRange(semanticResult);
        if (timeRange.isEmpty())
        {
            Calendar[] times = new DateFormatUtils().parseTimeRange("0d");
            times[0].set(Calendar.HOUR_OF_DAY, 9);
            onTimeSet(DateTime.toText(times[0]) + "~" + DateTime.toText(times[1]));
        }

        // The recurrence is set after the time: onTimeSet("") would clear recurText, and here the
        // time is already non-empty.
        onRepeatSet(semanticResult.value);
        appendTitleText(semanticResult.matchText);

        if (semanticParse != null && semanticParse.needAlarm())
        {
            // When the parser asks for an alarm, one is added in action#trigger form built from
            // the result value.
            onTriggerSaved("0#" + semanticResult.value);
        }
    }

    /**
     * 提醒处理，如果同时说了时间和闹铃的话，时间会被保存为起止时间
     */
    private void handleAlarmSemantic(String speechText)
    {
        // Parses the same words again in alarm mode; if that does not yield an alarm, they go to
        // the title instead.
        if (semanticParse == null)
        {
            appendTitleText(speechText);
            return;
        }

        semanticParse.setAlarmMode(true);
        try
        {
            semanticParse.feedInput(speechText);
        }
        catch (Exception e)
        {
            appendTitleText(speechText);
            return;
        }

        SemanticResult semanticResult = semanticParse.getResult();
        if (semanticResult == null)
        {
            appendTitleText(speechText);
            return;
        }

        if (semanticResult.parseType != SemanticParse.SemanticParseType.alarm)
        {
            appendTitleText(speechText);
            return;
        }

        if (semanticResult.hasTime)
            applyTimeRange(semanticResult);

        // The alarm string replaces any existing alarms, and the spoken time, if any, has already
        // been stored as the start and end.
        onTriggerSaved("1#" + semanticResult.value);
        appendTitleText(semanticResult.titleText);
    }

    /**
     * 语音文本添加到标题中，记录每次输入，便于撤销
     */
    private void appendTitleText(String newText)
    {
        // Rules: null, blank, and two-character input made of one character plus punctuation are
        // ignored ("a." is dropped, "ok" is kept). A leading punctuation mark is dropped when the
        // title is empty or already ends in one. The piece is pushed for undo and joined to the
        // title with a space.
        if (newText == null)
            return;
        newText = newText.trim();
        if (newText.isEmpty())
            return;

        // 只有一个字和标点时不输入
        if (newText.length() == 2 && newText.matches("[，\\,。\\.\\?？！\\!]?.[，\\,。\\.\\?？！\\!]?"))
            return;

        if (titleInputs == null)
            titleInputs = new Stack<>();

        String origText = titleEdit.getText().toString().trim();
        // Example: title "buy milk," and new text ", eggs" give "buy milk, eggs" rather than a
        // doubled comma.
        if (newText.matches("[，\\,。\\.\\?？！\\!].*") && (origText.isEmpty() || origText.matches(".*[，\\,。\\.\\?？！\\!]")))
            newText = newText.substring(1);
        titleInputs.push(newText);
        titleEdit.setText(origText + (origText.isEmpty() ? "" : " ") + newText);
        titleEdit.setSelection(titleEdit.length());
    }

    /**
     * 清空标题
     */
    private void clearTitle()
    {
        // Clearing the stack with the text keeps a later undo from bringing back old pieces.
        if (titleInputs != null)
            titleInputs.clear();
        titleEdit.setText(null);
    }

    /**
     * 设置时间，并把相应文本添加到标题中
     */
    private void applyTimeSemantic(SemanticResult semanticResult)
    {
        // The time is applied first; the title then gets titleText when the matched phrase is
        // longer than 2 characters, and the matched text itself otherwise.
        applyTimeRange(semanticResult);
        if (semanticResult.matchText.length() > 2)
            appendTitleText(semanticResult.titleText);
        else
            appendTitleText(semanticResult.matchText);
    }

    /**
     * 设置语义识别到的开始时间和结束时间
     */
    private void applyTimeRange(SemanticResult result)
    {
        // Without a spoken end the range lasts two hours: a start at 23:00 ends at 01:00 the next
        // day, since adding to Calendar.HOUR rolls the date. No start time leaves the range
        // unchanged.
        if (result.startTime != null)
        {
            String str = DateTime.toText(result.startTime) + "~";
            if (result.endTime != null)
                str += DateTime.toText(result.endTime);
            else
            {
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(result.startTime.getTime());
                endCalendar.add(Calendar.HOUR, 2);
                str += DateTime.toText(endCalendar);
            }
            onTimeSet(str);
        }
    }

    /**
     * 执行语音关键字命令
     */
    private void runCommand(SemanticResult semanticResult)
    {
        // Voice commands reuse the same setters as the controls. The cancel commands pass empty
        // strings, which clear time, alarm, repeat or tags; an empty tag string also unchecks
        // every chip.
        switch (semanticResult.command)
        {
            case ok:
            case save:
                if (saveThing(true))
                    Tool.playSound(this, Tool.VoiceType.speechOk);
                break;
            case cancel:
                undoTitleInput();
                break;
            case close:
                ThingEditActivity.this.finish();
                break;
            case closeSpeech:
                stopSpeech();
                break;
            case title:
                titleEdit.requestFocus();
                titleEdit.setSelection(titleEdit.length());
                break;
            case tag:
                // Focusing the tag input makes the next recognized text go through tryTagAdd
                // first.
                tagInput.requestFocus();
                break;
            case level:
                setLevel(semanticResult.level);
                break;
            case cancelTitle:
                clearTitle();
                break;
            case cancelTime:
                onTimeSet("");
                break;
            case cancelAlarm:
                onTriggerSaved("");
                break;
            case cancelRepeat:
                onRepeatSet("");
                break;
            case cancelTag:
                onSelected("");
                break;
            default:
                break;
        }
    }

    /**
     * 取消操作
     */
    private void undoTitleInput()
    {
        // Drops the newest piece and rebuilds the title by joining the remaining pieces with no
        // separator; with an empty stack the title is rebuilt from nothing.
        if (titleInputs == null)
            return;
        if (!titleInputs.isEmpty())
            titleInputs.pop();
        StringBuilder str = new StringBuilder();
        for (String s : titleInputs)
            str.append(s);
        titleEdit.setText(str.toString());
        titleEdit.setSelection(titleEdit.length());
    }

    /* 提醒 */

    /**
     * 加载编辑
     */
    private void loadEditingThing()
    {
        // Copies the edited thing into the fields. The title goes through appendTitleText so it
        // becomes the first undo piece. Tags are rebuilt in the &# format and alarms joined as
        // action#trigger with "&", the trailing "&" cut by substring.
        appendTitleText(editingThing.getTitle());
        speechSaved = false;
        timeRange = new DateFormatUtils().getTimeRange(editingThing);
        remark = editingThing.getRemark();
        priority = editingThing.getPriority();
        goalCheck.setChecked(editingThing.isOutline());

        List<Tag> tags = editingThing.getTagList();
        if (tags.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("&#");
            for (Tag tag : tags)
                sb.append(tag.getFullName()).append("&#");
            tagText = sb.toString();
        }

        List<Alarm> ats = editingThing.getAlarmList();
        if (ats != null && ats.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (Alarm alarm : ats)
                sb.append(alarm.getAction().value() + "#" + alarm.getTrigger() + "&");
            alarmText = sb.substring(0, sb.length() - 1);
        }

        recurText = editingThing.getRecurRuleStr();
    }

    /**
     * The note is redrawn right away only when the permission is already held; otherwise a
     * REQUEST_ALARM request is made.
     */
    public void checkAlarmPermission()
    {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.RECEIVE_BOOT_COMPLETED))
        {
            refreshAlarmNote();
        }
        else
        {
            String[] permissions = {Manifest.permission.RECEIVE_BOOT_COMPLETED};
            EasyPermissions.requestPermissions(this, getString(R.string.alarmLimitMsg), REQUEST_ALARM, permissions);
        }
    }

    /**
     * Colors the alarm icon and shows a one-line note. Several alarms get a generic note. A single
     * "action#trigger" is split on "#", and a parse error only prints a stack trace.
     */
    private void refreshAlarmNote()
    {
        boolean hasAlarm = !alarmText.isEmpty();
        ((PrintView) findViewById(R.id.pintView_alarm))
                .setIconColorRes(hasAlarm ? R.color.blue : R.color.textColor);
        TextView noteView = (TextView) findViewById(R.id.tv_alarmNote);
        noteView.setVisibility(hasAlarm ? View.VISIBLE : View.GONE);
        findViewById(R.id.lyAlarmNote).setVisibility(hasAlarm ? View.VISIBLE : View.GONE);

        if (hasAlarm)
        {
            if (alarmText.split("&").length > 1)
                noteView.setText(getString(R.string.alarm) + ":" + getString(R.string.moreAlarm));
            else
            {
                String[] AT = alarmText.split("#");
                AlarmFormatter formatter = new AlarmFormatter();

                try
                {
                    noteView.setText(getString(R.string.alarm) + ":" + formatter.triggerText(this, AT[1]) + " " + formatter.actionText(this, Alarm.AlarmAction.valueOf(Integer.valueOf(AT[0]))));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 选择提醒
     */
    private void openAlarmSet()
    {
        // The first time, only the notice is shown and its flag set; the picker opens on the next
        // tap.
        if (!new ConfigCenter().isAlarmMsgRead())
        {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.alarmMsg))
                    .setPositiveButton(getString(R.string.know), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            new ConfigCenter().setAlarmMsgRead(true);
                            dialog.dismiss();
                        }
                    }).setCancelable(false).create().show();
            return;
        }

        AlarmSetFragment alarmSetFragment = AlarmSetFragment.newInstance(this, alarmText);
        // The tag must stay "alarmSetFragment" so restoreState can re-attach the listener.
        alarmSetFragment.show(getSupportFragmentManager(), "alarmSetFragment");
    }

    /**
     * 选择提醒后回调
     */
    @Override
    public void onTriggerSaved(String trigger)
    {
        // The trimmed string replaces all alarms; "" removes them.
        alarmText = trigger.trim();
        checkAlarmPermission();
    }

    /* 优先级 */

    /**
     * 刷新优先级文本和颜色
     */
    private void refreshLevel()
    {
        ((TextView) findViewById(R.id.textView_level)).setText(getString(R.string.level) + String.valueOf(priority));
        // Example: priority 3 reads the drawable at index 2 of level_arr; the TypedArray is
        // recycled after use.
        TypedArray levelColor = this.getResources().obtainTypedArray(R.array.level_arr);
        findViewById(R.id.textView_levelColor).setBackground(levelColor.getDrawable(priority - 1));
        levelColor.recycle();
    }

    /**
     * 打开选择优先级
     */
    private PopupWindow levelPopup;

    /**
     * The popup and its five buttons are built once and reused; each button routes through onClick
     * to setLevel.
     */
    private void showLevelPopup()
    {
        if (levelPopup == null)
        {
            levelPopup = Tool.createPopupWindow(this, R.layout.thing_level_select);
            View view = levelPopup.getContentView();
            Button lev5 = (Button) (view.findViewById(R.id.lev5));
            lev5.setOnClickListener(this);
            lev5.setText(getString(R.string.level) + "5");
            Button lev4 = (Button) (view.findViewById(R.id.lev4));
            lev4.setOnClickListener(this);
            lev4.setText(getString(R.string.level) + "4");
            Button lev3 = (Button) (view.findViewById(R.id.lev3));
            lev3.setOnClickListener(this);
            lev3.setText(getString(R.string.level) + "3");
            Button lev2 = (Button) (view.findViewById(R.id.lev2));
            lev2.setOnClickListener(this);
            lev2.setText(getString(R.string.level) + "2");
            Button lev1 = (Button) (view.findViewById(R.id.lev1));
            lev1.setOnClickListener(this);
            lev1.setText(getString(R.string.level) + "1");
        }

        levelPopup.showAsDropDown(findViewById(R.id.ly_level));
    }

    /**
     * 选择优先级，立即刷新页面
     */
    private void setLevel(int level)
    {
        // Dismisses the popup if it exists, so voice commands can call this too.
        if (levelPopup != null)
            levelPopup.dismiss();
        this.priority = level;
        refreshLevel();
    }

    /* 计划时间 */

    /**
     * 初始化时间函数
     */
    private void initTime()
    {
        // Binds the time row and its delete button, then shows the current range.
        timeText = (TextView) findViewById(R.id.textView_time);
        findViewById(R.id.lyTime).setOnClickListener(this);
        findViewById(R.id.pv_timeDel).setOnClickListener(this);
        refreshTimeText();
    }

    /**
     * 打开时间选择对话框
     */
    private void openTimeSet()
    {
        // The tag must stay "timeSetFragment" so restoreState can re-attach the listener.
        ThingTimeSetFragment timeFragment = ThingTimeSetFragment.newInstance(this, timeRange);
        timeFragment.show(getSupportFragmentManager(), "timeSetFragment");
    }

    /**
     * 时间选择后回调
     */
    @Override
    public void onTimeSet(String timeList)
    {
        // An empty value clears the range and the recurrence together, since a recurrence needs a
        // time.
        if (timeList.isEmpty())
        {
            timeText.setText(getString(R.string.startEndTime));
            recurText = "";
            timeRange = "";
            refreshRepeatNote();
        }
        else
            timeRange = timeList;

        refreshTimeText();
    }

    /**
     * Shows each end with its weekday. A range without "~" leaves the label as it was.
     */
    private void refreshTimeText()
    {
        if (timeRange == null || timeRange.isEmpty())
        {
            timeText.setText(getString(R.string.startEndTime));
            findViewById(R.id.pv_timeDel).setVisibility(View.GONE);
        }
        else
        {
            String[] timeArr = timeRange.split("~");
            if (timeArr.length >= 2)
            {
                Calendar sTime = DateTime.parse(timeArr[0]);
                Calendar eTime = DateTime.parse(timeArr[1]);
                timeText.setText(timeArr[0] + Tool.getWeekText(this, sTime, true) + "~" + timeArr[1] + Tool.getWeekText(this, eTime, true));
                findViewById(R.id.pv_timeDel).setVisibility(View.VISIBLE);
            }
        }
    }

    private void clearTime()
    {
        timeRange = "";
        refreshTimeText();
    }

    /* 标签 */

    /**
     * 初始化标签
     */
    private FlowLayout tagFlowLayout;
    /**
     * Entry field for tag names, with autocomplete from tagNames.
     */
    private AutoCompleteTextView tagInput;
    /**
     * Full names of selectable tags used as autocomplete suggestions.
     */
    private List<String> tagNames;

    /**
     * The last two children of tagFlowLayout are not chips and are never removed. Every chip loop
     * stops at getChildCount() - 2, and new chips go in at that index, just before them.
     */
    private void initTags()
    {
        tagFlowLayout = (FlowLayout) findViewById(R.id.flowLayout_tag);
        tagInput = (AutoCompleteTextView) findViewById(R.id.text_tagAdd);
        tagInput.setOnKeyListener(new View.OnKeyListener()
        { // 回车提交标签，如果没新输入，焦点移到备注
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter commits the typed tag, or moves focus to the remark when the field is
                // empty; losing focus also commits, so typed text is not lost.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if (tagInput.getText().toString().trim().isEmpty())
                        webEditor.requestFocus();
                    else
                        commitTagInput();
                    return true;
                }
                return false;
            }
        });
        tagInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                    commitTagInput();
            }
        });
        loadTagChoices();
        tagAdapter = new TagArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, tagNames);
        tagInput.setAdapter(tagAdapter);
        findViewById(R.id.pintView_tag).setOnClickListener(this);
    }

    /**
     * 加载输入提示的标签
     */
    private void loadTagChoices()
    {
        // Walks the tag tree from the root and keeps only tags TagTreeHelper marks as selectable.
        List<Tag> tags = new ArrayList<>();
        new TagSys().loadChildTags(tags, TagSys.getRootTag(), false);
        tagNames = new ArrayList<>();
        for (Tag tag : tags)
        {
            if (TagTreeHelper.isSelectable(tag))
                tagNames.add(tag.getFullName());
        }
    }

    /**
     * 提交输入的标签，如标签不存在，则新增标签
     */
    private void commitTagInput()
    {
        // A name already in tagText only clears the field. An unknown name is created as a root
        // tag and read back so the chip holds the stored id. The matching chip is added or
        // checked, and tagText is rebuilt.
        String tagName = tagInput.getText().toString().trim();
        if (tagName.isEmpty())
            return;
        String str = "&#" + tagName + "&#";
        if (tagText.contains(str))
        {
            tagInput.setText("");
            return;
        }

        Tag tag = TagSys.getTagByName(tagName);

        if (tag == null)
        {
            if (!createTag(tagName))
                return;
            // 重新拉取标签，确保Id是对的
            tag = TagSys.getTagByName(tagName);
        }

        CheckBox syncBox = findTagBox(tag);
        if (syncBox == null)
            tagFlowLayout.addView(createTagBox(tag, true), tagFlowLayout.getChildCount() - 2);
        else
            syncBox.setChecked(true);
        updateTagString();
        tagInput.setText("");
    }

    /**
     * Creates a general tag under parent "0"; any result of 0 or below shows a failure toast and
     * returns false.
     */
    private boolean createTag(String tagName)
    {
        Tag et = new Tag();
        et.setName(tagName, false);
        et.setParentId("0");
        et.setTagType(Tag.TagType.General);
        int result = new TagSys().addTag(et);
        if (result > 0)
            return true;
        else
        {
            showToast(getString(R.string.addTag) + getString(R.string.fail));
            return false;
        }
    }

    /**
     * 选择标签
     */
    private void openTagSelect()
    {
        // The tag must stay "tagSelectFragment"; restoreState and onActivityResult both look it up
        // by that name.
        TagSelectFragment tagSelectFragment = TagSelectFragment.newInstance(this, tagText, TagSelectFragment.SelectRange.GeneralInTimePrority);
        tagSelectFragment.show(getSupportFragmentManager(), "tagSelectFragment");
    }

    /**
     * Replaces the selection wholesale, removes the chips and rebuilds them from the new string.
     */
    @Override
    public void onSelected(String newTagsText)
    {
        tagText = newTagsText;
        int tagChildren = tagFlowLayout.getChildCount();
        // 删除所有标签，只保留最后两个子项
        if (tagChildren > 2)
        {
            for (int i = 0; i < tagChildren - 2; i++)
                tagFlowLayout.removeViewAt(0);
        }
        refreshTagChips();
        updateTagString();
    }

    /**
     * Removes every chip, adds the default tags unchecked, then checks or adds the tags named in
     * tagText. Example: tagText "&#work&#" with default tags work and home gives both chips, with
     * work checked.
     */
    private void refreshTagChips()
    {
        int tagChildren = tagFlowLayout.getChildCount();
        for (int i = 0; i < tagChildren - 2; i++)
            tagFlowLayout.removeViewAt(0);

        List<Tag> maxTags = TagSys.getDefaultTags();
        for (Tag mt : maxTags)
            tagFlowLayout.addView(createTagBox(mt, false), tagFlowLayout.getChildCount() - 2);

        String[] tagNames = tagText.split("&#");

        // Each name is expanded through TagTreeHelper.collectTags, so one stored name can check
        // several chips. A name with no matching tag is dropped.
        for (Tag tag : parseTags(tagNames))
        {
            CheckBox syncBox = findTagBox(tag);
            if (syncBox == null)
                tagFlowLayout.addView(createTagBox(tag, true), tagFlowLayout.getChildCount() - 2);
            else
                syncBox.setChecked(true);
        }
    }

    /**
     * Adds unchecked chips for the caller's extra tags, skipping any that already have a chip.
     */
    private void addExtraTags()
    {
        if (noCheckedTags == null || noCheckedTags.isEmpty())
            return;

        String[] tagNames = noCheckedTags.split("&#");

        List<Tag> tagList = parseTags(tagNames);
        for (Tag tag : tagList)
            if (findTagBox(tag) == null)
                tagFlowLayout.addView(createTagBox(tag, false), tagFlowLayout.getChildCount() - 2);
    }

    /**
     * Resolves each non-empty name and adds everything TagTreeHelper.collectTags returns for it,
     * so the result can hold more tags than names.
     */
    private List<Tag> parseTags(String[] tagNames)
    {
        List<Tag> result = new ArrayList<>();

        for (String tagName : tagNames)
        {
            if (tagName.isEmpty())
                continue;
            Tag tag = TagSys.getTagByName(tagName);
            if (tag == null)
                continue;
            List<Tag> tagList = TagTreeHelper.collectTags(tag);
            result.addAll(tagList);
        }

        return result;
    }

    /**
     * 切换语音匹配到的标签的勾选
     */
    private void addTagFromText(Tag matchTag)
    {
        // A spoken tag toggles an existing chip, so saying it again unchecks it; a tag with no
        // chip is added checked.
        if (matchTag == null)
            return;

        CheckBox syncBox = findTagBox(matchTag);
        if (syncBox == null)
            tagFlowLayout.addView(createTagBox(matchTag, true), tagFlowLayout.getChildCount() - 2);
        else
            syncBox.setChecked(!syncBox.isChecked());
        updateTagString();

        tagInput.setText("");
    }

    /**
     * Every child before the last two is cast to CheckBox, so only chips may be inserted there.
     */
    private CheckBox findTagBox(Tag tag)
    {
        if (tag == null)
            return null;
        int tagChildren = tagFlowLayout.getChildCount();
        for (int i = 0; i < tagChildren - 2; i++)
        {
            CheckBox tagCheck = (CheckBox) tagFlowLayout.getChildAt(i);
            Tag tagText = (Tag) tagCheck.getTag();
            // Boxes are matched by tag id, not by name, so a tag reached both by name and through
            // collectTags still gets only one chip.
            if (tagText.getTagId().equals(tag.getTagId()))
                return tagCheck;
        }

        return null;
    }

    /**
     * Returns null for a null tag. The Tag object is stored as the view tag; findTagBox and
     * updateTagString read it back. Tags whose aider is "often" are drawn grey, and each check
     * change rebuilds tagText.
     */
    private CheckBox createTagBox(Tag tag, boolean checked)
    {
        if (tag == null)
            return null;

        int dps = DensityUtils.dp2px(this, 5);
        CheckBox tagView = new CheckBox(this);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagView.setLayoutParams(layoutParams);
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN)
            tagView.setPadding(DensityUtils.dp2px(this, 30), dps, dps, dps);
        tagView.setText(tag.getName());
        tagView.setTag(tag);
        if (tag.getAider().equals("often"))
            tagView.setTextColor(Color.GRAY);
        tagView.setChecked(checked);
        tagView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                updateTagString();
            }
        });

        return tagView;
    }

    /**
     * Rebuilds tagText from the checked chips in layout order. With nothing checked it is "&#",
     * which fillThingFields turns into an empty tag list.
     */
    private void updateTagString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("&#");
        int tagChildren = tagFlowLayout.getChildCount();
        for (int i = 0; i < tagChildren - 2; i++)
        {
            CheckBox tagCheck = (CheckBox) tagFlowLayout.getChildAt(i);
            if (tagCheck.isChecked())
                sb.append(((Tag) tagCheck.getTag()).getFullName()).append("&#");
        }
        tagText = sb.toString();
    }

    /*----------------------------------------toolbar加图片命令----------------------------------------*/

    private static final int REQUEST_PICK_IMAGE = 0;
    /**
     * Marks annex images in remark HTML; annexHtml writes the same value as a literal.
     */
    private static final String ANNEX_TAG = "attAnnex";

    /**
     * bodyLayout's height at first layout is the reference for isKeyboardVisible.
     */
    private LinearLayout bodyLayout;
    private LinearLayout charSetLayout;
    private LinearLayout imgToolLayout;

    private WebEditView webEditor;
    private RelativeLayout bottomLayout;
    private EditText titleEdit;
    private CheckBox goalCheck;
    /**
     * Grey HTML shown when the remark is empty; getRemarkHtml turns it back into "", so it is
     * never saved.
     */
    private String remarkPlaceholder = "";

    /**
     * Selects the loader in loadByDoType and the ThingSys call in saveThing.
     */
    public enum DoType
    {add, addChild, addBelow, addAbove, merge, edit}

    /**
     * Set by showRemarkEditor so the next global layout measures the keyboard height.
     */
    private boolean keyboardPending = false;
    /**
     * Allows bodyHeight to be measured once, on the first global layout.
     */
    private boolean firstLayoutPending = true;
    private int bodyHeight;
    /**
     * Follows the editor's undo state, so handleBack asks about unsaved changes only while
     * something can be undone.
     */
    private boolean remarkChanged = false;
    private LinearLayout remarkToolLayout;
    private RelativeLayout bottomToolLayout;
    private PrintView undoButton;
    private PrintView redoButton;
    private PrintView actionButton;
    private PrintView toolButton;
    /**
     * Camera output target; kept through recreation under "remarkImgUrl".
     */
    private Uri photoUri;
    private Toast toast;
    /**
     * URL of the image being redrawn; null means the paint editor makes a new picture.
     */
    private String pendingImagePath;
    private View charSetReturn;
    private PopupWindow toolPopup;
    private Speech speech;
    private boolean remarkEditing; // 编辑备注状态
    private ScrollView mainScroll;
    /**
     * Touch-down position used by the remark's touch listener to tell a tap from a drag.
     */
    float touchDownX = 0;
    float touchDownY = 0;

    /**
     * Must run after loadByDoType and restoreState: it ends with setRemarkHtml(remark), which
     * shows the loaded or restored remark.
     */
    private void initRemark()
    {
        this.remarkPlaceholder = "<span style='color:#999'>" + getString(R.string.addRemark) + "</span>";
        webEditor = (WebEditView) findViewById(R.id.webView);
        bodyLayout = (LinearLayout) findViewById(R.id.ly_body);
        charSetLayout = (LinearLayout) findViewById(R.id.ly_charSet);
        imgToolLayout = (LinearLayout) findViewById(R.id.ly_img);
        bottomToolLayout = (RelativeLayout) findViewById(R.id.fy_bottool);
        remarkToolLayout = (LinearLayout) findViewById(R.id.ly_remarkTool);
        webEditor.setPadding(2, 15, 2, 15);
        webEditor.setEditorFontSize(16);
        webEditor.setFocusableInTouchMode(true);
        webEditor.setFocusable(true);
        watchRemarkTouch();
        watchKeyboardLayout();
        bindToolbar();
        setRemarkHtml(remark);
    }

    private void bindToolbar()
    {
        // Every toolbar button is routed to onClick; undo and redo start grey until onUndoChanged
        // reports history.
        findViewById(R.id.btn_save).setOnClickListener(this);
        undoButton = (PrintView) findViewById(R.id.btn_undo);
        undoButton.setOnClickListener(this);
        redoButton = (PrintView) findViewById(R.id.btn_do);
        redoButton.setOnClickListener(this);
        undoButton.setIconColorRes(R.color.textColorGary);
        redoButton.setIconColorRes(R.color.textColorGary);

        actionButton = (PrintView) findViewById(R.id.btn_a);
        charSetReturn = findViewById(R.id.txt_CharSetReturn);
        actionButton.setOnClickListener(this);

        // Insert
        findViewById(R.id.btn_img).setOnClickListener(this);

        // Insert > List
        findViewById(R.id.btn_list_dia).setOnClickListener(this);
        findViewById(R.id.btn_list_num).setOnClickListener(this);

        // Insert > Align / Indent
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.btn_center).setOnClickListener(this);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_addleft).setOnClickListener(this);
        findViewById(R.id.btn_addright).setOnClickListener(this);

        findViewById(R.id.btn_hr).setOnClickListener(this);
        findViewById(R.id.btn_time).setOnClickListener(this);
        findViewById(R.id.btn_blockquote).setOnClickListener(this);
        findViewById(R.id.btn_todo).setOnClickListener(this);

        // Insert > Image
        findViewById(R.id.ly_selectImg).setOnClickListener(this);
        findViewById(R.id.ly_selectPhoth).setOnClickListener(this);
        findViewById(R.id.ly_selectDraw).setOnClickListener(this);

        // Format
        findViewById(R.id.btn_b).setOnClickListener(this);
        findViewById(R.id.btn_i).setOnClickListener(this);
        findViewById(R.id.btn_u).setOnClickListener(this);
        findViewById(R.id.btn_s).setOnClickListener(this);
        findViewById(R.id.btn_sup).setOnClickListener(this);
        findViewById(R.id.btn_sub).setOnClickListener(this);
        findViewById(R.id.btn_format_clear).setOnClickListener(this);

        // Format > Font Color
        findViewById(R.id.btn_fontcolor2).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor1).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor3).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor4).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor5).setOnClickListener(this);

        findViewById(R.id.btn_fontbg1).setOnClickListener(this);
        findViewById(R.id.btn_fontbg2).setOnClickListener(this);
        findViewById(R.id.btn_fontbg3).setOnClickListener(this);
        findViewById(R.id.btn_fontbg4).setOnClickListener(this);
        findViewById(R.id.btn_fontbg_clear).setOnClickListener(this);

        // Format > Font Size
        findViewById(R.id.tv_fontsize1).setOnClickListener(this);
        findViewById(R.id.tv_fontsize2).setOnClickListener(this);
        findViewById(R.id.tv_fontsize3).setOnClickListener(this);
        findViewById(R.id.tv_fontsize4).setOnClickListener(this);
        findViewById(R.id.tv_fontsize5).setOnClickListener(this);
        findViewById(R.id.tv_fontsize6).setOnClickListener(this);
        findViewById(R.id.tv_fontsize7).setOnClickListener(this);

        // Format > Headings
        findViewById(R.id.tv_h1).setOnClickListener(this);
        findViewById(R.id.tv_h2).setOnClickListener(this);
        findViewById(R.id.tv_h3).setOnClickListener(this);
        findViewById(R.id.tv_h4).setOnClickListener(this);
        findViewById(R.id.tv_h5).setOnClickListener(this);
        findViewById(R.id.tv_h6).setOnClickListener(this);
    }

    /**
     * An empty remark is replaced by the grey placeholder so the area is visible.
     */
    private void setRemarkHtml(String html)
    {
        html = html.trim();
        if (html.isEmpty())
            html = remarkPlaceholder;

        webEditor.setHtml(html);
    }

    /**
     * Reads the HTML back from the editor and maps the placeholder or blank content to "".
     */
    private String getRemarkHtml()
    {
        String remark = webEditor.getHtml();
        remark = remark.trim();
        if (remark.isEmpty() || remark.equals(remarkPlaceholder))
            return "";
        return remark;
    }

    /**
     * 监听备注的触摸、焦点、布局、格式和撤销状态
     */
    private void watchRemarkTouch()
    {
        // Returning false leaves the touch to the WebView.
        webEditor.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        final float moveX = event.getX();
                        final float moveY = event.getY();
                        // Movement under 50 px on both axes counts as a tap. After 800 ms, if the
                        // remark toolbar is showing, the view scrolls by the tap's distance below
                        // the toolbar top, minus how far the WebView moved, plus 150.
                        if (Math.abs(touchDownY - moveY) < 50 && Math.abs(touchDownX - moveX) < 50)
                        {
                            final int yPx = (int) event.getRawY();
                            final int[] webViewLocation = new int[2];
                            webEditor.getLocationOnScreen(webViewLocation);
                            final int webViewTop = webViewLocation[1];
                            // 等待键盘弹出后，把点击位置滚动到工具栏上方
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (remarkToolLayout == null || webEditor == null)
                                        return;
                                    int[] remarkToolLyLocation = new int[2];
                                    if (remarkToolLayout.getVisibility() == View.VISIBLE)
                                    {
                                        remarkToolLayout.getLocationOnScreen(remarkToolLyLocation);
                                        int[] webViewLocation = new int[2];
                                        webEditor.getLocationOnScreen(webViewLocation);
                                        int newY = yPx - remarkToolLyLocation[1];

                                        if (newY > 0)
                                        {
                                            // Example: tap at 1500, toolbar top 1200, WebView top
                                            // moved from 400 to 380: 300 - 20 = 280, so the scroll
                                            // is 430 px.
                                            newY = newY - (webViewTop - webViewLocation[1]);
                                            mainScroll.scrollBy(0, newY + 150);
                                        }
                                    }
                                }
                            }, 800);
                        }
                        webEditor.performClick();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        webEditor.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                // Losing focus closes the remark toolbar and restores the placeholder if the
                // remark is empty.
                if (!hasFocus)
                    hideRemarkEditor();
            }
        });

        webEditor.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // A layout change while editing puts the scroll area back to its weighted height.
                if (remarkEditing)
                    collapseEditor();
            }
        });

        webEditor.setOnDecorationChangeListener(new WebEditView.DecorationChangeListener()
        {
            @Override
            public void onDecorationChanged(String text, List<WebEditView.TextType> types)
            {
                ((PrintView) findViewById(R.id.btn_b)).setIconColorRes(types.contains(WebEditView.TextType.BOLD) ? R.color.penNow : R.color.webButton);

                ((PrintView) findViewById(R.id.btn_i)).setIconColorRes(types.contains(WebEditView.TextType.ITALIC) ? R.color.penNow : R.color.webButton);

                ((PrintView) findViewById(R.id.btn_u)).setIconColorRes(types.contains(WebEditView.TextType.UNDERLINE) ? R.color.penNow : R.color.webButton);

                ((PrintView) findViewById(R.id.btn_s)).setIconColorRes(types.contains(WebEditView.TextType.STRIKETHROUGH) ? R.color.penNow : R.color.webButton);

                ((PrintView) findViewById(R.id.btn_sub)).setIconColorRes(types.contains(WebEditView.TextType.SUBSCRIPT) ? R.color.penNow : R.color.webButton);

                ((PrintView) findViewById(R.id.btn_sup)).setIconColorRes(types.contains(WebEditView.TextType.SUPERSCRIPT) ? R.color.penNow : R.color.webButton);

                // Style buttons are highlighted for active styles, then the font size, text color
                // and background indicators are synced with the cursor.
                updateFontSizeButtons();
                updateForeColor();
                updateBackColor();
            }
        });
        webEditor.setOnBodyClickListener(new WebEditView.BodyClickListener()
        {
            @Override
            public void onBodyClick(final String url, final String content, final AnnexUtil.AnnexType type)
            {
                // The click is handled on the UI thread: images open the image menu, links ask
                // before opening, other clicks start remark editing.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        switch (type)
                        {
                            case Image:
                                onImageClicked(url, type);
                                break;
                            case Link:
                                openLinkDialog(url, content);
                                break;
                            default:
                                showRemarkEditor();
                                break;
                        }
                    }
                });
            }
        });
        webEditor.setOnUndoChangeListener(new WebEditView.UndoChangeListener()
        {
            @Override
            public void onUndoChanged(boolean canUndo, boolean canDo)
            {
                // remarkChanged follows the undo state, so undoing every edit also ends the exit
                // prompt.
                remarkChanged = canUndo;
                undoButton.setIconColorRes(canUndo ? R.color.white : R.color.textColorGary);
                redoButton.setIconColorRes(canDo ? R.color.white : R.color.textColorGary);
            }
        });
    }

    /**
     * Set when a voice result arrives; cleared after the record is renamed on save and when an
     * existing thing is loaded.
     */
    private boolean speechSaved = false;
    /**
     * Created with the activity on the main thread. The Timer in saveThing runs on its own thread
     * and sends what == 1 here to show the save button again.
     */
    Handler uiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
                findViewById(R.id.fab_save).setVisibility(View.VISIBLE);
            super.handleMessage(msg);
        }
    };

    /**
     * Compares the tags of the first seven children of ly_fontsize with the editor's font size
     * string and colors the match red.
     */
    private void updateFontSizeButtons()
    {
        String fontSize = webEditor.getFontSize();
        final ViewGroup group = (ViewGroup) findViewById(R.id.ly_fontsize);
        for (int i = 0; i < 7; i++)
        {
            TextView v = (TextView) group.getChildAt(i);
            String size = v.getTag().toString();
            if (size.equals(fontSize))
            {
                v.setTextColor(Color.RED);
            }
            else
            {
                v.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * The editor's color string must be a format Color.parseColor accepts, such as "#RRGGBB"; any
     * other value throws IllegalArgumentException.
     */
    private void updateForeColor()
    {
        ((TextView) findViewById(R.id.txt_forecolor)).setTextColor(Color.parseColor(webEditor.getForeColor()));
    }

    private void updateBackColor()
    {
        findViewById(R.id.txt_backcolor).setBackgroundColor(Color.parseColor(webEditor.getBackColor()));
    }

    /**
     * Stops speech, which writes to the title. It marks the keyboard for measuring, swaps the
     * bottom bar for the remark toolbar and blanks the placeholder so typing starts empty.
     */
    private void showRemarkEditor()
    {
        keyboardPending = true;
        remarkEditing = true;
        stopSpeech();
        remarkToolLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        if (this.getRemarkHtml().isEmpty())
            webEditor.setHtml("");
    }


    /**
     * Reverses showRemarkEditor and puts the placeholder back if nothing was written.
     */
    private void hideRemarkEditor()
    {
        remarkToolLayout.setVisibility(View.GONE);
        bottomToolLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
        this.collapseEditor();
        if (this.getRemarkHtml().isEmpty())
            this.setRemarkHtml("");
    }

    /**
     * The keyboard height is the screen height minus the bottom of the remark toolbar. Over 100 px
     * counts as open, and the tool panel gets that height so it fits the keyboard's space.
     * Example: 1920 - 1100 = 820 px.
     */
    private void watchKeyboardLayout()
    {
        remarkToolLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        if (keyboardPending)
                        {
                            Rect r = new Rect();
                            remarkToolLayout.getGlobalVisibleRect(r);
                            int screenHeight = getResources().getDisplayMetrics().heightPixels;
                            int keyboardHeight = screenHeight - r.bottom;
                            if (keyboardHeight > 100)
                            {
                                keyboardPending = false;
                                // Removing the listener ends both measurements, so the keyboard
                                // height is taken once per screen.
                                remarkToolLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                bottomToolLayout.getLayoutParams().height = keyboardHeight;
                                bottomToolLayout.requestLayout();
                            }
                        }

                        if (firstLayoutPending)
                        {
                            firstLayoutPending = false;
                            Rect r = new Rect();
                            bodyLayout.getGlobalVisibleRect(r);
                            bodyHeight = r.height();
                        }
                    }
                }
        );
    }

    /**
     * 固定滚动区域当前高度
     */
    private void resetBottomHeight()
    {
        // Pins the scroll area to its current pixel height with weight 0, so the panel that
        // replaces the keyboard does not resize it; collapseEditor restores weight 1.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainScroll.getLayoutParams();
        params.height = mainScroll.getHeight();
        params.weight = 0;
        try
        {
            mainScroll.requestLayout();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Hides every tool panel, resets the format button and returns the scroll area to height 0
     * with weight 1 so it fills the free space.
     */
    private void collapseEditor()
    {
        actionButton.setIconTextRes(R.string.ico_a);
        actionButton.setIconColorRes(R.color.white);
        charSetReturn.setVisibility(View.GONE);
        bottomToolLayout.setVisibility(View.GONE);
        charSetLayout.setVisibility(View.GONE);
        imgToolLayout.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainScroll.getLayoutParams();
        params.height = 0;
        params.weight = 1;
        try
        {
            mainScroll.requestLayout();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private boolean isKeyboardVisible()
    {
        // Returns true when the body is within 10 px of the height recorded at first layout.
        return Math.abs(bodyHeight - bodyLayout.getHeight()) < 10;
    }

    private void hideKeyboard()
    {
        // Clearing remarkEditing stops layout changes from collapsing the editor while the
        // keyboard closes.
        this.remarkEditing = false;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder token = webEditor.getWindowToken();
        if (imm == null || token == null)
            return;
        imm.hideSoftInputFromWindow(token, 0);
    }

    private void showKeyboard()
    {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(webEditor, 2);
    }

    /**
     * 是否打开按钮工具箱，打开时收起键盘，关闭恢复
     *
     * @param open
     */
    private void toggleToolPanel(boolean open)
    {
        // Opening shows the image tools, pinning the scroll height first when isKeyboardVisible is
        // false. Closing collapses everything. The keyboard is hidden and the format button reset
        // in both cases.
        if (open)
        {
            if (!isKeyboardVisible())
                resetBottomHeight();
            bottomToolLayout.setVisibility(View.VISIBLE);
            charSetLayout.setVisibility(View.GONE);
            imgToolLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            this.collapseEditor();
            bottomToolLayout.setVisibility(View.GONE);
            imgToolLayout.setVisibility(View.GONE);
        }
        this.hideKeyboard();

        actionButton.setIconTextRes(R.string.ico_a);
        actionButton.setIconColorRes(R.color.white);
        charSetReturn.setVisibility(View.GONE);
    }

    /**
     * Opening the format panel hides the keyboard and turns the button into a keyboard icon.
     * Closing shows the keyboard and 1200 ms later returns the scroll area to weight 1.
     */
    private void toggleCharSet()
    {
        if (charSetLayout.getVisibility() == View.GONE)
        {
            if (!isKeyboardVisible())
                resetBottomHeight();
            bottomToolLayout.setVisibility(View.VISIBLE);
            imgToolLayout.setVisibility(View.GONE);
            charSetLayout.setVisibility(View.VISIBLE);

            actionButton.setIconTextRes(R.string.ico_keyboard);
            actionButton.setIconColorRes(R.color.level4);
            charSetReturn.setVisibility(View.VISIBLE);
            this.hideKeyboard();
        }
        else
        {
            bottomToolLayout.setVisibility(View.GONE);
            charSetLayout.setVisibility(View.GONE);

            actionButton.setIconTextRes(R.string.ico_a);
            actionButton.setIconColorRes(R.color.white);
            charSetReturn.setVisibility(View.GONE);
            this.showKeyboard();
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    ThingEditActivity.this.collapseEditor();
                }
            }, 1200);
        }
    }

    /**
     * Discarding finishes at once; saving calls saveThing(true), which closes the screen only if
     * the save succeeds.
     */
    private void confirmExit()
    {
        if (!remarkChanged)
        {
            finish();
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.remarkChangeMsg))
                .setNegativeButton(getString(R.string.noSubmit), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                }).setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                saveThing(true);
            }
        }).show();
    }

    /**
     * Puts the cursor at the end of the title and keeps the keyboard hidden.
     */
    private void focusTitle()
    {
        titleEdit.requestFocus();
        titleEdit.setSelection(titleEdit.length());
        setAdjustResize();
    }

    /**
     * Remembers the clicked image so a later redraw from the menu overwrites it.
     */
    private void onImageClicked(final String url, final AnnexUtil.AnnexType type)
    {
        pendingImagePath = url;
        switch (type)
        {
            case Image:
                showImageMenu(url);
                break;
            default:
                break;
        }
    }

    private void showImageMenu(final String imgUrl)
    {
        String[] menu = new String[]{getString(R.string.lookImage),
                getString(R.string.delImage),
                getString(R.string.draw),
                getString(R.string.share)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Item order must match the menu array: view, delete, draw, share.
        builder.setItems(menu, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                switch (which)
                {
                    case 0:
                        viewImage(imgUrl);
                        break;
                    case 1:
                        webEditor.deleteImage();
                        break;
                    case 2:
                        openPaintEditor(imgUrl);
                        break;
                    case 3:
                        shareImage(imgUrl);
                        break;
                    default:
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The dialog window is set to 600 px wide after show.
        params.width = 600;
        dialog.getWindow().setAttributes(params);
    }

    private void openLinkDialog(final String url, final String text)
    {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.openLink) + "\n\n" + text)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                try
                {
                    // Opens the link with ACTION_VIEW; failures, such as no app to handle it, are
                    // only printed.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).show();
    }

    private void shareImage(String imageUrl)
    {
        Uri imageUri = Uri.parse(imageUrl);
        File imageFile = new File(imageUri.getPath());
        if (imageFile.exists())
        {
            Intent share = new Intent();
            if (Build.VERSION.SDK_INT >= 24)
            {
                imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileProvider", imageFile);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else
                imageUri = Uri.fromFile(imageFile);
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            share.setType("image/*");
            startActivity(Intent.createChooser(share, getString(R.string.shareImg)));
        }
    }

    /**
     * Opens the image in a viewer, using a FileProvider URI from API 24 and a plain file URI
     * before that.
     */
    private void viewImage(String imageUrl)
    {
        Uri imageUri = Uri.parse(imageUrl);
        File imageFile = new File(imageUri.getPath());
        Uri mUri;
        Intent i = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24)
        {
            mUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileProvider", imageFile);
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else
        {
            mUri = Uri.fromFile(imageFile);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        i.setDataAndType(mUri, "image/*");
        startActivity(i);
    }

    /**
     * Camera result code; together with REQUEST_PICK_IMAGE it must differ from the other request
     * codes checked in onActivityResult.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 1;

    /**
     * 插入图片文件
     */
    private void pickImage()
    {
        // Closes the tool panel and checks the annex limit and read permission, then opens the
        // picker for up to nine images, with capture through the app's FileProvider authority.
        toggleToolPanel(false);

        if (Tool.checkAnnexLimit(this, getSupportFragmentManager()))
            return;
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            EasyPermissions.requestPermissions(this, getString(R.string.readFileLimitMsg), REQUEST_READ_FILE, permissions);
            return;
        }

        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(true)
                .capture(true)
                .theme(R.style.Matisse_Dracula)
                .addFilter(new ImageSizeFilter(320, 320, 5242880))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .maxSelectable(9)
                // 表示增加拍照功能
                .captureStrategy(new CaptureStrategy(true, "com.dranozo.android.phone.fileProvider"))
                .forResult(REQUEST_PICK_IMAGE);
    }

    /**
     * Each picked file is checked for existence and size. Files whose getFileSize exceeds 51200
     * get a toast and are skipped. The rest are imported and inserted in order, and a failed
     * import stops the remaining files.
     */
    private void handlePickedImages(Intent data)
    {
        if (data == null)
            return;
        List<String> paths = Matisse.obtainPathResult(data);
        if (paths == null || paths.size() < 1)
            return;

        AnnexUtil annexUtil = new AnnexUtil();
        Uri pimgUri;
        for (String imgPath : paths)
        {
            File src = new File(imgPath);
            if (!src.exists())
                continue;

            if (annexUtil.getFileSize(src) > 51200L)
            {
                Toast.makeText(this, getString(R.string.annexMaxSize), Toast.LENGTH_LONG).show();
            }
            else
            {
                pimgUri = annexUtil.importUri(this, Uri.fromFile(src));
                if (pimgUri != null)
                    insertImageUri(pimgUri);
                else
                    return;
            }
        }
    }

    /**
     * 插入图片
     */
    private void insertImageUri(Uri uri)
    {
        // Resolves the imported Uri to a path and inserts it at the cursor; webEditor is looked up
        // again if it has been nulled. Errors show a toast with the message.
        if (uri == null)
            return;
        try
        {
            String fileUrl = new AnnexUtil().getFilePath(this, uri);
            if (fileUrl == null)
                return;
            if (webEditor == null)
                webEditor = (WebEditView) findViewById(R.id.webView);

            this.webEditor.insertImage("file:///" + fileUrl, "");
        }
        catch (Exception e)
        {
            Toast.makeText(this, "file error:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 插入拍照得到的图片
     */
    private void insertCapturedImage()
    {
        // With the remark focused, the photo goes in at the cursor. Otherwise it is appended to
        // the end of the remark after a <br/>, with the placeholder counted as empty. The editor
        // is reloaded and the title focused.
        if (photoUri == null)
            return;

        View focusedView = this.getCurrentFocus();
        if (focusedView != null && focusedView.getId() == R.id.webView)
            insertImageUri(photoUri);
        else
        {
            remark = webEditor.getHtml();
            String fileUrl = new AnnexUtil().getFilePath(ThingEditActivity.this, photoUri);
            String imgHtml = "<img tag='" + ANNEX_TAG + "' src='file:///" + fileUrl + "?t=" + Math.random() + "' class='img-responsive' alt='' /><br/>";
            // Example: remark "<p>x</p>" becomes "<p>x</p><br/><img .../><br/>"; a
            // placeholder-only remark becomes just the img tag.
            remark = (remark.equals(remarkPlaceholder) ? "" : remark + "<br/>") + imgHtml;
            setRemarkHtml(remark);
            focusTitle();
        }
    }

    /**
     * Below Android N the camera writes to a file URI. From N a MediaStore row with that path
     * supplies a content URI. photoUri keeps the target for the result.
     */
    private void launchCamera()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(AnnexUtil.newAnnexPath(this, "jpg"));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            photoUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }
        else
        {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }
        startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
    }

    /**
     * EasyPermissions calls this method again once the REQUEST_CAMERA request is granted.
     */
    @AfterPermissionGranted(REQUEST_CAMERA)
    public void photoAndCheckPermiss()
    {
        // Closes the tool panel and checks the annex limit before asking for camera permission.
        toggleToolPanel(false);
        if (Tool.checkAnnexLimit(this, getSupportFragmentManager()))
            return;

        if (EasyPermissions.hasPermissions(this, CAMERA_PERMISSIONS))
        {
            launchCamera();
        }
        else
        {
            EasyPermissions.requestPermissions(this, getString(R.string.cameraLimitMsg), REQUEST_CAMERA, CAMERA_PERMISSIONS);
        }

    }

    /**
     * Passing null starts a new drawing and clears pendingImagePath; an image URL keeps the path
     * set by onImageClicked so the result overwrites that file.
     */
    private void openPaintEditor(String currentImage)
    {
        toggleToolPanel(false);

        if (Tool.checkAnnexLimit(this, getSupportFragmentManager()))
            return;

        if (currentImage == null)
            pendingImagePath = null;

        PaintViewFragment paintViewFragment = PaintViewFragment.newInstance(currentImage);
        paintViewFragment.setListener(this);
        paintViewFragment.show(getSupportFragmentManager(), "paintFragment");
    }

    /**
     * Redrawing an existing image overwrites its file and refreshes it in the editor. A new
     * drawing is saved to a fresh annex path and inserted. The pending path is cleared either way.
     */
    @Override
    public void onSave(Bitmap bitmap)
    {
        if (bitmap == null)
            return;
        boolean update = pendingImagePath != null;
        Uri imgUrl = AnnexUtil.saveBitmap(this, bitmap, update ? Uri.parse(pendingImagePath).getPath() : AnnexUtil.newAnnexPath(this, "jpg"));
        if (update)
        {
            webEditor.refreshImage(pendingImagePath);
        }
        else
        {
            insertImageUri(imgUrl);
        }
        pendingImagePath = null;
    }

    /**
     * Colors the repeat icon and shows the rule text from RecurRule; a rule that fails to parse
     * hides the note.
     */
    private void refreshRepeatNote()
    {
        boolean hasRepeat = !recurText.isEmpty();
        ((PrintView) findViewById(R.id.pintView_repeat))
                .setIconColorRes(hasRepeat ? R.color.blue : R.color.textColor);
        TextView noteView = (TextView) findViewById(R.id.tv_recurNote);
        noteView.setVisibility(hasRepeat ? View.VISIBLE : View.GONE);
        findViewById(R.id.lyRecuNote).setVisibility(hasRepeat ? View.VISIBLE : View.GONE);

        if (hasRepeat)
        {
            // With a recurrence set, goal marking is hidden and unchecked. The only case left
            // alone is editing one occurrence of a recurring thing.
            if (doType == DoType.add || doType == DoType.addChild || doType == DoType.addAbove
                    || doType == DoType.addBelow || doRange != Thing.DoRange.One
                    || editingThing.getRecurType() == Thing.ThingRecurType.NoRecur)
            {
                goalCheck.setVisibility(View.GONE);
                goalCheck.setChecked(false);
            }

            // One occurrence of a recurring thing cannot drop its rule, so the delete button is
            // hidden.
            if (doType == DoType.edit && editingThing.getRecurType() != Thing.ThingRecurType.NoRecur && doRange == Thing.DoRange.One)
                findViewById(R.id.pv_recuDel).setVisibility(View.GONE);

            try
            {
                RecurRule rule = new RecurRule(recurText);
                noteView.setText(getString(R.string.recur) + ":"
                        + new DateFormatUtils().getRecurNote(this, rule, true));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                noteView.setVisibility(View.GONE);
            }
        }
        else
            goalCheck.setVisibility(View.VISIBLE);

    }

    /**
     * 选择重复
     */
    private void openRepeatSet()
    {
        // A single occurrence of a recurring thing cannot change its rule. With no time set, today
        // from 9 o'clock is filled in, because the picker needs a start date.
        if (doType == DoType.edit && editingThing.getRecurType() != Thing.ThingRecurType.NoRecur && doRange == Thing.DoRange.One)
        {
            showToast(getString(R.string.recurOneNotEditRepeat));
            return;
        }

        if (timeRange.trim().isEmpty())
        {
            Calendar[] times = new DateFormatUtils().parseTimeRange("0d~0d");
            times[0].set(Calendar.HOUR_OF_DAY, 9);
            timeRange = DateTime.toText(times[0]) + "~" + DateTime.toText(times[1]);
            refreshTimeText();
        }

        // The tag must stay "recurSetFragment" so restoreState can re-attach the listener.
        RecurSetFragment recurSetFragment = RecurSetFragment.newInstance(this, DateTime.parse(timeRange.split("~")[0]), recurText);
        recurSetFragment.show(getSupportFragmentManager(), "recurSetFragment");
    }

    @Override
    public void onRepeatSet(String recur)
    {
        // Stores the rule string, where "" means none, and redraws the note and goal visibility.
        this.recurText = recur;
        refreshRepeatNote();
    }

    /* 完成/回收 */

    private void showThingToolPopup()
    {
        // Built once and cached. For range All the finish and delete buttons are hidden. The info
        // text shows status, finish time, creation time and last change.
        if (editingThing == null)
            return;

        if (toolPopup == null)
        {
            toolPopup = Tool.createPopupWindow(this, R.layout.thing_edit_tool);
            View view = toolPopup.getContentView();
            TextView finishButton = (TextView) (view.findViewById(R.id.btn_finish));
            if (doRange == Thing.DoRange.All)
            {
                finishButton.setVisibility(View.GONE);
                view.findViewById(R.id.btn_del).setVisibility(View.GONE);
            }
            else
            {
                finishButton.setOnClickListener(this);
                finishButton.setText(getString(editingThing.getStatus() == Thing.ThingStatus.Todo ? R.string.finish : R.string.cancelFinish));
                view.findViewById(R.id.btn_del).setOnClickListener(this);
            }

            if (editingThing.hasSpeech())
            {
                TextView spButton = (TextView) (view.findViewById(R.id.btn_delSpeech));
                spButton.setVisibility(View.VISIBLE);
                spButton.setOnClickListener(this);
            }

            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.status) + ": " + getString(editingThing.getStatus() == Thing.ThingStatus.Todo ? R.string.todo : R.string.completed)).append("\r\n");
            Calendar finishTime = editingThing.getDtFinish();
            if (finishTime != null)
                sb.append(getString(R.string.finishTime) + ": " + DateTime.toText(finishTime)).append("\r\n");
            sb.append(getString(R.string.createTime) + ": " + DateTime.toText(editingThing.getCreateTime())).append("\r\n");
            sb.append(getString(R.string.updateTime) + ": " + DateTime.toText(editingThing.getLastModify()));
            ((TextView) view.findViewById(R.id.tv_info)).setText(sb);
        }
        toolPopup.showAsDropDown(findViewById(R.id.pintView_tool));
    }

    /**
     * 回收事件
     */
    private void recycleThing()
    {
        // Asks first when the thing has children. For a recurring thing RecurRangeDialog chooses
        // the scope, held in a local that shadows the field. The thing is moved to the recycle bin
        // and the screen closes.
        if (toolPopup != null)
            toolPopup.dismiss();
        if (editingThing == null)
            return;
        int childCount = ThingSys.getChildCount(editingThing.getThingId(), editingThing.getRecurId(), Thing.ThingStatus.All);
        if (childCount > 0 && !ConfirmDialogUtil.confirm(this, "", getString(R.string.hasChildsToRecy, editingThing.getTitle(), String.valueOf(childCount))))
            return;

        Thing.DoRange doRange = Thing.DoRange.One;
        if (editingThing.getRecurType() != Thing.ThingRecurType.NoRecur)
            doRange = RecurRangeDialog.selectDoRange(this, editingThing.getTitle(), false);

        List<Thing> list = new ArrayList<>();
        list.add(editingThing);
        new ThingSys().toRecycle(list, doRange);
        Toast.makeText(this, getString(R.string.toRecycle), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * 完成事件
     */
    private void finishThing()
    {
        // Toggles completion: a to-do is completed, asking first if it has open children, and a
        // completed thing is reopened. The screen then closes.
        if (toolPopup != null)
            toolPopup.dismiss();
        if (editingThing == null)
            return;
        boolean isFinish = editingThing.getStatus() == Thing.ThingStatus.Todo;
        if (isFinish)
        {
            int childCount = ThingSys.getChildCount(editingThing.getThingId(), editingThing.getRecurId(), Thing.ThingStatus.Todo);
            if (childCount > 0 && !ConfirmDialogUtil.confirm(this, "", getString(R.string.hasChildsComplete, editingThing.getTitle(), String.valueOf(childCount))))
                return;
        }

        List<Thing> list = new ArrayList<>();
        list.add(editingThing);
        new ThingSys().setCompleted(list, isFinish);
        Toast.makeText(this, getString(R.string.saveSucceed), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Deletes the voice record, clears hasSpeech and stores the thing's flag. The popup is dropped
     * so it is rebuilt without the delete-speech button.
     */
    private void deleteSpeech()
    {
        if (toolPopup != null)
        {
            toolPopup.dismiss();
        }

        if (editingThing == null)
            return;

        if (!editingThing.hasSpeech())
            return;

        if (!Speech.deleteRecord(editingThing.getThingId()))
            return;

        toolPopup = null;
        editingThing.setHasSpeech(false);
        new ThingSys().setFlag(editingThing.getThingId(), editingThing.getFlag());
        Toast.makeText(this, getString(R.string.deleted), Toast.LENGTH_SHORT).show();
    }

    /**
     * Steps: limit check for new items, title cleanup, pending tag commit, building the Thing from
     * the fields, then the ThingSys call for the mode. Example: "buy milk," is saved as "buy
     * milk".
     */
    private boolean saveThing(boolean noFinish)
    {
        if (this.doType != DoType.edit && Tool.checkThingsLimit(this, this.getSupportFragmentManager()))
            return false;
        String titleText = titleEdit.getText().toString().trim();
        if (titleText.endsWith(",") || titleText.endsWith("，"))
            titleText = titleText.substring(0, titleText.length() - 1);
        // An empty title hides the save button for 3 seconds; the Timer thread brings it back
        // through uiHandler. The toast appears only when noFinish is true.
        if (titleText.isEmpty())
        {
            findViewById(R.id.fab_save).setVisibility(View.GONE);
            titleEdit.requestFocus();
            if (noFinish)
                showToast(getString(R.string.pleaseWrite) + " " + getString(R.string.thingOrThink));
            final Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    Message message = new Message();
                    message.what = 1;
                    uiHandler.sendMessage(message);
                    timer.cancel();
                }
            }, 3000);
            return false;
        }

        if (tagInput.hasFocus())
        {
            commitTagInput();
        }

        // Remembered so continuous mode can restart recognition after a successful save.
        boolean restartSpeech = this.speechActive;
        stopSpeech();
        findViewById(R.id.fab_save).setVisibility(View.GONE);
        findViewById(R.id.fab_voice).setVisibility(View.GONE);

        Thing thing = new Thing();
        thing.setTitle(titleText);
        thing.setPriority(priority);
        remark = getRemarkHtml();
        thing.setRemark(remark);
        thing.setRecurRuleStr(recurText);
        thing.setIsOutline(goalCheck.isChecked());

        fillThingFields(thing);

        if (speechSaved)
        {
            thing.setHasSpeech(true);
        }
        // A link or image always counts as a remark. Otherwise the text without tags must be
        // longer than 2 characters: "<p>ok</p>" gives "ok" and counts as no remark.
        boolean hasRemark = true;
        String strRemark = remark.toLowerCase();
        if (strRemark.contains("<a ") || strRemark.contains("<img "))
            hasRemark = true;
        else
        {
            Tool tool = new Tool();
            String ptxt = tool.stripHtml(remark);
            hasRemark = ptxt.trim().length() > 2;
        }
        thing.setHasRemark(hasRemark);

        int result;
        switch (doType)
        {
            case edit:
                // An existing voice record is kept even if no new speech was recorded.
                if (editingThing.hasSpeech())
                    thing.setHasSpeech(true);
                result = new ThingSys().updateThing(editingThing, thing, doRange);
                break;
            case addChild:
                ThingSys sys = new ThingSys();
                thing.setChildSortNumber(sys.newChildSortNumber(parentThing, null, 0));
                result = sys.addThing(thing);
                break;
            case addAbove:
            case addBelow:
                sys = new ThingSys();
                String[] temp = siblingThingId.split(",");
                Thing stThing = (sys.getThing(temp[0], temp.length < 2 ? "" : temp[1]));
                // The neighbour's sort number is combined with 1 for addAbove and 2 for addBelow.
                thing.setChildSortNumber(sys.newChildSortNumber(parentThing, stThing, doType == DoType.addAbove ? 1 : 2));
                result = sys.addThing(thing);
                break;
            case merge:
                result = mergeThings(thing);
                break;
            case add:
                result = new ThingSys().addThing(thing);
                break;
            default:
                return false;
        }

        return handleSaveResult(result, thing, noFinish, restartSpeech);
    }

    /**
     * A range without an end gets DateTime.defaultEnd of a clone, so the start Calendar is not
     * changed. Tags are resolved by name and cloned, and empty names are skipped.
     */
    private void fillThingFields(Thing thing)
    {
        if (!timeRange.isEmpty())
        {
            String[] times = timeRange.split("~");
            thing.setDtStart(DateTime.parse(times[0]));
            if (times.length > 1)
                thing.setDtEnd(DateTime.parse(times[1]));
            else if (thing.getDtStart() != null)
                thing.setDtEnd(DateTime.defaultEnd((Calendar) thing.getDtStart().clone()));
        }

        if (!tagText.isEmpty())
        {
            List<Tag> etl = new ArrayList<Tag>();
            String[] tagNames = tagText.split("&#");
            for (String tn : tagNames)
            {
                if (!tn.isEmpty())
                    etl.add((Tag) TagSys.getTagByName(tn).clone());
            }
            thing.setTagList(etl);
        }

        if (!alarmText.isEmpty())
        {
            List<Alarm> alarms = new ArrayList<>();
            // Alarm entries without "#" and empty entries are skipped: "1#t1&&2" gives one alarm.
            String[] alarmList = alarmText.split("&");
            for (String at : alarmList)
            {
                if (at.isEmpty())
                    continue;
                String[] a = at.split("#");
                if (a.length < 2)
                    continue;
                alarms.add(new Alarm(a[1], Alarm.AlarmAction.valueOf(Integer.valueOf(a[0]))));
            }
            thing.setAlarmList(alarms);
        }

        if (parentThing != null)
        {
            thing.setParentId(parentThing.getThingId());
            thing.setParentRId(parentThing.getRecurId());
        }
    }

    private int mergeThings(Thing newThing)
    {
        int result;
        // Reads the ids from the current intent, which onNewIntent keeps up to date, and builds
        // stub things carrying only id and recur id for ThingSys.mergeThings.
        String editThingIds = this.getIntent().getExtras().getString("editThingId");
        if (editThingIds == null)
            return -1;
        String[] tIds = editThingIds.split("&");
        if (tIds.length < 1)
            return -1;

        List<Thing> oldThings = new ArrayList<>();
        for (String tId : tIds)
        {
            String[] tp = tId.split(",");
            Thing t = new Thing();
            t.setThingId(tp[0]);
            if (tp.length > 1)
                t.setRecurId(tp[1]);
            oldThings.add(t);
        }

        result = new ThingSys().mergeThings(oldThings, newThing);
        // Voice files of the old things are deleted only when the merge returned 0.
        if (result == 0)
        {
            Tool tool = new Tool();
            tool.deleteSpeechFiles(oldThings);
        }

        return result;
    }

    /**
     * Result 0 is success. The negative codes reopen the picker for the field at fault: time for
     * -6 and -7, alarm for -8 and -9. -1 and -21 only show a message. Toasts appear only when
     * noFinish is true.
     */
    private boolean handleSaveResult(int result, final Thing thing, boolean noFinish, boolean restartSpeech)
    {
        boolean success = true;
        switch (result)
        {
            case 0:
                if (speechSaved)
                {
                    // The voice record is renamed to the saved thing's id so it stays linked to
                    // it.
                    speech.renameRecord(thing.getThingId());
                    speechSaved = false;
                }
                showToast(getString(R.string.save) + getString(R.string.succeed));
                if (doType != DoType.edit)
                {
                    // A new goal is added to the outline. When editing, it is added only if the
                    // thing was not a goal before.
                    if (thing.isOutline())
                        new OutlineHelper().addOutline(thing);
                    // In continuous mode the form is cleared and stays open. This branch saves the
                    // annexes and breaks before finish.
                    if (((CheckBox) findViewById(R.id.chk_continuous)).isChecked())
                    {
                        new AnnexUtil().saveThingAnnex(this, thing, false);
                        resetForContinuous();
                        if (restartSpeech)
                            startSpeechAndCheckPermiss();
                        break;
                    }
                }
                else if (!editingThing.isOutline() && thing.isOutline())
                    new OutlineHelper().addOutline(thing);

                // Annexes are saved with an update flag that is true only in edit mode, then the
                // screen closes.
                new AnnexUtil().saveThingAnnex(this, thing, doType == DoType.edit);
                finish();
                break;
            case -1:
                if (noFinish)
                    showToast(getString(R.string.save) + getString(R.string.fail));
                success = false;
                break;
            case -6:
                this.openTimeSet();
                if (noFinish)
                    showToast(getString(R.string.startAfterEnd));
                success = false;
                break;
            case -7:
                this.openTimeSet();
                if (noFinish)
                    showToast(getString(R.string.recurNeedTime));
                success = false;
                break;
            case -8:
                this.openAlarmSet();
                if (noFinish)
                    showToast(getString(R.string.noStartOnlyValueAlarm));
                success = false;
                break;
            case -9:
                this.openAlarmSet();
                if (noFinish)
                    showToast(getString(R.string.recurThingNotHasValueAlarm));
                success = false;
                break;
            case -21:
                if (noFinish)
                    showToast(getString(R.string.parentIsChilds));
                success = false;
                break;
            default:
                success = false;
                break;
        }

        // 恢复保存按钮和语音按钮
        findViewById(R.id.fab_save).setVisibility(View.VISIBLE);
        findViewById(R.id.fab_voice).setVisibility(View.VISIBLE);
        return success;
    }

    /**
     * 连续新增时重置界面
     */
    private void resetForContinuous()
    {
        // Clears alarm, recurrence, remark, goal and title for the next entry. Time, tags,
        // priority and parent stay, so the next item gets them.
        alarmText = "";
        refreshAlarmNote();
        recurText = "";
        refreshRepeatNote();
        remark = "";
        setRemarkHtml(remark);
        goalCheck.setChecked(false);

        titleEdit.setText("");
        titleEdit.setFocusable(true);
        titleEdit.requestFocus();
    }

    /**
     * 显示提示消息
     */
    private void showToast(String msg)
    {
        // Shows nothing unless AThinkThingApp reports the app as active; the shared toast replaces
        // any message already showing.
        if (AThinkThingApp.isActive())
        {
            toast.setText(msg);
            toast.show();
        }
    }
}
