/*
 * Bottom-sheet menu for the main screens where each entry either starts an activity, hands a
 * request to a ToolbarListener, or moves the toolbar between top and bottom. Every click entry
 * also dismisses the dialog. The listener and a WindowType are supplied through newInstance; the
 * WindowType decides the label of the list-type entry and which activity it opens, and it is
 * written to the saved state so it survives recreation. The listener is only held in a field and
 * is not saved, so each call to it is null-checked and setListener lets a host attach it again.
 */
package com.dranozo.android.phone.thing;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.account.MyAccountActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.calendar.CalendarActivity;
import com.dranozo.android.phone.review.ReviewActivity;
import com.dranozo.android.phone.set.SettingActivity;
import com.dranozo.android.phone.share.ShareHelper;
import com.dranozo.android.phone.tag.TagAdminActivity;
import com.dranozo.android.phone.taggroup.TagGroupAdminActivity;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.android.phone.thinglist.ThingRecycleActivity;
import com.dranozo.android.phone.utils.Tool;
import com.github.johnkil.print.PrintView;

public class ToolbarBottomMoreFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Not part of the saved state; after recreation it stays null until setListener is called, and
     * the null checks turn listener calls into no-ops meanwhile.
     */
    private ToolbarListener listener;
    /**
     * Defaults to tagGroup; with calendar the list-type entry is relabelled and opens the thing
     * list instead of the calendar.
     */
    private WindowType windowType = WindowType.tagGroup;
    private PrintView listTypeIcon;
    private TextView listTypeText;
    private Switch toolbarTypeSwitch;

    /**
     * The fields are set directly, not through fragment arguments, so only windowType is recovered
     * later, through onSaveInstanceState.
     */
    public static ToolbarBottomMoreFragment newInstance(ToolbarListener listener, WindowType windowType) {
        ToolbarBottomMoreFragment fragment = new ToolbarBottomMoreFragment();
        fragment.windowType = windowType;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().requestWindowFeature(STYLE_NO_TITLE);

        if (savedInstanceState != null) {
            // Replaces the factory value with the one written by onSaveInstanceState under the
            // same "nowWindows" key.
            windowType = WindowType.valueOf(savedInstanceState.getString("nowWindows"));
        }

        View bottomMenuView = inflater.inflate(R.layout.toolbar_bottom_more_fragment, container, false);

        bottomMenuView.findViewById(R.id.toolMenu_tag).setOnClickListener(this);
        bottomMenuView.findViewById(R.id.toolMenu_goal).setOnClickListener(this);
        bottomMenuView.findViewById(R.id.toolMenu_speech).setOnClickListener(this);
        bottomMenuView.findViewById(R.id.toolMenu_group).setOnClickListener(this);
        bottomMenuView.findViewById(R.id.toolMenu_add).setOnClickListener(this);
        bottomMenuView.findViewById(R.id.btnShareApp).setOnClickListener(this);
        bottomMenuView.findViewById(R.id.toolMenu_account).setOnClickListener(this);

        bottomMenuView.findViewById(R.id.toolMenu_listType).setOnClickListener(this);
        listTypeIcon = (PrintView) bottomMenuView.findViewById(R.id.pvListType);
        listTypeText = (TextView) bottomMenuView.findViewById(R.id.txtListType);
        // Only the calendar window relabels this entry to the group list; for tagGroup the icon
        // and text from the layout are kept.
        if (windowType == WindowType.calendar) {
            listTypeIcon.setIconTextRes(R.string.ico_list);
            listTypeText.setText(getString(R.string.groupList));
        }

        bottomMenuView.findViewById(R.id.toolMenu_review).setOnClickListener(this);
        bottomMenuView.findViewById(R.id.toolMenu_search).setOnClickListener(this);
        bottomMenuView.findViewById(R.id.toolMenu_photo).setOnClickListener(this);
        toolbarTypeSwitch = (Switch) bottomMenuView.findViewById(R.id.toolMenu_toolbarType);
        // Set to the stored value before the change listener is attached, so this initial
        // setChecked does not fire onCheckedChanged and write the value back.
        toolbarTypeSwitch.setChecked(ConfigCenter.isToolbarTop());
        toolbarTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Persists the new position first, then lets the host relayout, then closes the
                // menu.
                ConfigCenter.setToolbarTop(b);
                if (listener!=null) {
                    listener.onToolbarTypeChanged(b);
                }
                dismiss();
            }
        });

        bottomMenuView.findViewById(R.id.toolMenu_share).setOnClickListener(this);
        bottomMenuView.findViewById(R.id.toolMenu_set).setOnClickListener(this);

        View viewDown = bottomMenuView.findViewById(R.id.toolMenu_down);
        viewDown.setOnClickListener(this);
        // A long press is a separate signal to the host; returning false leaves the event
        // unconsumed, so the ordinary click can still follow and dismiss the dialog.
        viewDown.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onDownLongPressed();
                }
                return false;
            }
        });

        bottomMenuView.findViewById(R.id.toolMenu_recycle).setOnClickListener(this);
        bottomMenuView.findViewById(R.id.toolMenu_help).setOnClickListener(this);

        return bottomMenuView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Same full-width bottom sheet as the search dialog, with a slightly stronger dim of
            // 0.2 behind it.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            //去除灰色背景的背景色
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.dimAmount = 0.2f;  //0 全透明  1不透明  中间的值越小越透明
            dialog.getWindow().setAttributes(params);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView under the same key.
        outState.putString("nowWindows", windowType.name());
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.toolMenu_group:
                intent = new Intent(getContext(), TagGroupAdminActivity.class);
                getContext().startActivity(intent);
                dismiss();
                break;
            // The three add entries differ only in their flags: plain add sends (false, false),
            // speech (true, false) and photo (true, true); none passes a date.
            case R.id.toolMenu_add:
                if (listener != null) {
                    listener.onAddRequested(false, false, null);
                }
                dismiss();
                break;
            case R.id.toolMenu_speech:
                if (listener != null) {
                    listener.onAddRequested(true, false, null);
                }
                dismiss();
                break;
            case R.id.toolMenu_photo:
                if (listener != null) {
                    listener.onAddRequested(true, true, null);
                }
                dismiss();
                break;
            case R.id.toolMenu_tag:
                startActivity(new Intent(getContext(), TagAdminActivity.class));
                dismiss();
                break;
            case R.id.toolMenu_account:
                startActivity(new Intent(getActivity(), MyAccountActivity.class));
                dismiss();
                break;
            case R.id.toolMenu_listType:
                // Switches between the two list views: from the calendar window it opens
                // ThingListActivity, from the tagGroup window it opens CalendarActivity.
                intent = new Intent(getContext(), windowType == WindowType.calendar ? ThingListActivity.class : CalendarActivity.class);
                getContext().startActivity(intent);
                dismiss();
                break;
            // Search, goal and share are not handled here; they go to the host as SelectType
            // values through dispatchSelect.
            case R.id.toolMenu_search:
                dispatchSelect(SelectType.search);
                dismiss();
                break;
            case R.id.toolMenu_review:
                dismiss();
                startActivity(new Intent(getContext(), ReviewActivity.class));
                break;
            case R.id.toolMenu_goal:
                dispatchSelect(SelectType.goal);
                dismiss();
                break;
            case R.id.btnShareApp:
                new ShareHelper().shareApp(getContext());
                dismiss();
                break;
            case R.id.toolMenu_share:
                dispatchSelect(SelectType.share);
                dismiss();
                break;
            case R.id.toolMenu_recycle:
                startActivity(new Intent(getActivity(), ThingRecycleActivity.class));
                dismiss();
                break;
            // A plain tap only closes the menu; the host is notified from the long-press handler
            // instead.
            case R.id.toolMenu_down:
                dismiss();
                break;
            case R.id.toolMenu_set:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                dismiss();
                break;
            case R.id.toolMenu_help:
                new Tool().openHelp(getContext());
                dismiss();
                break;
        }
    }

    /**
     * Single null-checked path for every SelectType callback.
     */
    private void dispatchSelect(SelectType selectType) {
        if (listener != null) {
            listener.onSelect(selectType);
        }
    }

    public void setListener(ToolbarListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the screen that opens the menu; the first two onAddRequested flags come from
     * the add, speech and photo entries.
     */
    public interface ToolbarListener {

        void onSelect(SelectType selectType);
        void onToolbarTypeChanged(boolean topMode);
        void onAddRequested(boolean showAudioIco, boolean addAudioAuto, String showDate);
        void onDownLongPressed();
    }

    public enum WindowType {
        tagGroup, calendar
    }

    /**
     * Values passed to onSelect; this menu sends search, share and goal.
     */
    public enum SelectType {
        search, disOption, disTag, share, goal
    }

}
