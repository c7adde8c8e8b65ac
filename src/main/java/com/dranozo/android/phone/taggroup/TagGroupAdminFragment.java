/*
 * Shows tag groups from TagGroupSys in a three-column grid that can be reordered by long-press
 * drag, and reloads the grid whenever TagGroupSys reports an add, edit or delete. In select mode a
 * tap reports the group to the listener. Otherwise a trailing add entry with id 9000000 opens the
 * add dialog, a tap on a group opens its edit dialog, and a long press enters edit mode, which
 * shows delete buttons. The next touch on the grid leaves edit mode again. A drag first persists
 * the new position through TagGroupSys.move, then mirrors it in the local list and tells the
 * adapter.
 */
package com.dranozo.android.phone.taggroup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.thinglist.DraggableItemAnimator;
import com.dranozo.android.phone.utils.DrawableUtils;
import com.dranozo.entity.TagGroup;
import com.dranozo.sys.TagGroupSys;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * 标签分组管理
 */
public class TagGroupAdminFragment extends Fragment implements TagGroupSys.GroupChangeListener {
    /**
     * Select mode is kept in a field and saved with the instance state. The listener is not saved,
     * so after re-creation the host must call setListener again.
     */
    public static TagGroupAdminFragment newInstance(GroupSelectListener listener, boolean isSelectMode) {
        TagGroupAdminFragment fragment = new TagGroupAdminFragment();
        fragment.listener = listener;
        fragment.selectMode = isSelectMode;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring here, before onCreateView, lets GroupList.reload decide on the add entry with
        // the saved mode.
        if (savedInstanceState != null) {
            selectMode = savedInstanceState.getBoolean("IsSelectMode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.recycler_list_view, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch-down on the grid clears edit mode. Returning false leaves the event to
                // the items, so a tap or long press still works after edit mode is cleared.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    adapter.setEditMode(false);
                }
                return false;
            }
        });
        layoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);

        // Drag & Drop
        dragDropManager = new RecyclerViewDragDropManager();
        // Drags start only from a 750 ms long press, never from plain movement.
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setInitiateOnMove(false);
        dragDropManager.setLongPressTimeout(750);

        // The adapter's GroupList starts empty and is filled by reloadGroups at the end of this
        // method.
        adapter = new TagGroupDraggableGridAdapter(new GroupList());
        wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);
        final DraggableItemAnimator animator = new DraggableItemAnimator();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        recyclerView.setItemAnimator(animator);

        dragDropManager.attachRecyclerView(recyclerView);
        // Every group change reloads the list through onTagGroupChanged. The listener is removed
        // again in onDestroy.
        TagGroupSys.addListener(this);
        // The first load runs after the adapter exists, because reloadGroups uses its list
        // directly.
        reloadGroups();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putBoolean("IsSelectMode", selectMode);
    }

    @Override
    public void onPause() {
        // Any drag still in progress is cancelled so it does not survive into the paused state.
        dragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Teardown releases the drag manager, detaches the animator and adapter from the view,
        // then releases the wrapped adapter chain. Nulling adapter lets a reload posted from
        // another thread see null and skip.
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
        // Removing the listener ends change events for this instance, matching the addListener
        // call in onCreateView.
        TagGroupSys.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public boolean isEditing() {
        // Edit mode lives in the adapter, so this reflects the last setEditMode call from a tap,
        // long press or touch.
        return adapter.isEditMode();
    }

    public void exitEditMode() {
        adapter.setEditMode(false);
    }

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private TagGroupDraggableGridAdapter adapter;
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewDragDropManager dragDropManager;
    private GroupSelectListener listener;
    private boolean selectMode = false;

    //region 私有方法
    private void reloadGroups() {
        // Rebuilds the whole list and redraws every item, so all item ids are reassigned from the
        // new order.
        adapter.groupList.reload();
        adapter.notifyDataSetChanged();
    }

    private void openAddGroupDialog() {
        // Opens the same dialog class, under the same tag, as openEditDialog, but here for adding
        // a new group.
        TagGroupEditFragment.newInstance("").show(getFragmentManager(), "TagGroupEditFragment");
    }

    private void confirmDelete(final TagGroup group) {
        // The add entry carries a null group, so it never reaches the dialog.
        if (group == null) return;
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.confirmDel) + " " + group.getName() + "?")
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // On success the list is refreshed by the del event in onTagGroupChanged, not
                        // here.
                        if (!new TagGroupSys().delete(group)) {
                            // Only a failed delete is reported, as a short toast.
                            Toast.makeText(getContext(), getString(R.string.del) + getString(R.string.fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).create();
        dialog.show();
    }

    private void openEditDialog(TagGroup group) {
        if (group != null) {
            TagGroupEditFragment.newInstance(group.getGroupId())
                    .show(getFragmentManager(), "TagGroupEditFragment");
        }
    }

    private void moveGroup(GroupList.GroupItem fromItem, int position) {
        // The target position is the adapter position, which is handed to TagGroupSys before the
        // local list changes.
        new TagGroupSys().move(fromItem.group, position);
    }

    private void notifyGroupSelected(TagGroup group) {
        if (listener != null) {
            listener.onGroupSelected(group);
        }
    }
    //endregion

    @Override
    public void onTagGroupChanged(TagGroupSys.GroupChangeEvent event) {
        switch (event.type) {
            case add:
            case edit:
            case del:
                // On the main thread the list reloads at once. From any other thread the reload is
                // posted to the UI thread, where it checks adapter because the fragment may have
                // been destroyed in between.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    reloadGroups();
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) reloadGroups();
                        }
                    });
                }
                // Event types other than add, edit and del leave the list as it is.
                break;
        }
    }

    public interface GroupSelectListener {
        void onGroupSelected(TagGroup group);
    }

    /**
     * Used by a host after re-creation, since newInstance is the only other place the listener is
     * set.
     */
    public void setListener(GroupSelectListener listener) {
        this.listener = listener;
    }

    private class TagGroupDraggableGridAdapter extends RecyclerView.Adapter<TagGroupDraggableGridAdapter.MyViewHolder> implements DraggableItemAdapter<TagGroupDraggableGridAdapter.MyViewHolder> {
        /**
         * When true, delete buttons show on every real group. It is changed only through
         * setEditMode, which also rebinds all items.
         */
        private boolean editMode = false;
        /**
         * Shared with the fragment: reloadGroups rebuilds it in place, and onMoveItem reorders it.
         */
        private GroupList groupList;

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public int getItemCount() {
            return groupList.size();
        }

        @Override
        public long getItemId(int position) {
            // Stable ids come from GroupItem ids: the group's index at the last reload, or 9000000
            // for the add entry. A move keeps each item's id, which the drag manager relies on.
            return groupList.getItem(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            // Every item uses view type 0, so all items share one layout.
            return groupList.getItem(position).getViewType();
        }

        public void setEditMode(boolean isEdit) {
            this.editMode = isEdit;
            // A full rebind is needed so each item's delete button picks up the new mode.
            notifyDataSetChanged();
        }

        public boolean isEditMode() {
            return this.editMode;
        }

        public class MyViewHolder extends AbstractDraggableItemViewHolder {
            public FrameLayout container;
            public TextView titleView;
            public PrintView deleteButton;

            public MyViewHolder(View itemView) {
                super(itemView);
                container = (FrameLayout) itemView.findViewById(R.id.container);
                titleView = (TextView) itemView.findViewById(android.R.id.text1);
                deleteButton = (PrintView) itemView.findViewById(R.id.pvDel);
            }
        }

        public TagGroupDraggableGridAdapter(GroupList gList) {
            this.groupList = gList;
            // DraggableItemAdapter required stable ID, and also
            // have to implement the getItemId() method appropriately.
            setHasStableIds(true);
        }

        public MyViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View v = inflater.inflate(R.layout.list_grid_item, parent, false);

            return new MyViewHolder(v);
        }

        public void bindItem(final MyViewHolder holder, int position) {
            final GroupList.GroupItem item = groupList.getItem(position);
            // The add entry is recognised only by its id of 9000000. Its title gets the button
            // colour, and real groups get the text colour.
            final boolean isAdd = (item.getId() == 9000000);
            holder.titleView.setText(item.getTitle());
            holder.titleView.setTextColor(ContextCompat.getColor(getContext(), isAdd ? R.color.btnColor : R.color.textColor));
            // The delete button shows only on a real group while edit mode is on, and the add
            // entry never has one.
            holder.deleteButton.setVisibility(!isAdd && editMode ? View.VISIBLE : View.GONE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(item.group);
                }
            });
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any tap ends edit mode before acting, which also rebinds all items.
                    setEditMode(false);
                    if (item.getId() == 9000000) {
                        openAddGroupDialog();
                    } else {
                        // In select mode a tap reports the group to the listener. Otherwise it
                        // opens that group's edit dialog.
                        if (selectMode) notifyGroupSelected(item.group);
                        else openEditDialog(item.group);
                    }
                }
            });
            holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Edit mode is reached only outside select mode. Setting it rebinds the items,
                    // so the delete buttons show.
                    if (!selectMode) setEditMode(true);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
            // The background is only touched when the drag manager marks the state as updated: the
            // active item gets the active colour, other items during a drag get the dragging
            // colour, and the rest go back to light grey.
            final int dragState = holder.getDragStateFlags();
            if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_UPDATED) != 0) {
                int bgResId;
                if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_ACTIVE) != 0) {
                    bgResId = R.color.bg_item_dragging_active_state;
                    // need to clear drawable state here to get correct appearance of the dragging item.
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
        public void onMoveItem(int fromPosition, int toPosition) {
            // The order matters: persist first with the item still at fromPosition, then move it
            // in the local list, then animate. For example, moving from 0 to 2 turns A, B, C, D
            // into B, C, A, D.
            if (fromPosition != toPosition) {
                moveGroup(groupList.getItem(fromPosition), toPosition);
                groupList.moveItem(fromPosition, toPosition);
                notifyItemMoved(fromPosition, toPosition);
            }
        }

        @Override
        public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
            // Blocks dragging the add entry. Its id, not its position, decides this.
            return groupList.getItem(position).getId() != 9000000;
        }

        /**
         * In select mode there is no add entry, so only one is subtracted: with 3 groups, size is
         * 3 and items may move within 0..2.
         */
        @Override
        public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
            // The add entry, when present, is excluded. With 4 groups plus the add entry, size is 5
            // and items may move within 0..3.
            return new ItemDraggableRange(0, groupList.size() - (selectMode ? 1 : 2));
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            // Any drop inside the draggable range is accepted, so the range alone keeps groups
            // from moving past the add entry.
            return true;
        }
    }

    /**
     * 标签分组列表
     */
    private class GroupList {
        /**
         * Holds the items in display order: the groups in the order TagGroupSys returns them, then
         * the add entry outside select mode.
         */
        private List<GroupItem> items = new LinkedList<>();

        public GroupList() {
        }

        /**
         * Each reload replaces all items, so edits and moves made elsewhere show after the next
         * change event.
         */
        public void reload() {
            items.clear();
            // 加载数据
            List<TagGroup> groups = TagGroupSys.getTagGroups();
            items.clear();
            for (int i = 0; i < groups.size(); i++) {
                TagGroup group = groups.get(i);
                // The id is the group's index in this load, so ids stay unique within one load and
                // need no id from the group itself.
                items.add(new GroupItem(i, group.getName(), group, 0));
            }
            // 如果不是选择模式 最后添加一个分组入口
            if (!selectMode) items.add(new GroupItem(9000000, getString(R.string.add), null, 0));
        }

        public int size() {
            return items.size();
        }

        public GroupItem getItem(int index) {
            // Out-of-range indexes fail with an explicit IndexOutOfBoundsException that names the
            // index.
            if (index < 0 || index >= size()) {
                throw new IndexOutOfBoundsException("index = " + index);
            }
            return items.get(index);
        }

        public void moveItem(int fromIdx, int toIdx) {
            if (fromIdx != toIdx) {
                // Removing first and then inserting at toIdx gives the final position toIdx in
                // both directions. For example, moving 3 to 1 in A, B, C, D gives A, D, B, C.
                final GroupItem item = items.remove(fromIdx);
                items.add(toIdx, item);
            }
        }

        public class GroupItem {
            /**
             * Serves as the adapter's stable item id. It is 9000000 for the add entry, which
             * bindItem and onCheckCanStartDrag test for.
             */
            private final long id;
            private final String title;
            private final int viewType;
            /**
             * Null only for the add entry.
             */
            private final TagGroup group;

            GroupItem(long id, String title, TagGroup group, int viewType) {
                this.id = id;
                this.title = title;
                this.group = group;
                this.viewType = viewType;
            }

            public long getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public TagGroup getGroup() {
                return group;
            }

            public int getViewType() {
                return viewType;
            }
        }
    }
}
