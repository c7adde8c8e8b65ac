package com.dranozo.android.phone.review;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.entity.Tag;
import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;

public class ReviewTagTreeItemHolder extends TreeNode.BaseNodeViewHolder<Tag> {
    private Context mContext;
    private TextView mTvText;
    private PrintView mArrowView;

    private int dp18;
    /**
     * Colours are resolved once here; this class's setArrowView takes these resolved values rather
     * than resource ids.
     */
    private int mColorText, mColorTextGray, mColorBlue;

    public ReviewTagTreeItemHolder(Context context) {
        super(context);
        this.mContext = context;
        dp18 = DensityUtils.dp2px(mContext, 18);
        mColorText = ContextCompat.getColor(mContext, R.color.textColor);
        mColorTextGray = ContextCompat.getColor(mContext, R.color.textColorGary);
        mColorBlue = ContextCompat.getColor(mContext, R.color.colorPrimary);
    }

    @Override
    public View createNodeView(final TreeNode node, Tag value) {
        final View view = LayoutInflater.from(context).inflate(R.layout.tag_tree_node, null, false);
        mTvText = (TextView) view.findViewById(R.id.node_name);
        mArrowView = (PrintView) view.findViewById(R.id.arrow_icon);

        mArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tView.toggleNode(node);
            }
        });

        // Leaves hide the arrow unless they are goals, which use it for the goal icon set below.
        // getAider is dereferenced here, so it must be non-null.
        if (node.isLeaf() &&  !value.getAider().equals("goal")) {
            mArrowView.setVisibility(View.INVISIBLE);
        }

        final SpannableStringBuilder sb = new SpannableStringBuilder(value.getName());
        int textColor = mColorText;
        if (value.getStatus() == Tag.TagStatus.Disable) {
            sb.setSpan(new StrikethroughSpan(), 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textColor = mColorTextGray;
        }

        // Folders get a folder icon and grey text, overriding the colour chosen above. The aider
        // checks further down may still replace the icon.
        if (value.getTagType() == Tag.TagType.Dir) {
            setArrowView(R.string.ico_folder, mColorText, 19);
            textColor = mColorTextGray;
        }

        // Applied only after every colour decision, so a single span carries the final colour over
        // the whole name.
        sb.setSpan(new ForegroundColorSpan(textColor), 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mTvText.setText(sb);

        // Only the first matching branch applies, in this order. The goal branch sets no padding,
        // unlike setArrowView.
        if (value.getAider().equals("goalGroup")) {
            setArrowView(R.string.ico_goalGroup, mColorBlue, 20);
        } else if(value.getAider().equals("goal")){
            mArrowView.setIconTextRes(R.string.ico_goal);
            mArrowView.setIconSize(TypedValue.COMPLEX_UNIT_DIP,16);
            mArrowView.setIconColor(ContextCompat.getColor(mContext, getThingLevelColor(value.getTodoThingsSum())));
        } else if (value.getTagId().equals("myTag")) {
            setArrowView(R.string.ico_folder, mColorBlue, 19);
        } else if (value.getAider().equals("parent")) {
            setArrowView(R.string.ico_folder, mColorText, 19);
        }

        return view;
    }

    /**
     * Here colorId is an already resolved colour value and is applied directly.
     */
    private void setArrowView(int ico, int colorId, int iconSize) {
        mArrowView.setIconTextRes(ico);
        mArrowView.setIconColor(colorId);
        mArrowView.setIconSize(TypedValue.COMPLEX_UNIT_DIP, iconSize);
        mArrowView.setPadding(dp18, 0, dp18, 0);
    }

    private int getThingLevelColor(int level){
        int levelColor=R.color.level1;
        switch (level){
            case 2:
                levelColor=R.color.level2;
                break;
            case 3:
                levelColor=R.color.level3;
                break;
            case 4:
                levelColor=R.color.level4;
                break;
            case 5:
                levelColor=R.color.level5;
                break;
        }
        return levelColor;
    }

    @Override
    public void toggle(boolean active) {
        // Reads the tag from mNode, which the base class keeps, because this holder stores no tag
        // field.
        Tag tag = (Tag) mNode.getValue();
        String aider = tag.getAider();
        // Goal groups and goals keep the fixed icon chosen in createNodeView.
        if (aider.equals("goalGroup") || aider.equals("goal")) {
            return;
        }
        if (aider.equals("parent") || tag.getTagType() == Tag.TagType.Dir) {
            mArrowView.setIconTextRes(active ? R.string.ico_folderOpen : R.string.ico_folder);
        } else {
            mArrowView.setIconTextRes(active ? R.string.ico_arrow_down_small : R.string.ico_arrow_right_small);
        }
    }
}
