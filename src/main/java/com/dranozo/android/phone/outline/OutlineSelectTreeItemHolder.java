/*
 * Renders one Tag as a row of a tree view, built on the AndroidTreeView node holder.
 * createNodeView inflates the row, keeps the tag and its views in fields, makes the arrow icon
 * expand or collapse the node, and calls setText to pick the title, colour and icon from the tag
 * type. toggle later switches the icon between its open and closed forms. Both setText and toggle
 * depend on createNodeView having run first on the same holder.
 */
package com.dranozo.android.phone.outline;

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

public class OutlineSelectTreeItemHolder extends TreeNode.BaseNodeViewHolder<Tag> {
    private Context mContext;
    private TextView mTvText;
    private PrintView mArrowView;

    /**
     * Eighteen dp converted to pixels once; setArrowView uses it as the icon's left and right
     * padding.
     */
    private int dp18;
    private int mColorText,mColorTextGray;

    /**
     * Tag shown by this row, stored by createNodeView; toggle and setText read it, so neither
     * works before the view is created.
     */
    private Tag mNodeData;

    public OutlineSelectTreeItemHolder(Context context) {
        super(context);
        this.mContext = context;
        dp18 = DensityUtils.dp2px(mContext, 18);
        mColorText=ContextCompat.getColor(context,R.color.textColor);
        mColorTextGray=ContextCompat.getColor(context,R.color.textColorGary);
    }

    @Override
    public View createNodeView(final TreeNode node, Tag value) {
        final View view = LayoutInflater.from(context).inflate(R.layout.tag_tree_node, null, false);

        mNodeData=value;

        mTvText = (TextView) view.findViewById(R.id.node_name);
        mArrowView = (PrintView) view.findViewById(R.id.arrow_icon);

        mArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tView.toggleNode(node);
            }
        });

        // Built-in entries and folders keep their icon even with no children. Any other leaf tag
        // hides the arrow with INVISIBLE, so the view still takes up its space and the title keeps
        // its indent.
        switch (value.getTagType()) {
            case AllThings:
            case OutTimeTodo:
            case Inbox:
            case Dir:
            case Goal:
                break;
            default:
                if (node.isLeaf()) {
                    mArrowView.setVisibility(View.INVISIBLE);
                }
                break;
        }

        setText();

        return view;
    }

    @Override
    public void toggle(boolean active) {
        // Tags with an empty id never change icon. AllThings, OutTimeTodo, Inbox and Goal keep the
        // fixed icon from setText; Dir switches between open and closed folders; every other type
        // switches between down and right arrows.
        if (!mNodeData.getTagId().isEmpty()) {
            switch (mNodeData.getTagType()) {
                case AllThings:
                case OutTimeTodo:
                case Inbox:
                case Goal:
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

    public void setText() {
        int textColor = mColorText;

        Tag value=mNodeData;
        String title = value.getName();
        // Special types get a fixed icon. AllThings and Goal also replace the tag name with a
        // string resource, and Dir greys the text; other types keep the name and the layout's
        // default arrow.
        switch (value.getTagType()) {
            case AllThings:
                title = mContext.getString(R.string.allGold);
                setArrowView(R.string.ico_tool, R.color.colorPrimary, 20);
                break;
            case OutTimeTodo:
                setArrowView(R.string.ico_tool, R.color.timeOut, 20);
                break;
            case Inbox:
                setArrowView(R.string.ico_tool, R.color.colorPrimary, 20);
                break;
            case Dir:
                textColor=mColorTextGray;
                setArrowView(R.string.ico_folder, R.color.colorToolIco, 19);
                break;
            case Goal:
                title = mContext.getString(R.string.oftenOutline);
                setArrowView(R.string.ico_goalGroup, R.color.colorPrimary, 20);
                break;
            default:
                break;
        }

        final SpannableStringBuilder sb = new SpannableStringBuilder(title);
        // A disabled tag is struck through and greyed, which overrides the Dir colour. The colour
        // span is added after this check, so it always covers the whole title.
        if (value.getStatus() == Tag.TagStatus.Disable) {
            sb.setSpan(new StrikethroughSpan(), 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textColor = mColorTextGray;
        }
        sb.setSpan(new ForegroundColorSpan(textColor), 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        mTvText.setText(sb);
    }

    /**
     * Resolves colorId as a colour resource, then sets the glyph, its size in dp, and 18 dp of
     * padding on each side.
     */
    private void setArrowView(int ico, int colorId, int iconSize) {
        mArrowView.setIconTextRes(ico);
        mArrowView.setIconColor(ContextCompat.getColor(mContext, colorId));
        mArrowView.setIconSize(TypedValue.COMPLEX_UNIT_DIP, iconSize);
        mArrowView.setPadding(dp18, 0, dp18, 0);
    }
}
