/*
 * Builds the navigation drawer's tag tree as one flat RecyclerView list: a tag-group section, a
 * common-search section, the tag hierarchy, and fixed rows at the end, with tags reorderable by
 * long-press drag. The inner TagTreeDataModel rebuilds that list from TagGroupSys, TagSys and
 * ConfigCenter, and remembers expanded rows as a comma-delimited id string stored through
 * ConfigCenter. Row clicks either toggle expansion, open admin screens or dialogs, or ask the host
 * activity through OnThingListRequestListener to open a thing list. Change events from TagSys,
 * ThingSys, TagGroupSys and Sync schedule a delayed save-and-reload, and onDestroyView unregisters
 * those listeners and releases the drag machinery.
 */
package com.dranozo.android.phone.tag;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.account.MyAccountActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.share.ShareHelper;
import com.dranozo.android.phone.tag.TagTreeItemData.emTagTreeItemType;
import com.dranozo.android.phone.taggroup.TagGroupAdminActivity;
import com.dranozo.android.phone.taggroup.TagGroupEditFragment;
import com.dranozo.android.phone.thinglist.DraggableItemAnimator;
import com.dranozo.android.phone.thinglist.RecyclerViewNoBugLinearLayoutManager;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Tag;
import com.dranozo.entity.TagGroup;
import com.dranozo.sys.TagGroupSys;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as a listener of four static event sources in onCreateView and removes itself
 * in onDestroyView, so callbacks arrive only while the view exists.
 */
public class TagTreeMenuFragment extends Fragment implements View.OnClickListener, Sync.SyncListener, TagGroupSys.GroupChangeListener, TagSys.TagChangeListener, ThingSys.ThingChangeListener {

    private View rootView;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private TagTreeDataSource dataModel;
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewDragDropManager dragDropManager;

    private PopupMenu toolMenu;

    /**
     * True only while moveTag runs, so that a sort event raised during the move does not schedule
     * an extra refresh on top of the one moveTag already does.
     */
    private boolean moving = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tag_tree_menu_fragment, container, false);

        ((TextView) rootView.findViewById(R.id.drawer_menu_user)).setText(ConfigCenter.getDefUser() + (ConfigCenter.isFreeUser() ? "" : " VIP"));
        rootView.findViewById(R.id.drawer_menu_user).setOnClickListener(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        layoutManager = new RecyclerViewNoBugLinearLayoutManager(getContext());

        dragDropManager = new RecyclerViewDragDropManager();
        // Start dragging after long press
        dragDropManager.setInitiateOnLongPress(true);
        // Dragging starts only from a long press, never from a plain move, so ordinary taps and
        // scrolling still reach the adapter's click callbacks.
        dragDropManager.setInitiateOnMove(false);

        dataModel = new TagTreeDataModel();

        final TagTreeAdapter myItemAdapter = new TagTreeAdapter(getContext(), dataModel, true,true,false);
        // The adapter's callbacks map onto this fragment's handlers: child-expand clicks go to
        // onItemClick, long clicks go to onItemMenuClick, item clicks go to onItemLongClick, and
        // finished moves go to moveTag.
        myItemAdapter.setListener(new TagTreeAdapter.TagTreeListener() {
            @Override
            public void onChildExpandClick(TagTreeItemData item, int childPosition) {
                TagTreeMenuFragment.this.onItemClick(item, childPosition);
            }

            @Override
            public void onItemLongClick(TagTreeItemData item, int itemPosition) {
                TagTreeMenuFragment.this.onItemMenuClick(item, itemPosition);
            }

            @Override
            public void onItemClick(TagTreeItemData item, int itemPosition) {
                TagTreeMenuFragment.this.onItemLongClick(item, itemPosition);
            }

            @Override
            public void onItemMoved(int fromItemPosition, int toItemPosition) {
                moveTag(fromItemPosition, toItemPosition);
            }
        });
        adapter = myItemAdapter;

        // The drag-drop manager works only through its own wrapper, so the RecyclerView gets
        // wrappedAdapter while the plain adapter is kept for notify calls.
        wrappedAdapter = dragDropManager.createWrappedAdapter(myItemAdapter);
        final DraggableItemAnimator animator = new DraggableItemAnimator();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        recyclerView.setItemAnimator(animator);

        dragDropManager.attachRecyclerView(recyclerView);

        dragDropManager.setOnItemDragEventListener(new RecyclerViewDragDropManager.OnItemDragEventListener() {
            @Override
            public void onItemDragStarted(int position) {
                // Folds a tag's visible descendants away when its drag begins, so the dragged row
                // moves alone instead of leaving its children behind.
                dataModel.collapseChildren(position);
            }

            @Override
            public void onItemDragPositionChanged(int fromPosition, int toPosition) {
            }

            @Override
            public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
                // A drag that ends where it started is a long press without movement, which opens
                // the tag's context menu instead of moving it.
                if(fromPosition==toPosition){
                    if(dataModel.getItem(fromPosition)!=null) {
                        showTagContextMenu(dataModel.getItem(fromPosition).getTag());
                    }
                }
            }

            @Override
            public void onItemDragMoveDistanceUpdated(int offsetX, int offsetY) {

            }
        });

        TagSys.addListener(this);
        ThingSys.addListener(this);
        TagGroupSys.addListener(this);
        Sync.addListener(this);

        //toolbox menu
        setupToolMenu();

        return rootView;
    }

    /**
     * Handles a row tap by type: air rows and directory tags toggle expansion, admin and add rows
     * open their screens, and group, search and plain tag rows request a thing list from the host.
     */
    private void onItemClick(TagTreeItemData item, int position) {
        switch (item.getType()) {
            case TagGroupAir:
            case SearchCommAir:
                toggleTagItem(item);
                break;
            case TagAdmin:
                openTagAdmin();
                break;
            case TagAdd:
                addTag();
                break;
            case TagGroupAdmin:
                openTagGroupAdmin();
                break;
            case TagGroup:
                openTagGroupThings(item);
                break;
            case SearchComm:
                openExpressThings(item);
                break;
            case Tag:
                if (item.getTag().getTagType() == Tag.TagType.Dir) {
                    toggleTagItem(item);
                } else {
                    openTagThings(item);
                }
                break;
        }
    }

    /**
     * Same dispatch as onItemClick, except that a Tag row also toggles when the tag has children
     * (counting disabled ones only if they are shown), and a Tag row without a tag is ignored.
     */
    private void onItemLongClick(TagTreeItemData item, int position) {
        switch (item.getType()) {
            case TagGroupAir:
            case SearchCommAir:
                toggleTagItem(item);
                break;
            case TagAdmin:
                openTagAdmin();
                break;
            case TagAdd:
                addTag();
                break;
            case TagGroupAdmin:
                openTagGroupAdmin();
                break;
            case TagGroup:
                openTagGroupThings(item);
                break;
            case SearchComm:
                openExpressThings(item);
                break;
            case Tag:
                Tag tag = item.getTag();
                if (null == tag) return;

                if (tag.getTagType() == Tag.TagType.Dir || tag.hasChild(ConfigCenter.isShowDisabledTags())) {
                    toggleTagItem(item);
                } else {
                    openTagThings(item);
                }
                break;
        }
    }

    /**
     * Only the group section header and tag group rows have a menu action; other row types do
     * nothing.
     */
    private void onItemMenuClick(TagTreeItemData item, int position) {
        switch (item.getType()) {
            case TagGroupAir:
                openTagGroupAdmin();
                break;
            case TagGroup:
                showTagGroupEdit(item.getTagGroup());
                break;
            default:
                break;
        }
    }

    /**
     * Validates a drag drop against the tag tree, asks TagSys to persist the move, and on success
     * mirrors it in the list and reloads it; failures only show a toast.
     */
    private void moveTag(int fromPosition, int toPosition) {
        boolean isAirItem = false;
        // The rows appended last by reload are the air, add and admin rows, so size() - 4 is the
        // last tag row; dropping there is passed to TagSys as an air-item move.
        if (toPosition == dataModel.size() - 4)//最低层最后子节点
            isAirItem = true;

        //向下拖动时，检查目标的下一项
        int checkPosition = toPosition;
        // When dragging downward, the row that ends up next to the dropped tag is the one after
        // the target, e.g. from 5 to 8 checks row 9; the last tag row is checked as is.
        if (fromPosition <= toPosition && !isAirItem) {
            checkPosition = toPosition + 1;
        }

        Tag tag = dataModel.getItem(fromPosition).getTag();
        Tag inPositionTag = dataModel.getItem(checkPosition).getTag();
        //转移目标是其子节点
        if (TagSys.isDescendantOf(inPositionTag.getTagId(), tag)) {
            Toast.makeText(getContext(), getString(R.string.parentIsChilds), Toast.LENGTH_LONG).show();
            return;
        }
        Tag par = TagSys.getTag(inPositionTag.getParentId());
        //目标的兄弟节点有同名
        for (Tag t : par.getChilds()) {
            if (!t.getTagId().equals(tag.getTagId()) && t.getName().equalsIgnoreCase(tag.getName())) {
                Toast.makeText(getContext(), getString(R.string.hasBrotherSameName), Toast.LENGTH_LONG).show();
                return;
            }
        }
        //移动并保存
        moving = true;//禁止自己触发自己
        int re = new TagSys().moveTag(tag, inPositionTag, isAirItem);
        // Result codes of TagSys.moveTag: 1 is success, -2 a same-named sibling, -4 a move into
        // its own subtree, anything else a save failure.
        switch (re) {
            case 1:
                //移动界面
                dataModel.moveItem(fromPosition, toPosition);
                adapter.notifyItemMoved(fromPosition, toPosition);
                refreshAdapter();
                break;
            case -2:
                Toast.makeText(getContext(), getString(R.string.hasBrotherSameName), Toast.LENGTH_LONG).show();
                break;
            case -4:
                Toast.makeText(getContext(), getString(R.string.parentIsChilds), Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(getContext(), getString(R.string.save) + getString(R.string.fail), Toast.LENGTH_SHORT).show();
                break;
        }
        moving = false;
    }

    /**
     * toggleExpand persists the new state and reloads the whole list, so the adapter is told that
     * everything changed rather than a range.
     */
    private void toggleTagItem(TagTreeItemData item) {
        dataModel.toggleExpand(item);
        adapter.notifyDataSetChanged();
    }

    private void addTag() {
        // Uses "0" as the id passed to the add-tag dialog when creating from the menu's add row.
        createTag("0");
    }

    private void openTagAdmin() {
        closeHostDrawer();
        startActivity(new Intent(getContext(), TagAdminActivity.class));
    }

    private void openExpressThings(TagTreeItemData item) {
        // Free users cannot open the template lists whose aider is "vip".
        if (ConfigCenter.isFreeUser() && item.getTag().getAider().equals("vip")) {
            Tool.showToast(getContext(), String.format(getString(R.string.limitNote), getString(R.string.freeUserCommonTagLimit)), false);
            return;
        }
        ThingListParam param = new ThingListParam();
        param.setType(ThingListParam.ThingListType.Express);
        // An express list is described by the tag's expression string, whereas openTagThings and
        // openTagGroupThings pass a tag id or group id as the factor.
        param.setFactor(item.getTag().getExpression());

        // The listener is set in onAttach and cleared in onDestroyView, so the request is dropped
        // when the view is gone.
        if (listener != null) {
            listener.onOpenThingList(param);
        }
    }

    private void openTagThings(TagTreeItemData item) {
        ThingListParam param = new ThingListParam();
        param.setType(ThingListParam.ThingListType.Tag);
        param.setFactor(item.getTag().getTagId());

        if (listener != null) {
            listener.onOpenThingList(param);
        }
    }

    private void openTagGroupThings(TagTreeItemData item) {
        ThingListParam param = new ThingListParam();
        param.setType(ThingListParam.ThingListType.TagGroup);
        param.setFactor(item.getTagGroup().getGroupId());

        if (listener != null) {
            listener.onOpenThingList(param);
        }
    }

    private void showTagContextMenu(Tag tag) {
        TagContextMenuFragment.newInstance(tag, false).show(getActivity().getSupportFragmentManager(), "tagContextMenu");
    }

    private void openTagGroupAdmin() {
        closeHostDrawer();
        Intent intent = new Intent(getContext(), TagGroupAdminActivity.class);
        getContext().startActivity(intent);
    }

    private void showTagGroupEdit(TagGroup item) {
        TagGroupEditFragment.newInstance(item.getGroupId()).show(getActivity().getSupportFragmentManager(), "TagGroupEditFragment");
    }

    /**
     * Inflates the tool popup menu anchored to the tool button; the button's click is routed
     * through onClick, which shows the menu.
     */
    private void setupToolMenu() {
        View viewMenuButton = rootView.findViewById(R.id.btnTool);
        toolMenu = new PopupMenu(getContext(), viewMenuButton);
        viewMenuButton.setOnClickListener(this);

        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.tag_tree_menu_optionmenu, toolMenu.getMenu());

        toolMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_account: {
                        openMyAccount();
                        break;
                    }
                    case R.id.menu_disStopTag: {
                        toggleStopTagFilter();
                        break;
                    }
                    case R.id.menu_share: {
                        showShareDialog();
                        break;
                    }
                    // Any other menu item only closes the drawer.
                    default: {
                        closeHostDrawer();
                    }
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });

        // load checkbox state
        MenuItem stopTagFilterButton = toolMenu.getMenu().getItem(1);
        stopTagFilterButton.setChecked(ConfigCenter.isShowDisabledTags());
    }

    private void openMyAccount() {
        startActivity(new Intent(getActivity(), MyAccountActivity.class));
        closeHostDrawer();
    }

    /**
     * Flips the checkbox, stores the new setting, and reloads; reload reads the setting back to
     * decide whether disabled tags are listed.
     */
    private void toggleStopTagFilter() {
        MenuItem showStopTagButton = toolMenu.getMenu().getItem(1);

        boolean check = !showStopTagButton.isChecked();
        showStopTagButton.setChecked(check);
        ConfigCenter.setShowDisabledTags(check);

        saveAndRefresh();
    }

    private void createTag(String tagId) {
        new TagTreeHelper().showAddTagDialog(getContext(), tagId);
    }

    /**
     * Only a ThingListActivity host has a drawer to close; other hosts are left as they are.
     */
    private void closeHostDrawer() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ThingListActivity) {
            ((ThingListActivity) activity).closeDrawer();
        }
    }


    /**
     * Calling notifyDataSetChanged while RecyclerView is computing a layout throws
     * IllegalStateException, so the refresh is retried every 300 ms until the layout pass is over.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.isComputingLayout()) {
            //数据正在自动更新，稍后再试
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshAdapter();
                }
            }, 300);
        } else {
            dataModel.reload();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves the current rows' expansion first, because reload rebuilds expansion from the stored
     * string rather than from the existing rows.
     */
    private void saveAndRefresh() {
        saveTagState();
        refreshAdapter();
    }

    public void saveTagState() {
        String expandedTags = dataModel.getExpandedIds();
        ConfigCenter.setTagTreeStatus(expandedTags);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnTool: {
                toolMenu.show();
                break;
            }
            case R.id.drawer_menu_user: {
                openMyAccount();
                break;
            }
        }
    }

    /**
     * Each call creates its own Timer, so a burst of events leads to one save-and-reload per
     * event, each 1200 ms after its event.
     */
    private void scheduleRefresh() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the timer's background thread after this single
                // run.
                timer.cancel();
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // is main thread
                    saveAndRefresh();
                } else {
                    // The timer thread cannot touch views, so the refresh is posted to the UI
                    // thread, and skipped when the fragment is no longer attached.
                    if (getActivity() == null) return;
                    // should run in UI thread
                    getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // The fragment may have been detached while this waited.
                            if (getActivity() != null)
                                saveAndRefresh();
                        }
                    });
                }
            }
        }, 1200);
    }

    @Override
    public void onTagChanged(TagSys.TagChangeEvent event) {
        switch (event.type) {
            case add:
            case edit:
            case del:
            case marge:
            case editStatu:
            case setTodoSum:
                scheduleRefresh();
                break;
            // Sort events come from tag moves; during moveTag the fragment refreshes itself, so
            // only sorts from elsewhere schedule a refresh.
            case sort:
                if (moving) {
                    return;
                }
                scheduleRefresh();
                break;
        }
    }

    @Override
    public void onSyncStatusChanged(Sync.SyncStatus syncStatus) {
        switch (syncStatus) {
            case succeed:
                scheduleRefresh();
                ((TextView) rootView.findViewById(R.id.drawer_menu_user)).setText(ConfigCenter.getDefUser() + (ConfigCenter.isFreeUser() ? "" : " VIP"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onThingChanged(ThingSys.ThingChangeEvent event) {
        switch (event.type) {
            case add:
            case edit:
            case setTime:
            case toRecycle:
            case restoreRecycle:
            case setCompleted:
            case setLev:
                scheduleRefresh();
                break;
        }
    }

    @Override
    public void onTagGroupChanged(TagGroupSys.GroupChangeEvent event) {
        switch (event.type) {
            case add:
            case del:
            case edit:
            case sort:
                scheduleRefresh();
                break;
        }
    }

    private void showShareDialog() {
        // The dialog's first entry shares the tags, the second shares the tree as text; any other
        // choice only dismisses.
        String[] items = getResources().getStringArray(R.array.share_tag);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        shareMyTags();
                        break;
                    case 1:
                        shareTagText();
                        break;
                }

                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void shareMyTags() {
        new ShareHelper().shareTags(getContext(), "My Tags");
    }

    private void shareTagText() {
        // Builds the text from the rows bound to the RecyclerView; an empty result shares nothing.
        String tagText = new ShareHelper().getTagTreeText(getContext(), recyclerView);

        if (!tagText.isEmpty()) {
            new ShareHelper().shareText(getContext(), "My tags", tagText);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // save tag state
        String expandedTags = dataModel.getExpandedIds();
        ConfigCenter.setTagTreeStatus(expandedTags);
    }

    /**
     * Owns the flat row list; reload replaces it completely, and row ids come from nextId in
     * insertion order, restarting at 0 on each reload.
     */
    private class TagTreeDataModel implements TagTreeDataSource {
        private long nextId = 0;
        private boolean hideDisabled = true;
        private List<TagTreeItemData> items = new LinkedList<>();
        private Map<String, Integer> todoSums;

        public TagTreeDataModel(){
            reload();
        }

        @Override
        public void reload() {
            items.clear();
            nextId = 0;
            // Reads the show-disabled setting on every reload, so toggling the menu checkbox takes
            // effect at the next reload.
            hideDisabled = !ConfigCenter.isShowDisabledTags();
            String expandedTags = ConfigCenter.getTagTreeStatus();

            // Builds sections in display order: groups, common searches, tags, then an air row,
            // the add-tag row and the tag-admin row, which moveTag counts from the end.
            addGroupItems(expandedTags);
            addSearchItems(expandedTags);
            todoSums = new TagSys().getTodoSums();
            addTagItems(TagSys.getRootTag(), expandedTags);

            // Air item
            items.add(new TagTreeItemData(nextId++));
            // 'Add Tag' item
            Tag tagAdd = new Tag();
            // The fixed rows use their item type's name as id, so their expanded state is stored
            // under that name like any other row.
            tagAdd.setTagId(emTagTreeItemType.TagAdd.name());
            tagAdd.setName(getString(R.string.addTag), false);
            items.add(new TagTreeItemData(nextId++, tagAdd, false, false, true, 1, emTagTreeItemType.TagAdd));
            // 'Tag Admin' item
            Tag tagAdmin = new Tag();
            tagAdmin.setTagId(emTagTreeItemType.TagAdmin.name());
            tagAdmin.setName(getString(R.string.tagAdmin), false);
            items.add(new TagTreeItemData(nextId++, tagAdmin, false, false, true, 1, emTagTreeItemType.TagAdmin));
        }

        private void addGroupItems(String expandedTags) {
            List<TagGroup> groups = TagGroupSys.getTagGroups();

            TagGroup groupAir = new TagGroup();
            String externalId = emTagTreeItemType.TagGroupAir.name();
            groupAir.setGroupId(externalId);
            groupAir.setName(getString(R.string.tagGroup));
            // The group section is expanded when its header id appears in the stored status; it
            // shows a child marker only when at least one group exists.
            boolean expanded = containsTagId(expandedTags, externalId);
            TagTreeItemData item = new TagTreeItemData(nextId++, groupAir, expanded, groups.size() > 0, 1, emTagTreeItemType.TagGroupAir);
            this.items.add(item);
            if (!expanded) {
                return;
            }

            // Group rows and the trailing group-admin row are only added while the header is
            // expanded, all at level 2.
            for (TagGroup g : groups) {
                item = new TagTreeItemData(nextId++, g, false, false, 2, emTagTreeItemType.TagGroup);
                this.items.add(item);
            }

            TagGroup groupAdmin = new TagGroup();
            groupAdmin.setGroupId(emTagTreeItemType.TagGroupAdmin.name());
            groupAdmin.setName(getString(R.string.tagGroupAdmin));
            item = new TagTreeItemData(nextId++, groupAdmin, false, false, 2, emTagTreeItemType.TagGroupAdmin);
            this.items.add(item);
        }

        private void addSearchItems(String expandedTags) {
            // Builds the common-search tree three levels deep: the root and its children are
            // toggleable air rows, and the grandchildren are SearchComm rows that open an express
            // list.
            Tag searchRoot = new TagTreeHelper().createCommonTag(getContext());

            boolean expanded = containsTagId(expandedTags, searchRoot.getTagId());
            TagTreeItemData item = new TagTreeItemData(nextId++, searchRoot, expanded, true, true, 1, emTagTreeItemType.SearchCommAir);
            this.items.add(item);

            if (!expanded) {
                return;
            }

            for (Tag i : searchRoot.getChilds()) {
                boolean expanded2 = containsTagId(expandedTags, i.getTagId());
                item = new TagTreeItemData(nextId++, i, expanded2, true, false, 2, emTagTreeItemType.SearchCommAir);
                this.items.add(item);

                if (expanded2) {
                    for (Tag j : i.getChilds()) {
                        item = new TagTreeItemData(nextId++, j, false, false, true, 3, emTagTreeItemType.SearchComm);
                        this.items.add(item);
                    }
                }
            }
        }

        /**
         * Ids are stored between commas, e.g. ",a,b,", so searching ",b," matches b exactly and
         * never a longer id such as "bc".
         */
        private boolean containsTagId(String list, String tagId) {
            return list.contains("," + tagId + ",");
        }

        private void addTagItems(Tag t, String expandedTags) {
            for (Tag tag : t.getChilds()) {
                // Disabled tags are skipped while hidden, and the inbox and overdue tags are never
                // listed here.
                if ((hideDisabled && tag.getStatus() == Tag.TagStatus.Disable)
                        || tag.getTagId().equals(Tag.INBOX_TAG_ID)
                        || tag.getTagId().equals(Tag.OUTTIME_TAG_ID)) {
                    continue;
                }

                boolean expanded = containsTagId(expandedTags, tag.getTagId());
                // A tag newer than the sums (a sync wrote it meanwhile) counts 0 until the next refresh.
                Integer sum = todoSums.get(tag.getTagId());
                tag.setTodoThingsSum(sum == null ? 0 : sum);
                // Each tag's own level drives indentation and the drag collapse in
                // collapseChildren; the level argument here is 0 for every tag row.
                TagTreeItemData item = new TagTreeItemData(nextId++, tag, expanded, tag.hasChild(!hideDisabled), tag.getTagType() != Tag.TagType.Dir, 0, emTagTreeItemType.Tag);
                this.items.add(item);

                // Descends only into expanded tags, so collapsed subtrees produce no rows and
                // depth-first order keeps each child right after its parent.
                if (expanded) {
                    this.addTagItems(tag, expandedTags);
                }
            }
        }

        @Override
        public void toggleExpand(TagTreeItemData item) {
            String expandedTags = ConfigCenter.getTagTreeStatus();

            // Edits the stored string rather than the rows, e.g. ",a,b," becomes ",a," when
            // collapsing b and ",a,b,c," when expanding c, then reloads.
            if (item.isExpanded()) {
                //from expand to collapse
                expandedTags = expandedTags.replace("," + item.getId() + ",", ",");
            } else {
                //from collapse to expand
                expandedTags = expandedTags + item.getId() + ",";
            }
            ConfigCenter.setTagTreeStatus(expandedTags);

            reload();
        }

        /**
         * Removes the contiguous run of Tag rows after position that sit deeper than the target,
         * marks it collapsed and drops its id from the stored status; returns how many rows were
         * removed, 0 when nothing was expanded or no child row follows.
         */
        @Override
        public int collapseChildren(int position) {
            int count = 0;

            TagTreeItemData target = getItem(position);
            if (target != null && target.isExpanded()) {
                //collapse
                int cnt = size();
                int deep = target.getTag().getLevel();
                List<TagTreeItemData> items = new ArrayList<>();
                int p = position + 1;
                // The run ends at the first row that is not a deeper Tag row, which is where the
                // target's subtree stops in depth-first order.
                while (p < cnt) {
                    TagTreeItemData item = getItem(p);
                    if (item != null && item.getType() == emTagTreeItemType.Tag && item.getTag().getLevel() > deep) {
                        count++;
                        items.add(item); //save child
                        p++;
                    } else {
                        break;
                    }
                }

                if (count > 0) {
                    this.items.removeAll(items); //remove all child

                    target.setExpanded(false);
                    String expandedTags = ConfigCenter.getTagTreeStatus();
                    String tagId = target.getId();
                    expandedTags = expandedTags.replace("," + tagId + ",", ",");
                    ConfigCenter.setTagTreeStatus(expandedTags);
                }
            }

            return count;
        }

        @Override
        public boolean isShowDisabled() {
            return !hideDisabled;
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public TagTreeItemData getItem(int index) {
            // Out-of-range indexes throw instead of returning null.
            if (index < 0 || index >= size()) {
                throw new IndexOutOfBoundsException("index = " + index);
            }

            return items.get(index);
        }

        @Override
        public void moveItem(int fromPosition, int toPosition) {
            if (fromPosition == toPosition) {
                return;
            }

            // Removing first shifts later rows up, so toPosition is the final index of the moved
            // row, as RecyclerView move notifications expect.
            final TagTreeItemData item = items.remove(fromPosition);

            items.add(toPosition, item);
        }

        @Override
        public String getExpandedIds() {
            // Produces the leading-and-trailing-comma form that containsTagId searches, e.g.
            // ",a,c," when rows a and c are expanded, or "," when none are.
            StringBuilder sb = new StringBuilder(",");

            for (TagTreeItemData item : items) {
                if (item.isExpanded()) {
                    sb.append(item.getId() + ",");
                }
            }

            return sb.toString();
        }
    }

    // interface

    private OnThingListRequestListener listener;

    /**
     * Implemented by the host activity, which opens the thing list described by the given
     * parameters.
     */
    public interface OnThingListRequestListener {
        public void onOpenThingList(ThingListParam param);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement OnThingListRequestListener; any other context makes attaching
        // fail with a RuntimeException.
        if (context instanceof OnThingListRequestListener) {
            this.listener = (OnThingListRequestListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters from the static event sources first so no event refresh can reach views that
        // are being torn down.
        TagSys.removeListener(this);
        ThingSys.removeListener(this);
        TagGroupSys.removeListener(this);
        Sync.removeListener(this);

        this.listener = null;
        this.rootView = null;

        // The drag manager is released before the RecyclerView loses its adapter, then the wrapper
        // chain is released through WrapperAdapterUtils.
        if (dragDropManager != null) {
            dragDropManager.release();
            dragDropManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        adapter = null;
        layoutManager = null;
    }

}
