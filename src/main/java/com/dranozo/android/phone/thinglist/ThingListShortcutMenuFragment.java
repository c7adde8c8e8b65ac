/*
 * Shows the user's saved shortcut list params in two forms: a strip of TextViews in toolMenuParent
 * for quick picks, and a draggable 3-column grid in the admin layout that ends with an "add"
 * entry. ConfigCenter's shortcut menu list is the stored source for both. reloadMenu rebuilds the
 * strip from it, MenuData rebuilds the grid from it, and edits in the grid are written back by
 * saveMenuOrder, which then rebuilds the strip. Listeners registered on TagSys, TagGroupSys and
 * Sync in onCreateView trigger refreshes on the main thread and are removed in onDestroyView. Item
 * clicks go to the host through OnParamClickListener.
 */
package com.dranozo.android.phone.thinglist;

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
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.tag.TagSelectOneFragment;
import com.dranozo.android.phone.taggroup.TagAndGroupSelectOneFragment;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.android.phone.utils.DrawableUtils;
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

/**
 * 快捷菜单
 */

public class ThingListShortcutMenuFragment extends Fragment implements View.OnClickListener,
        Sync.SyncListener, TagAndGroupSelectOneFragment.ThingListCallback,
        TagGroupSys.GroupChangeListener, TagSys.TagChangeListener {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Created in onViewCreated and released and nulled in onDestroyView.
     */
    private RecyclerViewDragDropManager dragDropManager;
    /**
     * The library's wrapper around shortcutAdapter; this, not the inner adapter, is what the
     * RecyclerView gets.
     */
    private RecyclerView.Adapter wrappedAdapter;
    /**
     * The unwrapped adapter, kept so its menuData and edit mode can be reached directly.
     */
    private ShortcutMenuDraggableGridAdapter shortcutAdapter;

    /**
     * Replaced in onCreateView by 200 dp converted to pixels; createMenuView uses it as the
     * maximum width of each strip TextView.
     */
    private int maxTextWidth = 300;
    /**
     * Converted from 6 dp in onCreateView and applied to all four sides of each strip TextView.
     */
    private int itemPadding;

    private View rootView;
    private LinearLayout toolMenuParent;
    private LinearLayout adminLayout;
    private PrintView downButton;

    /**
     * Set by setItemClickListener and cleared in onDetach, so every use checks it for null.
     */
    private ThingListShortcutMenuFragment.OnParamClickListener itemClickListener;

    /**
     * Set only by setMenuVisible; while true, setMenuVisibleAnimated does nothing, so a visibility
     * set through setMenuVisible holds until setMenuVisible(true) is called.
     */
    private boolean hidden = false;//自动隐藏的关键参数

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.thing_list_shortcut_menu_fragment, container, false);
        toolMenuParent = rootView.findViewById(R.id.ly_tool_menu_parent);
        adminLayout = rootView.findViewById(R.id.ly_admin);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        downButton = rootView.findViewById(R.id.pv_downButton);
        downButton.setOnClickListener(this);
        // The three listeners registered here are removed in onDestroyView; their callbacks
        // rebuild views, so they must not outlive the view.
        TagSys.addListener(this);//关联数据更改事件
        TagGroupSys.addListener(this);//关联分组改变
        Sync.addListener(this);//关联同步事件
        // Turns the 200 dp cap into pixels for this screen.
        maxTextWidth = DensityUtils.dp2px(getContext(), 200.0F);
        itemPadding = DensityUtils.dp2px(getContext(), 6.0F);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Builds only the strip; the grid adapter is created further down, and reloadMenu does not
        // touch it.
        reloadMenu();
        hidden = false;
        // Finds the same RecyclerView again, since getView() returns the rootView inflated in
        // onCreateView.
        recyclerView = getView().findViewById(R.id.recycler_view);
        rootView.findViewById(R.id.txt_admin).setOnClickListener(this);
        layoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);

        // drag & drop manager
        dragDropManager = new RecyclerViewDragDropManager();
        // A drag begins only after a 750 ms long press, not on a plain move; the grid item's own
        // long-click listener also reacts to a long press by entering edit mode.
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setInitiateOnMove(false);
        dragDropManager.setLongPressTimeout(750);
        //create adapter
        ShortcutMenuDraggableGridAdapter myItemAdapter = new ShortcutMenuDraggableGridAdapter(new MenuData());
        this.shortcutAdapter = myItemAdapter;
        wrappedAdapter = dragDropManager.createWrappedAdapter(myItemAdapter);      // wrap for dragging

        final DraggableItemAnimator animator = new DraggableItemAnimator();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        recyclerView.setItemAnimator(animator);

        // Attached after the wrapped adapter is set on the RecyclerView.
        dragDropManager.attachRecyclerView(recyclerView);
    }

    @Override
    public void onPause() {
        // Ends any drag in progress so it does not carry on while the fragment is paused.
        dragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clicks that arrive after this point reach no host, because each click path checks the
        // listener for null.
        itemClickListener = null;
    }

    @Override
    public void onDestroyView() {
        // Releases the drag manager first, then detaches the adapter, then releases the wrapper
        // chain. References are cleared so the views can be collected.
        // Undoes the registrations made in onCreateView.
        TagSys.removeListener(this);//取消关联数据更改事件
        TagGroupSys.removeListener(this);//取消关联分组改变
        Sync.removeListener(this);//取消关联同步事件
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
        shortcutAdapter = null;
        layoutManager = null;
        super.onDestroyView();
    }

    /**
     * 动画显示隐藏
     *
     * @param visible 是否显示
     */
    public void setMenuVisibleAnimated(final boolean visible) {
        // Acts only when the menu was not hidden through setMenuVisible and the requested state
        // differs from the current one. The visibility change is posted with zero delay to a
        // Handler on the calling thread's Looper, so it runs after the current work. When hiding,
        // setAdminVisible(false) runs while rootView is still visible, so it passes its GONE check
        // and closes the admin layout.
        if (!hidden && visible != (rootView.getVisibility() == View.VISIBLE)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }, 0);
            if (!visible) {
                setAdminVisible(false);
            }
        }
    }

    /**
     * Records the explicit choice in hidden and changes visibility at once. When hiding, rootView
     * is already GONE when setAdminVisible(false) runs, so that call leaves the admin layout as it
     * was.
     */
    public void setMenuVisible(final boolean visible) {
        hidden = !visible;
        rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
        setAdminVisible(false);
    }

    @Override
    public void onClick(View v) {
        // txt_admin always closes the admin layout; the down button toggles it, opening it when it
        // is GONE and closing it otherwise.
        switch (v.getId()) {
            case R.id.txt_admin:
                setAdminVisible(false);
                break;
            case R.id.pv_downButton:
                setAdminVisible(adminLayout.getVisibility() == View.GONE);
                break;
        }
    }

    public boolean isAdminVisible() {
        return adminLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * 设置编辑控制是否显示
     *
     * @param visible true:显示，false:隐藏
     */
    public void setAdminVisible(boolean visible) {
        // Does nothing while rootView is GONE. Otherwise it swaps the strip container and the
        // admin grid, shows txt_admin only with the grid, resets edit mode so no delete buttons
        // remain, and flips the arrow icon.
        if (rootView.getVisibility() != View.GONE) {
            adminLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.sc_tool_menu).setVisibility(visible ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.txt_admin).setVisibility(visible ? View.VISIBLE : View.GONE);
            shortcutAdapter.setEditMode(false);
            downButton.setIconTextRes(visible ? R.string.ico_arrow_up : R.string.ico_arrow_down);
        }
    }

    /**
     * 刷新快捷项数值
     */
    private void refreshTagCounts() {
        int tagNum = toolMenuParent.getChildCount();
        Tag outTimeTag = TagSys.getTag(Tag.OUTTIME_TAG_ID);
        Tag inboxTag = TagSys.getTag(Tag.INBOX_TAG_ID);
        List<ThingListParam> menuParams = ConfigCenter.getShortcutMenus();
        List<View> needRemoveTag = new ArrayList<>();
        boolean isHasOutTimeTag = false;
        boolean isHasInboxTag = false;
        for (int i = 0; i < tagNum; i++) {
            View v = toolMenuParent.getChildAt(i);
            ThingListParam param = (ThingListParam) v.getTag();
            if (param.getType() == ThingListParam.ThingListType.Tag) {
                if (param.getFactor().equals(Tag.OUTTIME_TAG_ID)) {
                    isHasOutTimeTag = true;
                    if (containsParam(param, menuParams) || outTimeTag.getTodoThingsSum() >= 1) {
                        updateTagLabel((TextView) v, outTimeTag, true);
                    } else {
                        needRemoveTag.add(v);
                    }
                }
                if (param.getFactor().equals(Tag.INBOX_TAG_ID)) {
                    isHasInboxTag = true;
                    if (containsParam(param, menuParams) || inboxTag.getTodoThingsSum() >= 1) {
                        updateTagLabel((TextView) v, inboxTag, false);
                    } else {
                        needRemoveTag.add(v);
                    }
                }
            }
        }
        // Views are removed after the loop, because removing them inside it would shift the
        // indexes that getChildAt walks.
        for (View v : needRemoveTag) {
            toolMenuParent.removeView(v);
        }
        if (!isHasInboxTag && inboxTag != null && inboxTag.getTodoThingsSum() > 0) {
            ThingListParam param = new ThingListParam();
            param.setType(ThingListParam.ThingListType.Tag);
            param.setFactor(Tag.INBOX_TAG_ID);
            TextView v = createMenuView(param);
            updateTagLabel(v, inboxTag, false);
            toolMenuParent.addView(v, 0);
        }
        if (!isHasOutTimeTag && outTimeTag != null && outTimeTag.getTodoThingsSum() >= 1) {
            ThingListParam param = new ThingListParam();
            param.setType(ThingListParam.ThingListType.Tag);
            param.setFactor(Tag.OUTTIME_TAG_ID);
            TextView v = createMenuView(param);
            updateTagLabel(v, outTimeTag, true);
            toolMenuParent.addView(v, 0);
        }
    }

    /**
     * 更新标签快捷项
     *
     * @param v      标签快捷项视图
     * @param tag    标签
     * @param isTime true:超时，false：收件箱
     */
    private void updateTagLabel(TextView v, Tag tag, boolean isTime) {
        if (tag != null) {
            String title = getString(isTime ? R.string.outTimeTodo : R.string.inbox);
            if (tag.getTodoThingsSum() > 0) {
                v.setText(title + "(" + tag.getTodoThingsSum() + ")");
                v.setTextColor(ContextCompat.getColor(getContext(), isTime ? R.color.timeOut : R.color.nearTime));
            } else {
                v.setText(title);
                v.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
            }
        }
    }

    /**
     * 判断菜单集合中是否包含快捷项目
     *
     * @param param 判断的项目
     * @param menus 菜单集合
     * @return 是否
     */
    private boolean containsParam(ThingListParam param, List<ThingListParam> menus) {
        // Matches with ThingListParam.equals, the same test List.contains uses in addMenuParam.
        boolean contain = false;
        for (ThingListParam p : menus) {
            if (p.equals(param)) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    /**
     * 点击菜单
     *
     * @param item 点击的项目
     */
    private void handleMenuItemClick(MenuData.MenuItem2 item) {
        // The add entry opens the selector and leaves the admin grid open. Any other entry closes
        // the grid and passes the item's own param to the host, while strip clicks pass a clone.
        if (item != null) {
            if (item.getId() == MenuData.ADD_ITEM_ID) {
                showTagSelector();
            } else {
                setAdminVisible(false);
                if (itemClickListener != null) {
                    itemClickListener.onParamClick(item.getParam());
                }
            }
        }
    }

    /**
     * 保存菜单顺序
     */
    private void saveMenuOrder() {
        // Collects the params of every grid item except the last, the add entry. That entry stays
        // last because it cannot be dragged, the drag range stops one short of it, and addItem
        // inserts before it. With 3 params plus the add entry, positions 0..2 are saved. Then
        // reloadMenu rebuilds the strip in the new order; the grid keeps its items and ids.
        List<ThingListParam> params = new ArrayList<>();
        for (int i = 0; i < shortcutAdapter.menuData.getCount() - 1; i++) {
            MenuData.MenuItem2 item = shortcutAdapter.menuData.getItem(i);
            params.add(item.getParam());
        }
        ConfigCenter.saveShortcutMenus(params);
        reloadMenu();
    }

    /**
     * 加载快捷菜单
     */
    private void reloadMenu() {
        // Params whose view cannot be built, because the thing is deleted or missing or the title
        // is empty, are dropped from the stored list so they do not come back. They are removed
        // after the loop, so the list is not changed while it is being iterated. refreshTagCounts
        // then adjusts the overdue and inbox entries.
        List<ThingListParam> menuParams = ConfigCenter.getShortcutMenus();
        toolMenuParent.removeAllViews();//清空菜单
        List<ThingListParam> needRemoveParam = new ArrayList<>();//需要移除的项目
        for (ThingListParam param : menuParams) {
            TextView v = createMenuView(param);
            if (v == null) {
                needRemoveParam.add(param);
            } else {
                toolMenuParent.addView(v);
            }
        }
        if (needRemoveParam.size() > 0) {
            for (ThingListParam param : needRemoveParam) {
                menuParams.remove(param);
            }
            ConfigCenter.saveShortcutMenus(menuParams);
        }
        refreshTagCounts();
    }

    /**
     * 添加菜单项目
     *
     * @param param 添加的项目
     * @return 是否已经添加
     */
    private boolean addMenuParam(ThingListParam param) {
        // Returns false with a toast when the param is already saved or no view can be built for
        // it. Otherwise it appends the view to the strip and stores the param. onParamSelected
        // updates the grid only on true, which keeps the strip and the grid in step.
        boolean isOk = false;
        List<ThingListParam> menuParams = ConfigCenter.getShortcutMenus();
        if (menuParams.contains(param)) {//判断是否已经添加了
            Toast.makeText(getContext(), getString(R.string.listAlreadyExist), Toast.LENGTH_SHORT).show();
        } else {
            TextView v = createMenuView(param);
            if (v == null) {
                Toast.makeText(getContext(), getString(R.string.express_err), Toast.LENGTH_SHORT).show();
            } else {
                toolMenuParent.addView(v);
                menuParams.add(param);
                ConfigCenter.saveShortcutMenus(menuParams);
                isOk = true;
            }
        }
        return isOk;
    }

    /**
     * 创建菜单项目
     *
     * @param param 菜单参数
     * @return 菜单视图，事项已删除或标题为空时返回null
     */
    private TextView createMenuView(ThingListParam param) {
        // For a Thing param, the factor is split on commas: "abc,def" looks up getThing("abc",
        // "def"), and "abc" looks up getThing("abc", ""). A missing or deleted thing returns null.
        // Other types take their title from getName, and an empty title also yields null, which
        // reloadMenu and addMenuParam treat as unusable.
        TextView v = null;
        String title;
        if (param.getType() == ThingListParam.ThingListType.Thing) {//事项，则检查事项是否存在
            String[] paramIds = param.getFactor().split(",");
            Thing thing = new ThingSys().getThing(paramIds[0], paramIds.length < 2 ? "" : paramIds[1]);
            if (thing == null || thing.isDel()) {
                return null;//已删除的事项直接返回null
            }
            title = thing.getTitle();
        } else {
            title = param.getName(getContext());
        }
        if (!title.isEmpty()) {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            DensityUtils.dp2px(getContext(), 8.0F);
            v = new TextView(getContext());
            v.setText(title);
            v.setMaxWidth(maxTextWidth);
            v.setSingleLine();
            v.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            v.setBackgroundResource(outValue.resourceId);
            v.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
            v.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
            v.setClickable(true);
            v.setTextSize(16);
            // Reads the param back from the view tag and passes a clone of it to the host.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onParamClick(((ThingListParam) v.getTag()).clone());
                    }
                }
            });
            // A long press on any strip entry opens the admin grid.
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setAdminVisible(true);
                    return true;
                }
            });
            // Both the click listener and refreshTagCounts read this tag.
            v.setTag(param);
        }
        return v;
    }

    /**
     * 移除菜单项目
     *
     * @param item 移除的项目
     */
    private void removeMenuItem(MenuData.MenuItem2 item) {
        // Looks the item up by id, so a stale item object from an earlier bind still finds its
        // entry; -1 means it is gone and nothing happens. Removing it also stores the new list and
        // rebuilds the strip through saveMenuOrder.
        int index = shortcutAdapter.menuData.indexOfItem(item);
        if (index >= 0) {
            shortcutAdapter.menuData.removeItemAt(index);
            shortcutAdapter.notifyItemRemoved(index);
            saveMenuOrder();
        }
    }

    /**
     * 显示列表选择
     */
    private void showTagSelector() {
        // This fragment is passed as the callback, and the chosen param comes back through
        // onParamSelected.
        TagAndGroupSelectOneFragment selectOneFrag = TagAndGroupSelectOneFragment.newInstance(this, TagSelectOneFragment.SelectRange.All);
        selectOneFrag.show(getFragmentManager(), "TagAndGroupSelectOneFragment");//显示
    }

    /**
     * 选择了快捷项目
     *
     * @param param 选择的项目
     */
    @Override
    public void onParamSelected(ThingListParam param) {
        // After addMenuParam has stored the param and added it to the strip, the grid inserts it
        // just before the add entry. With 3 params plus the add entry, the count becomes 5 and the
        // new item sits at index 3, which is 5 - 2.
        if (param != null) {
            if (addMenuParam(param)) {
                shortcutAdapter.menuData.addItem(param);
                shortcutAdapter.notifyItemInserted(shortcutAdapter.menuData.getCount() - 2);
            }
        }
    }

    /**
     * 添加快捷项目
     *
     * @param param 添加的项目
     */
    public void onParamClick(ThingListParam param) {
        onParamSelected(param);
    }

    @Override
    public void onTagChanged(TagSys.TagChangeEvent event) {
        // Deleting, editing or merging a tag rebuilds the strip and the grid. setTodoSum only
        // relabels the strip's overdue and inbox entries. Events may arrive off the main thread,
        // so view work is moved to the UI thread; other event types are ignored.
        switch (event.type) {
            case del:/*删除*/
            case edit:/*编辑*/
            case marge:/*合并*/
                refreshMenuOnUiThread();
                break;
            case setTodoSum:/*设置待办事项总数*/
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    refreshTagCounts();
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshTagCounts();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onTagGroupChanged(TagGroupSys.GroupChangeEvent event) {
        // Adding, deleting or editing a group can change param names or validity, so the strip and
        // the grid are both rebuilt.
        switch (event.type) {
            case add:
            case del:
            case edit:
                refreshMenuOnUiThread();
                break;
        }
    }

    @Override
    public void onSyncStatusChanged(Sync.SyncStatus syncStatus) {
        // Only a successful sync triggers a rebuild; other statuses are ignored.
        switch (syncStatus) {
            case succeed:
                refreshMenuOnUiThread();
                break;
        }
    }

    private void refreshMenuOnUiThread() {
        // On the main thread the refresh runs directly; otherwise it goes through the activity's
        // runOnUiThread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshMenu();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshMenu();
                }
            });
        }
    }

    /**
     * 刷新菜单
     */
    private void refreshMenu() {
        // reloadMenu runs first because it may prune and store the list; MenuData.reload then
        // reads the pruned list, so the grid and the strip agree. notifyDataSetChanged is needed
        // because reload reassigns every id.
        reloadMenu();//重新加载菜单
        shortcutAdapter.menuData.reload();//重新加载事项
        shortcutAdapter.notifyDataSetChanged();
    }

    /**
     * 快捷菜单数据
     */
    private class MenuData {
        /**
         * Fixed id of the trailing add entry; the click, drag and bind code recognise the entry by
         * this value.
         */
        public final static long ADD_ITEM_ID = 9000000;
        /**
         * Order here is the grid order, and the last element is always the add entry.
         */
        private List<MenuItem2> items = new LinkedList<>();
        /**
         * Next id for addItem. reload sets it to the param count, so ids stay unique within the
         * list.
         */
        private long nextId = 0;

        public MenuData() {
            reload();
        }

        /**
         * Each param gets its position in the stored list as its id, and every entry has type 0,
         * so the grid uses a single view type.
         */
        public void reload() {
            items.clear();
            List<ThingListParam> menuParams = ConfigCenter.getShortcutMenus();
            for (int i = 0; i < menuParams.size(); i++) {
                ThingListParam param = menuParams.get(i);
                items.add(new MenuItem2(i, param.getName(getContext()), param, 0));
            }
            nextId = menuParams.size();
            //加最后一个添加按钮
            items.add(new MenuItem2(ADD_ITEM_ID, getContext().getString(R.string.add), null, 0));
        }

        public void addItem(ThingListParam param) {
            // Inserts just before the "add" entry. The id is the next unused one, so with 3
            // params after reload() the new entry gets id 3, one past the reload() ids 0..2.
            items.add(items.size() - 1, new MenuItem2(nextId++, param.getName(getContext()), param, 0));
        }

        public int getCount() {
            return items.size();
        }

        /**
         * Throws for any position outside 0..count-1 rather than returning null.
         */
        public MenuItem2 getItem(int position) {
            if (position < 0 || position >= getCount()) {
                throw new IndexOutOfBoundsException("index = " + position);
            }

            return items.get(position);
        }

        /**
         * Compares ids, not object identity, and returns -1 when no item matches.
         */
        public int indexOfItem(MenuItem2 item) {
            int i;
            for (i = 0; i < items.size(); i++) {
                if (items.get(i).getId() == item.getId()) {
                    break;
                }
            }
            return i < items.size() ? i : -1;
        }

        /**
         * Removes first and then inserts, so toPosition counts in the shortened list. For
         * [A,B,C,D], moving 0 to 2 gives [B,C,A,D], the same result notifyItemMoved expects.
         */
        public void moveItem(int fromPosition, int toPosition) {
            if (fromPosition == toPosition) {
                return;
            }

            final MenuItem2 item = items.remove(fromPosition);
            items.add(toPosition, item);
        }

        public void removeItemAt(int position) {
            items.remove(position);
        }

        /**
         * Immutable grid entry; the param is null only for the add entry.
         */
        public class MenuItem2 {
            private final long id;
            private final String title;
            private final ThingListParam param;
            private final int type;

            MenuItem2(long id, String title, ThingListParam param, int type) {
                this.id = id;
                this.title = title;
                this.param = param;
                this.type = type;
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

            public int getType() {
                return type;
            }
        }
    }

    /**
     * 拖拽适配器
     */
    private class ShortcutMenuDraggableGridAdapter extends RecyclerView.Adapter<ShortcutMenuDraggableGridAdapter.MyViewHolder>
            implements DraggableItemAdapter<ShortcutMenuDraggableGridAdapter.MyViewHolder> {

        private MenuData menuData;
        /**
         * When true, onBindViewHolder shows delete buttons on every entry except the add entry.
         */
        private boolean editMode = false;

        public ShortcutMenuDraggableGridAdapter(MenuData dataProvider) {
            // DraggableItemAdapter required stable ID, and also
            // have to implement the getItemId() method appropriately.
            this.menuData = dataProvider;
            this.setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            // Returns the MenuItem2 id, which moves with the item, so stable ids survive drags.
            final MenuData.MenuItem2 item = menuData.getItem(position);
            return item.getId();
        }

        @Override
        public int getItemViewType(int position) {
            return menuData.getItem(position).getType();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_grid_item, parent, false);
            return new MyViewHolder(v);
        }

        /**
         * 设置编辑模式
         *
         * @param editMode true编辑模式，false普通模式
         */
        public void setEditMode(boolean editMode) {
            // Rebinds every row, because delete-button visibility is set only in onBindViewHolder.
            this.editMode = editMode;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Listeners are set again on every bind and capture the item for this position. The
            // add entry uses btnColor and never shows a delete button.
            final MenuData.MenuItem2 item = menuData.getItem(position);
            final boolean isAddItem = item.getId() == MenuData.ADD_ITEM_ID;
            holder.titleView.setText(item.getTitle());
            holder.titleView.setTextColor(ContextCompat.getColor(ThingListShortcutMenuFragment.this.getContext(), isAddItem ? R.color.btnColor : R.color.textColor));

            holder.deleteButton.setVisibility(isAddItem || !editMode ? View.GONE : View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeMenuItem(item);
                }
            });
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A plain click leaves edit mode before the item is handled.
                    setEditMode(false);//非编辑模式
                    handleMenuItemClick(item);
                }
            });
            holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press turns on edit mode, which shows the delete buttons; the drag
                    // manager also starts drags on long press.
                    setEditMode(true);//编辑模式
                    return true;
                }
            });

            // set background resource (target view ID: container)
            final int dragState = holder.getDragStateFlags();

            // The background changes only when the library marks the drag flags as updated. The
            // dragged item gets the active color and a cleared foreground state, other items
            // during a drag get the dragging color, and otherwise light_grey is used.
            if (((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_UPDATED) != 0)) {
                int bgResId;

                if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_ACTIVE) != 0) {
                    bgResId = R.color.bg_item_dragging_active_state;

                    // clear drawable state of the dragging item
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
            return menuData.getCount();
        }

        @Override
        public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
            return canStartDrag(holder, position, x, y);
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
            return getDraggableRange(holder, position);
        }

        /**
         * Called at each step of a drag; every step stores the order and rebuilds the strip
         * through saveMenuOrder.
         */
        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            if (fromPosition == toPosition) {
                return;
            }

            menuData.moveItem(fromPosition, toPosition);

            notifyItemMoved(fromPosition, toPosition);
            saveMenuOrder();
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            // Every drop is allowed here; limits come from canStartDrag and getDraggableRange.
            return true;
        }

        /**
         * 是否可以开始拖拽
         *
         * @param holder   数据持有者
         * @param position 所在位置
         * @param x        x位置
         * @param y        y位置
         * @return 是否可以拖拽
         */
        public boolean canStartDrag(MyViewHolder holder, int position, int x, int y) {
            // The decision depends only on the item at this position, so any point on an entry
            // other than the add entry can start a drag.
            final MenuData.MenuItem2 item = menuData.getItem(position);
            boolean canStart = item.getId() != MenuData.ADD_ITEM_ID;//添加按钮不能拖动
            return canStart;
        }

        /**
         * 拖拽范围
         *
         * @param holder   数据持有者
         * @param position 所在位置
         * @return 可拖拽的范围
         */
        public ItemDraggableRange getDraggableRange(MyViewHolder holder, int position) {
            // With 3 params plus the add entry, the count is 4 and the range is 0..2, so no item
            // can be dropped into index 3.
            return new ItemDraggableRange(0, menuData.getCount() - 2);//-2是因为有一个保留的“添加”项
        }

        /**
         * Holds the views of list_grid_item: the container that takes clicks and drag backgrounds,
         * the title, and the delete button.
         */
        public class MyViewHolder extends AbstractDraggableItemViewHolder {
            public FrameLayout container;
            public TextView titleView;
            public PrintView deleteButton;

            public MyViewHolder(View v) {
                super(v);
                container = v.findViewById(R.id.container);
                titleView = v.findViewById(android.R.id.text1);
                deleteButton = v.findViewById(R.id.pvDel);
            }
        }
    }

    /**
     * 参数点击回调
     */
    public interface OnParamClickListener {
        /**
         * Strip clicks pass a clone of the stored param; grid clicks pass the grid item's param.
         */
        void onParamClick(ThingListParam param);
    }

    /**
     * 设置点击回调
     *
     * @param listener 回调
     */
    public void setItemClickListener(OnParamClickListener listener) {
        // The host sets this; onDetach clears it.
        this.itemClickListener = listener;
    }
}
