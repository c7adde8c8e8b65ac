/*
 * Shows a tag tree as a RecyclerView list and turns taps on its rows into either expanding or
 * collapsing a branch, or asking the host activity to open that tag's thing list. TagTreeModel
 * flattens the tree into rows: an outline row, an all-goals row, then visible tags depth-first,
 * descending only into branches whose ids are in the comma-delimited expanded-ids string kept in
 * ConfigCenter. Tag, thing and sync events restart a one-second timer, and when it fires the tree
 * is rebuilt on the UI thread. Expansion state is written back to ConfigCenter on pause and before
 * each rebuild, and the rebuild reads it back.
 */
package com.dranozo.android.phone.outline;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.tag.TagTreeAdapter;
import com.dranozo.android.phone.tag.TagTreeDataSource;
import com.dranozo.android.phone.tag.TagTreeItemData;
import com.dranozo.android.phone.thinglist.RecyclerViewNoBugLinearLayoutManager;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OutLineTreeMenuFragment extends Fragment implements Sync.SyncListener, OutlineHelper.OutlineListener, TagSys.TagChangeListener, ThingSys.ThingChangeListener
{
    /**
     * Set in onAttach from the host context and cleared in onDestroyView, so openTagThings checks
     * it for null.
     */
    private OnOutlineActionListener listener;

    public OutLineTreeMenuFragment()
    {
    }

    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Holds the same TagTreeAdapter built in onCreateView; it is nulled in onDestroyView, and
     * refreshTree returns early when it is null.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Kept after onDestroyView; only the view references are cleared there.
     */
    private TagTreeModel treeModel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.tree_comm_fragment, container, false);
        // These registrations are undone one for one in onDestroyView, so events stop arriving
        // once the view is gone.
        TagSys.addListener(this);
        ThingSys.addListener(this);
        Sync.addListener(this);
        OutlineHelper.addListener(this);

        setupToolMenu();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        treeModel = new TagTreeModel();
        // Building TagTreeModel runs reload at once, which calls getString, so the fragment must
        // already be attached at this point.
        TagTreeAdapter tagTreeAdapter = new TagTreeAdapter(getContext(), treeModel, false, true,
                false);
        tagTreeAdapter.setListener(new TagTreeAdapter.TagTreeListener()
        {
            @Override
            public void onItemClick(TagTreeItemData data, int position)
            {
                handleTagClick(data, position);
            }

            @Override
            public void onItemLongClick(TagTreeItemData data, int position)
            {

            }
            @Override
            public void onChildExpandClick(TagTreeItemData tag, int position)
            {
                handleTagLongClick(tag, position);
            }
            @Override
            public void onItemMoved(int fromPosition, int toPosition)
            {
            }
        });

        adapter = tagTreeAdapter;
        RecyclerView.LayoutManager mLayoutManager = new RecyclerViewNoBugLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        // Size is fixed and nested scrolling is off; content changes are reported to the adapter
        // through notify calls instead.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        return rootView;
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Persists the rows currently marked expanded, so the next reload (even in a new fragment)
        // restores the same branches.
        new ConfigCenter().setTagTreeStatus(treeModel.getExpandedIds());
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must implement OnOutlineActionListener; any other context fails fast here with
        // a RuntimeException.
        if (context instanceof OnOutlineActionListener)
        {
            listener = (OnOutlineActionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                                               + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        TagSys.removeListener(this);
        ThingSys.removeListener(this);
        Sync.removeListener(this);
        OutlineHelper.removeListener(this);

        listener = null;
        rootView = null;
        // Detaching the adapter releases its hold on the list; the null fields then make any late
        // refreshTree call a no-op.
        if (recyclerView != null)
        {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        adapter = null;
    }

    private void handleTagClick(TagTreeItemData data, int position)
    {
        // Only Tag rows react; rows of other item types fall through with no effect.
        switch (data.getType())
        {
            case Tag:
                Tag tag = data.getTag();
                switch (tag.getTagType())
                {
                    case Dir:
                        toggleTagExpand(data);
                        break;
                    case Goal:
                    case AllThings:
                        openTagThings(data);
                        break;
                    // getTodoSum returns -1 for ids missing from the counts map, so a missing
                    // count and a count of 0 both expand; e.g. a sum of 3 opens the list instead.
                    default:
                        //不是文件夹的相同处理：
                        //如果没有已启用且未完成的任务，则展开，否则显示列表。
                        if (treeModel.getTodoSum(tag.getTagId()) < 1)
                        {
                            toggleTagExpand(data);
                        }
                        else
                        {
                            openTagThings(data);
                        }
                        break;
                }
                break;
        }
    }
    private void handleTagLongClick(TagTreeItemData data, int position)
    {
        switch (data.getType())
        {
            case Tag:
                Tag tag = data.getTag();
                switch (tag.getTagType())
                {
                    case Dir:
                        toggleTagExpand(data);
                        break;
                    case Goal:
                    case AllThings:
                        openTagThings(data);
                        break;
                    default:
                        //不是文件夹的相同处理：
                        //如果子标签中有未完成的任务，则展开，否则显示列表。
                        if (treeModel.hasExpandedDescendant(tag))
                        {
                            toggleTagExpand(data);
                        }
                        else
                        {
                            openTagThings(data);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * toggleExpand rebuilds the whole row list, so a full data-set notification is needed rather
     * than a ranged one.
     */
    private void toggleTagExpand(TagTreeItemData data)
    {
        treeModel.toggleExpand(data);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a Tag-type list request whose factor is the tag id; nothing happens if the listener
     * was cleared by onDestroyView.
     */
    private void openTagThings(TagTreeItemData data)
    {
        ThingListParam listParam = new ThingListParam();
        listParam.setType(ThingListParam.ThingListType.Tag);
        listParam.setFactor(data.getTag().getTagId());
        if (listener != null)
        {
            listener.onOpenThingList(listParam);
        }
    }

    /**
     * Created in setupToolMenu; its first item is the show-disabled-tags toggle that
     * toggleStopTagMenu reads and flips.
     */
    private PopupMenu popupMenu;

    private void setupToolMenu()
    {
        View btnTool = rootView.findViewById(R.id.btnTool);

        popupMenu = new PopupMenu(this.getContext(), btnTool);
        btnTool.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupMenu.show();
            }
        });

        // Inflates through the activity's MenuInflater, so this needs the fragment attached to an
        // activity.
        getActivity().getMenuInflater().inflate(R.menu.review_tree_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.menu_disStopTag:
                        toggleStopTagMenu();
                        break;
                }
                // Returning false reports the click as not consumed; the toggle itself has already
                // run.
                return false;
            }
        });
        //根据配置设置是否显示已停用标签
        ConfigCenter configCenter = new ConfigCenter();
        // The checked mark starts from the stored setting, and toggleStopTagMenu keeps the two in
        // step afterwards.
        popupMenu.getMenu().getItem(0).setChecked(configCenter.isShowDisabledTags());
    }

    /**
     * Writes the new setting before reloading because TagTreeModel.reload reads isShowDisabledTags
     * to decide whether disabled tags are dropped.
     */
    private void toggleStopTagMenu()
    {
        MenuItem timeLineItem = popupMenu.getMenu().getItem(0);
        boolean isChecked = timeLineItem.isChecked();
        timeLineItem.setChecked(!isChecked);
        ConfigCenter configCenter = new ConfigCenter();
        configCenter.setShowDisabledTags(!isChecked);
        reloadTree();
    }


    /**
     * 重新加载标签树
     */
    private void refreshTree()
    {
        // 视图已销毁时不再刷新
        if (recyclerView == null || adapter == null)
        {
            return;
        }

        // Changing adapter data while RecyclerView lays out is rejected, so the refresh retries
        // every 300 ms until layout finishes or the view is destroyed.
        if (recyclerView.isComputingLayout())
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshTree();
                }
            }, 300);//稍后刷新
            return;
        }

        // reload rebuilds all rows from TagSys and the stored expansion string, so positions are
        // not stable and the full notification is used.
        treeModel.reload();
        adapter.notifyDataSetChanged();
    }

    /**
     * Saving first matters because reload reads the expansion string from ConfigCenter; without
     * it, changes made since the last save would be lost.
     */
    private void reloadTree()
    {
        saveExpandedTags();
        refreshTree();
    }

    /**
     * Public so callers outside this fragment can flush the expansion state; the string has the
     * form ",id,id,".
     */
    public void saveExpandedTags()
    {
        String expandedIds = treeModel.getExpandedIds();
        new ConfigCenter().setTagTreeStatus(expandedIds);
    }


    /**
     * 刷新标签树的节点
     */
    private Timer fastDelayTimer;

    private synchronized void scheduleRefresh()
    {
        // Each call replaces the pending Timer, so a burst of change events causes one reload
        // about 1 s after the last event.
        if (fastDelayTimer != null)
        {
            fastDelayTimer.cancel();
        }
        // A local copy lets the task cancel exactly its own Timer, even after fastDelayTimer has
        // been replaced by a newer one.
        final Timer timer = new Timer();
        fastDelayTimer = timer;
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Cancelling after the single run ends the Timer's background thread.
                timer.cancel();
                // Timer tasks run on the Timer's own thread, which has no Looper, so normally the
                // posting branch is taken; if the fragment is detached and getActivity returns
                // null the reload is skipped.
                if (Looper.myLooper() == Looper.getMainLooper())
                {//在UI线程中
                    reloadTree();
                }
                else if (getActivity() != null)
                {
                    //强行在UI线程刷新
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            reloadTree();
                        }
                    });
                }
            }
        }, 1000);
    }

    /**
     * Only these edit types schedule a rebuild; any other event type is ignored.
     */
    @Override
    public void onTagChanged(TagSys.TagChangeEvent tagChangeEvent)
    {
        switch (tagChangeEvent.type)
        {
            case add:
            case del:
            case edit:
            case marge:
            case sort:
                scheduleRefresh();
                break;
        }
    }

    /**
     * Only a successful sync triggers a rebuild, since the tags and their counts may have changed.
     */
    @Override
    public void onSyncStatusChanged(Sync.SyncStatus status)
    {
        switch (status)
        {
            case succeed:
                scheduleRefresh();
                break;
        }
    }

    @Override
    public void onThingChanged(ThingSys.ThingChangeEvent thingChangeEvent)
    {
        switch (thingChangeEvent.type)
        {
            case add:
            case edit:
            case toRecycle:
            case setCompleted:
            case restoreRecycle:
            case setLev:
                new OutlineHelper().refresh();
                scheduleRefresh();
                break;
        }
    }

    /**
     * Updates just the count on row 0, which reload always fills with the outline row, and redraws
     * that single row instead of rebuilding.
     */
    @Override
    public void onOutlineChanged()
    {
        treeModel.setFirstItemSum( OutlineHelper.getOutlines().size());
        adapter.notifyItemChanged(0);
    }

    /**
     * Owns the flat row list the adapter displays; rows are rebuilt by reload and changed in place
     * by toggleExpand, collapseChildren and moveItem.
     */
    private class TagTreeModel implements TagTreeDataSource
    {
        private List<TagTreeItemData> items = new LinkedList<>();
        private Map<String, Integer> expandedCounts;
        private boolean hideDisabled = true;


        public TagTreeModel()
        {
            reload();
        }

        /**
         * Row ids come from nextItemId, reset to 0 here, so the outline row gets 0, the all-goals
         * row 1, and tree rows count up from 2 in display order.
         */
        @Override
        public void reload()
        {
            items.clear();
            nextItemId = 0;
            ConfigCenter cc = new ConfigCenter();
            hideDisabled = !cc.isShowDisabledTags();
            String expandedIds = cc.getTagTreeStatus();

            // A synthetic row whose count is the number of outlines; onOutlineChanged later
            // updates that count in place.
            Tag fakeTag = new OutlineHelper().getOftenOutlineTag();
            fakeTag.setName(getString(R.string.oftenOutline), false);
            fakeTag.setTodoThingsSum(OutlineHelper.getOutlines().size());


            items.add(new TagTreeItemData(nextItemId++, fakeTag, false,
                    false, true, 0,
                    TagTreeItemData.emTagTreeItemType.Tag));

            // Another synthetic row, using the all-tag id, whose count is the number of goals of
            // any status; addChildItems and copyVisibleTags skip the real all-tag, so it appears
            // only once.
            Tag allTag = new Tag();
            allTag.setTagId(Tag.ALL_TAG_ID);
            allTag.setName(getString(R.string.allGold), false);
            allTag.setTagType(Tag.TagType.AllThings);
            allTag.setTodoThingsSum(new ThingSys().getGoals(Thing.ThingStatus.All).size());
            items.add(new TagTreeItemData(nextItemId++, allTag, false,
                    false, true, 0,
                    TagTreeItemData.emTagTreeItemType.Tag));
            //构建树形结构的标签
            Tag tagSet = buildTagTree(hideDisabled);
            //放到列表中
            addChildItems(tagSet, expandedIds);
        }


        /**
         * Matches whole ids only, e.g. ",12,35," contains ",35," but not ",3,", so the stored
         * string needs a comma before and after every id.
         */
        private boolean containsTagId(String expandedIds, String tagId)
        {
            return expandedIds.contains("," + tagId + ",");
        }

        /**
         * @param tag         为一个树形结构的tag一个节点
         * @param expandedIds 展开的节点，以“,”隔开
         */
        private void addChildItems(Tag tag, String expandedIds)
        {
            // Walks depth-first, so each expanded tag's visible children follow it directly, which
            // collapseChildren relies on when it removes a run of deeper rows.
            for (Tag child : tag.getChilds())
            {
                if ((hideDisabled && child.getStatus() == Tag.TagStatus.Disable)//隐藏已禁用，且该节点已禁用
                        || child.getTagId().equals(Tag.INBOX_TAG_ID)
                        || child.getTagId().equals(Tag.OUTTIME_TAG_ID)
                        || child.getTagId().equals(Tag.ALL_TAG_ID))
                {
                    continue;
                }
                // Expansion is looked up by the tag id of the copied child against the stored
                // string.
                boolean expanded = containsTagId(expandedIds, child.getTagId());
                items.add(new TagTreeItemData(nextItemId++, child, expanded,
                        child.hasChild(!hideDisabled),
                        child.getTagType() == Tag.TagType.General, 0,
                        TagTreeItemData.emTagTreeItemType.Tag));
                // Collapsed branches add no rows for their children.
                if (expanded)
                {
                    addChildItems(child, expandedIds);
                }
            }
        }

        private Tag buildTagTree(boolean hideDisabled)
        {
            Tag tag = new Tag();
            tag.setTagId("0");
            expandedCounts = new TagSys().getTodoSums();
            copyVisibleTags(TagSys.getRootTag(), tag, hideDisabled);
            return tag;
        }

        private void copyVisibleTags( Tag parent, Tag parent1, boolean hideDisabled)
        {
            List<Tag> childs = parent.getChilds();
            for (Tag child : childs)
            {
                if ((hideDisabled && child.getStatus() == Tag.TagStatus.Disable)//隐藏已禁用，且该节点已禁用
                        || child.getTagId().equals(Tag.OUTTIME_TAG_ID)
                        || child.getTagId().equals(Tag.ALL_TAG_ID))
                {
                    continue;
                }
                //加上条件，使相应子项未完成的事项大于0
                if (!hasVisibleChild(child, hideDisabled))
                {
                    continue;
                }

                // The copy carries the looked-up sum, which is -1 when the id has no entry in the
                // counts map.
                Tag childCopy = copyTag(child, getTodoSum(child.getTagId()));
                parent1.getChilds().add(childCopy);
                copyVisibleTags(child, childCopy, hideDisabled);

            }
        }


        private boolean hasVisibleChild(Tag tag, boolean hideDisabled)
        {
            if (getTodoSum(tag.getTagId()) > 0)
            {
                return true;
            }
            List<Tag> tags = tag.getChilds();
            for (Tag child : tags)
            {
                //隐藏已禁用，且该节点已禁用
                if (child.getStatus() == Tag.TagStatus.Disable && hideDisabled)
                {
                    continue;
                }
                if (hasVisibleChild(child, hideDisabled))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Checks descendants only, never the tag's own sum, and unlike hasVisibleChild it does not
         * skip disabled children.
         */
        public boolean hasExpandedDescendant(Tag tag)
        {
            List<Tag> childs = tag.getChilds();
            for (Tag child : childs)
            {
                if (getTodoSum(child.getTagId()) > 0)
                {
                    return true;
                }
                if (hasExpandedDescendant(child))
                {
                    return true;
                }

            }
            return false;
        }


        /**
         * Copies fields without children, so copyVisibleTags can add only the children that pass
         * its filters.
         */
        private Tag copyTag(Tag tag, int todoThingsSum)
        {
            Tag t = new Tag();
            t.setTagId(tag.getTagId());
            t.setName(tag.getName(), false);
            t.setExpression(tag.getExpression());
            t.setTagType(tag.getTagType());
            t.setParentId(tag.getParentId());
            t.setSortNumber(tag.getSortNumber());
            t.setStatus(tag.getStatus());
            t.setFullName(tag.getFullName());
            t.setTodoThingsSum(todoThingsSum);
            return t;
        }

        /**
         * -1 marks an id with no count, which fails both the "> 0" tests and the "< 1" test.
         */
        public int getTodoSum(String tagId)
        {
            return expandedCounts.containsKey(tagId) ? expandedCounts.get(tagId) : -1;
        }

        /**
         * Row 0 is the outline row after every reload; getItem throws on an empty list rather than
         * returning null.
         */
        public void setFirstItemSum(int todoThingsSum)
        {
            TagTreeItemData item = getItem(0);
            if (item != null)
            {
                Tag tag = item.getTag();
                tag.setTodoThingsSum(todoThingsSum);
            }
        }

        /**
         * Edits the stored string, e.g. collapsing id 12 turns ",12,35," into ",35," and expanding
         * 7 turns it into ",12,35,7,", then rebuilds all rows from it.
         */
        @Override
        public void toggleExpand(TagTreeItemData item)
        {
            ConfigCenter cc = new ConfigCenter();
            String expandedIds = cc.getTagTreeStatus();
            if (item.isExpanded())
            {
                //展开就收起
                expandedIds = expandedIds.replace("," + item.getId() + ",", ",");
            }
            else
            {
                //收起就展开
                expandedIds = expandedIds + item.getId() + ",";
            }
            // Saving before reload matters, since reload reads the expansion string back from
            // ConfigCenter.
            cc.setTagTreeStatus(expandedIds);
            this.reload();
        }

        /**
         * Removes, in place, the rows after index that are deeper than it, and returns how many
         * were removed; an index out of range throws IndexOutOfBoundsException from getItem.
         */
        @Override
        public int collapseChildren(int index)
        {
            TagTreeItemData headerItem = getItem(index);

            //存在这个项并且确实已经展开才处理它下面的项
            if (headerItem == null || !headerItem.isExpanded())
            {
                return 0;
            }

            //循环处理它下面的子项
            int sum = size();
            // The run stops at the first row at the header's level or shallower, e.g. a header at
            // level 1 followed by levels 2, 3 and then 1 removes two rows.
            int level = headerItem.getTag().getLevel();
            int count = 0;
            List<TagTreeItemData> toRemove = new ArrayList<>();
            for (int i = index + 1; i < sum; i++)
            {
                TagTreeItemData item = getItem(i);
                if (item == null || item.getType() != TagTreeItemData.emTagTreeItemType.Tag
                        || item.getTag().getLevel() <= level)
                {
                    break;
                }
                count++;
                toRemove.add(item);
            }

            if (count > 0)
            {
                // The header is marked collapsed and its id removed from the stored string only
                // when at least one row was removed.
                items.removeAll(toRemove);
                headerItem.setExpanded(false);
                //去掉一个节点
                ConfigCenter cc = new ConfigCenter();
                String expandedIds = cc.getTagTreeStatus();
                cc.setTagTreeStatus(expandedIds.replace("," + headerItem.getId() + ",", ","));
            }
            return count;
        }

        @Override
        public int size()
        {
            return items.size();
        }

        /**
         * Rejects any index outside 0 to size()-1 with an IndexOutOfBoundsException instead of
         * returning null.
         */
        @Override
        public TagTreeItemData getItem(int index)
        {
            if (index < 0 || index >= size())
            {
                throw new IndexOutOfBoundsException("index = " + index);
            }
            return items.get(index);
        }

        /**
         * After the removal, `to` indexes the shortened list, so moving from 1 to 3 places the
         * item where the old element at index 4 sat.
         */
        @Override
        public void moveItem(int from, int to)
        {
            if (from != to)
            {
                TagTreeItemData item = items.remove(from);
                items.add(to, item);
            }
        }

        /**
         * Always starts with a comma and ends each id with one, e.g. expanded rows 4 and 9 give
         * ",4,9,", and a list with none expanded gives ",".
         */
        @Override
        public String getExpandedIds()
        {
            StringBuilder sb = new StringBuilder(",");
            for (TagTreeItemData item : items)
            {
                if (item.isExpanded())
                {
                    sb.append(item.getId()).append(",");
                }
            }
            return sb.toString();
        }

        /**
         * Derived from the setting loaded by the latest reload, not read from ConfigCenter each
         * time.
         */
        @Override
        public boolean isShowDisabled()
        {
            return !hideDisabled;
        }


        /**
         * Counter that numbers rows as they are added; reload resets it, so ids are unique only
         * within one build.
         */
        private long nextItemId = 0;

    }

    /**
     * Implemented by the host activity, which onAttach enforces; it receives a Tag-type list
     * request whose factor is the tag id.
     */
    public interface OnOutlineActionListener
    {
        void onOpenThingList(ThingListParam thingListParam);
    }
}
