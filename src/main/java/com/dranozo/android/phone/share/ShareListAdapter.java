/*
 * Adapts a DataProvider's grouped "things" to an expandable, swipeable RecyclerView using the
 * advrecyclerview library. Group rows show a title followed by their child count. Child rows show
 * one thing's title, styled by status, with optional dates and tags, a priority-colored icon, an
 * indent and, when details are visible, repeat and sub-thing buttons. Tapping those buttons asks
 * the provider to expand or collapse rows, then rebinds the whole list. Swiping a row left or
 * right removes it from the provider and notifies the expand manager. Both the button handlers and
 * the swipe actions then notify the optional change listener.
 */
package com.dranozo.android.phone.share;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.thing.DateFormatUtils;
import com.dranozo.android.phone.thing.ThingItem;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.utils.DateTime;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableSwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;

import java.util.Calendar;

/**
 * Groups and children each use a single layout and view type. Row ids come from the provider's
 * items, which is what the stable-id setting in the constructor depends on.
 */
public class ShareListAdapter extends AbstractExpandableItemAdapter<ShareListAdapter.MyGroupViewHolder, ShareListAdapter.MyChildViewHolder>
        implements ExpandableSwipeableItemAdapter<ShareListAdapter.MyGroupViewHolder, ShareListAdapter.MyChildViewHolder> {

    /**
     * Used by the swipe actions to report removals by group and child position, not by flat
     * adapter position.
     */
    private final RecyclerViewExpandableItemManager expandManager;
    private Context context;
    private Resources resources;
    /**
     * The single source for counts, items and all mutations. The adapter keeps no copy of the
     * rows, so every bind reads the provider's current state.
     */
    private DataProvider dataProvider;
    /**
     * Optional. Every call site checks it for null first.
     */
    private OnDataChangedListener changeListener;

    /**
     * Colors are resolved once in the constructor, so later resource or theme changes are not
     * picked up by an existing adapter.
     */
    private int textColor;
    private int textColorGray;
    private int timeOutColor;
    private int finishColor;
    private int nearTimeColor;
    /**
     * Both sizes are in pixels, converted from 16sp and 14sp, because AbsoluteSizeSpan's int
     * constructor takes pixels.
     */
    private int textSize;
    private int smallTextSize;
    /**
     * Read only in onBindChildViewHolder, so a change shows on a row only when that row is bound
     * again.
     */
    private boolean detailsVisible = true;

    /**
     * Does not notify the adapter itself. The caller has to trigger a rebind for rows already on
     * screen to change.
     */
    public void setDetailsVisible(boolean detailsVisible) {
        this.detailsVisible = detailsVisible;
    }

    /**
     * The provider and expand manager are kept for the adapter's lifetime. The context is kept for
     * color lookups and dp conversion during binding.
     */
    public ShareListAdapter(RecyclerViewExpandableItemManager expandManager
            , DataProvider dataProvider, Context context) {

        this.expandManager = expandManager;
        this.dataProvider = dataProvider;
        // Stable ids require getGroupId and getChildId to keep returning the same id for the same
        // item as the data set changes.
        setHasStableIds(true);

        this.context = context;
        resources = context.getResources();
        //初始化颜色
        textColor = ContextCompat.getColor(context, R.color.textColor);
        textColorGray = ContextCompat.getColor(context, R.color.textColorGary);
        timeOutColor = ContextCompat.getColor(context, R.color.timeOut);
        finishColor = ContextCompat.getColor(context, R.color.finish);
        nearTimeColor = ContextCompat.getColor(context, R.color.nearTime);
        smallTextSize = DensityUtils.sp2px(context, 14.0f);
        textSize = DensityUtils.sp2px(context, 16.0f);
    }

    @Override
    public int getGroupCount() {
        return dataProvider.getGroupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return dataProvider.getChildCount(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // This method need to return a stable value (it won't be changed even after changing the data-set).
        return dataProvider.getGroupItem(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // This method need to return a stable value (it won't be changed even after changing the data-set).
        return dataProvider.getThingItem(groupPosition, childPosition).getId();
    }

    /**
     * Returning 0 here and for children means one holder type per level, matching the single
     * layout each create method inflates.
     */
    @Override
    public int getGroupItemViewType(int groupPosition) {
        return 0;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public MyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_thing_list_group_item, parent, false);
        return new MyGroupViewHolder(v);
    }

    @Override
    public MyChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_thing_list_item, parent, false);
        return new MyChildViewHolder(v);
    }

    @Override
    public void onBindGroupViewHolder(MyGroupViewHolder holder, int groupPosition, int viewType) {
        // Runs on every bind because it sets both height and visibility in each branch, restoring
        // a recycled holder that had earlier been hidden.
        updateGroupHeight(holder, groupPosition);
        final DataProvider.GroupItem item = dataProvider.getGroupItem(groupPosition);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(item.getTitle());
        final int count = dataProvider.getChildCount(groupPosition);
        // For a title "Work" with 3 children the text becomes "Work 3". The color span runs from
        // index 4 (the title length) to 6, so it covers the space and the number but not the
        // title.
        stringBuilder.append(" " + count);
        // The out-of-time color is used only when the group has children and its tag id equals the
        // out-of-time tag id. A group with no children is grayed even for that tag. getTagId must
        // not return null here.
        boolean isOutTime = count > 0 && item.getTagId().equals(Tag.OUTTIME_TAG_ID);
        stringBuilder.setSpan(new ForegroundColorSpan(isOutTime ? timeOutColor : textColorGray)
                , item.getTitle().length(), stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        holder.titleView.setText(stringBuilder);

        final int expandState = holder.getExpandStateFlags();
        // Copies the expanded bit from the holder's flags onto the item, so the provider's item
        // reflects whether the group is open when it is bound.
        item.setExpanded((expandState & RecyclerViewExpandableItemManager.STATE_FLAG_IS_EXPANDED) != 0);

        // set swiping properties
        holder.setSwipeItemHorizontalSlideAmount(0);

    }

    /**
     * With zero or one group the header is collapsed to height 0 and made GONE, so a single group
     * shows only its children. With two or more groups the header gets 35dp converted to pixels
     * and is made visible again.
     */
    private void updateGroupHeight(MyGroupViewHolder holder, int groupPosition) {
        if (getGroupCount() < 2) {
            ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).height = 0;
            holder.itemView.setVisibility(View.GONE);
        } else {
            ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).height = DensityUtils.dp2px(context, 35.0f);
            holder.itemView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBindChildViewHolder(MyChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
        // The thing's title text is built by setThingText, which also appends the optional dates
        // and tags.
        final ThingItem thingItem = dataProvider.getThingItem(groupPosition, childPosition);
        final Thing thing = thingItem.getThing();
        //设置事项内容
        setThingText(holder.titleView, thing);
        //设置level颜色
        int colorRes;
        // Only priorities 2 to 5 get a level color. Any other value, such as 0, 1 or 6, falls back
        // to the gray text color.
        switch (thing.getPriority()) {
            case 2:
                colorRes = R.color.level2;
                break;
            case 3:
                colorRes = R.color.level3;
                break;
            case 4:
                colorRes = R.color.level4;
                break;
            case 5:
                colorRes = R.color.level5;
                break;
            default:
                colorRes = R.color.textColorGary;
        }
        holder.levelIcon.setIconColor(ContextCompat.getColor(context, colorRes));

        // The indent is applied as left padding in pixels on the swipe container. The button click
        // handlers later read their parent view's left padding and pass it to the provider.
        int indent = thingItem.getIndent();
        holder.thingLayout.setPadding(indent, 0, 0, 0);

        // set swiping properties
        holder.setSwipeItemHorizontalSlideAmount(0);

        // When details are hidden both buttons are simply made GONE. Their earlier click listeners
        // are left in place on recycled holders but cannot be reached while hidden.
        if (!detailsVisible) {
            //如果设置了不展开，重复事项和子事项都隐藏起来
            holder.repeatLayout.setVisibility(View.GONE);
            holder.childLayout.setVisibility(View.GONE);
        } else {
            //可重复事项按钮
            bindRepeatButton(holder, thingItem, groupPosition, childPosition);
            //子事项按钮
            bindChildCountButton(holder, thingItem, groupPosition, childPosition);
        }

    }

    /**
     * The repeat button appears only for an item that is both a group item and a group head and
     * whose repeat count exceeds 1. A count of 1 or less hides it, as does any other item. Every
     * path sets visibility, so recycled holders never keep a stale state.
     */
    private void bindRepeatButton(MyChildViewHolder holder, final ThingItem thingItem, final int groupPosition, int childPosition) {
        boolean hasRepeat = thingItem.isGroupItem() && thingItem.isGroupHead();
        if (hasRepeat) {
            // The adapter's group position is converted with getGroupIndex before the repeat count
            // is queried. The click handler repeats this conversion at click time rather than
            // reusing this value.
            int groupIndex = dataProvider.getGroupIndex(groupPosition);
            int count = dataProvider.getRepeatCount(groupIndex, thingItem);
            if (count > 1) {
                holder.repeatLayout.setVisibility(View.VISIBLE);
                holder.repeatSumView.setText(String.valueOf(count));
                //设置展开事件
                holder.repeatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View parent = (View) v.getParent();
                        int indentPadding = parent.getPaddingLeft();
                        // The last argument is passed as true here and in the sub-thing handler.
                        // Toggling can add or remove several child rows at once, so the whole list
                        // is rebound with notifyDataSetChanged instead of a targeted notification,
                        // and only then is the listener told.
                        dataProvider.toggleRepeat(dataProvider.getGroupIndex(groupPosition), thingItem, indentPadding, true);
                        notifyDataSetChanged();
                        if (changeListener != null)
                            changeListener.onDataChanged();
                    }
                });
                //根据当前状态设置图标
                if (thingItem.isGroupExpanded()) {
                    holder.repeatExpandIcon.setIconTextRes(R.string.ico_arrow_up);
                } else {
                    holder.repeatExpandIcon.setIconTextRes(R.string.ico_arrow_down);
                }
            } else {
                holder.repeatLayout.setVisibility(View.GONE);
            }
        } else {
            holder.repeatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a sub-thing count button when the item has children and the provider reports more than
     * zero sub-things, except on the first row of a group in a Thing-type list.
     */
    private void bindChildCountButton(MyChildViewHolder holder, final ThingItem thingItem, final int groupPosition
            , int childPosition) {
        boolean hasChild = thingItem.hasChildren();
        if (hasChild) {
            int groupIndex = dataProvider.getGroupIndex(groupPosition);
            // As with the repeat button, the provider is queried by group index, not by adapter
            // group position.
            int childCount = dataProvider.getSubThingCount(groupIndex, thingItem);
            if (childCount > 0) {
                // childPosition 0 combined with the Thing list type hides the button even when
                // that row has sub-things.
                if (childPosition == 0 &&
                        dataProvider.getListParam().getType() == ThingListParam.ThingListType.Thing) {
                    //组内第一个事项的子事项按钮隐藏处理
                    holder.childLayout.setVisibility(View.GONE);
                } else {
                    holder.childLayout.setVisibility(View.VISIBLE);
                    //插入图标
                    SpannableStringBuilder childSum = new SpannableStringBuilder("c");
                    childSum.append(String.valueOf(childCount));
                    childSum.setSpan(new ForegroundColorSpan(finishColor), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.childSumView.setText(childSum);

                    //设置展开事件
                    holder.childLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View parent = (View) v.getParent();
                            int indentPadding = parent.getPaddingLeft();
                            // Same sequence as the repeat handler: the provider toggles the
                            // sub-things using the parent's padding as the indent, the list is
                            // fully rebound, then the listener is told.
                            dataProvider.toggleChildren(dataProvider.getGroupIndex(groupPosition), thingItem, indentPadding, true);
                            notifyDataSetChanged();
                            if (changeListener != null)
                                changeListener.onDataChanged();
                        }
                    });

                    //根据当前状态设置图标
                    if (thingItem.isExpanded()) {
                        holder.childExpandIcon.setIconTextRes(R.string.ico_arrow_up);
                    } else {
                        holder.childExpandIcon.setIconTextRes(R.string.ico_arrow_down);
                    }
                }
            } else {
                holder.childLayout.setVisibility(View.GONE);
            }
        } else {
            holder.childLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置事项文本，处理颜色和格式
     */
    private void setThingText(TextView titleView, Thing thing) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(thing.getTitle());
        stringBuilder.setSpan(new AbsoluteSizeSpan(textSize), 0, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(thing.getStatus() == Thing.ThingStatus.Todo ? textColor : textColorGray)
                , 0, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // A finished thing is underlined in a Thing-type list and struck through in any other list
        // type.
        if (thing.getStatus() == Thing.ThingStatus.Finish) {
            if (dataProvider.getListParam().getType() == ThingListParam.ThingListType.Thing) {
                stringBuilder.setSpan(new UnderlineSpan(), 0, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                stringBuilder.setSpan(new StrikethroughSpan(), 0, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        // Dates are appended before tags, so tags always come last on the line.
        appendDates(stringBuilder, thing);
        appendTags(stringBuilder, thing);
        titleView.setText(stringBuilder);
    }

    /**
     * 把事项中的Tag附加到事项文字上
     */
    private void appendTags(SpannableStringBuilder stringBuilder, Thing thing) {
        final ConfigCenter configCenter = new ConfigCenter();
        if (!configCenter.isShareShowTag())
            return;

        String tags = thing.getTags();
        // The first and last characters are dropped. A five-character value keeps its middle three
        // characters, and any value of two characters or fewer yields nothing and adds no text.
        if (tags.length() > 2)
            tags = tags.substring(1, tags.length() - 1);
        else
            tags = "";
        if (tags.isEmpty())
            return;

        // The two separator spaces carry no span. The tag style starts at the "#" that follows
        // them.
        stringBuilder.append("  ");
        int start = stringBuilder.length();
        stringBuilder.append("#");
        stringBuilder.append(tags);
        stringBuilder.setSpan(new ForegroundColorSpan(textColorGray), start, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new AbsoluteSizeSpan(smallTextSize), start, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }


    /**
     * 把事项的日期附加到事项文字上
     */
    private void appendDates(SpannableStringBuilder stringBuilder, Thing thing) {
        final ConfigCenter configCenter = new ConfigCenter();
        if (!configCenter.isShareShowTime())
            return;

        stringBuilder.append("  ");
        // Marks the start of the date section after the separator, for the final size span.
        final int start = stringBuilder.length();


        //显示开始时间
        int fromStart = stringBuilder.length();
        String from = DateFormatUtils.format(resources, thing.getDtStart());
        stringBuilder.append(from);
        Calendar nowDay = Calendar.getInstance();
        // The same Calendar instance is used for the start-date and due-date proximity checks, so
        // both compare against one moment.
        if (DateTime.isNearTime(nowDay, thing.getDtStart())) {
            stringBuilder.setSpan(new ForegroundColorSpan(nearTimeColor), fromStart, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            stringBuilder.setSpan(new ForegroundColorSpan(textColorGray), fromStart, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        //显示完成时间或截止时间
        boolean hasFrom = !from.isEmpty();
        // Example: after "Buy  " the start is 5, and "9:00" fills indices 5 to 9. A due date
        // "10:00" then gives "~" at 9 and toStart 9, and its color span covers 10 to 15, leaving
        // "~" outside it.
        int toStart = stringBuilder.length();
        // A finish date takes precedence over a due date. A finished item is shown in the time-out
        // color if it is out of time, otherwise in the finish color.
        if (thing.getDtFinish() != null) {
            //已完成
            String finish = DateFormatUtils.format(resources, thing.getDtFinish());
            if (hasFrom)
                stringBuilder.append("~");
            stringBuilder.append(finish);
            stringBuilder.setSpan(
                    new ForegroundColorSpan(thing.isOutTime() ? timeOutColor : finishColor),
                    toStart + (hasFrom ? 1 : 0), stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else if (thing.getDtEnd() != null) {
            //未完成的显示截止时间，根据时间和当前时的相对情况，显示不同的颜色。
            String end = DateFormatUtils.format(resources, thing.getDtEnd());
            if (hasFrom)
                stringBuilder.append("~");
            stringBuilder.append(end);
            if (thing.isOutTime()) {
                stringBuilder.setSpan(new ForegroundColorSpan(timeOutColor),
                        toStart + (hasFrom ? 1 : 0), stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (DateTime.isNearTime(nowDay, thing.getDtEnd())) {
                stringBuilder.setSpan(new ForegroundColorSpan(nearTimeColor),
                        toStart + (hasFrom ? 1 : 0), stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                stringBuilder.setSpan(new ForegroundColorSpan(textColorGray),
                        toStart + (hasFrom ? 1 : 0), stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        // This size span runs from after the separator to the end, so it also covers the "~" and
        // both dates.
        stringBuilder.setSpan(new AbsoluteSizeSpan(smallTextSize), start, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * A group can be expanded or collapsed only while its row view is enabled.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(MyGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // check is enabled
        return holder.itemView.isEnabled();
    }

    @Override
    public int onGetGroupItemSwipeReactionType(MyGroupViewHolder holder, int groupPosition, int x, int y) {
        // Group and child rows both accept swipes in either horizontal direction.
        return RecyclerViewSwipeManager.REACTION_CAN_SWIPE_BOTH_H;
    }

    @Override
    public void onSetGroupItemSwipeBackground(MyGroupViewHolder holder, int groupPosition, int type) {
        // Any type other than the three listed leaves this at 0, and setBackgroundResource with 0
        // clears the background.
        int bgResId = 0;
        switch (type) {
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgResId = R.color.bg_swipe_item_neutral;
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgResId = R.drawable.share_bg_swipe_item_left;
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgResId = R.drawable.share_bg_swipe_item_right;
                break;
        }

        holder.itemView.setBackgroundResource(bgResId);
    }

    @Override
    public SwipeResultAction onSwipeGroupItem(MyGroupViewHolder holder, int groupPosition, int result) {
        // Left and right swipes both produce the same removing action. Any other result returns
        // null, so no action runs.
        switch (result) {
            case RecyclerViewSwipeManager.RESULT_SWIPED_LEFT:
                return new GroupSwipeAction(this, groupPosition);
            case RecyclerViewSwipeManager.RESULT_SWIPED_RIGHT:
                return new GroupSwipeAction(this, groupPosition);
            default:
                return null;
        }
    }

    @Override
    public int onGetChildItemSwipeReactionType(MyChildViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        return RecyclerViewSwipeManager.REACTION_CAN_SWIPE_BOTH_H;
    }

    @Override
    public void onSetChildItemSwipeBackground(MyChildViewHolder holder, int groupPosition, int childPosition, int result) {
        // Same mapping as for groups: neutral, left and right backgrounds, and 0 (no background)
        // for anything else.
        int bgResId = 0;
        switch (result) {
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgResId = R.color.bg_swipe_item_neutral;
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgResId = R.drawable.share_bg_swipe_item_left;
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgResId = R.drawable.share_bg_swipe_item_right;
                break;
        }

        holder.itemView.setBackgroundResource(bgResId);
    }

    @Override
    public SwipeResultAction onSwipeChildItem(MyChildViewHolder holder, int groupPosition, int childPosition, int result) {
        // As with groups, both directions remove the child and any other result does nothing.
        switch (result) {
            case RecyclerViewSwipeManager.RESULT_SWIPED_LEFT:
                return new ChildSwipeAction(this, groupPosition, childPosition);
            case RecyclerViewSwipeManager.RESULT_SWIPED_RIGHT:
                return new ChildSwipeAction(this, groupPosition, childPosition);
            default:
                return null;
        }
    }

    /**
     * Holds a single listener. Setting a new one replaces the old one, and null turns
     * notifications off.
     */
    public void setChangeListener(OnDataChangedListener listener) {
        this.changeListener = listener;
    }

    /**
     * Called after a repeat or sub-thing toggle and after a swipe removes a group or child.
     */
    public interface OnDataChangedListener {
        void onDataChanged();
    }

    /**
     * The expand manager stores its state flags here, and onBindGroupViewHolder reads them to mark
     * the item as expanded. Only the container frame slides during a swipe.
     */
    public static class MyGroupViewHolder extends AbstractDraggableSwipeableItemViewHolder implements ExpandableItemViewHolder {
        public FrameLayout container;
        public TextView titleView;
        private int expandStateFlags;

        public MyGroupViewHolder(View v) {
            super(v);
            container = (FrameLayout) v.findViewById(R.id.container);
            titleView = (TextView) v.findViewById(android.R.id.text1);
        }

        @Override
        public int getExpandStateFlags() {
            return expandStateFlags;
        }

        @Override
        public void setExpandStateFlags(int flags) {
            expandStateFlags = flags;
        }

        @Override
        public View getSwipeableContainerView() {
            return container;
        }
    }

    /**
     * thingLayout is both the part that slides when swiped and the view that receives the indent
     * padding.
     */
    public static class MyChildViewHolder extends AbstractDraggableSwipeableItemViewHolder {
        public LinearLayout thingLayout;
        public LinearLayout repeatLayout;
        public LinearLayout childLayout;
        public TextView titleView;
        public PrintView levelIcon;
        public TextView repeatSumView;
        public TextView childSumView;
        public PrintView repeatExpandIcon;
        public PrintView childExpandIcon;

        public MyChildViewHolder(View v) {
            super(v);
            thingLayout = (LinearLayout) v.findViewById(R.id.ly_thing);
            repeatLayout = (LinearLayout) v.findViewById(R.id.ly_repeat);
            childLayout = (LinearLayout) v.findViewById(R.id.ly_child);
            titleView = (TextView) v.findViewById(R.id.txtTitle);
            levelIcon = (PrintView) v.findViewById(R.id.pv_level);
            repeatSumView = (TextView) v.findViewById(R.id.txtRepeatSum);
            childSumView = (TextView) v.findViewById(R.id.txtChildSum);
            repeatExpandIcon = (PrintView) v.findViewById(R.id.pv_RepeatExp);
            childExpandIcon = (PrintView) v.findViewById(R.id.pv_ChildExp);
        }

        @Override
        public View getSwipeableContainerView() {
            return thingLayout;
        }
    }

    /**
     * Removes a group after a completed swipe. The provider is updated before the expand manager
     * is notified with the same group position, so the notification matches the data it removed.
     */
    private static class GroupSwipeAction extends SwipeResultActionMoveToSwipedDirection {
        private ShareListAdapter adapter;
        private final int groupPosition;

        GroupSwipeAction(ShareListAdapter adapter, int groupPosition) {
            this.adapter = adapter;
            this.groupPosition = groupPosition;
        }

        @Override
        protected void onPerformAction() {
            // The superclass runs first, then the removal and the listener call.
            super.onPerformAction();

            adapter.dataProvider.removeGroup(groupPosition);

            adapter.expandManager.notifyGroupItemRemoved(groupPosition);

            if (adapter.changeListener != null)
                adapter.changeListener.onDataChanged();
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
        }

        @Override
        protected void onCleanUp() {
            // The adapter reference is dropped during cleanup, so the action does not hold the
            // adapter after it finishes.
            super.onCleanUp();
            // clear the references
            adapter = null;
        }
    }

    /**
     * Child counterpart of GroupSwipeAction: it removes one child by group and child position,
     * then notifies the expand manager and the listener in that order.
     */
    private static class ChildSwipeAction extends SwipeResultActionMoveToSwipedDirection {
        private ShareListAdapter adapter;
        /**
         * Holds the group position, which is passed unchanged to both the provider and the expand
         * manager.
         */
        private final int position;
        private final int childPosition;

        ChildSwipeAction(ShareListAdapter adapter, int position, int childPosition) {
            this.adapter = adapter;
            this.position = position;
            this.childPosition = childPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            // The removal must come before notifyChildItemRemoved so the counts the manager reads
            // from the provider already exclude the removed child.
            adapter.dataProvider.removeChild(position, childPosition);
            adapter.expandManager.notifyChildItemRemoved(position, childPosition);

            if (adapter.changeListener != null)
                adapter.changeListener.onDataChanged();
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
        }

        @Override
        protected void onCleanUp() {
            // As in the group action, the adapter reference is cleared once cleanup runs.
            super.onCleanUp();
            // clear the references
            adapter = null;
        }
    }

}
