/*
 * Bottom-anchored dialog menu of tool actions. Some buttons start activities themselves: account,
 * review, tag admin, recycle bin and settings. Others report to a host listener through onSelect,
 * onPhotoSelect or onDownLongClick, and help goes through Tool. onCreateView builds the title-less
 * content and wires the handlers. onStart, which runs once the dialog exists, sizes, positions and
 * dims its window. Every listed button dismisses the dialog, some before and some after starting
 * their target.
 */
package com.dranozo.android.phone.thinglist;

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
import android.view.Window;
import android.view.WindowManager;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.account.MyAccountActivity;
import com.dranozo.android.phone.review.ReviewActivity;
import com.dranozo.android.phone.set.SettingActivity;
import com.dranozo.android.phone.tag.TagAdminActivity;
import com.dranozo.android.phone.utils.Tool;

public class ToolbarBottomMoreFragment extends DialogFragment implements View.OnClickListener {

    /**
     * May be null; every use is null-checked, so the actions routed through it do nothing without
     * a host listener.
     */
    private ToolbarBottomMoreListener listener;

    /**
     * Kinds of selection reported through onSelect; this menu sends search and share.
     */
    public enum SelectType {
        search,
        disOption,
        disTag,
        share
    }

    public static ToolbarBottomMoreFragment newInstance(ToolbarBottomMoreListener listener) {
        ToolbarBottomMoreFragment fragment = new ToolbarBottomMoreFragment();
        fragment.setListener(listener);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before content is attached, which is why the title
        // is removed here while the view is still being built.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.toolbar_bottom_more_fragment, container, false);
        view.findViewById(R.id.toolMenu_tag).setOnClickListener(this);
        view.findViewById(R.id.toolMenu_account).setOnClickListener(this);
        view.findViewById(R.id.toolMenu_review).setOnClickListener(this);
        view.findViewById(R.id.toolMenu_search).setOnClickListener(this);
        view.findViewById(R.id.toolMenu_photo).setOnClickListener(this);
        view.findViewById(R.id.toolMenuShare).setOnClickListener(this);
        view.findViewById(R.id.toolMenuSet).setOnClickListener(this);
        View toolMenuDown = view.findViewById(R.id.toolMenu_down);
        toolMenuDown.setOnClickListener(this);
        toolMenuDown.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (null != listener) {
                    listener.onDownLongClick();
                }
                // Returning false leaves the long press unconsumed, so the normal click on this
                // button can still run when the finger lifts and dismiss the dialog.
                return false;
            }
        });
        view.findViewById(R.id.toolMenuRecycle).setOnClickListener(this);
        view.findViewById(R.id.toolMenuHelp).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // The dialog can be absent, for example when the fragment is shown as an embedded view, so
        // window changes are skipped then.
        if (dialog != null) {
            // Full width and content height, pinned to the bottom edge, with a transparent window
            // background so only the inflated layout is visible.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Dims the screen behind lightly: 0.2 on a scale where 0 is no dimming and 1 is fully
            // dark. The attributes are written back so the window applies the new value.
            layoutParams.dimAmount = 0.2f;
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolMenu_account:
                startActivity(new Intent(getActivity(), MyAccountActivity.class));
                dismiss();
                break;
            case R.id.toolMenu_photo:
                if (listener != null) {
                    // Passes true for both take and getPath and no name; what happens next is up
                    // to the host.
                    listener.onPhotoSelect(true, true, null);
                }
                dismiss();
                break;
            case R.id.toolMenu_search:
                notifySelect(SelectType.search);
                dismiss();
                break;
            case R.id.toolMenu_review:
                // Dismissed before starting the activity here, while the other activity cases
                // start first and then dismiss.
                dismiss();
                startActivity(new Intent(getContext(), ReviewActivity.class));
                break;
            case R.id.toolMenu_tag:
                startActivity(new Intent(getContext(), TagAdminActivity.class));
                dismiss();
                break;
            case R.id.toolMenuShare:
                notifySelect(SelectType.share);
                dismiss();
                break;
            case R.id.toolMenuRecycle:
                startActivity(new Intent(getActivity(), ThingRecycleActivity.class));
                dismiss();
                break;
            case R.id.toolMenu_down:
                dismiss();
                break;
            case R.id.toolMenuSet:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                dismiss();
                break;
            case R.id.toolMenuHelp:
                // Help opens through a fresh Tool instance using the fragment's context.
                new Tool().openHelp(getContext());
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Forwards a selection to the listener and drops it when none is set.
     */
    private void notifySelect(SelectType type) {
        if (listener != null) {
            listener.onSelect(type);
        }
    }

    public void setListener(ToolbarBottomMoreListener listener) {
        this.listener = listener;
    }

    public interface ToolbarBottomMoreListener {
        void onSelect(SelectType type);

        void onPhotoSelect(boolean take, boolean getPath, String name);

        void onDownLongClick();
    }
}
