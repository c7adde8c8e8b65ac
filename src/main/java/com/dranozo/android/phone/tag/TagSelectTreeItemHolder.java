/*
 * Renders one row of a tag-selection tree: the tag name, struck through when the tag is disabled
 * and greyed out when TagSelectData.enabled is false, plus an icon that also acts as the
 * expand/collapse control. createNodeView builds the row and calls setText, which chooses the icon
 * for the root id "0" and for the special tag types. toggle then swaps the arrow or folder icon as
 * the node opens and closes, so createNodeView must run before toggle.
 */
package com.dranozo.android.phone.tag;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

public class TagSelectTreeItemHolder extends TreeNode.BaseNodeViewHolder<TagSelectTreeItemHolder.TagSelectData> {

    private Context mContext;
    private TextView mTvText;
    private PrintView mArrowView;
    /**
     * 17 dp passed through DensityUtils.dp2px, used as the left and right padding of the icon.
     */
    private int paddingLeft= DensityUtils.dp2px(context,17);
    private TagSelectData mData;

    public TagSelectTreeItemHolder(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public View createNodeView(final TreeNode node, TagSelectData value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.tag_tree_node, null, false);
        // toggle and setText read mData and mArrowView, so both depend on this method having run
        // first.
        mData = value;
        mTvText = (TextView) view.findViewById(R.id.node_name);
        mArrowView = (PrintView) view.findViewById(R.id.arrow_icon);

        mArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tView.toggleNode(node);
            }
        });
        // Only ordinary leaf tags lose the arrow. INVISIBLE rather than GONE keeps its space, so
        // the names stay aligned with those of expandable rows.
        if(!mData.tag.getTagId().equals("0")){
            switch (mData.tag.getTagType()){
                case AllThings:
                case OutTimeTodo:
                case Inbox:
                case Dir:
                    break;
                default:
                    if(node.isLeaf()){
                        mArrowView.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }

        setText();

        return view;
    }

    @Override
    public void toggle(boolean active) {
        // The root and the AllThings, OutTimeTodo and Inbox types keep the icon set in setText;
        // Dir switches between open and closed folders and ordinary tags between down and right
        // arrows.
        if(!mData.tag.getTagId().equals("0")){
            switch (mData.tag.getTagType()) {
                case AllThings:
                    break;
                case OutTimeTodo:
                    break;
                case Inbox:
                    break;
                case Dir:
                    mArrowView.setIconTextRes(active ?R.string.ico_folderOpen: R.string.ico_folder);
                    break;
                default:
                    mArrowView.setIconTextRes(active ?R.string.ico_arrow_down_small: R.string.ico_arrow_right_small);
                    break;
            }
        }

    }

    private void setText() {
        // The root and the special types get their own icon, colour and size; ordinary tag types
        // match no case and keep the icon from the layout.
        if(mData.tag.getTagId().equals("0")){
            setArrowView(R.string.ico_tool, R.color.colorPrimary,20);
        }else{
            Tag.TagType type = mData.tag.getTagType();
            switch (type){
                case AllThings:
                    setArrowView(R.string.ico_tool, R.color.colorPrimary,20);
                    break;
                case OutTimeTodo:
                    setArrowView(R.string.ico_tool,R.color.timeOut,20);
                    break;
                case Inbox:
                    setArrowView(R.string.ico_tool,R.color.colorToolIco,20);
                    break;
                case Dir:
                    setArrowView(R.string.ico_folder,R.color.colorToolIco,19);
                    break;
            }
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(mData.tag.getName());
        // The strikethrough spans the whole name, from 0 to its length.
        if(mData.tag.getStatus()== Tag.TagStatus.Disable){
            ssb.setSpan(new StrikethroughSpan(),0, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        mTvText.setText(ssb);
        // The enabled flag sets the text colour independently of the strikethrough, so a row can
        // be both struck through and greyed.
        mTvText.setTextColor(ContextCompat.getColor(context,mData.enabled? R.color.textColor : R.color.textColorGary));

    }

    private void setArrowView(int icoRes,int colorRes,int iconSize) {
        mArrowView.setIconTextRes(icoRes);
        mArrowView.setIconColor(ContextCompat.getColor(mContext, colorRes));
        mArrowView.setIconSize(TypedValue.COMPLEX_UNIT_DIP,iconSize);
        // The horizontal padding is the converted 17 dp, and the vertical padding of 5 is raw
        // pixels.
        mArrowView.setPadding(paddingLeft,5,paddingLeft,5);

    }

    public static class TagSelectData {
        public boolean enabled = true;
        public Tag tag = null;
        public TagSelectData(Tag tag,boolean enabled) {
            this.tag=tag;
            this.enabled=enabled;
        }
    }

}
