/*
 * Offers a dialog of buttons, each of which stands for one Tag.TagType. A tap reports that type to
 * the listener and closes the dialog. The listener comes from newInstance or setListener, is not
 * saved with the fragment's state, and is cleared on detach.
 */
package com.dranozo.android.phone.tag;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dranozo.android.phone.R;
import com.dranozo.entity.Tag;

/**
 * 选择一个标签类型，然后返回
 */
public class TagTermSelectFragment extends DialogFragment implements View.OnClickListener {
    //region def
    public interface OnTagTypeSelectListener{
        /**
         * Gets the type bound to the tapped button.
         */
        void onTypeSelected(Tag.TagType type);
    }
    //endregion

    //region function
    private OnTagTypeSelectListener listener;

    /**
     * The listener is held only in a field, so after recreation it is null until setListener is
     * called.
     */
    public static TagTermSelectFragment newInstance(OnTagTypeSelectListener listener){
        TagTermSelectFragment fragment = new TagTermSelectFragment();
        fragment.listener = listener;
        return fragment;
    }

    public void setListener(OnTagTypeSelectListener listener) {
        this.listener = listener;
    }
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //去除标题
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Every button in the layout is registered with this fragment, and onClick maps its id to
        // a type.
        View rootView = inflater.inflate(R.layout.tag_term_select,container,false);

        rootView.findViewById(R.id.tag_term_tag).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_level).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_title).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_remark).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_inTime).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_startTime).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_endTime).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_finishTime).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_createTime).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_updateTime).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_isCycle).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_alarm).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_allThings).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_hasChild).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_hasInTime).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_hasRemark).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_hasTag).setOnClickListener(this);
        rootView.findViewById(R.id.tag_term_isGoal).setOnClickListener(this);

        return rootView;
    }

    /**
     * Closes even without a listener, in which case the choice is dropped.
     */
    private void finishWithType(Tag.TagType type){
        if(listener != null)
            listener.onTypeSelected(type);
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Several buttons map to types with other names: tag_term_tag to TagId, level to Prority,
        // updateTime to ModifyTime, isCycle to Cycle and isGoal to Goal; ids not listed here do
        // nothing.
        switch (v.getId()){
            case R.id.tag_term_tag: finishWithType(Tag.TagType.TagId);break;
            case R.id.tag_term_level: finishWithType(Tag.TagType.Prority);break;
            case R.id.tag_term_title: finishWithType(Tag.TagType.Title);break;
            case R.id.tag_term_remark: finishWithType(Tag.TagType.Remark);break;
            case R.id.tag_term_inTime: finishWithType(Tag.TagType.InTime);break;
            case R.id.tag_term_startTime: finishWithType(Tag.TagType.StartTime);break;
            case R.id.tag_term_endTime: finishWithType(Tag.TagType.EndTime);break;
            case R.id.tag_term_finishTime: finishWithType(Tag.TagType.FinishTime);break;
            case R.id.tag_term_createTime: finishWithType(Tag.TagType.CreateTime);break;
            case R.id.tag_term_updateTime: finishWithType(Tag.TagType.ModifyTime);break;
            case R.id.tag_term_isCycle: finishWithType(Tag.TagType.Cycle);break;
            case R.id.tag_term_alarm: finishWithType(Tag.TagType.Alarm);break;
            case R.id.tag_term_allThings: finishWithType(Tag.TagType.AllThings);break;
            case R.id.tag_term_hasChild: finishWithType(Tag.TagType.HasChild);break;
            case R.id.tag_term_hasInTime: finishWithType(Tag.TagType.HasInTime);break;
            case R.id.tag_term_hasRemark: finishWithType(Tag.TagType.HasRemark);break;
            case R.id.tag_term_hasTag: finishWithType(Tag.TagType.HasTag);break;
            case R.id.tag_term_isGoal: finishWithType(Tag.TagType.Goal);break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so a reattached fragment needs setListener before a choice reaches
        // anyone.
        listener = null;
    }
}
