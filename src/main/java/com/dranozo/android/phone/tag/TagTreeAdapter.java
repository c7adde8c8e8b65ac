package com.dranozo.android.phone.tag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.android.phone.utils.DrawableUtils;
import com.dranozo.entity.Tag;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

public class TagTreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DraggableItemAdapter<RecyclerView.ViewHolder> {

    /**
     * Width of one tree level in pixels, from 20dp.
     */
    private int indentWidth;
    private TagTreeDataSource itemProvider;
    private TagTreeListener listener;
    private boolean dragEnabled;
    private boolean showSums;
    /**
     * When true, tag rows are indented one extra level to leave room for the root row.
     */
    private boolean showRootLevel;   //是否显示根目录(全部待办事项)层级
    /**
     * Adapter position of the AllThings tag row, recorded when that row is bound; stays -1 until
     * it has been bound, which makes the drag range start at 0.
     */
    private int allThingsPosition=-1;
    private int textColor;
    private int grayTextColor;

    public TagTreeAdapter(Context context,TagTreeDataSource dp,boolean enableDrag,boolean showChildSum,
                          boolean rootLevel) {
        this.itemProvider=dp;
        indentWidth=DensityUtils.dp2px(context,20);
        this.dragEnabled=enableDrag;
        this.showSums=showChildSum;
        this.showRootLevel=rootLevel;
        textColor=ContextCompat.getColor(context, R.color.textColor);
        grayTextColor=ContextCompat.getColor(context, R.color.textColorGary);

        // Stable ids come from TagTreeItemData.getItemId, so each row's id has to stay unique and
        // fixed across reorderings.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return itemProvider.getItem(position).getItemId();
    }

    @Override
    public int getItemViewType(int position) {
        return itemProvider.getItem(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater=LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder vh;
        // View type 1 is every row that is not a Line (see TagTreeItemData.getViewType); type 0
        // gets the plain separator layout.
        if (viewType==1) {
            View v=inflater.inflate(R.layout.tag_tree_item,parent,false);
            vh=new TagTreeViewHolder(v);
        } else {
            View v=inflater.inflate(R.layout.line,parent,false);
            vh=new LineViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TagTreeItemData data=itemProvider.getItem(position);

        // Separator rows have nothing to bind.
        if ((holder instanceof TagTreeViewHolder) == false) return;

        final TagTreeViewHolder vh=(TagTreeViewHolder)holder;
        vh.nameText.setText(data.getName());
        // Holders are recycled, so the name colour and icon tint are reset here before the
        // type-specific binders change them.
        vh.nameText.setTextColor(textColor);
        vh.levelIcon.setIconColorRes(R.color.colorToolIco);

        switch (data.getType()) {
            case TagGroupAir:
                // No break: TagGroupAir falls through to bindGroupItem, and this btnColor tint
                // stays because bindGroupItem never sets a colour.
                vh.levelIcon.setIconColorRes(R.color.btnColor);
            case TagGroup:
            case TagGroupAdmin:
                bindGroupItem(vh,data);
                break;
            case SearchCommAir:
            case SearchComm:
            case TagAdd:
            case TagAdmin:
                // bindSearchItem sets its own icon tint, overriding the reset above.
                bindSearchItem(vh,data);
                break;
            default:    //TagTreeItemData.emTagTreeItemType.Tag
                bindTagItem(vh,data,position);
                break;
        }

        // Listeners are rebound on every bind so that they capture the current row's data.
        bindClickListeners(vh,data);

        //修改拖拽样式
        final int dragState = vh.getDragStateFlags();
        // Background is only changed when the drag manager reports a state change, so ordinary
        // rebinding leaves it as it is.
        if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_UPDATED) != 0) {
            int bgResId;

            if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.color.bg_item_dragging_active_state;
                // Passes the foreground drawable to DrawableUtils.clearState while this row is
                // being dragged.
                DrawableUtils.clearState(vh.container.getForeground());
            } else {
                bgResId = R.color.bg_list_group_item;
            }

            vh.container.setBackgroundResource(bgResId);
        }
    }

    /**
     * Tapping the level icon area or the child area reports onItemClick; tapping the main row
     * reports onChildExpandClick. The position is read at tap time with getLayoutPosition, so it
     * matches the row's current place even after moves.
     */
    private void bindClickListeners(final TagTreeViewHolder vh, final TagTreeItemData data) {
        vh.levelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null)
                    listener.onItemClick(data,vh.getLayoutPosition());
            }
        });

        vh.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null)
                    listener.onChildExpandClick(data,vh.getLayoutPosition());
            }
        });

        vh.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener!=null)
                    listener.onItemLongClick(data,vh.getLayoutPosition());
                // The long press is always consumed, even with no listener, so no plain click
                // follows it.
                return true;
            }
        });

        vh.childLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null)
                    listener.onItemClick(data,vh.getLayoutPosition());
            }
        });
    }

    /**
     * Search-style rows never show a count. SearchCommAir shows an open or closed folder and dims
     * its name when inactive; TagAdd and TagAdmin show fixed icons; any other type hides the child
     * area and shows a list icon.
     */
    private void bindSearchItem(TagTreeViewHolder vh,TagTreeItemData data) {
        vh.childLayout.setVisibility(View.VISIBLE);
        vh.childSumText.setVisibility(View.GONE);
        vh.childExpandIcon.setIconTextRes(data.isExpanded()?R.string.ico_arrow_up:R.string.ico_arrow_down);
        vh.childExpandIcon.setVisibility(data.hasChildren()?View.VISIBLE:View.GONE);
        vh.levelIcon.setIconColorRes(R.color.colorToolIco);

        switch (data.getType()) {
            case SearchCommAir:
                vh.levelIcon.setIconTextRes(data.isExpanded()?R.string.ico_folderOpen:R.string.ico_folder);
                vh.nameText.setTextColor(data.isActive()?textColor:grayTextColor);
                break;
            case TagAdd:
                vh.levelIcon.setIconTextRes(R.string.ico_add);
                break;
            case TagAdmin:
                vh.levelIcon.setIconTextRes(R.string.ico_set);
                break;
            default:    //SearchComm
                vh.childLayout.setVisibility(View.GONE);
                vh.levelIcon.setIconTextRes(R.string.ico_list);
                break;
        }

        vh.levelLayout.setPadding(calcIndent(data.getLevel()),0,0,0);
    }

    /**
     * Group rows never show a count. Only TagGroupAir and TagGroupAdmin keep the child area with
     * its expand arrow; other group types hide it.
     */
    private void bindGroupItem(TagTreeViewHolder vh,TagTreeItemData data) {
        vh.childLayout.setVisibility(View.VISIBLE);
        vh.childExpandIcon.setIconTextRes(data.isExpanded()?R.string.ico_arrow_up:R.string.ico_arrow_down);
        vh.childExpandIcon.setVisibility(data.hasChildren()?View.VISIBLE:View.GONE);

        switch (data.getType()) {
            case TagGroupAir:
                vh.levelIcon.setIconTextRes(R.string.ico_list_group);
                break;
            case TagGroupAdmin:
                vh.levelIcon.setIconTextRes(R.string.ico_set);
                break;
            default:  //TagGroup:
                vh.childLayout.setVisibility(View.GONE);
                vh.levelIcon.setIconTextRes(R.string.ico_list1);
                break;
        }

        vh.childSumText.setVisibility(View.GONE);
        vh.levelLayout.setPadding(calcIndent(data.getLevel()),0,0,0);
    }

    /**
     * Level 1 gets no indent; e.g. level 3 gives 2 × indentWidth.
     */
    private int calcIndent(int level) {
        return (level-1)*indentWidth;
    }

    /**
     * Tag rows pick their icon from the tag type. Tag id "0" of General type and the OutTimeTodo,
     * Inbox and AllThings types get the tool icon. Names of disabled tags are struck through and
     * light grey. The expand arrow follows the tag's own children, counting disabled ones only
     * when the data source shows them.
     */
    private void bindTagItem(TagTreeViewHolder vh,TagTreeItemData data,int position) {
        final Tag tag = data.getTag();
        vh.childLayout.setVisibility(View.VISIBLE);
        vh.childSumText.setVisibility(showSums ? View.VISIBLE : View.GONE);

        switch (tag.getTagType()) {
            case Goal:
                vh.levelIcon.setIconTextRes(R.string.ico_goalGroup);
                vh.levelIcon.setIconColorRes(R.color.btnColor);
                break;
            case Dir:
                // Directory rows hide the count even when sums are on.
                vh.childSumText.setVisibility(View.GONE);
                vh.levelIcon.setIconTextRes(data.isExpanded() ? R.string.ico_folderOpen : R.string.ico_folder);
                break;
            case General:
                if (tag.getTagId().equals("0")) {
                    vh.levelIcon.setIconTextRes(R.string.ico_tool);
                    vh.levelIcon.setIconColorRes(R.color.btnColor);
                } else
                    vh.levelIcon.setIconTextRes(R.string.ico_tag);
                break;
            case OutTimeTodo:
                vh.levelIcon.setIconColorRes(R.color.timeOut);
                vh.levelIcon.setIconTextRes(R.string.ico_tool);
                break;
            case Inbox:
                vh.levelIcon.setIconTextRes(R.string.ico_tool);
                vh.levelIcon.setIconColorRes(R.color.btnColor);
                break;
            case AllThings:
                allThingsPosition=position;
                vh.levelIcon.setIconColorRes(R.color.btnColor);
                vh.levelIcon.setIconTextRes(R.string.ico_tool);
                break;
            default:
                vh.levelIcon.setIconTextRes(R.string.ico_list);
                break;
        }

        if (tag.getStatus() == Tag.TagStatus.Disable) {
            // The strike-through flag is set or cleared on every bind because a recycled TextView
            // keeps the previous row's paint flags.
            vh.nameText.setPaintFlags(vh.nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            vh.nameText.setTextColor(Color.LTGRAY);
        } else {
            vh.nameText.setPaintFlags(vh.nameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            vh.nameText.setTextColor(data.isActive()?textColor:grayTextColor);
        }

        if (showSums) {
            int sumCount = tag.getTodoThingsSum();
            // A negative sum hides the count and replaces the icon chosen above with an open or
            // closed folder.
            if (sumCount < 0) {
                vh.childSumText.setVisibility(View.GONE);
                vh.levelIcon.setIconTextRes(data.isExpanded() ? R.string.ico_folderOpen : R.string.ico_folder);
            } else {
                String ss = String.valueOf(sumCount);
                vh.childSumText.setText(ss);
            }
        }

        vh.childExpandIcon.setIconTextRes(data.isExpanded()? R.string.ico_arrow_up: R.string.ico_arrow_down);
        // Unlike group and search rows, which use data.hasChildren, the arrow here asks the tag
        // itself.
        vh.childExpandIcon.setVisibility(tag.hasChild(itemProvider.isShowDisabled())?View.VISIBLE: View.GONE);
        int point=0;
        if (showRootLevel) point=1; //多一级全部待办事项层级

        // With the root level shown, a level-1 tag is indented one step, e.g. 1 × indentWidth.
        vh.levelLayout.setPadding(calcIndent(tag.getLevel()+point),0,0,0);
    }

    @Override
    public int getItemCount() {
        return itemProvider.size();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // A drop on the same position is not reported.
        if (fromPosition==toPosition) return;

        if (listener!=null)
            listener.onItemMoved(fromPosition,toPosition);
    }

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        // Only rows of type Tag may start a drag, never the row whose tag id is Tag.ALL_TAG_ID,
        // and never while dragging is disabled.
        boolean r=false;
        if (dragEnabled) {
            TagTreeItemData data = itemProvider.getItem(position);
            if (data.getType() == TagTreeItemData.emTagTreeItemType.Tag) {
                if (!data.getTag().getTagId().equals(Tag.ALL_TAG_ID)) {
                    r = true;
                }
            }
        }
        return r;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        // Returning null puts no range limit on dragging.
        if (!showSums) return null;
        // Drag is kept between the row after AllThings and the fourth-last row; e.g. with 20 rows
        // and AllThings at 2 the range is 3 to 16.
        return new ItemDraggableRange(allThingsPosition+1,this.getItemCount()-4);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Any drop target is accepted while dragging is enabled; the limits come from
        // onGetItemDraggableRange.
        return dragEnabled;
    }

    public void setListener(TagTreeListener listener) {
        this.listener = listener;
    }

    public class TagTreeViewHolder extends AbstractDraggableItemViewHolder {
        public FrameLayout container;
        public LinearLayout mainLayout;
        public FrameLayout levelLayout;
        public PrintView levelIcon;
        public TextView nameText;
        public LinearLayout childLayout;
        public TextView childSumText;
        public PrintView childExpandIcon;

        public TagTreeViewHolder(View v) {
            super(v);
            container=(FrameLayout)v.findViewById(R.id.container);
            mainLayout=(LinearLayout)v.findViewById(R.id.lyMain);
            levelLayout=(FrameLayout)v.findViewById(R.id.flyLevel);
            levelIcon=(PrintView)v.findViewById(R.id.pvLevelImg);
            nameText=(TextView)v.findViewById(R.id.txtName);
            childLayout=(LinearLayout)v.findViewById(R.id.lyChild);
            childSumText=(TextView)v.findViewById(R.id.txtChildSum);
            childExpandIcon=(PrintView)v.findViewById(R.id.pvChildExp);
        }
    }

    public class LineViewHolder extends RecyclerView.ViewHolder {
        public LineViewHolder(View v) {
            super(v);
        }
    }

    public interface TagTreeListener {
        void onItemMoved(int from,int to);
        void onItemClick(TagTreeItemData data,int layoutPosition);
        void onChildExpandClick(TagTreeItemData data,int layoutPosition);
        void onItemLongClick(TagTreeItemData data,int layoutPosition);
    }
}
