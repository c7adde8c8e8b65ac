/*
 * Shows the collect categories as an expandable tag tree in a RecyclerView and hands the chosen
 * category to the host activity so it can open that category's thing list. The inner data source
 * copies and filters the tag hierarchy, then flattens it into a list of rows. Two virtual rows,
 * often-collect and all-collect, always come first. Expansion state is kept in ConfigCenter as a
 * comma-delimited id string. Clicks either toggle a row, which rewrites that string and rebuilds
 * the list, or call ThingListListener.onThingListOpen. Tag, thing, sync and often-collect
 * listeners are registered in onCreateView and removed in onDestroyView; their events trigger a
 * delayed full rebuild, except often-collect count changes, which only update row 0.
 */
package com.dranozo.android.phone.collect;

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
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.tag.TagTreeAdapter;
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

/**
 * 树形分类范围页面
 **/
public class CollectTreeMenuFragment extends Fragment implements Sync.SyncListener, OftenCollect.OftenCollectListener, TagSys.TagChangeListener, ThingSys.ThingChangeListener {
    /**
     * Host activity callback, set in onAttach and cleared in onDestroyView; openThingList checks
     * it for null because tree events can arrive after the view is gone.
     */
    private ThingListListener listener;
    private RecyclerView recyclerView;
    /**
     * Same object as the TagTreeAdapter built in onCreateView, kept as a plain Adapter so refresh
     * paths can call notifyDataSetChanged and notifyItemChanged.
     */
    private RecyclerView.Adapter adapter;
    private View rootView;
    /**
     * Flat row list that both the adapter and the click handlers read, so every structural change
     * must be followed by an adapter notification.
     */
    private TagTreeDataSource treeData;
    /**
     * Created once in setupMoreMenu; its first menu item is the show-disabled-tags toggle, which
     * both setupMoreMenu and toggleDisabledTags reach by index 0.
     */
    private PopupMenu popupMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tree_comm_fragment, container, false);

        View top = rootView.findViewById(R.id.ly_top);
        top.setBackgroundResource(ConfigCenter.isLightMode() ? R.color.colorPrimary : R.color.colorPrimaryBlack);

        // Listeners are registered here and removed in onDestroyView, so events only reach this
        // fragment while its view exists.
        TagSys.addListener(this);
        ThingSys.addListener(this);
        Sync.addListener(this);
        OftenCollect.addListener(this);

        setupMoreMenu();

        ImageView imgLogo = (ImageView) rootView.findViewById(R.id.imgLogo);
        imgLogo.setImageResource(ConfigCenter.isFreeUser() ? R.mipmap.logo_bar2 : R.mipmap.logo_vip);

        // 初始化树形内容
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // The constructor already calls reload, so the list is filled before the adapter is
        // attached below.
        treeData = new TagTreeDataSource();
        TagTreeAdapter tagTreeAdapter = new TagTreeAdapter(getContext(), treeData, false, true, false);
        // Only row clicks and expand-arrow clicks are handled; long clicks and drag moves are
        // deliberately ignored here.
        tagTreeAdapter.setListener(new TagTreeAdapter.TagTreeListener() {
            @Override
            public void onItemClick(TagTreeItemData item, int pos) {
                CollectTreeMenuFragment.this.onItemClick(item, pos);
            }

            @Override
            public void onItemLongClick(TagTreeItemData item, int pos) {
            }

            @Override
            public void onChildExpandClick(TagTreeItemData item, int pos) {
                CollectTreeMenuFragment.this.onItemToggle(item, pos);
            }

            @Override
            public void onItemMoved(int from, int to) {

            }
        });
        adapter = tagTreeAdapter;
        RecyclerViewNoBugLinearLayoutManager layoutManager = new RecyclerViewNoBugLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // 固定列表大小
        recyclerView.setHasFixedSize(true);
        // 禁用嵌套滚动
        recyclerView.setNestedScrollingEnabled(false);

        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();

        // Persists the expanded ids when the fragment leaves the foreground, so the next reload
        // restores the same open rows.
        new ConfigCenter().setTagTreeStatus(treeData.getExpandedIds());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ThingListListener; otherwise attaching fails at once with a
        // RuntimeException rather than failing later on a click.
        if (context instanceof ThingListListener) {
            listener = (ThingListListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering before the views are nulled keeps late change events from reaching a
        // fragment whose recyclerView and adapter are gone.
        TagSys.removeListener(this);
        ThingSys.removeListener(this);
        Sync.removeListener(this);
        OftenCollect.removeListener(this);

        listener = null;
        rootView = null;
        if (recyclerView != null) {
            // Detaching the adapter from the RecyclerView before dropping the reference releases
            // the adapter's hold on the rows.
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        adapter = null;
    }

    //region 内部辅助方法

    /**
     * 点击树形条目
     **/
    private void onItemClick(TagTreeItemData item, int pos) {
        // Only Tag rows react to clicks; any other row type is ignored.
        switch (item.getType()) {
            case Tag:
                final Tag tag = item.getTag();
                switch (tag.getTagType()) {
                    case Dir:
                        //文件夹，则展开和收起
                        toggleTreeItem(item);
                        break;
                    case AllThings:
                    case Outline:
                        //大纲模式和全部收集，直接打开
                        openThingList(item);
                        break;
                    case General:
                    default:
                        //常用收集和普通分类，若没有待办数则展开收起，否则打开
                        int count = treeData.getTodoSum(tag.getTagId());
                        if (count < 1) {
                            toggleTreeItem(item);
                        } else {
                            openThingList(item);
                        }
                }

                break;

            default:
                break;
        }
    }

    /**
     * 点击树形条目展开/收缩切换
     **/
    private void onItemToggle(TagTreeItemData item, int pos) {
        switch (item.getType()) {
            case Tag:
                final Tag tag = item.getTag();
                switch (tag.getTagType()) {
                    case Dir:
                        //文件夹时，收起和展开
                        toggleTreeItem(item);
                        break;
                    case AllThings:
                    case Outline:
                        //大纲分类和全部收集则直接打开，不处理展开收起
                        openThingList(item);
                        break;
                    case General:
                    default:
                        //常用收集和普通分类，若有带有待办数的子节点则展开收起，否则打开
                        if (treeData.hasActiveChild(tag))
                            toggleTreeItem(item);
                        else
                            openThingList(item);
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * 切换树形条目展开/收缩切换
     **/
    private void toggleTreeItem(TagTreeItemData item) {
        // toggleExpand rebuilds the whole list, so a full data-set notification is needed instead
        // of a ranged insert or remove.
        treeData.toggleExpand(item);
        adapter.notifyDataSetChanged();
    }

    /**
     * 打开事项列表
     **/
    private void openThingList(TagTreeItemData item) {
        // The list is always opened by tag id, including for the virtual often-collect and
        // all-collect rows, whose tags carry their own ids.
        ThingListParam param = new ThingListParam();
        param.setType(ThingListParam.ThingListType.Tag);
        param.setFactor(item.getTag().getTagId());

        if (listener != null) {
            listener.onThingListOpen(param);
        }
    }

    /**
     * 初始化更多菜单
     **/
    private void setupMoreMenu() {
        View btnMore = rootView.findViewById(R.id.btnTool);
        popupMenu = new PopupMenu(getContext(), btnMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });
        // The menu is inflated from the host activity's inflater into the popup's own menu, so
        // item order comes from the review_tree_menu resource.
        getActivity().getMenuInflater().inflate(R.menu.review_tree_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_disStopTag:
                        //设置非活跃分类的显示
                        toggleDisabledTags();
                        break;
                    default:
                        break;
                }
                // Returning false leaves the click unconsumed; the checked state is changed by
                // hand in toggleDisabledTags.
                return false;
            }
        });
        // 初始化菜单显示
        ConfigCenter config = new ConfigCenter();
        // Index 0 must be menu_disStopTag for this initial checked state to match the setting that
        // toggleDisabledTags later flips.
        MenuItem disStopTag = popupMenu.getMenu().getItem(0);
        disStopTag.setChecked(config.isShowDisabledTags());
    }

    /**
     * 切换非活动分类的显示
     **/
    private void toggleDisabledTags() {
        // The checked mark is the source of truth: it is flipped, written to config, and then
        // reload reads that config back into hideDisabled.
        MenuItem menuItem = popupMenu.getMenu().getItem(0);
        boolean check = menuItem.isChecked();
        menuItem.setChecked(!check);
        //配置
        ConfigCenter config = new ConfigCenter();
        config.setShowDisabledTags(!check);
        //刷新分类树
        reloadTree();
    }

    /**
     * 刷新树
     **/
    private void refreshTree() {
        // Calls that arrive after onDestroyView, including retries posted below, stop here.
        if (recyclerView == null) {
            return;
        }
        // Changing the adapter's data while the RecyclerView is laying out is rejected by
        // RecyclerView, so the refresh is retried every 300 ms on the calling thread's Handler
        // until layout has finished.
        if (recyclerView.isComputingLayout()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshTree();
                }
            }, 300);
        } else {
            // Rebuilds the rows from config and TagSys, then redraws everything, because the set
            // and order of rows can change.
            treeData.reload();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 重新加载树
     **/
    private void reloadTree() {
        // Saving first matters because reload reads expansion state back from config; without it,
        // rows opened since the last save would come back collapsed.
        saveTagState();
        refreshTree();
    }

    /**
     * 树形项的数据源
     **/
    private class TagTreeDataSource implements com.dranozo.android.phone.tag.TagTreeDataSource {
        /**
         * Row ids are handed out sequentially from 0 in build order: often-collect gets 0,
         * all-collect gets 1, and the first visible category gets 2.
         */
        private long nextId = 0;
        /**
         * Mirrors the config flag on each reload; true means categories with Disable status are
         * left out of both the copied tree and the rows.
         */
        private boolean hideDisabled = true;
        private Map<String, Integer> todoSums;
        /**
         * Flattened visible rows in display order: each expanded row is directly followed by its
         * visible descendants.
         */
        private List<TagTreeItemData> items = new LinkedList<>();

        public TagTreeDataSource() {
            reload();
        }

        @Override
        public void reload() {
            // Clearing the rows and resetting nextId makes every reload produce ids from 0 again
            // in the same traversal order.
            items.clear();
            nextId = 0;

            // 根据配置设置
            ConfigCenter config = new ConfigCenter();
            // The stored expansion string is read once here and passed down the recursion, so one
            // reload sees a single consistent state.
            hideDisabled = !(config.isShowDisabledTags());
            String states = config.getTagTreeStatus();
            // 加入具体的节点

            // 常用收集（虚拟节点）
            OftenCollect ofc = new OftenCollect();
            Tag offen = ofc.getOftenTag();
            offen.setName(getString(R.string.oftenCollect), false);
            offen.setTodoThingsSum(OftenCollect.getThings().size());
            items.add(new TagTreeItemData(nextId++, offen, false, false, true, 0, TagTreeItemData.emTagTreeItemType.Tag));

            // 全部收集（虚拟节点）
            Tag all = new Tag();
            all.setTagId(Tag.ALL_TAG_ID);
            all.setName(getString(R.string.allCollect), false);
            all.setTagType(Tag.TagType.AllThings);
            ThingSys ts = new ThingSys();
            // The all-collect count covers collect things of every status.
            all.setTodoThingsSum(ts.getCollectThings(Thing.ThingStatus.All).size());
            items.add(new TagTreeItemData(nextId++, all, false, false, true, 0, TagTreeItemData.emTagTreeItemType.Tag));

            // 子节点
            addChildTags(buildTagTree(hideDisabled), states);
        }

        /**
         * 当前列表是否包含了指定的标签ID
         *
         * @param states 状态字符串
         * @param tagId  标签ID
         */
        private boolean containsTag(String states, String tagId) {
            // Wrapping the id in commas keeps partial matches out; with states ",12,5," the id 1
            // does not match, but 12 does.
            String match = "," + tagId + ",";
            return states.contains(match);
        }

        /**
         * 添加分类的子节点
         **/
        private void addChildTags(Tag parent, String states) {
            for (Tag child : parent.getChilds()) {
                //根据设置过滤掉非活动的分类
                if (hideDisabled && child.getStatus() == Tag.TagStatus.Disable) {
                    continue;
                }
                // 跳过收件箱
                if (child.getTagId().equals(Tag.INBOX_TAG_ID)) {
                    continue;
                }
                // 跳过到期
                if (child.getTagId().equals(Tag.OUTTIME_TAG_ID)) {
                    continue;
                }
                if (child.getTagId().equals(Tag.ALL_TAG_ID)) {
                    continue;
                }
                // A row counts as expanded only if its tag id appears in the stored string; only
                // then are its children added right after it, depth-first.
                boolean isExpand = containsTag(states, child.getTagId());
                // hasChild receives the inverse of hideDisabled, so whether the row shows an
                // expand arrow follows the same disabled-tag rule as the filtering above.
                items.add(new TagTreeItemData(nextId++, child, isExpand, child.hasChild(!hideDisabled), child.getTagType() == Tag.TagType.General, 0, TagTreeItemData.emTagTreeItemType.Tag));
                if (isExpand) {
                    addChildTags(child, states);
                }
            }
        }

        /**
         * 构建树形结构
         **/
        private Tag buildTagTree(boolean hideStopTag) {
            // The root is a fresh holder with id "0"; only its children are used, so it never
            // becomes a row.
            Tag root = new Tag();
            root.setTagId("0");
            //从持久化数据源加载树形分类
            TagSys ts = new TagSys();
            // Counts are loaded before the copy starts because hasVisibleChild and copyTag both
            // depend on them.
            todoSums = ts.getTodoSums();
            buildTagTreeChildren(TagSys.getRootTag(), root, hideStopTag);
            return root;
        }

        /**
         * 复制分类
         **/
        private void buildTagTreeChildren(Tag parent, Tag node, boolean hideStopTag) {
            // The walk runs over the TagSys tree and writes copies under node, so changes to these
            // rows never touch the stored tags.
            for (Tag child : parent.getChilds()) {
                // 跳过禁止分类
                if (hideStopTag && child.getStatus() == Tag.TagStatus.Disable) {
                    continue;
                }
                // 跳过到期
                if (child.getTagId().equals(Tag.OUTTIME_TAG_ID)) {
                    continue;
                }
                // 跳过全部收集
                if (child.getTagId().equals(Tag.ALL_TAG_ID)) {
                    continue;
                }
                // 跳过自身及子节点都没有待办数的分类
                if (!hasVisibleChild(child, hideStopTag)) {
                    continue;
                }
                Tag copyChild = copyTag(child, getTodoSum(child.getTagId()));
                node.getChilds().add(copyChild);
                buildTagTreeChildren(child, copyChild, hideStopTag);
            }
        }

        /**
         * 判断分类自身或其子分类是否有待办数
         **/
        private boolean hasVisibleChild(Tag node, boolean hideStopTag) {
            if (getTodoSum(node.getTagId()) <= 0) {
                for (Tag child : node.getChilds()) {
                    // 过滤停用分类
                    if (child.getStatus() == Tag.TagStatus.Disable && hideStopTag) {
                        continue;
                    }
                    if (hasVisibleChild(child, hideStopTag)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * 是否对象分类下的子结点中有待办事项
         **/
        public boolean hasActiveChild(Tag tag) {
            // Runs on the copied tag held by a row, so only descendants that survived buildTagTree
            // are checked, and any descendant with a count above zero is enough.
            for (Tag child : tag.getChilds()) {
                if (getTodoSum(child.getTagId()) > 0) {
                    return true;
                }
                // 下属子结点
                if (hasActiveChild(child)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 复制分类
         **/
        private Tag copyTag(Tag tag, int todoSum) {
            Tag copyTag = new Tag();
            copyTag.setTagId(tag.getTagId());
            copyTag.setName(tag.getName(), false);
            copyTag.setExpression(tag.getExpression());
            copyTag.setTagType(tag.getTagType());
            copyTag.setParentId(tag.getParentId());
            copyTag.setSortNumber(tag.getSortNumber());
            copyTag.setStatus(tag.getStatus());
            copyTag.setFullName(tag.getFullName());
            copyTag.setTodoThingsSum(todoSum);
            return copyTag;
        }

        /**
         * 获得指定分类的待办数，没有记录时返回-1
         **/
        public int getTodoSum(String tagId) {
            // The -1 fallback lets callers treat a missing count and zero alike with checks such
            // as < 1 or <= 0.
            if (todoSums.containsKey(tagId)) {
                return todoSums.get(tagId);
            } else {
                return -1;
            }
        }

        /**
         * 设置常用收集项目的未办事件数
         */
        public void setOftenCollectSum(int sum) {
            // reload always adds the often-collect row first, so position 0 is that row after any
            // reload.
            TagTreeItemData item = getItem(0);
            if (item != null) {
                item.getTag().setTodoThingsSum(sum);
            }
        }

        //region TreeDataSource成员

        /**
         * 展开和收起项目
         **/
        @Override
        public void toggleExpand(TagTreeItemData item) {
            ConfigCenter config = new ConfigCenter();
            String states = config.getTagTreeStatus();
            // Removing ",id," and keeping one comma leaves the rest of the string delimited; for
            // example ",2,5," collapsing id 2 becomes ",5,".
            if (item.isExpanded()) {
                states = states.replace("," + item.getId() + ",", ",");
            } else {
                // Appending relies on the stored string already ending with a comma, as strings
                // from getExpandedIds do.
                states = states + item.getId() + ",";
            }
            // Written to config before reload because reload reads the expansion state back from
            // there instead of from the rows.
            config.setTagTreeStatus(states);
            //重新加载所有节点
            reload();
        }

        /**
         * 收起项目，移除其下属节点
         **/
        @Override
        public int collapseChildren(int position) {
            TagTreeItemData item = getItem(position);
            if (item != null && item.isExpanded()) {
                int count = 0;
                // Descendants follow their parent directly in the list; for example, with the item
                // at position 3 on level 1, level-2 rows at 4 and 5, and a level-1 row at 6, the
                // loop collects 4 and 5 and stops at 6.
                int size = size();
                int lev = item.getTag().getLevel();
                List<TagTreeItemData> children = new ArrayList<>();
                for (int i = position + 1; i < size; i++) {
                    TagTreeItemData tg = getItem(i);
                    // 等级大于当前等级的都列入被删除名单
                    if (tg == null || tg.getType() != TagTreeItemData.emTagTreeItemType.Tag || tg.getTag().getLevel() <= lev) {
                        break;
                    } else {
                        children.add(tg);
                        count++;
                    }
                }
                // Nothing changes, not even the expanded flag or the stored string, when the
                // expanded row has no rows under it.
                if (count > 0) {
                    items.removeAll(children);
                    item.setExpanded(false);
                    // 已展开项目移除
                    ConfigCenter config = new ConfigCenter();
                    String states = config.getTagTreeStatus();
                    states = states.replace("," + item.getId() + ",", ",");
                    config.setTagTreeStatus(states);
                }
                return count;
            }
            return 0;
        }

        /**
         * 原始项目的数量
         **/
        @Override
        public int size() {
            return items.size();
        }

        /**
         * 根据位置获得原始项目
         */
        @Override
        public TagTreeItemData getItem(int position) {
            // Out-of-range positions throw instead of returning null, so the null checks in
            // callers are never reached through this method.
            if (position < 0 || position >= size()) {
                throw new IndexOutOfBoundsException("index = " + position);
            }
            return items.get(position);
        }

        /**
         * 切换项目的顺序
         **/
        @Override
        public void moveItem(int fromPosition, int toPosition) {
            if (fromPosition == toPosition) {
                return;
            }
            // toPosition is applied after the removal, so moving 1 to 3 in [a,b,c,d] gives
            // [a,c,d,b]; only the in-memory rows change.
            TagTreeItemData item = items.remove(fromPosition);
            items.add(toPosition, item);

        }

        /**
         * 获得展开的节点ID字符串
         **/
        @Override
        public String getExpandedIds() {
            // The result starts and ends with a comma, for example ",0,4," or just "," when
            // nothing is expanded, so containsTag can match ",id,".
            StringBuilder states = new StringBuilder(",");
            for (TagTreeItemData item : items) {
                if (item.isExpanded()) {
                    states.append(item.getId()).append(",");
                }
            }
            return states.toString();
        }

        /**
         * 是否显示非活跃分类
         */
        @Override
        public boolean isShowDisabled() {
            // Reflects the config value read at the last reload, not any later change to it.
            return !hideDisabled;
        }
        //endregion
    }

    /**
     * 打开物体列表的委托
     **/
    public interface ThingListListener {
        void onThingListOpen(ThingListParam param);
    }

    /**
     * 保存分类树状态
     **/
    public void saveTagState() {
        // Same write as onPause; public so it can be called from outside this class, and
        // reloadTree uses it before rebuilding.
        new ConfigCenter().setTagTreeStatus(treeData.getExpandedIds());
    }

    //region 同步

    /**
     * 定时执行一次刷新
     **/
    private void scheduleReload() {
        // Each call makes its own one-shot Timer, so several events within a second cause several
        // reloads, each about one second after its event.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the timer's background thread once this single
                // run is done.
                timer.cancel();
                // Timer tasks run on the timer's own thread, which normally has no Looper, so the
                // reload is usually posted to the UI thread and is skipped if the fragment is no
                // longer attached to an activity.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    reloadTree();
                } else if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadTree();
                        }
                    });
                }
            }
        }, 1000);
    }

    //endregion

    //region 同步状态委托

    /**
     * 同步状态委托
     **/
    @Override
    public void onSyncStatusChanged(Sync.SyncStatus status) {
        // Only a successful sync reloads the tree; every other sync status is ignored.
        switch (status) {
            case succeed:
                //任意对象发生变化，直接按时刷新
                scheduleReload();
                break;
            default:
                break;
        }
    }
    //endregion

    //region 标签状态委托

    /**
     * 标签委托
     **/
    @Override
    public void onTagChanged(TagSys.TagChangeEvent e) {
        // Every listed tag change can add, remove, rename or reorder rows, so each one schedules a
        // full delayed reload.
        switch (e.type) {
            case add:
            case del:
            case edit:
            case marge:
            case sort:
                //任意对象发生变化，直接按时刷新
                scheduleReload();
                break;
            default:
                break;
        }
    }

    //endregion

    //region 物体状态委托

    /**
     * 物体关联标签发生变化的委托
     **/
    @Override
    public void onThingChanged(ThingSys.ThingChangeEvent e) {
        switch (e.type) {
            case add:
            case edit:
            case toRecycle:
            case setCompleted:
            case restoreRecycle:
            case setLev:
            case setCollect:
                //任意对象发生变化，会影响到常用收集的未办项数目，直接刷新常用收集未办事件数
                new OftenCollect().refresh();
                //并定时刷新树状态
                scheduleReload();
                break;
            default:
                break;
        }
    }

    @Override
    public void onOftenCollectChanged() {
        // Updates only the virtual row at position 0 in place instead of rebuilding, so expansion
        // and scroll position stay as they are.
        treeData.setOftenCollectSum(OftenCollect.getThings().size());
        adapter.notifyItemChanged(0);
    }
    //endregion
}
