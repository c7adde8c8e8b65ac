/*
 * Builds the drawer's navigation tree in one AndroidTreeView: open goals, tag groups, a
 * common/recommended tag branch and the user's own tag hierarchy. A tap turns a node into a
 * ThingListParam and hands it to the host activity. A long press opens an editor or a dialog for
 * that node instead. The fragment registers with TagSys, ThingSys, TagGroupSys and Sync while its
 * view exists, and their change events schedule a delayed rebuild or count refresh on the UI
 * thread. The tree's expand/collapse state is stored in ConfigCenter on pause and before each
 * rebuild, then restored when the tree is built again.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.account.MyAccountActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.goal.GoalFragment;
import com.dranozo.android.phone.recommendtag.RecommendTagDirFragment;
import com.dranozo.android.phone.set.SettingActivity;
import com.dranozo.android.phone.share.ShareHelper;
import com.dranozo.android.phone.taggroup.TagGroupAdminActivity;
import com.dranozo.android.phone.taggroup.TagGroupEditFragment;
import com.dranozo.android.phone.thing.ThingEditActivity;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.thinglist.ThingListGroupActivity;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Tag;
import com.dranozo.entity.TagGroup;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ExpressParser;
import com.dranozo.sys.TagGroupSys;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

//标签树和标签组树一起
public class TagAndGroupOneTreeMenuFragment extends Fragment implements View.OnClickListener, Sync.SyncListener, TagGroupSys.GroupChangeListener,
        TagSys.TagChangeListener, ThingSys.ThingChangeListener {
    //region 变量
    private View rootView;
    /**
     * Replaced by every setupTree call and set to null in onDestroyView; rebuildTree checks for
     * null before touching it.
     */
    private AndroidTreeView treeView;
    /**
     * Set in onAttach and cleared in onDestroyView, so node taps after the view is gone select
     * nothing.
     */
    private ThingListParamListener listener;
    /**
     * The item at index 1 of this menu is used as the "show disabled tags" check box by
     * initToolMenu and toggleDisableTag.
     */
    private PopupMenu toolMenu;
    /**
     * Invisible root whose direct children come, in order, from addGoalNodes, addTagGroupNodes,
     * addTagNodes and then the top-level user tags.
     */
    private TreeNode rootNode;
    //endregion

    //region 命令事件
    //节点点击事件
    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        // Auto toggle is off, so this first switch decides which nodes only expand or collapse and
        // which are blocked. Every other node falls through to build a list parameter.
        @Override
        public void onClick(final TreeNode node, Object value) {
            if (value == null) return;
            TagAndGroupTreeItemHolder.NodeData data = (TagAndGroupTreeItemHolder.NodeData) value;
            switch (data.nodeType) {
                case tagGroup:
                    //根点击
                    if (data.groupValue.getGroupId().equals("tagGroup")) {
                        //根要有孩子才能展开
                        List<TreeNode> children = node.getChildren();
                        // If there are no groups, tapping the root opens TagGroupAdminActivity
                        // through openTagGroup, so the user can create one.
                        if (children != null && children.size() >= 1)
                            treeView.toggleNode(node);
                        else
                            openTagGroup(data.groupValue);
                        return;
                    }
                    break;
                case thing:
                    // The synthetic goal root from addGoalNodes never gets an id, and the code
                    // relies on its id being empty to tell it apart from real goals.
                    if (data.thingValue.getThingId().isEmpty()) {//目标根
                        treeView.toggleNode(node);
                        return;
                    }
                    break;
                case tag:
                    // The exact id "AttCommon" is the common tag root built by TagTreeHelper. Both
                    // it and Dir tags act as folders that only expand.
                    if (data.tagValue.getTagId().equals("AttCommon") || data.tagValue.getTagType() == Tag.TagType.Dir) {
                        treeView.toggleNode(node);
                        return;
                    }
                    // Free users are stopped at tags whose aider is "vip". The toast fills
                    // limitNote with the common-tag limit text.
                    if (ConfigCenter.isFreeUser() && data.tagValue.getAider().equals("vip")) {
                        Tool.showToast(TagAndGroupOneTreeMenuFragment.this.getContext(),
                                String.format(getString(R.string.limitNote), getString(R.string.freeUserCommonTagLimit)), false);
                        return;
                    }
                    break;
            }
            // The second switch maps the node type to a list type and a factor string.
            ThingListParam param = new ThingListParam();
            switch (data.nodeType) {
                case tagGroup:
                    param.setType(ThingListParam.ThingListType.TagGroup);
                    param.setFactor(data.groupValue.getGroupId());
                    break;
                case thing:
                    param.setType(ThingListParam.ThingListType.Thing);
                    // The factor joins both ids with a comma, e.g. thing "t1" with recurrence "r3"
                    // gives "t1,r3".
                    param.setFactor(data.thingValue.getThingId() + "," + data.thingValue.getRecurId());
                    break;
                case tag:
                    // The bare "AttCommon" root already returned above, so only prefixed child ids
                    // reach this branch. They are listed by their stored expression rather than by
                    // tag id.
                    if (data.tagValue.getTagId().startsWith("AttCommon")) {//推荐标签全部特殊标签ID
                        param.setType(ThingListParam.ThingListType.Express);
                        param.setFactor(data.tagValue.getExpression());
                    } else {
                        param.setType(ThingListParam.ThingListType.Tag);
                        param.setFactor(data.tagValue.getTagId());
                    }
                    break;
            }
            // The listener is null after onDestroyView, and the tap is then dropped.
            if (listener != null)
                listener.onParamSelected(param);
        }
    };
    //节点长按事件
    private TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener() {
        @Override
        public boolean onLongClick(final TreeNode node, Object value) {
            // A null value still returns true, so the long press is consumed.
            if (value == null) return true;
            TagAndGroupTreeItemHolder.NodeData data = (TagAndGroupTreeItemHolder.NodeData) value;
            switch (data.nodeType) {
                case thing:
                    // This branch casts the host to ThingListGroupActivity and closes its drawer
                    // after either action, so it expects that host.
                    ThingListGroupActivity activity = (ThingListGroupActivity) getActivity();
                    if (data.thingValue.getThingId().isEmpty()) {//目标根
                        // A long press on the goal root opens the goal picker dialog instead of an
                        // editor.
                        GoalFragment frg = GoalFragment.newInstance(activity, false);
                        frg.show(getFragmentManager(), "goalSelect");
                    } else {
                        // A real goal opens ThingEditActivity in edit mode for this single
                        // occurrence, with speech input off.
                        Intent editIntent = new Intent(TagAndGroupOneTreeMenuFragment.this.getContext(), ThingEditActivity.class);
                        Bundle bun = new Bundle();
                        bun.putString("doType", ThingEditActivity.DoType.edit.name());
                        bun.putString("editThingId", data.thingValue.getThingId());
                        bun.putString("editRId", data.thingValue.getRecurId());
                        bun.putString("editRange", Thing.DoRange.One.name());
                        bun.putString("openSpeech", "0");
                        editIntent.putExtras(bun);
                        startActivity(editIntent);
                    }
                    activity.closeDrawer();
                    break;
                case tag:
                    // Any id starting with "AttCommon", the root included, opens the
                    // recommended-tag directory dialog.
                    if (data.tagValue.getTagId().startsWith("AttCommon")) {//推荐标签全部特殊标签ID
                        RecommendTagDirFragment.newInstance(false).show(getFragmentManager(), "recommendTagFrg");
                    } else {
                        showTagContextMenu(data.tagValue);
                    }
                    break;
                case tagGroup:
                    // openTagGroup sends the synthetic root to group admin and real groups to the
                    // edit dialog.
                    openTagGroup(data.groupValue);
                    break;
            }
            return true;//NOTE: 长按后就不要再有点击事件
        }
    };
    //endregion

    //region 方法

    //region Fragment生命周期&View
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tag_and_group_one_tree_menu_fragment, container, false);
        TextView proUser = rootView.findViewById(R.id.drawer_menu_user);
        // The label shows the default user, with " VIP" appended for non-free users;
        // onSyncStatusChanged rebuilds the same text.
        proUser.setText(ConfigCenter.getDefUser() + (ConfigCenter.isFreeUser() ? "" : " VIP"));

        // The tree is built before the listeners are registered, because their handlers rebuild or
        // walk rootNode and treeView.
        setupTree(rootView);
        View btn = rootView.findViewById(R.id.btnTagAdd);
        btn.setOnClickListener(this);
        btn = rootView.findViewById(R.id.drawer_menu_user);
        btn.setOnClickListener(this);
        btn = rootView.findViewById(R.id.btnTagAdmin);
        btn.setOnClickListener(this);
        btn = rootView.findViewById(R.id.pv_share);
        btn.setOnClickListener(this);
        TagSys.addListener(this);
        ThingSys.addListener(this);
        TagGroupSys.addListener(this);
        Sync.addListener(this);
        initToolMenu();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ThingListParamListener; any other host throws while
        // attaching.
        if (context instanceof ThingListParamListener) {
            listener = (ThingListParamListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops the static event sources from calling back into a destroyed view.
        TagSys.removeListener(this);
        ThingSys.removeListener(this);
        TagGroupSys.removeListener(this);
        Sync.removeListener(this);
        listener = null;
        // Clearing these makes rebuildTree and refreshTodoSums return early when a delayed timer
        // fires after destruction.
        treeView = null;
        rootView = null;
        rootNode = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves expand/collapse state on every pause, so setupTree can restore it next time.
        ConfigCenter.setTagTreeState(treeView.getSaveState());
    }

    //endregion

    //region 私有方法


    private void initToolMenu() {
        // btnTool only shows this menu; onClick routes its click to toolMenu.show().
        View btn = rootView.findViewById(R.id.btnTool);
        toolMenu = new PopupMenu(getContext(), btn);
        btn.setOnClickListener(this);
        MenuInflater inflater = this.getActivity().getMenuInflater();
        inflater.inflate(R.menu.tag_tree_menu_optionmenu, toolMenu.getMenu());
        toolMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Settings, account and any unlisted item close the drawer; only the disabled-tags
                // toggle leaves it open.
                switch (item.getItemId()) {
                    case R.id.menu_disStopTag:
                        toggleDisableTag();
                        break;
                    case R.id.menu_account:
                        openAccount();
                        break;
                    case R.id.menu_set:
                        Intent intent = new Intent(getContext(), SettingActivity.class);
                        startActivity(intent);
                        refreshActivity();
                        break;
                    default:
                        refreshActivity();
                }
                return false;
            }
        });
        // The check state of the disabled-tags item starts from the saved config value.
        toolMenu.getMenu().getItem(1).setChecked(ConfigCenter.isShowDisabledTags());
    }

    private void openAccount() {
        Intent intent = new Intent(getActivity(), MyAccountActivity.class);
        startActivity(intent);
        refreshActivity();
    }

    private void toggleDisableTag() {
        // Flips both the menu check and the stored flag before rebuilding, since addChildTagNodes
        // reads the flag while building.
        MenuItem item = toolMenu.getMenu().getItem(1);
        boolean state = item.isChecked();
        item.setChecked(!state);
        ConfigCenter.setShowDisabledTags(!state);
        rebuildTree();
    }

    /**
     * TagTreeHelper shows the add dialog; onClick passes "0", the id that findTagNode treats as
     * the root.
     */
    private void openTagAdd(String parentTagId) {
        TagTreeHelper tagHelper = new TagTreeHelper();
        tagHelper.showAddTagDialog(getContext(), parentTagId);
    }

    private void refreshActivity() {
        FragmentActivity activity = getActivity();
        // Only a ThingListGroupActivity host has a drawer to close; other hosts are left alone.
        if (activity instanceof ThingListGroupActivity) {
            ((ThingListGroupActivity) activity).closeDrawer();
        }
    }

    private void setupTree(View rootView) {
        // The order of the add calls below fixes the top-level order: goals, groups, common tags,
        // then user tags.
        rootNode = null;
        rootNode = TreeNode.root();
        addGoalNodes();
        addTagGroupNodes();
        addTagNodes();
        Tag dbTag = TagSys.getRootTag();
        addChildTagNodes(dbTag, rootNode);
        treeView = new AndroidTreeView(getActivity(), rootNode);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        treeView.setDefaultViewHolder(TagAndGroupTreeItemHolder.class);
        treeView.setDefaultNodeClickListener(nodeClickListener);
        treeView.setDefaultNodeLongClickListener(nodeLongClickListener);
        // Auto toggle is off so nodeClickListener alone decides when a node expands.
        treeView.setUseAutoToggle(false);
        ViewGroup tagTree = rootView.findViewById(R.id.tagTree);
        // Old tree views are removed first, so a rebuild replaces the tree instead of stacking a
        // second one.
        tagTree.removeAllViews();
        tagTree.addView(treeView.getView());
        String state = ConfigCenter.getTagTreeState();
        // An empty saved state means there is nothing to restore, and the tree keeps its default
        // layout.
        if (!state.isEmpty())
            treeView.restoreState(state);
    }

    private void addGoalNodes() {
        ThingSys thingSys = new ThingSys();
        List<Thing> goals = thingSys.getGoals(Thing.ThingStatus.Todo);
        if (goals.size() < 1) return;//过滤
        TagAndGroupTreeItemHolder.NodeData nodeData = new TagAndGroupTreeItemHolder.NodeData();
        nodeData.nodeType = TagAndGroupTreeItemHolder.NodeDataType.thing;
        // The synthetic root Thing has only a title, which is why click and long-click handlers
        // spot it by its empty id.
        Thing rootGoal = new Thing();//(事项）目标树根节点
        rootGoal.setTitle(getString(R.string.goal));
        nodeData.thingValue = rootGoal;
        TreeNode rootGroupNode = new TreeNode(nodeData);//（事项）目标树根节点
        rootNode.addChild(rootGroupNode);
        for (Thing goal : goals) {
            nodeData = new TagAndGroupTreeItemHolder.NodeData();
            nodeData.nodeType = TagAndGroupTreeItemHolder.NodeDataType.thing;
            nodeData.thingValue = goal;
            TreeNode node = new TreeNode(nodeData);
            rootGroupNode.addChild(node);
        }
    }

    //加入推荐标签与特殊标签
    private void addTagNodes() {
        // Adds the common tag root and exactly two levels under it; deeper descendants of those
        // tags are not added.
        TreeNode rootTagNode;
        TagAndGroupTreeItemHolder.NodeData nodeData = new TagAndGroupTreeItemHolder.NodeData();
        TagTreeHelper helper = new TagTreeHelper();
        Tag dbTag = helper.createCommonTag(getContext());
        nodeData.nodeType = TagAndGroupTreeItemHolder.NodeDataType.tag;
        nodeData.tagValue = dbTag;
        rootTagNode = new TreeNode(nodeData);
        rootNode.addChild(rootTagNode);
        List<Tag> tempList = dbTag.getChilds();
        for (Tag tempTag : tempList) {
            TreeNode parentNode;
            nodeData = new TagAndGroupTreeItemHolder.NodeData();
            nodeData.nodeType = TagAndGroupTreeItemHolder.NodeDataType.tag;
            nodeData.tagValue = tempTag;
            parentNode = new TreeNode(nodeData);
            rootTagNode.addChild(parentNode);
            for (Tag tagChild : tempTag.getChilds()) {
                nodeData = new TagAndGroupTreeItemHolder.NodeData();
                nodeData.nodeType = TagAndGroupTreeItemHolder.NodeDataType.tag;
                nodeData.tagValue = tagChild;
                parentNode.addChild(new TreeNode(nodeData));
            }
        }
    }

    //加入标签组树
    private void addTagGroupNodes() {
        // Groups sit flat under a synthetic root with id "tagGroup" and an empty name.
        TreeNode rootGroupNode;
        TagAndGroupTreeItemHolder.NodeData nodeData = new TagAndGroupTreeItemHolder.NodeData();
        TagGroup rootGroup = new TagGroup();//标签组树根节点
        rootGroup.setGroupId("tagGroup");
        rootGroup.setName("");
        nodeData.nodeType = TagAndGroupTreeItemHolder.NodeDataType.tagGroup;
        nodeData.groupValue = rootGroup;
        rootGroupNode = new TreeNode(nodeData);//标签组树根节点
        rootNode.addChild(rootGroupNode);
        List<TagGroup> dbTagGroups = TagGroupSys.getTagGroups();
        for (TagGroup tg : dbTagGroups) {
            nodeData = new TagAndGroupTreeItemHolder.NodeData();
            nodeData.nodeType = TagAndGroupTreeItemHolder.NodeDataType.tagGroup;
            nodeData.groupValue = tg;
            TreeNode node = new TreeNode(nodeData);
            rootGroupNode.addChild(node);
        }
    }

    /**
     * Recursively mirrors the tag hierarchy depth-first. When disabled tags are hidden, a disabled
     * tag is skipped with its whole subtree, so an enabled child of a disabled parent is hidden
     * too.
     */
    private void addChildTagNodes(Tag parentTag, TreeNode parentNode) {
        TreeNode node;
        List<Tag> tempList = parentTag.getChilds();
        boolean ignoreStop = !ConfigCenter.isShowDisabledTags();
        for (Tag tag : tempList) {
            if (ignoreStop && tag.getStatus() == Tag.TagStatus.Disable) continue;
            TagAndGroupTreeItemHolder.NodeData nodeData = new TagAndGroupTreeItemHolder.NodeData();
            nodeData.nodeType = TagAndGroupTreeItemHolder.NodeDataType.tag;
            nodeData.tagValue = tag;
            node = new TreeNode(nodeData);
            parentNode.addChild(node);
            addChildTagNodes(tag, node);
        }
    }


    private void rebuildTree() {
        // Saving state before setupTree lets the new tree reopen the same branches.
        if (treeView == null || rootView == null) return;
        String state = treeView.getSaveState();
        ConfigCenter.setTagTreeState(state);
        setupTree(rootView);
    }
    //endregion

    //region 公共方法
    public void saveTreeState() {
        // Public entry for hosts to persist expand state; it assumes the view and tree exist.
        String state = treeView.getSaveState();
        ConfigCenter.setTagTreeState(state);
    }

    @Override
    public void onClick(View v) {
        // Each button id maps to one action; btnTool is wired in initToolMenu and the others in
        // onCreateView.
        switch (v.getId()) {
            case R.id.btnTool:
                toolMenu.show();
                break;
            case R.id.drawer_menu_user:
                openAccount();
                break;
            case R.id.btnTagAdmin:
                TagAdminFragment frg = new TagAdminFragment();
                frg.show(getActivity().getSupportFragmentManager(), "tagAdminFrag");
                refreshActivity();
                break;
            case R.id.pv_share:
                shareTags();
                break;
            case R.id.btnTagAdd:
                // "0" is the parent id for a new top-level tag.
                openTagAdd("0");
                break;
        }
    }
    //endregion

    /**
     * 延时刷新标签树与完成数（子线程调用）
     */
    private void refreshTreeDelayed() {
        // Each call makes its own Timer, so a burst of events schedules several rebuilds about
        // 1000 ms later. Cancelling inside run ends the timer thread once the task has fired.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                //已经在主线程里
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    rebuildTree();
                } else { //不在主线程里
                    // The timer thread is not the main thread, so the rebuild is posted to the UI
                    // thread, and only while the fragment still has an activity.
                    FragmentActivity activity = TagAndGroupOneTreeMenuFragment.this.getActivity();
                    if (activity != null) {//父Activity还在
                        TagAndGroupOneTreeMenuFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rebuildTree();
                            }
                        });
                    }
                }
            }
        }, 1000);
    }

    private void refreshTodoSumsDelayed() {
        // Same delayed pattern with a 1500 ms delay, but it only refreshes counts on the existing
        // nodes instead of rebuilding.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                //已经在主线程里
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    refreshTodoSums(rootNode);
                } else { //不在主线程里
                    FragmentActivity activity = TagAndGroupOneTreeMenuFragment.this.getActivity();
                    if (activity != null) {//父Activity还在
                        TagAndGroupOneTreeMenuFragment.this.getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                refreshTodoSums(rootNode);
                            }
                        });
                    }
                }
            }
        }, 1500);
    }

    /**
     * Walks the subtree depth-first and updates only nodes that already have a view holder. It
     * still recurses through nodes without one, so rendered descendants of collapsed nodes are
     * reached.
     */
    private void refreshTodoSums(TreeNode node) {
        if (node == null) return;
        List<TreeNode> nodes = node.getChildren();
        for (TreeNode tn : nodes) {
            TreeNode.BaseNodeViewHolder vh = tn.getViewHolder();
            if (vh != null) {//已经在视觉树上挂着
                TagAndGroupTreeItemHolder.NodeData data = (TagAndGroupTreeItemHolder.NodeData) tn.getValue();
                if (data.nodeType == TagAndGroupTreeItemHolder.NodeDataType.tag) {
                    if (data.tagValue.getTagId().equals(Tag.ALL_TAG_ID)) {
                        try {
                            data.tagValue.setTodoThingsSum(ExpressParser.countThings(data.tagValue, Thing.ThingStatus.Todo, new ArrayList<Thing>()));
                        } catch (Exception e) {
                            data.tagValue.setTodoThingsSum(-1);
                        }

                    }
                    ((TagAndGroupTreeItemHolder) vh).setText(data.tagValue.getTodoThingsSum());
                }
            }
            refreshTodoSums(tn);
        }
    }
    //endregion

    //region 事件Listener

    //region Tag事件监听
    @Override
    public void onTagChanged(TagSys.TagChangeEvent e) {
        // Structural tag edits need a full rebuild. A status edit updates one node in place, and
        // setTodoSum only refreshes counts.
        switch (e.type) {
            case edit:
            case sort:
            case add:
            case del:
            case marge:
                refreshTreeDelayed();
                break;
            case editStatu:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // If the tag has no node, for example a tag hidden because it is disabled,
                        // the code falls back to a full rebuild.
                        TreeNode node = findTagNode(rootNode, e.tag);
                        if (node != null) {
                            TreeNode.BaseNodeViewHolder vh = node.getViewHolder();
                            if (vh != null) {
                                ((TagAndGroupTreeItemHolder) vh).setText(e.tag.getTodoThingsSum());
                            }
                        } else {
                            refreshTreeDelayed();
                        }
                    }
                });
                break;
            case setTodoSum:
                refreshTodoSumsDelayed();
                break;
        }
    }

    /**
     * Depth-first search matching node tags with Tag.equals. The id "0" maps to rootNode, and a
     * null tag gives null.
     */
    private TreeNode findTagNode(TreeNode startNode, Tag tag) {
        TreeNode tn = null;
        if (tag == null)
            return tn;
        if ("0".equals(tag.getTagId()))
            return rootNode;
        TagAndGroupTreeItemHolder.NodeData startData = (TagAndGroupTreeItemHolder.NodeData) startNode.getValue();
        if (startData != null &&
                startData.nodeType == TagAndGroupTreeItemHolder.NodeDataType.tag &&
                startData.tagValue.equals(tag))
            return startNode;
        List<TreeNode> nodes = startNode.getChildren();
        for (TreeNode treeNode : nodes) {
            TagAndGroupTreeItemHolder.NodeData nodeData = (TagAndGroupTreeItemHolder.NodeData) treeNode.getValue();
            if (nodeData != null &&
                    nodeData.nodeType == TagAndGroupTreeItemHolder.NodeDataType.tag &&
                    nodeData.tagValue.equals(tag))
                return treeNode;
            tn = findTagNode(treeNode, tag);
            if (tn != null)
                break;
        }
        return tn;
    }
    //endregion

    //region 同步事件Listener
    @Override
    public void onSyncStatusChanged(Sync.SyncStatus status) {
        // Only a successful sync is handled: the tree is rebuilt and the user label refreshed,
        // since the VIP status may have changed.
        switch (status) {
            case succeed:
                refreshTreeDelayed();
                TextView proUser = rootView.findViewById(R.id.drawer_menu_user);
                proUser.setText(ConfigCenter.getDefUser() + (ConfigCenter.isFreeUser() ? "" : " VIP"));
                break;
        }
    }
    //endregion

    //region 事项事件Listener
    @Override
    public void onThingChanged(ThingSys.ThingChangeEvent e) {
        // Thing changes can alter the goal list and tag counts, so each listed type schedules a
        // full rebuild.
        switch (e.type) {
            case setLev:
            case setTime:
            case add:
            case edit:
            case setCompleted:
            case toRecycle:
            case restoreRecycle:
            case clearAll:
                refreshTreeDelayed();
                break;
        }
    }
    //endregion

    //region Tag群组事件Listener
    @Override
    public void onTagGroupChanged(TagGroupSys.GroupChangeEvent e) {
        // Group sort, add, edit and delete all change the group branch, so each rebuilds the tree.
        switch (e.type) {
            case sort:
            case add:
            case edit:
            case del:
                refreshTreeDelayed();
                break;
        }
    }
    //endregion

    //region 界面事件
    //region 长按菜单
    private void showTagContextMenu(Tag tag) {
        // Shows the tag's context menu dialog on the activity's fragment manager.
        TagContextMenuFragment frg = TagContextMenuFragment.newInstance(tag, false);
        frg.show(getActivity().getSupportFragmentManager(), "tagContextMenu");
    }

    private void openTagGroup(TagGroup group) {
        // The synthetic group root opens the group admin screen, while a real group opens its edit
        // dialog by id.
        if (group.getGroupId().equals("tagGroup")) {//根添加组
            Intent intent = new Intent(this.getContext(), TagGroupAdminActivity.class);
            getContext().startActivity(intent);
        } else {
            TagGroupEditFragment f = TagGroupEditFragment.newInstance(group.getGroupId());
            f.show(getActivity().getSupportFragmentManager(), "TagGroupEditFragment");
        }
    }
    //endregion

    //region 分享

    private void shareTags() {
        String[] items = getResources().getStringArray(R.array.share_tag);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 of the share_tag array shares the tag list as text, and index 1 shares
                // an image of the tree.
                switch (which) {
                    case 0:
                        shareTagList();
                        break;
                    case 1:
                        shareTagTree();
                        break;
                }
                dialog.dismiss();
            }
        };
        builder.setItems(items, listener);
        builder.create().show();
    }

    private void shareTagList() {
        ShareHelper sh = new ShareHelper();
        sh.shareTags(this.getContext(), "My Tags");
    }

    private void shareTagTree() {
        ShareHelper sh = new ShareHelper();
        // Saves a snapshot of the tree container; an empty path means no file was written, and
        // nothing is shared.
        String filePath = sh.saveViewImage(getContext(), rootView.findViewById(R.id.tagTree));
        if (!filePath.isEmpty()) {
            sh = new ShareHelper();
            sh.shareImage(getContext(), "My tags", filePath);
        }
    }
    //endregion

    //endregion

    //endregion

    //region 回调接口
    public interface ThingListParamListener {
        /**
         * Receives the list parameter built from a tapped node; onAttach requires the host
         * activity to implement it.
         */
        void onParamSelected(ThingListParam param);
    }
    //endregion
}
