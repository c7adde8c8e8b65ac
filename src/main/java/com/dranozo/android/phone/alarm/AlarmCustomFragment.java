/*
 * A dialog that lets the user build a custom relative alarm trigger from an amount (1 to 100) and
 * a unit, and hands it back as a string such as "TRIGGER:-PT3H". onCreateView fills the two
 * spinners. Pressing OK runs submitTrigger, which reads the spinner positions, builds the string,
 * passes it to the listener set through newInstance or setListener, and closes the dialog. The
 * listener is cleared on detach, so a host that recreates this dialog has to call setListener
 * again.
 */
package com.dranozo.android.phone.alarm;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.utils.Tool;

public class AlarmCustomFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Holds the receiver of the built trigger only as a plain field, not in the arguments bundle,
     * so a recreated fragment starts without it.
     */
    private TriggerSelectedListener listener;

    private Spinner numberSpinner, typeSpinner;

    /**
     * 创建实例
     *
     * @param listener 点击确定时的回调接口
     * @return 本实例
     */
    public static AlarmCustomFragment newInstance(TriggerSelectedListener listener) {
        AlarmCustomFragment f = new AlarmCustomFragment();
        f.listener = listener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is removed because the inflated layout carries its own title text, set
        // just below.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.alarm_custom_fragment, container, false);
        TextView titleText = (TextView) view.findViewById(R.id.textView_title);
        titleText.setText(getString(R.string.custom) + getString(R.string.alarm));
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        numberSpinner = (Spinner) view.findViewById(R.id.spinner_num);
        typeSpinner = (Spinner) view.findViewById(R.id.spinner_type);
        initSpinners();
        return view;
    }

    /**
     * 初始化两个Spinner的数据
     */
    private void initSpinners() {
        // Offers the amounts 1 to 100, where position i shows i + 1.
        String[] nums = new String[100];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = String.valueOf(i + 1);
        }
        ArrayAdapter<String> numAdapter = new Tool().createSpinnerAdapter(getContext(), nums, false);
        numAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        numberSpinner.setAdapter(numAdapter);
        // Position 2 preselects the amount 3.
        numberSpinner.setSelection(2);

        // The position chosen in the time_type array decides the unit letter in submitTrigger, so
        // that array's order must match the switch there.
        ArrayAdapter<String> typeAdapter = new Tool().createSpinnerAdapter(getContext(), getResources().getStringArray(R.array.time_type), false);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel: {
                dismiss();
                break;
            }
            case R.id.btn_ok: {
                submitTrigger();
                break;
            }
        }
    }

    /**
     * 按照选择的内容传回上一层
     */
    private void submitTrigger() {
        int type = typeSpinner.getSelectedItemPosition();
        StringBuilder sb = new StringBuilder();
        sb.append("TRIGGER:-");
        // Positions 0 and 1 are time units and need the "T" designator ("PT"), while the rest are
        // date units ("P"). For example, amount 3 with position 1 gives "TRIGGER:-PT3H", and with
        // position 3 gives "TRIGGER:-P3W".
        sb.append((type <= 1) ? "PT" : "P");
        sb.append(numberSpinner.getSelectedItem().toString());
        switch (type) {
            case 0:
                sb.append("M");
                break;
            case 1:
                sb.append("H");
                break;
            case 2:
                sb.append("D");
                break;
            case 3:
                sb.append("W");
                break;
            // Position 4 and any other position end in "M" after a plain "P", which in the
            // duration form means months, unlike "PT…M" minutes at position 0.
            case 4:
                sb.append("M");
                break;
            default:
                sb.append("M");
                break;
        }

        if (listener != null) {
            listener.onTriggerSelected(sb.toString());
        }
        // The dialog closes whether or not a listener is set.
        dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void setListener(TriggerSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 选择完成时的回调接口
     */
    public interface TriggerSelectedListener {
        /**
         * 选择了一项时回调
         *
         * @param triggerStr 所选择的项
         */
        void onTriggerSelected(String triggerStr);
    }
}
