/*
 * Builds and maintains the drawer's tree of tag groups and tags, and turns taps on it into
 * thing-list requests for the host activity. onCreateView inflates the layout, builds the tree
 * through initTree and registers this fragment with TagSys, ThingSys, TagGroupSys and Sync, and
 * onDestroyView removes those registrations. Change events from those sources schedule a delayed
 * rebuild or count update on the UI thread. Every rebuild first stores the tree's expand/collapse
 * state in ConfigCenter so initTree can restore it. A tap on a node either toggles it, opens an
 * editor, or passes a ThingListParam to the ThingListParamListener captured in onAttach.
 */
package com.dranozo.android.phone.tag;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.account.MyAccountActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.share.ShareHelper;
import com.dranozo.android.phone.taggroup.TagGroupAdminActivity;
import com.dranozo.android.phone.taggroup.TagGroupEditFragment;
import com.dranozo.android.phone.thinglist.ThingListGroupActivity;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Tag;
import com.dranozo.entity.TagGroup;
import com.dranozo.sys.TagGroupSys;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ExpressParser;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TagAndGroupTreeMenuFragment extends Fragment implements View.OnClickListener,
        Sync.SyncListener, TagGroupSys.GroupChangeListener,
        TagSys.TagChangeListener, ThingSys.ThingChangeListener {
    private View rootView;
    /**
     * Host activity captured in onAttach and cleared in onDestroyView; openThingList sends nothing
     * while it is null.
     */
    private ThingListParamListener listener;
    /**
     * Replaced by each initTree call and set to null in onDestroyView, which is what lets
     * refreshTree return early for late timers.
     */
    private AndroidTreeView treeView;
    private PopupMenu popupMenu;


    public TagAndGroupTreeMenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The user label shows the default user name with " VIP" appended when the user is not a
        // free user; onSyncStatusChanged rebuilds the same text after a successful sync.
        rootView = inflater.inflate(R.layout.tag_group_tree_menu_fragment,
                container, false);
        ((TextView) rootView.findViewById(R.id.drawer_menu_user)).setText(ConfigCenter.getDefUser() +
                (ConfigCenter.isFreeUser() ? "" : " VIP"));
        initTree(rootView);
        rootView.findViewById(R.id.btnTagAdd).setOnClickListener(this);
        rootView.findViewById(R.id.drawer_menu_user).setOnClickListener(this);
        rootView.findViewById(R.id.btnTagAdmin).setOnClickListener(this);
        rootView.findViewById(R.id.pv_share).setOnClickListener(this);
        //注册监听器
        TagSys.addListener(this);
        ThingSys.addListener(this);
        TagGroupSys.addListener(this);
        Sync.addListener(this);
        setupPopupMenu();
        return rootView;
    }

    private void setupPopupMenu() {
        //[弹出]菜单事件
        View btnTool = rootView.findViewById(R.id.btnTool);
        // The popup is anchored to btnTool and is only shown from onClick when that button is
        // pressed.
        popupMenu = new PopupMenu(getContext(), btnTool);
        btnTool.setOnClickListener(this);
        getActivity().getMenuInflater().inflate(R.menu.tag_tree_menu_optionmenu,
                popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Any item other than the account and disabled-tags entries only closes the drawer
                // through refreshThingList.
                switch (menuItem.getItemId()) {
                    case R.id.menu_account:
                        openAccount();
                        break;
                    case R.id.menu_disStopTag:
                        toggleDisStopTag();
                        break;
                    default:
                        refreshThingList();
                        break;
                }
                // Returning false leaves the menu click marked as not consumed.
                return false;
            }
        });
        // Index 1 is taken to be the show-disabled-tags item; toggleDisStopTag reads the same
        // index, so both depend on the order of items in the menu resource.
        popupMenu.getMenu().getItem(1).setChecked(ConfigCenter.isShowDisabledTags());
    }

    private void openAccount() {
        Intent it = new Intent(getActivity(), MyAccountActivity.class);
        startActivity(it);
        refreshThingList();
    }


    /**
     * Flips both the check mark and the stored setting, then rebuilds, because addTagChildren
     * filters disabled tags only while the tree is being built.
     */
    private void toggleDisStopTag() {
        MenuItem item = popupMenu.getMenu().getItem(1);
        boolean checked = item.isChecked();
        item.setChecked(!checked);
        ConfigCenter.setShowDisabledTags(!checked);
        this.refreshTree();
    }


    private void showAddTagDialog(String parentTagId) {
        TagTreeHelper helper = new TagTreeHelper();
        helper.showAddTagDialog(getContext(), parentTagId);
    }


    /**
     * Only closes the drawer, and only when the host is a ThingListGroupActivity; with any other
     * host it does nothing.
     */
    private void refreshThingList() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ThingListGroupActivity) {
            ((ThingListGroupActivity) activity).closeDrawer();
        }
    }

    /**
     * Invisible root whose children are the group header, the common tag branch and the top-level
     * user tags; it is recreated on every initTree.
     */
    private TreeNode rootNode;

    private void initTree(View v) {
        rootNode = null;
        // Child order under the root follows the call order: the group header first, the common
        // tag branch second, then the root tag's children directly under the root.
        rootNode = TreeNode.root();
        addTagGroupNodes();
        addTagNodes();
        Tag tag = TagSys.getRootTag();
        // The show-disabled setting is inverted here, so passing true means disabled tags are
        // skipped.
        addTagChildren(tag, rootNode, !ConfigCenter.isShowDisabledTags());
        treeView = new AndroidTreeView(getActivity(), rootNode);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        treeView.setDefaultViewHolder(TagAndGroupTreeItemHolder.class);
        treeView.setDefaultNodeClickListener(nodeClickListener);
        treeView.setDefaultNodeLongClickListener(nodeLongClickListener);
        // With auto toggle off, nodeClickListener alone decides whether a tap expands a node or
        // opens a list.
        treeView.setUseAutoToggle(false);

        ViewGroup containerView = (ViewGroup) v.findViewById(R.id.tagTree);
        // Clearing the container first keeps repeated rebuilds from stacking several tree views on
        // top of each other.
        containerView.removeAllViews();
        containerView.addView(treeView.getView());

        String saveState = ConfigCenter.getTagTreeState();
        // An empty string means nothing was saved; otherwise restoreState re-expands the nodes
        // recorded by refreshTree, saveState or onPause.
        if (!saveState.isEmpty()) {
            treeView.restoreState(saveState);
        }
    }

    /**
     * Adds the tag built by TagTreeHelper.createCommonTag and exactly two levels of its children;
     * anything deeper is not added.
     */
    private void addTagNodes() {
        TagAndGroupTreeItemHolder.NodeData ndData = new TagAndGroupTreeItemHolder.NodeData();
        TagTreeHelper service = new TagTreeHelper();
        Tag rootTag = service.createCommonTag(getContext());

        ndData.nodeType = TagAndGroupTreeItemHolder.NodeDataType.tag;
        ndData.tagValue = rootTag;
        TreeNode tnRoot = new TreeNode(ndData);
        rootNode.addChild(tnRoot);
        for (Tag child : rootTag.getChilds()) {
            ndData = new TagAndGroupTreeItemHolder.NodeData();
            ndData.nodeType = TagAndGroupTreeItemHolder.NodeDataType.tag;
            ndData.tagValue = child;
            TreeNode tnChild = new TreeNode(ndData);
            tnRoot.addChild(tnChild);
            for (Tag ctag : child.getChilds()) {
                ndData = new TagAndGroupTreeItemHolder.NodeData();
                ndData.nodeType = TagAndGroupTreeItemHolder.NodeDataType.tag;
                ndData.tagValue = ctag;
                TreeNode ctn = new TreeNode(ndData);
                tnChild.addChild(ctn);
            }
        }
    }

    /**
     * The header uses the synthetic id "tagGroup" with an empty name; the click handlers and
     * showTagGroupEdit recognise it by that id, and each group from TagGroupSys becomes one of its
     * children.
     */
    private void addTagGroupNodes() {
        TagAndGroupTreeItemHolder.NodeData ndData = new TagAndGroupTreeItemHolder.NodeData();
        TagGroup group = new TagGroup();
        group.setGroupId("tagGroup");
        group.setName("");

        ndData.nodeType = TagAndGroupTreeItemHolder.NodeDataType.tagGroup;
        ndData.groupValue = group;
        // This local shadows the field, which is why the header is attached through this.rootNode.
        TreeNode rootNode = new TreeNode(ndData);
        this.rootNode.addChild(rootNode);

        List<TagGroup> list = TagGroupSys.getTagGroups();
        for (TagGroup item : list) {
            ndData = new TagAndGroupTreeItemHolder.NodeData();
            ndData.nodeType = TagAndGroupTreeItemHolder.NodeDataType.tagGroup;
            ndData.groupValue = item;
            TreeNode childNode = new TreeNode(ndData);
            rootNode.addChild(childNode);
        }
    }

    /**
     * The host activity must implement this; onAttach throws otherwise.
     */
    public interface ThingListParamListener {
        void onThingListSelected(ThingListParam receivedData);
    }


    /**
     * Depth-first copy of the tag hierarchy, where skipping a tag drops its whole subtree, so
     * enabled children of a disabled tag are hidden too. Inbox and out-of-time tags are left out
     * whatever the setting.
     */
    private void addTagChildren(Tag tag, TreeNode treeNode, boolean disStopTag) {
        for (Tag child : tag.getChilds()) {
            if (disStopTag && child.getStatus() == Tag.TagStatus.Disable) {
                continue;
            }
            if (child.getTagId().equals(Tag.INBOX_TAG_ID) || child.getTagId().equals(Tag.OUTTIME_TAG_ID)) {
                continue;
            }
            TagAndGroupTreeItemHolder.NodeData ndData = new TagAndGroupTreeItemHolder.NodeData();
            ndData.nodeType = TagAndGroupTreeItemHolder.NodeDataType.tag;
            ndData.tagValue = child;
            TreeNode tnChild = new TreeNode(ndData);
            treeNode.addChild(tnChild);
            addTagChildren(child, tnChild, disStopTag);
        }
    }


    /**
     * Does nothing once the view is destroyed; saving the state before initTree makes the rebuilt
     * tree reopen the same nodes.
     */
    private void refreshTree() {
        if (treeView == null) {
            return;
        }
        ConfigCenter.setTagTreeState(treeView.getSaveState());
        initTree(rootView);
    }

    /**
     * Needs a live treeView, so it may only be called while the fragment's view exists.
     */
    public void saveState() {
        ConfigCenter.setTagTreeState(treeView.getSaveState());
    }


    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            // A node without NodeData is ignored.
            if (value == null) {
                return;
            }
            TagAndGroupTreeItemHolder.NodeData data = (TagAndGroupTreeItemHolder.NodeData) value;
            switch (data.nodeType) {
                case tagGroup:
                    // The group header opens the group editing path when it has no groups under it
                    // and otherwise only expands or collapses; ordinary groups break out of the
                    // switch and open their list.
                    if (data.groupValue.getGroupId().equals("tagGroup")) {
                        List<TreeNode> childNodes = node.getChildren();
                        if(childNodes==null || childNodes.size()<1){
                            showTagGroupEdit(data.groupValue);
                            return;
                        }
                        treeView.toggleNode(node);
                        return;
                    }
                    break;
                case tag:
                    // The common tag root and directory tags only expand or collapse; every other
                    // tag falls through the default case into openThingList.
                    if (data.tagValue.getTagId().equals("AttCommon") || data.tagValue.getTagType() == Tag.TagType.Dir) {
                        treeView.toggleNode(node);
                        return;
                    }
                default:
                    break;
            }
            //打开任务清单
            openThingList(data);
        }

        // Maps the node to a ThingListParam: groups become TagGroup lists keyed by group id, tags
        // whose id starts with "AttCommon" become Express lists using the tag's expression, and
        // other tags become Tag lists keyed by tag id.
        private void openThingList(TagAndGroupTreeItemHolder.NodeData data) {
            ThingListParam param  =  new ThingListParam();
            switch (data.nodeType){
                case tagGroup:
                    param.setType(ThingListParam.ThingListType.TagGroup);
                    param.setFactor(data.groupValue.getGroupId());
                    break;
                case tag:
                    if(data.tagValue.getTagId().startsWith("AttCommon")){
                        // Free users cannot open the template lists whose aider is "vip".
                        if (ConfigCenter.isFreeUser() && data.tagValue.getAider().equals("vip")) {
                            Tool.showToast(getContext(), String.format(getString(R.string.limitNote), getString(R.string.freeUserCommonTagLimit)), false);
                            return;
                        }
                        param.setType(ThingListParam.ThingListType.Express);
                        param.setFactor(data.tagValue.getExpression());
                    }else{
                        param.setType(ThingListParam.ThingListType.Tag);
                        param.setFactor(data.tagValue.getTagId());
                    }

                    break;
            }

            if (listener != null) {
                listener.onThingListSelected(param);
            }
        }


    };
    private TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener() {
        @Override
        public boolean onLongClick(TreeNode node, Object value) {
            // Returning true consumes the long press in every case, so no normal click follows it.
            if (value == null) {
                return true;
            }
            TagAndGroupTreeItemHolder.NodeData data = (TagAndGroupTreeItemHolder.NodeData) value;
            switch (data.nodeType) {
                case tag:
                    // Common tags, whose ids start with "AttCommon", get no context menu.
                    if (data.tagValue == null || data.tagValue.getTagId().startsWith("AttCommon")) {
                        return true;
                    }
                    showTagContextMenu(data.tagValue);
                    break;
                case tagGroup:
                    // For the header this opens TagGroupAdminActivity and for any other group the
                    // edit dialog, as decided in showTagGroupEdit.
                    showTagGroupEdit(data.groupValue);
                    break;
                default:
                    break;
            }
            return true;
        }


    };

    private void showTagContextMenu(Tag tag) {
        TagContextMenuFragment tagContext = TagContextMenuFragment.newInstance(tag, false);
        tagContext.show(getActivity().getSupportFragmentManager(), "tagContextMenu");
    }

    private void showTagGroupEdit(TagGroup tag) {
        // The synthetic header id opens the group admin screen; a real group id opens the edit
        // dialog for that group.
        if (tag.getGroupId().equals("tagGroup")) {
            Intent it = new Intent(getContext(), TagGroupAdminActivity.class);
            getContext().startActivity(it);
        } else {
            TagGroupEditFragment tagContext = TagGroupEditFragment.newInstance(tag.getGroupId());
            tagContext.show(getActivity().getSupportFragmentManager(), "TagGroupEditFragment");
        }
    }


    @Override
    public void onClick(View view) {
        // Handles the four buttons and the user label that onCreateView and setupPopupMenu
        // register with this listener.
        switch (view.getId()) {
            case R.id.btnTool:
                popupMenu.show();
                break;
            case R.id.drawer_menu_user:
                //查看用户摘要
                openAccount();
                break;
            case R.id.btnTagAdmin:
                //查看标签管理菜单
                refreshThingList();
                // The drawer is closed before TagAdminActivity is launched.
                Intent it = new Intent(getContext(), TagAdminActivity.class);
                startActivity(it);
                break;
            case R.id.pv_share:
                //显示分享对话
                showShareDialog();
                break;
            case R.id.btnTagAdd:
                // The add button opens the add dialog with parent id "0".
                showAddTagDialog("0");
                break;
        }
    }

    private void showShareDialog() {
        // Position 0 shares the tag list and position 1 shares the tree as HTML; any other
        // position only dismisses the dialog.
        String[] arr = getResources().getStringArray(R.array.share_tag);
        AlertDialog builder = new AlertDialog.Builder(getContext())
                .setItems(arr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                shareMyTags();
                                break;
                            case 1:
                                shareTagTree();
                                break;
                        }
                        dialog.dismiss();
                    }
                }).create();
        builder.show();
    }

    private void shareMyTags() {
        ShareHelper helper = new ShareHelper();
        helper.shareTags(getContext(), "My Tags");
    }

    private void shareTagTree() {
        ShareHelper helper = new ShareHelper();
        // The HTML is built from the rendered tagTree container, so it reflects what the view
        // currently holds; an empty result shares nothing.
        String tagshtml = helper.buildTreeHtml(getContext(), rootView.findViewById(R.id.tagTree));
        if (!tagshtml.isEmpty()) {
            new ShareHelper().shareHtml(getContext(), "My tags", tagshtml);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets the next initTree restore the same expanded nodes.
        ConfigCenter.setTagTreeState(treeView.getSaveState());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time so that later taps never run without a host to receive the
        // selected list.
        if (context instanceof ThingListParamListener) {
            listener = (ThingListParamListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the registrations made in onCreateView; nulling the views makes refreshTree
        // return early for any timer that fires afterwards.
        super.onDestroyView();
        TagSys.removeListener(this);
        ThingSys.removeListener(this);
        TagGroupSys.removeListener(this);
        Sync.removeListener(this);
        listener = null;
        treeView = null;
        rootView = null;
        rootNode = null;
    }

    // region 各种监听器事件

    @Override
    public void onTagChanged(final TagSys.TagChangeEvent event) {
        // Structural tag changes rebuild the tree, editStatu updates one node's count in place,
        // and setTodoSum refreshes the counts of all rendered nodes.
        switch (event.type) {
            case add:
            case del:
            case sort:
            case marge:
            case edit:
                scheduleRefresh();
                break;
            case editStatu:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the tag has no node in the tree, for example because it was
                        // filtered out, a full rebuild is scheduled instead.
                        TreeNode node = findTagNode(rootNode, event.tag);
                        if (node != null) {
                            TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
                            if (holder != null) {
                                ((TagAndGroupTreeItemHolder) holder).setText(event.tag.getTodoThingsSum());
                            }
                        } else {
                            scheduleRefresh();
                        }
                    }
                });
                break;
            case setTodoSum:
                scheduleSumUpdate();
                break;
        }
    }

    /**
     * Each call starts its own one-shot timer with a 1000 ms delay, so a burst of events schedules
     * one rebuild per event. The task cancels its timer to end the timer's background thread.
     * Because the task runs on that thread, the runOnUiThread branch is normally taken, and it is
     * skipped when the fragment is detached.
     */
    private void scheduleRefresh() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    refreshTree();
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshTree();
                            }
                        });
                    }
                }
            }
        }, 1000);
    }

    /**
     * Same one-shot pattern as scheduleRefresh with a 1500 ms delay, but it only rewrites counts
     * and keeps the existing nodes.
     */
    private void scheduleSumUpdate() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    updateTagSums(rootNode);
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateTagSums(rootNode);
                            }
                        });
                    }
                }
            }
        }, 1500);
    }


    private void updateTagSums(TreeNode parent) {
        if (parent == null) {
            return;
        }
        List<TreeNode> nodes = parent.getChildren();
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
            if (holder != null) {
                TagAndGroupTreeItemHolder.NodeData data = (TagAndGroupTreeItemHolder.NodeData) node.getValue();
                if(data.nodeType== TagAndGroupTreeItemHolder.NodeDataType.tag){
                    // 全部标签视图，重新更新计数
                    if(data.tagValue.getTagId().equals(Tag.ALL_TAG_ID)){
                        try{
                            List list = new ArrayList();
                            int sum = ExpressParser.countThings(data.tagValue, Thing.ThingStatus.Todo, list);
                            data.tagValue.setTodoThingsSum(sum);
                        }catch (Exception ex){
                            data.tagValue.setTodoThingsSum(-1);
                        }
                    }
                    ((TagAndGroupTreeItemHolder) holder).setText(data.tagValue.getTodoThingsSum());
                }
            }
            updateTagSums(node);
        }

    }

    /**
     * Returns the root node for tag id "0" and null for a null tag. Otherwise it searches
     * depth-first using Tag.equals, checking the parent, then each child, then that child's
     * subtree, and returns the first match.
     */
    private TreeNode findTagNode(TreeNode parent, Tag tag) {
        if (tag == null) {
            return null;
        }
        if ("0".equals(tag.getTagId())) {
            return rootNode;
        }
        TreeNode item = null;
        TagAndGroupTreeItemHolder.NodeData data = (TagAndGroupTreeItemHolder.NodeData) parent.getValue();
        if (data != null && data.nodeType == TagAndGroupTreeItemHolder.NodeDataType.tag) {
            if (data.tagValue.equals(tag)) {
                return parent;
            }
        }
        List<TreeNode> childNode = parent.getChildren();
        for (TreeNode node : childNode) {
            data = (TagAndGroupTreeItemHolder.NodeData) node.getValue();
            if (data != null && data.nodeType == TagAndGroupTreeItemHolder.NodeDataType.tag) {
                if (data.tagValue.equals(tag)) {
                    return node;
                }
            }
            item = findTagNode(node, tag);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void onSyncStatusChanged(Sync.SyncStatus status) {
        // Only a successful sync is handled: the tree is rebuilt and the user label is recomputed
        // from ConfigCenter.
        switch (status) {
            case succeed:
                scheduleRefresh();
                ((TextView) rootView.findViewById(R.id.drawer_menu_user)).setText(ConfigCenter.getDefUser() +
                        (ConfigCenter.isFreeUser() ? "" : " VIP"));
                break;
        }

    }

    @Override
    public void onThingChanged(ThingSys.ThingChangeEvent thingChangeEvent) {
        // The listed thing changes rebuild the tree; any other event type is ignored.
        switch (thingChangeEvent.type) {
            case add:
            case edit:
            case setTime:
            case toRecycle:
            case setCompleted:
            case restoreRecycle:
            case setLev:
            case clearAll:
                scheduleRefresh();
                break;
        }
    }


    @Override
    public void onTagGroupChanged(TagGroupSys.GroupChangeEvent event) {
        // Adding, deleting, sorting or editing a group rebuilds the tree; other group events are
        // ignored.
        switch (event.type) {
            case add:
            case del:
            case sort:
            case edit:
                scheduleRefresh();
                break;
        }
    }


    //endregion


}
