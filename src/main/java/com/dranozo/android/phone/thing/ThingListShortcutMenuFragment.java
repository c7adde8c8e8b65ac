/*
 * A fragment that shows a shortcut bar of list shortcuts (tags, tag groups, single things) plus an
 * expandable admin panel with a three-column grid where the same shortcuts can be reordered by
 * long-press drag, deleted in edit mode, or added through the tag picker. Both views are built
 * from the saved list in AppSettings: the bar is rebuilt as TextViews by reloadShortcuts, and the
 * grid reads the same list through ShortcutMenuItems. Grid edits write the list back and then
 * rebuild the bar, so the two stay in step. Tag, tag-group and sync events registered in
 * onCreateView trigger rebuilds or an overdue-count refresh, marshalled onto the main thread when
 * needed. The host receives the chosen ThingListParam through OnShortcutSelectedListener.
 */
package com.dranozo.android.phone.thing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.AppSettings;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.tag.TagSelectOneFragment;
import com.dranozo.android.phone.taggroup.TagAndGroupSelectOneFragment;
import com.dranozo.android.phone.thinglist.DraggableItemAnimator;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.android.phone.utils.DrawableUtils;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagGroupSys;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ThingListShortcutMenuFragment extends Fragment implements View.OnClickListener,
        Sync.SyncListener,
        TagAndGroupSelectOneFragment.TagSelectListener,
        TagSys.TagListener,
        TagGroupSys.TagGroupListener {
    private RecyclerView recyclerView;
    /**
     * Wrapper produced by the drag-drop manager around draggableAdapter; the RecyclerView must use
     * this one, not the inner adapter, and it is released in onDestroyView.
     */
    private RecyclerView.Adapter wrappedAdapter;
    // 拖拽管理
    private RecyclerViewDragDropManager dragDropManager;
    private RecyclerView.LayoutManager layoutManager;
    private ShortcutMenuDraggableGridAdapter draggableAdapter;
    private View rootView;
    /**
     * Pixel cap for shortcut text width; the 300 default is replaced by 200dp in onCreateView
     * before any shortcut view is created.
     */
    private int maxTextWidth = 300;

    // 快捷方式布局
    private LinearLayout toolMenuLayout;
    /**
     * Admin panel holding the draggable grid; its visibility is what setAdminExpanded toggles and
     * isAdminVisible reports.
     */
    private LinearLayout adminLayout;

    private OnShortcutSelectedListener listener;

    private PrintView downButton;
    /**
     * While true, setPanelVisible is ignored; only showToolMenu sets it, and onViewCreated clears
     * it.
     */
    private boolean menuLocked = false;


    /**
     * Receives the list parameters of a tapped shortcut, from either the bar or the grid.
     */
    public interface OnShortcutSelectedListener {
        void onShortcutSelected(ThingListParam param);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up here so that reloadShortcuts, called from onViewCreated, can already
        // fill toolMenuLayout.
        rootView = inflater.inflate(R.layout.thing_list_shortcut_menu_fragment, container, false);

        toolMenuLayout = rootView.findViewById(R.id.ly_tool_menu_parent);
        adminLayout = rootView.findViewById(R.id.ly_admin);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        downButton = rootView.findViewById(R.id.pv_downButton);
        downButton.setOnClickListener(this);

        // 关联标签，标签组，同步的变化事件
        TagSys.addListener(this);
        TagGroupSys.addListener(this);
        Sync.addListener(this);

        maxTextWidth = DensityUtils.dp2px(getContext(), 200);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // reloadShortcuts runs before the grid data is created because it drops unusable entries
        // from the saved list; ShortcutMenuItems then reads the already pruned list.
        super.onViewCreated(view, savedInstanceState);
        // 加载快捷方式
        reloadShortcuts();
        menuLocked = false;

        recyclerView = getView().findViewById(R.id.recycler_view);
        rootView.findViewById(R.id.txt_admin).setOnClickListener(this);

        // Three columns, vertical; the add item always sits at the last position.
        layoutManager = new GridLayoutManager(getContext(), 3, RecyclerView.VERTICAL, false);

        dragDropManager = new RecyclerViewDragDropManager();
        // Drag starts only after a 750 ms long press, not on a plain move.
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setInitiateOnMove(false);
        dragDropManager.setLongPressTimeout(750);

        final ShortcutMenuItems data = new ShortcutMenuItems();

        // Adapter的配置
        draggableAdapter = new ShortcutMenuDraggableGridAdapter(data);
        wrappedAdapter = dragDropManager.createWrappedAdapter(draggableAdapter);

        final DraggableItemAnimator animator = new DraggableItemAnimator();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        recyclerView.setItemAnimator(animator);

        dragDropManager.attachRecyclerView(recyclerView);
    }

    @Override
    public void onPause() {
        // Cancels any drag in progress so no item stays in a dragging state while the fragment is
        // paused.
        dragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
        TagSys.removeListener(this);
        TagGroupSys.removeListener(this);
        Sync.removeListener(this);
    }

    @Override
    public void onDestroyView() {
        // Teardown order: release the drag manager, detach the adapter and animator from the
        // RecyclerView, and only then release the wrapper chain, so no view still points at a
        // released adapter.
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

        draggableAdapter = null;
        layoutManager = null;

        TagSys.removeListener(this);
        TagGroupSys.removeListener(this);
        Sync.removeListener(this);

        super.onDestroyView();
    }

    /**
     * 设置面板是否可见
     *
     * @param visible
     */
    public void setPanelVisible(final boolean visible) {
        // showToolMenu(false) locks the panel, so automatic show or hide requests are dropped
        // until showToolMenu(true).
        if (menuLocked) return;
        // 可见状态不同的时候
        if (visible != (rootView.getVisibility() == View.VISIBLE)) {
            // The visibility change is posted to this thread's looper with no delay, so it runs
            // after the current message; setAdminExpanded(false) below therefore still sees the
            // root visible and actually collapses the admin panel.
            Handler handler = new Handler();
            // UI线程更新UI
            Runnable updateUI;
            updateUI = new Runnable() {
                @Override
                public void run() {
                    rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            };

            handler.postDelayed(updateUI, 0);

            if (!visible) setAdminExpanded(false);
        }
    }

    /**
     * 设置工具菜单是否可见，隐藏时锁定面板
     */
    public void showToolMenu(boolean visible) {
        // Hiding locks the panel; on hide the root is GONE before setAdminExpanded runs, so that
        // call only changes anything when showing.
        menuLocked = !visible;
        rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
        setAdminExpanded(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_admin:
                setAdminExpanded(false);
                break;

            case R.id.pv_downButton:
                // The down arrow toggles: a hidden admin panel is expanded, a visible one
                // collapsed.
                setAdminExpanded(adminLayout.getVisibility() == View.GONE);
                break;
        }
    }

    public boolean isAdminVisible() {
        return adminLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * 设置管理员菜单展开或隐藏
     *
     * @param visible
     */
    public void setAdminExpanded(boolean visible) {
        // No-op while the whole panel is gone, so the views below are only changed on a visible
        // panel.
        if (rootView.getVisibility() == View.GONE) return;

        adminLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The admin panel and the shortcut bar scroller are shown alternately, and the txt_admin
        // view, which collapses the panel when clicked, is shown only with the panel.
        rootView.findViewById(R.id.sc_tool_menu).setVisibility(visible ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.txt_admin).setVisibility(visible ? View.VISIBLE : View.GONE);
        // 禁用编辑模式
        draggableAdapter.setEditMode(false);
        // The arrow points up while expanded and down while collapsed.
        downButton.setIconTextRes(visible ? R.string.ico_arrow_up : R.string.ico_arrow_down_big);
    }

    /**
     * 更新菜单中的超时文字信息
     */
    private void updateOutTimeLabel() {
        Tag outTimeTag;

        // Scans bar children, each tagged with its ThingListParam, for the first Tag shortcut
        // whose factor is the overdue tag id; only that one is updated, then the loop stops.
        for (int i = 0, l = toolMenuLayout.getChildCount(); i < l; i++) {
            View view = toolMenuLayout.getChildAt(i);
            ThingListParam tagParam = (ThingListParam) view.getTag();
            // 如果是标签，取得超时标签
            if (!tagParam.getFactor().equals(Tag.OUTTIME_TAG_ID)
                    || !tagParam.getType().equals(ThingListParam.ThingListType.Tag)) continue;
            outTimeTag = TagSys.getTag(Tag.OUTTIME_TAG_ID);
            if (outTimeTag != null) {
                TextView item = (TextView) view;
                // 如果有需要办的超时事务，则红色显示，否则使用灰色显示
                if (outTimeTag.getTodoThingsSum() > 0) {
                    item.setText(getString(R.string.outTimeTodo)
                            + "(" + outTimeTag.getTodoThingsSum() + ")");
                    item.setTextColor(ContextCompat.getColor(getContext(), R.color.timeOut));
                } else {
                    item.setText(getString(R.string.outTimeTodo));
                    item.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
                }
            }
            break;
        }
    }

    /**
     * 快捷方式项被点击
     *
     * @param item
     */
    private void onItemClicked(ShortcutMenuItems.ShortcutMenuItem item) {
        if (item == null) return;
        // 9000000 is the id ShortcutMenuItems.reload gives the trailing add item, whose param is
        // null; it opens the tag picker instead of a list.
        if (item.getId() == 9000000L) {
            showTagPicker();
        } else {
            setAdminExpanded(false);
            // Unlike the bar, which hands over a clone, the grid passes the item's own param.
            if (listener != null) listener.onShortcutSelected(item.getParam());
        }
    }

    /**
     * 保存改变后的快捷入口列表
     */
    private void saveShortcutOrder() {
        List<ThingListParam> list = new ArrayList<>();
        // 最后一个是加号
        for (int i = 0; i < draggableAdapter.items.size() - 1; i++) {
            list.add(draggableAdapter.items.getItem(i).getParam());
        }

        AppSettings.setShortcutParams(list);

        reloadShortcuts();
    }

    /**
     * 从首选项加载快捷方式
     */
    private void reloadShortcuts() {
        // Each saved param is turned into a bar view; params for which createShortcutView returns
        // null are collected and removed from the saved list, so a deleted thing or a tag with an
        // empty name does not keep an unusable shortcut.
        List<ThingListParam> saveItems = AppSettings.getShortcutParams();
        List<ThingListParam> delItems = new ArrayList<>();

        toolMenuLayout.removeAllViews();
        // 加入引号及标签
        int padding = DensityUtils.dp2px(getContext(), 5);
        TextView item;

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                outValue, true);

        for (final ThingListParam param : saveItems) {
            item = createShortcutView(param, outValue, padding);
            if (item == null)
                delItems.add(param);
            else
                toolMenuLayout.addView(item);
        }

        // 由于删除选定的快捷方式，导致之后无法使用，因此删除
        if (delItems.size() > 0) {
            for (ThingListParam delItem : delItems) {
                saveItems.remove(delItem);
            }

            // Only written back when something was dropped; note that a locked app also makes
            // Thing shortcuts return null, so they are removed here as well.
            AppSettings.setShortcutParams(saveItems);
        }

        // 更新菜单中的超时文字信息
        updateOutTimeLabel();
    }

    /**
     * 加入设置里的菜单
     *
     * @param param
     * @return true-成功加入，false-加入失败
     */
    private boolean appendShortcut(ThingListParam param) {
        List<ThingListParam> saveItems = AppSettings.getShortcutParams();

        // Duplicates are rejected by the list's contains, with a toast, before any view is built.
        if (saveItems.contains(param)) {
            //打开已经存在的菜单
            Toast.makeText(getContext(), getString(R.string.listAlreadyExist), Toast.LENGTH_SHORT).show();
            return false;
        }

        // 加入引号及标签
        int padding = DensityUtils.dp2px(getContext(), 8);
        TextView item;

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                outValue, true);

        // The param is persisted only after a view could be built for it; on failure nothing is
        // saved and an error toast is shown.
        item = createShortcutView(param, outValue, padding);

        if (item == null) {
            Toast.makeText(getContext(), getString(R.string.express_err), Toast.LENGTH_SHORT).show();
            return false;
        }

        toolMenuLayout.addView(item);

        // 将引号加入设置
        saveItems.add(param);
        AppSettings.setShortcutParams(saveItems);

        return true;
    }

    /**
     * 创建快捷方式文字
     *
     * @param param 事务搜索参数
     * @return 创建好的文字,null表示无法创建
     */
    private TextView createShortcutView(final ThingListParam param, TypedValue outValue, int padding) {
        String title;

        // 如果是事务，则取得事务的标题
        if (param.getType() == ThingListParam.ThingListType.Thing) {
            // 如果是设置中的单个事务，则增加锁定判断
            if (Tool.isLocked(getContext())) return null;
            // A Thing factor holds one or two comma-separated ids: "a,b" looks up getThing("a",
            // "b"), while "a" alone looks up getThing("a", "").
            String[] ids = param.getFactor().split(",");
            Thing thing = new ThingSys().getThing(ids[0], ids.length < 2 ? "" : ids[1]);
            if (thing == null || thing.isDel()) {
                return null;
            } else {
                title = thing.getTitle();
            }
        } else {
            title = param.getName(getContext());
        }

        // An empty title also yields null, which makes reloadShortcuts drop the entry from the
        // saved list.
        if (title.isEmpty()) return null;
        // 创建标签显示区域
        final TextView textView = new TextView(getContext());

        textView.setText(title);
        textView.setMaxWidth(maxTextWidth);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        textView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setBackgroundResource(outValue.resourceId);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
        textView.setClickable(true);
        textView.setTextSize(16);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 向主界面传递菜单参数
                if (listener != null)
                    listener.onShortcutSelected(((ThingListParam) view.getTag()).clone());
            }
        });
        // 长按打开管理模式
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setAdminExpanded(true);
                return true;
            }
        });

        // The param is stored as the tag because updateOutTimeLabel and the click handler read it
        // back from the view.
        textView.setTag(param);

        return textView;
    }

    /**
     * 删除快捷方式
     *
     * @param curItem 当前快捷方式项
     */
    private void removeShortcut(ShortcutMenuItems.ShortcutMenuItem curItem) {
        // The item is found by id rather than by a stored position, so a removal still hits the
        // right row after drags have moved it.
        int pos = draggableAdapter.items.indexOf(curItem);
        if (pos >= 0) {
            draggableAdapter.items.removeAt(pos);
            draggableAdapter.notifyItemRemoved(pos);

            // Removing also rewrites the saved list and rebuilds the bar.
            saveShortcutOrder();
        }
    }

    /**
     * 加入新的快捷方式
     */
    private void showTagPicker() {
        TagAndGroupSelectOneFragment
                .newInstance(this, TagSelectOneFragment.SelectRange.All)
                .show(getFragmentManager(), "TagAndGroupSelectOneFragment");
    }

    /**
     * 选择了标签或者标签组后，将其加入快捷方式中
     *
     * @param tagParam
     */
    @Override
    public void onTagSelected(ThingListParam tagParam) {
        if (tagParam == null) return;

        // Stops if the param is a duplicate or no view could be made, so grid and saved list stay
        // aligned.
        if (appendShortcut(tagParam) == false) return;

        draggableAdapter.items.addItem(tagParam);
        // 新项插在最后的加号之前
        draggableAdapter.notifyItemInserted(draggableAdapter.items.size() - 2);
    }

    /**
     * 加入快捷方式
     *
     * @param param
     */
    public void addShortcut(ThingListParam param) {
        onTagSelected(param);
    }

    @Override
    public void onTagChanged(TagSys.TagChangeEvent event) {
        switch (event.type) {
            // edit, del and marge fall through to the same rebuild.
            case edit:

            case del:

            case marge:
                refreshMenu();
                break;

            case setTodoSum:
                if (Looper.myLooper() == Looper.getMainLooper()) {//如果当前线程为主线程
                    updateOutTimeLabel();
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateOutTimeLabel();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onTagGroupChanged(TagGroupSys.TagGroupChangeEvent event) {
        switch (event.type) {
            // add, del and edit all fall through to a full rebuild.
            case add:

            case del:

            case edit:
                refreshMenu();
                break;
        }
    }

    @Override
    public void onSyncStatusChanged(Sync.SyncStatus status) {
        switch (status) {
            case succeed:
                if (Looper.myLooper() == Looper.getMainLooper()) {//如果当前线程为主线程
                    updateOutTimeLabel();
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateOutTimeLabel();
                        }
                    });
                }
                break;
        }
    }

    private void refreshMenu() {
        // Runs rebuildMenu directly on the main thread, otherwise posts it to the activity's UI
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {//如果当前线程为主线程
            rebuildMenu();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rebuildMenu();
                }
            });
        }
    }

    private void rebuildMenu() {
        // 加载快捷方式
        reloadShortcuts();

        draggableAdapter.items.reload();
        draggableAdapter.notifyDataSetChanged();
    }

    public void setListener(OnShortcutSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Grid model: one item per saved shortcut plus a trailing add item with id 9000000 and a null
     * param.
     */
    private class ShortcutMenuItems {
        private List<ShortcutMenuItem> items = new LinkedList<>();
        /**
         * Next id for items added after a reload; ids from reload are 0 to n-1, so new ones
         * continue at n and do not collide before the next reload.
         */
        private long nextId = 0;

        public class ShortcutMenuItem {
            private final long id;
            private final String title;
            private final ThingListParam param;
            private final int viewType;

            ShortcutMenuItem(long id, String title, ThingListParam param, int viewType) {
                this.id = id;
                this.title = title;
                this.param = param;
                this.viewType = viewType;
            }

            public long getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public ThingListParam getParam() {
                return param;
            }

            public int getViewType() {
                return viewType;
            }
        }

        public ShortcutMenuItems() {
            reload();
        }

        /**
         * Ids are the saved list positions; e.g. 3 saved params get ids 0, 1, 2, nextId becomes 3,
         * and the add item is appended last.
         */
        public void reload() {
            items.clear();
            List<ThingListParam> params = AppSettings.getShortcutParams();
            for (int i = 0; i < params.size(); i++) {
                ThingListParam param = params.get(i);
                items.add(new ShortcutMenuItem(i, param.getName(getContext()), param, 0));
            }
            nextId = params.size();

            items.add(new ShortcutMenuItem(9000000, getContext().getString(R.string.add), null, 0));
        }


        public void addItem(ThingListParam param) {
            // Inserts before the add item. The id is the next unused id since the last reload.
            items.add(items.size() - 1, new ShortcutMenuItem(nextId++, param.getName(getContext()), param, 0));
        }

        public int size() {
            return items.size();
        }

        /**
         * Range-checked access that throws IndexOutOfBoundsException for positions outside 0 to
         * size-1.
         */
        public ShortcutMenuItem getItem(int index) {
            if (index < 0 || index >= size()) {
                throw new IndexOutOfBoundsException("index = " + index);
            }

            return items.get(index);
        }

        /**
         * Matches by id, not by object identity; returns -1 when no item has that id.
         */
        public int indexOf(ShortcutMenuItem item) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getId() == item.getId()) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Removes from the old position and inserts at the new one, which matches the position
         * semantics of notifyItemMoved.
         */
        public void move(int from, int to) {
            if (from == to) return;

            final ShortcutMenuItem item = items.remove(from);

            items.add(to, item);
        }

        public void removeAt(int pos) {
            items.remove(pos);
        }
    }

    private class ShortcutMenuDraggableGridAdapter extends RecyclerView.Adapter<ShortcutMenuDraggableGridAdapter.MyViewHolder>
            implements DraggableItemAdapter<ShortcutMenuDraggableGridAdapter.MyViewHolder> {
        /**
         * Shared model; the fragment also edits it directly and then sends the matching notify
         * calls itself.
         */
        private ShortcutMenuItems items;

        /**
         * In edit mode every item except the add item shows its delete button.
         */
        private boolean editMode = false;

        public class MyViewHolder extends AbstractDraggableItemViewHolder {
            public MyViewHolder(View v) {
                super(v);
                container = v.findViewById(R.id.container);
                titleView = v.findViewById(android.R.id.text1);
                deleteButton = v.findViewById(R.id.pvDel);
            }

            public FrameLayout container;
            public TextView titleView;
            public PrintView deleteButton;
        }

        public ShortcutMenuDraggableGridAdapter(ShortcutMenuItems items) {
            this.items = items;
            // Stable ids let the drag-drop manager and animator follow items across moves;
            // getItemId supplies each model item's id.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return items.getItem(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            return items.getItem(position).getViewType();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public MyViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_grid_item, parent, false);
            return new MyViewHolder(v);
        }

        /**
         * 设置是否可编辑
         * @param isEdit true进入编辑状态，false退出编辑状态
         */
        public void setEditMode(boolean isEdit){
            this.editMode = isEdit;
            // A full refresh is needed because every bound item shows or hides its delete button.
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            bindItem(holder, position);
        }

        /**
         * 绑定每一个控件
         *
         * @param holder
         * @param position
         */
        public void bindItem(MyViewHolder holder, int position) {
            final ShortcutMenuItems.ShortcutMenuItem item = items.getItem(position);

            // The add item gets the button color and never shows a delete button.
            final boolean isAddItem = item.getId() == 9000000L;

            holder.titleView.setText(item.getTitle());
            holder.titleView.setTextColor(ContextCompat.getColor(getContext(),
                    isAddItem ? R.color.btnColor : R.color.textColor));
            // 编辑模式中的删除按钮
            holder.deleteButton.setVisibility(isAddItem ? View.GONE : (editMode ? View.VISIBLE : View.GONE));
            // 删除按钮被点击
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeShortcut(item);
                }
            });

            // 办正常列表，点击进入标签
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap also leaves edit mode before handling the item.
                    setEditMode(false);
                    onItemClicked(item);
                }
            });
            // 长按进入编辑模式
            holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setEditMode(true);
                    return true;
                }
            });

            // Backgrounds are only reset when the drag manager marks the state as updated: the
            // item being dragged, items while any drag runs, and idle items each get their own
            // color; for the active item the foreground's state is also cleared via DrawableUtils.
            final int dragState = holder.getDragStateFlags();

            if (((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_UPDATED) != 0)) {
                int bgResId;

                if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_ACTIVE) != 0) {
                    bgResId = R.color.bg_item_dragging_active_state;

                    DrawableUtils.clearState(holder.container.getForeground());

                } else if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_DRAGGING) != 0) {
                    bgResId = R.color.bg_item_dragging_state;
                } else {
                    bgResId = R.color.light_grey;
                }

                holder.container.setBackgroundResource(bgResId);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            if (fromPosition == toPosition) {
                return;
            }

            // Called repeatedly as the dragged item passes positions; each step updates the model,
            // animates the move and persists the new order immediately.
            items.move(fromPosition, toPosition);

            notifyItemMoved(fromPosition, toPosition);

            saveShortcutOrder();
        }

        @Override
        public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
            return canStartDrag(holder, position, x, y);
        }

        /**
         * 能否拖拽，加号项不能拖拽
         * @param holder
         * @param position
         * @param x
         * @param y
         * @return
         */
        public boolean canStartDrag(MyViewHolder holder, int position, int x, int y) {
            // The add item cannot be picked up.
            return items.getItem(position).getId() != 9000000L;
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
            return getDraggableRange(holder, position);
        }

        public ItemDraggableRange getDraggableRange(MyViewHolder holder, int position) {
            // 最后的加号项不在拖拽范围内
            return new ItemDraggableRange(0, items.size() - 2);
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            // Any drop inside the draggable range is accepted.
            return true;
        }
    }
}
