package com.dranozo.android.phone.goal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.share.ShareFragment;
import com.dranozo.android.phone.thing.ThingEditActivity;
import com.dranozo.android.phone.thinglist.ThingListOrderParam;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.thing.DateFormatUtils;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.github.johnkil.print.PrintDrawable;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;

import java.util.List;

public class GoalFragment extends DialogFragment implements View.OnClickListener, ThingSys.ThingChangeListener {
    /**
     * Bundle keys. status is stored as its int value() and rebuilt with ThingStatus.valueOf(int)
     * in onCreateView.
     */
    private final static String THING_STATUS = "thingStatus";
    private final static String IN_FRAGMENT = "inFragment";

    /**
     * When true, onCreateView hides the title bar and share button and skips the title-bar
     * removal, and onStart leaves the dialog window alone.
     */
    private boolean inFragment = false;

    private LinearLayout noteLayout;
    private RecyclerView recyclerView;
    private GoalsRecycleAdapter adapter;
    private ThingListSource thingSource;
    /**
     * Only the initial value; filterByStatus overwrites it, and a saved state replaces it before
     * that call.
     */
    private Thing.ThingStatus status = Thing.ThingStatus.Todo;
    private PrintView allIcon, finishIcon, todoIcon;
    private TextView allText, finishText, todoText;

    /**
     * Set by newInstance or setListener and not written to the saved state; selectThing checks it
     * for null before calling it.
     */
    private OnThingPickedListener listener;

    /**
     * Fields are assigned directly on the new instance rather than through an arguments bundle;
     * only status and inFragment are written to the saved state later.
     */
    public static GoalFragment newInstance(OnThingPickedListener picked, boolean inFragment) {
        GoalFragment f = new GoalFragment();
        f.listener = picked;
        f.inFragment = inFragment;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature has to run before the dialog's content is set, which is why it sits
        // at the top of onCreateView; getDialog can return null, hence the check.
        if (!inFragment) {
            Dialog dialog = getDialog();
            if (dialog != null)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // Restored values replace the ones from newInstance, so the tab and the embedded mode
        // survive recreation.
        if (savedInstanceState != null) {
            status = Thing.ThingStatus.valueOf(savedInstanceState.getInt(THING_STATUS));
            inFragment = savedInstanceState.getBoolean(IN_FRAGMENT);
        }

        View content = inflater.inflate(R.layout.goal_fragment, container, false);

        content.findViewById(R.id.pv_back).setOnClickListener(this);
        content.findViewById(R.id.bottom_todo).setOnClickListener(this);
        content.findViewById(R.id.bottom_finish).setOnClickListener(this);
        content.findViewById(R.id.bottom_all).setOnClickListener(this);
        content.findViewById(R.id.bottom_share).setOnClickListener(this);

        if (inFragment) {
            content.findViewById(R.id.bottom_share).setVisibility(View.GONE);
        }

        allIcon = (PrintView) content.findViewById(R.id.pv_all);
        finishIcon = (PrintView) content.findViewById(R.id.pv_finish);
        todoIcon = (PrintView) content.findViewById(R.id.pv_todo);

        allText = (TextView) content.findViewById(R.id.tv_all);
        todoText = (TextView) content.findViewById(R.id.tv_todo);
        finishText = (TextView) content.findViewById(R.id.tv_finish);

        noteLayout = (LinearLayout) content.findViewById(R.id.ly_note);

        recyclerView = (RecyclerView) content.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The source holds no list until load runs; filterByStatus at the end of this method loads
        // it.
        thingSource = new ThingListSource();
        adapter = new GoalsRecycleAdapter(thingSource, getContext());
        adapter.setListener(new GoalsRecycleAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(Thing thing) {
                GoalFragment.this.selectThing(thing);
            }

            @Override
            public void onItemLongClick(Thing thing) {
                GoalFragment.this.editThing(thing);
            }
        });
        recyclerView.setAdapter(adapter);
        final Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h);
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(divider, true));

        if (inFragment) {
            content.findViewById(R.id.ly_title).setVisibility(View.GONE);
        }

        // Paired with removeListener in onDetach, so ThingSys calls onThingChanged only while the
        // fragment is attached.
        ThingSys.addListener(this);

        // Applies the default or restored status, which colours the tabs and fills the list.
        filterByStatus(status);

        return content;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Embedded mode has no dialog window to size; otherwise the window gets a black background
        // and both dimensions set to MATCH_PARENT, done here because the window exists by onStart.
        if (!inFragment) {
            Dialog dialog = getDialog();

            final int width = ViewGroup.LayoutParams.MATCH_PARENT;
            final int height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (dialog != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                dialog.getWindow().setLayout(width, height);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written as an int so onCreateView can rebuild it with valueOf(int).
        outState.putInt(THING_STATUS, status.value());
        outState.putBoolean(IN_FRAGMENT, inFragment);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregisters first so a later ThingSys event cannot call refreshList on the nulled source
        // and adapter below.
        ThingSys.removeListener(this);

        adapter = null;
        thingSource = null;
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // The three filter tabs each pass one status to filterByStatus; back dismisses and share
        // opens ShareFragment.
        switch (v.getId()) {
            case R.id.pv_back:
                dismiss();
                break;
            case R.id.bottom_todo:
                filterByStatus(Thing.ThingStatus.Todo);
                break;
            case R.id.bottom_finish:
                filterByStatus(Thing.ThingStatus.Finish);
                break;
            case R.id.bottom_all:
                filterByStatus(Thing.ThingStatus.All);
                break;
            case R.id.bottom_share:
                share();
                break;
            default:
        }
    }

    /**
     * Reloads for the current status and swaps between the list and the empty note: with zero
     * items the RecyclerView is GONE and ly_note is shown. Any exception from loading or notifying
     * shows the note instead of escaping to the caller.
     */
    private void refreshList() {
        try {
            thingSource.load(status);
            adapter.notifyDataSetChanged();
            boolean hasData = thingSource.count() > 0;
            recyclerView.setVisibility(hasData ? View.VISIBLE : View.GONE);
            noteLayout.setVisibility(hasData ? View.GONE : View.VISIBLE);
        } catch (Exception ex) {
            recyclerView.setVisibility(View.GONE);
            noteLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dismisses whether or not a Thing was passed or a listener is set; the listener gets the
     * Thing before dismissal.
     */
    public void selectThing(Thing thing) {
        if (thing != null && listener != null)
            listener.onThingPicked(thing);

        dismiss();
    }

    /**
     * Shares the MyGoal list type with a default ThingListOrderParam and the currently selected
     * status, so the shared set matches the visible tab.
     */
    private void share() {
        ThingListParam listParam = new ThingListParam();
        listParam.setType(ThingListParam.ThingListType.MyGoal);
        ShareFragment.newInstance(getString(R.string.goal), listParam, new ThingListOrderParam(), status)
                .show(getFragmentManager(), "shareFragment");

        if (inFragment) {
            dismiss();
        }
    }

    /**
     * Opens ThingEditActivity in edit mode for one occurrence (DoRange.One) of the Thing, passing
     * its thing id and recur id as string extras; a null Thing does nothing.
     * FLAG_ACTIVITY_NEW_TASK is set on the intent.
     */
    private void editThing(Thing thing) {
        if (thing != null) {
            Intent intent = new Intent(getContext(), ThingEditActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Bundle args = new Bundle();
            args.putString("doType", ThingEditActivity.DoType.edit.name());
            args.putString("editThingId", thing.getThingId());
            args.putString("editRId", thing.getRecurId());
            args.putString("editRange", Thing.DoRange.One.name());
            intent.putExtras(args);

            startActivity(intent);
        }
    }

    /**
     * Every tab is first reset to the inactive colours, then only the one matching the status gets
     * btnColor, so exactly one tab stays highlighted before the list is reloaded.
     */
    private void filterByStatus(Thing.ThingStatus st) {
        status = st;

        int inactiveColor = ContextCompat.getColor(getContext(), R.color.textColorGary);
        allIcon.setIconColorRes(R.color.colorToolIco);
        finishIcon.setIconColorRes(R.color.colorToolIco);
        todoIcon.setIconColorRes(R.color.colorToolIco);

        allText.setTextColor(inactiveColor);
        finishText.setTextColor(inactiveColor);
        todoText.setTextColor(inactiveColor);

        PrintView activeIcon;
        TextView activeText;
        switch (status) {
            case Finish:
                activeIcon = finishIcon;
                activeText = finishText;
                break;
            case All:
                activeIcon = allIcon;
                activeText = allText;
                break;
            default:
                activeIcon = todoIcon;
                activeText = todoText;
        }

        activeIcon.setIconColorRes(R.color.btnColor);
        activeText.setTextColor(ContextCompat.getColor(getContext(), R.color.btnColor));

        refreshList();
    }

    @Override
    public void onThingChanged(ThingSys.ThingChangeEvent e) {
        // Only edit, setCompleted and toRecycle reload the list; every other event type is
        // ignored.
        switch (e.type) {
            case edit:
            case setCompleted:
            case toRecycle:
                // The event may arrive on a background thread, and the RecyclerView and note
                // layout must be touched on the main thread, so off-main calls are posted through
                // runOnUiThread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    refreshList();
                } else {
                    Activity activity = getActivity();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the listener given to newInstance.
     */
    public void setListener(OnThingPickedListener listener) {
        this.listener = listener;
    }

    public interface OnThingPickedListener {
        void onThingPicked(Thing t);
    }

    //region GoalsRecycleAdapter
    private static class GoalsRecycleAdapter extends RecyclerView.Adapter<GoalsRecycleAdapter.MyViewHolder> {
        /**
         * The adapter has a single row type, so getItemViewType returns this constant for every
         * position.
         */
        private final static int VIEW_TYPE_THING = 0;

        /**
         * The fragment's ThingListSource, read live: refreshList reloads it and then calls
         * notifyDataSetChanged.
         */
        private GoalFragment.ThingListSource thingSource;
        private OnItemActionListener listener;

        private Resources resources;
        /**
         * Level drawables indexed by priority minus one, so priority 1 uses the first entry of
         * level_arr.
         */
        private TypedArray levelDrawables;
        /**
         * maxWidth is the screen width in pixels minus DensityUtils.dp2px(context, 16); bindHolder
         * compares the measured tag and time text widths against it.
         */
        private int maxWidth = 0, titleColor, grayColor, timeOutColor, finishColor;
        /**
         * Built once in the constructor and shared by every row's time text.
         */
        private ImageSpan alarmSpan, goalSpan, remarkSpan;

        public GoalsRecycleAdapter(GoalFragment.ThingListSource source, Context context) {
            thingSource = source;
            // Stable IDs let RecyclerView match rows across notifyDataSetChanged; getItemId
            // supplies them.
            setHasStableIds(true);

            resources = context.getResources();
            levelDrawables = resources.obtainTypedArray(R.array.level_arr);

            titleColor = ContextCompat.getColor(context, R.color.textColor);
            grayColor = ContextCompat.getColor(context, R.color.textColorGary);
            timeOutColor = ContextCompat.getColor(context, R.color.timeOut);
            finishColor = ContextCompat.getColor(context, R.color.finish);

            maxWidth = resources.getDisplayMetrics().widthPixels - DensityUtils.dp2px(context, 16);

            Drawable d;
            d = new PrintDrawable.Builder(context)
                    .iconTextRes(R.string.ico_setAlarm).iconSizeDp(16)
                    .iconColor(ContextCompat.getColor(context, R.color.nearTime))
                    .build();
            // Bounds are 40 by 30 pixels starting 5 pixels above the baseline, so the alarm icon
            // sits higher than the goal and remark icons, whose bounds are 40 by 25 starting at 0.
            d.setBounds(0, -5, 40, 25);
            alarmSpan = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);

            d = new PrintDrawable.Builder(context)
                    .iconTextRes(R.string.ico_goalGroup).iconSizeDp(14)
                    .iconColor(finishColor)
                    .build();
            d.setBounds(0, 0, 40, 25);
            goalSpan = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);

            d = new PrintDrawable.Builder(context)
                    .iconTextRes(R.string.ico_remark).iconSizeDp(12)
                    .iconColor(finishColor)
                    .build();
            d.setBounds(0, 0, 40, 25);
            remarkSpan = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
        }

        @Override
        public long getItemId(int position) {
            // The ID is the Thing's hashCode, fetched through getThing, which throws for an
            // out-of-range position.
            return thingSource.getThing(position).hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            return VIEW_TYPE_THING;
        }

        @Override
        public GoalsRecycleAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(GoalsRecycleAdapter.MyViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return thingSource.count();
        }

        public GoalsRecycleAdapter.MyViewHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.thing_list_item, parent, false);

            // The shared item layout's pv_drag view is hidden on every row of this list.
            View v = itemView.findViewById(R.id.pv_drag);
            v.setVisibility(View.GONE);

            GoalsRecycleAdapter.MyViewHolder viewHolder = new GoalsRecycleAdapter.MyViewHolder(itemView);
            return viewHolder;
        }

        public void bindHolder(GoalsRecycleAdapter.MyViewHolder holder, int pos) {
            // The Thing is captured as final so the click handlers refer to this row's Thing;
            // handlers are reset on each bind because holders are recycled.
            final Thing thing = thingSource.getThing(pos);

            holder.thingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(thing);
                }
            });
            holder.thingLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null)
                        listener.onItemLongClick(thing);

                    // Returning true consumes the long press, so lifting the finger does not
                    // also fire the click listener.
                    return true;
                }
            });

            bindTitle(holder.titleView, thing);

            String tagStr = buildTags(thing);
            SpannableStringBuilder timeStr = buildTimeText(thing);

            holder.tagsView.setText(tagStr);
            holder.timeView.setText(timeStr);

            // Combined pixel width of the tag text and the time text; if it plus 5 exceeds
            // maxWidth the tags drop below txtTime, otherwise they sit below txtTitle. For
            // example, with maxWidth 1032, 600 + 450 + 5 = 1055 puts the tags under the time.
            int tagWidth = (int) (holder.tagsView.getPaint().measureText(tagStr) +
                    holder.timeView.getPaint().measureText(timeStr.toString()));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (tagWidth + 5 > maxWidth)
                params.addRule(RelativeLayout.BELOW, R.id.txtTime);
            else
                params.addRule(RelativeLayout.BELOW, R.id.txtTitle);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.tagsView.setLayoutParams(params);

            // priority - 1 indexes level_arr, so priority 1 maps to index 0.
            holder.levelView.setBackground(levelDrawables.getDrawable(thing.getPriority() - 1));
            // Background and swipe offset are reset on every bind so a recycled holder does not
            // keep a previous row's state.
            holder.thingLayout.setBackgroundResource(R.color.bg_item_normal_state);

            holder.setSwipeItemHorizontalSlideAmount(0f);
        }

        /**
         * Drops the first and last characters of the tag string, e.g. "[work]" becomes "work";
         * strings of length two or less give an empty string.
         */
        private String buildTags(Thing thing) {
            String tagStr = "";
            String tags = thing.getTags();
            if (tags.length() > 2) {
                tagStr = tags.substring(1, tags.length() - 1);
            }
            return tagStr;
        }

        private void bindTitle(TextView titleView, Thing thing) {
            titleView.setText(thing.getTitle());

            if (thing.getStatus() == Thing.ThingStatus.Finish) {
                titleView.setTextColor(grayColor);
                // setFlags replaces every paint flag. Finished titles get anti-aliasing plus
                // strike-through. Others keep only anti-aliasing, so a recycled view loses the strike.
                titleView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                titleView.setTextColor(titleColor);
                titleView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            }
        }

        /**
         * Starts with the formatted start date, then appends "~" and the finish date, or, if there
         * is no finish date, the end date. The appended part is coloured timeOut when isOutTime is
         * true, else finish or gray. Example: start "Mon" (length 3) plus "~Tue" colours
         * characters 4 to 7; with an empty start no tilde is added and the span starts at 0.
         */
        private SpannableStringBuilder buildTimeText(Thing thing) {
            String startText = DateFormatUtils.format(resources, thing.getDtStart());
            SpannableStringBuilder timeText = new SpannableStringBuilder(startText);

            boolean noStart = startText.isEmpty();
            int len = timeText.length();

            // The finish date takes precedence over the end date; with neither, only the start
            // text remains.
            if (thing.getDtFinish() != null) {
                String finishText = DateFormatUtils.format(resources, thing.getDtFinish());
                if (!noStart)
                    timeText.append("~");
                timeText.append(finishText);
                timeText.setSpan(new ForegroundColorSpan(thing.isOutTime() ? timeOutColor : finishColor),
                        len + (noStart ? 0 : 1), timeText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (thing.getDtEnd() != null) {
                String endText = DateFormatUtils.format(resources, thing.getDtEnd());
                if (!noStart)
                    timeText.append("~");
                timeText.append(endText);
                timeText.setSpan(new ForegroundColorSpan(thing.isOutTime() ? timeOutColor : grayColor),
                        len + (noStart ? 0 : 1), timeText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            // Each icon appends two spaces and the image span covers only the second, leaving the
            // first as a gap. E.g. at length 7 the spaces occupy 7 and 8 and the span covers 8 to
            // 9.
            if (thing.hasAlarm()) {
                len = timeText.length();
                timeText.append("  ");
                timeText.setSpan(alarmSpan, len + 1, timeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (thing.isOutline()) {
                len = timeText.length();
                timeText.append("  ");
                timeText.setSpan(goalSpan, len + 1, timeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (thing.hasRemark()) {
                len = timeText.length();
                timeText.append("  ");
                timeText.setSpan(remarkSpan, len + 1, timeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return timeText;
        }

        public void setListener(OnItemActionListener listener) {
            this.listener = listener;
        }

        public interface OnItemActionListener {
            void onItemClick(Thing thing);

            void onItemLongClick(Thing thing);
        }

        /**
         * Holder type that the AbstractSwipeableItemViewHolder base requires; its swipeable
         * container is the whole ly_thing row.
         */
        public class MyViewHolder extends AbstractSwipeableItemViewHolder {
            public LinearLayout thingLayout;
            public TextView titleView;
            public TextView levelView, tagsView, timeView;

            public MyViewHolder(View itemView) {
                super(itemView);

                thingLayout = (LinearLayout) itemView.findViewById(R.id.ly_thing);
                titleView = (TextView) itemView.findViewById(R.id.txtTitle);
                levelView = (TextView) itemView.findViewById(R.id.txtLevel);
                tagsView = (TextView) itemView.findViewById(R.id.txtTags);
                timeView = (TextView) itemView.findViewById(R.id.txtTime);
            }

            @Override
            public View getSwipeableContainerView() {
                return thingLayout;
            }
        }
    }
    //endregion

    private class ThingListSource {
        /**
         * Null until load first runs, so count and getThing depend on filterByStatus having been
         * called.
         */
        private List<Thing> things;

        public ThingListSource() {
        }

        public void load(Thing.ThingStatus st) {
            // Each load builds a new ThingSys and replaces the list reference, so the adapter sees
            // the new rows after notifyDataSetChanged.
            things = new ThingSys().getGoals(st);
        }

        public int count() {
            return things.size();
        }

        public Thing getThing(int index) {
            // An explicit range check, e.g. index 3 on a list of three items throws with the index
            // in the message.
            if (index < 0 || index >= count())
                throw new IndexOutOfBoundsException("index = " + index);

            return things.get(index);
        }
    }
}
