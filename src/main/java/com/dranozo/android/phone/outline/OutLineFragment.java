/*
 * Shows outline things in a RecyclerView, filtered by a tag and a status, and loads them off the
 * UI thread. onCreateView restores or picks the tag and status, builds the adapter over an
 * OutlineDataSource, registers for ThingSys change events and starts the first load. Each load
 * runs a LoadOutlineTask: doInBackground fills the data source's pendingItems, and onPostExecute
 * swaps them into items, notifies the adapter and switches between the list and the note panel.
 * Rows are either a flat sorted list or tag group headers followed by their things, depending on
 * the configured order field. Row taps go back through the adapter's listener to open a thing,
 * edit it, or toggle it as an often-used outline.
 */
package com.dranozo.android.phone.outline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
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
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.thing.DateFormatUtils;
import com.dranozo.android.phone.thinglist.ThingListOrderParam;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.github.johnkil.print.PrintDrawable;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 大纲主视图
 */
public class OutLineFragment extends Fragment implements ThingSys.ThingChangeListener {
    /**
     * Panel shown instead of the list when a load returns no rows, or to show an error message.
     */
    private LinearLayout noteLayout;
    private TextView noteText;
    private TextView loadingText;
    private RecyclerView recyclerView;
    private OutlineRecycleAdapter adapter;
    /**
     * One instance is shared by the fragment, the adapter and every LoadOutlineTask, so all three
     * read the same items list.
     */
    private OutlineDataSource dataSource;
    private OutlineFragmentListener listener;
    /**
     * Holds the most recently started load task; loadData replaces it on each call.
     */
    private LoadOutlineTask loadTask;
    private boolean inFragment = false;//是否在进度内显示
    /**
     * Besides real tags, this can hold the tag ids "OftenOutline" or "SearchOutline"; a search tag
     * carries its search text in getAider, which load and onSaveInstanceState both read.
     */
    private Tag tag;
    private Thing.ThingStatus status = Thing.ThingStatus.All;

    /**
     * The listener and inFragment are written straight into fields, not into arguments. When the
     * system re-creates the fragment, inFragment comes back from the saved bundle, but the
     * listener stays null until setListener is called.
     */
    public static OutLineFragment newInstance(OutlineFragmentListener listener, boolean inFragment) {
        OutLineFragment fragment = new OutLineFragment();
        fragment.listener = listener;
        fragment.inFragment = inFragment;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.outline_fragment, container, false);
        // The saved state holds the status as an int, which is turned back into the enum with
        // valueOf. It also holds either a tag id or, for a search, the search text.
        if (savedInstanceState != null) {
            status = Thing.ThingStatus.valueOf(savedInstanceState.getInt("thingStatus"));
            inFragment = savedInstanceState.getBoolean("inFragment");
            String disTag = savedInstanceState.getString("disTag");
            // An empty saved tag or the often-used id is restored as the often-used outline tag.
            if (disTag.isEmpty() || disTag.equals("OftenOutline"))
                tag = new OutlineHelper().getOftenOutlineTag();
            else {
                // If the saved value no longer resolves to a tag, it is treated as search text and
                // rebuilt into a search tag. A tag that is found is cloned rather than used
                // directly.
                Tag tag = TagSys.getTag(disTag);
                if (tag == null)
                    this.tag = new OutlineHelper().createSearchTag(disTag);
                else
                    this.tag = (Tag) tag.clone();
            }

        } else {
            // On first creation, the last tag id stored in ConfigCenter decides the tag. An empty
            // id gives the all tag, "OftenOutline" gives the often-used tag, and an id that TagSys
            // cannot find also falls back to the often-used tag.
            if (inFragment)//进度内无需加载大纲之外的选项
                tag = TagSys.getTag(Tag.ALL_TAG_ID);
            else {
                String lastTag = new ConfigCenter().getOutlineTagId();
                if (lastTag.isEmpty())
                    tag = TagSys.getTag(Tag.ALL_TAG_ID);
                else if (lastTag.equals("OftenOutline"))
                    tag = new OutlineHelper().getOftenOutlineTag();
                else {
                    Tag tag = TagSys.getTag(lastTag);
                    if (tag == null)
                        this.tag = new OutlineHelper().getOftenOutlineTag();
                    else
                        this.tag = tag;
                }
            }

            // Inside the progress view, only unfinished things are shown by default; elsewhere
            // every status is shown.
            status = inFragment ? Thing.ThingStatus.Todo : Thing.ThingStatus.All;
        }

        noteLayout = (LinearLayout) view.findViewById(R.id.ly_note);
        loadingText = (TextView) view.findViewById(R.id.tv_loading);
        noteText = (TextView) view.findViewById(R.id.txt_note);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        //adapter
        dataSource = new OutlineDataSource();
        // The adapter reads rows from this same dataSource, which LoadOutlineTask fills later, so
        // it starts with zero items.
        adapter = new OutlineRecycleAdapter(dataSource, getContext(), inFragment);
        adapter.setListener(new OutlineRecycleAdapter.OutlineActionListener() {
            @Override
            public void onThingClick(Thing thing) {
                openThing(thing);
            }

            @Override
            public void onThingLongClick(Thing thing) {
                showThingMenu(thing);
            }

            @Override
            public void onOftenClick(Thing thing) {
                toggleOftenOutline(thing);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));
        // The fragment registers for change events before the first load; onThingChanged then
        // reloads the list for the listed event types.
        ThingSys.addListener(this);
        loadData();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // status is stored through value() and read back through valueOf in onCreateView.
        outState.putInt("thingStatus", status.value());
        outState.putBoolean("inFragment", inFragment);
        String tagId = tag.getTagId();
        // For a search tag, the search text is saved in place of the id. Because TagSys will not
        // find a tag with that id, onCreateView rebuilds the search from the text.
        outState.putString("disTag", tagId.equals("SearchOutline") ? tag.getAider() : tagId);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This pairs with addListener in onCreateView, so change events stop once the
        // fragment is detached.
        ThingSys.removeListener(this);
        // After detach these are null, and getCount or a running task's onPostExecute would then
        // reach a null dataSource or adapter.
        adapter = null;
        dataSource = null;
        listener = null;
    }

    //打开查看事项
    private void openThing(Thing thing) {
        // The listener can be null after onDetach, or when the fragment was re-created and
        // setListener was not called again.
        if (thing != null && listener != null) {
            listener.onThingSelected(thing);
        }
    }

    //切换“经常进入大纲”功能
    private void toggleOftenOutline(Thing thing) {
        // The current membership is read first, then flipped. The list is reloaded so that
        // bindThing repaints the star with the new colour.
        boolean add = !OutlineHelper.isOftenOutline(thing);
        if (add)
            new OutlineHelper().addOutline(thing);
        else
            new OutlineHelper().removeOftenOutline(thing);

        Toast.makeText(getContext(), getString(add ? R.string.addToOftenOutline : R.string.delFromOftenOutline), Toast.LENGTH_SHORT).show();
        loadData();
    }

    private void showThingMenu(Thing thing) {
        // Long press does nothing inside the progress view; elsewhere it opens the editor for this
        // one occurrence (DoRange.One).
        if (inFragment || thing == null)
            return;

        DateFormatUtils.openEdit(getContext(), thing, Thing.DoRange.One);
    }

    public Tag getDisplayTag() {
        return tag;
    }

    public Thing.ThingStatus getStatus() {
        return this.status;
    }

    public void refresh() {
        loadData();
    }

    /**
     * Returns the number of things from the last load, not the number of rows, so group headers
     * and repeats are not counted.
     */
    public int getCount() {
        return dataSource.getCount();
    }

    /**
     * A null tag keeps the current tag, but "" is stored as the last tag id. The next fresh
     * onCreateView then maps that to the all tag. The status is always replaced, and a reload
     * always follows.
     */
    public void setFilter(Tag tag, Thing.ThingStatus status) {
        if (tag != null)
            this.tag = tag;

        this.status = status;
        new ConfigCenter().setOutlineTagId(tag != null ? tag.getTagId() : "");
        loadData();
    }

    /**
     * Does nothing until onCreateView has set recyclerView. If the RecyclerView is in a layout
     * pass, the load retries after 300 ms on a Handler bound to the calling thread's looper,
     * because notifying the adapter during layout is not allowed. Otherwise it starts a fresh
     * task; the "" argument is not read by doInBackground.
     */
    private void loadData() {
        if (recyclerView != null) {
            if (recyclerView.isComputingLayout()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                    }
                }, 300);
            } else {
                loadTask = new LoadOutlineTask();
                loadTask.execute("");
            }
        }
    }

    //from thingsys.thingchange
    @Override
    public void onThingChanged(ThingSys.ThingChangeEvent event) {
        // Only these event types cause a reload; any other type is ignored.
        switch (event.type) {
            case edit:
            case add:
            case setLev:
            case setTime:
            case restoreRecycle:
            case setCompleted:
            case toRecycle:
                if (Looper.myLooper() == Looper.getMainLooper())
                    loadData();
                else {
                    // Off the main thread, OutlineHelper.refresh runs before the reload on the UI
                    // thread. The main-thread branch reloads without calling it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new OutlineHelper().refresh();
                            loadData();
                        }
                    });
                }
                break;
        }
    }

    public void setListener(OutlineFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * onDataLoaded fires only after a successful load; onThingSelected fires on a row tap.
     */
    public interface OutlineFragmentListener {
        void onDataLoaded();

        void onThingSelected(Thing thing);
    }

    //项目或分组
    private class ListItem {
        public boolean isGroup = false;
        public Thing thing = null;

        public ListItem(Thing thing) {
            this.thing = thing;
        }

        public ListItem(boolean isGroup, String text) {
            this.isGroup = isGroup;
            this.thing = new Thing();
            this.thing.setTitle(text);
        }
    }

    //data
    private class OutlineDataSource {
        private List<ListItem> items;
        private List<ListItem> pendingItems;
        private int count = 0;

        public OutlineDataSource() {

        }

        /**
         * The source depends on the tag id. The all tag uses getGoals, a search uses
         * searchOutlines with the aider text, the often-used tag filters OutlineHelper's list
         * locally, and any other tag lists that tag's things and keeps only those where isOutline
         * is true. Exceptions pass up to doInBackground, which turns them into the error message.
         */
        public void load(Tag tag, Thing.ThingStatus status) throws Exception {
            // Each load builds a new row list through sortAndGroup; it replaces the shown list on the UI thread.
            pendingItems = new ArrayList<>();
            if (tag.getTagId().equals(Tag.ALL_TAG_ID)) {
                ThingSys ts = new ThingSys();
                sortAndGroup(ts.getGoals(status));
            } else if (tag.getTagId().equals("SearchOutline")) {
                sortAndGroup(new ThingSys().searchOutlines(tag.getAider(), status));
            } else if (tag.getTagId().equals("OftenOutline")) {
                sortAndGroup(filterByStatus(OutlineHelper.getOutlines(), status));
            } else {
                //普通标签
                ThingListParam param = new ThingListParam();
                param.setType(ThingListParam.ThingListType.Tag);
                param.setFactor(tag.getTagId());
                List<Thing> tagThings = DateFormatUtils.getThings(param, status);
                List<Thing> outlines = new ArrayList<>();
                for (Thing thing : tagThings) {
                    if (thing.isOutline())
                        outlines.add(thing);
                }

                sortAndGroup(outlines);
            }
        }

        private List<Thing> filterByStatus(List<Thing> outlines, Thing.ThingStatus status) {
            if (status == Thing.ThingStatus.All)
                return outlines;

            boolean isTodo = status == Thing.ThingStatus.Todo;
            List<Thing> outlineForStatus = new ArrayList<>();
            for (Thing thing : outlines) {
                switch (thing.getStatus()) {
                    case Finish:
                        if (!isTodo)
                            outlineForStatus.add(thing);
                        break;
                    default:
                        if (isTodo)
                            outlineForStatus.add(thing);
                        break;
                }
            }

            outlines = outlineForStatus;
            return outlines;
        }

        private void sortAndGroup(List<Thing> things) {
            // count is the number of things before grouping. When grouped by tag, the list also
            // holds one header row per group, and a thing with three tags appears in three groups,
            // so getItemCount can be larger than count.
            count = things.size();
            // The order setting is read again on every load. The seven listed fields give a flat
            // sorted list; any other field groups by tag, using the same direction for the header
            // order.
            ConfigCenter config = new ConfigCenter();
            ThingListOrderParam orderParam = config.getMainListOrderParam();
            boolean asc = orderParam.getOrderDir() == ThingListOrderParam.OrderDir.Asc;
            switch (orderParam.getOrderField()) {
                case Level:
                case EndTime:
                case CreateTime:
                case Title:
                case LastMod:
                case StartTime:
                case CompleteTime:
                    addSorted(things, orderParam);
                    break;
                default:
                    groupByTag(things, asc);
                    break;
            }
        }

        /**
         * Each thing becomes exactly one row, in the order sortThings leaves the list.
         */
        private void addSorted(List<Thing> things, ThingListOrderParam orderParam) {
            DateFormatUtils.sortThings(orderParam, things);
            for (Thing one : things) {
                ListItem item = new ListItem(one);
                pendingItems.add(item);
            }
        }

        //按标签分组，并加入项目列表
        private void groupByTag(List<Thing> things, final boolean ascending) {
            // A TreeMap with this comparator makes groups come out in string order of their keys,
            // reversed when descending. Untagged things share the "#" key.
            Map<String, List<Thing>> tagsMap = new TreeMap<String, List<Thing>>(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return ascending ? o1.compareTo(o2) : o2.compareTo(o1);
                }
            });

            for (Thing thing : things) {
                String tagsStr = thing.getTags();
                // The first and last characters are dropped and the rest is split on commas. A
                // stored value such as "|a,b|" yields keys "a" and "b", so the thing is listed
                // under both. A value of two characters or fewer counts as untagged.
                String tagStr = tagsStr.length() > 2 ? tagsStr.substring(1, tagsStr.length() - 1) : "";
                if (tagStr.isEmpty()) {
                    if (!tagsMap.containsKey("#"))
                        tagsMap.put("#", new ArrayList<Thing>());
                    tagsMap.get("#").add(thing);
                } else {
                    String[] tags = tagStr.split(",");
                    for (String one : tags) {
                        if (!tagsMap.containsKey(one))
                            tagsMap.put(one, new ArrayList<Thing>());
                        tagsMap.get(one).add(thing);
                    }
                }
            }
            //排序
            addGroups(tagsMap, ascending);
        }

        //设置分组和项目
        private void addGroups(Map<String, List<Thing>> groups, boolean ascending) {
            // For each key in map order, a header row is added, then that group's things. Inside a
            // group, things are always sorted by Level in the same direction, whatever field is
            // configured.
            for (Map.Entry<String, List<Thing>> entry : groups.entrySet()) {
                ListItem item = new ListItem(true, entry.getKey());
                pendingItems.add(item);
                List<Thing> tagThings = entry.getValue();
                ThingListOrderParam orderParam = new ThingListOrderParam();
                orderParam.setOrderField(ThingListOrderParam.OrderField.Level);
                orderParam.setOrderDir(ascending ? ThingListOrderParam.OrderDir.Asc : ThingListOrderParam.OrderDir.Desc);
                DateFormatUtils.sortThings(orderParam, tagThings);
                for (Thing one : tagThings) {
                    ListItem item2 = new ListItem(one);
                    pendingItems.add(item2);
                }
            }

        }

        /**
         * count is the thing count before grouping, while getItemCount is the row count the
         * adapter uses.
         */
        public int getCount() {
            return count;
        }

        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * An out-of-range position throws instead of returning null, so callers must stay below
         * getItemCount.
         */
        public ListItem getItem(int position) {
            if (position < 0 || position >= getItemCount())
                throw new IndexOutOfBoundsException("index = " + position);

            return items.get(position);
        }
    }

    //adapter
    private static class OutlineRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private OutlineDataSource dataSource;
        private TypedArray levelArr;//level背景
        private OutlineActionListener listener;
        private Resources resources;
        private ImageSpan alarmSpan;//时间前闹钟标记
        private ImageSpan remarkSpan;//备注标记
        private int textColor;//普通状态文字
        private int grayColor;//已完成文字色
        private int oftenColor;//已加入经常进入大纲色
        private int timeOutColor;//超时文字色
        private int nearTimeColor;//接近时间文字色
        private int finishColor;//完成色
        private int maxWidth = 0;
        private boolean inFragment = false;//是否在进度内显示

        public OutlineRecycleAdapter(OutlineDataSource dataSource, Context context, boolean inFragment) {
            this.dataSource = dataSource;
            // Ids come from ListItem.hashCode, which ListItem does not override, so every load
            // creates new objects and new ids for all rows.
            setHasStableIds(true);
            this.inFragment = inFragment;
            resources = context.getResources();
            // Indexed by priority minus one in bindThing, so priority 1 maps to the first drawable
            // of level_arr.
            levelArr = resources.obtainTypedArray(R.array.level_arr);
            textColor = ContextCompat.getColor(context, R.color.textColor);
            grayColor = ContextCompat.getColor(context, R.color.textColorGary);
            timeOutColor = ContextCompat.getColor(context, R.color.timeOut);
            nearTimeColor = ContextCompat.getColor(context, R.color.nearTime);
            finishColor = ContextCompat.getColor(context, R.color.finish);
            oftenColor = timeOutColor;
            // The screen width less 16dp of padding, used in bindThing to decide whether tags fit
            // on the same line as the time.
            maxWidth = resources.getDisplayMetrics().widthPixels - DensityUtils.dp2px(context, 16.0F);

            Drawable alarm = new PrintDrawable.Builder(context)
                    .iconTextRes(R.string.ico_setAlarm)
                    .iconSizeDp(16f)
                    .iconColor(nearTimeColor)
                    .build();
            // Bounds are fixed pixel values and do not scale with screen density.
            alarm.setBounds(0, -5, 40, 25);//简化，固定大小
            // One span instance is attached to the time text of every row that has an alarm.
            alarmSpan = new ImageSpan(alarm, ImageSpan.ALIGN_BASELINE);

            Drawable remark = new PrintDrawable.Builder(context)
                    .iconTextRes(R.string.ico_remark)
                    .iconSizeDp(12f)
                    .iconColor(finishColor)
                    .build();
            remark.setBounds(0, 0, 40, 25);//简化，固定大小
            remarkSpan = new ImageSpan(remark, ImageSpan.ALIGN_BASELINE);
        }

        @Override
        public long getItemId(int position) {
            ListItem item = dataSource.getItem(position);
            return item.hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 is a group header and type 1 is a thing row; onCreateViewHolder inflates
            // a layout for each.
            return dataSource.getItem(position).isGroup ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return dataSource.getItemCount();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return viewType == 0 ? new GroupViewHolder(inflater.inflate(R.layout.thing_list_item_text, parent, false)) :
                    new ThingViewHolder(inflater.inflate(R.layout.thing_list_item_outline, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The holder's class, chosen by getItemViewType, decides which bind method runs.
            final ListItem item = dataSource.getItem(position);
            if (holder instanceof OutlineRecycleAdapter.ThingViewHolder) {
                bindThing((ThingViewHolder) holder, item);
            } else {
                bindGroup((OutlineRecycleAdapter.GroupViewHolder) holder, item);
            }
        }

        private void bindThing(ThingViewHolder holder, final ListItem item) {
            // Listeners are set again on every bind so they capture the item now shown, because
            // holders are reused for other positions.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onThingClick(item.thing);
                }
            });
            holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null)
                        listener.onThingLongClick(item.thing);
                    // Returning true consumes the long press, so the click listener does not
                    // run when the finger lifts.
                    return true;
                }
            });
            holder.oftenIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onOftenClick(item.thing);
                }
            });

            setTitleStyle(holder.titleView, item.thing);
            String tags = getTagText(item.thing);
            SpannableStringBuilder timeSb = buildTimeText(item.thing);

            holder.tagsView.setText(tags);
            holder.timeView.setText(timeSb);

            //放在哪里
            int timeWidth = (int) (holder.tagsView.getPaint().measureText(tags) + holder.timeView.getPaint().measureText(timeSb.toString()));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (timeWidth + 5 > maxWidth)//不放在一行
            {
                params.addRule(RelativeLayout.BELOW, R.id.txtTime);
            } else {
                params.addRule(RelativeLayout.BELOW, R.id.txtTitle);
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.tagsView.setLayoutParams(params);

            //优先级
            holder.levelView.setBackground(levelArr.getDrawable(item.thing.getPriority() - 1));
            holder.layout.setBackgroundResource(R.color.bg_item_normal_state);

            // inFragment is fixed for the adapter, so a hidden icon never needs to be made visible
            // again.
            if (inFragment)
                holder.oftenIcon.setVisibility(View.GONE);
            else
                holder.oftenIcon.setIconColor(OutlineHelper.isOftenOutline(item.thing) ? oftenColor : grayColor);

        }

        private void bindGroup(OutlineRecycleAdapter.GroupViewHolder holder, final ListItem item) {
            holder.titleView.setText(item.thing.getTitle());
        }

        private String getTagText(Thing thing) {
            // Uses the same end-stripping as groupByTag, so the row shows the raw comma-separated
            // tag list.
            String tagsStr = thing.getTags();
            return tagsStr.length() > 2 ? tagsStr.substring(1, tagsStr.length() - 1) : "";
        }

        private void setTitleStyle(TextView titleView, Thing thing) {
            titleView.setText(thing.getTitle());
            if (thing.getStatus() == Thing.ThingStatus.Finish) {
                titleView.setTextColor(grayColor);
                // Holders are recycled, so paint flags are set on every bind. Finished titles are
                // grey and underlined, and all others keep only anti-aliasing.
                titleView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else {
                titleView.setTextColor(textColor);
                titleView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            }
        }

        //设置时间
        private SpannableStringBuilder buildTimeText(Thing thing) {
            // The start text comes first, then "~" and the finish time if one exists, else the end
            // time. The colour span covers only the end part. Example: a 5-character start puts
            // "~" at index 5, and the span runs from 6 to the end of the text. Without a start,
            // the span begins at the original length with no "~".
            String sTime = DateFormatUtils.format(resources, thing.getDtStart());
            SpannableStringBuilder time = new SpannableStringBuilder(sTime);
            boolean hasStart = !sTime.isEmpty();
            int start = time.length();
            if (thing.getDtFinish() != null) {
                String eTime2 = DateFormatUtils.format(resources, thing.getDtFinish());
                if (hasStart)
                    time.append("~");
                time.append(eTime2);
                //完成情况下设置为备注色
                time.setSpan(new ForegroundColorSpan(thing.isOutTime() ? timeOutColor : finishColor), start + (hasStart ? 1 : 0), time.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (thing.getDtEnd() != null) {
                String eTime2 = DateFormatUtils.format(resources, thing.getDtEnd());
                if (hasStart)
                    time.append("~");
                time.append(eTime2);
                time.setSpan(new ForegroundColorSpan(thing.isOutTime() ? timeOutColor : grayColor), start + (hasStart ? 1 : 0), time.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            //标记
            //闹钟
            if (thing.hasAlarm()) {
                // Two spaces are appended and the image covers only the second one, so the first
                // acts as a gap. Example: at length 11, the spaces sit at 11 and 12 and the span
                // covers 12 to 13.
                start = time.length();
                time.append("  ");
                time.setSpan(alarmSpan, start + 1, time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            //备注
            if (thing.hasRemark()) {
                start = time.length();
                time.append("  ");
                time.setSpan(remarkSpan, start + 1, time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return time;
        }

        public void setListener(OutlineActionListener listener) {
            this.listener = listener;
        }

        public interface OutlineActionListener {
            void onThingClick(Thing thing);

            void onThingLongClick(Thing thing);

            void onOftenClick(Thing thing);
        }

        /**
         * Holds the views of one thing row; oftenIcon is the star that toggles the often-used
         * outline.
         */
        public class ThingViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout layout;
            public TextView titleView;
            public TextView tagsView;
            public TextView timeView;
            public TextView levelView;
            public PrintView oftenIcon;//经常进入大纲

            public ThingViewHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.ly_thing);
                titleView = (TextView) itemView.findViewById(R.id.txtTitle);
                levelView = (TextView) itemView.findViewById(R.id.txtLevel);
                tagsView = (TextView) itemView.findViewById(R.id.txtTags);
                timeView = (TextView) itemView.findViewById(R.id.txtTime);
                oftenIcon = (PrintView) itemView.findViewById(R.id.pv_often);
            }
        }

        public class GroupViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;

            public GroupViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.txtView);
            }
        }

    }

    /**
     * The result string is "ok" on success, or the exception's message, which onPostExecute turns
     * into the note text.
     */
    private class LoadOutlineTask extends AsyncTask<String, Integer, String> {
        private List<ListItem> loaded;

        @Override
        protected void onPreExecute() {
            // Brought to front so the loading text stays visible over the list or the note panel.
            loadingText.setVisibility(View.VISIBLE);
            loadingText.bringToFront();
        }

        @Override
        protected String doInBackground(String... strings) {
            String back = "ok";
            try {
                dataSource.load(tag, inFragment ? Thing.ThingStatus.Todo : status);
                // The adapter keeps reading the old items until onPostExecute, because only
                // pendingItems is built here on the background thread.
                loaded = dataSource.pendingItems;
            } catch (Exception e) {
                back = e.getMessage();
            }

            return back;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(String msg) {
            loadingText.setVisibility(View.GONE);
            try {
                if ("ok".equals(msg)) {
                    // The list is swapped and the adapter notified on the UI thread in that order,
                    // so the adapter never sees a half-built list.
                    dataSource.items = loaded;
                    adapter.notifyDataSetChanged();
                    boolean hasData = dataSource.getItemCount() > 0;
                    recyclerView.setVisibility(hasData ? View.VISIBLE : View.GONE);
                    noteLayout.setVisibility(hasData ? View.GONE : View.VISIBLE);
                    if (!hasData)
                        noteText.setText(R.string.notHasThing);
                    if (listener != null)
                        listener.onDataLoaded();
                } else {
                    // On error, the note panel is shown on top, and the list keeps its previous
                    // visibility and rows.
                    noteLayout.setVisibility(View.VISIBLE);
                    noteLayout.bringToFront();
                    // A null message gives a generic error text. A message containing "the tag not
                    // exist" has that phrase replaced by the localised text. Any other message is
                    // shown after the get-things error prefix.
                    if (msg == null)
                        noteText.setText(getString(R.string.error));
                    else if (msg.contains("the tag not exist"))
                        noteText.setText(msg.replace("the tag not exist", getString(R.string.tagNotExist)));
                    else
                        noteText.setText(getString(R.string.getThingsErr) + ":" + msg);
                }
            } catch (Exception e) {
                // Failures while updating the views are only printed, so a failed post-load update
                // leaves the UI as it was.
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
