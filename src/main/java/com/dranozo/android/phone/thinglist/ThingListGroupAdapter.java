/*
 * Shows the groups and children held in ThingListData as an expandable list that can be dragged
 * and swiped, using the advrecyclerview library. Groups are tag headings and children are things.
 * The library calls the overridden hooks, which pass straight to public helper methods that hold
 * the real logic. User actions reach the host through GroupActionListener, and click handlers
 * re-read the holder's position through the expandable manager when they fire. Swipe results run
 * as inner SwipeResultAction classes that change thingListData and notify the manager. Rendering
 * depends on the list type from thingListData.getParam() and on compact/icon mode, and the
 * ignoreNextClick flag links a group long-press to the next expand check.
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
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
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
import com.dranozo.android.phone.thinglist.ThingListData.GroupItem;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.android.phone.utils.DrawableUtils;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.utils.DateTime;
import com.github.johnkil.print.PrintDrawable;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableDraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableSwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;

import java.util.Calendar;

/**
 * Group and child holder types are fixed by the generic parameters, so every hook below receives
 * MyGroupViewHolder or MyChildViewHolder. Stable ids are switched on in the constructor, so
 * getGroupId and getChildId feed the RecyclerView's item identity.
 */
public class ThingListGroupAdapter
        extends AbstractExpandableItemAdapter<ThingListGroupAdapter.MyGroupViewHolder, ThingListGroupAdapter.MyChildViewHolder>
        implements ExpandableDraggableItemAdapter<ThingListGroupAdapter.MyGroupViewHolder, ThingListGroupAdapter.MyChildViewHolder>,
        ExpandableSwipeableItemAdapter<ThingListGroupAdapter.MyGroupViewHolder, ThingListGroupAdapter.MyChildViewHolder> {
    /**
     * Screen width in pixels less 16dp of side margins, set in the constructor. bindTags compares
     * measured tag and time text against it to decide where the tags row is anchored.
     */
    private int screenContentWidth = 0;
    /**
     * Pixel size of the date span in the compact title. The 20 is replaced in the constructor by
     * 12sp converted to pixels.
     */
    private int titleTextSize = 20;
    /**
     * Kept for color lookups and the dp conversions used by the swipe reaction checks.
     */
    private Context context;
    private Resources resources;
    /**
     * May be null; every call through it below is guarded by a null check.
     */
    private GroupActionListener listener;

    /**
     * Holds the groups and children this adapter displays. Counts, items and repeat/child counts
     * are read from it. The swipe actions and toggle clicks change it and then call a notify
     * method so the view follows.
     */
    private ThingListData thingListData;
    /**
     * Converts the adapter's flat positions into packed group/child positions for click handling,
     * and receives removal notifications from the swipe actions.
     */
    private final RecyclerViewExpandableItemManager expandableManager;

    //region 资源管理
    private TypedArray levelDrawables;

    private int titleColor;//标题
    private int grayTextColor;//组和完成的事项颜色
    private int timeOutColor;//时间超时的颜色
    /**
     * Colors the finish date in appendDates and the leading "c" of the child count label.
     */
    private int finishColor;
    private int nearTimeColor;//临近时间的颜色
    /**
     * Icon color of the child drag handle outside compact icon mode.
     */
    private int lineColor;
    /**
     * Background of the add-group row. It is applied after the other group backgrounds so it is
     * the one that remains.
     */
    private int lightGreyColor;
    /**
     * Default group background, set on every group bind before any state-based background.
     */
    private int groupBgColor;

    /**
     * Icon spans built once in the constructor and reused on every bound row. Each one is set over
     * the second of two appended spaces, so the first space acts as a gap.
     */
    private ImageSpan alarmSpan;
    private ImageSpan goalSpan;
    private ImageSpan remarkSpan;

    /**
     * Layout units derived in the constructor: 1dp, 5dp and 50dp. At density 2 these are 2, 10 and
     * 100 pixels.
     */
    private int dividerHeight;
    private int spacingUnit;//间距或布局大小单位
    private int indentWidth;
    //endregion

    private boolean ignoreNextClick = false;



    /**
     * Callbacks to the host. Group and child positions are those in thingListData when the event
     * fires. onTagAction receives true from the speech add button and false from the plain add
     * button. onChildSwiped and onChildRemoved are called before the adapter removes the child
     * from the data.
     */
    public interface GroupActionListener {
        void onGroupSwiped(int groupPosition);
        void onChildSwiped(int groupPosition, int childPosition);
        void onChildMoved(int fromGroupPosition, int toGroupPosition, int fromChildPosition, int toChildPosition);
        void onExpandClick(View view);
        void onGroupClicked(View view, int groupPosition);
        void onChildClicked(View view, int groupPosition, int childPosition);
        void onTagSelected(String tagId, String tagName);
        void onTagAction(boolean dropMode, String tagId);
        void onCollapseClick(View view);
        void onGroupLongClicked(View view, int groupPosition);
        void onChildLongClicked(View view, int groupPosition, int childPosition);
        void onChildSlideEnd(int groupPosition, int childPosition);
        void onSpeechTapped(View view, int groupPosition, int childPosition);
        void onChildRemoved(int groupPosition, int childPosition);
        void onChildRemoveEnd(int groupPosition, int childPosition);
        void onGroupMoved(int fromGroupPosition, int toGroupPosition);
    }

    /**
     * Holder for a group heading row. It stores the expand flags the expandable manager writes, so
     * bindGroupView can read the expanded state. Swiping moves the inner container rather than the
     * whole itemView.
     */
    public static class MyGroupViewHolder extends AbstractDraggableSwipeableItemViewHolder implements ExpandableItemViewHolder {
        public FrameLayout container;
        public View addView;
        public View addSpeechView;
        public View groupDragView;
        public TextView groupTitleView;
        public ExpandableItemIndicator indicatorView;
        /**
         * Written by the expandable manager through setExpandStateFlags. bindGroupView reads it to
         * get the expanded state and whether that state just changed.
         */
        private int expandStateFlags;

        public MyGroupViewHolder(View itemView) {
            super(itemView);
            container = (FrameLayout) itemView.findViewById(R.id.container);
            addView = itemView.findViewById(R.id.pv_add);
            addSpeechView = itemView.findViewById(R.id.pv_addSpeech);
            groupDragView = itemView.findViewById(R.id.pv_drag);
            groupTitleView = (TextView) itemView.findViewById(android.R.id.text1);
            indicatorView = (ExpandableItemIndicator) itemView.findViewById(R.id.indicator);
        }

        @Override
        public int getExpandStateFlags() {
            return expandStateFlags;
        }

        @Override
        public void setExpandStateFlags(int flags) {
            expandStateFlags = flags;
        }

        /**
         * The swipe manager slides this FrameLayout. canExpandGroup and canDragGroup subtract its
         * left/top and translation from the touch point before hit-testing the buttons inside it.
         */
        @Override
        public View getSwipeableContainerView() {
            return container;
        }
    }

    /**
     * Holder for a thing row. The swipeable container is ly_thing, whose left padding carries the
     * item's indent.
     */
    public static class MyChildViewHolder extends AbstractDraggableSwipeableItemViewHolder {
        public LinearLayout thingContainer;
        public LinearLayout repeatLayout;
        public LinearLayout childLayout;
        public TextView titleView;
        public TextView levelView;
        public TextView tagsView;
        public TextView timeView;
        public TextView repeatSumView;
        public TextView childSumView;
        public PrintView repeatExpView;
        public PrintView childExpView;
        public PrintView levelIconView;
        public View speechView;
        /**
         * Drag handle. In compact icon mode it is tinted white rather than hidden, so it keeps its
         * bounds and canDragChild can still hit-test it.
         */
        public PrintView dragView;

        public MyChildViewHolder(View itemView) {
            super(itemView);
            thingContainer = (LinearLayout) itemView.findViewById(R.id.ly_thing);
            repeatLayout = (LinearLayout) itemView.findViewById(R.id.ly_repeat);
            childLayout = (LinearLayout) itemView.findViewById(R.id.ly_child);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
            levelView = (TextView) itemView.findViewById(R.id.txtLevel);
            tagsView = (TextView) itemView.findViewById(R.id.txtTags);
            timeView = (TextView) itemView.findViewById(R.id.txtTime);
            repeatSumView = (TextView) itemView.findViewById(R.id.txtRepeatSum);
            childSumView = (TextView) itemView.findViewById(R.id.txtChildSum);
            repeatExpView = (PrintView) itemView.findViewById(R.id.pv_RepeatExp);
            childExpView = (PrintView) itemView.findViewById(R.id.pv_ChildExp);
            levelIconView = (PrintView) itemView.findViewById(R.id.pv_level);
            speechView = itemView.findViewById(R.id.pv_speech);
            dragView = (PrintView) itemView.findViewById(R.id.pv_drag);
        }

        @Override
        public View getSwipeableContainerView() {
            return thingContainer;
        }
    }

    /**
     * The manager passed in must be the one wrapping this adapter, because click positions and
     * swipe removals go through it. Colors, icon spans and size units are resolved once here and
     * shared by all binds.
     */
    public ThingListGroupAdapter(RecyclerViewExpandableItemManager expandableItemManager, ThingListData listData, Context context) {
        expandableManager = expandableItemManager;
        thingListData = listData;
        setHasStableIds(true);

        this.context = context;
        resources = context.getResources();
        // Typed array read by priority index in bindPriority.
        levelDrawables = resources.obtainTypedArray(R.array.level_arr);
        titleColor = ContextCompat.getColor(context, R.color.textColor);
        grayTextColor = ContextCompat.getColor(context, R.color.textColorGary);
        timeOutColor = ContextCompat.getColor(context, R.color.timeOut);
        finishColor = ContextCompat.getColor(context, R.color.finish);
        nearTimeColor = ContextCompat.getColor(context, R.color.nearTime);
        lineColor = ContextCompat.getColor(context, R.color.lineColor);
        lightGreyColor = ContextCompat.getColor(context, R.color.light_grey);
        groupBgColor = ContextCompat.getColor(context, R.color.bg_list_group_item);

        DisplayMetrics dm = resources.getDisplayMetrics();// 获取屏幕分辨率宽度
        // At 1080 pixels wide and density 3 this gives 1080 - 48 = 1032 pixels.
        screenContentWidth = dm.widthPixels - DensityUtils.dp2px(context, 16f);//16为左右边距

        int iconColor = ContextCompat.getColor(context, R.color.flagColor);
        // Three icon drawables share the flag color but differ in icon size (15, 14 and 12dp).
        // Their bounds are fixed at 40 by 25 pixels, so the span size does not follow screen
        // density.
        PrintDrawable tmpDrawable = new PrintDrawable.Builder(context)
                .iconTextRes(R.string.ico_setAlarm)
                .iconSizeDp(15)
                .iconColor(iconColor)
                .build();
        tmpDrawable.setBounds(0, 0, 40, 25);
        // ALIGN_BASELINE places the icon's bottom on the text baseline of the line it sits in.
        alarmSpan = new ImageSpan(tmpDrawable, ImageSpan.ALIGN_BASELINE);
        tmpDrawable = new PrintDrawable.Builder(context)
                .iconTextRes(R.string.ico_goalGroup)
                .iconSizeDp(14)
                .iconColor(iconColor)
                .build();
        tmpDrawable.setBounds(0, 0, 40, 25);
        goalSpan = new ImageSpan(tmpDrawable, ImageSpan.ALIGN_BASELINE);
        tmpDrawable = new PrintDrawable.Builder(context)
                .iconTextRes(R.string.ico_remark)
                .iconSizeDp(12)
                .iconColor(iconColor)
                .build();
        tmpDrawable.setBounds(0, 0, 40, 25);
        remarkSpan = new ImageSpan(tmpDrawable, ImageSpan.ALIGN_BASELINE);

        // dividerHeight is 1dp, spacingUnit is five times that and indentWidth is ten spacing
        // units, i.e. 1dp, 5dp and 50dp.
        dividerHeight = DensityUtils.dp2px(context, 1f);
        spacingUnit = dividerHeight * 5;
        indentWidth = spacingUnit * 10;

        // At a scaled density of 3 this is 36 pixels.
        titleTextSize=DensityUtils.sp2px(context,12f);
    }

    // region 重写基类的方法
    @Override
    public int getGroupCount() {
        // Counts come straight from thingListData, so any change there must be followed by a
        // notify call before the RecyclerView asks again.
        return thingListData.getGroupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return thingListData.getChildCount(groupPosition);
    }

    /**
     * Falls back to -1 when thingListData has no group at the position.
     */
    @Override
    public long getGroupId(int groupPosition) {
        GroupItem groupItem = thingListData.getGroup(groupPosition);
        return groupItem == null ? -1 : groupItem.getId();
    }

    /**
     * Child ids come from ThingItem.getId(), with -1 when there is no item at the position.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        ThingItem thingItem = thingListData.getChild(groupPosition, childPosition);
        return thingItem == null ? -1 : thingItem.getId();
    }

    /**
     * A single view type is used for groups and children, so the create methods ignore viewType.
     */
    @Override
    public int getGroupItemViewType(int groupPosition) {
        return 0;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * The library hooks from here down only forward to the public methods further on, which hold
     * the logic and can also be called directly.
     */
    @Override
    public MyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        return inflateGroupViewHolder(parent,viewType);
    }

    @Override
    public void onBindGroupViewHolder(MyGroupViewHolder holder, int groupPosition, int viewType) {
        bindGroupView(holder,groupPosition,viewType);
    }

    @Override
    public MyChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return inflateChildViewHolder(parent,viewType);
    }

    @Override
    public void onBindChildViewHolder(MyChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
        bindChildView(holder,groupPosition,childPosition,viewType);
    }

    /**
     * Asked by the library when a group is tapped. Returning false keeps the current expanded
     * state. x and y are touch coordinates within the item view.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(MyGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        return canExpandGroup(holder, groupPosition, x, y, expand);
    }

    @Override
    public boolean onCheckGroupCanStartDrag(MyGroupViewHolder holder, int groupPosition, int x, int y) {
        return canDragGroup(holder, groupPosition, x, y);
    }

    @Override
    public boolean onCheckChildCanStartDrag(MyChildViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        return canDragChild(holder, groupPosition, childPosition, x, y);
    }

    @Override
    public ItemDraggableRange onGetGroupItemDraggableRange(MyGroupViewHolder holder, int groupPosition) {
        return getGroupDraggableRange(holder, groupPosition);
    }

    @Override
    public ItemDraggableRange onGetChildItemDraggableRange(MyChildViewHolder holder, int groupPosition, int childPosition) {
        return getChildDraggableRange(holder, groupPosition, childPosition);
    }

    /**
     * Any group may be dropped anywhere. Group dragging is limited instead by
     * getGroupDraggableRange and canDragGroup.
     */
    @Override
    public boolean onCheckGroupCanDrop(int draggingGroupPosition, int dropGroupPosition) {
        return true;
    }

    /**
     * Refuses a drop at child position 0, so the first child of a group keeps its place.
     * canDragChild also refuses to start a drag on child 0.
     */
    @Override
    public boolean onCheckChildCanDrop(int draggingGroupPosition, int draggingChildPosition, int dropGroupPosition, int dropChildPosition) {
        if (dropChildPosition==0){
            return false;
        }
        return true;
    }

    /**
     * The listener is told before thingListData reorders, so it sees positions in the old order. A
     * move onto the same position skips both steps.
     */
    @Override
    public void onMoveGroupItem(int fromGroupPosition, int toGroupPosition) {
        if (fromGroupPosition != toGroupPosition) {
            if (listener != null) {
                listener.onGroupMoved(fromGroupPosition, toGroupPosition);
            }
            thingListData.moveGroup(fromGroupPosition, toGroupPosition);
        }
    }

    /**
     * Leaves thingListData unchanged and only reports to the listener. A target of child 0 is
     * ignored, matching onCheckChildCanDrop, and a move to the same group and child is not
     * reported.
     */
    @Override
    public void onMoveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition) {
        if (toChildPosition == 0) {
            return;
        }
        if (fromGroupPosition != toGroupPosition || fromChildPosition != toChildPosition) {
            if (listener != null)
                listener.onChildMoved(fromGroupPosition, toGroupPosition, fromChildPosition, toChildPosition);
        }
    }

    /**
     * The swipe reaction, background and result hooks below forward to the helpers in the swipe
     * region.
     */
    @Override
    public int onGetGroupItemSwipeReactionType(MyGroupViewHolder holder, int groupPosition, int x, int y) {
        int swipeType = getGroupSwipeReactionType(holder, groupPosition, x, y);
        return swipeType;
    }

    @Override
    public int onGetChildItemSwipeReactionType(MyChildViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        return getChildSwipeReactionType(holder, groupPosition, childPosition, x, y);
    }

    @Override
    public void onSetGroupItemSwipeBackground(MyGroupViewHolder holder, int groupPosition, int type) {
        setGroupSwipeBackground(holder, groupPosition, type);
    }

    @Override
    public void onSetChildItemSwipeBackground(MyChildViewHolder holder, int groupPosition, int childPosition, int type) {
        setChildSwipeBackground(holder, groupPosition, childPosition, type);
    }

    @Override
    public SwipeResultAction onSwipeGroupItem(MyGroupViewHolder holder, int groupPosition, int result) {
        SwipeResultAction action = createGroupSwipeAction(holder, groupPosition, result);
        return action;
    }

    @Override
    public SwipeResultAction onSwipeChildItem(MyChildViewHolder holder, int groupPosition, int childPosition, int result) {
        return createChildSwipeAction(holder, groupPosition, childPosition, result);
    }
    //endregion

    //region 组视图的绑定
    public MyGroupViewHolder inflateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.thing_list_group_item, parent, false);
        return new MyGroupViewHolder(view);
    }

    /**
     * Binding runs in a fixed order: layout by list type, click listeners, the title with its
     * count, the expand state, then the background. The add-row background comes last so it
     * replaces whatever the state flags chose. A missing group leaves the holder as it was.
     */
    public void bindGroupView(final MyGroupViewHolder holder,final int groupPosition,int viewType) {
        final GroupItem groupItem = thingListData.getGroup(groupPosition);
        if (groupItem==null){
            return;
        }

        // The literal "addGroupTag" marks the add-category row. canExpandGroup, canDragGroup and
        // getGroupSwipeReactionType compare against the same literal.
        boolean isAddGroupTag = groupItem.getTagId().equals("addGroupTag");

        //region 分组显示
        bindGroupState(holder, groupPosition, groupItem, isAddGroupTag);
        //endregion

        //region 点击事件
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long pos = getCurrentExpandablePosition(holder);
                if (pos != RecyclerViewExpandableItemManager.NO_EXPANDABLE_POSITION) {
                    onGroupClick(v, RecyclerViewExpandableItemManager.getPackedPositionGroup(pos));
                }
            }
        });

        // Returns true in every case so the long press is consumed. onGroupLongClick sets
        // ignoreNextClick so the following expand check is refused.
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                long pos = getCurrentExpandablePosition(holder);
                if (pos != RecyclerViewExpandableItemManager.NO_EXPANDABLE_POSITION) {
                    onGroupLongClick(v, RecyclerViewExpandableItemManager.getPackedPositionGroup(pos));
                }
                return true;
            }
        });

        // Unlike the container listeners, the add buttons use the groupItem captured at this bind
        // and pass its tag id: false for the plain add and true for the speech add.
        holder.addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTagClick(groupItem.getTagId());
            }
        });

        holder.addSpeechView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddTagClick(groupItem.getTagId());
            }
        });
        //endregion

        SpannableStringBuilder titleBuilder = new SpannableStringBuilder(groupItem.getName());
        // Appends the child count after a space and colors just that suffix. For a group named
        // "Work" with 3 children the text is "Work 3", and the span covers " 3" from index 4 to 6.
        // The suffix uses the time-out color only for the out-of-time tag group when it has
        // children.
        if(!isAddGroupTag){//如果不是增加标签的行
            int childCount=thingListData.getChildCount(groupPosition);
            titleBuilder.append(" "+childCount);
            boolean isOutTimeGroup=false;
            if (childCount>0&&groupItem.getTagId().equals(Tag.OUTTIME_TAG_ID)){
                isOutTimeGroup=true;
            }
            // The span starts at the name's length, so it covers the space and the count but not
            // the name.
            titleBuilder.setSpan(new ForegroundColorSpan(isOutTimeGroup?timeOutColor:grayTextColor), groupItem.getName().length(), titleBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        holder.groupTitleView.setText(titleBuilder);


        final int dragState = holder.getDragStateFlags();
        final int expandState = holder.getExpandStateFlags();
        final int swipeState = holder.getSwipeStateFlags();

        // The view's expanded flag is copied back into the GroupItem so the data model mirrors
        // what the list shows.
        final boolean isExpand = (expandState & RecyclerViewExpandableItemManager.STATE_FLAG_IS_EXPANDED) != 0;
        groupItem.setExpanded(isExpand);

        // Base background for this bind. It is replaced by a resource only when one of the library
        // state flags below reports an update.
        holder.container.setBackgroundColor(groupBgColor);

        // Background and indicator change only when the drag, expand or swipe flags report an
        // update. Plain rebinds keep the current indicator state and do not restart its animation.
        if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_UPDATED) != 0 ||
                (expandState & RecyclerViewExpandableItemManager.STATE_FLAG_IS_UPDATED) != 0 ||
                (swipeState & RecyclerViewSwipeManager.STATE_FLAG_IS_UPDATED) != 0) {

            int bgResId;
            // The active drag flag selects the dragging background, and the container's foreground
            // drawable state is cleared through DrawableUtils.
            boolean isSwiping = (dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_ACTIVE) != 0;

            if (isSwiping) {
                bgResId = R.color.bg_item_dragging_active_state;

                DrawableUtils.clearState(holder.container.getForeground());
            } else {
                bgResId = R.color.bg_list_group_item;
            }

            // The indicator animates only when the expanded state has just changed. Otherwise it
            // is set directly.
            boolean isAnimated = (expandState & RecyclerViewExpandableItemManager.STATE_FLAG_HAS_EXPANDED_STATE_CHANGED) != 0;

            holder.container.setBackgroundResource(bgResId);
            holder.indicatorView.setExpandedState(isExpand, isAnimated);
        }

        if (isAddGroupTag) {//如果是添加行
            holder.container.setBackgroundColor(lightGreyColor);
        }

        // Resets the swipe slide position so a recycled holder starts at the neutral place.
        holder.setSwipeItemHorizontalSlideAmount(0f);
    }

    /**
     * A TagGroup list shows a heading for every group. A Tag list shows headings only when the
     * list's factor resolves to a Dir tag. Any other case, including a factor with no tag, hides
     * the title.
     */
    private void bindGroupState(MyGroupViewHolder holder, int groupPosition, GroupItem groupItem, boolean isAddGroupTag) {
        ThingListParam.ThingListType listType = thingListData.getParam().getType();
        if (listType == ThingListParam.ThingListType.TagGroup) {
            //无tag查询要显示分类
            bindTagGroupLayout(holder,groupPosition,groupItem,isAddGroupTag,false);
        } else if (listType== ThingListParam.ThingListType.Tag){
            //按tag查询时，如果是分类tag才显示分类
            Tag tag= TagSys.getTag(thingListData.getParam().getFactor());
            if(tag==null){
                hideGroupTitle(holder);
            }else {
                Tag.TagType tagType=tag.getTagType();
                if(tagType== Tag.TagType.Dir){
                    bindTagGroupLayout(holder,groupPosition,groupItem,isAddGroupTag,true);
                }else {
                    hideGroupTitle(holder);
                }
            }

        } else {
            //不是标签分类的状态，则隐藏title布局
            hideGroupTitle(holder);

        }
    }

    /**
     * 隐藏分组标题
     */
    private void hideGroupTitle(MyGroupViewHolder holder) {
        if(getGroupCount()==1){
            //不是分组状态时，项的高度设置为0
            RecyclerView.LayoutParams params =(RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.height=0;
            params.bottomMargin=0;
            holder.itemView.setVisibility(View.GONE);
        }

        // The add buttons and indicator are made visible again, so a recycled holder that last
        // showed the add row gets its controls back.
        holder.addView.setVisibility(View.VISIBLE);
        holder.addSpeechView.setVisibility(View.VISIBLE);
        holder.indicatorView.setVisibility(View.VISIBLE);
        holder.groupTitleView.setPadding(indentWidth,0,0,0);
        holder.groupTitleView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        holder.groupDragView.setVisibility(View.INVISIBLE);
    }

    /**
     * Only group 0 has its height and bottom margin set here, restoring a row hideGroupTitle may
     * have collapsed. Other groups keep the height from the layout.
     */
    private void bindTagGroupLayout(MyGroupViewHolder holder, int groupPosition, GroupItem groupItem, boolean isAddGroupTag, boolean groupByTag) {
        //显示绑定分组布局
        if(groupPosition==0){
            //第一项时组高度设置为indentWidth，分割设置为1dp（即与第二项分开）
            RecyclerView.LayoutParams params =(RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.height=indentWidth;
            params.bottomMargin=dividerHeight;
            holder.itemView.setVisibility(View.VISIBLE);
        }
        holder.groupDragView.setVisibility(View.VISIBLE);

        // The add row hides the add buttons, drag handle and indicator, and centers its text with
        // no padding.
        if (isAddGroupTag) {
            holder.addView.setVisibility(View.GONE);
            holder.addSpeechView.setVisibility(View.GONE);
            holder.groupDragView.setVisibility(View.GONE);
            holder.indicatorView.setVisibility(View.GONE);//隐藏展开图标
            holder.groupTitleView.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);//文字居中
            holder.groupTitleView.setPadding(0, 0, 0, 0);
        } else {
            holder.groupDragView.setVisibility(View.VISIBLE);
            holder.indicatorView.setVisibility(View.VISIBLE);
            holder.groupTitleView.setPadding(indentWidth, 0, 0, 0);
            holder.groupTitleView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

            // Add buttons stay hidden unless the group's tag exists and TagTreeHelper allows
            // adding to it.
            boolean isReadOnly=true;//默认只读（不能添加子项）
            //判断此分组是否允许添加
            Tag tag=TagSys.getTag(groupItem.getTagId());
            // Add buttons show only when the group's tag exists and TagTreeHelper.canAddThing
            // accepts it. Otherwise isReadOnly stays true and both are hidden.
            if(tag!=null&& TagTreeHelper.canAddThing(tag)) {
                holder.addView.setVisibility(View.VISIBLE);
                holder.addSpeechView.setVisibility(View.VISIBLE);
                isReadOnly=false;
            }
            if(isReadOnly){
                holder.addView.setVisibility(View.GONE);
                holder.addSpeechView.setVisibility(View.GONE);
            }
        }
    }
    //endregion

    //region 项视图的绑定
    public MyChildViewHolder inflateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.thing_list_item, parent, false);
        return new MyChildViewHolder(view);
    }

    /**
     * Bound in this order: clicks and the selection background, priority, title, then either the
     * info/tags rows or the compact layout, speech, repeat count, child expand, the state
     * background and the slide reset. The state background may replace the selection background
     * set earlier. A missing item leaves the holder as it was.
     */
    public void bindChildView(MyChildViewHolder holder,final int groupPosition,final int childPosition,int viewType) {
        final ThingItem thingItem = thingListData.getChild(groupPosition, childPosition);
        if (thingItem == null) {
            return;
        }
        Thing thing = thingItem.getThing();

        bindChildClicks(holder, thingItem, groupPosition, childPosition);
        // Child 0 is treated as the main item. In icon mode this hides its drag handle.
        bindPriority(holder, thing, childPosition == 0);

        bindTitle(holder.titleView, thing);

        // Compact icon mode needs both ConfigCenter compact mode and icon mode in thingListData.
        // bindPriority tests icon mode alone, so the two can disagree when compact mode is off.
        if (ConfigCenter.isCompactMode()&&thingListData.isIconMode()) {
            holder.tagsView.setVisibility(View.GONE);
            holder.timeView.setVisibility(View.GONE);
            holder.repeatSumView.setVisibility(View.GONE);
            holder.dragView.setIconColor(Color.WHITE);//将颜色置为背景色不显示图标，但仍可拖动
        } else {
            holder.repeatSumView.setVisibility(View.VISIBLE);
            holder.dragView.setIconColor(lineColor);
            holder.tagsView.setVisibility(View.VISIBLE);
            holder.timeView.setVisibility(View.VISIBLE);
            // The info text is built once and passed to bindTags, so tag placement is measured
            // against the same text the time view shows.
            SpannableStringBuilder tmpBuilder=buildInfoText(thing);
            holder.timeView.setText(tmpBuilder);

            bindTags(holder, thing,tmpBuilder);
        }

        bindSpeech(holder,thing,groupPosition,childPosition);

        bindRepeatCount(holder, thingItem, groupPosition);

        bindChildExpand(holder, thingItem, groupPosition, childPosition);

        //region 背景状态处理
        final int dragState = holder.getDragStateFlags();
        final int swipeState = holder.getSwipeStateFlags();
        // When drag or swipe flags report an update, dragging takes precedence over selection, and
        // selection over the plain group background.
        if (((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_UPDATED) != 0) || (((swipeState & RecyclerViewSwipeManager.STATE_FLAG_IS_UPDATED) != 0))) {

            int bgResId;
            boolean isDragging = (dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_ACTIVE) != 0;

            if (isDragging) {
                bgResId = R.color.bg_item_dragging_active_state;
            } else if (thingItem.isSelected()) {
                bgResId = R.color.bg_item_selected;
            } else {
                bgResId = R.color.bg_list_group_item;
            }

            holder.thingContainer.setBackgroundResource(bgResId);
        }
        //endregion

        holder.setSwipeItemHorizontalSlideAmount(0f);
    }

    /**
     * 绑定优先级
     */
    private void bindPriority(MyChildViewHolder holder, Thing thing, boolean isMain) {
        // Icon mode tints the level icon by priority and shows the drag handle except on the main
        // item. Otherwise the level drawable is used and the handle is hidden.
        boolean isIconMode=thingListData.isIconMode();

        if (isIconMode) {
            //icon模式：第一项不能拖动
            holder.levelView.setVisibility(View.GONE);
            holder.levelIconView.setVisibility(View.VISIBLE);
            holder.dragView.setVisibility(isMain?View.GONE:View.VISIBLE);
            int priority = thing.getPriority();
            int colorResId = R.color.textColorGary;
            // Priorities 2 to 5 get their own level color. Priority 1 and any other value fall
            // back to gray.
            switch(priority){
                case 1:
                    colorResId = R.color.textColorGary;
                    break;
                case 2:
                    colorResId = R.color.level2;
                    break;
                case 3:
                    colorResId = R.color.level3;
                    break;
                case 4:
                    colorResId = R.color.level4;
                    break;
                case 5:
                    colorResId = R.color.level5;
                    break;
                default:
                    colorResId = R.color.textColorGary;
                    break;
            }
            holder.levelIconView.setIconColor(ContextCompat.getColor(context,colorResId));
        } else {
            holder.levelView.setVisibility(View.VISIBLE);
            holder.levelIconView.setVisibility(View.GONE);
            holder.dragView.setVisibility(View.GONE);
            Drawable drawable;
            int priority = thing.getPriority();
            // Expects a priority from 1 to the array length. Priority 3, for example, reads index
            // 2.
            drawable = levelDrawables.getDrawable(priority - 1);
            holder.levelView.setBackground(drawable);
        }
    }

    /**
     * Sets the click listeners, the selection background, the indent padding and the bottom
     * margin. The margin depends on compact icon mode.
     */
    private void bindChildClicks(final MyChildViewHolder holder, final ThingItem thingItem, final int groupPosition, final int childPosition) {
        //region 点击
        holder.thingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is re-read when the click fires. The child part is NO_POSITION when the
                // packed position points at a group, and such clicks are dropped.
                long pos = getCurrentExpandablePosition(holder);
                int child = RecyclerViewExpandableItemManager.getPackedPositionChild(pos);
                if (pos == RecyclerViewExpandableItemManager.NO_EXPANDABLE_POSITION || child == RecyclerView.NO_POSITION) {
                    return;
                }
                onChildClick(v, RecyclerViewExpandableItemManager.getPackedPositionGroup(pos), child);
            }
        });

        holder.thingContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Same position checks as the click. True is returned even when the position is
                // invalid, so the press is still consumed.
                long pos = getCurrentExpandablePosition(holder);
                int child = RecyclerViewExpandableItemManager.getPackedPositionChild(pos);
                if (pos == RecyclerViewExpandableItemManager.NO_EXPANDABLE_POSITION || child == RecyclerView.NO_POSITION) {
                    return true;
                }
                onChildLongClick(v, RecyclerViewExpandableItemManager.getPackedPositionGroup(pos), child);
                return true;
            }
        });
        //endregion

        //region 容器背景色
        int bgColor = thingItem.isSelected() ? R.color.bg_item_selected : R.color.bg_item_normal_state;
        holder.thingContainer.setBackgroundResource(bgColor);
        //endregion

        holder.thingContainer.setPadding(thingItem.getIndent(), 0, 0, 0);//内边距（统一左侧）
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.thingContainer.getLayoutParams();
        // No gap between rows in compact icon mode, otherwise a 2-pixel bottom margin. The params
        // object is set again so the change is applied.
        if (ConfigCenter.isCompactMode()&&thingListData.isIconMode())  {//icon显示时无需分割
            params.bottomMargin=0;
        }else {
            params.bottomMargin=2;//设置底部边距，统一行和行间距
        }
        holder.thingContainer.setLayoutParams(params);
    }

    /**
     * Returns a packed group/child position, or NO_EXPANDABLE_POSITION when the holder has no
     * adapter position.
     */
    private long getCurrentExpandablePosition(RecyclerView.ViewHolder holder) {
        int flatPosition = holder.getAdapterPosition();
        if (flatPosition == RecyclerView.NO_POSITION) {
            return RecyclerViewExpandableItemManager.NO_EXPANDABLE_POSITION;
        }
        return expandableManager.getExpandablePosition(flatPosition);
    }

    /**
     * Tags are anchored below the title unless the tags and time text together, plus 5 pixels,
     * exceed screenContentWidth. For example, 400 + 700 + 5 = 1105 pixels against 1032 puts them
     * below the time view instead. In both cases they align to the parent's right, using new
     * layout params on each bind.
     */
    private void bindTags(MyChildViewHolder holder, Thing thing,SpannableStringBuilder timeInfo) {
        //region 标签布局所占宽
        String tagsText = getTagsText(thing);
        holder.tagsView.setText(tagsText);

        TextPaint tagsPaint = holder.tagsView.getPaint();
        float tagsWidth = tagsPaint.measureText(tagsText);

        TextPaint timePaint = holder.timeView.getPaint();
        // Measured with the time view's paint on the plain string, so image spans count only as
        // the width of their space characters.
        float timeWidth = timePaint.measureText(timeInfo.toString());
        //endregion

        //region 设置TAG相对哪个依赖
        int finalWidth = (int) (tagsWidth + timeWidth);
        int fixWidth = 5;
        int rlHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
        int baseId = R.id.txtTitle;
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, rlHeight);
        if (finalWidth + fixWidth > screenContentWidth) {//内容最大宽度
            baseId = R.id.txtTime;
        }
        int verb = RelativeLayout.BELOW;
        param.addRule(verb, baseId);//以具体id为依据，显示在指定项的下方
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        holder.tagsView.setLayoutParams(param);
        //endregion
    }

    /**
     * Only a repeat group's head shows the count, and only when there is more than one repeat. A
     * click clears the item's selection, toggles the repeats using the parent's left padding as
     * the indent, refreshes the whole list and then tells the listener.
     */
    private void bindRepeatCount(MyChildViewHolder holder, final ThingItem thingItem, final int groupPosition) {
        if (thingItem.isGroupHead()&&thingItem.isGroupItem()) {//显示重复项数目
            int repeatCount=thingListData.getRepeatCount(thingListData.getGroupData(groupPosition),thingItem);
            if(repeatCount>1){//大于一时才显示重复项
                holder.repeatLayout.setVisibility(View.VISIBLE);
                holder.repeatSumView.setText(String.valueOf(repeatCount));

                holder.repeatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        thingItem.setSelected(false);
                        // The parent of the repeat layout carries the row indent as its left
                        // padding.
                        int left = ((View) v.getParent()).getPaddingLeft();
                        thingListData.toggleRepeats(thingListData.getGroupData(groupPosition),thingItem, left,true);
                        notifyDataSetChanged();
                        if(listener!=null)
                            listener.onExpandClick(v);
                    }
                });

                // Up arrow while the repeats are expanded, big down arrow while collapsed.
                holder.repeatExpView.setIconTextRes(thingItem.isGroupExpanded() ? R.string.ico_arrow_up : R.string.ico_arrow_down_big);
            }else {
                holder.repeatLayout.setVisibility(View.GONE);
            }
        } else {
            holder.repeatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * In compact icon mode the level icon doubles as the expand toggle and the child count label
     * is hidden. Outside it, the icon keeps narrower padding and the label is bound by
     * bindChildCount.
     */
    private void bindChildExpand(MyChildViewHolder holder, final ThingItem thingItem, final int groupPosition, final int childPosition) {
        boolean isIconMode = ConfigCenter.isCompactMode()&&thingListData.isIconMode();

        if (isIconMode) {//图标模式
            //展开控制替换图标
            holder.childLayout.setVisibility(View.GONE);
            holder.levelIconView.setPadding(spacingUnit*4, 0, spacingUnit*2, 0);

            if (thingItem.hasChildren()) {
                int childCount=thingListData.getChildThingCount(thingListData.getGroupData(groupPosition),thingItem);
                if(childCount>0){
                    // In icon mode the first child follows the list-wide rootExpanded flag instead
                    // of the item's own expanded state.
                    if(thingListData.isIconMode()&&childPosition==0){
                        holder.levelIconView.setIconTextRes(!thingListData.rootExpanded ? R.string.ico_arrow_right_small : R.string.ico_arrow_down_small);
                    }else {
                        holder.levelIconView.setIconTextRes(!thingItem.isExpanded() ? R.string.ico_arrow_right_small : R.string.ico_arrow_down_small);
                    }
                    holder.levelIconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //region 绑定点击事件
                            int left = ((View) v.getParent().getParent()).getPaddingLeft();
                            thingItem.setSelected(false);
                            if(thingListData.isIconMode()&&childPosition==0){
                                //第一项切换状态（显示或隐藏）
                                thingListData.rootExpanded=!thingListData.rootExpanded;
                                thingListData.toggleRootChildren(thingItem);
                            }else {
                                thingListData.toggleChildren(thingListData.getGroupData(groupPosition),thingItem, left,true);
                            }
                            // The full refresh runs before the listener is told, so the list
                            // already shows the toggled children.
                            notifyDataSetChanged();
                            if(listener!=null)
                                listener.onCollapseClick(v);
                        }
                    });
                    //endregion
                }else {
                    // With no child things to show, the icon becomes a dot and the listener is
                    // cleared so a recycled view loses its old toggle.
                    holder.levelIconView.setOnClickListener(null);
                    holder.levelIconView.setIconTextRes(R.string.ico_dian);
                }
            } else {//不显示展开图标
                holder.levelIconView.setOnClickListener(null);
                holder.levelIconView.setIconTextRes(R.string.ico_dian);
            }
        } else {
            holder.levelIconView.setPadding(spacingUnit*2, 0, spacingUnit, 0);
            bindChildCount(holder, thingItem, groupPosition, childPosition);
        }
    }

    /**
     * Resets the level icon to the dot, then shows a "c" plus count label when the item has child
     * things. In a Thing list the first child does not get the label. With 4 children the label is
     * "c4", and only the "c" (range 0 to 1) takes the finish color.
     */
    private void bindChildCount(MyChildViewHolder holder, final ThingItem thingItem, final int groupPosition, final int childPosition) {
        holder.levelIconView.setIconTextRes(R.string.ico_dian);

        if(thingItem.hasChildren()){
            int childCount=thingListData.getChildThingCount(thingListData.getGroupData(groupPosition),thingItem);
            if (childCount>0){
                boolean isIconLayout =childPosition == 0 && thingListData.getParam().getType() == ThingListParam.ThingListType.Thing;
                if(isIconLayout){//第一项
                    holder.childLayout.setVisibility(View.GONE);
                }else {
                    holder.childLayout.setVisibility(View.VISIBLE);
                    SpannableStringBuilder lb = new SpannableStringBuilder("c"+String.valueOf(childCount));
                    lb.setSpan(new ForegroundColorSpan(finishColor), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.childSumView.setText(lb);

                    holder.childLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            thingItem.setSelected(false);
                            int left = ((View) v.getParent()).getPaddingLeft();
                            // Same toggle as the repeat label: the selection is cleared, the
                            // children are toggled with the parent's padding as the indent, the
                            // list is refreshed and then the listener is told.
                            thingListData.toggleChildren(thingListData.getGroupData(groupPosition),thingItem, left,true);
                            notifyDataSetChanged();
                            if(listener!=null)
                                listener.onCollapseClick(v);
                        }
                    });

                    holder.childExpView.setIconTextRes(thingItem.isExpanded() ? R.string.ico_arrow_up : R.string.ico_arrow_down_big);
                }
            }else {
                holder.childLayout.setVisibility(View.GONE);
            }
        }else {
            holder.childLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The speech button shows only when the thing has speech. Its click re-reads the position like
     * the row clicks and drops it when the holder is detached or points at a group.
     */
    private void bindSpeech(final MyChildViewHolder holder, Thing thing,final int groupPosition, final int childPosition) {
        if (thing.hasSpeech()) {
            //region 是否显示
            holder.speechView.setVisibility(View.VISIBLE);
            holder.speechView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long pos = getCurrentExpandablePosition(holder);
                    int child = RecyclerViewExpandableItemManager.getPackedPositionChild(pos);
                    if (pos == RecyclerViewExpandableItemManager.NO_EXPANDABLE_POSITION || child == RecyclerView.NO_POSITION) {
                        return;
                    }
                    onSpeechClick(v, RecyclerViewExpandableItemManager.getPackedPositionGroup(pos), child);
                }
            });
            //endregion
        }else{
            holder.speechView.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the first and last characters of the tags string. A 5-character string keeps its
     * middle 3, and a string of 2 characters or fewer gives an empty result.
     */
    private String getTagsText(Thing thing) {
        String thingTags = thing.getTags();
        return thingTags.length() > 2 ? thingTags.substring(1, thingTags.length() - 1) : "";
    }

    /**
     * Compact icon mode builds a single spannable: the colored title (gray and underlined when
     * finished), a space, the dates at titleTextSize, then the alarm and remark icons. Otherwise
     * it sets the plain title and marks finished things with gray and strike-through.
     */
    private void bindTitle(TextView titleView, Thing thing) {
        if (ConfigCenter.isCompactMode()&&thingListData.isIconMode()) {
            // The strike-through flag is cleared so a view recycled from a finished item in the
            // other layout loses its strike-through.
            titleView.setPaintFlags(titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            //加入标题
            builder.append(thing.getTitle());
            if (thing.getStatus() == Thing.ThingStatus.Finish) {
                //已完成时
                builder.setSpan(new ForegroundColorSpan(grayTextColor), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new UnderlineSpan(), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//UnderlineSpan 下划线
            }else {
                builder.setSpan(new ForegroundColorSpan(titleColor), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            builder.append(" ");//标题末尾插入一空格，以便区分日期
            int timeStartIndex = builder.length();
            appendDates(thing,builder,false);
            // The size span starts after the separating space, so only the date text is shrunk.
            builder.setSpan(new AbsoluteSizeSpan(titleTextSize),timeStartIndex,builder.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (thing.hasAlarm()) {
                // With the builder at length 10, the two spaces land at 10 and 11 and the icon
                // covers 11 to 12. The space at 10 is left as a gap.
                int tag_len = builder.length();
                builder.append("  ");
                builder.setSpan(alarmSpan, tag_len + 1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (thing.hasRemark()) {
                int tag_len = builder.length();
                builder.append("  ");
                builder.setSpan(remarkSpan, tag_len + 1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            titleView.setText(builder);
        } else {
            titleView.setText(thing.getTitle());

            if (thing.getStatus() == Thing.ThingStatus.Finish) {
                titleView.setTextColor(grayTextColor);
                // setFlags replaces the paint flags with strike-through plus anti-alias, whereas
                // the unfinished branch clears only the strike-through bit.
                titleView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else {
                titleView.setTextColor(titleColor);
                titleView.setPaintFlags(titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    /**
     * Appends the formatted start date, adding the time in goal mode (buildInfoText passes true).
     * It colors the start when it is near, then appends either the finish date or, failing that,
     * the end date. A "~" is added only when the start text is not empty, and the range colors
     * skip it. With a 3-character start at offset 0, the finish text is appended after "~" at
     * index 3 and its span starts at 4.
     */
    private void appendDates(Thing thing, SpannableStringBuilder builder,boolean isGoalMode){
        int startLen=builder.length();
        String dateStartStr=DateFormatUtils.format(resources,thing.getDtStart());
        if(isGoalMode){
            dateStartStr+=DateFormatUtils.formatTime(thing.getDtStart());
        }

        builder.append(dateStartStr);
        // A single "now" is used for both near-time checks.
        Calendar tempDate = Calendar.getInstance();
        if (DateTime.isNearTime(tempDate, thing.getDtStart())) {
            builder.setSpan(new ForegroundColorSpan(nearTimeColor), startLen, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        boolean isNoStart=dateStartStr.isEmpty();
        int finStartLen=builder.length();
        if (thing.getDtFinish() != null) {
            String finStr = DateFormatUtils.format(resources, thing.getDtFinish());
            if(!isNoStart){
                builder.append("~");
            }
            builder.append(finStr);
            // A finish date is colored time-out when the thing is out of time, otherwise with the
            // finish color.
            builder.setSpan(new ForegroundColorSpan(thing.isOutTime()?timeOutColor: finishColor), finStartLen+(isNoStart?0:1), builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }else if (thing.getDtEnd() != null) {
            String endStr = DateFormatUtils.format(resources, thing.getDtEnd());
            if(!isNoStart){
                builder.append("~");
            }
            builder.append(endStr);
            // An end date is colored time-out first, then near-time, then gray.
            if (thing.isOutTime()) {
                builder.setSpan(new ForegroundColorSpan(timeOutColor), finStartLen+(isNoStart?0:1), builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (DateTime.isNearTime(tempDate, thing.getDtEnd())) {
                builder.setSpan(new ForegroundColorSpan(nearTimeColor), finStartLen+(isNoStart?0:1), builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                builder.setSpan(new ForegroundColorSpan(grayTextColor), finStartLen+(isNoStart?0:1), builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Dates with times, followed by the alarm, remark and goal icons, each placed over the second
     * of two spaces. It feeds the time view and the tag width check.
     */
    private SpannableStringBuilder buildInfoText(Thing thing) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        //region 加入时间
        appendDates(thing,builder,true);
        //endregion
        if (thing.hasAlarm()) {
            int tag_len = builder.length();
            builder.append("  ");
            builder.setSpan(alarmSpan, tag_len + 1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (thing.hasRemark()) {
            int tag_len = builder.length();
            builder.append("  ");
            builder.setSpan(remarkSpan, tag_len + 1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (thing.isOutline()) {
            int tag_len = builder.length();
            builder.append("  ");
            builder.setSpan(goalSpan, tag_len + 1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }
    //endregion

    //region 视图切换事件
    /**
     * 项的选择状态
     */
    public void toggleChildSelect(View v, int groupPosition, int childPosition) {
        ThingItem thingItem = thingListData.getChild(groupPosition, childPosition);
        if (thingItem != null) {
            v.setBackgroundResource(thingItem.isSelected() ? R.color.bg_item_normal_state : R.color.bg_item_selected);
            thingItem.setSelected(!thingItem.isSelected());
        }
    }
    //endregion

    //region 对外部访问提供的点击事件
    private void onChildClick(View view, int groupPosition, int childPosition) {
        ThingItem thingItem = thingListData.getChild(groupPosition,childPosition);
        if (thingItem!=null&&listener!=null)
            listener.onChildClicked(view, groupPosition, childPosition);
    }

    private void onChildLongClick(View view, int groupPosition, int childPosition) {
        ThingItem thingItem = thingListData.getChild(groupPosition,childPosition);
        if (thingItem!=null&&listener!=null)
            listener.onChildLongClicked(view, groupPosition, childPosition);
    }

    private void onSpeechClick(View view, int groupPosition, int childPosition) {
        if(listener!=null)
            listener.onSpeechTapped(view, groupPosition, childPosition);
    }

    private void onGroupClick(View view, int groupPosition) {
        if(listener!=null)
            listener.onGroupClicked(view, groupPosition);
    }

    /**
     * The flag is set only when a listener exists. canExpandGroup resets it on its next call and
     * refuses that one expand, so a long press does not also toggle the group.
     */
    private void onGroupLongClick(View view, int groupPosition) {
        if(listener!=null){
            ignoreNextClick=true;//避免长按后再触发展开
            listener.onGroupLongClicked(view, groupPosition);
        }
    }

    private void onTagClick(String tagId) {
        if(listener!=null)
            listener.onTagAction(false, tagId);
    }

    private void onAddTagClick(String tagId) {
        if(listener!=null)
            listener.onTagAction(true, tagId);
    }
    //endregion

    public void setListener(GroupActionListener listener) {
        this.listener = listener;
    }

    //region 拖动：分组项
    public boolean canExpandGroup(MyGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        if (!holder.itemView.isEnabled()) {//项本身未启用
            return false;
        }
        GroupItem item = thingListData.getGroup(groupPosition);
        if (item.getTagId().equals("addGroupTag")) {//如果是添加分类项
            return false;//不能展开
        }
        if (ignoreNextClick) {//是否刚刚长按
            ignoreNextClick = false;
            return false;
        }

        View containerView = holder.container;
        // The translation is rounded by adding 0.5 and casting, which truncates toward zero. 12.6
        // becomes 13, while -0.7 becomes (int)(-0.2) = 0.
        int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);
        View addView = holder.addView;
        View addSpeechView = holder.addSpeechView;
        boolean canExpand = !isPointInView(addView, x - offsetX, y - offsetY) && !isPointInView(addSpeechView, x - offsetX, y - offsetY);
        return canExpand;
    }

    /**
     * Group drags start only in TagGroup lists, not on the add row, and only when the touch falls
     * inside the group drag handle. getGroupSwipeReactionType uses the same check to keep swipes
     * off the handle.
     */
    public boolean canDragGroup(MyGroupViewHolder holder, int groupPosition, int x, int y) {
        ThingListParam.ThingListType listType = thingListData.getParam().getType();
        //分类组才可以拖动（并且不能拖动add）
        if (listType != ThingListParam.ThingListType.TagGroup || thingListData.getGroup(groupPosition).getTagId().equals("addGroupTag")) {
            return false;
        }
        View containerView = holder.container;
        View dragView = holder.groupDragView;//获取快捷视图
        int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        return isPointInView(dragView, x - offsetX, y - offsetY);//触点位置是否在拖动快捷所对应区域中
    }

    /**
     * Child drags start only in Thing lists, never on child 0, and only from a touch inside the
     * drag handle after mapping into container coordinates.
     */
    public boolean canDragChild(MyChildViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        ThingListParam.ThingListType listType = thingListData.getParam().getType();
        //只有顶级组内可拖动（并且第一项不能拖动）
        if (listType != ThingListParam.ThingListType.Thing || childPosition == 0) {
            return false;
        }
        View containerView = holder.thingContainer;
        PrintView dragView = holder.dragView;//获取快捷视图
        int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        return isPointInView(dragView, x - offsetX, y - offsetY);//触点位置是否在拖动快捷所对应区域中
    }

    /**
     * Allows positions 0 to count-2, so the last group cannot be dragged. With 5 groups the range
     * is 0 to 3 and group 4 stays fixed.
     */
    public ItemDraggableRange getGroupDraggableRange(MyGroupViewHolder holder, int groupPosition) {
        //最后一项不能拖动
        return new ItemDraggableRange(0, thingListData.getGroupCount() - 2);
    }

    /**
     * Returns null, so this adapter imposes no range on child drags.
     */
    public ItemDraggableRange getChildDraggableRange(MyChildViewHolder holder, int groupPuosition, int childPosition) {
        return null;
    }
    //endregion

    //region 滑动处理
    /**
     * 获取父项滑动操作类型
     */
    public int getGroupSwipeReactionType(MyGroupViewHolder holder, int groupPosition, int x, int y) {
        if (x < DensityUtils.dp2px(context,20f)){//范围控制
            return RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;
        }
        ThingListParam.ThingListType listType = thingListData.getParam().getType();
        if (listType == ThingListParam.ThingListType.TagGroup && !thingListData.getGroup(groupPosition).getTagId().equals("addGroupTag")) {
            if (canDragGroup(holder, groupPosition, x, y)) {
                return RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;
            } else {
                return RecyclerViewSwipeManager.REACTION_CAN_SWIPE_BOTH_H;
            }
        }
        return RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;
    }

    /**
     * 获取子项滑动的处理类型
     */
    public int getChildSwipeReactionType(MyChildViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        if (x < DensityUtils.dp2px(context,30f)){//范围控制
            return RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;
        }
        return RecyclerViewSwipeManager.REACTION_CAN_SWIPE_BOTH_H;
    }

    /**
     * 父：设置各滑动状态下的样式处理
     */
    public void setGroupSwipeBackground(MyGroupViewHolder holder, int groupPosition, int type) {
        int bgResId = 0;
        switch (type) {
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgResId = R.color.bg_swipe_item_neutral;
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgResId = R.drawable.bg_swipe_item_torecy;
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgResId = R.drawable.bg_swipe_item_set;
                break;
        }

        holder.itemView.setBackgroundResource(bgResId);//设置整项的背景
    }

    /**
     * 子项：设置各滑动状态下的样式处理
     */
    public void setChildSwipeBackground(MyChildViewHolder holder, int groupPosition, int childPosition, int type) {
        int bgResId = 0;
        switch (type) {
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgResId = R.color.bg_swipe_item_neutral;
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgResId = R.drawable.bg_swipe_item_torecy;
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgResId = R.drawable.bg_swipe_item_finish;
                break;
        }
        holder.itemView.setBackgroundResource(bgResId);//设置整项的背景
    }

    /**
     * 父：获取实际视图中的操作类型
     */
    public SwipeResultAction createGroupSwipeAction(MyGroupViewHolder holder, int groupPosition, int result) {
        Log.d("ListGroupAdapter", "onSwipeGroupItem(groupPosition = " + groupPosition + ", result = " + result + ")");

        switch (result) {
            // set left
            case RecyclerViewSwipeManager.RESULT_SWIPED_LEFT:
                return new GroupMoveAction(this, groupPosition);
            // remove
            case RecyclerViewSwipeManager.RESULT_SWIPED_RIGHT:
                return new GroupRemoveAction(this, groupPosition);
            default:
                return null;
        }
    }

    /**
     * 子：获取实际视图中的操作类型
     */
    public SwipeResultAction createChildSwipeAction(MyChildViewHolder holder, int groupPosition, int childPosition, int result) {
        Log.d("ListGroupAdapter", "onSwipeChildItem(groupPosition = " + groupPosition + ", childPosition = " + childPosition + ", result = " + result + ")");

        switch (result) {
            case RecyclerViewSwipeManager.RESULT_CANCELED:
                return null;
            // remove
            case RecyclerViewSwipeManager.RESULT_SWIPED_RIGHT://end
                return new ChildRemoveAction(this, groupPosition, childPosition);
            // set left
            case RecyclerViewSwipeManager.RESULT_SWIPED_LEFT:
                return new ChildMoveAction(this, groupPosition, childPosition);
            default:
                return null;
        }
    }
    //endregion

    private static class GroupMoveAction extends SwipeResultActionMoveToSwipedDirection {
        private ThingListGroupAdapter adapter;
        private final int groupPosition;

        GroupMoveAction(ThingListGroupAdapter adapter, int groupPosition) {
            this.adapter = adapter;
            this.groupPosition = groupPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            GroupItem movedGroupItem= adapter.thingListData.getGroup(groupPosition) ;
            adapter.thingListData.clearGroup(groupPosition);
            adapter.notifyDataSetChanged();//立即刷新列表状态

            //region 尝试更新
            adapter.thingListData.removeGroup(groupPosition);
            adapter.expandableManager.notifyGroupItemRemoved(groupPosition);//列表项删除动画开始执行
            //endregion

            if(adapter.listener!=null)
                adapter.listener.onTagSelected(movedGroupItem.getTagId(),movedGroupItem.getName());
        }

        /**
         * No work beyond the library's own animation end.
         */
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
     * thingListData is left as it is here. onGroupSwiped at the end of the slide is the only
     * signal the host gets, with the position captured at swipe time.
     */
    private static class GroupRemoveAction extends SwipeResultActionRemoveItem {
        private ThingListGroupAdapter adapter;
        private final int groupPosition;

        GroupRemoveAction(ThingListGroupAdapter adapter, int groupPosition) {
            this.adapter = adapter;
            this.groupPosition = groupPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

            if(adapter.listener!=null)
                adapter.listener.onGroupSwiped(groupPosition);
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();

            // clear the references
            adapter = null;
        }
    }

    /**
     * The listener is told first with the swipe-time positions, then the child is removed from the
     * data and the removal animation is started. The slide-end callback reports the same captured
     * positions after the removal.
     */
    private static class ChildMoveAction extends SwipeResultActionMoveToSwipedDirection {
        private ThingListGroupAdapter adapter;
        private final int groupPosition;
        private final int childPosition;

        ChildMoveAction(ThingListGroupAdapter adapter, int groupPosition, int childPosition) {
            this.adapter = adapter;
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            if(adapter.listener!=null)
                adapter.listener.onChildSwiped(groupPosition, childPosition);

            adapter.thingListData.removeChild(groupPosition,childPosition);//从整体数据中移除
            adapter.expandableManager.notifyChildItemRemoved(groupPosition, childPosition);//列表项删除动画开始执行
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

            if(adapter.listener!=null)
                adapter.listener.onChildSlideEnd(groupPosition, childPosition);
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();

            // clear the references
            adapter = null;
        }
    }

    /**
     * The listener hears about the removal first. The row is actually removed from the data and
     * the view only when the query status is not All, so in an All query it stays in the list.
     */
    private static class ChildRemoveAction extends SwipeResultActionRemoveItem {
        private ThingListGroupAdapter adapter;
        private final int groupPosition;
        private final int childPosition;

        ChildRemoveAction(ThingListGroupAdapter adapter, int groupPosition, int childPosition) {
            this.adapter = adapter;
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            if(adapter.listener!=null)
                adapter.listener.onChildRemoved(groupPosition, childPosition);
            if (adapter.thingListData.getQueryStatus()!= Thing.ThingStatus.All){//只有非全查询才真正删除
                adapter.thingListData.removeChild(groupPosition,childPosition);
                adapter.expandableManager.notifyChildItemRemoved(groupPosition, childPosition);
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
            if(adapter.listener!=null)
                adapter.listener.onChildRemoveEnd(groupPosition, childPosition);
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();

            // clear the references
            adapter = null;
        }
    }

    //region 通用方法
    private boolean isPointInView(View view, int x, int y) {
        int offsetX = (int) (ViewCompat.getTranslationX(view) + 0.5f);
        int offsetY = (int) (ViewCompat.getTranslationY(view) + 0.5f);

        int viewLeft = (view.getLeft() + offsetX);
        int viewRight = (view.getRight() + offsetX);
        int viewTop = (view.getTop() + offsetY);
        int viewBottom = (view.getBottom() + offsetY);

        return ((x >= viewLeft) && (x <= viewRight) && (y >= viewTop) && (y <= viewBottom));
    }
    //endregion
}
