/*
 * Runs a dialog that creates a tag group or edits one, with name and remark fields and, in edit
 * mode only, a three-column drag-and-drop grid of the group's tags. An empty "editId" argument
 * selects create mode, which shows only the text fields and raises the keyboard. In edit mode,
 * loadGroup fills the fields and then setupRecyclerView builds the grid, wraps its adapter in a
 * RecyclerViewDragDropManager and registers with TagGroupSys for change events. Adding, deleting
 * and reordering tags are written to TagGroupSys as soon as they happen. Adds and deletes reach
 * the grid only through onTagGroupChanged, which reloads the list, and onDestroyView undoes the
 * grid setup and unregisters the listener.
 */
package com.dranozo.android.phone.taggroup;

import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.tag.TagSelectOneFragment;
import com.dranozo.android.phone.tag.TagSelectOneFragment.OnTagSelectListener;
import com.dranozo.android.phone.thinglist.DraggableItemAnimator;
import com.dranozo.android.phone.utils.DrawableUtils;
import com.dranozo.entity.Tag;
import com.dranozo.entity.TagGroup;
import com.dranozo.entity.TagOfGroup;
import com.dranozo.sys.TagGroupSys;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.LinkedList;
import java.util.List;

public class TagGroupEditFragment extends DialogFragment implements View.OnClickListener, OnTagSelectListener, TagGroupSys.GroupChangeListener {
    /**
     * Group id taken from the "editId" argument and passed to every TagGroupSys call; empty in
     * create mode.
     */
    private String tagGroupId;
    private View rootView;
    private EditText nameEdit, remarkEdit;
    /**
     * Starts as true, so a fragment created without arguments behaves as create mode.
     */
    private boolean isNew = true;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Wrapper returned by the drag manager; this, not the inner adapter, is what the RecyclerView
     * is given.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewDragDropManager dragDropManager;
    private TagOfGroupDraggableGridAdapter adapter;

    /**
     * Pass an empty string to open the dialog in create mode; any other id opens edit mode for
     * that group.
     */
    public static TagGroupEditFragment newInstance(String groupId) {
        TagGroupEditFragment frag = new TagGroupEditFragment();
        Bundle args = new Bundle();
        args.putString("editId", groupId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.tagGroupId = getArguments().getString("editId");
            isNew = tagGroupId.isEmpty();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is removed because the layout supplies its own title text view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        rootView = inflater.inflate(R.layout.tag_group_edit_fragment, container, false);
        TextView txtTitle = (TextView) rootView.findViewById(R.id.txt_title);
        // Joins two strings with no separator, e.g. the add string followed by the tag-group
        // string.
        txtTitle.setText((isNew ? getString(R.string.add) : getString(R.string.edit)) + getString(R.string.tagGroup));
        rootView.findViewById(R.id.btn_ok).setOnClickListener(this);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);

        this.nameEdit = (EditText) rootView.findViewById(R.id.txt_name);
        this.remarkEdit = (EditText) rootView.findViewById(R.id.txt_remark);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The group is loaded here rather than in onCreate because loadGroup writes into rootView
        // and the edit fields, which exist only after onCreateView.
        if (!isNew) {
            loadGroup();
        } else {
            // In create mode the keyboard is forced open so the name can be typed at once.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    @Override
    public void onPause() {
        // Only edit mode builds a drag manager, so any drag in progress is cancelled before the
        // pause.
        if (!isNew && dragDropManager != null) dragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Teardown applies only to edit mode, which is the only mode that ran setupRecyclerView.
        // The drag manager is released first, then the RecyclerView drops its adapter, then the
        // wrapper chain is released, and finally the listener is removed so change events stop
        // reaching a fragment without views.
        if (!isNew) {
            if (dragDropManager != null) {
                dragDropManager.release();
                dragDropManager = null;
            }

            if (this.recyclerView != null) {
                // Detaching the animator and adapter from the view comes before the wrapped
                // adapter is released below.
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

            TagGroupSys.removeListener(this);
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_ok:
                saveGroup();
                break;
        }
    }

    private void loadGroup() {
        TagGroup tagGroup = new TagGroupSys().getTagGroup(tagGroupId);

        // An unknown id shows a toast and closes the dialog instead of showing empty fields.
        if (tagGroup == null) {
            Toast.makeText(getContext(), getString(R.string.notGetData), Toast.LENGTH_LONG).show();
            dismiss();
            return;
        }

        // The tag section is made visible only here, so create mode never shows it.
        rootView.findViewById(R.id.tags).setVisibility(View.VISIBLE);


        nameEdit.setText(tagGroup.getName());
        remarkEdit.setText(tagGroup.getRemark());

        setupRecyclerView();
    }

    /**
     * Saves only the name, the remark and, in edit mode, the id; tag membership is not part of
     * this save because each tag change was already written when it was made. On a blank name or a
     * failed save the dialog stays open and keeps the typed input.
     */
    private void saveGroup() {
        // The name is trimmed and must not be empty; the remark below is saved exactly as typed.
        String name = nameEdit.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.notIsNull), Toast.LENGTH_SHORT).show();
            nameEdit.requestFocus();
            return;
        }
        String remark = remarkEdit.getText().toString();

        TagGroup tagGroup = new TagGroup();
        tagGroup.setName(name);
        tagGroup.setRemark(remark);
        if (!isNew) {
            tagGroup.setGroupId(tagGroupId);
        }

        // Create mode calls addTagGroup and edit mode calls editTagGroup; a false result from
        // either shows the failure toast.
        if (isNew ? !new TagGroupSys().addTagGroup(tagGroup, false) : !new TagGroupSys().editTagGroup(tagGroup)) {
            Toast.makeText(getContext(), getString(R.string.save) + getString(R.string.fail), Toast.LENGTH_LONG).show();
            return;
        }

        dismiss();
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Three columns with vertical scrolling.
        layoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);

        dragDropManager = new RecyclerViewDragDropManager();
        // A drag begins only after a 550 ms long press and never from a plain move.
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setInitiateOnMove(false);
        dragDropManager.setLongPressTimeout(550);

        this.adapter = new TagOfGroupDraggableGridAdapter(new TagItemList());
        // Data operations go through this.adapter, while the wrapper handles drag placement.
        wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);
        DraggableItemAnimator animator = new DraggableItemAnimator();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(animator);
        dragDropManager.attachRecyclerView(recyclerView);

        // The listener is registered before the first load, so changes made from here on trigger
        // reloads.
        TagGroupSys.addListener(this);
        refreshList();
    }

    /**
     * Rebuilds the whole list from TagGroupSys and rebinds every cell; used for the first fill and
     * after each add or delete event.
     */
    private void refreshList() {
        adapter.itemList.loadItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * In-memory, ordered copy of the group's tags followed by one trailing "add" pseudo-item.
     */
    private class TagItemList {
        private List<TagGroupItem> items = new LinkedList<TagGroupItem>();

        public TagItemList() {
        }

        public void loadItems() {
            items.clear();
            List<TagOfGroup> tagOfGroupList = TagGroupSys.getTagsOfGroup(tagGroupId);

            items.clear();

            for (int i = 0; i < tagOfGroupList.size(); i++) {
                TagOfGroup tagOfGroup = tagOfGroupList.get(i);
                // The item id is the tag's index at load time, and viewType is always 0. Every
                // reload reassigns ids by position.
                TagGroupItem item = new TagGroupItem(i, tagOfGroup.getName(), tagOfGroup, 0);

                // Built-in tags are shown with localized names instead of their stored names.
                if (tagOfGroup.getTagId().equals(Tag.ALL_TAG_ID)) {
                    item.setName(getString(R.string.allThings));
                } else if (tagOfGroup.getTagId().equals(Tag.OUTTIME_TAG_ID)) {
                    item.setName(getString(R.string.outTimeTodo));
                } else if (tagOfGroup.getTagId().equals(Tag.INBOX_TAG_ID)) {
                    item.setName(getString(R.string.inbox));
                }

                items.add(item);
            }
            // The "add" cell always goes last, with the sentinel id 9000000 that bindItem and
            // canStartDrag test for. For example, a group with 4 tags gives 5 items: indices 0–3
            // are tags and index 4 is the add cell.
            items.add(new TagGroupItem(9000000, TagGroupEditFragment.this.getContext().getString(R.string.add), null, 0));
        }

        public int getCount() {
            return items.size();
        }

        public TagGroupItem getItem(int index) {
            // Out-of-range indexes throw instead of returning null.
            if (index < 0 || index >= getCount()) {
                throw new IndexOutOfBoundsException("index = " + index);
            }

            return items.get(index);
        }

        /**
         * Removes, then inserts at toPosition counted in the shortened list. For example, moving 0
         * to 2 in [A,B,C,D] gives [B,C,A,D].
         */
        public void moveItem(int fromPosition, int toPosition) {
            if (fromPosition == toPosition) {
                return;
            }

            final TagGroupItem item = items.remove(fromPosition);

            items.add(toPosition, item);
        }

        public class TagGroupItem {
            private final long itemId;
            private String name;
            private final int viewType;
            /**
             * Null for the "add" cell.
             */
            private final TagOfGroup tagOfGroup;

            TagGroupItem(long itemId, String name, TagOfGroup tagOfGroup, int viewType) {
                this.itemId = itemId;
                this.name = name;
                this.tagOfGroup = tagOfGroup;
                this.viewType = viewType;
            }

            public long getId() {
                return itemId;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public TagOfGroup getTagOfGroup() {
                return tagOfGroup;
            }

            public int getViewType() {
                return viewType;
            }
        }
    }

    private class TagOfGroupDraggableGridAdapter extends RecyclerView.Adapter implements DraggableItemAdapter<TagOfGroupDraggableGridAdapter.MyViewHolder> {
        private TagItemList itemList;
        /**
         * Turned on by a long press on a cell and off by any tap; while on, real tags show a
         * delete icon.
         */
        private boolean deleteMode = false;

        public TagOfGroupDraggableGridAdapter(TagItemList list) {
            this.itemList = list;
            // Item ids come from TagGroupItem.getId.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return itemList.getItem(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            return itemList.getItem(position).getViewType();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int parentViewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_grid_item, parent, false);
            return new MyViewHolder(root);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MyViewHolder) holder, position);
        }

        public void setDeleteMode(boolean mode) {
            this.deleteMode = mode;
            notifyDataSetChanged();
        }

        public void bindItem(MyViewHolder holder, int position) {
            final TagItemList.TagGroupItem item = itemList.getItem(position);
            final boolean isAddItem = item.getId() == 9000000;

            holder.titleText.setText(item.getName());
            holder.titleText.setTextColor(ContextCompat.getColor(getContext(), isAddItem ? R.color.btnColor : R.color.textColor));

            // The delete icon appears only on real tags and only in delete mode.
            holder.deleteButton.setVisibility(isAddItem || !deleteMode ? View.GONE : View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes through TagGroupSys only; the cell disappears when the resulting
                    // change event reloads the list.
                    removeTagFromGroup(item.getTagOfGroup());
                }
            });

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any tap leaves delete mode, and a tap on the add cell also opens the tag
                    // picker.
                    setDeleteMode(false);
                    if (isAddItem) {
                        showTagSelector();
                    }
                }
            });

            holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The flag is set without a notify, so delete icons appear only when cells are
                    // next rebound.
                    deleteMode = true;
                    return true;
                }
            });

            final int dragState = holder.getDragStateFlags();

            // The background is changed only when the drag manager marks the state as updated;
            // otherwise the current background is kept.
            if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_UPDATED) != 0) {
                int bgResId;

                if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_ACTIVE) != 0) {
                    bgResId = R.color.bg_item_dragging_active_state;

                    // Clears the foreground's drawable state on the cell being actively dragged.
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
            return itemList.getCount();
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            return true;
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            if (fromPosition == toPosition) {
                return;
            }

            // Writes the new order to TagGroupSys first, using the item still at fromPosition, and
            // then mirrors the move locally. This event type is not reloaded by the listener.
            saveTagOrder(itemList.getItem(fromPosition), toPosition);

            itemList.moveItem(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
            return canStartDrag(holder, position, x, y);
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
            return getDraggableRange(holder, position);
        }

        public boolean canStartDrag(MyViewHolder holder, int position, int x, int y) {
            final TagItemList.TagGroupItem item = itemList.getItem(position);
            // The "add" cell cannot be picked up.
            return !(item.getId() == 9000000);
        }

        public ItemDraggableRange getDraggableRange(MyViewHolder holder, int position) {
            // Limits dragging to the tag cells so nothing lands in the add cell's slot. For
            // example, with 4 tags the count is 5 and the range is 0–3.
            return new ItemDraggableRange(0, itemList.getCount() - 2);
        }

        public class MyViewHolder extends AbstractDraggableItemViewHolder {
            public FrameLayout container;
            public TextView titleText;
            public PrintView deleteButton;

            public MyViewHolder(View v) {
                super(v);
                container = (FrameLayout) v.findViewById(R.id.container);
                titleText = (TextView) v.findViewById(android.R.id.text1);
                deleteButton = (PrintView) v.findViewById(R.id.pvDel);
            }
        }
    }

    private void showTagSelector() {
        // Opens the single-tag picker with this fragment as listener; the choice comes back
        // through onTagSelected.
        TagSelectOneFragment fragment = TagSelectOneFragment.newInstance(this, false, true, TagSelectOneFragment.SelectRange.AllNoDir, false, true);
        fragment.show(getFragmentManager(), "TagSelectOneFragment");
    }

    @Override
    public void onTagSelected(Tag tag) {
        // A null tag means nothing was chosen, so nothing happens.
        if (tag != null) {
            TagOfGroup obj = new TagOfGroup();
            obj.setTagId(tag.getTagId());

            int result = new TagGroupSys().addTagOfGroup(tagGroupId, obj, false);

            // Only -3 and -1 show the failure toast; other results stay silent and any new cell
            // arrives through the change event.
            switch (result) {
                case -3:
                case -1:
                    Toast.makeText(getContext(), getString(R.string.add) + getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    private void removeTagFromGroup(TagOfGroup data) {
        if (data == null) {
            return;
        }

        // On success nothing more is done here; the list reloads from the listener callback.
        if (!new TagGroupSys().delTagOfGroup(tagGroupId, data.getTagId())) {
            Toast.makeText(getContext(), getString(R.string.del) + getString(R.string.fail), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * newPosition is a grid index, which matches the TagGroupSys order because loadItems builds
     * the list in that order and the draggable range keeps the add cell out.
     */
    private void saveTagOrder(TagItemList.TagGroupItem data, int newPosition) {
        new TagGroupSys().moveTagOfGroup(tagGroupId, data.getTagOfGroup(), newPosition);
    }

    @Override
    public void onTagGroupChanged(TagGroupSys.GroupChangeEvent e) {
        // Only tag add and delete events reload the grid; other event types are ignored, and moves
        // are already applied locally by onMoveItem.
        switch (e.type) {
            case tagOfGroupAdd:
            case tagOfGroupDel:
                // refreshList changes adapter data, so an event delivered on another thread is
                // passed to the UI thread first.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // 在主线程中
                    refreshList();
                } else {
                    // 不在主线程中
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }
                break;
        }
    }
}
