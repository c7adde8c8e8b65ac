/*
 * Shows a full-screen dialog that lists the tag tree as one flat, indented list, where tags with
 * visible children expand and collapse and any row can be long-pressed and dragged to a new place.
 * VisibleTagList walks the tree from the root tag's children and keeps only branches whose ids are
 * stored as expanded in ConfigCenter; unless the toggle is on, it also skips disabled tags.
 * TagAdminAdapter binds those entries. On a drop it checks for cycles and sibling name clashes,
 * then moves the entry locally and asks TagSys to save the move, rebuilding the list if that
 * fails. TagSys change events from any thread rebuild the list on the UI thread. onCreateView
 * creates the drag manager, adapter and list that every later callback uses, and onDestroyView
 * releases them and unregisters the listener.
 */
package com.dranozo.android.phone.tag;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.recommendtag.RecommendTagDirFragment;
import com.dranozo.android.phone.thinglist.DraggableItemAnimator;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.android.phone.utils.DrawableUtils;
import com.dranozo.entity.Tag;
import com.dranozo.sys.TagSys;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.LinkedList;
import java.util.List;

public class TagAdminFragment extends DialogFragment implements View.OnClickListener, TagSys.TagChangeListener {

    private RecyclerView recyclerView;
    private RecyclerViewDragDropManager dragDropManager;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The RecyclerView holds this wrapper, which carries the drag-and-drop behaviour, while the
     * fragment notifies the inner adapter directly.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerView.Adapter adapter;
    private VisibleTagList tagList;
    private PopupMenu toolMenu;
    /**
     * Cached copy of the ConfigCenter setting; it is read by VisibleTagList.rebuild and
     * onBindViewHolder and is kept in step with the setting by toggleShowDisabled.
     */
    private boolean showDisabledTags;
    private View rootView;

    public TagAdminFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Requested before the view is returned, so the dialog is built without a title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must be read before VisibleTagList is constructed below, because its constructor
        // rebuilds straight away using this field.
        showDisabledTags = ConfigCenter.isShowDisabledTags();
        rootView = inflater.inflate(R.layout.tag_admin_fragment, container, false);
        rootView.findViewById(R.id.pintView_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_add).setOnClickListener(this);
        rootView.findViewById(R.id.btn_recommend).setOnClickListener(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());

        dragDropManager = new RecyclerViewDragDropManager();
        // A drag starts only after a long press, not when a finger simply moves over a row.
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setInitiateOnMove(false);

        tagList = new VisibleTagList();
        adapter = new TagAdminAdapter(tagList);

        wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);

        final DraggableItemAnimator animator = new DraggableItemAnimator();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(animator);
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));

        // Attached after the layout manager and wrapped adapter are set.
        dragDropManager.attachRecyclerView(recyclerView);

        // This listener is paired with removeListener in onDestroyView, so events stop once the
        // view is gone.
        TagSys.addListener(this);
        // Needs rootView, so it runs after inflation.
        setupToolMenu();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        // getDialog can be null when the fragment is not shown as a dialog; only a real dialog
        // window is made black and full-screen.
        if (dialog != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onPause() {
        // Cancels any drag in progress so it does not outlive the paused screen.
        dragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Releases in order: first the drag manager, then the recycler's animator and adapter,
        // then the wrapper chain. Nulling the fields also lets a queued runnable from onTagChanged
        // see adapter == null and skip the refresh.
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
        TagSys.removeListener(this);
        super.onDestroyView();
    }

    private void setupToolMenu() {
        View btn = rootView.findViewById(R.id.btnTool);
        toolMenu = new PopupMenu(getContext(), btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toolMenu.show();
            }
        });
        // The code treats item 0 of this menu as the show-disabled-tags toggle; this line and
        // toggleShowDisabled both reach it by index.
        getActivity().getMenuInflater().inflate(R.menu.review_tree_menu, toolMenu.getMenu());
        toolMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_disStopTag:
                        toggleShowDisabled();
                        break;
                }
                // Returns false even after handling the click.
                return false;
            }
        });
        // The toggle's check mark starts out matching the stored setting.
        toolMenu.getMenu().getItem(0).setChecked(showDisabledTags);
    }

    /**
     * Flips item 0's check, stores the new value, updates the cached field and rebuilds. For
     * example, false becomes true, so disabled tags and their subtrees appear on the next rebuild.
     */
    private void toggleShowDisabled() {
        MenuItem checkedItem = toolMenu.getMenu().getItem(0);
        boolean check = checkedItem.isChecked();
        checkedItem.setChecked(!check);
        ConfigCenter.setShowDisabledTags(!check);
        showDisabledTags = !check;
        refreshList();
    }

    private void showContextMenu(Tag tag) {
        FragmentManager mgr = getActivity().getSupportFragmentManager();
        TagContextMenuFragment.newInstance(tag, false).show(mgr, "tagContextMenu");
    }

    /**
     * Reads the setting from ConfigCenter instead of the cached field; toggleShowDisabled keeps
     * the two equal. A tag with visible children toggles open or closed, and any other tag opens
     * the context menu.
     */
    private void onEntryClicked(VisibleTagList.VisibleTag entry) {
        if (entry.getTag().hasChild(ConfigCenter.isShowDisabledTags())) {
            tagList.toggleEntry(entry);
            // A full notify is used because expanding or collapsing can add or remove any number
            // of rows.
            adapter.notifyDataSetChanged();
        } else {
            showContextMenu(entry.getTag());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pintView_back:
                dismiss();
                break;
            case R.id.btn_add:
                new TagTreeHelper().showAddTagDialog(getContext(), "");
                break;
            case R.id.btn_recommend: {
                RecommendTagDirFragment.newInstance(false).show(getFragmentManager(), "tagAdminRecommendTagFragment");
                break;
            }
        }
    }

    /**
     * Result codes: -4 and -2 show their specific messages, 1 is success, and anything else shows
     * a generic save failure. Every failure calls refreshList, which rebuilds from the tag tree
     * and drops the move onMoveItem already applied to the list. Success leaves the list alone
     * because it already shows the new order.
     */
    private void saveTagMove(Tag source, Tag target, boolean insertAfter) {
        int result = new TagSys().moveTag(source, target, insertAfter);
        switch (result) {
            case -4:
                Toast.makeText(getContext(), getString(R.string.parentIsChilds), Toast.LENGTH_LONG).show();
                refreshList();
                break;
            case -2:
                Toast.makeText(getContext(), getString(R.string.hasBrotherSameName), Toast.LENGTH_LONG).show();
                refreshList();
                break;
            case 1:
                break;
            default:
                refreshList();
                Toast.makeText(getContext(), getString(R.string.save) + getString(R.string.fail), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Rebuilds from TagSys and ConfigCenter, then redraws every row; VisibleTag ids are handed out
     * again from 0.
     */
    private void refreshList() {
        tagList.rebuild();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTagChanged(TagSys.TagChangeEvent tagChangeEvent) {
        // Only the listed event types trigger a refresh; any other type is ignored.
        switch (tagChangeEvent.type) {
            case add:
            case del:
            case edit:
            case sort:
            case marge:
            case editStatu:
                // On the main thread the list refreshes at once. Otherwise the refresh is posted
                // to the activity's UI thread, but only if the fragment is still attached. The
                // runnable checks adapter again because onDestroyView may null it before the post
                // runs.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    refreshList();
                } else {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) {
                                    refreshList();
                                }
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Binds VisibleTagList entries to rows and implements the drag callbacks; moves are checked
     * and applied in onMoveItem.
     */
    private class TagAdminAdapter
            extends RecyclerView.Adapter<TagAdminAdapter.MyViewHolder>
            implements DraggableItemAdapter<TagAdminAdapter.MyViewHolder> {

        private VisibleTagList entries;
        /**
         * Indent sizes are in pixels, converted from dp in the constructor. textColor is set each
         * time a view holder is created.
         */
        private int baseIndent;
        private int indentStep;
        private int textColor;

        public TagAdminAdapter(VisibleTagList list) {
            entries = list;
            indentStep = DensityUtils.dp2px(getContext(), 25.0F);
            baseIndent = DensityUtils.dp2px(getContext(), 50.0F);
            // Stable ids come from VisibleTag ids, which rebuild numbers 0, 1, 2… in list order.
            // moveEntry keeps each id with its entry, so a dragged row keeps its id until the next
            // rebuild.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return entries.getEntry(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            return entries.getEntry(position).getViewType();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            final View view = inflater.inflate(R.layout.tag_list_item, parent, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final VisibleTagList.VisibleTag entry = entries.getEntry(position);
            final Tag tag = entry.getTag();
            holder.nameText.setText(tag.getName());
            // A tag with visible children gets a large expand/collapse arrow. Other tags get a
            // small icon chosen by type, except Dir, which still shows the large arrow.
            if (tag.hasChild(showDisabledTags)) {
                holder.iconView.setIconTextRes(entry.isExpanded() ? R.string.ico_arrow_down_small : R.string.ico_arrow_right_small);
                holder.iconView.setIconSizeDp(32);
            } else {
                holder.iconView.setIconSizeDp(15);
                switch (tag.getTagType()) {
                    case Inbox:
                    case AllThings:
                    case OutTimeTodo:
                        holder.iconView.setIconTextRes(R.string.ico_tool);
                        break;
                    case General:
                        holder.iconView.setIconTextRes(R.string.ico_tag);
                        break;
                    case Dir:
                        holder.iconView.setIconTextRes(entry.isExpanded() ? R.string.ico_arrow_down_small : R.string.ico_arrow_right_small);
                        holder.iconView.setIconSizeDp(32);
                        break;
                    default:
                        holder.iconView.setIconTextRes(R.string.ico_list);
                        break;
                }
            }
            if (tag.getStatus() == Tag.TagStatus.Disable) {
                // Only the strike-through flag is changed. The else branch clears it because holders
                // are recycled between disabled and enabled tags.
                holder.nameText.getPaint().setFlags(holder.nameText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                // Disabled tags are also greyed; the else branch restores the theme colour stored
                // in textColor.
                holder.nameText.setTextColor(Color.LTGRAY);
            } else {
                holder.nameText.getPaint().setFlags(holder.nameText.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.nameText.setTextColor(textColor);
            }

            final int level = tag.getLevel();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.flyButton.getLayoutParams();
            // Indent width is (level - 1) * indentStep + baseIndent. For example, level 1 gives
            // 50dp and level 3 gives 50 + 2 * 25 = 100dp, both converted to pixels.
            layoutParams.width = (level - 1) * indentStep + baseIndent;
            holder.flyButton.setLayoutParams(layoutParams);
            // The indent area expands or collapses like onEntryClicked does, while the main row
            // area always opens the context menu.
            holder.flyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onEntryClicked(entry);
                }
            });
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContextMenu(tag);
                }
            });


            // The background changes only when the drag manager marks the state as updated;
            // otherwise the holder keeps its current background.
            final int dragState = holder.getDragStateFlags();

            if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_UPDATED) != 0) {
                int bgResId;

                if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_ACTIVE) != 0) {
                    bgResId = R.color.bg_item_dragging_active_state;

                    // Clear the foreground drawable's state while the item is being dragged.
                    DrawableUtils.clearState(holder.container.getForeground());
                } else if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_DRAGGING) != 0) {
                    bgResId = R.color.bg_item_dragging_state;
                } else {
                    bgResId = R.color.bg_list_group_item;
                }

                holder.container.setBackgroundResource(bgResId);
            }
        }

        @Override
        public int getItemCount() {
            return entries.getCount();
        }


        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            if (fromPosition == toPosition) {
                return;
            }
            // targetPosition is worked out from positions before the move. In a 6-row list, moving
            // 1→3 gives target 4 with insertAfter false, so the source goes before what was row 4.
            // Moving 4→1 gives target 1. Moving 1→5, the last row, sets insertAfter to true with
            // target 5.
            boolean insertAfter = toPosition == getItemCount() - 1;
            // When moving down, the tag is placed before the item following the drop position.
            int targetPosition = fromPosition <= toPosition && !insertAfter ? toPosition + 1 : toPosition;
            final Tag source = entries.getEntry(fromPosition).getTag();
            final Tag target = entries.getEntry(targetPosition).getTag();
            // The move is refused before the list is touched if TagSys.isDescendantOf reports the
            // target inside the source's subtree.
            if (TagSys.isDescendantOf(target.getTagId(), source)) {
                Toast.makeText(getContext(), getString(R.string.parentIsChilds), Toast.LENGTH_LONG).show();
                return;
            }
            // Checks the children of the target's parent. Any tag other than the source whose name
            // matches ignoring case, for example "Work" against "work", blocks the move.
            List<Tag> brothers = TagSys.getTag(target.getParentId()).getChilds();
            for (Tag t :
                    brothers) {
                if (!t.getTagId().equals(source.getTagId()) && t.getName().equalsIgnoreCase(source.getName())) {
                    Toast.makeText(getContext(), getString(R.string.hasBrotherSameName), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // The list is updated and redrawn first, then the move is saved; saveTagMove rebuilds
            // if the save fails.
            entries.moveEntry(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            saveTagMove(source, target, insertAfter);

        }

        @Override
        public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
            // Every row may start a drag and may drop anywhere, with no range limit; validity is
            // checked only in onMoveItem.
            return true;
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(MyViewHolder myViewHolder, int i) {
            return null;
        }

        @Override
        public boolean onCheckCanDrop(int i, int i1) {
            return true;
        }


        public class MyViewHolder extends AbstractDraggableItemViewHolder {
            public FrameLayout container;
            public FrameLayout flyButton;
            public LinearLayout mainLayout;
            public TextView nameText;
            public PrintView iconView;

            public MyViewHolder(View itemView) {
                super(itemView);
                this.container = (FrameLayout) itemView.findViewById(R.id.container);
                this.flyButton = (FrameLayout) itemView.findViewById(R.id.fly_btn);
                this.mainLayout = (LinearLayout) itemView.findViewById(R.id.lv_main);
                this.nameText = (TextView) itemView.findViewById(R.id.txtName);
                this.iconView = (PrintView) itemView.findViewById(R.id.pvImg);
                // Sets the adapter-wide textColor; holders are always created before binding, so
                // onBindViewHolder sees it already set.
                textColor = ContextCompat.getColor(getContext(), R.color.textColor);
            }
        }

    }

    /**
     * Flattened, ordered view of the visible part of the tag tree. Its order and contents are
     * rebuilt from TagSys and the stored expanded ids, and only moveEntry changes them otherwise.
     */
    private class VisibleTagList {

        private List<VisibleTag> entries;
        /**
         * Counter for VisibleTag ids; it is reset to 0 on each rebuild.
         */
        private long nextIndex = 0;

        public VisibleTagList() {
            entries = new LinkedList<>();
            rebuild();
        }

        public void rebuild() {
            entries.clear();
            nextIndex = 0;
            // Expanded tag ids, stored as ",id1,id2,"
            String ids = ConfigCenter.getTagTreeStatus();
            // The root's children form the top level; a null child list leaves the list empty.
            List<Tag> tags = TagSys.getRootTag().getChilds();
            if (tags != null) {
                for (Tag tag : tags) {
                    addTag(tag, showDisabledTags, ids);
                }
            }
        }

        private void addTag(Tag tag, boolean showDisabled, String ids) {
            if (tag != null) {
                // A hidden disabled tag takes its whole subtree with it, since its children are
                // never visited.
                if (!showDisabled && tag.getStatus() == Tag.TagStatus.Disable) {
                    return;
                }
                // Commas on both sides stop partial matches. With ",12,3," the id 1 does not
                // match, but 12 and 3 do.
                boolean expanded = ids.contains("," + tag.getTagId() + ",");
                entries.add(new VisibleTag(nextIndex++, tag, expanded));
                // Children are added depth-first, right after their parent, and only if the parent
                // is expanded and has visible children.
                if (tag.hasChild(showDisabled) && expanded) {
                    List<Tag> brothers = tag.getChilds();
                    if (brothers != null) {
                        for (Tag t : brothers) {
                            addTag(t, showDisabled, ids);
                        }
                    }
                }
            }
        }

        /**
         * Collapsing replaces ",id," with ",", so ",5,7," loses 5 and becomes ",7,". Expanding
         * appends "id,", so ",5," plus 7 becomes ",5,7,". The list is then rebuilt from the stored
         * string.
         */
        public void toggleEntry(VisibleTag entry) {
            String ids = ConfigCenter.getTagTreeStatus();
            if (entry.isExpanded()) {
                ids = ids.replace("," + entry.getTag().getTagId() + ",", ",");
            } else {
                ids += entry.getTag().getTagId() + ",";
            }
            ConfigCenter.setTagTreeStatus(ids);
            // The entry's expanded flag is fixed when it is built, so it is only updated by this
            // rebuild.
            rebuild();
        }

        public int getCount() {
            return entries.size();
        }

        public VisibleTag getEntry(int position) {
            // Any position outside 0 to getCount() - 1 throws.
            if (position < 0 || position >= getCount()) {
                throw new IndexOutOfBoundsException("index = " + position);
            }

            return entries.get(position);
        }

        /**
         * Removes the entry, then inserts it at toPosition in the shortened list, which matches
         * notifyItemMoved. For example, [A,B,C,D] moved 1→3 becomes [A,C,D,B].
         */
        public void moveEntry(int fromPosition, int toPosition) {
            if (fromPosition == toPosition) {
                return;
            }

            final VisibleTag item = entries.remove(fromPosition);

            entries.add(toPosition, item);
        }


        public class VisibleTag {

            private final long id;
            private final Tag tag;
            /**
             * Always 0, so the adapter uses a single view type.
             */
            private final int viewType = 0;
            private boolean expanded = false;

            VisibleTag(long id, Tag tag, boolean expanded) {
                this.id = id;
                this.tag = tag;
                this.expanded = expanded;
            }

            public long getId() {
                return id;
            }

            public Tag getTag() {
                return tag;
            }

            public int getViewType() {
                return viewType;
            }

            public boolean isExpanded() {
                return expanded;
            }
        }
    }
}
