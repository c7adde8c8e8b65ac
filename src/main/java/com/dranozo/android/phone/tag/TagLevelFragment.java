/*
 * Lets the user pick a priority as one number or a range, with both ends from 1 to 5, and returns
 * it as an expression value. newInstance extracts the value part of an incoming expression.
 * onCreateView sets up the two pickers and the range switch, then calls loadValue to show that
 * value. saveValue writes "n" or "n~m", passes it with type Prority to the listener and dismisses.
 * expValue is kept in the saved state, so a recreated dialog starts from the same value.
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
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.entity.Tag;
import com.dranozo.sys.ExpressParser;

/**
 * 优先级 选择数值的弹出窗口
 */
public class TagLevelFragment extends DialogFragment {

    private ExpressBuilder.ExpressListener listener;
    private String expValue = "";
    private NumberPicker startPicker;
    private NumberPicker endPicker;
    private TextView toText;
    private Switch rangeSwitch;

    public static TagLevelFragment newInstance(
            ExpressBuilder.ExpressListener listener, String express) {
        TagLevelFragment frag = new TagLevelFragment();
        frag.listener = listener;
        try {
            // Parse failures are swallowed and leave expValue empty, so the dialog opens on a
            // single value of 1.
            frag.expValue = ExpressParser.parseValue(express);
        } catch (Exception e) {
        }

        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            expValue = savedInstanceState.getString("expValue");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.tag_level_set_fragment,
                container, false);

        view.findViewById(R.id.button_ok).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        saveValue();
                    }
                });

        view.findViewById(R.id.button_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TagLevelFragment.this.dismiss();
                    }
                });

        startPicker = (NumberPicker) view.findViewById(R.id.numberPicker_num1);
        endPicker = (NumberPicker) view.findViewById(R.id.numberPicker_num2);
        toText = (TextView) view.findViewById(R.id.textView_to);
        rangeSwitch = (Switch) view.findViewById(R.id.switch1);
        // Both pickers cover 1 to 5 and start at 1. Blocking descendant focus keeps the picker's
        // inner text field from taking focus, so the number is not typed through the keyboard.
        startPicker.setMaxValue(5);
        startPicker.setMinValue(1);
        startPicker.setValue(1);
        startPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        endPicker.setMaxValue(5);
        endPicker.setMinValue(1);
        endPicker.setValue(1);
        endPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The switch only changes what is shown; saveValue reads its state to choose the single or
        // range form.
        rangeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateRangeVisibility(isChecked);
            }
        });

        loadValue();

        return view;
    }

    private void loadValue() {
        // With no stored value, the start picker stays at 1 and the range part stays hidden.
        if (expValue == null || expValue.isEmpty()) {
            updateRangeVisibility(false);
            return;
        }
        String[] values = ExpressParser.splitValues(expValue);
        // setChecked fires the switch listener only when the state actually changes, so the
        // explicit updateRangeVisibility at the end is what sets visibility when the switch was
        // already in the wanted state.
        rangeSwitch.setChecked(values.length > 1);
        // The first part goes to the start picker; a second part, when splitValues returns one,
        // goes to the end picker.
        startPicker.setValue(Integer.parseInt(values[0]));
        if (values.length > 1) {
            endPicker.setValue(Integer.parseInt(values[1]));
        }
        updateRangeVisibility(values.length > 1);
    }

    /**
     * INVISIBLE rather than GONE keeps the space of the "to" label and end picker, so the layout
     * does not shift when the switch toggles.
     */
    private void updateRangeVisibility(boolean visible) {
        if (visible) {
            toText.setVisibility(View.VISIBLE);
            endPicker.setVisibility(View.VISIBLE);
        } else {
            toText.setVisibility(View.INVISIBLE);
            endPicker.setVisibility(View.INVISIBLE);
        }
    }

    private void saveValue() {
        if (rangeSwitch.isChecked()) {
            // Example: start 2 and end 4 with the switch on give "2~4"; with the switch off the
            // result is just "2".
            expValue = startPicker.getValue() + "~" + endPicker.getValue();
        } else {
            expValue = String.valueOf(startPicker.getValue());
        }

        if (listener != null) {
            // The type reported is always Prority, whatever type the incoming expression had.
            listener.onExpressSelected(Tag.TagType.Prority, expValue);
        }
        this.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("expValue", expValue);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the OK button reports nothing until setListener is called again.
        listener = null;
    }

    public void setListener(ExpressBuilder.ExpressListener listener) {
        this.listener = listener;
    }
}
