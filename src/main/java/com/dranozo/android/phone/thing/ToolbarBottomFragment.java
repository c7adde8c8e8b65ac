/*
 * Drives a bottom toolbar for quickly composing and saving a Thing: a title field plus an optional
 * time range, priority level, alarm, recurrence rule, parent thing and tag checkboxes. Each option
 * is edited in a dialog fragment that reports back through one of the listener interfaces
 * implemented here, which stores the result in a plain string or object field and then refreshes
 * the matching icon or label. The add button either saves the Thing through ThingSys or hands the
 * checked tag names to the host through ToolbarListener. The tag row is rebuilt from the current
 * list parameter and rebuilt again when tags change or a sync succeeds, keeping the checked ticks.
 * Option state survives recreation through the saved-instance bundle.
 */
package com.dranozo.android.phone.thing;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.alarm.AlarmSetFragment;
import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.calendar.CalendarActivity;
import com.dranozo.android.phone.tag.TagSelectFragment;
import com.dranozo.android.phone.tag.TagTreeHelper;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.android.phone.utils.FlowLayout;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Alarm;
import com.dranozo.entity.Tag;
import com.dranozo.entity.TagOfGroup;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagGroupSys;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;
import com.github.johnkil.print.PrintView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Options are kept as strings in fixed formats that later get split apart: times is "start~end",
 * alarm is "action#value" entries joined by "&", and checkedTags is tag IDs each followed by "&".
 * An empty string means "not set" for each of them.
 */
public class ToolbarBottomFragment extends Fragment implements View.OnClickListener, AlarmSetFragment.TriggerSavedListener,
        Sync.SyncListener, TagSelectFragment.OnTagSelectListener, RecurSetFragment.RecurSetListener, ThingSelectFragment.OnThingSelectListener, ThingTimeSetFragment.ThingTimeSetListener, TagSys.TagChangeListener {
    private View rootView;
    private LinearLayout addOtherLayout;
    /**
     * Holds "start~end" as produced by the time dialog, or a generated range from openRecurSet;
     * empty means no time is set.
     */
    private String times = "";
    private TextView timeText;
    /**
     * Priority from 1 to 5; refreshLevelView reads index level - 1 of the level_arr resource, so
     * values outside that range would not map to an entry.
     */
    private int level = 1;
    private String alarm = "";
    private PopupWindow levelPopup;
    private String recurRule = "";
    /**
     * Only meaningful between restoreState or resyncTags and the following restoreCheckedTags; at
     * other times the checkboxes themselves are the source of truth.
     */
    private String checkedTags = "";
    private Thing parentThing = null;
    private ThingListParam listParam;
    private ToolbarBottomMoreFragment.WindowType windowType = ToolbarBottomMoreFragment.WindowType.tagGroup;
    private PrintView addIcon;
    private ToolbarListener listener;
    /**
     * Keeps the host callback across view destruction: onDestroyView moves listener here and
     * onCreateView moves it back, so callbacks are dropped while no view exists.
     */
    private ToolbarListener detachedListener;
    private PrintView toolIcon;
    private EditText titleEdit;
    private TextView parentText;
    private View timeDelView;
    private View parentDelView;
    private Toast toast;
    /**
     * Holds one CheckBox per tag followed by one trailing view that is not a tag; every loop over
     * it stops at childCount - 1 and new boxes are inserted just before that last child.
     */
    private FlowLayout tagLayout;

    public void setListener(ToolbarListener listener) {
        this.listener = listener;
    }

    /**
     * Fields are assigned directly rather than through fragment arguments, so after recreation by
     * the system the listener is null until setListener is called, while windowType and listParam
     * come back from the saved bundle.
     */
    public static ToolbarBottomFragment newInstance(ToolbarListener callBack, ThingListParam listParam, ToolbarBottomMoreFragment.WindowType windowType) {
        ToolbarBottomFragment fragment = new ToolbarBottomFragment();
        fragment.listener = callBack;
        fragment.listParam = listParam;
        fragment.windowType = windowType;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.toolbar_bottom_fragment, container, false);
        // A view recreated on the same instance gets its old host callback back from
        // detachedListener.
        if (listener == null)
            listener = detachedListener;

        toolIcon = (PrintView) rootView.findViewById(R.id.pvTool);
        toolIcon.setOnClickListener(this);
        toolIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null)
                    listener.onToolLongPressed();
                return true;
            }
        });
        addIcon = ((PrintView) rootView.findViewById(R.id.pvAdd));
        addIcon.setOnClickListener(this);
        addIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press on add always hands the input to the host as non-speech, whatever the
                // title contains.
                sendInput(false);
                return true;
            }
        });
        titleEdit = (EditText) rootView.findViewById(R.id.editTitle);
        titleEdit.addTextChangedListener(titleWatcher);
        /**
         * 文本框失去焦点时隐藏键盘
         */
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard();
                }
            }
        });
        addOtherLayout = (LinearLayout) rootView.findViewById(R.id.lyAddOther);
        parentDelView = rootView.findViewById(R.id.pv_parentDel);
        timeDelView = rootView.findViewById(R.id.pv_timeDel);
        timeDelView.setOnClickListener(this);
        parentDelView.setOnClickListener(this);

        // State must be restored before initToolItems, because that reads windowType, times,
        // level, alarm, recurRule, parentThing and checkedTags to draw the views.
        restoreState(savedInstanceState);

        initToolItems();

        refreshInputMode();

        bindBottomMenu();

        // Registration is paired with removal in onDestroyView so tag and sync events only reach a
        // fragment that has a view.
        TagSys.addListener(this);
        Sync.addListener(this);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each option is written under its own key and read back with the same key in
        // restoreState; parentThing is stored as "thingId&recurId" or "" when unset. listParam
        // must be non-null here, since its toString is stored.
        outState.putString("times", times);
        outState.putInt("level", level);
        outState.putString("alarm", alarm);
        outState.putString("recurStr", recurRule);
        outState.putString("WindowType", windowType.name());
        outState.putString("checkedTags", serializeCheckedTags());
        outState.putString("mThingListParam", listParam.toString());
        outState.putString("parentThingId", parentThing == null ? "" : (parentThing.getThingId() + "&" + parentThing.getRecurId()));
    }

    @Override
    public void onDestroyView() {
        // Listeners are cleared before super so that no tag or sync callback touches views that
        // are being torn down.
        detachedListener = listener;
        listener = null;
        TagSys.removeListener(this);
        Sync.removeListener(this);
        super.onDestroyView();
    }

    private void initToolItems() {
        rootView.findViewById(R.id.ly_alarm).setOnClickListener(this);
        rootView.findViewById(R.id.ly_level).setOnClickListener(this);
        rootView.findViewById(R.id.ly_repeat).setOnClickListener(this);
        rootView.findViewById(R.id.pvTag).setOnClickListener(this);
        rootView.findViewById(R.id.lyParent).setOnClickListener(this);
        rootView.findViewById(R.id.lyTime).setOnClickListener(this);

        // The tagGroup window type keeps the layout's default icon and label; every other type
        // switches to the list icon and group list text.
        if (windowType != ToolbarBottomMoreFragment.WindowType.tagGroup) {
            ((PrintView) rootView.findViewById(R.id.pvWindowType)).setIconTextRes(R.string.ico_list);
            ((TextView) rootView.findViewById(R.id.txtWindowType)).setText(R.string.groupList);
        }

        tagLayout = (FlowLayout) rootView.findViewById(R.id.lyTag);
        parentText = ((TextView) rootView.findViewById(R.id.txtParent));

        refreshParentText();

        timeText = ((TextView) rootView.findViewById(R.id.txtTime));
        refreshTimeText();

        // The toast is made once and reused, so repeated messages replace its text instead of
        // stacking.
        toast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
        refreshTags();
        refreshLevelView();
        refreshAlarmIcon();
        refreshRepeatIcon();
        // Runs after refreshTags so the restored IDs can tick boxes that already exist, and adds
        // boxes for tags that are not in the rebuilt row.
        restoreCheckedTags();
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            windowType = ToolbarBottomMoreFragment.WindowType.valueOf(savedInstanceState.getString("WindowType"));
            times = savedInstanceState.getString("times");
            level = savedInstanceState.getInt("level");
            alarm = savedInstanceState.getString("alarm");
            recurRule = savedInstanceState.getString("recurStr");
            String parentIdAndRid = savedInstanceState.getString("parentThingId");
            // An empty string marks "no parent"; otherwise the part after "&" is the recurrence
            // ID, and a value with no "&" is looked up with an empty recurrence ID.
            if (parentIdAndRid.isEmpty()) {
                parentThing = null;
            } else {
                String[] keys = parentIdAndRid.split("&");
                parentThing = new ThingSys().getThing(keys[0], keys.length > 1 ? keys[1] : "");
            }
            checkedTags = savedInstanceState.getString("checkedTags");
            listParam = new ThingListParam(savedInstanceState.getString("mThingListParam"));

            // Dialogs still shown after recreation are found by the same tags used when they were
            // opened and get this new instance as their listener, so their results are not lost.
            ThingTimeSetFragment fragment = (ThingTimeSetFragment) getFragmentManager().findFragmentByTag("timeSetFragment");
            if (fragment != null)
                fragment.setListener(this);

            TagSelectFragment tagFragment = (TagSelectFragment) getFragmentManager().findFragmentByTag("tagSelectFragment");
            if (tagFragment != null)
                tagFragment.setListener(this);

            AlarmSetFragment alarmSetFragment = (AlarmSetFragment) getFragmentManager().findFragmentByTag("alarmSetFragment");
            if (alarmSetFragment != null)
                alarmSetFragment.setListener(this);

            RecurSetFragment recurSetFragment = (RecurSetFragment) getFragmentManager().findFragmentByTag("recurSetFragment");
            if (recurSetFragment != null)
                recurSetFragment.setListener(this);

            ThingSelectFragment parentSelectFragment = (ThingSelectFragment) getFragmentManager().findFragmentByTag("parentSelectFragment");
            if (parentSelectFragment != null)
                parentSelectFragment.setOnThingSelectListener(this);
        }
    }

    /**
     * The incoming parameter is cloned so later changes by the caller do not alter this toolbar.
     * parentThing is cleared first; refreshTags sets it again only when the new list is a Thing
     * list whose parent still exists.
     */
    public void setListParam(ThingListParam listParam) {
        this.listParam = listParam.clone();
        this.parentThing = null;
        refreshTags();
        hideKeyboard();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_repeat:
                openRecurSet();
                break;
            case R.id.lyTime:
                openTimeSet();
                break;
            case R.id.ly_level:
                showLevelPopup();
                break;
            case R.id.ly_alarm:
                openAlarmSet();
                break;
            case R.id.pv_timeDel:
                onTimeSet("");
                break;
            case R.id.lyParent:
                openParentSelect();
                break;
            case R.id.pv_parentDel:
                onThingSelected(null);
                break;
            // The five level buttons live in the level popup, which routes its clicks through this
            // same handler.
            case R.id.lev1:
                setLevel(1);
                break;
            case R.id.lev2:
                setLevel(2);
                break;
            case R.id.lev3:
                setLevel(3);
                break;
            case R.id.lev4:
                setLevel(4);
                break;
            case R.id.lev5:
                setLevel(5);
                break;
            case R.id.pvTag:
                openTagSelect();
                break;
            case R.id.pvTool:
                if (listener != null)
                    listener.onToolOpened();
                break;
            case R.id.pvAdd:
                // With an empty title the add button acts as voice input for the host; with text
                // it saves the Thing directly.
                if (titleEdit.getText().toString().trim().isEmpty()) {
                    sendInput(true);
                } else {
                    saveThing();
                }
                break;
            case R.id.main_bottom_menu_speech:
                if (listener != null)
                    listener.onAddRequested(true, null);
                break;
            case R.id.main_bottom_menu_goal:
                if (listener != null)
                    listener.onGoalOpened();
                break;
            case R.id.main_bottom_menu_add:
                if (listener != null)
                    listener.onAddRequested(false, null);
                break;
            case R.id.main_bottom_menu_tool:
                if (listener != null)
                    listener.onToolOpened();
                break;
            case R.id.main_bottom_menu_calendar:
                // The calendar is opened directly as an activity, without going through the host
                // listener.
                Intent intent = new Intent(getContext(), CalendarActivity.class);
                getContext().startActivity(intent);
                break;
        }
    }

    private void bindBottomMenu() {
        rootView.findViewById(R.id.main_bottom_menu_speech).setOnClickListener(this);
        rootView.findViewById(R.id.main_bottom_menu_goal).setOnClickListener(this);

        View toolView = rootView.findViewById(R.id.main_bottom_menu_tool);
        toolView.setOnClickListener(this);
        // Long press on the menu tool button matches the long press on the toolbar tool icon.
        toolView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null)
                    listener.onToolLongPressed();
                return true;
            }
        });
        rootView.findViewById(R.id.main_bottom_menu_calendar).setOnClickListener(this);
        rootView.findViewById(R.id.main_bottom_menu_add).setOnClickListener(this);
    }

    /**
     * Switches between the tool row and the add-input row according to ConfigCenter; the extra
     * options panel is folded first so it is never left open across a mode change.
     */
    public void refreshInputMode() {
        collapseAddOther();
        boolean isAddInput = ConfigCenter.isAddInputMode();
        rootView.findViewById(R.id.lyTool).setVisibility(isAddInput ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.lyAddInput).setVisibility(isAddInput ? View.VISIBLE : View.GONE);
    }

    /**
     * Collects the full names of checked tags, each followed by "&#", for example "A&#B&#", and
     * passes them to the host. The options panel is folded even when there is no listener.
     */
    private void sendInput(boolean speech) {
        if (listener != null) {
            StringBuilder tags = new StringBuilder();
            int childCount = tagLayout.getChildCount();
            for (int i = 0; i < childCount - 1; i++) {
                CheckBox view = (CheckBox) tagLayout.getChildAt(i);

                if (view.isChecked()) {
                    tags.append(((Tag) view.getTag()).getFullName()).append("&#");
                }
            }

            listener.onAddRequested(speech, tags.toString());
        }
        collapseAddOther();
    }

    private void refreshAlarmIcon() {
        boolean hasAlarm = !alarm.isEmpty();
        ((PrintView) rootView.findViewById(R.id.pintView_alarm)).setIconColorRes(hasAlarm ? R.color.blue : R.color.textColor);
    }

    private void openAlarmSet() {
        // Each dialog is shown under a fixed tag that restoreState uses to find it again after
        // recreation.
        AlarmSetFragment.newInstance(this, alarm).show(getFragmentManager(), "alarmSetFragment");
        setAdjustResize();
    }

    @Override
    public void onTriggerSaved(String selectedTrigger) {
        // The trigger string is trimmed so a value of only spaces counts as no alarm and leaves
        // the icon uncoloured.
        this.alarm = selectedTrigger.trim();
        refreshAlarmIcon();
    }

    private void refreshLevelView() {
        ((TextView) rootView.findViewById(R.id.textView_level)).setText(getString(R.string.level) + level);
        TypedArray typedArray = getResources().obtainTypedArray(R.array.level_arr);
        rootView.findViewById(R.id.textView_levelColor).setBackground(typedArray.getDrawable(level - 1));
        typedArray.recycle();
    }

    private void showLevelPopup() {
        // The popup and its button handlers are built once on first use and reused afterwards.
        if (levelPopup == null) {
            levelPopup = Tool.createPopupWindow(getActivity(), R.layout.thing_level_select);
            View contentView = this.levelPopup.getContentView();

            Button level1 = (Button) contentView.findViewById(R.id.lev1);
            level1.setOnClickListener(this);
            level1.setText(getString(R.string.level) + "1");

            Button level2 = (Button) contentView.findViewById(R.id.lev2);
            level2.setOnClickListener(this);
            level2.setText(getString(R.string.level) + "2");

            Button level3 = (Button) contentView.findViewById(R.id.lev3);
            level3.setOnClickListener(this);
            level3.setText(getString(R.string.level) + "3");

            Button level4 = (Button) contentView.findViewById(R.id.lev4);
            level4.setOnClickListener(this);
            level4.setText(getString(R.string.level) + "4");

            Button level5 = (Button) contentView.findViewById(R.id.lev5);
            level5.setOnClickListener(this);
            level5.setText(getString(R.string.level) + "5");
        }
        // The negative vertical offset in dp moves the popup up over the level item instead of
        // below it.
        levelPopup.showAsDropDown(rootView.findViewById(R.id.ly_level), 0, DensityUtils.dp2px(getContext(), -105.0F));
    }

    private void setLevel(int level) {
        if (levelPopup != null)
            levelPopup.dismiss();
        this.level = level;
        refreshLevelView();
    }

    /**
     * Returns true only when the panel was visible and has now been hidden, and false when there
     * was nothing to fold.
     */
    public boolean collapseAddOther() {
        if (addOtherLayout.getVisibility() == View.VISIBLE) {
            addOtherLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Shows the extra options panel and swaps the add icon to send when the title becomes
     * non-empty, and reverses both when it becomes empty. The host is told through onInputStarted
     * and onInputCleared.
     */
    TextWatcher titleWatcher = new TextWatcher() {
        private int lastLength = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The length before the edit lets afterTextChanged tell an empty-to-text change from
            // further typing.
            lastLength = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                // Also reopens the panel while typing if something else folded it, for example
                // sendInput or refreshInputMode.
                if (lastLength <= 0 || addOtherLayout.getVisibility() != View.VISIBLE) {
                    addOtherLayout.setVisibility(View.VISIBLE);
                    addIcon.setIconTextRes(R.string.ico_send);
                    if (listener != null)
                        listener.onInputStarted();
                }
            } else if (lastLength >= 1) {
                addOtherLayout.setVisibility(View.GONE);
                addIcon.setIconTextRes(R.string.ico_mic);
                if (listener != null)
                    listener.onInputCleared();
            }

        }
    };

    /**
     * Clears the title, alarm, recurrence and time after a save. Level, checked tags and
     * parentThing are kept, and the parent label is only redrawn. Clearing the title fires
     * titleWatcher, which folds the panel and tells the host the input was cleared.
     */
    public void reset() {
        titleEdit.setText("");
        alarm = "";
        refreshAlarmIcon();
        recurRule = "";
        refreshRepeatIcon();
        titleEdit.clearFocus();
        // Focus has to go somewhere else for the title to lose it, which also fires the title's
        // focus listener.
        addOtherLayout.setFocusable(true);
        addOtherLayout.requestFocus();

        times = "";
        refreshTimeText();
        refreshParentText();
        hideKeyboard();
    }

    /**
     * 让所在的activity始终显示软键盘
     */
    private void setAdjustResize() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void hideKeyboard() {
        // The keyboard is hidden with the title field's window token; the window mode is then set
        // to always hidden, undoing the always-visible mode set while dialogs are open.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void showToast(String msg) {
        // Messages only appear in debug builds; release builds give no feedback from here.
        if (AThinkThingApp.isDebugBuild()) {
            toast.setText(msg);
            toast.show();
        }
    }

    private void openTimeSet() {
        // The keyboard mode is set before the dialog is shown here, while the other dialogs set it
        // after showing.
        setAdjustResize();
        ThingTimeSetFragment.newInstance(this, times).show(getFragmentManager(), "timeSetFragment");
    }

    @Override
    public void onTimeSet(String times) {
        // Clearing the time also clears the recurrence rule and its icon, because a recurring
        // Thing needs a start time (addThing reports -7 otherwise).
        if (times.isEmpty()) {
            timeText.setText(getString(R.string.startEndTime));
            recurRule = "";
            this.times = "";
            refreshRepeatIcon();
        } else {
            this.times = times;
        }
        refreshTimeText();
    }

    private void refreshTimeText() {
        // A value without "~" leaves both the label and the delete button as they were. For "A~B"
        // the label becomes A plus its weekday text, then "~", then B plus its weekday text.
        if (times == null || times.isEmpty()) {
            timeText.setText(getString(R.string.startEndTime));
            timeDelView.setVisibility(View.GONE);
        } else {
            String[] startAndEnd = times.split("~");
            if (startAndEnd.length >= 2) {
                Calendar dtStart = DateTime.parse(startAndEnd[0]);
                Calendar dtEnd = DateTime.parse(startAndEnd[1]);
                timeText.setText(startAndEnd[0] + Tool.getWeekText(getContext(), dtStart, false) + "~" + startAndEnd[1] + Tool.getWeekText(getContext(), dtEnd, false));
                timeDelView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Removes every tag box and keeps the trailing child. It then adds the default tags unchecked
     * and the tags that fit the current list, so ticks the user set are lost here unless the
     * caller saves and restores them.
     */
    private void refreshTags() {
        int childCount = tagLayout.getChildCount();
        for (int i = 0; i < childCount - 1; i++) {
            tagLayout.removeViewAt(0);
        }
        List<Tag> allTags = TagSys.getDefaultTags();
        for (Tag tag : allTags) {
            addTagCheckBox(tag, false);
        }
        if (listParam != null) {
            List<TagOfGroup> tagInGroup;
            List<Tag> validTags;
            switch (listParam.getType()) {
                case Tag:
                    Tag selectedTag = TagSys.getTag(listParam.getFactor());
                    if (selectedTag != null) {
                        // Opening a Dir tag offers its descendants unchecked; any other tag type
                        // pre-checks the tags collected from it, so new Things land in the viewed
                        // tag.
                        switch (selectedTag.getTagType()) {
                            case Dir:
                                List<Tag> childs = expandTags(selectedTag.getChilds());
                                for (Tag tag : childs) {
                                    addTagCheckBox(tag, false);
                                }
                                break;
                            default:
                                validTags = TagTreeHelper.collectTags(selectedTag);
                                for (Tag tag : validTags) {
                                    addTagCheckBox(tag, true);
                                }
                                break;
                        }
                    }

                    break;
                case TagGroup:
                    // Groups offer the descendants of each member tag, unchecked; member IDs with
                    // no matching tag are skipped.
                    tagInGroup = TagGroupSys.getTagsOfGroup(listParam.getFactor());
                    if (tagInGroup != null) {
                        for (TagOfGroup tagOfGroup : tagInGroup) {
                            Tag tag1 = TagSys.getTag(tagOfGroup.getTagId());
                            if (tag1 != null) {
                                List<Tag> childs = expandTags(tag1.getChilds());
                                for (Tag tag : childs) {
                                    addTagCheckBox(tag, false);
                                }
                            }
                        }
                    }
                    break;
                case Thing:
                    // For a Thing list the factor is "thingId,recurId"; a missing recurrence part
                    // is looked up as empty.
                    String[] factors = listParam.getFactor().split(",");
                    ThingSys parentSys = new ThingSys();
                    Thing parent = parentSys.getThing(factors[0], factors.length > 1 ? factors[1] : "");
                    if (parent != null) {
                        // Viewing a Thing's children makes that Thing the default parent and
                        // pre-checks its tags.
                        this.parentThing = parent;
                        List<Tag> tags = parent.getTagList();
                        for (Tag tag : tags) {
                            addTagCheckBox(tag, true);
                        }
                    } else {
                        // If the parent Thing no longer exists, the method returns before
                        // refreshParentText, so the parent label is not redrawn.
                        return;
                    }
                    break;
            }
            refreshParentText();
        }
    }

    /**
     * Flattens each given tag into the tags TagTreeHelper collects from it and skips null entries;
     * an empty input gives an empty list.
     */
    private List<Tag> expandTags(List<Tag> childs) {
        List<Tag> flatChilds = new ArrayList<Tag>();
        for (Tag tag : childs) {
            if (tag == null)
                continue;
            flatChilds.addAll(TagTreeHelper.collectTags(tag));
        }
        return flatChilds;
    }

    /**
     * Does nothing for null or unselectable tags. For a tag already shown it can only turn the
     * tick on, never off, so calling it with checked false never clears an existing tick.
     */
    private void addTagCheckBox(Tag tag, boolean checked) {
        if (tag == null || !TagTreeHelper.isSelectable(tag))
            return;
        int existIndex = indexOfTag(tag.getTagId());
        if (existIndex >= 0) {
            if (checked) {
                ((CheckBox) tagLayout.getChildAt(existIndex)).setChecked(true);
            }
        } else {
            CheckBox textView = new CheckBox(getContext());
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Extra padding in dp is set on API level 16 and lower only; newer versions keep the
            // CheckBox's default padding.
            if (Build.VERSION.SDK_INT <= 16)
                textView.setPadding(DensityUtils.dp2px(getContext(), 30.0F), 0, DensityUtils.dp2px(getContext(), 5.0F), 0);
            textView.setText(tag.getName());
            // Tags whose aider value is "often" are drawn in gray to set them apart from the rest.
            if (tag.getAider().equals("often"))
                textView.setTextColor(Color.GRAY);
            textView.setTag(tag);
            textView.setChecked(checked);
            // Inserting at childCount - 1 keeps the non-tag view as the last child.
            tagLayout.addView(textView, tagLayout.getChildCount() - 1);
        }
    }

    private void openTagSelect() {
        TagSelectFragment.newInstance(this, "", TagSelectFragment.SelectRange.GeneralInTimePrority).show(getFragmentManager(), "tagSelectFragment");
        setAdjustResize();
    }

    /**
     * Accepts full tag names joined by "&#". Empty pieces such as the leading one from
     * appendParentTags are skipped, unknown names are ignored, and ticks are only added, never
     * removed.
     */
    @Override
    public void onSelected(String selectedTags) {
        if (selectedTags == null || selectedTags.length() < 1)
            return;
        String[] tags = selectedTags.split("&#");
        for (String fullName : tags) {
            if (fullName.isEmpty())
                continue;
            Tag tag = TagSys.getTagByName(fullName);
            if (tag != null) {
                int index = indexOfTag(tag.getTagId());
                if (index >= 0) {
                    ((CheckBox) tagLayout.getChildAt(index)).setChecked(true);
                } else {
                    addTagCheckBox(tag, true);
                }
            }

        }

    }

    /**
     * Linear search over the tag boxes only, excluding the trailing child; returns -1 when the ID
     * is not shown.
     */
    private int indexOfTag(String tagId) {
        int childCount = tagLayout.getChildCount();
        for (int i = 0; i < childCount - 1; i++) {
            CheckBox view = (CheckBox) tagLayout.getChildAt(i);
            if (((Tag) (view.getTag())).getTagId().equals(tagId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Produces the checked tag IDs each followed by "&", for example "id1&id2&", or "" when
     * nothing is checked; restoreCheckedTags reads this format back.
     */
    private String serializeCheckedTags() {
        int childCount = tagLayout.getChildCount();
        StringBuilder checkedTags = new StringBuilder();
        for (int i = 0; i < childCount - 1; i++) {
            CheckBox view = (CheckBox) tagLayout.getChildAt(i);
            if (view.isChecked()) {
                checkedTags.append(((Tag) (view.getTag())).getTagId()).append("&");
            }
        }
        return checkedTags.toString();
    }

    private void restoreCheckedTags() {
        // Any value shorter than two characters, including "", cannot hold an ID plus its "&", so
        // there is nothing to restore.
        if (this.checkedTags.length() < 2)
            return;
        String[] tagIds = this.checkedTags.split("&");
        for (String tagId : tagIds) {
            if (tagId.isEmpty())
                continue;
            Tag tag = TagSys.getTag(tagId);
            if (tag != null) {
                int index = indexOfTag(tag.getTagId());
                if (index >= 0) {
                    ((CheckBox) tagLayout.getChildAt(index)).setChecked(true);
                } else {
                    addTagCheckBox(tag, true);
                }
            }

        }
    }

    private void refreshRepeatIcon() {
        boolean hasRepeat = !recurRule.isEmpty();
        ((PrintView) rootView.findViewById(R.id.pintView_repeat)).setIconColorRes(hasRepeat ? R.color.blue : R.color.textColor);
    }

    private void openRecurSet() {
        // A recurrence needs a start date, so with no time set a range is built from "0d~0d" with
        // the start hour set to 9, stored in times and shown before the dialog opens.
        if (times.trim().isEmpty()) {
            DateFormatUtils dateFormatUtils = new DateFormatUtils();
            Calendar[] starAndEnd = dateFormatUtils.parseTimeRange("0d~0d");
            starAndEnd[0].set(Calendar.HOUR_OF_DAY, 9);
            this.times = DateTime.toDateString(starAndEnd[0]) + "~" + DateTime.toDateString(starAndEnd[1]);
            refreshTimeText();
        }
        // The dialog is given the start of the range, the part before "~", as its reference date.
        RecurSetFragment.newInstance(this, DateTime.parse(times.split("~")[0]), recurRule).show(getFragmentManager(), "recurSetFragment");
        setAdjustResize();
    }

    @Override
    public void onRepeatSet(String recurRule) {
        this.recurRule = recurRule;
        refreshRepeatIcon();
    }

    private void openParentSelect() {
        // A tag factor is passed to the picker only when the list is filtered by a tag; otherwise
        // an empty string is passed.
        ThingSelectFragment.newInstance(this, new ArrayList<String>(), listParam.getType() == ThingListParam.ThingListType.Tag ? listParam.getFactor() : "", true, false)
                .show(getFragmentManager(), "parentSelectFragment");
        setAdjustResize();
    }

    private void refreshParentText() {
        parentText.setText(getString(R.string.parent) + ":" + (parentThing == null ? getString(R.string.str_null) : parentThing.getTitle()));
        parentDelView.setVisibility(parentThing == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onThingSelected(Thing thing) {
        // The selection is reloaded from ThingSys by ID and recurrence ID so parentThing holds the
        // stored record; null or an empty ID clears the parent.
        if (thing != null && !thing.getThingId().isEmpty()) {
            ThingSys thingSys = new ThingSys();
            parentThing = thingSys.getThing(thing.getThingId(), thing.getRecurId());
        } else {
            parentThing = null;
        }
        refreshParentText();
        // Choosing a parent also ticks its tags; clearing the parent leaves the current ticks as
        // they are.
        appendParentTags();
    }

    private void appendParentTags() {
        if (parentThing != null) {
            List<Tag> parentTags = parentThing.getTagList();
            if (parentTags.size() > 0) {
                StringBuilder checkTags = new StringBuilder();
                // The string starts with a separator and ends with one, for example "&#A&#B&#";
                // onSelected skips the empty pieces.
                checkTags.append("&#");
                for (Tag tag : parentTags) {
                    checkTags.append(tag.getFullName()).append("&#");
                }
                onSelected(checkTags.toString());
            }
        }
    }

    /**
     * Returns true only when addThing reports success. It returns false early when the Things
     * limit check fires or the title is blank, in which case nothing is saved.
     */
    private boolean saveThing() {
        if (Tool.checkThingsLimit(getActivity(), getFragmentManager()))
            return false;
        String str_title = titleEdit.getText().toString().trim();
        if (str_title.isEmpty())
            return false;
        Thing thing = new Thing();
        thing.setTitle(str_title);
        thing.setPriority(level);

        thing.setRecurRuleStr(recurRule);

        if (!times.isEmpty()) {
            String[] startAndEnd = times.split("~");
            thing.setDtStart(DateTime.parse(startAndEnd[0]));
            // A range with no end part gets an end from DateTime.defaultEnd applied to a clone of
            // the start, so the start calendar itself is not changed.
            if (startAndEnd.length > 1)
                thing.setDtEnd(DateTime.parse(startAndEnd[1]));
            else if (thing.getDtStart() != null) {
                thing.setDtEnd(DateTime.defaultEnd((Calendar) thing.getDtStart().clone()));
            }
        }

        List<Tag> tagList = new ArrayList<Tag>();
        int childCount = tagLayout.getChildCount();
        for (int i = 0; i < childCount - 1; i++) {
            CheckBox view = (CheckBox) tagLayout.getChildAt(i);

            if (view.isChecked()) {
                tagList.add((Tag) view.getTag());
            }
        }
        thing.setTagList(tagList);

        if (!alarm.isEmpty()) {
            List<Alarm> alarmList = new ArrayList<Alarm>();
            // Each entry is "action#value" where action is an integer code for Alarm.AlarmAction;
            // empty entries and entries without "#" are skipped. A non-numeric action part would
            // make Integer.valueOf throw.
            String[] alarmStrArr = alarm.split("&");
            for (String alarmStr : alarmStrArr) {
                if (alarmStr.isEmpty())
                    continue;
                String[] alarmArr = alarmStr.split("#");
                if (alarmArr.length < 2)
                    continue;

                Alarm alarm = new Alarm(alarmArr[1], Alarm.AlarmAction.valueOf(Integer.valueOf(alarmArr[0]).intValue()));
                alarmList.add(alarm);
            }
            thing.setAlarmList(alarmList);
        }
        if (parentThing != null) {
            thing.setParentId(parentThing.getThingId());
            thing.setParentRId(parentThing.getRecurId());
            ThingSys thingSys = new ThingSys();
            // A child of a parent gets the next sort number among that parent's children before it
            // is added.
            int sortNumer = thingSys.newChildSortNumber(parentThing, null, 0);
            thing.setChildSortNumber(sortNumer);
        }
        int saveResult = new ThingSys().addThing(thing);
        boolean result = false;
        // Zero means saved and resets the form. Known negative codes show a debug toast and reopen
        // the dialog for the field at fault; any other code does nothing and the method returns
        // false.
        switch (saveResult) {
            case 0:
                result = true;
                reset();
                break;
            case -1:
                showToast(getString(R.string.save) + getString(R.string.fail));
                break;
            case -6:
                openTimeSet();
                showToast(getString(R.string.startAfterEnd));
                break;
            case -7:
                openTimeSet();
                showToast(getString(R.string.recurNeedTime));
                break;
            case -8:
                openAlarmSet();
                showToast(getString(R.string.noStartOnlyValueAlarm));
                break;
            case -21:
                showToast(getString(R.string.parentIsChilds));
                break;
            case -9:
                openAlarmSet();
                showToast(getString(R.string.recurThingNotHasValueAlarm));
                break;
        }
        return result;
    }

    @Override
    public void onTagChanged(TagSys.TagChangeEvent event) {
        // Merge, edit, delete and add events all rebuild the tag row the same way.
        switch (event.type) {
            case marge:
            case edit:
            case del:
            case add:
                refreshOnUi();
                break;
        }
    }

    @Override
    public void onSyncStatusChanged(Sync.SyncStatus status) {
        switch (status) {
            case succeed:
                refreshOnUi();
                break;
        }
    }

    private void refreshOnUi() {
        // Tag and sync events may arrive on a background thread, so the rebuild is moved onto the
        // UI thread whenever it is not already there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resyncTags();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resyncTags();
                }
            });
        }
    }

    /**
     * Ticks are saved as IDs before the rebuild and reapplied after it, so user choices survive a
     * tag or sync change as long as the tags still exist.
     */
    private void resyncTags() {
        checkedTags = serializeCheckedTags();
        refreshTags();
        restoreCheckedTags();
    }

    /**
     * Callbacks to the host for toolbar and menu actions; every call from this class checks first
     * that a listener is attached.
     */
    public interface ToolbarListener {

        void onInputStarted();

        /**
         * The tags argument is null from the bottom menu buttons and a "&#"-separated list of full
         * tag names from sendInput.
         */
        void onAddRequested(boolean speech, String tags);

        void onInputCleared();

        void onToolOpened();

        void onToolLongPressed();

        void onGoalOpened();
    }

}
