package com.dranozo.android.phone.tag;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.entity.Tag;
import com.dranozo.entity.TagGroup;
import com.dranozo.entity.Thing;
import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;

public class TagAndGroupTreeItemHolder extends TreeNode.BaseNodeViewHolder<TagAndGroupTreeItemHolder.NodeData> {
    private Context mContext;
    private TextView mTvText;
    private PrintView mArrowView;

    private int dp18;
    private int mColorText, mColorTextGray,mColorOuttime;

    /**
     * Stored by createNodeView; toggle, rename and setText all read it together with the bound
     * views.
     */
    private NodeData mNodeData;

    /**
     * Wrapper for a node's value. Only the field matching nodeType is expected to be filled; tag
     * is the default type.
     */
    public static class NodeData {
        public NodeDataType nodeType = NodeDataType.tag;
        public Tag tagValue = null;
        public TagGroup groupValue = null;
        public Thing thingValue = null;
    }

    public enum NodeDataType {
        tag, tagGroup, thing
    }

    public TagAndGroupTreeItemHolder(Context context) {
        super(context);
        this.mContext = context;
        dp18 = DensityUtils.dp2px(mContext, 18);
        mColorText = ContextCompat.getColor(mContext, R.color.textColor);
        mColorTextGray = ContextCompat.getColor(mContext, R.color.textColorGary);
        mColorOuttime=ContextCompat.getColor(mContext,R.color.timeOut);
    }

    @Override
    public View createNodeView(final TreeNode node, NodeData value) {
        final View view = LayoutInflater.from(context).inflate(R.layout.tag_tree_node, null, false);

        mNodeData = value;

        mTvText = (TextView) view.findViewById(R.id.node_name);
        mArrowView = (PrintView) view.findViewById(R.id.arrow_icon);

        mArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tView.toggleNode(node);
            }
        });

        // Only tag nodes with a non-empty id can lose the arrow. A leaf of any type except
        // AllThings, OutTimeTodo, Inbox and Dir has it hidden, while groups and things keep it.
        if (mNodeData.nodeType == NodeDataType.tag && !mNodeData.tagValue.getTagId().isEmpty()) {
            switch (mNodeData.tagValue.getTagType()) {
                case AllThings:
                case OutTimeTodo:
                case Inbox:
                case Dir:
                    break;
                default:
                    if (node.isLeaf()) {
                        mArrowView.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }

        // Groups and things show no count, so they pass 0.
        setText(mNodeData.nodeType == NodeDataType.tag ? mNodeData.tagValue.getTodoThingsSum() : 0);

        if (mNodeData.nodeType == NodeDataType.tag && !mNodeData.tagValue.getErrorMsg().isEmpty()) {
            mTvText.setTextColor(Color.RED);
        }
        return view;
    }

    @Override
    public void toggle(boolean active) {
        if (mNodeData.nodeType==NodeDataType.tag) {
            String tagId = mNodeData.tagValue.getTagId();
            // Tags with an empty id and the AttCommon entry keep the icon set by setText.
            if (tagId.isEmpty() || tagId.equals("AttCommon")) {
                return;
            }
            switch (mNodeData.tagValue.getTagType()) {
                case AllThings:
                case OutTimeTodo:
                case Inbox:
                    break;
                case Dir:
                    mArrowView.setIconTextRes(active ? R.string.ico_folderOpen : R.string.ico_folder);
                    break;
                default:
                    mArrowView.setIconTextRes(active ? R.string.ico_arrow_down_small : R.string.ico_arrow_right_small);
                    break;
            }
        }
    }

    public void rename(String newName){
        if(mNodeData.nodeType==NodeDataType.tag){
            mNodeData.tagValue.setName(newName,false);
            setText(mNodeData.tagValue.getTodoThingsSum());
        }else{
            mNodeData.groupValue.setName(newName);
            setText(0);
        }
    }

    public void setText(int todoThingSum) {
        int textColor = mColorText;

        // tagType stays null for "AttCommon", groups and things; the count check below relies on that.
        String title="";
        Tag.TagType tagType=null;

        switch (mNodeData.nodeType){
            case tag:
                // AttCommon gets a fixed title and list icon and breaks out before tagType is
                // read.
                if(mNodeData.tagValue.getTagId().equals("AttCommon")){
                    title=context.getString(R.string.commonTag);
                    setArrowView(R.string.ico_list,R.color.colorToolIco,20);
                    break;
                }
                tagType=mNodeData.tagValue.getTagType();
                title=mNodeData.tagValue.getName();
                switch (tagType) {
                    case AllThings:
                        setArrowView(R.string.ico_tool, R.color.colorPrimary, 20);
                        break;
                    case OutTimeTodo:
                        setArrowView(R.string.ico_tool, R.color.timeOut, 20);
                        break;
                    case Inbox:
                        setArrowView(R.string.ico_tool, R.color.colorPrimary, 20);
                        break;
                    case Dir:
                        textColor = mColorTextGray;
                        setArrowView(R.string.ico_folder, R.color.colorToolIco, 19);
                        break;
                    default:
                        break;
                }
                break;
            case tagGroup:
                // The group with id "tagGroup" gets a fixed title and a padded icon. Other groups
                // keep their own name and use setGoalArrowView, which adds no padding.
                if(mNodeData.groupValue.getGroupId().equals("tagGroup")) {
                    title = context.getString(R.string.tagGroup);
                    setArrowView(R.string.ico_list_group, R.color.colorPrimary, 20);
                }else{
                    setGoalArrowView(R.string.ico_list1,R.color.colorToolIco,18);
                    title= mNodeData.groupValue.getName();
                }
                break;
            case thing:
                title = mNodeData.thingValue.getTitle();
                break;
        }

        final SpannableStringBuilder sb = new SpannableStringBuilder(title);

        // Only tags can be disabled. Strikethrough and grey are applied before the count is
        // appended, so they cover the title alone.
        if (mNodeData.nodeType==NodeDataType.tag && mNodeData.tagValue.getStatus() == Tag.TagStatus.Disable) {
            sb.setSpan(new StrikethroughSpan(), 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textColor = mColorTextGray;
        }
        sb.setSpan(new ForegroundColorSpan(textColor), 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);


        //追加代办事件数到标题后面
        if (mNodeData.nodeType==NodeDataType.tag
                && tagType!= Tag.TagType.Dir
                && !mNodeData.tagValue.getTagId().startsWith("AttCommon")) {
            sb.append("  ");
            int start = sb.length();
            sb.append(String.valueOf(todoThingSum));
            int todoThingColor = mColorTextGray;
            // Only OutTimeTodo with a count above 0 turns orange; a zero count stays grey.
            if (tagType == Tag.TagType.OutTimeTodo) {
                if (todoThingSum > 0) {
                    todoThingColor = Color.argb(255, 251, 93, 2);//橙色
                }
            }
            sb.setSpan(new AbsoluteSizeSpan(DensityUtils.sp2px(context, 18)), start, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(todoThingColor), start, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Added last and spanning the whole text, count included, so an error message marks the
        // entire row with the timeOut colour.
        if(mNodeData.nodeType==NodeDataType.tag && !mNodeData.tagValue.getErrorMsg().isEmpty()){
            sb.setSpan(new ForegroundColorSpan(mColorOuttime), 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        mTvText.setText(sb);
    }

    /**
     * Resolves colorId as a colour resource, then sets the glyph, its size in dp, and 18 dp of
     * padding on both sides.
     */
    private void setArrowView(int ico, int colorId, int iconSize) {
        mArrowView.setIconTextRes(ico);
        mArrowView.setIconColor(ContextCompat.getColor(mContext, colorId));
        mArrowView.setIconSize(TypedValue.COMPLEX_UNIT_DIP, iconSize);
        mArrowView.setPadding(dp18, 0, dp18, 0);
    }

    /**
     * Same as setArrowView, but it leaves the padding as it is.
     */
    private void setGoalArrowView(int ico, int colorId, int iconSize) {
        mArrowView.setIconTextRes(ico);
        mArrowView.setIconColor(ContextCompat.getColor(mContext, colorId));
        mArrowView.setIconSize(TypedValue.COMPLEX_UNIT_DIP, iconSize);
    }
}
