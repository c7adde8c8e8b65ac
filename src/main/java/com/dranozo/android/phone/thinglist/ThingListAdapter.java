/*
 * Feeds a RecyclerView from a ThingListDataProvider and shows either tag group rows or thing rows,
 * never both at once, because the view type comes from the provider's group mode rather than from
 * the position. Binding turns provider data into styled text and shows or hides row parts
 * according to list type, outline mode and the ConfigCenter outline style, so a recycled row must
 * be fully reset on each bind. The advrecyclerview drag and swipe managers call in to ask where a
 * drag may start, which range and drop targets are allowed, and which swipe action runs. User
 * actions go out through one optional ItemActionListener; each dispatch checks it for null. Click
 * handlers read the holder's layout position when the click happens, not the position captured at
 * bind time.
 */
package com.dranozo.android.phone.thinglist;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.tag.TagTreeHelper;
import com.dranozo.android.phone.thing.DateFormatUtils;
import com.dranozo.android.phone.thing.ThingItem;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.android.phone.utils.DrawableUtils;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.utils.DateTime;
import com.github.johnkil.print.PrintDrawable;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;

import java.util.Calendar;

/**
 * Binds rows, answers drag and swipe queries, and builds the swipe result actions in one class.
 * The constructor resolves colors, icon spans and pixel sizes once, so each bind reuses them
 * instead of reading resources again.
 */
public class ThingListAdapter extends RecyclerView.Adapter implements DraggableItemAdapter, SwipeableItemAdapter{
    /**
     * Stays null until setListener is called; while it is null, clicks, moves and swipes are not
     * reported to anyone.
     */
    private ItemActionListener listener;
    private ThingListDataProvider dataProvider;
    /**
     * Screen width in pixels minus 16dp. bindTagsText compares it with the measured width of the
     * tags and time text to decide whether the tags get their own line.
     */
    private int contentWidth=0;
    /**
     * Pixel size for the time part of the outline title. The constructor replaces the default of
     * 20 with sp2px(context, 12).
     */
    private int timeTextSize=20;
    private Resources resources;
    /**
     * Priority colors, read at index priority - 1 with grayColor as the fallback when that entry
     * holds no color.
     */
    private TypedArray levelColors;
    private int textColor,grayColor,timeOutColor,finishColor,nearTimeColor,lineColor,groupBgColor;
    /**
     * One alarm icon span and one remark icon span. Every title or time text built by this adapter
     * attaches these same instances.
     */
    private ImageSpan alarmSpan,remarkSpan;
    /**
     * Derived in the constructor: unitPx is 1dp, spacing is 5 units and indentWidth is 10
     * spacings.
     */
    private int unitPx,spacing,indentWidth;
    private Context context;

    /**
     * Base holder for both row types. It returns no swipeable container, so swiping relies on the
     * subclasses' overrides.
     */
    public static class MyHolder extends AbstractDraggableSwipeableItemViewHolder{
        public MyHolder(View itemView) {
            super(itemView);
        }

        @Override
        public View getSwipeableContainerView() {
            return null;
        }
    }

    /**
     * Holder for a tag group row. containerLayout is the swipeable part, and dragHandle is the
     * region that canStartDrag tests.
     */
    public static class GroupHolder extends MyHolder{
        public FrameLayout containerLayout;
        public View addView;
        public View addSpeechView;
        public View dragHandle;
        public TextView titleView;

        public GroupHolder(View itemView) {
            super(itemView);
            containerLayout=(FrameLayout) itemView.findViewById(R.id.container);
            addView=itemView.findViewById(R.id.pv_add);
            addSpeechView=itemView.findViewById(R.id.pv_addSpeech);
            dragHandle=itemView.findViewById(R.id.pv_drag);
            titleView=(TextView) itemView.findViewById(android.R.id.text1);
        }

        @Override
        public View getSwipeableContainerView() {
            return containerLayout;
        }
    }
    
    /**
     * Holder for a thing row. levelLayout doubles as the drag handle in canStartDrag and as the
     * expand target in outline mode.
     */
    public static class ItemHolder extends MyHolder{
        public LinearLayout containerLayout;
        public View levelLayout;
        public LinearLayout repeatLayout;
        public PrintView checkView;
        public LinearLayout childLayout;
        public TextView titleView;
        public TextView tagsView;
        public TextView timeView;
        public TextView repeatSumView;
        public TextView childSumView;
        public PrintView repeatExpView,childExpView;
        public PrintView levelView;
        public View speechView;
        public PrintView dragView;

        public ItemHolder(View itemView) {
            super(itemView);
            containerLayout=(LinearLayout) itemView.findViewById(R.id.ly_thing);
            levelLayout=itemView.findViewById(R.id.ly_level);
            repeatLayout=(LinearLayout) itemView.findViewById(R.id.ly_repeat);
            checkView=(PrintView) itemView.findViewById(R.id.pv_check);
            childLayout=(LinearLayout) itemView.findViewById(R.id.ly_child);
            titleView=(TextView) itemView.findViewById(R.id.txtTitle);
            tagsView=(TextView) itemView.findViewById(R.id.txtTags);
            timeView=(TextView) itemView.findViewById(R.id.txtTime);
            repeatSumView=(TextView) itemView.findViewById(R.id.txtRepeatSum);
            childSumView=(TextView) itemView.findViewById(R.id.txtChildSum);
            repeatExpView=(PrintView) itemView.findViewById(R.id.pv_RepeatExp);
            childExpView=(PrintView) itemView.findViewById(R.id.pv_ChildExp);
            levelView=(PrintView) itemView.findViewById(R.id.pv_level);
            speechView=itemView.findViewById(R.id.pv_speech);
            dragView=(PrintView) itemView.findViewById(R.id.pv_drag);
        }

        @Override
        public View getSwipeableContainerView() {
            return containerLayout;
        }
    }

    /**
     * Receives every user action from this adapter. Positions come either from the holder's layout
     * position at click time or from the drag or swipe manager.
     */
    public interface ItemActionListener{
        void onGroupMoved(int fromPos, int toPos);
        void onItemMoved(int fromPos, int toPos);
        void onItemDeleted(int pos);
        void onItemSwiped(int pos);
        void onItemSwipeAction(int pos);
        void onTagDeleted(String tagId);
        void onItemChecked(int pos);
        void onTagAction(boolean isEdit,String tagId);
        void onItemClick(View view,int pos);
        void onItemLongClick(View view,int pos);
        void onSpeechClick(View view, int pos);
        void onRepeatExpand(View view);
        void onChildExpand(View view);
        void onGroupAddClick(View view,int groupTagPosition);
    }

	/**
	 * Reads the level color array and named colors, builds the two icon spans and computes pixel
	 * sizes before any bind runs.
	 */
	public ThingListAdapter(ThingListDataProvider provider, Context context) {
        this.dataProvider = provider;
        this.context=context;
        resources=context.getResources();
        levelColors=resources.obtainTypedArray(R.array.level_arr);
        textColor= ContextCompat.getColor(context, R.color.textColor);
        grayColor= ContextCompat.getColor(context, R.color.textColorGary);
        timeOutColor= ContextCompat.getColor(context, R.color.timeOut);
        finishColor= ContextCompat.getColor(context, R.color.finish);
        nearTimeColor= ContextCompat.getColor(context, R.color.nearTime);
        lineColor= ContextCompat.getColor(context, R.color.lineColor);
        groupBgColor= ContextCompat.getColor(context, R.color.bg_list_group_item);

        // For example, a 1080 px wide screen where dp2px(context, 16) is 48 gives a contentWidth
        // of 1032.
        contentWidth=resources.getDisplayMetrics().widthPixels- DensityUtils.dp2px(context, 16);
        int flagColor = ContextCompat.getColor(context, R.color.flagColor);
        Drawable alarmDrawable = new PrintDrawable.Builder(context)
                .iconTextRes(R.string.ico_setAlarm)
                .iconSizeDp(15f)
                .iconColor(flagColor)
                .build();
        // Fixed bounds of 40 by 25 pixels, whatever the screen density. ImageSpan sizes its glyph
        // from these bounds, so without them the icon would have no size.
        alarmDrawable.setBounds(0, 0, 40, 25);
        alarmSpan=new ImageSpan(alarmDrawable, ImageSpan.ALIGN_BASELINE);

        Drawable remarkDrawable = new PrintDrawable.Builder(context)
                .iconTextRes(R.string.ico_remark)
                .iconSizeDp(12f)
                .iconColor(flagColor)
                .build();
        remarkDrawable.setBounds(0, 0, 40, 25);
        remarkSpan=new ImageSpan(remarkDrawable, ImageSpan.ALIGN_BASELINE);

        // If dp2px(context, 1) is 2, unitPx is 2, spacing is 10 and indentWidth is 100 pixels.
        unitPx= DensityUtils.dp2px(context, 1);
        spacing=unitPx*5;
        indentWidth=spacing*10;
        timeTextSize= DensityUtils.sp2px(context,12);

        // Stable ids let RecyclerView and the drag and swipe managers follow a row across moves
        // and full refreshes. getItemId supplies them from the provider.
        setHasStableIds(true);
	}




    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent,viewType);
    }

    /**
     * View type 0 inflates the group layout; any other value inflates the thing layout. This
     * mapping has to match getItemViewType and the holder class check in bindHolder.
     */
    public MyHolder inflateHolder(ViewGroup parent, int viewType){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        if (viewType==0){
            view = inflater.inflate(R.layout.thing_list_group_item,parent,false);
            return new GroupHolder(view);
        }else{
            view = inflater.inflate(R.layout.thing_list_item_check,parent,false);
            return new ItemHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindHolder((MyHolder)holder,position);
    }

    /**
     * Chooses the bind path by holder class, which is safe only because inflateHolder and
     * getItemViewType agree on the type.
     */
    public void bindHolder(MyHolder holder,int position){
        if (holder instanceof GroupHolder){
            bindGroupHolder((GroupHolder)holder,position);
        } else{
            bindItemHolder((ItemHolder)holder,position);
        }
    }

    /**
     * Sets the title, the count, the buttons and the background of a tag row. The button listeners
     * capture tagItem, so they report the tag that was bound here.
     */
    private void bindGroupHolder(final GroupHolder holder,final int position) {
        final ThingListDataProvider.TagItem tagItem=dataProvider.getTagItem(position);
        // A missing tag item returns early, leaving whatever the recycled view showed before.
        if (tagItem==null)return;

        // The id "addGroupTag" marks the special add row, which gets a centered title, no buttons,
        // no count, no drag and no swipe.
        boolean isAddGoup=tagItem.getTagId().equals("addGroupTag");
        styleGroupHolder(holder,tagItem,isAddGoup);

        // A tap anywhere on the container of any group row, not only the add row, reports
        // onGroupAddClick.
        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchGroupAddClick(v,holder.getLayoutPosition());
            }
        });
        holder.addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addView reports onTagAction with false, while addSpeechView reports it with
                // true.
                dispatchTagClick(tagItem.getTagId());
            }
        });
        holder.addSpeechView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchTagEdit(tagItem.getTagId());
            }
        });
        SpannableStringBuilder builder = new SpannableStringBuilder(tagItem.getName());
        if (!isAddGoup){
            // The number shown is getDepth() of the same tag item. For a tag named "Work" with
            // value 3, the text becomes "Work 3" and the color span covers " 3", from index 4 to
            // 6. It turns timeOutColor only for the OUTTIME tag with a value above zero.
            int thingCount = dataProvider.getTagItem(position).getDepth();
            builder.append(" "+ thingCount);
            boolean isOut = thingCount > 0 && tagItem.getTagId()
                    .equals(Tag.OUTTIME_TAG_ID);
            builder.setSpan(new ForegroundColorSpan(isOut ? timeOutColor
                            : grayColor), tagItem.getName().length(), builder.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        holder.titleView.setText(builder);

        // set background resource (target view ID: container)
        final int dragState = holder.getDragStateFlags();
        final int swipeState = holder.getSwipeStateFlags();

        // The group color is set on every bind, so a color left by dragging is cleared. The block
        // below replaces it only when the drag or swipe state has changed.
        holder.containerLayout.setBackgroundColor(groupBgColor);
        if (((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_UPDATED) != 0) || (((swipeState & RecyclerViewSwipeManager.STATE_FLAG_IS_UPDATED) != 0))) {
            int bgResId;

            if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.color.bg_item_dragging_state;
                DrawableUtils.clearState(holder.containerLayout.getForeground());
            } else {
                bgResId = R.color.bg_list_group_item;
            }
            holder.containerLayout.setBackgroundResource(bgResId);
        }
        // Resets any horizontal slide left on a recycled holder by an earlier swipe.
        holder.setSwipeItemHorizontalSlideAmount(0);
    }

    /**
     * On the add row, all three buttons are hidden and the title is centered with no padding. On
     * other rows, the drag handle shows only in TagGroup lists, and the add buttons show only when
     * TagSys finds the tag and TagTreeHelper.canAddThing allows it.
     */
    private void styleGroupHolder(GroupHolder holder,ThingListDataProvider.TagItem tagItem, boolean isAddGroup) {
        if (isAddGroup) {
            holder.addView.setVisibility(View.GONE);
            holder.addSpeechView.setVisibility(View.GONE);
            holder.dragHandle.setVisibility(View.GONE);
            holder.titleView.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            holder.titleView.setPadding(0,0,0,0);
        } else {
            holder.dragHandle.setVisibility(dataProvider.getListParam().getType() == ThingListParam.ThingListType.TagGroup ? View.VISIBLE
                            : View.GONE);
            // Indents the title by indentWidth (10 spacings). The add row resets the padding to
            // zero, so every recycled view gets an explicit padding.
            holder.titleView.setPadding(indentWidth,0,0,0);
            holder.titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            Tag tag = TagSys.getTag(tagItem.getTagId());
            if (tag != null && TagTreeHelper.canAddThing(tag)) {
                holder.addView.setVisibility(View.VISIBLE);
                holder.addSpeechView.setVisibility(View.VISIBLE);
            } else {
                holder.addView.setVisibility(View.GONE);
                holder.addSpeechView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Binds a thing row step by step. bindClickListeners sets the selection background first, and
     * the drag or swipe block at the end may replace it.
     */
    private void bindItemHolder(final ItemHolder holder,final int position){
        final ThingItem item=dataProvider.getThingAt(position);
        if (item==null)return;
        Thing thing=item.getThing();

        bindClickListeners(holder,item);
        // Passing position == 0 as isFirst hides the outline drag icon on the first row.
        // canStartDrag, the draggable range and onCheckCanDrop also keep that row fixed.
        applyCheckState(holder, thing, position == 0);

        bindTitle(holder.titleView,thing);
        // The compact outline look needs both the ConfigCenter style and the provider's outline
        // mode. In that case bindTitle puts the time inside the title, so the separate tags, time
        // and repeat count views are hidden.
        if (ConfigCenter.isOutlineStyle() && dataProvider.isOutline()){
            holder.tagsView.setVisibility(View.GONE);
            holder.timeView.setVisibility(View.GONE);
            holder.repeatSumView.setVisibility(View.GONE);
            holder.dragView.setIconColor(Color.WHITE);
        }else{
            holder.repeatSumView.setVisibility(View.VISIBLE);
            holder.dragView.setIconColor(lineColor);
            holder.tagsView.setVisibility(View.VISIBLE);
            holder.timeView.setVisibility(View.VISIBLE);
            // The time text is built once and passed to bindTagsText, which measures it together
            // with the tags.
            SpannableStringBuilder builder=buildTimeText(thing);
            holder.timeView.setText(builder);
            bindTagsText(holder, thing, builder);
        }


        //今日语音标签
        bindSpeech(holder, thing);

        //重复列表
        bindRepeatButton(holder, item);

        //层级
        bindLevelButton(holder, item, position);

        // set background resource (target view ID: container)
        final int dragState = holder.getDragStateFlags();
        final int swipeState = holder.getSwipeStateFlags();

        // When the state has changed, the background is chosen in this order: active drag, then
        // selected, then the plain group color.
        if (((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_UPDATED) != 0) || (((swipeState & RecyclerViewSwipeManager.STATE_FLAG_IS_UPDATED) != 0))) {
            int bgResId;

            if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.color.bg_item_dragging_active_state;
            } else if (item.isSelected()) {
                bgResId = R.color.bg_item_selected;
            } else {
                bgResId = R.color.bg_list_group_item;
            }
            holder.containerLayout.setBackgroundResource(bgResId);
        }
        holder.setSwipeItemHorizontalSlideAmount(0);
    }

    private void applyCheckState(final ItemHolder holder, Thing thing, boolean isFirst) {
        int color = levelColors.getColor(thing.getPriority() - 1, grayColor);
        if (dataProvider.isOutline()){
            holder.checkView.setVisibility(View.GONE);
            holder.levelView.setVisibility(View.VISIBLE);
            // Hides the drag icon on the first row. Other rows show it, and it is tinted in
            // bindItemHolder.
            holder.dragView.setVisibility(isFirst?View.GONE:View.VISIBLE);
            if (thing.getPriority() == 1){
                color=grayColor;
            }
            holder.levelView.setIconColor(color);
        }else{
            holder.checkView.setVisibility(View.VISIBLE);

            if (thing.getStatus() == Thing.ThingStatus.Todo) {
                holder.checkView.setIconTextRes(thing.isOutline() ? R.string.ico_checkTree : R.string.ico_square);
            } else {
                holder.checkView.setIconTextRes(thing.isOutline() ? R.string.ico_checkedTree: R.string.ico_checked);
            }
            // The check listener is attached only when the checkbox is visible, and it reports the
            // layout position at click time.
            holder.checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemChecked(holder.getLayoutPosition());
                }
            });

            holder.levelView.setVisibility(View.GONE);
            holder.dragView.setVisibility(View.GONE);
            holder.checkView.setIconColor(color);
        }
    }

    /**
     * Also resets the parts that every thing row shares: the selection background, the indent
     * padding on levelLayout and the bottom margin.
     */
    private void bindClickListeners(final ItemHolder holder, final ThingItem item) {
        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchItemClick(v,holder.getLayoutPosition());
            }
        });
        holder.containerLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no ordinary click follows it.
                dispatchItemLongClick(v,holder.getLayoutPosition());
                return true;
            }
        });
        holder.containerLayout.setBackgroundResource(item.isSelected()?R.color.bg_item_selected:R.color.bg_item_normal_state);
        // item.getIndent() is used directly as a left padding in pixels, which shifts the level
        // icon to show nesting.
        holder.levelLayout.setPadding(item.getIndent(),0,0,0);

        // The cast relies on the container's parent being a FrameLayout. The bottom margin is 0 in
        // the compact outline look and 2 pixels otherwise.
        FrameLayout.LayoutParams params= (FrameLayout.LayoutParams) holder.containerLayout.getLayoutParams();
        params.bottomMargin=ConfigCenter.isOutlineStyle()&&dataProvider.isOutline()?0:2;
        holder.containerLayout.setLayoutParams(params);
    }

    /**
     * Adds the pixel widths of the tags and the time text, each measured with its own view's
     * paint. If the sum plus 5 is larger than contentWidth, the tags go below the time line;
     * otherwise they go below the title. For example, 600 + 450 + 5 > 1032, so the tags drop below
     * the time.
     */
    private void bindTagsText(ItemHolder holder, Thing thing, SpannableStringBuilder builder) {
        String tags = extractTags(thing);
        holder.tagsView.setText(tags);

        int timeLen= (int) (holder.tagsView.getPaint().measureText(tags)+holder.timeView.getPaint().measureText(builder.toString()));
        // New LayoutParams on each bind replace every rule left by an earlier bind. Editing the
        // old params would keep a stale BELOW rule.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (timeLen + 5 > contentWidth) {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.txtTime);
        } else {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.txtTitle);
        }
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        holder.tagsView.setLayoutParams(layoutParams);
    }

    /**
     * Shows the repeat count only on the head of a group item, and only when the provider counts
     * more than one child. A count of 0 or 1 hides the control.
     */
    private void bindRepeatButton(ItemHolder holder, final ThingItem item) {
        if (item.isGroupItem() && item.isGroupHead()) {
            int count = dataProvider.countGroupChildren(dataProvider.getThingData(), item);
            if (count > 1) {
                holder.repeatLayout.setVisibility(View.VISIBLE);
                holder.repeatSumView.setText(String.valueOf(count));

                holder.repeatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is deselected before toggling, and notifyDataSetChanged then
                        // rebinds every row so the new rows and the arrow appear.
                        item.setSelected(false);
                        // The clicked view's parent supplies the left padding that toggleGroup
                        // receives.
                        View layout=(View) v.getParent();
                        int paddingLeft=layout.getPaddingLeft();
                        dataProvider.toggleGroup(dataProvider.getThingData(), item, paddingLeft, true);
                        notifyDataSetChanged();
                        if (listener != null)
                            listener.onRepeatExpand(v);
                    }
                });

                holder.repeatExpView.setIconTextRes(item.isGroupExpanded() ? R.string.ico_arrow_up
                        : R.string.ico_arrow_down);
            } else {
                holder.repeatLayout.setVisibility(View.GONE);
            }
        } else {
            holder.repeatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * In the compact outline look, the level icon becomes the expand arrow and the child count
     * view is hidden. Otherwise the icon is a plain dot with tighter padding, and bindChildButton
     * shows the child count.
     */
    private void bindLevelButton(final ItemHolder holder, final ThingItem item, int position) {
        boolean isOutline=ConfigCenter.isOutlineStyle() && dataProvider.isOutline();

        if (isOutline) {
            holder.childLayout.setVisibility(View.GONE);
            holder.levelView.setPadding(spacing*4,0,spacing*2,0);
            if (item.hasChildren()) {
                int count = dataProvider.countChildren(dataProvider.getThingData(), item);
                if (count > 0) {
                    if (dataProvider.isOutline() && position==0){
                        // For the first row, the arrow shows the provider's showFinished flag
                        // instead of the item's expanded state.
                        holder.levelView.setIconTextRes(dataProvider.showFinished ? R.string.ico_arrow_down_small : R.string.ico_arrow_right_small);
                    }else{
                        holder.levelView.setIconTextRes(item.isExpanded() ? R.string.ico_arrow_down_small : R.string.ico_arrow_right_small);
                    }

                    holder.levelLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.setSelected(false);
                            // On the first row, a tap flips showFinished and reloads that item's
                            // children instead of expanding it.
                            if (dataProvider.isOutline() && holder.getLayoutPosition()==0){
                                dataProvider.showFinished=!dataProvider.showFinished;
                                dataProvider.refreshChildren(item);
                            }else{
                                dataProvider.expandItem(dataProvider.getThingData(), item, item.getIndent(), true);
                            }
                            notifyDataSetChanged();
                            if (listener != null)
                                listener.onChildExpand(v);
                        }
                    });
                } else {
                    // Clears any listener a recycled holder kept from an earlier row with
                    // children, so a dot cannot trigger an expand.
                    holder.levelLayout.setOnClickListener(null);
                    holder.levelView.setIconTextRes(R.string.ico_dian);
                }
            } else {
                holder.levelLayout.setOnClickListener(null);
                holder.levelView.setIconTextRes(R.string.ico_dian);
            }
        }else{
            holder.levelView.setPadding(spacing*2,0,spacing,0);
            bindChildButton(holder, item);
        }
    }

    /**
     * Shows "c" followed by the child count, with only the "c" tinted: a count of 4 gives "c4"
     * with the span covering index 0 to 1. The control is hidden when there are no counted
     * children, and also for layout position 0 in a Thing list.
     */
    private void bindChildButton(ItemHolder holder, final ThingItem item) {
        holder.levelView.setIconTextRes(R.string.ico_dian);
        if (item.hasChildren()) {
            int count = dataProvider.countChildren(dataProvider.getThingData(), item);
            if (count > 0) {
                if (holder.getLayoutPosition()==0 && dataProvider.getListParam().getType()== ThingListParam.ThingListType.Thing){
                    holder.childLayout.setVisibility(View.GONE);
                }else {
                    holder.childLayout.setVisibility(View.VISIBLE);
                    SpannableStringBuilder builder = new SpannableStringBuilder("c" + String.valueOf(count));
                    builder.setSpan(new ForegroundColorSpan(finishColor), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.childSumView.setText(builder);

                    holder.childLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.setSelected(false);
                            View layout=(View) v.getParent();
                            int paddingLeft=layout.getPaddingLeft();
                            // Expands the children at the indent given by the parent's left
                            // padding, then rebinds everything so the new rows appear.
                            dataProvider.expandItem(dataProvider.getThingData(), item, paddingLeft, true);
                            notifyDataSetChanged();
                            if (listener != null)
                                listener.onChildExpand(v);
                        }
                    });

                    holder.childExpView.setIconTextRes(item.isExpanded() ? R.string.ico_arrow_up
                            : R.string.ico_arrow_down);
                }
            } else {
                holder.childLayout.setVisibility(View.GONE);
            }
        }else{
            holder.childLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The speech button shows only for things that have speech, and it reports the layout position
     * at click time.
     */
    private void bindSpeech(final ItemHolder holder, Thing thing) {
        if (thing.hasSpeech()){
            holder.speechView.setVisibility(View.VISIBLE);
            holder.speechView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchSpeechClick(v,holder.getLayoutPosition());
                }
            });
        }else{
            holder.speechView.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the first and last characters when the string is longer than 2: a 5-character value
     * returns its middle 3. A value of length 2 or less gives an empty string.
     */
    private String extractTags(Thing thing) {
        String tags = thing.getTags();
        if (tags.length() > 2) {
            return tags.substring(1, tags.length() - 1);
        }
        return "";
    }

    /**
     * Builds the compact outline title from the title text, a space, the time text and optional
     * icons. A finished thing is grayed and underlined instead of struck through.
     */
    private void bindTitle(TextView titleView, Thing thing) {
        if (ConfigCenter.isOutlineStyle()&&dataProvider.isOutline()){
            // Resets flags to anti-aliasing alone, dropping those that a non-outline binding of this
            // recycled TextView may have left, such as strike-through.
            titleView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            SpannableStringBuilder builder=new SpannableStringBuilder();
            builder.append(thing.getTitle());
            if (thing.getStatus() == Thing.ThingStatus.Finish){
                builder.setSpan(new ForegroundColorSpan(grayColor),0,builder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new UnderlineSpan(),0,builder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else{
                builder.setSpan(new ForegroundColorSpan(textColor),0,builder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            builder.append(" ");
            // For the title "Buy", timeLen is 4 after the space. If the time adds 6 characters,
            // the size span covers index 4 to 10.
            int timeLen=builder.length();
            appendTimeSpan(thing, builder, false);
            builder.setSpan(new AbsoluteSizeSpan(timeTextSize),timeLen,builder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (thing.hasAlarm()){
                timeLen=builder.length();
                // Appends two spaces and puts the icon span only on the second one, so the first
                // stays as a gap. With a length of 10, the span covers index 11 to 12.
                builder.append("  ");
                builder.setSpan(alarmSpan,timeLen+1,builder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (thing.hasRemark()){
                timeLen=builder.length();
                builder.append("  ");
                builder.setSpan(remarkSpan,timeLen+1,builder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            titleView.setText(builder);
        }else{
            titleView.setText(thing.getTitle());
            if (thing.getStatus() == Thing.ThingStatus.Finish) {
                titleView.setTextColor(grayColor);
                titleView.getPaint().setFlags(
                        Paint.STRIKE_THRU_TEXT_FLAG
                                | Paint.ANTI_ALIAS_FLAG);
            } else {
                titleView.setTextColor(textColor);
                titleView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            }
        }
    }

    /**
     * Appends the start text and tints it nearTimeColor when it falls on today. It then appends
     * the finish time, or if there is none the end time. A "~" goes between them only when the
     * start text is not empty, and the color span starts after it.
     */
    private void appendTimeSpan(Thing thing,SpannableStringBuilder builder,boolean withDate){
        int thingTimeLen=builder.length();
        String startText = DateFormatUtils.format(resources, thing.getDtStart());
        // Only buildTimeText passes true; the outline title omits this extra formatTime text.
        if (withDate) startText += DateFormatUtils.formatTime(thing.getDtStart());

        builder.append(startText);

        Calendar now = Calendar.getInstance();
        if (DateTime.isSameDay(now, thing.getDtStart())) {
            builder.setSpan(new ForegroundColorSpan(nearTimeColor), thingTimeLen, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        boolean hasStartTime = !startText.isEmpty();
        // thingTimeLen moves to the end of the start text. With a start of "Mon" and a finish of
        // "Tue" appended at length L, the finish span runs from L+4 to L+7, skipping the "~".
        thingTimeLen=builder.length();
        if (thing.getDtFinish() != null) {
            String dtFinish = DateFormatUtils.format(resources, thing.getDtFinish());
            if (hasStartTime) {
                builder.append("~");
            }
            builder.append(dtFinish);
            // A finish time is tinted timeOutColor when the thing is out of time, otherwise
            // finishColor. An end time is tinted timeOutColor when out of time, nearTimeColor when
            // it is today, otherwise gray.
            builder.setSpan(
                    new ForegroundColorSpan(thing.isOutTime() ? timeOutColor : finishColor),
                    thingTimeLen + (hasStartTime ? 1 : 0), builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } else if ((thing.getDtEnd() != null)){
            String endText = DateFormatUtils.format(resources, thing.getDtEnd());
            if (hasStartTime) {
                builder.append("~");
            }
            builder.append(endText);
            if (thing.isOutTime()){
                builder.setSpan(
                        new ForegroundColorSpan(timeOutColor),
                        thingTimeLen + (hasStartTime ? 1 : 0), builder.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }else if (DateTime.isSameDay(now, thing.getDtEnd())) {
                builder.setSpan(
                        new ForegroundColorSpan(nearTimeColor),
                        thingTimeLen + (hasStartTime ? 1 : 0), builder.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }else{
                builder.setSpan(
                        new ForegroundColorSpan(grayColor),
                        thingTimeLen + (hasStartTime ? 1 : 0), builder.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Builds the separate time line in a fresh builder each call: the time with the formatTime
     * text included, then alarm and remark icons using the same two-space pattern as the title.
     */
    private SpannableStringBuilder buildTimeText(Thing thing) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        appendTimeSpan(thing,builder,true);

        if (thing.hasAlarm()) {
            int currentLen=builder.length();
            builder.append("  ");
            builder.setSpan(alarmSpan,currentLen+1,builder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (thing.hasRemark()) {
            int currentLen=builder.length();
            builder.append("  ");
            builder.setSpan(remarkSpan,currentLen+1,builder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }


	@Override
	public int getItemCount() {
        return dataProvider.getCount();
	}

    @Override
    public long getItemId(int position) {
        // need to return stable (= not change even after reordering) unique ID
        return dataProvider.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, 0 for group mode and 1 otherwise. The drag and swipe
        // code checks getItemViewType(0) to learn the current mode.
        return dataProvider.isGroupMode()?0:1;
    }

    /**
     * Sets the background for the new state before flipping the flag, and redraws only that
     * container without notifying the adapter. A position with no thing is ignored.
     */
    public void toggleSelection(View container,int position) {
        ThingItem item = dataProvider.getThingAt(position);
        if (item == null)return;
        container.setBackgroundResource(item.isSelected()?R.color.bg_item_normal_state:R.color.bg_item_selected);
        item.setSelected(!item.isSelected());
    }

    /**
     * Drops the click when the provider has no thing at that position, so the listener never gets
     * a position without an item.
     */
    private void dispatchItemClick(View v,int pos){
        ThingItem item = dataProvider.getThingAt(pos);
        if (item==null)
            return;
        if (listener!=null)
            listener.onItemClick(v,pos);
    }

    private void dispatchItemLongClick(View v, int layoutPosition) {
        ThingItem item = dataProvider.getThingAt(layoutPosition);
        if (item==null)
            return;
        if (listener!=null)
            listener.onItemLongClick(v,layoutPosition);
    }

    private void dispatchSpeechClick(View v, int pos){
        if (listener!=null)
            listener.onSpeechClick(v, pos);
    }
    private void dispatchGroupAddClick(View v, int pos){
        if (listener!=null)
            listener.onGroupAddClick(v,pos);
    }
    private void dispatchTagClick(String tagId){
        if (listener!=null)
            listener.onTagAction(false,tagId);
    }
    private void dispatchTagEdit(String tagId){
        if (listener!=null)
            listener.onTagAction(true,tagId);
    }


    @Override
	public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return canStartDrag((MyHolder) holder,position,x,y);
    }

    /**
     * Group rows can be dragged only in TagGroup lists, never the add row, and only from the drag
     * handle. Thing rows can be dragged only in Thing lists, never from row 0, and only from
     * levelLayout. The touch point is first moved into the container's coordinates.
     */
    public boolean canStartDrag(MyHolder holder, int position, int x, int y) {
        // x, y --- relative from the itemView's top-left

        boolean isGroup=getItemViewType(position)==0;
        boolean isCanDrag=false;
        if (isGroup){
            if (dataProvider.getListParam().getType() == ThingListParam.ThingListType.TagGroup
                    && !dataProvider.getTagItem(position).getTagId().equals("addGroupTag")) {
                final View containerView = ((GroupHolder) holder).containerLayout;
                final View dragHandleView = ((GroupHolder) holder).dragHandle;

                // Adds 0.5f and truncates, which rounds a positive translation. With a left of 8
                // and a translation of 3.6, offsetX is 8 + 4 = 12, so x = 30 becomes 18.
                final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
                final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

                isCanDrag= isPointInView(dragHandleView, x - offsetX, y - offsetY);
            }
        }else{
            if (dataProvider.getListParam().getType()== ThingListParam.ThingListType.Thing
                    && position != 0){
                final View containerView = ((ItemHolder) holder).containerLayout;
                final View levelHandleView = ((ItemHolder) holder).levelLayout;

                final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
                final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

                isCanDrag= isPointInView(levelHandleView, x - offsetX, y - offsetY);
            }
        }
        return isCanDrag;
    }


    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        return getDraggableRange((MyHolder)holder,position);
    }

    /**
     * With 5 rows, groups may move within 0 to 3, which keeps the last row out of the range.
     * Things may move within 1 to 4, which keeps row 0 fixed.
     */
    public ItemDraggableRange getDraggableRange(MyHolder holder, int position) {
        int type=getItemViewType(position);
        if (type==0){
            return new ItemDraggableRange(0,dataProvider.getCount()-2);
        }else{
            return new ItemDraggableRange(1,dataProvider.getCount()-1);
        }
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // In thing mode, nothing may be dropped onto row 0. Group mode accepts any drop inside the
        // range.
        if (getItemViewType(0)==1 && dropPosition==0)return false;
        return true;
    }

    @Override
    public void onMoveItem(int fromPosition,int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        Log.d("ListGroupAdapter", "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

        // In group mode, the listener hears of the move before the provider reorders its tags, and
        // then the adapter animates the move. In thing mode, only the listener is told; the
        // adapter moves no data and sends no change notice.
        if (getItemViewType(0)==0){
            if (listener!=null){
                listener.onGroupMoved(fromPosition,toPosition);
            }
            dataProvider.moveTag(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }else{
            if (toPosition==0)return;
            if (listener!=null){
                listener.onItemMoved(fromPosition, toPosition);
            }
        }
    }

    @Override
    public int onGetSwipeReactionType(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return getSwipeReactionType((MyHolder)holder,position,x,y);
    }

    /**
     * Swipe is allowed only when the touch starts at least dip2px(context, 40) in from the left
     * and is not on a drag handle. In group mode it also needs a TagGroup list and a row other
     * than the add row. Otherwise the result is REACTION_CAN_NOT_SWIPE_ANY.
     */
    public int getSwipeReactionType(MyHolder holder, int position, int x, int y) {
        int res=RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;

        // Calling canStartDrag here means a touch on a drag handle starts a drag and never a
        // swipe.
        if (x>= DensityUtils.dp2px(context,40)
                && !canStartDrag(holder, position, x, y)
                && (getItemViewType(0)!=0 || (dataProvider.getListParam().getType() == ThingListParam.ThingListType.TagGroup && !dataProvider.getTagItem(position).getTagId().equals("addGroupTag")))
                ){
            res=RecyclerViewSwipeManager.REACTION_CAN_SWIPE_BOTH_H;
        }

        return res;
    }

    @Override
    public void onSetSwipeBackground(RecyclerView.ViewHolder holder, int position, int type) {
        setSwipeBackground((MyHolder)holder,position,type);
    }

    /**
     * Any other type leaves bgRes at 0, which removes the itemView background.
     */
    public void setSwipeBackground(MyHolder holder, int position, int type) {
        int bgRes = 0;
        switch (type) {
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgRes = R.color.bg_swipe_item_neutral;
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgRes = R.drawable.bg_swipe_item_torecy;
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                // A right swipe shows the set background for groups, the finish background for
                // outline things and the time background for other things.
                bgRes = getItemViewType(0) == 0 ? R.drawable.bg_swipe_item_set
                        : dataProvider.isOutline()?R.drawable.bg_swipe_item_finish:R.drawable.bg_swipe_item_time;
                break;
        }
        holder.itemView.setBackgroundResource(bgRes);

    }

    @Override
    public SwipeResultAction onSwipeItem(RecyclerView.ViewHolder holder, int position, int result) {
        return createSwipeAction((MyHolder)holder, position, result);
    }

    /**
     * A left swipe deletes a tag in group mode and starts the swipe action on an item. A right
     * swipe dismisses a group row or deletes an item. Any other result returns null and performs
     * nothing.
     */
    public SwipeResultAction createSwipeAction(MyHolder holder, int position, int result) {
        // Returns null when the result is neither left nor right.
        SwipeResultAction action=null;
        boolean isGroup=getItemViewType(0)==0;
        switch (result) {
            case RecyclerViewSwipeManager.RESULT_SWIPED_LEFT:
                action = isGroup? new SwipeDeleteGroupAction(this,position): new SwipeMoveAction(this,position);
                break;
            case RecyclerViewSwipeManager.RESULT_SWIPED_RIGHT:
                action = isGroup? new SwipeDismissAction(this,position): new SwipeDeleteItemAction(this,position);
                break;
        }
        return action;
    }

    /**
     * Runs on a left swipe in group mode. It takes the tag out of the provider, removes the row
     * with an animation and then reports the tag id.
     */
    private static class SwipeDeleteGroupAction extends SwipeResultActionMoveToSwipedDirection {
        private ThingListAdapter adapter;
        private final int position;

        SwipeDeleteGroupAction(ThingListAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            // The item is read before pickTag runs, so its id is still available for onTagDeleted
            // after the removal.
            ThingListDataProvider.TagItem item = adapter.dataProvider.getTagItem(position);
            adapter.dataProvider.pickTag(position);
            adapter.notifyItemRemoved(position);


            if (adapter.listener!=null){
                adapter.listener.onTagDeleted(item.getTagId());
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            adapter = null;
        }
    }

    /**
     * Runs on a right swipe of a group row. It changes no provider data and reports onItemSwiped
     * only after the slide animation has finished.
     */
    private static class SwipeDismissAction extends SwipeResultActionRemoveItem {
        private ThingListAdapter adapter;
        private final int position;

        SwipeDismissAction(ThingListAdapter adapter,int position) {
            this.adapter = adapter;
            this.position=position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();            
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
            if (adapter.listener!=null) adapter.listener.onItemSwiped(position);
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            adapter = null;
        }
    }

    /**
     * Runs on a left swipe of a thing row. It only reports onItemSwipeAction for that position;
     * the adapter changes no data.
     */
    private static class SwipeMoveAction extends SwipeResultActionMoveToSwipedDirection {
        private ThingListAdapter adapter;
        private final int position;

        SwipeMoveAction(ThingListAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            if (adapter.listener!=null){
                adapter.listener.onItemSwipeAction(position);
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            adapter = null;
        }
    }

    /**
     * Runs on a right swipe of a thing row. It reports onItemDeleted and leaves removing the data
     * to whoever handles that call.
     */
    private static class SwipeDeleteItemAction extends SwipeResultActionRemoveItem {
        private ThingListAdapter adapter;
        private final int position;

        SwipeDeleteItemAction(ThingListAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            if (adapter.listener!=null){
                adapter.listener.onItemDeleted(position);
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            adapter = null;
        }
    }

    /**
     * Tests the point against the view's bounds in its parent's coordinates, counting both edges
     * as inside and adding the view's rounded translation.
     */
    private boolean isPointInView(View view, int localX, int localY) {
        final int offsetX = (int) (ViewCompat.getTranslationX(view) + 0.5f);
        final int offsetY = (int) (ViewCompat.getTranslationY(view) + 0.5f);

        return ((localX >= (view.getLeft() + offsetX)) &&
                (localX <= (view.getRight() + offsetX)) &&
                (localY >= (view.getTop() + offsetY)) &&
                (localY <= (view.getBottom() + offsetY)));
    }

    /**
     * Can be replaced at any time; passing null stops all reporting.
     */
    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }
}
