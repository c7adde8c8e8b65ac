/*
 * Shows a list of collected things for one tag and status, with a header row per tag when they are
 * grouped by tag, and lets the user mark things as often collected, with an undo action.
 * onCreateView chooses the tag and status from the saved state, from ConfigCenter or from the
 * embedded-mode defaults. It then wires a RecyclerView whose adapter reads the shared ItemSource,
 * registers for ThingSys change events and calls reload. reload runs a LoadTask: doInBackground
 * builds a fresh row list in ItemSource.loaded, and onPostExecute swaps it into ItemSource.items
 * on the UI thread, notifies the adapter and switches between the list and the note text. Clicks,
 * select-mode changes, selection counts and finished loads are reported to the optional Callback.
 */
package com.dranozo.android.phone.collect;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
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
 * Registered with ThingSys in onCreateView and removed in onDetach, so thing edits made anywhere
 * trigger onThingChanged and a reload while the fragment is attached.
 */
public class CollectFragment extends Fragment implements ThingSys.ThingChangeListener {

    private View rootView;
    /**
     * Parent view for the collect snackbar when set; toggleCollect falls back to rootView while it
     * is null.
     */
    private View anchorView;
    private Callback callback;
    private RecyclerView recyclerView;
    private CollectRecycleAdapter adapter;
    private ItemSource itemSource;
    private TextView loadingText;
    private LinearLayout noteLayout;
    private TextView noteText;
    /**
     * The tag whose things are listed. It can also be a pseudo tag with id "OftenOutline" for the
     * often list, or "SearchOutline", whose aider holds the search text.
     */
    private Tag tag;
    private Thing.ThingStatus status;
    /**
     * The thing last passed to toggleCollect, which undoCollect acts on.
     */
    private Thing selectedThing;
    private boolean inFragment = false;

    /**
     * Both values are set directly on fields. inFragment survives recreation through
     * onSaveInstanceState, while the callback has to be given again through setCallback.
     */
    public static CollectFragment newInstance(Callback callback, boolean inFragment) {
        CollectFragment fragment = new CollectFragment();
        fragment.callback = callback;
        fragment.inFragment = inFragment;
        return fragment;
    }

    /**
     * Defaults for a fresh instance; onCreateView overwrites status in both of its branches.
     */
    public CollectFragment() {
        inSelectMode = false;
        status = Thing.ThingStatus.All;
        selectedThing = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.collect_fragment, container, false);

        //一些初始化
        if (savedInstanceState != null) {
            // Read back with ThingStatus.valueOf(int), the counterpart of the status.value()
            // written in onSaveInstanceState.
            status = Thing.ThingStatus.valueOf(savedInstanceState.getInt("thingStatus"));
            inFragment = savedInstanceState.getBoolean("inFragment");
            String tagId = savedInstanceState.getString("disTag");
            // An empty saved id or the often list id restores the often-collected list. A saved id
            // unknown to TagSys is taken as search text, matching what onSaveInstanceState writes
            // for "SearchOutline".
            if (tagId.isEmpty() || tagId.equals("OftenOutline"))
                tag = new OftenCollect().getOftenTag();
            else {
                Tag tp = TagSys.getTag(tagId);
                if (tp == null)
                    tag = new OftenCollect().createSearchTag(tagId);
                else
                    tag = (Tag) tp.clone();
            }
        } else {
            // Embedded mode ignores the stored tag choice and always starts from the all tag.
            if (inFragment) {
                tag = TagSys.getTag(Tag.ALL_TAG_ID);
            } else {
                // ConfigCenter holds the id last passed to setFilter. An empty id means the all
                // tag, "OftenOutline" means the often list, and an id TagSys no longer finds also
                // falls back to the often list.
                ConfigCenter configCenter = new ConfigCenter();
                String collectTagId = configCenter.getCollectTagId();
                if (collectTagId.isEmpty())
                    tag = TagSys.getTag(Tag.ALL_TAG_ID);
                else if (collectTagId.equals("OftenOutline"))
                    tag = new OftenCollect().getOftenTag();
                else {
                    tag = TagSys.getTag(collectTagId);
                    if (tag == null)
                        tag = new OftenCollect().getOftenTag();
                }
            }
            // Applied only on a fresh start; a restored instance keeps the status it saved.
            status = inFragment ? Thing.ThingStatus.Todo : Thing.ThingStatus.All;
        }

        noteLayout = (LinearLayout) rootView.findViewById(R.id.ly_note);
        loadingText = (TextView) rootView.findViewById(R.id.tv_loading);
        noteText = (TextView) rootView.findViewById(R.id.txt_note);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager listManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(listManager);
        // itemSource is shared: the adapter reads its items, and LoadTask replaces them after each
        // load.
        itemSource = new ItemSource();
        adapter = new CollectRecycleAdapter(itemSource, getContext(), inFragment);
        // The adapter's callbacks are forwarded to the fragment's private handlers, so row clicks,
        // long presses and often-icon taps all go through the fragment's state.
        adapter.setListener(new CollectRecycleAdapter.ItemListener() {
            @Override
            public void onItemClick(ListItem item, int pos) {
                CollectFragment.this.onItemClick(item, pos);
            }

            @Override
            public void onItemLongClick(ListItem item, int pos) {
                CollectFragment.this.onItemLongClick(item, pos);
            }

            @Override
            public void onCollectClick(Thing thing) {
                CollectFragment.this.toggleCollect(thing);
            }

        });
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(
                new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));

        // Removed again in onDetach. Until then every matching ThingSys event calls reload.
        ThingSys.addListener(this);
        // The first load is asynchronous, so the list stays empty until LoadTask.onPostExecute
        // swaps in the loaded rows.
        reload();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("thingStatus", status.value());
        outState.putBoolean("inFragment", inFragment);
        // A search pseudo tag is saved as its search text. On restore TagSys finds no tag for that
        // text, so onCreateView rebuilds a search tag from it.
        String dis = tag.getTagId();
        if (dis.equals("SearchOutline"))
            dis = tag.getAider();
        outState.putString("disTag", dis);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops ThingSys events from reaching this fragment once it is detached.
        ThingSys.removeListener(this);
        adapter = null;
        itemSource = null;
        callback = null;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    /**
     * Flips the thing's often-collected mark, reloads the list and shows a snackbar with an undo
     * action. iscol is read before the change, so it picks the message for the action just taken:
     * removed if it was already often, added otherwise.
     */
    private void toggleCollect(Thing thing) {
        selectedThing = thing;
        boolean iscol = OftenCollect.isOften(thing);
        if (iscol)
            new OftenCollect().remove(thing);
        else
            new OftenCollect().add(thing);
        reload();
        // The snackbar is attached to anchorView when the host provided one, otherwise to this
        // fragment's root view.
        Snackbar snackbar = Snackbar.make(anchorView == null ? rootView : anchorView,
                getString(iscol ? R.string.delFromOftenCollect : R.string.addToOftenCollect),
                Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoCollect();
            }
        });
        snackbar.setActionTextColor(Color.GREEN);
        snackbar.show();
    }

    /**
     * Checks the current often state again instead of using the flag from toggleCollect, so it
     * reverses whatever state selectedThing is in when the undo runs.
     */
    private void undoCollect() {
        if (OftenCollect.isOften(selectedThing))
            new OftenCollect().remove(selectedThing);
        else
            new OftenCollect().add(selectedThing);
        reload();
    }


    /**
     * In select mode a click toggles the row's selection and reports the new count. Otherwise it
     * passes the row's thing to the callback. Header rows never get click listeners, so only thing
     * rows arrive here.
     */
    private void onItemClick(ListItem item, int pos) {
        if (item != null) {
            if (inSelectMode) {
                item.selected = !item.selected;
                // Rebinds just this row, so its background switches between the selected and
                // normal colors.
                adapter.notifyItemChanged(pos);
                if (callback != null)
                    callback.onCountChanged(itemSource.countSelected());
            } else if (callback != null)
                callback.onThingClicked(item.thing);
        }
    }

    /**
     * Set by a long press and cleared by exitSelectMode and batchUpdateSelected.
     */
    private boolean inSelectMode;

    /**
     * A long press outside select mode enters it and toggles the pressed row, which starts out
     * unselected, so the row becomes the first selection. It is ignored in embedded mode and while
     * already selecting.
     */
    private void onItemLongClick(ListItem item, int pos) {
        if (inFragment)
            return;
        if (item != null && !inSelectMode) {
            inSelectMode = true;
            item.selected = !item.selected;
            adapter.notifyItemChanged(pos);
            if (callback != null)
                callback.onSelectModeChanged(inSelectMode);
        }
    }


    public Tag getDisplayTag() {
        return tag;
    }

    public Thing.ThingStatus getStatus() {
        return status;
    }

    public void refresh() {
        reload();
    }

    /**
     * Number of things from the last load, counted before grouping. With grouping by tag, thing X
     * tagged a and b plus an untagged thing Y give rows "#", Y, "a", X, "b", X: six rows, but
     * getCount returns 2.
     */
    public int getCount() {
        return itemSource.getCount();
    }

    /**
     * Clears every row's selection and redraws the whole list. The callback is not told that
     * select mode ended.
     */
    public void exitSelectMode() {
        inSelectMode = false;
        itemSource.selectAll(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * Leaves select mode and calls ThingSys.setCollect with false for every selected thing. The
     * rows' selected flags are not cleared here.
     */
    public void batchUpdateSelected() {
        inSelectMode = false;
        ThingSys sys = new ThingSys();
        List<Thing> thingList = itemSource.getSelectedThings();
        sys.setCollect(thingList, false);
    }

    /**
     * A null tag keeps the current tag but stores an empty id, which the next fresh start reads as
     * the all tag. The status is always replaced, and the list reloads at once.
     */
    public void setFilter(Tag ftag, Thing.ThingStatus sts) {
        if (ftag != null)
            tag = ftag;
        status = sts;
        ConfigCenter configCenter = new ConfigCenter();
        // Pseudo tags are stored by id as well. On a fresh start an id TagSys doesn't know, such
        // as "SearchOutline", falls back to the often list.
        configCenter.setCollectTagId(ftag != null ? ftag.getTagId() : "");
        reload();
    }

    private LoadTask loadTask;

    /**
     * Does nothing before onCreateView has set recyclerView. While a layout pass is running it
     * retries every 300 ms on the calling thread's looper until the pass is over, then starts a
     * new LoadTask.
     */
    private void reload() {
        if (recyclerView != null) {
            //防止recyclerView正在刷新时去更新数据源导致的 “java.lang.IllegalStateException: Cannot call this method while RecyclerView is computing a layout or scrolling”
            if (recyclerView.isComputingLayout()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                }, 300);
            } else {
                loadTask = new LoadTask();
                // The argument is not read by doInBackground.
                loadTask.execute("");
            }
        }
    }

    /**
     * Each listed event type reloads the list; other types are ignored. An event on the main
     * thread reloads directly. From another thread the work is posted to the activity's UI thread,
     * and OftenCollect is refreshed before the reload there.
     */
    @Override
    public void onThingChanged(ThingSys.ThingChangeEvent event) {
        switch (event.type) {
            case edit:
            case add:
            case setLev:
            case setTime:
            case restoreRecycle:
            case setCompleted:
            case toRecycle:
            case setCollect:
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    reload();
                } else
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new OftenCollect().refresh();
                            reload();
                        }
                    });
                break;
        }
    }

    /**
     * Loads the rows off the UI thread and applies them on it, showing the loading text meanwhile.
     * The result string is "ok" on success, or the exception message on failure.
     */
    private class LoadTask extends AsyncTask<String, Integer, String> {
        /**
         * Rows built in the background, held here until onPostExecute hands them to the adapter.
         */
        private List<ListItem> loadedItems;

        @Override
        protected void onPreExecute() {
            loadingText.setVisibility(View.VISIBLE);
            loadingText.bringToFront();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                itemSource.load(tag, inFragment ? Thing.ThingStatus.Todo : status);
                // Only ItemSource.loaded is written in the background; the items list the adapter
                // reads changes only in onPostExecute on the UI thread.
                loadedItems = itemSource.loaded;
                result = "ok";
            } catch (Exception ex) {
                // getMessage can return null, which onPostExecute shows as the generic error text.
                result = ex.getMessage();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            loadingText.setVisibility(View.GONE);
            try {
                // Putting the constant first means a null result goes to the error branch instead
                // of throwing.
                if ("ok".equals(result)) {
                    itemSource.items = loadedItems;
                    adapter.notifyDataSetChanged();
                    // Counts header rows too, but any header always comes with at least one thing
                    // row, so an empty list means no things.
                    boolean hasData = itemSource.getItemCount() > 0;
                    recyclerView.setVisibility(hasData ? View.VISIBLE : View.GONE);
                    noteLayout.setVisibility(hasData ? View.GONE : View.VISIBLE);
                    if (!hasData)
                        noteText.setText(R.string.notHasThing);
                    if (callback != null)
                        callback.onDataChanged();
                } else {
                    noteLayout.setVisibility(View.VISIBLE);
                    noteLayout.bringToFront();
                    if (result == null)
                        noteText.setText(getString(R.string.error));
                    else if (result.contains("the tag not exist"))
                        noteText.setText(result.replace("the tag not exist", getString(R.string.tagNotExist)));
                    else
                        noteText.setText(getString(R.string.getThingsErr) + ":" + result);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }


    /**
     * Holds two row lists: loaded, built by load on a background thread, and items, the list the
     * adapter shows, replaced by LoadTask.onPostExecute.
     */
    private class ItemSource {
        private List<ListItem> items;
        private List<ListItem> loaded;
        /**
         * Thing count from the last sortAndAdd, counted before grouping.
         */
        private int count = 0;


        public ItemSource() {
        }

        /**
         * Chooses the source by tag id: the all tag lists every collected thing, the search tag
         * searches collected things for its aider text, and the often tag filters OftenCollect's
         * things by status. Any other id lists the tag's things and keeps only the collected ones.
         * Exceptions go up to LoadTask.
         */
        public void load(Tag sourceTag, Thing.ThingStatus status) throws Exception {
            // A new list on every load, so a list already handed to items is never changed while
            // the adapter shows it.
            loaded = new ArrayList<>();
            if (sourceTag.getTagId().equals(Tag.ALL_TAG_ID))
                sortAndAdd(new ThingSys().getCollectThings(status));
            else if (sourceTag.getTagId().equals("SearchOutline"))
                sortAndAdd(new ThingSys().searchCollectThings(sourceTag.getAider(), status));
            else if (sourceTag.getTagId().equals("OftenOutline"))
                sortAndAdd(filterByStatus(OftenCollect.getThings(), status));
            else {
                ThingListParam param = new ThingListParam();
                param.setType(ThingListParam.ThingListType.Tag);
                param.setFactor(sourceTag.getTagId());
                List<Thing> listTag = DateFormatUtils.getThings(param, status);
                List<Thing> list = new ArrayList<>();
                for (Thing t : listTag)
                    if (t.isCollect())
                        list.add(t);
                sortAndAdd(list);
            }
        }

        private List<Thing> filterByStatus(List<Thing> things, Thing.ThingStatus status) {
            if (status == Thing.ThingStatus.All)
                return things;
            List<Thing> list = new ArrayList<>();
            boolean onlyFinish = status == Thing.ThingStatus.Todo;
            for (Thing t : things) {
                switch (t.getStatus()) {
                    case Finish:
                        if (!onlyFinish)
                            list.add(t);
                        break;
                    default:
                        if (onlyFinish)
                            list.add(t);
                        break;
                }
            }
            return list;
        }

        /**
         * The order comes from the main list's configured settings. The listed fields give one
         * flat sorted list; any other field groups things by tag, using only the configured
         * direction.
         */
        private void sortAndAdd(List<Thing> things) {
            count = things.size();
            ThingListOrderParam p = new ConfigCenter().getMainListOrderParam();
            boolean asc = p.getOrderDir() == ThingListOrderParam.OrderDir.Asc;
            switch (p.getOrderField()) {
                case Level:
                case Title:
                case EndTime:
                case StartTime:
                case LastMod:
                case CreateTime:
                case CompleteTime:
                    addSorted(things, p);
                    break;
                default:
                    groupByTag(things, asc);
                    break;
            }
        }

        /**
         * Sorts the given list in place, then wraps each thing in a row.
         */
        private void addSorted(List<Thing> things, ThingListOrderParam p) {
            DateFormatUtils.sortThings(p, things);
            for (Thing thing : things) {
                ListItem item = new ListItem(thing);
                loaded.add(item);
            }
        }

        /**
         * A TreeMap with the chosen direction keeps the tag keys sorted. Each thing is added under
         * every tag it has, so a thing with several tags shows several times. Things with no tags
         * go under "#", which sorts before letters when ascending.
         */
        private void groupByTag(List<Thing> things, final boolean asc) {
            Map<String, List<Thing>> tagsMap;
            tagsMap = new TreeMap<String, List<Thing>>(new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    if (asc)
                        return s1.compareTo(s2);
                    return s2.compareTo(s1);
                }
            });

            for (Thing t : things) {
                String ts = t.getTags();
                // Drops the first and last character of the tags string and splits the rest on
                // commas. A string of two characters or fewer counts as having no tags.
                String tss = ts.length() > 2 ? ts.substring(1, ts.length() - 1) : "";
                if (tss.isEmpty()) {
                    if (!tagsMap.containsKey("#")) {
                        List<Thing> n = new ArrayList<>();
                        tagsMap.put("#", n);
                    }
                    List<Thing> list = tagsMap.get("#");
                    list.add(t);
                } else {
                    String[] tagArr = tss.split(",");
                    for (String tp : tagArr) {
                        if (!tagsMap.containsKey(tp)) {
                            List<Thing> n = new ArrayList<>();
                            tagsMap.put(tp, n);
                        }
                        List<Thing> list = tagsMap.get(tp);
                        list.add(t);
                    }
                }
            }
            addGroups(tagsMap, asc);
        }

        /**
         * Adds a header row titled with the tag key, then the things under it. Each group is
         * sorted in place by Level in the same direction as the keys.
         */
        private void addGroups(Map<String, List<Thing>> map, boolean asc) {
            for (Map.Entry<String, List<Thing>> entry : map.entrySet()) {
                ListItem groupItem = new ListItem(true, entry.getKey());
                loaded.add(groupItem);

                List<Thing> things = entry.getValue();
                // Inside a group the order is always by Level, because the configured field didn't
                // ask for a flat sort.
                ThingListOrderParam p = new ThingListOrderParam();
                p.setOrderField(ThingListOrderParam.OrderField.Level);
                p.setOrderDir(asc ? ThingListOrderParam.OrderDir.Asc : ThingListOrderParam.OrderDir.Desc);
                DateFormatUtils.sortThings(p, things);
                for (Thing thing : things) {
                    ListItem item = new ListItem(thing);
                    loaded.add(item);
                }
            }
        }


        public int getCount() {
            return count;
        }

        public int getItemCount() {
            // items stays null until the first load finishes, so the adapter sees zero rows until
            // then.
            return items == null ? 0 : items.size();
        }

        /**
         * Positions outside the current items list throw instead of returning null.
         */
        public ListItem getItem(int index) {
            if (index < 0 || index >= getItemCount()) {
                throw new IndexOutOfBoundsException("index = " + index);
            }
            return items.get(index);
        }

        /**
         * Header rows never get click listeners, so only thing rows can be selected and returned
         * here. items must already be loaded.
         */
        public List<Thing> getSelectedThings() {
            List<Thing> things = new ArrayList<>();
            for (ListItem item : items) {
                if (item.selected)
                    things.add(item.thing);
            }
            return things;
        }

        public void selectAll(boolean isSel) {
            for (ListItem item : items) {
                item.selected = isSel;
            }
        }

        public int countSelected() {
            int count = 0;
            for (ListItem item : items) {
                if (item.selected)
                    count++;
            }
            return count;
        }
    }


    /**
     * One list row: either a thing or a tag header. A header wraps a new Thing whose title is the
     * tag name, so binding can read every row the same way.
     */
    private class ListItem {

        public ListItem(Thing thing) {
            this.thing = thing;
        }

        public ListItem(boolean isGroup, String title) {
            this.isGroup = isGroup;
            this.thing = new Thing();
            thing.setTitle(title);
        }

        public boolean isGroup = false;
        /**
         * Lives on the row object, so every reload, which builds new rows, clears all selections.
         */
        public boolean selected = false;
        public Thing thing = null;
    }


    /**
     * Binds the ItemSource rows: view type 0 is a tag header and 1 is a thing row. Colors, the
     * level drawables, the icon spans and the maximum width are prepared once in the constructor.
     */
    private static class CollectRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ItemSource itemSource;
        private ItemListener listener;
        private Resources resources;
        private TypedArray levelArr;
        private int textColor, textColorGray, timeOutColor, finishColor, level5Color;
        private ImageSpan alarmSpan, remarkSpan;
        private int maxWidth = 0;
        private boolean inFragment = false;

        public CollectRecycleAdapter(ItemSource itemSource, Context context, boolean inFragment) {
            this.itemSource = itemSource;
            // Ids come from ListItem.hashCode, the default identity hash, so the rows built by
            // each reload get new ids.
            setHasStableIds(true);
            this.inFragment = inFragment;
            resources = context.getResources();
            // Indexed by priority minus one during binding, so priority 1 uses the first drawable.
            levelArr = resources.obtainTypedArray(R.array.level_arr);
            textColor = ContextCompat.getColor(context, R.color.textColor);
            textColorGray = ContextCompat.getColor(context, R.color.textColorGary);
            timeOutColor = ContextCompat.getColor(context, R.color.timeOut);
            finishColor = ContextCompat.getColor(context, R.color.finish);
            level5Color = ContextCompat.getColor(context, R.color.level5);
            // Screen width minus 16dp, the space the tags and time text must share on one line
            // before the tags move down.
            maxWidth = resources.getDisplayMetrics().widthPixels - DensityUtils.dp2px(context, 16.0F);
            Drawable alarmIcon = new PrintDrawable.Builder(context)
                    .iconTextRes(R.string.ico_setAlarm)
                    .iconSizeDp(16)
                    .iconColor(ContextCompat.getColor(context, R.color.nearTime))
                    .build();
            // ImageSpan draws the drawable within its bounds, so they are set by hand here.
            alarmIcon.setBounds(0, -5, 40, 25);
            alarmSpan = new ImageSpan(alarmIcon, ImageSpan.ALIGN_BASELINE);
            Drawable remarkIcon = new PrintDrawable.Builder(context)
                    .iconTextRes(R.string.ico_remark)
                    .iconSizeDp(12)
                    .iconColor(finishColor)
                    .build();
            remarkIcon.setBounds(0, 0, 40, 25);
            remarkSpan = new ImageSpan(remarkIcon, ImageSpan.ALIGN_BASELINE);
        }

        /**
         * Stable id for the row at this position, taken from the row object's hash.
         */
        @Override
        public long getItemId(int position) {
            return itemSource.getItem(position).hashCode();
        }

        /**
         * Header rows use view type 0 and thing rows 1, matching the layouts chosen in
         * onCreateViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            return itemSource.getItem(position).isGroup ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return itemSource.getItemCount();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 0) {
                View itemView = inflater.inflate(R.layout.thing_list_item_text, parent, false);
                return new GroupViewHolder(itemView);
            } else {
                View itemView = inflater.inflate(R.layout.collect_thing_list_item, parent, false);
                return new ThingViewHolder(itemView);
            }
        }

        /**
         * New listeners are set on every bind because holders are reused, and each captures the
         * row being bound. Header rows only get their title text.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final ListItem item = itemSource.getItem(position);
            if (holder instanceof ThingViewHolder) {
                final ThingViewHolder tHolder = (ThingViewHolder) holder;
                tHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Reads the position at click time, since the row may have moved after
                            // this bind.
                            int pos = tHolder.getLayoutPosition();
                            listener.onItemClick(item, pos);
                        }
                    }
                });
                tHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (listener != null) {
                            int pos = tHolder.getLayoutPosition();
                            listener.onItemLongClick(item, pos);
                        }
                        return true;
                    }
                });
                // Passes the thing to onCollectClick, which ends in toggleCollect in the fragment.
                tHolder.often.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onCollectClick(item.thing);
                        }
                    }
                });

                setTitleStyle(tHolder.title, item.thing);

                String tags = getTagsText(item.thing);
                SpannableStringBuilder tim = buildTimeText(item.thing);
                tHolder.tags.setText(tags);
                tHolder.time.setText(tim);
                //超过一行时重新布局标签
                int tw = (int) (tHolder.tags.getPaint().measureText(tags) + tHolder.time.getPaint().measureText(tim.toString()));
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // If the tags and time widths plus 5 px exceed maxWidth, the tags go below the
                // time line; otherwise they go below the title. Example: with maxWidth 1000,
                // widths 600 and 420 give 1025, so the tags move under the time.
                p.addRule(RelativeLayout.BELOW, tw + 5 > maxWidth ? R.id.txtTime : R.id.txtTitle);
                p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                tHolder.tags.setLayoutParams(p);

                // Priority is 1-based, so it is shifted down by one to index levelArr.
                tHolder.level.setBackground(levelArr.getDrawable(item.thing.getPriority() - 1));


                // Selection is shown only through this background color, which is reset on each
                // bind.
                tHolder.layout.setBackgroundResource(item.selected ? R.color.bg_item_dragging_active_state : R.color.bg_item_normal_state);

                // inFragment is fixed for the adapter's life, so hidden icons never need to be
                // made visible again.
                if (inFragment)
                    tHolder.often.setVisibility(View.GONE);
                else
                    tHolder.often.setIconColor(OftenCollect.isOften(item.thing) ? level5Color : textColorGray);
            } else {
                GroupViewHolder gHolder = (GroupViewHolder) holder;
                gHolder.titleView.setText(item.thing.getTitle());
            }
        }

        /**
         * Strips the tags string the same way groupByTag does, so the row shows the bare
         * comma-separated list.
         */
        private String getTagsText(Thing thing) {
            String tags = thing.getTags();
            return tags.length() > 2 ? tags.substring(1, tags.length() - 1) : "";
        }

        /**
         * Finished things are gray and underlined. Otherwise the underline flag is cleared,
         * because the view may have been bound to a finished thing before.
         */
        private void setTitleStyle(TextView textView, Thing thing) {
            textView.setText(thing.getTitle());
            int flags = textView.getPaint().getFlags();
            if (thing.getStatus() == Thing.ThingStatus.Finish) {
                textView.setTextColor(textColorGray);
                flags |= Paint.UNDERLINE_TEXT_FLAG;
            } else {
                textView.setTextColor(textColor);
                flags &= (~Paint.UNDERLINE_TEXT_FLAG);
            }
            textView.getPaint().setFlags(flags);
        }

        /**
         * Builds "start~end", where the finish time is used when set, otherwise the end time, and
         * colors only the end part. Example: start "9:00" and finish "10:00" give "9:00~10:00",
         * with the color span over index 5 to 10. The finish color becomes the time-out color when
         * the thing is out of time and scheduled. An alarm icon and a remark icon are appended
         * when they apply.
         */
        private SpannableStringBuilder buildTimeText(Thing thing) {
            String start = DateFormatUtils.format(resources, thing.getDtStart());
            SpannableStringBuilder sb = new SpannableStringBuilder(start);
            boolean nostart = start.isEmpty();
            int begin = sb.length();
            if (thing.getDtFinish() != null) {
                String  end = DateFormatUtils.format(resources, thing.getDtFinish());
                if (!nostart)
                    sb.append("~");
                sb.append(end);
                int color = (thing.isOutTime() && thing.isSchedule()) ? timeOutColor : finishColor;
                // The span starts after the "~", or at begin when there is no start text, so only
                // the end time is colored.
                sb.setSpan(new ForegroundColorSpan(color), begin + (nostart ? 0 : 1), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (thing.getDtEnd() != null) {
                String  end = DateFormatUtils.format(resources, thing.getDtEnd());
                if (!nostart)
                    sb.append("~");
                sb.append(end);
                int color = (thing.isOutTime() && thing.isSchedule()) ? timeOutColor : textColorGray;
                sb.setSpan(new ForegroundColorSpan(color), begin + (nostart ? 0 : 1), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            if (thing.hasAlarm()) {
                // Two spaces are appended and the icon replaces only the second, so the first
                // stays as a gap before it.
                int s = sb.length();
                sb.append("  ");
                sb.setSpan(alarmSpan, s + 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (thing.hasRemark()) {
                int s = sb.length();
                sb.append("  ");
                sb.setSpan(remarkSpan, s + 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return sb;
        }

        public void setListener(ItemListener listener) {
            this.listener = listener;
        }

        /**
         * Set by the fragment through setListener; the adapter checks for null before each call.
         */
        public interface ItemListener {
            void onItemClick(ListItem item, int pos);

            void onItemLongClick(ListItem item, int pos);

            void onCollectClick(Thing thing);
        }

        /**
         * Views of one thing row: the title, level badge, tags, time, often icon and the clickable
         * container.
         */
        public class ThingViewHolder extends RecyclerView.ViewHolder {
            public TextView title, level, tags, time;
            public PrintView often;
            public LinearLayout layout;

            public ThingViewHolder(View v) {
                super(v);
                layout = (LinearLayout) v.findViewById(R.id.ly_thing);
                title = (TextView) v.findViewById(R.id.txtTitle);
                level = (TextView) v.findViewById(R.id.txtLevel);
                tags = (TextView) v.findViewById(R.id.txtTags);
                time = (TextView) v.findViewById(R.id.txtTime);
                often = (PrintView) v.findViewById(R.id.pv_often);
            }

        }

        public class GroupViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;

            public GroupViewHolder(View v) {
                super(v);
                titleView = (TextView) v.findViewById(R.id.txtView);
            }
        }
    }


    /**
     * Implemented by the host. Every call is made on the UI thread, from a click handler or from
     * LoadTask.onPostExecute.
     */
    public interface Callback {
        void onThingClicked(Thing thing);

        void onSelectModeChanged(boolean isSelect);

        void onCountChanged(int count);

        void onDataChanged();
    }

    /**
     * Replaces the callback set by newInstance. onDetach sets it back to null.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
