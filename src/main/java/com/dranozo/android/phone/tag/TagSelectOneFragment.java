/*
 * Shows the tag tree as a flat, indented list in a dialog or embedded panel and reports the one
 * tag the user picks to a listener before closing. The inner TagSelectList builds the rows from
 * TagSys's root tag, filtering by SelectRange and by the show-disabled setting, and descends only
 * into tags whose ids appear in the comma-delimited expanded string kept in ConfigCenter. Row
 * clicks either finish with a tag or toggle expansion, which rewrites that string and rebuilds
 * every row. The expanded state is written back on pause and on saving state. An add button opens
 * TagEditActivity, and the tag it returns goes to the same listener; a popup menu toggles whether
 * disabled tags are shown.
 */
package com.dranozo.android.phone.tag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.thinglist.RecyclerViewNoBugLinearLayoutManager;
import com.dranozo.entity.Tag;
import com.dranozo.sys.TagSys;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 一个标签选择器，用于特定面板选择一个标签。
 */
public class TagSelectOneFragment extends DialogFragment implements View.OnClickListener {

    //region attribute&def
    //标签范围
    public enum SelectRange {
        /**
         * Only All and AllNoSys make directory rows selectable; only All and AllNoDir show
         * AllThings, OutTimeTodo and Inbox rows; General hides InTime rows, and General and
         * GeneralInTime hide Prority and every unlisted type.
         */
        All,        //所有标签，包括目录和系统标签
        AllNoSys,   //所有标签（除去系统标签），包括目录
        AllNoDir,   //所有标签，包括系统标签，目录不可选
        General,    //仅普通标签
        GeneralInTime,//普通标签和时间标签
    }

    //选择监听器
    public interface OnTagSelectListener{
        /**
         * Receives the chosen tag, whether it came from a list row, from the tag the add editor
         * returns, or from the null row, a Tag with id "0".
         */
        void onTagSelected(Tag tag);
    }

    //标签选择
    private OnTagSelectListener listener;

    //是否要选择NULL
    private boolean includeNull = true;

    //是否包含【全部】
    private boolean includeAll = false;

    //是否在Fragment下使用
    private boolean inFragment = false;

    //本控制是否需要增加标签功能
    private boolean canAdd = true;

    //标签范围
    private SelectRange selectRange = SelectRange.All;

    private View rootView;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    /**
     * Created in onCreateView and not cleared in onDestroyView, unlike the view fields; onPause
     * and onSaveInstanceState read its expanded ids.
     */
    private TagTreeDataSource tagSource;
    //endregion

    //region Static Function
    public static TagSelectOneFragment newInstance(OnTagSelectListener listener,
                                                   boolean includeNull,
                                                   boolean includeAll,
                                                   SelectRange selectRange,
                                                   boolean inFragment,
                                                   boolean canAdd) {
        // Options go straight into fields, not into arguments; onCreate restores all of them
        // except the listener, which after recreation stays null until setListener is called.
        TagSelectOneFragment frag = new TagSelectOneFragment();
        frag.listener = listener;
        frag.includeNull = includeNull;
        frag.includeAll = includeAll;
        frag.selectRange = selectRange;
        frag.inFragment = inFragment;
        frag.canAdd = canAdd;
        return frag;
    }
    //endregion

    //region Lifecycle Function
    //旋转屏幕时利用SavedInstance进行数据恢复
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys match those written in onSaveInstanceState; selectRange is stored by name, so
        // valueOf returns the same constant.
        if (savedInstanceState != null) {
            includeNull = savedInstanceState.getBoolean("includeNull");
            includeAll = savedInstanceState.getBoolean("includeAll");
            inFragment = savedInstanceState.getBoolean("inFragment");
            canAdd = savedInstanceState.getBoolean("canAdd");
            selectRange = SelectRange.valueOf(savedInstanceState.getString("selectRange"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a shown dialog has a window title to remove; getDialog returns null when the
        // fragment is embedded, hence the check.
        if(!inFragment){
            Dialog dialog = getDialog();
            if(dialog != null)
              dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        //作为Fragment时不显示标题

        rootView = inflater.inflate(R.layout.tag_select_one_fragment,container,false);
        if(inFragment){
            rootView.findViewById(R.id.title).setVisibility(View.GONE);
        }
        if(!canAdd){
            rootView.findViewById(R.id.ly_add).setVisibility(View.GONE);
        }

        // Needs rootView already inflated, because it looks up the tool button inside it.
        initToolMenu();

        rootView.findViewById(R.id.btn_add).setOnClickListener(this);
        rootView.findViewById(R.id.pvBack).setOnClickListener(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(getContext()));

        // The data source must exist before the adapter, which is built on top of it.
        tagSource = new TagSelectList();

        TagTreeAdapter tagTreeAdapter = new TagTreeAdapter(getContext(),tagSource,false,false,false);
        tagTreeAdapter.setListener(new TagTreeAdapter.TagTreeListener() {
            @Override
            public void onItemClick(TagTreeItemData item, int position) {
                // A row tap selects or toggles through onTagItemClick, the expand control goes to
                // onTagItemAction, and long clicks and moves are ignored.
                onTagItemClick(item,position);
            }

            @Override
            public void onChildExpandClick(TagTreeItemData item, int position) {
                onTagItemAction(item,position);
            }

            @Override
            public void onItemLongClick(TagTreeItemData item, int position) {

            }

            @Override
            public void onItemMoved(int fromPosition, int toPosition) {

            }
        });
        adapter = tagTreeAdapter;
        recyclerView.setAdapter(adapter);

        // Runs only after recyclerView and adapter are set, since refreshTagList uses both.
        refreshTagList();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys that onCreate reads back.
        outState.putBoolean("includeNull",includeNull);
        outState.putBoolean("includeAll",includeAll);
        outState.putBoolean("inFragment",inFragment);
        outState.putBoolean("canAdd",canAdd);
        outState.putString("selectRange",selectRange.name());

        //保存展开状态
        ConfigCenter.setTagTreeStatus(tagSource.getExpandedIds());
    }

    @Override
    public void onPause() {
        // Saving here as well keeps the expanded state when the dialog is closed without a state
        // save.
        super.onPause();

        //保存展开状态
        ConfigCenter.setTagTreeStatus(tagSource.getExpandedIds());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the listener, view and adapter references once the view is gone; tagSource and
        // toolMenu are left as they are.
        listener = null;
        rootView = null;
        if(recyclerView != null){
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        adapter = null;
    }
    //endregion

    //region OnClick
    @Override
    public void onClick(View v) {
        // btn_add opens the tag editor and pvBack closes without selecting.
        switch (v.getId()){
            case R.id.btn_add: openAddTagEditor(); break;
            case R.id.pvBack: dismiss(); break;
        }
    }
    //endregion

    //region Tag Data Source
    private class TagSelectList implements TagTreeDataSource{

        //是否跳过已停用的标签
        private boolean skipDisabled = true;
        /**
         * Visible rows in display order: the optional null row, then tags depth-first, with each
         * expanded tag's children directly after it.
         */
        private List<TagTreeItemData> items;
        /**
         * Row ids restart at 0 on every reload, so they are only unique within one build.
         */
        private long nextItemId = 0;

        public TagSelectList(){
            items = new LinkedList<>();
        }

        @Override
        public void reload() {
            // Each reload rebuilds from nothing, so rows always reflect the current tags and
            // stored expanded state.
            items.clear();
            nextItemId = 0;

            if(includeNull)
            {
                // The null row uses tag id "0" and the str_null label, is selectable, and is
                // neither expanded nor marked as having children.
                Tag nulltag = new Tag();
                nulltag.setTagId("0");
                nulltag.setFullName(getString(R.string.str_null));
                nulltag.setName(nulltag.getFullName(), false);
                nulltag.setTagType(Tag.TagType.General);
                items.add(new TagTreeItemData(nextItemId++, nulltag, false, false,true,0
                        , TagTreeItemData.emTagTreeItemType.Tag));
            }

            // Re-read on each reload, so a change from the tool menu takes effect on the next
            // refresh.
            skipDisabled = !ConfigCenter.isShowDisabledTags();
            // Expanded ids are kept as a comma-delimited string with a leading and a trailing
            // comma, such as ",12,30,".
            String expanded = ConfigCenter.getTagTreeStatus();
            appendChildItems(TagSys.getRootTag(),expanded);
        }

        private boolean containsId(String expanded, String tagId) {
            // The surrounding commas prevent partial matches: with expanded ",13," and tagId "3"
            // the search is for ",3,", which is not found.
            return expanded.contains("," + tagId + ",");
        }

        /**
         * Appends the displayed children of tag in order and recurses only into those that are
         * expanded, so a collapsed subtree adds no rows; a null tag adds nothing.
         */
        private void appendChildItems(Tag tag, String expanded){
            if(tag != null){
                List<Tag> childs = tag.getChilds();
                // noSysTag is true exactly for All and AllNoDir, the ranges in which the
                // AllThings, OutTimeTodo and Inbox rows are shown.
                boolean noSysTag = selectRange == SelectRange.All || selectRange == SelectRange.AllNoDir;
                for(Tag childTag : childs){
                    // A skipped tag is never recursed into, so its whole subtree disappears with
                    // it.
                    if(skipDisabled && childTag.getStatus() == Tag.TagStatus.Disable)
                        continue;

                    boolean displayTag = false;
                    boolean canSelected = true;
                    switch (childTag.getTagType()){
                        case AllThings:
                        case OutTimeTodo:
                        case Inbox: displayTag = noSysTag; break;
                        case Dir: {
                            // A directory that cannot be selected is still shown when it has
                            // children, so it can be opened to reach them.
                            canSelected = selectRange == SelectRange.All
                                    || selectRange == SelectRange.AllNoSys;
                            displayTag = canSelected
                                    || childTag.hasChild(!skipDisabled); //如果所有子标签都被禁用，那么不显示此目录
                        } break;
                        case General: displayTag = true; break;
                        case InTime:{
                            displayTag = selectRange != SelectRange.General;
                        } break;
                        case Prority:
                        {
                            displayTag = selectRange != SelectRange.General
                                    && selectRange != SelectRange.GeneralInTime;
                        }break;
                        default:{
                            //非普通的日期也不应该选择
                            displayTag = selectRange != SelectRange.General
                                && selectRange != SelectRange.GeneralInTime;
                        }
                    }

                    if(displayTag){
                        // Matching uses the tag id from the tag itself, while toggleExpand and
                        // getExpandedIds write the row item's id.
                        boolean isExpanded = containsId(expanded, childTag.getTagId());
                        items.add(new TagTreeItemData(nextItemId++,childTag,isExpanded,
                                childTag.hasChild(!skipDisabled),canSelected,0,
                                TagTreeItemData.emTagTreeItemType.Tag));

                        if(isExpanded){
                            appendChildItems(childTag,expanded);
                        }
                    }

                }
            }
        }

        @Override
        public void toggleExpand(TagTreeItemData item) {
            // Starts from the stored string, not the current rows: collapsing turns ",5,9," into
            // ",9," for id 5, and expanding 7 turns ",9," into ",9,7,"; reload then rebuilds every
            // row, so the caller must refresh the whole adapter.
            String expanded = ConfigCenter.getTagTreeStatus();
            //需要删除展开的Id
            if(item.isExpanded()){
                expanded = expanded.replace("," + item.getId() + ",", ",");
            }else{
                expanded += item.getId() + ",";
            }
            ConfigCenter.setTagTreeStatus(expanded);
            reload();
        }

        @Override
        public int collapseChildren(int parentPosition) {
            // An out-of-range parentPosition throws from getItem rather than yielding null.
            TagTreeItemData parent = getItem(parentPosition);
            int result = 0;
            if(parent != null && parent.isExpanded()){
                // Descendants follow their parent contiguously, so the scan stops at the first row
                // whose level is not deeper than the parent's: a level-1 parent at position 2 with
                // level-2 rows at 3 and 4 and a level-1 row at 5 removes two rows and returns 2.
                int itemCount = size();
                int parentLevel = parent.getTag().getLevel();
                List<TagTreeItemData> deletedItems = new ArrayList<>();
                for(int i = parentPosition + 1; i < itemCount; i++){
                    TagTreeItemData item = getItem(i);
                    if(item != null && item.getType() == TagTreeItemData.emTagTreeItemType.Tag
                            && item.getTag().getLevel() > parentLevel){
                        result++;
                        deletedItems.add(item);
                    }else
                        break;
                }

                // Returns 0 and changes nothing when the parent is collapsed or has no deeper rows
                // after it.
                if(result > 0){
                    items.removeAll(deletedItems);
                    parent.setExpanded(false);
                    // Removes the parent's id from the stored string the same way toggleExpand
                    // does on collapse.
                    ConfigCenter.setTagTreeStatus(ConfigCenter.getTagTreeStatus().replace("," + parent.getId() + ",",","));
                }
            }

            return result;
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public TagTreeItemData getItem(int index) {
            if(index < 0 || index >= size())
                throw new IndexOutOfBoundsException("index = " + index);
            return items.get(index);
        }

        @Override
        public void moveItem(int fromPosition, int toPosition) {
            if (fromPosition != toPosition) {
                // toPosition refers to the list after the removal.
                TagTreeItemData tmpItem = items.remove(fromPosition);
                items.add(toPosition, tmpItem);
            }
        }

        @Override
        public String getExpandedIds() {
            // Builds ",a,b," from the current rows only, or "," when nothing is expanded; ids of
            // expanded tags hidden under a collapsed parent have no row and are dropped when this
            // is saved.
            StringBuilder builder = new StringBuilder(",");
            for(TagTreeItemData item : items){
                if(item.isExpanded()){
                    builder.append(item.getId() + ",");
                }
            }
            return builder.toString();
        }

        @Override
        public boolean isShowDisabled() {
            return !skipDisabled;
        }
    }

    private void onTagItemClick(TagTreeItemData item,int position){
        // Only Tag-type rows react; a directory is picked when the range allows directories and
        // otherwise opens or closes.
        switch (item.getType()){
            case Tag:{
                switch (item.getTag().getTagType()){
                    case Dir:
                    {
                        if(selectRange == SelectRange.All || selectRange == SelectRange.AllNoSys)
                            finishWithTag(item.getTag());
                        else
                            toggleTagChildren(item);
                    }break;
                    default:{
                        finishWithTag(item.getTag());
                    }
                }
            }break;
        }
    }

    private void onTagItemAction(TagTreeItemData item, int position){
        switch (item.getType()){
            case Tag:{
                Tag tag = item.getTag();
                if(tag != null){
                    // Directories and tags with children toggle open; leaf tags are picked
                    // directly.
                    if(tag.getTagType() == Tag.TagType.Dir || tag.hasChild(ConfigCenter.isShowDisabledTags())){
                        toggleTagChildren(item);
                    }else{
                        finishWithTag(tag);
                    }
                }
            }break;
        }
    }

    //完成标签选择操作
    private void finishWithTag(Tag tag){
        // Directories are rejected here too unless the range allows them, and then the dialog
        // stays open; otherwise it closes even when no listener is set.
        boolean canCallListener = selectRange == SelectRange.All
                || selectRange == SelectRange.AllNoSys
                || tag.getTagType() != Tag.TagType.Dir;
        if(canCallListener){
            if(listener != null)
                listener.onTagSelected(tag);
            dismiss();
        }
    }

    private void toggleTagChildren(TagTreeItemData item){
        tagSource.toggleExpand(item);
        // toggleExpand rebuilds every row, so the whole list is redrawn.
        adapter.notifyDataSetChanged();
    }
    //endregion


    //刷新标签列表
    private void refreshTagList(){
        // While the RecyclerView is mid-layout the refresh retries every 300 ms until it can
        // reload and redraw.
        if(recyclerView.isComputingLayout()) //避免由于滑动未停止造成应用崩溃
        {
            //继续等待
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    refreshTagList();
                }
            },300);
        }
        else
        {
            tagSource.reload();
            adapter.notifyDataSetChanged();
        }
    }

    //region 新增标签功能
    private void openAddTagEditor(){
        // Opens the editor in add mode with an empty parent and expression; request code 1 is the
        // one onActivityResult checks.
        Intent intent = new Intent(getActivity(),TagEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("doType", TagEditActivity.DoType.add.name());
        bundle.putString("parentTagId","");
        bundle.putString("tagExpress","");
        bundle.putBoolean("fromFragment",true);

        intent.putExtras(bundle);
        startActivityForResult(intent,1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Kept in a local before dismiss, since onDestroyView clears the field.
        OnTagSelectListener listener = this.listener;
        // As a dialog it closes on any result, cancel included; embedded, it stays.
        if(!inFragment)
            dismiss();

        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            // On success the returned tag id is looked up in TagSys, and an unknown id produces no
            // callback.
            Bundle bundle = data.getExtras();
            Tag parentTag = TagSys.getTag(bundle.getString("returnTagId"));
            if(parentTag != null){
                if(listener != null)
                    listener.onTagSelected(parentTag);
            }
        }
    }
    //endregion

    //region Tool Menu
    private PopupMenu toolMenu;

    private void initToolMenu(){
        // The popup is anchored to the tool button and filled from review_tree_menu; its first
        // item stands for the show-disabled setting.
        View btnTools = rootView.findViewById(R.id.btnTool);
        toolMenu = new PopupMenu(getContext(),btnTools);
        btnTools.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolMenu.show();
            }
        });
        getActivity().getMenuInflater().inflate(R.menu.review_tree_menu,toolMenu.getMenu());
        toolMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.menu_disStopTag:{
                        //显示停用目录
                        toggleDisabledTagsMenu();
                    }break;
                }
                // Returning false leaves the event unconsumed after it has been handled.
                return false;
            }
        });
        // The check mark starts from the stored setting, so it matches what reload shows.
        toolMenu.getMenu().getItem(0).setChecked(ConfigCenter.isShowDisabledTags());
    }

    private void toggleDisabledTagsMenu(){
        // Relies on the disabled-tags toggle being the menu's first item.
        MenuItem item = toolMenu.getMenu().getItem(0);
        boolean status = !item.isChecked();
        item.setChecked(status);
        // The setting is stored before refreshing, because reload reads it to decide what to
        // skip.
        ConfigCenter.setShowDisabledTags(status);
        refreshTagList();
    }
    //endregion

    public void setListener(OnTagSelectListener listener) {
        // Needed to supply the listener again after recreation, since it is not restored from
        // saved state.
        this.listener = listener;
    }
}
