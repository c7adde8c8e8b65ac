/*
 * Shows the review drawer's tag tree: an inner data source flattens the user's tag hierarchy plus
 * four fixed time-based groups into one list, which TagTreeAdapter draws in a RecyclerView. Row
 * clicks go through handleItemClick or handleExpandClick, which either toggle expansion or pass
 * the tag to the host activity through OnTagSelectedListener. Which rows are expanded is shared
 * state kept in ConfigCenter as a comma-wrapped id string: reload reads it, while toggleExpand,
 * collapseChildren, saveState and onPause write it. A successful sync and tag add, delete or edit
 * events trigger refreshAll, which saves expansion before rebuilding the list.
 */
package com.dranozo.android.phone.review;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.tag.TagTreeAdapter;
import com.dranozo.android.phone.tag.TagTreeDataSource;
import com.dranozo.android.phone.tag.TagTreeHelper;
import com.dranozo.android.phone.tag.TagTreeItemData;
import com.dranozo.android.phone.thinglist.RecyclerViewNoBugLinearLayoutManager;
import com.dranozo.entity.Tag;
import com.dranozo.sys.TagSys;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 展示回顾窗口的Tag树
 */

public class ReviewDrawerMenuTagsFragment extends Fragment implements Sync.SyncListener, TagSys.TagChangeListener {
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Kept as the generic adapter type because it is only used for notifyDataSetChanged after the
     * data source changes.
     */
    private RecyclerView.Adapter adapter;
    private TagTreeDataSource dataSource;
    /**
     * Its first menu item is the show-disabled-tags toggle that initMenu and toggleDisStopTag read
     * by position.
     */
    private PopupMenu popupMenu;

    /**
     * The host activity, set in onAttach and cleared in onDestroyView, so openTag does nothing
     * once the view is gone.
     */
    private OnTagSelectedListener tagSelectedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.tree_comm_fragment, container, false);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);

        dataSource = new ReviewTagTreeDataSource();
        TagTreeAdapter tagTreeAdapter = new TagTreeAdapter(getContext(), dataSource, false, false,true);
        // Expand and item clicks go to this fragment's handlers; move and long-click callbacks are
        // left empty, so the data source is never reordered from here.
        tagTreeAdapter.setListener(new TagTreeAdapter.TagTreeListener() {
            @Override
            public void onChildExpandClick(TagTreeItemData item, int position) {
                ReviewDrawerMenuTagsFragment.this.handleExpandClick(item, position);
            }

            @Override
            public void onItemMoved(int from, int to) {
            }

            @Override
            public void onItemClick(TagTreeItemData item, int position) {
                ReviewDrawerMenuTagsFragment.this.handleItemClick(item, position);
            }

            @Override
            public void onItemLongClick(TagTreeItemData item, int position) {
            }
        });
        adapter = tagTreeAdapter;
        recyclerView.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        // Must come after the adapter is set, because refreshTree calls
        // adapter.notifyDataSetChanged; initMenu needs rootView for btnTool.
        refreshTree();
        initMenu();

        // Registered here and removed in onDestroyView, so sync and tag callbacks only arrive
        // while the view exists.
        Sync.addListener(this);
        TagSys.addListener(this);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time rather than on the
        // first tag click.
        if (context instanceof OnTagSelectedListener){
            tagSelectedListener = (OnTagSelectedListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnReviewDrawerMenuTagsSelectedListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persisting here means the next reload, even in a new fragment instance, reopens the same
        // rows.
        ConfigCenter configCenter = new ConfigCenter();
        configCenter.setReviewTagExpandIds(dataSource.getExpandedIds());
    }

    public interface OnTagSelectedListener{
        void onTagSelected(Tag tag);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Sync.removeListener(this);
        TagSys.removeListener(this);

        tagSelectedListener = null;
        rootView = null;

        // Detaching the adapter releases the list; nulling recyclerView also stops any retry that
        // refreshTree has already posted.
        if (recyclerView != null){
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        adapter = null;
    }

    /**
     * Unlike handleItemClick, a plain Tag row opens here even if it has children; only Dir tags
     * expand.
     */
    private void handleExpandClick(TagTreeItemData item, int position){
        // Types without a case are ignored.
        switch (item.getType()){
            case TagGroupAir:
                toggleExpand(item);
                break;
            case Tag:
                if (item.getTag().getTagType() == Tag.TagType.Dir){
                    // 目录模式下，是展开点击
                    toggleExpand(item);
                } else {
                    // 打开Tag
                    openTag(item);
                }
                break;
            case SearchComm:
                // 特殊Tag，直接打开
                openTag(item);
                break;
            case SearchCommAir:
                // 特殊Tag，可以展开
                toggleExpand(item);
                break;
        }
    }

    /**
     * A Tag row expands if it is a Dir or has children, counting disabled children only when they
     * are shown; otherwise it opens. A row with a null tag does nothing.
     */
    private void handleItemClick(TagTreeItemData item, int position){
        switch (item.getType()){
            case TagGroupAir:
                toggleExpand(item);
                break;
            case Tag:
                Tag tag = item.getTag();
                if (tag != null){
                    ConfigCenter configCenter = new ConfigCenter();
                    if (tag.getTagType() == Tag.TagType.Dir || tag.hasChild(configCenter.isShowDisabledTags())){
                        // 目录模式下，或者有子节点，是展开点击
                        toggleExpand(item);
                    } else {
                        // 打开Tag
                        openTag(item);
                    }
                }
                break;
            case SearchComm:
                // 特殊Tag，直接打开
                openTag(item);
                break;
            case SearchCommAir:
                // 特殊Tag，可以展开
                toggleExpand(item);
                break;
        }
    }

    /**
     * The data source rebuilds the whole list on toggle, so only a full dataset notification is
     * correct.
     */
    private void toggleExpand(TagTreeItemData item){
        dataSource.toggleExpand(item);
        adapter.notifyDataSetChanged();
    }

    private void openTag(TagTreeItemData item){
        if(tagSelectedListener != null){
            tagSelectedListener.onTagSelected(item.getTag());
        }
    }

    /**
     * Notifying the adapter while the RecyclerView is laying out is not allowed, so the call
     * retries every 300 ms until layout ends; the null check ends the retries after onDestroyView.
     */
    private void refreshTree(){
        if (recyclerView.isComputingLayout()){
            //稍后再来
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView != null){
                        refreshTree();
                    }
                }
            }, 300);
            return;
        }

        //只有在activity正常启动完毕后，才开始刷新
        if (!this.isAdded()){
            return;
        }

        dataSource.reload();
        adapter.notifyDataSetChanged();
    }

    /**
     * Order matters: reload clears the rows, so the expanded ids must be read out of them and
     * saved before refreshTree runs.
     */
    private void refreshAll(){
        saveState();
        refreshTree();
    }

    /**
     * 保存当前树节点的状态，以恢复展开节点设置
     */
    public void saveState(){
        ConfigCenter configCenter = new ConfigCenter();
        configCenter.setReviewTagExpandIds(dataSource.getExpandedIds());
    }

    /**
     * Holds the rows as a flat list in display order, with each row's children placed right after
     * it. Expansion is stored as a string such as ",a,b,", with commas on both sides so ids are
     * matched whole.
     */
    private class ReviewTagTreeDataSource implements TagTreeDataSource{
        private List<TagTreeItemData> items;
        /**
         * Reset to 0 on each reload, so rows get sequential numbers in the order they are added.
         */
        private long nextIndex = 0;   //当前最新一个Item的index
        //是否要隐藏被禁用的Tag
        private boolean hideDisabled = true;

        public ReviewTagTreeDataSource(){
            items = new LinkedList<>();
        }

        /**
         * Rebuilds rows in a fixed order: the "my tags" group with its tag subtree, then the
         * in-time, finish, create-time and modify-time groups. The group rows are always present.
         */
        @Override
        public void reload() {
            items.clear();
            nextIndex = 0;

            ConfigCenter configCenter = new ConfigCenter();
            hideDisabled = !configCenter.isShowDisabledTags();  //取反

            //当前展开的条件
            String expandStr = configCenter.getReviewTagExpandIds();

            // A synthetic group row with id "myTag"; its children come from TagSys's root tag, not
            // from this tag.
            Tag tag = new Tag();
            tag.setTagId("myTag");
            tag.setName(getString(R.string.myTag), false);
            boolean isExpand = containsTag(expandStr, tag.getTagId());
            items.add(new TagTreeItemData(nextIndex++, tag, isExpand, true, true, 1, TagTreeItemData.emTagTreeItemType.SearchCommAir));
            if (isExpand){
                addChildTags(TagSys.getRootTag(), expandStr);
            }
            addForInTime(expandStr);
            addForFinish(expandStr);
            addForCreateTime(expandStr);
            addForModifyTime(expandStr);
        }

        /**
         * 当前展开的值是否包含指定的tag
         */
        private boolean containsTag(String tagStr, String tagId){
            // Example: with ",a,bc,", id "bc" matches but "b" does not, because the commas must
            // surround the id.
            return tagStr.contains("," + tagId + ",");
        }
        
        /**
         * Recursive, depth-first, so rows end up in pre-order. It skips the inbox and out-of-time
         * tags and, while hideDisabled is set, disabled tags; a skipped tag's children are skipped
         * too. It descends only into expanded tags.
         */
        private void addChildTags(Tag parentTag, String expandStr){
            for (Tag tag : parentTag.getChilds()){
                if ((hideDisabled && tag.getStatus() == Tag.TagStatus.Disable) || tag.getTagId().equals(Tag.INBOX_TAG_ID) || tag.getTagId().equals(Tag.OUTTIME_TAG_ID)){
                    continue;
                }

                boolean isExpand = containsTag(expandStr, tag.getTagId());
                // hasChild(!hideDisabled) counts disabled children only when they are visible, so
                // a tag whose children are all hidden shows no expander.
                items.add(new TagTreeItemData(nextIndex++, tag,isExpand, tag.hasChild(!hideDisabled), tag.getTagType() != Tag.TagType.Dir, 0, TagTreeItemData.emTagTreeItemType.Tag));
                if (isExpand){
                    addChildTags(tag, expandStr);
                }
            }
        }

        /**
         * Same pattern as the other time groups: the level-1 group row is always added, and only
         * when it is expanded are its children from TagTreeHelper added as level-2 SearchComm rows
         * that cannot expand.
         */
        private void addForInTime(String expandStr){
            Tag tag = new Tag();
            tag.setTagId("forInTime");
            tag.setName(getString(R.string.forInTime), false);
            boolean isExpand = containsTag(expandStr, tag.getTagId());
            items.add(new TagTreeItemData(nextIndex++, tag, isExpand, true, true, 1, TagTreeItemData.emTagTreeItemType.SearchCommAir));
            if (isExpand){
                Tag timeTag = new TagTreeHelper().getForInTimeTag(getContext());
                for (Tag childTag:timeTag.getChilds()){
                    items.add(new TagTreeItemData(nextIndex++, childTag, false, false, true, 2, TagTreeItemData.emTagTreeItemType.SearchComm));
                }
            }
        }

        /**
         * Create-time group, built like addForInTime.
         */
        private void addForCreateTime(String expandStr){
            Tag tag = new Tag();
            tag.setTagId("forCreateTime");
            tag.setName(getString(R.string.forCreateTime), false);
            boolean isExpand = containsTag(expandStr, tag.getTagId());
            items.add(new TagTreeItemData(nextIndex++, tag, isExpand, true, true, 1, TagTreeItemData.emTagTreeItemType.SearchCommAir));
            if (isExpand){
                Tag timeTag = new TagTreeHelper().getForCreateTimeTag(getContext());
                for (Tag childTag:timeTag.getChilds()){
                    items.add(new TagTreeItemData(nextIndex++, childTag, false, false, true, 2, TagTreeItemData.emTagTreeItemType.SearchComm));
                }
            }
        }

        /**
         * Finish group, built like addForInTime.
         */
        private void addForFinish(String expandStr){
            Tag tag = new Tag();
            tag.setTagId("forFinish");
            tag.setName(getString(R.string.forFinish), false);
            boolean isExpand = containsTag(expandStr, tag.getTagId());
            items.add(new TagTreeItemData(nextIndex++, tag, isExpand, true, true, 1, TagTreeItemData.emTagTreeItemType.SearchCommAir));
            if (isExpand){
                Tag timeTag = new TagTreeHelper().getForFinishTag(getContext());
                for (Tag childTag:timeTag.getChilds()){
                    items.add(new TagTreeItemData(nextIndex++, childTag, false, false, true, 2, TagTreeItemData.emTagTreeItemType.SearchComm));
                }
            }
        }

        /**
         * Modify-time group, built like addForInTime.
         */
        private void addForModifyTime(String expandStr){
            Tag tag = new Tag();
            tag.setTagId("forModifyTime");
            tag.setName(getString(R.string.forModifyTime), false);
            boolean isExpand = containsTag(expandStr, tag.getTagId());
            items.add(new TagTreeItemData(nextIndex++, tag, isExpand, true, true, 1, TagTreeItemData.emTagTreeItemType.SearchCommAir));
            if (isExpand){
                Tag timeTag = new TagTreeHelper().getForModifyTimeTag(getContext());
                for (Tag childTag:timeTag.getChilds()){
                    items.add(new TagTreeItemData(nextIndex++, childTag, false, false, true, 2, TagTreeItemData.emTagTreeItemType.SearchComm));
                }
            }
        }

        @Override
        public void toggleExpand(TagTreeItemData item){
            //获取展开的值
            ConfigCenter configCenter = new ConfigCenter();
            String expandStr = configCenter.getReviewTagExpandIds();
            String expandVal = item.getId();
            if (item.isExpanded()){
                expandStr = expandStr.replace("," + expandVal + ",", ",");
            } else {
                expandStr = expandStr + expandVal + ",";
            }

            configCenter.setReviewTagExpandIds(expandStr);

            reload();
        }

        @Override
        public int collapseChildren(int parentPosition) {
            TagTreeItemData item = getItem(parentPosition);
            if (item != null && item.isExpanded()){
                int childCount = 0; //包括孙子辈
                int total = size();
                int parentLevel = item.getTag().getLevel();
                List<TagTreeItemData> children = new ArrayList<>();
                //判断后面的节点，只有层级比自己大的，全撤销掉
                for (int m = parentPosition + 1; m < total; m ++){
                    TagTreeItemData next = getItem(m);
                    if (next != null && next.getType() == TagTreeItemData.emTagTreeItemType.Tag && next.getTag().getLevel() > parentLevel){
                        children.add(next);
                        childCount ++;
                    } else {
                        // Time-group children are SearchComm rows, so under a group the loop stops
                        // at once and nothing is collapsed.
                        break;
                    }
                }

                if (childCount > 0){
                    items.removeAll(children);
                    item.setExpanded(false);
                    ConfigCenter configCenter = new ConfigCenter();
                    String expandStr = configCenter.getReviewTagExpandIds();
                    String expandVal = item.getId();
                    // Only the parent's id is removed from the string, so ids of expanded
                    // descendants stay stored and reopen when the parent is next expanded.
                    expandStr = expandStr.replace("," + expandVal + ",", ",");
                    configCenter.setReviewTagExpandIds(expandStr);
                }
                return childCount;
            }
            return 0;
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public TagTreeItemData getItem(int position) {
            // Rejects bad positions with an explicit exception, so callers such as
            // collapseChildren must stay within size().
            if (position < 0 || position >= size()){
                throw new IndexOutOfBoundsException("index = " + position);
            }
            return items.get(position);
        }

        @Override
        public void moveItem(int fromPosition, int toPosition) {
            if (fromPosition == toPosition){
                return;
            }

            // toPosition refers to the list after the item has been removed.
            TagTreeItemData item = items.remove(fromPosition);
            items.add(toPosition, item);
        }

        @Override
        public String getExpandedIds() {
            // The output always starts with a comma, even when nothing is expanded (","), so it
            // keeps the format containsTag and toggleExpand expect.
            StringBuilder idsBuilder = new StringBuilder(",");
            for (TagTreeItemData item : items){
                if (item.isExpanded()) {
                    idsBuilder.append(item.getId() + ",");
                }
            }
            return idsBuilder.toString();
        }

        @Override
        public boolean isShowDisabled() {
            return !hideDisabled;
        }
    }

    /**
     * Anchors the popup to btnTool and sets its toggle's check from the saved setting; returning
     * false from the click handler leaves the event unconsumed.
     */
    private void initMenu(){
        View tool = rootView.findViewById(R.id.btnTool);
        popupMenu = new PopupMenu(getContext(), tool);
        tool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.review_tree_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.menu_disStopTag:
                        toggleDisStopTag();
                        break;
                }
                return false;
            }
        });
        // The toggle is found by position 0, so menu_disStopTag must stay the first item in
        // review_tree_menu.
        popupMenu.getMenu().getItem(0).setChecked(new ConfigCenter().isShowDisabledTags());
    }

    /**
     * Flips the check mark, saves it as the new show-disabled setting, and rebuilds; reload then
     * sets hideDisabled from that setting.
     */
    private void toggleDisStopTag(){
        MenuItem disStopTagMenu = popupMenu.getMenu().getItem(0);
        boolean isChecked = disStopTagMenu.isChecked();
        disStopTagMenu.setChecked(!isChecked);

        ConfigCenter configCenter = new ConfigCenter();
        configCenter.setShowDisabledTags(!isChecked);
        refreshTree();
    }

    //region Sync监听
    @Override
    public void onSyncStatusChanged(Sync.SyncStatus syncStatus) {
        // Only a successful sync reloads; other states leave the tree as it is.
        switch (syncStatus){
            case succeed:
                //同步成功后，重新读取数据
                refreshAll();
                break;
        }
    }
    //endregion

    //region Tag数据变更监听
    @Override
    public void onTagChanged(TagSys.TagChangeEvent tagChangeEvent) {
        // Add, delete and edit all rebuild the tree; other event types are ignored.
        switch (tagChangeEvent.type){
            case add:
            case del:
            case edit:
                //增删修改Tag后，重新读取数据
                refreshAll();
                break;
        }
    }
    //endregion
}
