/*
 * Binds each row of a review list from a ReviewThingsDataProvider and reports row taps, long
 * presses, speech-icon taps, group and child toggles and swipe results to one optional
 * OnThingActionListener. The constructor resolves colors, the level icon array and three reusable
 * icon spans once. bindThing then fills a recycled holder for each position: it builds a colored
 * time string and places the tags line under either the title or the time. Expand and collapse
 * clicks change the provider's state and then redraw the whole list. swipeReactionType forbids
 * swiping in every direction, but a left or right swipe result still becomes a removal action that
 * reports the swiped position to the listener.
 */
package com.dranozo.android.phone.review;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.thing.ThingItem;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.entity.Thing;
import com.dranozo.utils.DateTime;
import com.github.johnkil.print.PrintDrawable;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;

public class ReviewThingListAdapter
        extends RecyclerView.Adapter<ReviewThingListAdapter.MyViewHolder>
        implements SwipeableItemAdapter<ReviewThingListAdapter.MyViewHolder> {

    /**
     * Optional receiver of every row event; each call site checks it for null, so events are
     * dropped until setActionListener supplies one.
     */
    private OnThingActionListener listener;
    /**
     * Single source of rows, item ids, view types and counts, and also the holder of selection and
     * expand state that bindThing reads back.
     */
    private ReviewThingsDataProvider dataProvider;
    /**
     * Created once in the constructor and attached to every row's thingLayout on each bind, so all
     * rows share the same two listener instances.
     */
    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;

    /**
     * Drawables indexed by a thing's priority minus one; see bindThing.
     */
    private TypedArray levelIcons;
    private ImageSpan alarmSpan, outlineSpan, remarkSpan;
    private int textColor, textColorGray, timeOutColor, finishColor;
    private Resources resources;
    /**
     * Screen width in pixels minus the value dp2px returns for 16; bindThing compares the measured
     * tags plus time width against it.
     */
    private int itemMaxWidth = 0;

    /**
     * Removal action for a left swipe; it keeps the adapter only until cleanup and forwards the
     * position captured when the swipe was handled.
     */
    private static class DeleteSwipeAction extends SwipeResultActionRemoveItem{
        private ReviewThingListAdapter adapter;
        private final int position;
        DeleteSwipeAction(ReviewThingListAdapter adapter, int position){
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            // The listener is read through the adapter reference that onCleanUp later clears to
            // null, so this step depends on the swipe manager performing the action before
            // cleaning it up.
            super.onPerformAction();
            if(adapter.listener!=null){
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
            // Drops the back reference so a finished action no longer keeps the adapter reachable.
            adapter = null;
        }
    }
    /**
     * Same shape as DeleteSwipeAction, but the perform step reports the position through
     * onItemFinished.
     */
    private static class FinishSwipeAction extends SwipeResultActionRemoveItem {
        private ReviewThingListAdapter adapter;
        private final int position;
        FinishSwipeAction(ReviewThingListAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            if(adapter.listener!=null){
                adapter.listener.onItemFinished(position);
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            adapter = null;
        }
    }

    /**
     * onTimeClicked is raised by the repeat-group toggle rather than by the time text, and the
     * click callbacks receive the row's item view or the tapped toggle view.
     */
    public interface OnThingActionListener{
        void onItemClicked(View view);
        void onTimeClicked(View view);
        void onSpeechClicked(View view, final int position);
        void onChildClicked(View view);

        void onItemLongClicked(View view);

        void onItemDeleted(int position);
        void onItemFinished(final int position);
    }

    /**
     * Looks up every child view once per inflated row; getSwipeableContainerView returns the inner
     * thingLayout, so a swipe moves that layout while itemView behind it shows the background
     * chosen in setSwipeBackground.
     */
    public static class MyViewHolder extends AbstractSwipeableItemViewHolder{
        public LinearLayout thingLayout;
        public TextView titleView;
        public TextView levelView;
        public TextView tagsView;
        public TextView timeView;
        private View speechView;

        public LinearLayout repeatLayout;
        public TextView repeatSumView;
        public PrintView repeatExpView;

        public LinearLayout childLayout;
        public TextView childSumView;
        public PrintView childExpView;

        public MyViewHolder(View view) {
            super(view);
            thingLayout = (LinearLayout)view.findViewById(R.id.ly_thing);
            repeatLayout = (LinearLayout)view.findViewById(R.id.ly_repeat);
            childLayout = (LinearLayout)view.findViewById(R.id.ly_child);

            titleView = (TextView)view.findViewById(R.id.txtTitle);
            levelView = (TextView)view.findViewById(R.id.txtLevel);
            tagsView = (TextView)view.findViewById(R.id.txtTags);
            timeView = (TextView)view.findViewById(R.id.txtTime);
            repeatSumView = (TextView)view.findViewById(R.id.txtRepeatSum);
            childSumView = (TextView)view.findViewById(R.id.txtChildSum);
            repeatExpView = (PrintView)view.findViewById(R.id.pv_RepeatExp);
            childExpView = (PrintView)view.findViewById(R.id.pv_ChildExp);
            speechView = view.findViewById(R.id.pv_speech);
        }

        @Override
        public View getSwipeableContainerView() {
            return thingLayout;
        }
    }

    public ReviewThingListAdapter(ReviewThingsDataProvider dataProvider, Context context){
        this.dataProvider = dataProvider;
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view is thingLayout, so it is mapped up to the holder's item view
                // before the listener sees it.
                notifyItemClicked(RecyclerViewAdapterUtils.getParentViewHolderItemView(view));
            }
        };
        itemLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clears the selection before the listener runs, then redraws every row
                // afterwards, so the row backgrounds show the provider's selection state as the
                // listener leaves it.
                ReviewThingListAdapter.this.dataProvider.clearSelection();
                if(listener!=null){
                    listener.onItemLongClicked(RecyclerViewAdapterUtils.getParentViewHolderItemView(v));
                }
                notifyDataSetChanged();
                return true;
            }
        };

        // Row ids come from getItemId, so each ThingItem id must be unique among the provider's
        // rows.
        setHasStableIds(true);

        resources = context.getResources();
        levelIcons = resources.obtainTypedArray(R.array.level_arr);
        textColor = ContextCompat.getColor(context, R.color.textColor);
        textColorGray = ContextCompat.getColor(context, R.color.textColorGary);
        timeOutColor = ContextCompat.getColor(context, R.color.timeOut);
        finishColor = ContextCompat.getColor(context, R.color.finish);
        itemMaxWidth = resources.getDisplayMetrics().widthPixels - DensityUtils.dp2px(context, 16.0F);

        int flagColor = ContextCompat.getColor(context, R.color.flagColor);
        // Base icon size in dp: the alarm icon is drawn at 15, the outline icon at 14 and the
        // remark icon at 12.
        int iconSize = 12;

        Drawable alarmDrawable = new PrintDrawable.Builder(context)
                .iconTextRes(R.string.ico_setAlarm)
                .iconSizeDp(iconSize + 3)
                .iconColor(flagColor)
                .build();
        // All three drawables get the same fixed 40 by 25 pixel box, so each flag takes equal room
        // in the text whatever its icon size.
        alarmDrawable.setBounds(0,0,40, 25);
        // Each span is a single instance reused in every row's time text built by buildTimeText.
        alarmSpan = new ImageSpan(alarmDrawable, ImageSpan.ALIGN_BASELINE);

        Drawable outlineDrawable = new PrintDrawable.Builder(context)
                .iconTextRes(R.string.ico_goalGroup)
                .iconSizeDp(iconSize + 2)
                .iconColor(flagColor)
                .build();
        outlineDrawable.setBounds(0,0,40, 25);
        outlineSpan = new ImageSpan(outlineDrawable, ImageSpan.ALIGN_BASELINE);

        Drawable remarkDrawable = new PrintDrawable.Builder(context)
                .iconTextRes(R.string.ico_remark)
                .iconSizeDp(iconSize)
                .iconColor(flagColor)
                .build();
        remarkDrawable.setBounds(0,0,40, 25);
        remarkSpan = new ImageSpan(remarkDrawable, ImageSpan.ALIGN_BASELINE);
    }

    @Override
    public long getItemId(int position) {
        return dataProvider.getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is passed to onCreateViewHolder, but inflateViewHolder inflates the same
        // layout whatever the type.
        return dataProvider.getItem(position).getViewType();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        bindThing(holder, position);
    }

    @Override
    public int getItemCount() {
        return dataProvider.getCount();
    }

    @Override
    public int onGetSwipeReactionType(MyViewHolder holder, int position, int x, int y) {
        // Each swipe callback delegates to a public method with the same purpose, so a subclass
        // can change swipe behavior by overriding that method.
        return swipeReactionType(holder, position, x, y);
    }

    @Override
    public void onSetSwipeBackground(MyViewHolder holder, int position, int type) {
        setSwipeBackground(holder, position, type);
    }

    @Override
    public SwipeResultAction onSwipeItem(MyViewHolder holder, int position, int result) {
        return createSwipeResult(holder, position, result);
    }

    public int swipeReactionType(MyViewHolder holder, int position, int x, int y){
        // Returns the same can-not-swipe reaction for every position and touch point.
        return RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;
    }

    public MyViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.thing_list_item, parent, false);
        // The row layout includes a drag handle, which this adapter hides on every row it
        // inflates.
        v.findViewById(R.id.pv_drag).setVisibility(View.GONE);
        return new MyViewHolder(v);
    }

    public void bindThing(final MyViewHolder holder, final int position){
        final ThingItem item = dataProvider.getItem(position);

        // Listeners are attached again on each bind because a recycled holder may have come from
        // any position.
        holder.thingLayout.setOnClickListener(itemClickListener);
        holder.thingLayout.setOnLongClickListener(itemLongClickListener);

        Thing thing = item.getThing();

        bindTitle(holder.titleView, thing);
        String tagText = formatTags(thing);
        SpannableStringBuilder timeText = buildTimeText(thing);
        holder.tagsView.setText(tagText);
        holder.timeView.setText(timeText);

        // Sums the measured pixel widths of the tags and time strings to decide their placement:
        // with itemMaxWidth 1000, widths of 300 and 750 give 1050 + 5 > 1000, so the tags move
        // below the time; widths of 300 and 600 keep them below the title.
        int timeWidth = (int)(holder.tagsView.getPaint().measureText(tagText)
                + holder.timeView.getPaint().measureText(timeText.toString())
        );
        // A fresh LayoutParams object on each bind, so a BELOW rule from a holder's previous row
        // does not carry over.
        RelativeLayout.LayoutParams prarm = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        if(timeWidth+5 > itemMaxWidth){
            prarm.addRule(RelativeLayout.BELOW, R.id.txtTime);
        }else {
            prarm.addRule(RelativeLayout.BELOW, R.id.txtTitle);
        }
        prarm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        holder.tagsView.setLayoutParams(prarm);

        // Priority 1 selects the first entry of level_arr, so priorities are expected to start at
        // 1.
        holder.levelView.setBackground(levelIcons.getDrawable(thing.getPriority() - 1));
        holder.thingLayout.setBackgroundResource(
                dataProvider.getItem(position).isSelected() ? R.color.bg_item_selected : R.color.bg_item_normal_state
        );
        // The item's indent becomes left padding; the toggle click handlers later read the left
        // padding of the clicked view's parent and pass it as the level.
        holder.thingLayout.setPadding(item.getIndent(),0,0,0);

        if(thing.hasSpeech()){
            holder.speechView.setVisibility(View.VISIBLE);
            holder.speechView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the holder's layout position at click time rather than the bound
                    // position, so the reported index follows any shift after binding.
                    notifySpeechClicked(view, holder.getLayoutPosition());
                }
            });
        }else {
            holder.speechView.setVisibility(View.GONE);
        }

        // The repeat badge appears only on a group's head row and only when the group counts more
        // than one member; a group of one hides it.
        if(item.isGroupItem() && item.isGroupHead()){
            final int repeatSum = dataProvider.countGroup(item);
            if(repeatSum > 1){
                holder.repeatLayout.setVisibility(View.VISIBLE);
                holder.repeatSumView.setText(String.valueOf(repeatSum));
                holder.repeatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int level = ((View) v.getParent()).getPaddingLeft();
                        // Passes the parent's left padding as the level, then redraws every row
                        // instead of notifying specific positions, because the provider's group
                        // state has changed.
                        dataProvider.toggleGroup(item, level, true);
                        notifyDataSetChanged();

                        if(listener!=null){
                            listener.onTimeClicked(v);
                        }
                    }
                });
                // Up arrow when the group is expanded, down arrow when collapsed.
                holder.repeatExpView.setIconTextRes(item.isGroupExpanded() ? R.string.ico_arrow_up : R.string.ico_arrow_down);
            }else{
                holder.repeatLayout.setVisibility(View.GONE);
            }
        }else {
            holder.repeatLayout.setVisibility(View.GONE);
        }

        if(item.hasChildren()){
            // Children are shown only when the item reports having them and the provider counts at
            // least one; otherwise the child toggle is hidden.
            int childSum = dataProvider.countChildren(item);
            if(childSum > 0){
                // 项目里提醒的自己，不需要展开
                if(position == 0 && dataProvider.getListParam().getType() == ThingListParam.ThingListType.Thing){
                    holder.childLayout.setVisibility(View.GONE);
                }else {
                    holder.childLayout.setVisibility(View.VISIBLE);
                    // Builds text such as "c3" for three children, with the color span covering
                    // only index 0 to 1, so only the leading "c" takes finishColor.
                    SpannableStringBuilder cSum = new SpannableStringBuilder("c" + String.valueOf(childSum));
                    cSum.setSpan(new ForegroundColorSpan(finishColor), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.childSumView.setText(cSum);
                    holder.childLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int level = ((View) v.getParent()).getPaddingLeft();
                            // Same flow as the repeat toggle: pass the padding level, redraw every
                            // row, then notify the listener.
                            dataProvider.toggleChildren(item, level, true);
                            notifyDataSetChanged();

                            if (listener != null) {
                                listener.onChildClicked(v);
                            }
                        }
                    });
                    holder.childExpView.setIconTextRes(item.isExpanded() ? R.string.ico_arrow_up : R.string.ico_arrow_down);
                }
            }else {
                holder.childLayout.setVisibility(View.GONE);
            }
        }else {
            holder.childLayout.setVisibility(View.GONE);
        }

        // set swiping properties
        holder.setSwipeItemHorizontalSlideAmount(0.0F);
    }

    /**
     * Drops the first and last characters of the tags text: a five-character value keeps its
     * middle three, and any value of length 2 or less becomes an empty string.
     */
    private String formatTags(Thing thing){
        String tags = thing.getTags();
        String tagText = "";
        if(tags.length()>2){
            tagText = tags.substring(1, tags.length()-1);
        }
        return tagText;
    }

    /**
     * Finished things get gray, struck-through text; all other states get the normal text color
     * and plain anti-aliased text.
     */
    private void bindTitle(TextView titleView, Thing thing){
        titleView.setText(thing.getTitle());

        if(thing.getStatus() == Thing.ThingStatus.Finish){
            titleView.setTextColor(textColorGray);
            // setFlags replaces the whole flag set, so only strike-through and anti-aliasing stay
            // on.
            titleView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        }else {
            titleView.setTextColor(textColor);
            // Flags are reset on every bind, because a recycled view could still carry a
            // strikethrough. Only anti-aliasing is kept.
            titleView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        }
    }

    /**
     * Builds start, "~", end, a space, finish, then one two-space slot per flag. For a start of
     * "9:00" and an end of "10:00", the text is "9:00~10:00" and the end span covers indices 5 to
     * 10, so only the end takes the overdue or gray color; the start keeps the view's default
     * color.
     */
    private SpannableStringBuilder buildTimeText(Thing thing){
        String start = DateTime.toText(thing.getDtStart());
        SpannableStringBuilder text = new SpannableStringBuilder(start);
        int length = text.length();

        if(thing.getDtEnd() != null) {
            String end = DateTime.toText(thing.getDtEnd());
            // Without a start there is no "~", and the end span then begins at index 0 via the
            // start.isEmpty() check.
            if(!start.isEmpty()) {
                text.append("~");
            }
            text.append(end);
            text.setSpan(new ForegroundColorSpan(thing.isOutTime()? timeOutColor : textColorGray)
                    , start.isEmpty() ? length : length + 1, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if(thing.getDtFinish() != null) {
            length = text.length();
            String finish = DateTime.toText(thing.getDtFinish());
            // The space is added only when some text already exists, and the finish span starts at
            // the old length, so it also covers that space.
            if(length > 0) {
                text.append(" ");
            }
            text.append(finish);
            text.setSpan(new ForegroundColorSpan(finishColor), length, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if(thing.hasAlarm()){
            length = text.length();
            text.append("  ");
            // Each flag appends two spaces and places its image on the second one, index length +
            // 1, so the first space separates it from the preceding text; the flags always appear
            // in the order alarm, remark, outline.
            text.setSpan(alarmSpan, length + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if(thing.hasRemark()){
            length = text.length();
            text.append("  ");
            text.setSpan(remarkSpan, length + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if(thing.isOutline()) {
            length = text.length();
            text.append("  ");
            text.setSpan(outlineSpan, length + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return text;
    }

    // type is the swipe manager's background drawable type
    public void setSwipeBackground(MyViewHolder holder, int position, int type){
        // An unlisted type leaves bgRes at 0, which removes itemView's background.
        int bgRes = 0;
        switch (type) {
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgRes = R.color.bg_swipe_item_neutral;
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgRes = R.drawable.bg_swipe_item_torecy;
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgRes = R.drawable.bg_swipe_item_finish;
                break;
            default:
                break;
        }
        // Set on itemView, which stays behind the sliding thingLayout during a swipe.
        holder.itemView.setBackgroundResource(bgRes);
    }

    // result is the swipe manager's swipe result code
    public SwipeResultAction createSwipeResult(MyViewHolder holder, int position, int result){
        // Every swipe result clears the selection. Any other result returns null.
        dataProvider.clearSelection();
        SwipeResultAction action = null;
        switch (result){
            // A left swipe deletes the row through the listener.
            case RecyclerViewSwipeManager.RESULT_SWIPED_LEFT:
                // The position passed here is stored in the action and reported to the listener
                // later, when the action is performed.
                action = new DeleteSwipeAction(this, position);
                break;
            // A right swipe marks the row finished through the listener.
            case RecyclerViewSwipeManager.RESULT_SWIPED_RIGHT:
                action = new FinishSwipeAction(this, position);
                break;
        }
        return action;
    }

    /**
     * Both notify helpers forward to the listener only when one is set.
     */
    private void notifyItemClicked(View itemView){
        if(listener!=null){
            listener.onItemClicked(itemView);
        }
    }

    private void notifySpeechClicked(View view, final int position){
        if(listener!=null){
            listener.onSpeechClicked(view, position);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops all event reporting, because every call
     * site checks for null.
     */
    public void setActionListener(OnThingActionListener listener){
        this.listener = listener;
    }
}
