/*
 * Shows a yes/no dialog for one tag type and reports the choice through
 * ExpressBuilder.ExpressListener. newInstance reads the tag type and the starting switch state
 * from an expression. onCreateView builds the title, the switch and its yes/no label. The OK
 * button sends the tag type with "true" or "false" and then dismisses. Only tagType is written to
 * the saved state, and the listener is cleared on detach, so after that setListener has to be
 * called again for OK to report anything.
 */
package com.dranozo.android.phone.tag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.entity.Tag;
import com.dranozo.sys.ExpressParser;

/**
 * 是否 选择的对话框
 */
public class TagIsBoolenFragment extends DialogFragment {

    private ExpressBuilder.ExpressListener listener;
    /**
     * Alarm and checked are the values that stand when parsing in newInstance fails.
     */
    private Tag.TagType tagType = Tag.TagType.Alarm;
    private TextView stateText;
    private Switch switchView;
    private boolean initialChecked = true;

    public static TagIsBoolenFragment newInstance(
            ExpressBuilder.ExpressListener listener,
            String express) {
        TagIsBoolenFragment frag = new TagIsBoolenFragment();
        frag.listener = listener;
        // Any exception from parsing is swallowed, so a failing parse leaves the defaults in
        // place, or keeps tagType if only the boolean part fails.
        try {
            frag.tagType = ExpressParser.parseTagType(express, false);
            frag.initialChecked = ExpressParser.parseBoolean(ExpressParser
                    .parseValue(express));
        } catch (Exception e) {
        }

        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads back the int written by onSaveInstanceState through the enum's valueOf(int).
            tagType = Tag.TagType.valueOf(savedInstanceState.getInt("tagType"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the tag_is_cycle_fragment layout; the title is the display name TagTreeHelper
        // gives for the current tagType.
        View view = inflater.inflate(R.layout.tag_is_cycle_fragment,
                container, false);

        ((TextView) view.findViewById(R.id.textView_title)).setText(new TagTreeHelper().getTagTypeName(getContext(), tagType));

        view.findViewById(R.id.button_ok).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The result is the plain string "true" or "false", not the localized
                        // yes/no label.
                        if (listener != null)
                            listener.onExpressSelected(tagType, switchView.isChecked() ? "true" : "false");
                        TagIsBoolenFragment.this.dismiss();
                    }
                });

        view.findViewById(R.id.button_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TagIsBoolenFragment.this.dismiss();
                    }
                });
        switchView = ((Switch) view.findViewById(R.id.switch1));
        // The initial state is set before the change listener is attached, so the listener, which
        // writes stateText, cannot run while stateText is still unassigned; the first label is set
        // explicitly once stateText is found.
        switchView.setChecked(initialChecked);
        switchView
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        stateText
                                .setText(getString(isChecked ? R.string.yes
                                        : R.string.no));
                    }
                });

        stateText = (TextView) view.findViewById(R.id.textView_is);
        stateText.setText(getString(switchView.isChecked() ? R.string.yes : R.string.no));

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // value() pairs with valueOf(int) in onCreate.
        outState.putInt("tagType", tagType.value());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void setListener(ExpressBuilder.ExpressListener listener) {
        this.listener = listener;
    }
}
