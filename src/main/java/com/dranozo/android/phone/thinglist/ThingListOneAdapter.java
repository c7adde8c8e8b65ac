/*
 * Binds each item from ThingListOneDataProvider into a row with a title, a time line, tags, a
 * priority icon and expanders, and lets rows be swiped either way. The constructor reads colours,
 * level icons and the usable width once, and builds three icon spans that every row reuses.
 * onBindViewHolder sets each row part on every bind, because holders are reused, and wires click
 * handlers that pass the bound position to an ItemEventListener. The expanders change the provider
 * through toggleGroup or toggleChildren and then refresh the whole list. A left swipe reports a
 * delete and a right swipe reports a finish; both are dropped unless setListener has been called.
 */
package com.dranozo.android.phone.thinglist;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.thing.DateFormatUtils;
import com.dranozo.android.phone.thing.ThingItem;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.entity.Thing;
import com.dranozo.utils.DateTime;
import com.github.johnkil.print.PrintDrawable;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;

import java.util.Calendar;

class ThingListOneAdapter extends RecyclerView.Adapter<ThingListOneAdapter.MyViewHolder>
        implements SwipeableItemAdapter<ThingListOneAdapter.MyViewHolder> {
    private ItemEventListener listener;
    private ThingListOneDataProvider dataProvider;
    /**
     * Indexed by priority minus one in onBindViewHolder, so priority 1 uses the first entry.
     */
    private TypedArray levelIcons;
    private Resources resources;
    private int textColor;
    private int grayTextColor;
    private int timeOutColor;
    private int finishColor;
    private int nearTimeColor;
    /**
     * One instance of each span is reused in the time text of every row.
     */
    private ImageSpan alarmSpan;
    private ImageSpan goalSpan;
    private ImageSpan remarkSpan;
    /**
     * Screen width minus 16dp, in pixels. onBindViewHolder compares it with the measured text
     * width to choose where the tags go.
     */
    private int contentWidth = 0;

    public ThingListOneAdapter(ThingListOneDataProvider dataProvider, Context context) {
        this.dataProvider = dataProvider;

        // Stable ids come from getItemId, which returns the thing's id, so each item in the
        // provider needs its own id.
        setHasStableIds(true);

        resources = context.getResources();

        levelIcons = resources.obtainTypedArray(R.array.level_arr);

        textColor = ContextCompat.getColor(context, R.color.textColor);
        grayTextColor = ContextCompat.getColor(context, R.color.textColorGary);
        timeOutColor = ContextCompat.getColor(context, R.color.timeOut);
        finishColor = ContextCompat.getColor(context, R.color.finish);
        nearTimeColor = ContextCompat.getColor(context, R.color.nearTime);

        float contentMargin = 16.0F;
        // For example, a 1080px-wide screen at density 3 gives 16dp = 48px, so contentWidth is
        // 1032.
        contentWidth = resources.getDisplayMetrics().widthPixels - DensityUtils.dp2px(context, contentMargin);

        int flagColor = ContextCompat.getColor(context, R.color.flagColor);

        Drawable alarmImg = new PrintDrawable.Builder(context)
                .iconTextRes(R.string.ico_setAlarm)
                .iconSizeDp(15)
                .iconColor(flagColor).build();
        // The bounds are in raw pixels and fixed at 40x25 whatever the density. A Drawable's
        // default bounds are empty, so without this call the span would draw nothing.
        alarmImg.setBounds(0, 0, 40, 25);
        alarmSpan = new ImageSpan(alarmImg, ImageSpan.ALIGN_BASELINE);

        Drawable goalImg = new PrintDrawable.Builder(context)
                .iconTextRes(R.string.ico_goalGroup)
                .iconSizeDp(14)
                .iconColor(flagColor).build();
        goalImg.setBounds(0, 0, 40, 25);
        goalSpan = new ImageSpan(goalImg, ImageSpan.ALIGN_BASELINE);

        Drawable remarkImg = new PrintDrawable.Builder(context)
                .iconTextRes(R.string.ico_remark)
                .iconSizeDp(12)
                .iconColor(flagColor).build();
        remarkImg.setBounds(0, 0, 40, 25);
        remarkSpan = new ImageSpan(remarkImg, ImageSpan.ALIGN_BASELINE);
    }

    @Override
    public long getItemId(int position) {
        return dataProvider.getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the item, but onCreateViewHolder ignores viewType and inflates
        // the same layout for every row.
        return dataProvider.getItem(position).getViewType();
    }

    @Override
    public ThingListOneAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final View v = inflater.inflate(R.layout.thing_list_item, parent, false);

        return new ThingListOneAdapter.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, final int position) {
        final ThingItem item = dataProvider.getItem(position);

        final ThingListOneAdapter.MyViewHolder holder = viewHolder;
        // The click handlers capture the position given to this bind. The dispatch methods look
        // the item up again by that position.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchItemClick(v, position);
            }
        });

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dispatchItemLongClick(v, position);
                return true;
            }
        });

        Thing thing = item.getThing();

        bindTitle(holder.titleView, thing);

        String tags = formatTags(thing);

        SpannableStringBuilder timeText = buildTimeText(thing);

        holder.tagsView.setText(tags);
        holder.timeView.setText(timeText);

        // Adds the measured widths of the tags and the time text. For example, 300 + 750 = 1050;
        // 1050 + 5 > 1032, so the tags move below the time line. When the sum fits, they sit below
        // the title.
        int width = (int) (holder.tagsView.getPaint().measureText(tags) + holder.timeView.getPaint().measureText(timeText.toString()));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // tags go below the time line when both don't fit on one row
        if (width + 5 > contentWidth) {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.txtTime);
        } else {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.txtTitle);
        }
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        holder.tagsView.setLayoutParams(layoutParams);

        // Priority minus one picks the icon, so priority must be at least 1 and no larger than the
        // level array's length.
        holder.levelView.setBackground(levelIcons.getDrawable(thing.getPriority()-1));

        holder.container.setBackgroundResource(item.isSelected() ? R.color.bg_item_selected : R.color.bg_item_normal_state);
        // The indent becomes the container's left padding in pixels. The expander click handlers
        // read a parent's left padding back as the level they pass to the provider.
        holder.container.setPadding(item.getIndent(), 0, 0, 0);

        if (thing.hasSpeech()) {
            holder.speechView.setVisibility(View.VISIBLE);

            holder.speechView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchSpeechClick(v, position);
                }
            });
        } else {
            holder.speechView.setVisibility(View.GONE);
        }

        // The repeat counter shows only on a group head whose group has more than one member;
        // every other row hides it so a reused holder shows no stale counter.
        if (item.isGroupItem() && item.isGroupHead()) {
            int num = dataProvider.getGroupCount(item);
            if (num > 1) {
                holder.repeatLayout.setVisibility(View.VISIBLE);

                holder.repeatSumView.setText(String.valueOf(num));

                holder.repeatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the left padding of the clicked layout's parent as the level for
                        // toggleGroup.
                        int level = ((View)v.getParent()).getPaddingLeft();
                        dataProvider.toggleGroup(item, level, true);
                        // Refreshes the whole list because a toggle can insert or remove any
                        // number of rows.
                        notifyDataSetChanged();

                        if (listener != null) listener.onRepeatExpandClick(v, position);
                    }
                });
                holder.repeatExpView.setIconTextRes(item.isGroupExpanded() ? R.string.ico_arrow_up : R.string.ico_arrow_down_big);
            } else {
                holder.repeatLayout.setVisibility(View.GONE);
            }
        } else {
            holder.repeatLayout.setVisibility(View.GONE);
        }

        if (item.hasChildren()) {
            int num = dataProvider.getChildCount(item);
            if (num > 0) {
                // In a Thing-type list the first row hides its child counter even when it has
                // children.
                if (position == 0 && dataProvider.getListParam().getType() == ThingListParam.ThingListType.Thing) {
                    holder.childLayout.setVisibility(View.GONE);
                } else {
                    holder.childLayout.setVisibility(View.VISIBLE);

                    // Shows a "c" before the count and colours only that first character. For
                    // example, 3 children gives "c3", with "c" in finishColor.
                    SpannableStringBuilder sb = new SpannableStringBuilder("c" + String.valueOf(num));
                    sb.setSpan(new ForegroundColorSpan(finishColor), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    holder.childSumView.setText(sb);

                    holder.childLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same level rule as the group expander: the parent's left padding is
                            // passed to toggleChildren.
                            int level = ((View) v.getParent()).getPaddingLeft();
                            dataProvider.toggleChildren(item, level, true);
                            notifyDataSetChanged();

                            if (listener != null) listener.onChildExpandClick(v, position);
                        }
                    });
                    holder.childExpView.setIconTextRes(item.isExpanded() ? R.string.ico_arrow_up : R.string.ico_arrow_down_big);
                }
            } else {
                holder.childLayout.setVisibility(View.GONE);
            }
        } else {
            holder.childLayout.setVisibility(View.GONE);
        }

        // set swiping properties
        holder.setSwipeItemHorizontalSlideAmount(0);
    }

    private String formatTags(Thing thing) {
        String tags = thing.getTags();
        // Drops the first and last characters, so "[a,b]" becomes "a,b". Two characters or fewer
        // give an empty string, and tags must not be null.
        return tags.length() > 2 ? tags.substring(1, tags.length() - 1) : "";
    }

    private void bindTitle(TextView titleView, Thing thing) {
        titleView.setText(thing.getTitle());
        if (thing.getStatus() == Thing.ThingStatus.Finish) {
            titleView.setTextColor(grayTextColor);
            // Finished titles are grey and struck through. The else branch must clear the
            // strike-through because the TextView may be reused.
            titleView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else {
            titleView.setTextColor(textColor);
            // Clears only the strike-through bit and keeps the paint's other flags.
            titleView.getPaint().setFlags(titleView.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    private SpannableStringBuilder buildTimeText(Thing thing) {
        // Start date text followed directly by the start time text. An empty result means no start
        // part, and the "~" separator is then skipped.
        String time = DateFormatUtils.format(resources, thing.getDtStart()) + DateFormatUtils.formatTime(thing.getDtStart());
        SpannableStringBuilder timeText = new SpannableStringBuilder(time);

        Calendar today = Calendar.getInstance();
        // If the start is near the current time, the whole start part is tinted nearTimeColor.
        if (DateTime.isNearTime(today, thing.getDtStart())) {
            timeText.setSpan(new ForegroundColorSpan(nearTimeColor), 0, timeText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        boolean hasStart = !time.isEmpty();

        // Length before the end or finish part is added; the colour span for that part starts
        // here, plus one when a "~" was added. For example, with an 8-character start, "~Tue"
        // makes the span cover 9 to 12.
        int finishLen = timeText.length();

        // A finish date takes precedence over an end date. Finish text is coloured timeOut when
        // the thing is out of time, otherwise finish colour. End text is coloured out-of-time,
        // then near-time, then grey.
        if (thing.getDtFinish() != null) {
            String finishTime = DateFormatUtils.format(resources, thing.getDtFinish());

            if(hasStart) timeText.append("~");
            timeText.append(finishTime);
            timeText.setSpan(new ForegroundColorSpan(thing.isOutTime() ? timeOutColor : finishColor), finishLen + (hasStart ? 1 : 0), timeText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        } else if (thing.getDtEnd() != null) {
            String endTimeStr = DateFormatUtils.format(resources, thing.getDtEnd());

            if(hasStart) timeText.append("~");
            timeText.append(endTimeStr);

            if (thing.isOutTime()) {
                timeText.setSpan(new ForegroundColorSpan(timeOutColor), finishLen + (hasStart ? 1 : 0), timeText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (DateTime.isNearTime(today, thing.getDtEnd())) {
                timeText.setSpan(new ForegroundColorSpan(nearTimeColor), finishLen + (hasStart ? 1 : 0), timeText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                timeText.setSpan(new ForegroundColorSpan(grayTextColor), finishLen + (hasStart ? 1 : 0), timeText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        //附加标识 闹钟 备注
        if (thing.hasAlarm()) {
            // Appends two spaces and puts the icon span over only the second one, so one plain
            // space separates the icon from the text. For example, length 12 becomes 14, with the
            // span over 13 to 14.
            int alarmFrom = timeText.length();
            timeText.append("  ");
            timeText.setSpan(alarmSpan, alarmFrom + 1, timeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The icons always appear in the order alarm, remark, goal, each with its own two-space
        // slot.
        if (thing.hasRemark()) {
            int remarkFrom = timeText.length();
            timeText.append("  ");
            timeText.setSpan(remarkSpan, remarkFrom + 1, timeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (thing.isOutline()) {
            int goalFrom = timeText.length();
            timeText.append("  ");
            timeText.setSpan(goalSpan, goalFrom + 1, timeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return timeText;
    }

    @Override
    public int getItemCount() {
        return dataProvider.getCount();
    }

    @Override
    public int onGetSwipeReactionType(MyViewHolder holder, int position, int x, int y) {
        // Every row can be swiped both left and right.
        return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
    }

    @Override
    public void onSetSwipeBackground(MyViewHolder holder, int position, int type) {
        // Stays 0 for any other type, and setBackgroundResource(0) clears the background.
        int bgRes = 0;
        switch (type) {
            case SwipeableItemConstants.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgRes = R.color.bg_swipe_item_neutral;
                break;
            case SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgRes = R.drawable.bg_swipe_item_torecy;
                break;
            case SwipeableItemConstants.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgRes = R.drawable.bg_swipe_item_finish;
                break;
        }

        // Set on itemView, which shows behind the container that slides during a swipe.
        holder.itemView.setBackgroundResource(bgRes);
    }

    @Override
    public SwipeResultAction onSwipeItem(MyViewHolder holder, int position, int result) {
        // Left swipe reports a delete, right swipe reports a finish. Cancel or any other result
        // returns null.
        SwipeResultActionRemoveItem action = null;
        switch (result) {
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                action = new RemoveItemAction(this, position);
                break;
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                action = new FinishItemAction(this, position);
                break;
            case SwipeableItemConstants.RESULT_CANCELED:
            default:
                break;
        }
        return action;
    }

    /**
     * Flips the selection and repaints only the given view, without rebinding. The new background
     * comes from the state before the flip, so a selected item turns normal.
     */
    public void toggleSelection(View v, int position) {
        ThingItem item = dataProvider.getItem(position);

        if (item != null) {
            v.setBackgroundResource(item.isSelected() ? R.color.bg_item_normal_state : R.color.bg_item_selected);
            item.setSelected(!item.isSelected());
        }
    }

    /**
     * Removal-style swipe result whose onPerformAction reports a finish to the adapter's listener.
     */
    private static class FinishItemAction extends SwipeResultActionRemoveItem {
        private ThingListOneAdapter adapter;
        private final int position;

        FinishItemAction(ThingListOneAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            if (adapter.listener != null) {
                // Passes the swipe-time position; the listener must update the provider to match.
                adapter.listener.onItemFinished(position);
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();


        }

        @Override
        protected void onCleanUp() {
            // The adapter reference is cleared here, so onPerformAction must run before cleanup.
            super.onCleanUp();
            // clear the references
            adapter = null;
        }
    }

    /**
     * Same shape as FinishItemAction, but it reports the swiped position as deleted.
     */
    private static class RemoveItemAction extends SwipeResultActionRemoveItem {
        private ThingListOneAdapter adapter;
        private final int position;

        RemoveItemAction(ThingListOneAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            if (adapter.listener != null) {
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

    private void dispatchItemClick(View v, int position) {
        // Forwards the click only if the provider still returns an item at that position and a
        // listener is set.
        if (dataProvider.getItem(position) != null){
            if(listener != null) listener.onItemClick(v, position);
        }
    }

    private void dispatchItemLongClick(View v, int position) {
        if (dataProvider.getItem(position) != null){
            if(listener != null) listener.onItemLongClick(v, position);
        }
    }

    private void dispatchSpeechClick(View v, int position) {
        // Unlike the row clicks, this does not check that an item exists at the position.
        if (listener != null) listener.onSpeechClick(v, position);
    }

    public void setListener(ItemEventListener listener) {
        this.listener = listener;
    }


    public interface ItemEventListener {
        void onItemClick(View v, int position);
        void onSpeechClick(View v, int position);
        void onChildExpandClick(View v, int position);
        void onRepeatExpandClick(View v, int position);
        void onItemLongClick(View v, int position);

        void onItemFinished(int position);
        void onItemDeleted(int position);
    }

    /**
     * Looks up every row part once per inflated view. The drag handle is always hidden, so rows
     * here cannot be dragged.
     */
    public static class MyViewHolder extends AbstractSwipeableItemViewHolder {
        public LinearLayout container;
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
        private View speechView;

        public MyViewHolder(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.ly_thing);
            repeatLayout = (LinearLayout) v.findViewById(R.id.ly_repeat);
            childLayout = (LinearLayout) v.findViewById(R.id.ly_child);
            titleView = (TextView) v.findViewById(R.id.txtTitle);
            levelView = (TextView) v.findViewById(R.id.txtLevel);
            tagsView = (TextView) v.findViewById(R.id.txtTags);
            timeView = (TextView) v.findViewById(R.id.txtTime);
            repeatSumView = (TextView) v.findViewById(R.id.txtRepeatSum);
            childSumView = (TextView) v.findViewById(R.id.txtChildSum);
            repeatExpView = (PrintView) v.findViewById(R.id.pv_RepeatExp);
            childExpView = (PrintView) v.findViewById(R.id.pv_ChildExp);
            speechView = v.findViewById(R.id.pv_speech);

            View dragView = v.findViewById(R.id.pv_drag);
            dragView.setVisibility(View.GONE);
        }

        @Override
        public View getSwipeableContainerView() {
            return container;
        }
    }
}
