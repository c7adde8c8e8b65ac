/*
 * Shows a filtered and sorted list of things as an expandable, draggable and swipeable
 * RecyclerView, and lets the user select rows and run bulk actions on them. ThingListGroupAdapter
 * renders a ThingListData model wrapped by the expandable, drag-drop and swipe managers, and calls
 * back into this fragment for clicks, swipes and moves. Data loads either through LoadTask on a
 * serial AsyncTask executor or synchronously in renderList. Edits go through ThingSys, TagSys and
 * TagGroupSys, and their change events and sync success come back into refreshIfNeeded, where the
 * skipRefresh flag can swallow one reload after a local edit. The selection held in ThingListData
 * drives a bottom PopupWindow whose buttons reach onClick, and dialog fragments return their
 * results through the listener interfaces this class implements.
 */
package com.dranozo.android.phone.thinglist;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.alarm.AlarmSetFragment;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.share.ShareHelper;
import com.dranozo.android.phone.speech.Speech;
import com.dranozo.android.phone.tag.TagSelectFragment;
import com.dranozo.android.phone.tag.TagSelectOneFragment;
import com.dranozo.android.phone.taggroup.TagGroupEditFragment;
import com.dranozo.android.phone.thing.RecurRangeDialog;
import com.dranozo.android.phone.thing.ThingEditActivity;
import com.dranozo.android.phone.thing.ThingItem;
import com.dranozo.android.phone.thing.ThingSelectFragment;
import com.dranozo.android.phone.thing.ThingTimeSetFragment;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.android.phone.utils.ConfirmDialogUtil;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Alarm;
import com.dranozo.entity.Tag;
import com.dranozo.entity.TagOfGroup;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagGroupSys;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the callback interfaces of the dialogs it opens and of the change stores it registers
 * with, so results and change events arrive on these methods directly. The listeners are added in
 * onCreateView and removed in onDestroyView.
 */
public class ThingListGroupFragment extends Fragment implements
        View.OnClickListener,
        AlarmSetFragment.TriggerSavedListener,
        Sync.SyncListener,
        TagSelectFragment.OnTagSelectListener,
        TagSelectOneFragment.OnTagSelectListener,
        ThingSelectFragment.OnThingSelectListener,
        ThingTimeSetFragment.ThingTimeSetListener,
        TagGroupSys.GroupChangeListener,
        TagSys.TagChangeListener,
        ThingSys.ThingChangeListener,
        RecyclerViewExpandableItemManager.OnGroupCollapseListener,
        RecyclerViewExpandableItemManager.OnGroupExpandListener {


    /**
     * Callbacks to the hosting screen. Every call site checks listener for null first, because
     * onDetach clears it and the field is never restored from saved state.
     */
    public interface ThingListGroupListener {
        void onListInteraction();

        void onOutlineClick();

        void onSelectedCountChanged(int selectedCount);

        void onToolbarVisibilityChanged(boolean toolShown);

        void onNavigate(boolean fromParentClick, String uuid);
    }

    /**
     * Set by newInstance or setListener and cleared in onDetach. It is not saved in the instance
     * Bundle, so a fragment the framework recreates has no host listener until setListener is
     * called again.
     */
    private ThingListGroupListener listener;

    /**
     * Stores clones of both parameter objects, so later changes the caller makes to its own
     * instances do not reach this fragment. Nothing is put in the fragment arguments: after
     * recreation, listParam, orderParam and thingStatus come back only through onSaveInstanceState
     * and onViewCreated.
     */
    public static ThingListGroupFragment newInstance(ThingListGroupListener listener, ThingListParam listParam, ThingListOrderParam orderParam, Thing.ThingStatus thingStatus) {
        ThingListGroupFragment fragment = new ThingListGroupFragment();
        fragment.listener = listener;
        fragment.listParam = listParam.clone();
        fragment.orderParam = orderParam.clone();
        fragment.thingStatus = thingStatus;
        return fragment;
    }

    public void setListener(ThingListGroupListener listener) {
        this.listener = listener;
    }

    /**
     * The model shared with groupAdapter, holding groups, children, selection and per-item expand
     * state. It is created in initRecyclerView, so clearSelection, updateTitle and the other
     * methods that read it must not run before onViewCreated.
     */
    private ThingListData thingListData;
    private ThingListParam listParam;
    private ThingListOrderParam orderParam;
    private Thing.ThingStatus thingStatus = Thing.ThingStatus.Todo;
    /**
     * Per-item state copied out of thingListData before a reload or state save and put back after
     * loadData rebuilds the model. reloadWithParams and applyParams set both lists to null, which
     * drops the old state when the list changes.
     */
    private ArrayList<String> repeatItemStatus = new ArrayList<>();
    private ArrayList<String> childItemStatus = new ArrayList<>();

    /**
     * The most recent load task. Only this one is cancelled in onDestroyView; earlier tasks
     * already queued on the serial executor keep their own reference.
     */
    private LoadTask loadTask;

    private View rootView;
    private PrintView outlineView;
    private LinearLayout noteLayout;
    private TextView loadingText;
    private TextView noteText;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerViewDragDropManager dragDropManager;
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerViewTouchActionGuardManager touchGuardManager;
    private ThingListGroupAdapter groupAdapter;
    /**
     * The adapter chain actually set on the RecyclerView. adapter and groupAdapter both hold the
     * innermost ThingListGroupAdapter, which is the one notified of data changes.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewExpandableItemManager expandableManager;

    private RecyclerView.Adapter adapter;
    private PopupWindow bottomMenu;
    private PopupWindow addChildMenu;
    private PopupWindow levelMenu;
    private View snackbarAnchor;

    /**
     * The row captured when a swipe or remove gesture starts. The delayed runnables in
     * finishSwipedChild and finishRemovedChild read this field when they run, not when they are
     * posted.
     */
    private ThingItem dragItem;
    /**
     * Raw screen Y of the previous touch event on the outline button. It is updated after every
     * event, so each move is measured against the previous event only.
     */
    private int lastTouchY;
    /**
     * Set once a drag of the outline button moves it, so that the click Android delivers after
     * ACTION_UP is swallowed once instead of toggling the outline.
     */
    private boolean outlineDragged = false;
    /**
     * One-shot suppression flag. When false, the next refreshIfNeeded call only resets it to true
     * and does not reload. Local edits clear it before their change event comes back.
     */
    private boolean skipRefresh = true;

    private boolean toolbarShown = true;
    /**
     * Signed running total of scroll pixels in the current direction. It is compared with
     * SCROLL_THRESHOLD (300) to hide the toolbar and with -500 to show it again.
     */
    private int scrollAccumulator = 0;

    private static final int SCROLL_THRESHOLD = 300;

    private SwipeRefreshLayout swipeRefresh = null;

    /**
     * Inflates the layout, sets up pull-to-refresh and registers with the four change sources.
     * onDestroyView removes exactly these four listeners, so events stop reaching a destroyed
     * view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.thing_list_group_fragment, container, false);
        noteText = (TextView) rootView.findViewById(R.id.txt_note);
        loadingText = (TextView) rootView.findViewById(R.id.tv_loading);
        noteText.setText(R.string.notHasThing);
        noteLayout = (LinearLayout) rootView.findViewById(R.id.ly_note);

        initOutlineButton();

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefrsh);
        // With sync disabled, pull-to-refresh starts off, and setSwipeEnabled checks the same flag
        // so drags and touches never turn it back on.
        if (ConfigCenter.isSyncDisabled()) swipeRefresh.setEnabled(false);
        swipeRefresh.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_light);
        swipeRefresh.setProgressViewOffset(true, 0, DensityUtils.dp2px(getContext(), 24.0F));
        // A pull only starts a sync: the spinner is stopped at once, and the list reloads later
        // when onSyncStatusChanged reports succeed.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(false);
                // A pull during a running sync does nothing. Otherwise the sync starts 500 ms
                // later on a Handler bound to the main looper.
                if (!Sync.isSyncing()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Sync.getInstance().startSync(getContext(), false, true, true);
                        }
                    }, 500);
                }
            }
        });
        // The pull must travel 150 dp before onRefresh fires, converted to pixels for the current
        // density.
        swipeRefresh.setDistanceToTriggerSync(DensityUtils.dp2px(getContext(), 150.0F));

        ThingSys.addListener(this);
        TagSys.addListener(this);
        TagGroupSys.addListener(this);
        Sync.addListener(this);
        return rootView;
    }

    /**
     * The RecyclerView is built before the saved parameters are read, because loadThings returns
     * without loading while recyclerView is null. On a fresh creation nothing loads here: the
     * first content arrives only when the host calls reloadWithParams or applyParams.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView(savedInstanceState);

        if (savedInstanceState != null) {
            // The parameters come back by parsing the strings written by toString in
            // onSaveInstanceState. The status is stored by name() so that valueOf can read it
            // back.
            listParam = new ThingListParam(savedInstanceState.getString("thingsFmParm"));
            orderParam = new ThingListOrderParam(savedInstanceState.getString("thingsFmOrder"));
            thingStatus = Thing.ThingStatus.valueOf(savedInstanceState.getString("thingsFmStatus"));

            // getStringArrayList returns null when the key is missing. These lists go straight to
            // the setters in LoadTask.
            repeatItemStatus = savedInstanceState.getStringArrayList("thingsRepeatItemStatus");
            childItemStatus = savedInstanceState.getStringArrayList("thingsChildItemStatus");

            // Dialogs shown with these tags by setSelectedTime, setSelectedAlarm, tagSelected and
            // setParent were created with the previous fragment instance as their callback, so
            // they are closed instead of being left open over the new instance.
            final DialogFragment fragmentTimeSet = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("thingsTimeSetFragment");
            if (fragmentTimeSet != null) {
                fragmentTimeSet.dismiss();
            }
            final DialogFragment fragmentAlarmSet = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("thingsAlarmSetFragment");
            if (fragmentAlarmSet != null) {
                fragmentAlarmSet.dismiss();
            }
            final DialogFragment fragmentTagSelect = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("thingsTagSelectFragment");
            if (fragmentTagSelect != null) {
                fragmentTagSelect.dismiss();
            }
            final DialogFragment fragmentThingSelect = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("listThingsSelectFragment");
            if (fragmentThingSelect != null) {
                fragmentThingSelect.dismiss();
            }

            // refreshAll scrolls the rebuilt list to the top, and expandFirst restores the
            // expanded groups saved for this list.
            loadThings(true, true);
        }
    }

    /**
     * Writes the three parameters as strings and takes a fresh copy of the per-item state from
     * thingListData, so the lists saved reflect what the user last did rather than the copy from
     * the last reload.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("thingsFmParm", listParam.toString());
        outState.putString("thingsFmOrder", orderParam.toString());
        outState.putString("thingsFmStatus", thingStatus.name());

        repeatItemStatus = thingListData.getRepeatItemStatus();
        outState.putStringArrayList("thingsRepeatItemStatus", repeatItemStatus);
        childItemStatus = thingListData.getChildItemStatus();
        outState.putStringArrayList("thingsChildItemStatus", childItemStatus);
    }

    /**
     * Drops the host reference. Every later callback path checks it for null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Saves expansion first, while thingListData and listParam still describe the list on screen.
     * The managers and the adapter chain are then released, and the RecyclerView's adapter is set
     * to null before WrapperAdapterUtils releases the wrappers.
     */
    @Override
    public void onDestroyView() {
        saveExpandedState();
        if (dragDropManager != null) {
            dragDropManager.release();
            dragDropManager = null;
        }
        if (swipeManager != null) {
            swipeManager.release();
            swipeManager = null;
        }
        if (touchGuardManager != null) {
            touchGuardManager.release();
            touchGuardManager = null;
        }
        if (expandableManager != null) {
            expandableManager.release();
            expandableManager = null;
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
        if (bottomMenu != null) {
            bottomMenu.dismiss();
            bottomMenu = null;
        }
        if (addChildMenu != null) {
            addChildMenu.dismiss();
            addChildMenu = null;
        }
        if (levelMenu != null) {
            levelMenu.dismiss();
            levelMenu = null;
        }
        // cancel(false) does not interrupt loadData already running, but AsyncTask then calls
        // onCancelled instead of onPostExecute, so the released views are never touched.
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }

        ThingSys.removeListener(this);
        TagSys.removeListener(this);
        TagGroupSys.removeListener(this);
        Sync.removeListener(this);
        super.onDestroyView();
    }

    /**
     * Builds the adapter chain from the inside out: expandable, then drag-drop, then swipe
     * outermost. It attaches the touch guard, swipe, drag-drop and expandable managers in that
     * order.
     */
    private void initRecyclerView(@Nullable Bundle savedInstanceState) {
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(getContext());

        // Restores group expansion kept under this key if the Bundle has it. Otherwise the manager
        // starts with no saved state.
        final Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable("RecyclerViewExpandableItemManager") : null;
        expandableManager = new RecyclerViewExpandableItemManager(eimSavedState);
        expandableManager.setOnGroupExpandListener(this);
        expandableManager.setOnGroupCollapseListener(this);

        touchGuardManager = new RecyclerViewTouchActionGuardManager();
        // Vertical scrolling is blocked while item animations run.
        touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchGuardManager.setEnabled(true);

        dragDropManager = new RecyclerViewDragDropManager();
        swipeManager = new RecyclerViewSwipeManager();

        thingListData = new ThingListData(getContext());

        //adapter
        groupAdapter = new ThingListGroupAdapter(expandableManager, thingListData, getContext());
        // Maps adapter gestures to fragment flows. Remove, then remove end, leads to the finish
        // flow. Swipe, then slide end, leads to the recycle flow. Group, tag and move callbacks
        // edit tag groups or sort order.
        groupAdapter.setListener(new ThingListGroupAdapter.GroupActionListener() {
            @Override
            public void onChildRemoved(int group, int child) {
                markRemovedChild(group, child);
            }

            @Override
            public void onChildRemoveEnd(int group, int child) {
                finishRemovedChild(group, child);
            }

            @Override
            public void onChildSwiped(int group, int child) {
                markSwipedChild(group, child);
            }

            @Override
            public void onChildSlideEnd(int group, int child) {
                finishSwipedChild(group, child);
            }

            @Override
            public void onChildClicked(View v, int group, int child) {
                handleChildClick(v, group, child);
            }

            @Override
            public void onChildLongClicked(View v, int group, int child) {
                handleChildLongClick(v, group, child);
            }

            // Expanding or collapsing through the row buttons changes which rows are visible, so
            // the bottom menu and the title, which shows the child count of group 0, are
            // recomputed.
            @Override
            public void onExpandClick(View v) {
                refreshSelectionState();
                updateTitle();
            }

            @Override
            public void onCollapseClick(View v) {
                refreshSelectionState();
                updateTitle();
            }

            @Override
            public void onSpeechTapped(View v, int group, int child) {
                playSpeech(v, group, child);
            }

            @Override
            public void onTagAction(boolean fromParentClick, String uuid) {
                if (listener != null) {
                    listener.onNavigate(fromParentClick, uuid);
                }
            }

            // A group click only acts on the placeholder group whose tag id is "addGroupTag".
            // openTagThingList handles long clicks on every other group.
            @Override
            public void onGroupClicked(View v, int group) {
                openAddGroupTag(group);
            }

            @Override
            public void onGroupLongClicked(View v, int group) {
                openTagThingList(group);
            }

            // This adapter callback removes the chosen tag from the current tag group and offers
            // an undo.
            @Override
            public void onTagSelected(String tagId, String tagName) {
                removeTagFromGroup(tagId, tagName);
            }

            @Override
            public void onGroupSwiped(int groupPosition) {
                openGroupEdit(groupPosition);
            }

            // The second argument is passed on as the group's new sort position.
            @Override
            public void onGroupMoved(int group, int child) {
                setTagGroupSort(group, child);
            }

            @Override
            public void onChildMoved(int grpFrom, int grpTo, int childFrom, int childTo) {
                moveChild(grpFrom, childFrom, grpTo, childTo);
            }
        });

        adapter = groupAdapter;
        wrappedAdapter = expandableManager.createWrappedAdapter(groupAdapter);
        wrappedAdapter = dragDropManager.createWrappedAdapter(wrappedAdapter);
        // The swipe wrapper is outermost, and its result is what setAdapter receives below.
        wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter);

        final GeneralItemAnimator animator = new SwipeDismissItemAnimator();
        // Change animations are off, so notifyDataSetChanged redraws rows without cross-fading
        // them.
        animator.setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(animator);
        recyclerView.setHasFixedSize(false);

        touchGuardManager.attachRecyclerView(recyclerView);
        swipeManager.attachRecyclerView(recyclerView);
        dragDropManager.attachRecyclerView(recyclerView);
        // Drags start only on a long press and never from a plain move, which leaves ordinary
        // vertical drags to scrolling and pull-to-refresh.
        dragDropManager.setInitiateOnMove(false);
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setOnItemDragEventListener(new RecyclerViewDragDropManager.OnItemDragEventListener() {
            @Override
            public void onItemDragStarted(int position) {
                // Pull-to-refresh is turned off for the length of a row drag, so dragging a row up
                // does not trigger a refresh. onItemDragFinished turns it back on.
                setSwipeEnabled(false);
            }

            @Override
            public void onItemDragPositionChanged(int fromPosition, int toPosition) {
            }

            @Override
            public void onItemDragMoveDistanceUpdated(int offsetX, int offsetY) {
            }

            @Override
            public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
                setSwipeEnabled(true);
            }

        });

        expandableManager.attachRecyclerView(recyclerView);

        // Hides and shows the host toolbar with hysteresis. Example while shown: dy of 120 three
        // times builds the total to 120, 240 and 360. The next event sees 360 > 300, hides the
        // toolbar and resets to 0. Showing again needs more than 500 px of upward scroll. Reaching
        // offset 0 always shows it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                int scrollY = rv.computeVerticalScrollOffset();
                if (scrollY == 0) {
                    notifyToolbarVisibility(true);
                    toolbarShown = true;
                    scrollAccumulator = 0;
                } else if (scrollAccumulator > SCROLL_THRESHOLD && toolbarShown) {
                    notifyToolbarVisibility(false);
                    toolbarShown = false;
                    scrollAccumulator = 0;
                } else if (scrollAccumulator < -500 && !toolbarShown) {
                    notifyToolbarVisibility(true);
                    toolbarShown = true;
                    scrollAccumulator = 0;
                } else if ((toolbarShown && dy > 0) || (!toolbarShown && dy < 0)) {
                    scrollAccumulator += dy;
                }
            }
        });
    }

    /**
     * Runs loadData off the main thread and applies the result on it. doInBackground returns "ok"
     * or the exception message. errorBuilder collects non-fatal group problems for a dialog,
     * refreshAll scrolls to the top, and expandFirst restores saved expansion when there are
     * several groups.
     */
    private class LoadTask extends AsyncTask<String, Integer, String> {
        private StringBuilder errorBuilder = new StringBuilder();
        private boolean refreshAll = false;
        private boolean expandFirst = true;

        public LoadTask(boolean refreshAll, boolean expandFirst) {
            this.refreshAll = refreshAll;
            this.expandFirst = expandFirst;
        }

        /**
         * The loading text is brought above the list and the empty note while the load runs.
         * onPostExecute hides it again.
         */
        @Override
        protected void onPreExecute() {
            loadingText.setVisibility(View.VISIBLE);
            loadingText.bringToFront();
        }

        /**
         * The per-item state is applied after loadData, because loading rebuilds the items the
         * state refers to. Any exception becomes the returned string, which may be null when it
         * has no message.
         */
        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            try {
                thingListData.loadData(listParam, orderParam, thingStatus, errorBuilder);
                thingListData.setRepeatItemStatus(repeatItemStatus);
                thingListData.setChildItemStatus(childItemStatus);
                result = "ok";
            } catch (Exception e) {
                result = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * The whole update is in try, so a failure here, for example after the fragment has lost
         * its activity, is only printed. The error dialog below still runs afterwards.
         */
        @Override
        protected void onPostExecute(String s) {
            loadingText.setVisibility(View.GONE);

            try {
                getActivity().setTitle(listParam.getLongName(getContext()));
                if ("ok".equals(s)) {
                    adapter.notifyDataSetChanged();
                    // The list counts as empty with no groups, or with exactly one group that has
                    // no children, unless the type is TagGroup. Examples: a Tag list with one
                    // group and 0 children shows the note. Two groups with 0 children each show
                    // the list. A TagGroup list with one empty group shows the list.
                    boolean notEmpty = thingListData.getGroupCount() != 0 && (listParam.getType() == ThingListParam.ThingListType.TagGroup || !(thingListData.getGroupCount() == 1 && thingListData.getChildCount(0) < 1));
                    noteLayout.setVisibility(notEmpty ? View.GONE : View.VISIBLE);
                    if (notEmpty) {
                        recyclerView.bringToFront();
                    } else {
                        noteLayout.bringToFront();
                    }

                    if (notEmpty) {
                        // A single group is always expanded and the title refreshed. With several
                        // groups, saved expansion is restored only when the caller asked for
                        // expandFirst.
                        if (thingListData.getGroupCount() == 1) {
                            expandableManager.expandGroup(0);
                            updateTitle();
                        } else if (notEmpty && expandFirst) {
                            restoreExpandedState();
                        }
                        updateOutlineColor();
                    } else {
                        noteText.setText(R.string.notHasThing);
                        updateTitle();
                    }
                } else {
                    noteLayout.setVisibility(View.VISIBLE);
                    noteLayout.bringToFront();
                    // A null message shows the generic error. A message containing "the tag not
                    // exist" keeps its other text and swaps that phrase for the localized one. Any
                    // other message is shown after the load-error prefix.
                    if (s == null) {
                        noteText.setText(getString(R.string.error));
                    } else if (s.contains("the tag not exist")) {
                        noteText.setText(s.replace("the tag not exist", getString(R.string.tagNotExist)));
                    } else {
                        noteText.setText(getString(R.string.getThingsErr) + ":" + s);
                    }
                }
                // The draggable outline button is raised again above whichever of the list or the
                // note was just brought to the front.
                outlineView.bringToFront();
                if (refreshAll) {
                    //回滚到顶部
                    scrollToTop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only collected text longer than 3 characters opens the error dialog. Shorter content
            // is ignored.
            if (errorBuilder.length() > 3) {
                new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.group_err))
                        .setMessage(errorBuilder.toString())
                        .setPositiveButton(getString(R.string.know), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * One dispatcher for the bottom menu, the add-child popup, the level popup and the outline
     * button. The first argument of addRelativeThing picks the position: 1 above, 2 below, 0
     * child.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_torecy:
                confirmRecycleSelected();
                break;
            case R.id.menu_tag:
            case R.id.menu_tag_goal:
                tagSelected();
                break;
            case R.id.menu_time:
                setSelectedTime();
                break;
            case R.id.menu_addChild:
            case R.id.menu_addChild_goal:
                onAddChildClick();
                break;
            case R.id.menu_alarm:
                setSelectedAlarm();
                break;
            case R.id.menu_level:
                showLevelMenu();
                break;
            case R.id.menu_share:
                shareSelected();
                break;
            case R.id.menu_coyp:
                copySelected();
                break;
            case R.id.menu_merge:
                mergeSelected();
                break;
            case R.id.menu_finish:
                finishSelected();
                break;
            case R.id.menu_setParent:
                setParent();
                break;
            case R.id.pv_addAboveText:
                addRelativeThing(1, false);
                break;
            case R.id.pv_addAbovePhoto:
                addRelativeThingWithPhoto(1);
                break;
            case R.id.pv_addAboveSpeech:
                addRelativeThing(1, true);
                break;
            case R.id.pv_addBelowText:
                addRelativeThing(2, false);
                break;
            case R.id.pv_addBelowPhoto:
                addRelativeThingWithPhoto(2);
                break;
            case R.id.pv_addBelowSpeech:
                addRelativeThing(2, true);
                break;
            case R.id.pv_addChildText:
                addRelativeThing(0, false);
                break;
            case R.id.pv_addChildPhoto:
                addRelativeThingWithPhoto(0);
                break;
            case R.id.pv_addChildSpeech:
                addRelativeThing(0, true);
                break;
            case R.id.lev1:
                setLevel(1);
                break;
            case R.id.lev2:
                setLevel(2);
                break;
            case R.id.lev3:
                setLevel(3);
                break;
            case R.id.lev4:
                setLevel(4);
                break;
            case R.id.lev5:
                setLevel(5);
                break;
            case R.id.menu_tool:
                // Shows or hides the second row of the bottom menu, and updateToolMenuIcon
                // switches the tool icon to match.
                View lineView = bottomMenu.getContentView().findViewById(R.id.bottom_menu_1);
                lineView.setVisibility(lineView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                updateToolMenuIcon();
                break;
            case R.id.pv_outLine:
                // A click that ends a drag of the button only clears the flag. Only a click
                // without a drag toggles the outline.
                if (!outlineDragged) {
                    toggleOutline();
                } else {
                    outlineDragged = false;
                }
                break;
        }
    }

    /**
     * Lets the outline button be dragged vertically through translationY. The touch listener
     * returns false, so the normal click still fires, and onClick uses outlineDragged to tell a
     * drag apart from a tap.
     */
    private void initOutlineButton() {
        outlineView = (PrintView) rootView.findViewById(R.id.pv_outLine);
        outlineView.setOnClickListener(this);
        outlineView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int dragY = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setSwipeEnabled(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int deltaY = dragY - lastTouchY;
                        // Moves below 5 px are ignored, and because lastTouchY updates on every
                        // event they never add up. Example: three moves of 3 px each leave the
                        // button in place.
                        if (Math.abs(deltaY) >= 5) {
                            outlineDragged = true;
                            int newY = (int) (deltaY + outlineView.getTranslationY());
                            outlineView.setTranslationY(newY);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // When released with its top above 100 px, or with its bottom below the
                        // root view's bottom edge, the button snaps back to translation 0.
                        if (outlineView.getY() < 100 || outlineView.getY() > rootView.getMeasuredHeight() - outlineView.getMeasuredHeight()) {
                            outlineView.setTranslationY(0);
                        }
                        setSwipeEnabled(true);
                        break;
                }
                lastTouchY = dragY;
                return false;
            }
        });
    }

    /**
     * Pull-to-refresh is only re-enabled while sync is allowed, so the sync-disabled setting from
     * onCreateView is never overridden.
     */
    private void setSwipeEnabled(boolean enabled) {
        if (!ConfigCenter.isSyncDisabled() && swipeRefresh != null) {
            swipeRefresh.setEnabled(enabled);
        }
    }

    /**
     * Saves expansion under the old list's factor before the parameters are replaced, drops the
     * per-item state and loads asynchronously, scrolling to the top and restoring saved expansion.
     */
    public void reloadWithParams(ThingListParam listParam, ThingListOrderParam orderParam, Thing.ThingStatus thingStatus) {
        saveExpandedState();
        this.listParam = listParam.clone();
        this.thingStatus = thingStatus;
        this.orderParam = orderParam.clone();
        repeatItemStatus = null;
        childItemStatus = null;
        loadThings(true, true);
    }

    /**
     * Same parameter swap as reloadWithParams, but it loads synchronously through renderList, does
     * not save the old list's expansion and does not scroll.
     */
    public void applyParams(ThingListParam listParam, ThingListOrderParam orderParam, Thing.ThingStatus thingStatus) {
        this.listParam = listParam.clone();
        this.thingStatus = thingStatus;
        this.orderParam = orderParam.clone();
        repeatItemStatus = null;
        childItemStatus = null;
        renderList();
    }

    /**
     * In Thing lists the icon colour shows whether grouped view is on. Other list types always use
     * the group-button colour.
     */
    private void updateOutlineColor() {
        if (listParam.getType() == ThingListParam.ThingListType.Thing) {
            outlineView.setIconColor(ContextCompat.getColor(getContext(), !ConfigCenter.isGroupView() ? R.color.widget_click : R.color.thing_list_group_btn));
        } else {
            outlineView.setIconColor(ContextCompat.getColor(getContext(), R.color.thing_list_group_btn));
        }
        outlineView.bringToFront();
    }

    /**
     * In Thing lists a tap flips the global grouped-view setting and redraws with the new colour.
     * In other lists the tap is passed to the host.
     */
    private void toggleOutline() {
        if (listParam.getType() == ThingListParam.ThingListType.Thing) {
            //改变颜色
            boolean toGroup = !ConfigCenter.isGroupView();
            new ConfigCenter().setGroupView(toGroup);
            outlineView.setIconColor(ContextCompat.getColor(getContext(), toGroup ? R.color.thing_list_group_btn : R.color.widget_click));
            adapter.notifyDataSetChanged();
        } else {
            if (listener != null) {
                listener.onOutlineClick();
            }
        }
    }

    /**
     * Synchronous version of LoadTask on the calling thread. Notifying the adapter while the
     * RecyclerView computes its layout makes RecyclerView throw, so the call retries itself every
     * 300 ms until layout ends. clearSelection runs again on each retry.
     */
    private void renderList() {
        clearSelection();
        if (recyclerView.isComputingLayout()) {
            //如果正在计算布局
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    renderList();
                }
            }, 300);
        } else {
            getActivity().setTitle(listParam.getLongName(getContext()));
            StringBuilder errorBuilder = new StringBuilder();
            try {
                thingListData.loadData(listParam, orderParam, thingStatus, errorBuilder);
                thingListData.setRepeatItemStatus(repeatItemStatus);
                thingListData.setChildItemStatus(childItemStatus);
                adapter.notifyDataSetChanged();
                // Same emptiness rule as onPostExecute. Unlike that path, several groups always
                // get their saved expansion restored, and nothing scrolls.
                boolean notEmpty = thingListData.getGroupCount() != 0 && (listParam.getType() == ThingListParam.ThingListType.TagGroup || !(thingListData.getGroupCount() == 1 && thingListData.getChildCount(0) < 1));
                noteLayout.setVisibility(notEmpty ? View.GONE : View.VISIBLE);

                if (notEmpty) {
                    recyclerView.bringToFront();
                } else {
                    noteLayout.bringToFront();
                }

                if (!notEmpty) {
                    noteText.setText(R.string.notHasThing);
                    updateTitle();
                } else {
                    if (thingListData.getGroupCount() == 1) {
                        expandableManager.expandGroup(0);
                        updateTitle();
                    } else if (notEmpty) {
                        restoreExpandedState();
                    }
                    updateOutlineColor();
                }
            } catch (Exception e) {
                noteLayout.setVisibility(View.VISIBLE);
                noteLayout.bringToFront();
                // Same message mapping as in onPostExecute: null, the tag-missing phrase, or the
                // load-error prefix.
                String s = e.getMessage();
                if (s == null) {
                    noteText.setText(getString(R.string.error));
                } else if (s.contains("the tag not exist")) {
                    noteText.setText(e.getMessage().replace("the tag not exist", getString(R.string.tagNotExist)));
                } else {
                    noteText.setText(getString(R.string.getThingsErr) + ":" + s);
                }
            }
            outlineView.bringToFront();
            if (errorBuilder.length() > 3) {
                new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.group_err))
                        .setMessage(errorBuilder.toString())
                        .setPositiveButton(getString(R.string.know), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Does nothing while recyclerView is null, that is before onViewCreated or after
     * onDestroyView. Selection is cleared first because the reload replaces the items it refers
     * to, and a load that arrives during layout is deferred by 300 ms.
     */
    private void loadThings(final boolean refreshAll, final boolean expandFirst) {
        clearSelection();
        if (recyclerView != null) {
            if (recyclerView.isComputingLayout()) {
                //如果正在计算布局
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadThings(refreshAll, expandFirst);
                    }
                }, 300);
            } else {
                loadTask = new LoadTask(refreshAll, expandFirst);
                // Loads run one at a time on the shared serial executor, each after the previous one.
                loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "");
            }
        }
    }

    /**
     * Reads a comma list of group indices saved for this list's factor. Example: "0,2" becomes {0,
     * 2}, and all groups are collapsed before that state is restored. An empty string changes
     * nothing. A non-numeric entry makes Integer.valueOf throw.
     */
    private void restoreExpandedState() {
        if (expandableManager != null) {
            if (supportsExpandState()) {
                //恢复展开状态
                String expandedStateStr = ConfigCenter.getExpandState(listParam.getFactor());
                if (!expandedStateStr.isEmpty()) {
                    String[] strArray = expandedStateStr.split(",");
                    int[] intExpandStateArray = new int[strArray.length];
                    for (int i = 0; i < strArray.length; i++) {
                        intExpandStateArray[i] = Integer.valueOf(strArray[i]);
                    }
                    expandableManager.collapseAll();
                    expandableManager.restoreState(new RecyclerViewExpandableItemManager.SavedState(intExpandStateArray));
                }
            }
        }
    }

    /**
     * Writes the indices of expanded groups as read from thingListData. Example: groups 0 and 2
     * expanded build "0,2,", and the trailing comma is cut, giving "0,2". With none expanded, ""
     * is stored.
     */
    private void saveExpandedState() {
        if (supportsExpandState()) {
            StringBuilder builder = new StringBuilder();
            int groupCount = thingListData.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                if (thingListData.getGroup(i).isExpanded()) {
                    builder.append(i + ",");
                }
            }
            ConfigCenter.setExpandState(
                    listParam.getFactor(),
                    builder.length() > 1 ?
                            builder.substring(0, builder.length() - 1)
                                    .toString() : "");
        }
    }

    /**
     * Only TagGroup lists, and Tag lists whose tag exists and is of type Dir, keep expansion state
     * between loads. All other types return false.
     */
    private boolean supportsExpandState() {
        boolean supports = true;
        switch (listParam.getType()) {
            case Tag:
                Tag tag = TagSys.getTag(listParam.getFactor());
                if (tag == null) {
                    supports = false;
                } else {
                    switch (tag.getTagType()) {
                        case Dir:
                            break;
                        default:
                            supports = false;
                            break;
                    }
                }
                break;
            case TagGroup:
                break;
            default:
                supports = false;
                break;
        }
        return supports;
    }

    /**
     * skipRefresh is cleared before the delete, so the next refreshIfNeeded call, such as the one
     * caused by this group change, does not reload. Undo adds the tag back with the next free sort
     * number from thingListData.
     */
    private void removeTagFromGroup(final String tagId, final String tagName) {
        skipRefresh = false;
        if (new TagGroupSys().delTagOfGroup(listParam.getFactor(), tagId)) {
            final Snackbar snackbar = Snackbar.make(snackbarAnchor == null ? rootView : snackbarAnchor, getString(R.string.remove) + ": " + tagName, Snackbar.LENGTH_LONG);
            snackbar.setAction(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();

                    final TagOfGroup tagOfGroup = new TagOfGroup(tagId, thingListData.getNextSortNum().doubleValue());
                    if (tagOfGroup != null) {
                        new TagGroupSys().addTagOfGroup(listParam.getFactor(), tagOfGroup, true);
                    }
                    // After undo, the adapter is redrawn only when thingListData recorded the
                    // removed group's packed position with a valid group index.
                    long packPos = thingListData.getLastRemovedGroupPos();
                    if (packPos != -1 && RecyclerViewExpandableItemManager.getPackedPositionGroup(packPos) != -1) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            snackbar.setActionTextColor(Color.GREEN);
            // The explicit 3000 ms replaces the LENGTH_LONG given to make.
            snackbar.setDuration(3000);
            styleSnackbar(snackbar);
            snackbar.show();
        }
        refreshSelectionState();
    }

    /**
     * Only TagGroup lists open the group editor, for the whole group named by the list factor.
     * Other list types ignore the swipe.
     */
    private void openGroupEdit(int groupPosition) {
        switch (listParam.getType()) {
            case TagGroup:
                TagGroupEditFragment.newInstance(listParam.getFactor()).show(getFragmentManager(), "TagGroupEditFragment");
                break;
        }
    }

    /**
     * Only in TagGroup lists, and only when the group's tag is found in the group, is skipRefresh
     * cleared and the tag moved to its new sort position. Otherwise nothing changes.
     */
    private void setTagGroupSort(int groupPosition, int childPosition) {
        ThingListData.GroupItem groupItem = thingListData.getGroup(groupPosition);
        if (groupItem != null) {
            switch (listParam.getType()) {
                case TagGroup:
                    TagOfGroup tagOfGroup = new TagGroupSys().getTagOfGroup(listParam.getFactor(), groupItem.getTagId());
                    if (tagOfGroup != null) {
                        skipRefresh = false;
                        new TagGroupSys().moveTagOfGroup(listParam.getFactor(), tagOfGroup, childPosition);
                    }
                    break;
            }
        }
    }

    private void openAddGroupTag(int groupPosition) {
        if (thingListData.getGroup(groupPosition).getTagId().equals("addGroupTag")) {
            TagSelectOneFragment.newInstance(this, false, true, TagSelectOneFragment.SelectRange.AllNoDir, false, true).show(getFragmentManager(), "TagSelectOneFragment");
        }
    }

    /**
     * The "addGroupTag" placeholder and tags that no longer exist are ignored. The status is sent
     * as its int value.
     */
    private void openTagThingList(int groupPosition) {
        if (!thingListData.getGroup(groupPosition).getTagId().equals("addGroupTag")) {
            Tag tag = TagSys.getTag(thingListData.getGroup(groupPosition).getTagId());
            if (tag != null) {
                Intent intent = new Intent(getContext(), ThingListOneForGroupActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("tagId", tag.getTagId());
                bundle.putInt("status", thingStatus.value());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * Result of the single-tag picker opened by openAddGroupTag. Only TagGroup lists add the tag.
     * The codes -1, -2 and -3 show failure, already-in-group and group-missing toasts. Other
     * results show nothing, and the list refreshes through the group change event.
     */
    @Override
    public void onTagSelected(Tag tag) {
        if (tag != null) {
            switch (listParam.getType()) {
                case TagGroup:
                    TagOfGroup tagOfGroup = new TagOfGroup();
                    tagOfGroup.setTagId(tag.getTagId());
                    switch (new TagGroupSys().addTagOfGroup(listParam.getFactor(), tagOfGroup, false)) {
                        case -1:
                            Toast.makeText(getContext(), getString(R.string.add) + getString(R.string.fail), Toast.LENGTH_SHORT).show();
                            break;
                        case -2:
                            Toast.makeText(getContext(), getString(R.string.listAlreadyExist), Toast.LENGTH_SHORT).show();
                            break;
                        case -3:
                            Toast.makeText(getContext(), getString(R.string.tagGroupNotExist), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * With nothing selected, a tap opens the thing. In Thing lists it opens directly. Elsewhere,
     * things that are outlines or have children get a choice between opening and opening as
     * outline. While a selection exists, a tap only toggles the row.
     */
    private void handleChildClick(View v, int groupPosition, int childPosition) {
        refreshSelectionState();

        if (thingListData.getSelectedCount() < 1) {
            ThingItem thingItem = thingListData.getChild(groupPosition, childPosition);
            if (thingItem != null) {
                Thing thing = thingItem.getThing();
                if (thing != null) {
                    selectedThing = thing;
                    if (listParam.getType() == ThingListParam.ThingListType.Thing) {
                        openSelectedThing();
                    } else if (thing.isOutline() || thingItem.hasChildren() || ThingSys.getChildCount(thing.getThingId(), thing.getRecurId(), thingStatus) > 0) {
                        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext())
                                .setItems(new String[]{getString(R.string.open), getString(R.string.openOutline)}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                openSelectedThing();
                                                break;
                                            case 1:
                                                openOutline();
                                                break;
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        alertDialog.show();
                        // The chooser window is resized to 250 dp wide after show().
                        alertDialog.getWindow().setLayout(DensityUtils.dp2px(getContext(), 250.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
                    } else {
                        openSelectedThing();
                    }
                }
            }
        } else {
            groupAdapter.toggleChildSelect(v, groupPosition, childPosition);
            updateBottomMenu(thingListData.getSelectedCount());
        }
    }

    /**
     * A long press toggles the row's selection. The count is read before the toggle: starting from
     * 0 or 1 selected, the bottom menu is rebuilt for the new count. From more than 1, or on a
     * group row (child -1), only the title changes.
     */
    private void handleChildLongClick(View v, int groupPosition, int childPosition) {
        notifyListInteraction();

        ThingItem thingItem = thingListData.getChild(groupPosition, childPosition);
        if (thingItem != null) {
            int selectedCount = thingListData.getSelectedCount();
            groupAdapter.toggleChildSelect(v, groupPosition, childPosition);
            if (selectedCount > 1 || childPosition == -1) {
                updateTitle();
            } else {
                updateBottomMenu(thingListData.getSelectedCount());
            }
        }
    }

    /**
     * The recording is expected at the speech directory plus thing id plus ".wav". When the file
     * is gone, the speech icon is hidden and the speech flag is cleared on the item, in the list
     * data and in storage, so the icon does not come back on reload.
     */
    private void playSpeech(View speechView, int groupPosition, int childPosition) {
        refreshSelectionState();
        ThingItem thingItem = thingListData.getChild(groupPosition, childPosition);
        if (thingItem != null) {
            File speechFile = new File(Speech.getSpeechDir() + thingItem.getThingId() + ".wav");
            if (!speechFile.exists()) {
                speechView.setVisibility(View.GONE);
                thingItem.getThing().setHasSpeech(false);
                thingListData.setChildFlag(groupPosition, childPosition, thingItem.getThing().getFlag());
                new ThingSys().setFlag(thingItem.getThingId(), thingItem.getThing().getFlag());
                Toast.makeText(getContext(), getString(R.string.speechFileNotExist), Toast.LENGTH_SHORT).show();
            } else {
                Speech.playRecord(getContext(), thingItem.getThing().getTitle(), thingItem.getThingId());
            }
        }
    }

    /**
     * Set by handleChildClick and read by openSelectedThing, openThingEdit and openOutline,
     * including after the chooser dialog closes.
     */
    private Thing selectedThing;

    /**
     * Opens the thing as its own Thing-type list, with factor "thingId,recurId", the format
     * onAddChildClick splits to find the root id.
     */
    private void openOutline() {
        Intent intent = new Intent(getContext(), ThingListGroupActivity.class);
        ThingListParam listParam = new ThingListParam();
        listParam.setType(ThingListParam.ThingListType.Thing);
        listParam.setFactor(selectedThing.getThingId() + "," + selectedThing.getRecurId());
        intent.putExtra("listParam", listParam.toString());
        intent.putExtra("listParamTypy", 0);
        intent.putExtra("needSync", 0);
        getActivity().startActivity(intent);
    }

    /**
     * Only Thing lists persist moves. Example with five children A to E: moving B from 1 to 2
     * gives fixedTo 3, so D is the anchor and B ends before D. Moving D from 3 to 1 anchors on B.
     * Moving to index 4 sets isAppendEnd and anchors on the last item. The -4 and -1 results
     * reload to undo the move on screen, and success updates the local model without a reload.
     */
    private void moveChild(int itemGrpFrom, int itemChildFrom, int itemGrpTo, int newChildPosition) {
        clearSelection();
        switch (listParam.getType()) {
            case Thing:
                boolean isAppendEnd = newChildPosition >= thingListData.getChildCount(itemGrpTo) - 1;
                int fixedTo = (itemChildFrom <= newChildPosition && !isAppendEnd) ? newChildPosition + 1 : newChildPosition;
                Thing fromThing = thingListData.getChild(itemGrpFrom, itemChildFrom).getThing();
                Thing toThing = thingListData.getChild(itemGrpTo, fixedTo).getThing();
                switch (new ThingSys().moveThing(fromThing, toThing, isAppendEnd)) {
                    case -4:
                        refreshIfNeeded();
                        Toast.makeText(getContext(), getString(R.string.parentIsChilds), Toast.LENGTH_LONG).show();
                        break;
                    case -1:
                        refreshIfNeeded();
                        Toast.makeText(getContext(), getString(R.string.save) + getString(R.string.fail), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        thingListData.moveChild(itemGrpFrom, itemChildFrom, itemGrpTo, newChildPosition);
                        break;
                }
                break;
        }
    }

    /**
     * Swipe start: keeps the row for the recycle flow and drops any selection, so the swipe is not
     * mixed with bulk actions.
     */
    private void markSwipedChild(int grp, int child) {
        //取消选择
        dragItem = thingListData.getChild(grp, child);
        clearSelection();
    }

    /**
     * After 300 ms on the main thread, the recycle confirmation runs for whatever dragItem holds
     * at that moment.
     */
    private void finishSwipedChild(int grp, int child) {
        if (dragItem != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    confirmRecycleItem(dragItem);
                }
            }, 300);
        }
    }

    /**
     * Things with children in any status need confirmation, and that path shows no undo snackbar.
     * Cancelling puts the swiped row back. Things without children are recycled at once with an
     * undo snackbar.
     */
    private void confirmRecycleItem(final ThingItem thingItem) {
        if (dragItem != null) {
            Thing thing = thingItem.getThing();
            //进回收站
            int childCount = ThingSys.getChildCount(thingItem.getThingId(), thingItem.getRecurId(), Thing.ThingStatus.All);
            if (childCount > 0) {
                android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.hasChildsToRecy, thing.getTitle(), String.valueOf(childCount)))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                recycleItem(thingItem, false);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifyLastSelectedInserted();
                                dialog.dismiss();
                            }
                        })
                        .create();
                alertDialog.show();
            } else {
                recycleItem(thingItem, true);
            }
        }
    }

    /**
     * updateSkipRefresh runs before the store call, so the change event this recycle causes may be
     * skipped. A clone is sent with range One, so only this occurrence of a recurring thing is
     * affected.
     */
    private void recycleItem(final ThingItem thingItem, boolean showSnackbar) {
        Thing thing = thingItem.getThing();
        updateSkipRefresh(thingItem);

        Tool.playSound(getContext(), Tool.VoiceType.speechToRecy);
        List<Thing> things = new ArrayList<Thing>();
        things.add((Thing) thing.clone());
        new ThingSys().toRecycle(things, Thing.DoRange.One);

        if (showSnackbar) {
            showRecycleSnackbar(thing);
        }
        refreshSelectionState();
    }

    /**
     * Undo restores a clone of the same thing through restoreThings.
     */
    private void showRecycleSnackbar(final Thing thing) {
        final Snackbar snackbar = Snackbar.make(snackbarAnchor == null ? rootView : snackbarAnchor, getString(R.string.toRecycle) + ": " + thing.getTitle(), Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();

                List<Thing> things = new ArrayList<Thing>();
                things.add((Thing) thing.clone());
                new ThingSys().restoreThings(things);
            }
        });
        snackbar.setActionTextColor(Color.GREEN);
        snackbar.setDuration(3000);
        styleSnackbar(snackbar);
        snackbar.show();
    }

    /**
     * Remove start: keeps the row for the finish flow and clears the selection.
     */
    private void markRemovedChild(int grp, int child) {
        //取消选择
        dragItem = thingListData.getChild(grp, child);
        clearSelection();
    }

    private void finishRemovedChild(int grp, int child) {
        if (dragItem != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    confirmFinishItem(dragItem);
                }
            }, 300);
        }
    }

    private void confirmFinishItem(final ThingItem thingItem) {
        final Thing thing = (Thing) thingItem.getThing().clone();
        if (thing.getStatus() == Thing.ThingStatus.Todo) {
            int childCount = ThingSys.getChildCount(thingItem.getThingId(), thingItem.getRecurId(), Thing.ThingStatus.Todo);
            if (childCount > 0) {
                android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.hasChildsComplete, thing.getTitle(), String.valueOf(childCount)))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishItem(thingItem, false);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (thingStatus != Thing.ThingStatus.All) {
                                    notifyLastSelectedInserted();
                                }
                                dialog.dismiss();
                            }
                        })
                        .create();
                alertDialog.show();
            } else {
                finishItem(thingItem, true);
            }
        } else {
            if (thing.getParentId().isEmpty()) {
                finishItem(thingItem, true);
            } else {
                ThingSys sys = new ThingSys();
                Thing parent = sys.getThing(thing.getParentId(), thing.getParentRId());
                if (parent != null && !parent.isDel() && parent.getStatus() != Thing.ThingStatus.Todo) {
                    finishItem(thingItem, false);
                } else {
                    finishItem(thingItem, true);
                }
            }
        }
    }

    private void finishItem(final ThingItem thingItem, boolean showSnackbar) {
        Thing thing = thingItem.getThing();
        updateSkipRefresh(thingItem);

        boolean isFinish = (thing.getStatus() == Thing.ThingStatus.Todo);
        Tool.playSound(getContext(), Tool.VoiceType.speechFinish);
        List<Thing> things = new ArrayList<Thing>();
        things.add((Thing) thing.clone());
        new ThingSys().setCompleted(things, isFinish);

        if (showSnackbar) {
            showFinishSnackbar(thing, isFinish);
        }
        refreshSelectionState();
    }

    private void showFinishSnackbar(final Thing thing, final boolean isFinish) {
        final Snackbar snackbar = Snackbar.make(snackbarAnchor == null ? rootView : snackbarAnchor, (isFinish ? getString(R.string.finish) : getString(R.string.cancel) + getString(R.string.finish)) + ": " + thing.getTitle(), Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();

                Thing newThing = (Thing) thing.clone();
                newThing.setStatus(isFinish ? Thing.ThingStatus.Finish : Thing.ThingStatus.Todo);
                List<Thing> things = new ArrayList<Thing>();
                things.add(newThing);
                new ThingSys().setCompleted(things, !isFinish);
            }
        });
        snackbar.setActionTextColor(Color.GREEN);
        snackbar.setDuration(3000);
        styleSnackbar(snackbar);
        snackbar.show();
    }

    /**
     * Uses the packed position thingListData recorded for the last removed child. Only a real
     * child position, not -1, is announced as inserted, which brings the row back after a
     * cancelled dialog.
     */
    private void notifyLastSelectedInserted() {
        long packPos = thingListData.getLastRemovedChildPos();
        if (packPos != -1) {
            int insertGroupPos = RecyclerViewExpandableItemManager.getPackedPositionGroup(packPos);
            int insertChildPos = RecyclerViewExpandableItemManager.getPackedPositionChild(packPos);
            if (insertChildPos != -1) {
                expandableManager.notifyChildItemInserted(insertGroupPos, insertChildPos);
            }
        }
    }

    /**
     * skipRefresh is cleared only when the status filter is not All, the item has no children, and
     * the list is neither a TagGroup, nor a Dir tag, nor a missing tag. Lists of those three kinds
     * always reload after the edit.
     */
    private void updateSkipRefresh(ThingItem thingItem) {
        if (thingItem != null) {
            if (thingStatus != Thing.ThingStatus.All) {
                if (!thingItem.hasChildren() || !thingItem.isExpanded()) {
                    if (!thingItem.hasChildren()) {
                        switch (listParam.getType()) {
                            case Tag:
                                Tag tag = TagSys.getTag(listParam.getFactor());
                                if (tag == null || tag.getTagType() == Tag.TagType.Dir) {
                                    //目录，需要刷新
                                } else {
                                    skipRefresh = false;
                                }
                                break;
                            case TagGroup:
                                //标签组，需要刷新
                                break;
                            default:
                                skipRefresh = false;
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The host may pass a view for snackbars to attach to. With none set, rootView is used.
     */
    public void setSnackbarAnchor(View snackbarAnchor) {
        this.snackbarAnchor = snackbarAnchor;
    }

    /**
     * Finds the text view through the design library's snackbar_text id and limits it to one
     * ellipsized line. Nothing happens if the id is not found.
     */
    private void styleSnackbar(Snackbar snackbar) {
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        if (textView != null) {
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * With a selection, the title is the selected count. TagGroup lists and Dir-tag lists show the
     * plain long name. Other lists show the name with group 0's child count, and add the date when
     * their tag's expression covers only today or only tomorrow.
     */
    public void updateTitle() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            int selectedCount = thingListData.getSelectedCount();
            if (selectedCount > 0) {
                activity.setTitle(getString(R.string.selected) + " " + selectedCount);
            } else {
                ThingListParam.ThingListType type = listParam.getType();
                boolean isNormalTag = false;
                switch (type) {
                    case TagGroup:
                        isNormalTag = true;
                        break;
                    case Tag:
                        Tag tag = TagSys.getTag(listParam.getFactor());
                        isNormalTag = tag == null ? false : tag.getTagType() == Tag.TagType.Dir;
                        break;
                    default:
                        break;
                }
                if (!isNormalTag) {
                    // The factor is looked up as a tag id for every remaining list type. When no
                    // tag matches, as for a Thing list's "thingId,recurId" factor, the plain name
                    // with count is used.
                    Tag tag = TagSys.getTag(listParam.getFactor());
                    if (tag != null) {
                        final SpannableStringBuilder sb = new SpannableStringBuilder();
                        sb.append(listParam.getLongName(getContext()) + " (" + thingListData.getChildCount(0) + ") ");

                        int start = sb.length();
                        // After lowercasing, this matches expressions such as intime='0d~0d',
                        // in="0day to 0day" or time='0d-0d', so today's date is added in 16 sp
                        // text. The next branch matches the same forms with 1 and adds tomorrow's
                        // date.
                        if (tag.getExpression().toLowerCase().matches("(intime|in|time)=[\"\']0(d|day)(~| to |-)0(d|day)[\"\']")) {
                            sb.append(DateTime.toDateString(Calendar.getInstance()));
                            sb.setSpan(new AbsoluteSizeSpan(DensityUtils.sp2px(getContext(), 16.0F)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (tag.getExpression().toLowerCase().matches("(intime|in|time)=[\"\']1(d|day)(~| to |-)1(d|day)[\"\']")) {
                            Calendar tomorrow = Calendar.getInstance();
                            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                            sb.append(DateTime.toDateString(tomorrow));
                            sb.setSpan(new AbsoluteSizeSpan(DensityUtils.sp2px(getContext(), 16.0F)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // The styled title is set after 100 ms, and only if the fragment still has
                        // an activity when the runnable runs.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    getActivity().setTitle(sb);
                                }
                            }
                        }, 100);
                    } else {
                        activity.setTitle(listParam.getLongName(getContext()) + " (" + thingListData.getChildCount(0) + ")");
                    }
                } else {
                    activity.setTitle(listParam.getLongName(getContext()));
                }
            }
        }
    }

    private void notifyListInteraction() {
        if (listener != null) {
            listener.onListInteraction();
        }
    }

    /**
     * Reports the current selection count to the bottom menu and the title, then tells the host
     * the user touched the list.
     */
    private void refreshSelectionState() {
        updateBottomMenu(thingListData.getSelectedCount());
        notifyListInteraction();
    }

    /**
     * An empty selection shows a toast and returns null instead of an empty list, so every caller
     * checks for null.
     */
    private List<Thing> getSelectedThings() {
        List<Thing> things = thingListData.getSelectedThings();
        if (things.size() < 1) {
            Toast.makeText(getContext(), getString(R.string.noSelectedItem), Toast.LENGTH_SHORT).show();
            things = null;
        }
        return things;
    }

    private void finishSelected() {
        List<Thing> things = getSelectedThings();
        if (things != null) {
            if (things.size() >= 1) {
                List<Thing> delThings = new ArrayList<Thing>();
                for (Thing thing : things) {
                    int childCount = ThingSys.getChildCount(thing.getThingId(), thing.getRecurId(), Thing.ThingStatus.Todo);
                    if (childCount > 0) {
                        boolean confirm = ConfirmDialogUtil.confirm(getActivity(), "", getString(R.string.hasChildsComplete, thing.getTitle(), String.valueOf(childCount)));
                        if (!confirm) {
                            delThings.add(thing);
                        }
                    }
                }
                things.removeAll(delThings);
                if (things.size() >= 1) {
                    new ThingSys().setCompleted(things, true);
                }
            }
        }
    }

    /**
     * One thing copies its bare title. Several are numbered and joined with CRLF. Example:
     * "1.A\r\n2.B".
     */
    private void copySelected() {
        List<Thing> things = getSelectedThings();
        if (things != null) {
            if (things.size() >= 1) {
                StringBuilder sb = new StringBuilder();
                if (things.size() == 1) {
                    sb.append(things.get(0).getTitle());
                } else {
                    for (int i = 0; i < things.size(); i++) {
                        sb.append((i + 1) + "." + things.get(i).getTitle());
                        if (i < things.size() - 1) {
                            sb.append("\r\n");
                        }
                    }
                }
                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("com.dranozo.android.phone.app", sb.toString());
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(getContext(), getString(R.string.toClipboard), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A recurring thing first asks, in a blocking dialog, which occurrences to edit. A
     * non-recurring thing always edits just this one.
     */
    private void openSelectedThing() {
        if (selectedThing != null) {
            if (selectedThing.getRecurType() == Thing.ThingRecurType.NoRecur) {
                openThingEdit(Thing.DoRange.One);
            } else {
                Thing.DoRange doRange = RecurRangeDialog.selectDoRange(getActivity(), selectedThing.getTitle(), true);
                openThingEdit(doRange);
            }
        }
    }

    private void openThingEdit(Thing.DoRange doRange) {
        if (selectedThing != null) {
            Intent intent = new Intent(getActivity(), ThingEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("doType", ThingEditActivity.DoType.edit.name());
            bundle.putString("editThingId", selectedThing.getThingId());
            bundle.putString("editRId", selectedThing.getRecurId());
            bundle.putString("editRange", doRange.name());
            bundle.putString("openSpeech", "0");
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * The popup is built once, reused on later taps, and shown 50 dp above the bottom edge of the
     * list.
     */
    private void showAddChildMenu() {
        if (addChildMenu == null) {
            addChildMenu = Tool.createPopupWindow(getActivity(), R.layout.thing_add_child_menu);
            View menuView = addChildMenu.getContentView();
            menuView.findViewById(R.id.pv_addAboveText).setOnClickListener(this);
            menuView.findViewById(R.id.pv_addAboveSpeech).setOnClickListener(this);
            menuView.findViewById(R.id.pv_addAbovePhoto).setOnClickListener(this);
            menuView.findViewById(R.id.pv_addBelowText).setOnClickListener(this);
            menuView.findViewById(R.id.pv_addBelowSpeech).setOnClickListener(this);
            menuView.findViewById(R.id.pv_addBelowPhoto).setOnClickListener(this);
            menuView.findViewById(R.id.pv_addChildText).setOnClickListener(this);
            menuView.findViewById(R.id.pv_addChildSpeech).setOnClickListener(this);
            menuView.findViewById(R.id.pv_addChildPhoto).setOnClickListener(this);
        }
        addChildMenu.showAtLocation(recyclerView, Gravity.BOTTOM, 0, DensityUtils.dp2px(getContext(), 50.0F));
    }

    /**
     * Acts only when exactly one thing is selected. relative 1 adds above, 2 adds below, and any
     * other value adds a child. needVoice asks the editor to open speech input.
     */
    private void addRelativeThing(int relative, boolean needVoice) {
        if (addChildMenu != null) {
            addChildMenu.dismiss();
        }
        List<Thing> things = getSelectedThings();
        if (things != null) {
            if (things.size() == 1) {
                Thing thing = things.get(0);
                Intent intent = new Intent(getActivity(), ThingEditActivity.class);
                Bundle bundle = new Bundle();
                switch (relative) {
                    case 1:
                        bundle.putString("doType", ThingEditActivity.DoType.addAbove.name());
                        break;
                    case 2:
                        bundle.putString("doType", ThingEditActivity.DoType.addBelow.name());
                        break;
                    default:
                        bundle.putString("doType", ThingEditActivity.DoType.addChild.name());
                        break;
                }
                bundle.putString("editThingId", thing.getThingId());
                bundle.putString("editRId", thing.getRecurId());
                bundle.putString("addDefTime", "");
                bundle.putString("openSpeech", needVoice ? "1" : "0");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * Same as addRelativeThing, but the editor is asked to start with a photo, and speech is
     * always off.
     */
    private void addRelativeThingWithPhoto(int relative) {
        if (addChildMenu != null) {
            addChildMenu.dismiss();
        }
        List<Thing> things = getSelectedThings();
        if (things != null) {
            if (things.size() == 1) {
                Thing thing = things.get(0);
                Intent intent = new Intent(getActivity(), ThingEditActivity.class);
                Bundle bundle = new Bundle();
                switch (relative) {
                    case 1:
                        bundle.putString("doType", ThingEditActivity.DoType.addAbove.name());
                        break;
                    case 2:
                        bundle.putString("doType", ThingEditActivity.DoType.addBelow.name());
                        break;
                    default:
                        bundle.putString("doType", ThingEditActivity.DoType.addChild.name());
                        break;
                }
                bundle.putString("editThingId", thing.getThingId());
                bundle.putString("editRId", thing.getRecurId());
                bundle.putString("addDefTime", "");
                bundle.putString("openSpeech", "0");
                bundle.putString("photo", "1");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * Nothing happens when checkThingsLimit returns true. In a Thing list the root thing is the
     * first part of the factor. Any other selected thing gets the above, below or child popup,
     * while the root itself can only get a child.
     */
    private void onAddChildClick() {
        if (!Tool.checkThingsLimit(getActivity(), getFragmentManager())) {
            List<Thing> things = getSelectedThings();
            if (things != null) {
                if (things.size() == 1) {
                    Thing thing = things.get(0);
                    if (listParam.getType() == ThingListParam.ThingListType.Thing) {
                        String[] thingParms = listParam.getFactor().split(",");

                        if (!thing.getThingId().equals(thingParms[0])) {
                            showAddChildMenu();
                        } else {
                            addRelativeThing(0, false);
                        }
                    } else {
                        addRelativeThing(0, false);
                    }
                }
            }
        }
    }

    //更新bottom菜单图标
    private void updateToolMenuIcon() {
        // The tool button shows a down arrow and hides its label while the second menu row is
        // open, and shows the tool icon with its label while the row is closed.
        View view = bottomMenu.getContentView();
        View lineView = view.findViewById(R.id.bottom_menu_1);
        boolean isOpen = lineView.getVisibility() == View.VISIBLE;
        PrintView button = (PrintView) view.findViewById(R.id.pv_tool);
        View textView = view.findViewById(R.id.tv_tool);

        if (isOpen) {
            button.setIconText(getString(R.string.ico_arrow_down_big));
            button.setIconColorRes(R.color.btnColor);
            textView.setVisibility(View.GONE);
        } else {
            button.setIconText(getString(R.string.ico_tool));
            button.setIconColorRes(R.color.colorToolIco);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the bottom menu on first use, then resets the tag and add-child buttons to their
     * default variants on every call. More than one selected thing shows merge and hides add
     * child. One thing in a Thing list switches to the goal variants. One recurring thing hides
     * both add-child buttons and uses the plain tag button.
     */
    private void updateBottomMenu(final int selectedCount) {
        if (bottomMenu == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View menuView = layoutInflater.inflate(R.layout.things_bottom_menu, null);
            bottomMenu = new PopupWindow(menuView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            menuView.findViewById(R.id.menu_torecy).setOnClickListener(this);
            menuView.findViewById(R.id.menu_tag).setOnClickListener(this);
            menuView.findViewById(R.id.menu_tag_goal).setOnClickListener(this);
            menuView.findViewById(R.id.menu_tool).setOnClickListener(this);
            menuView.findViewById(R.id.menu_finish).setOnClickListener(this);
            menuView.findViewById(R.id.menu_time).setOnClickListener(this);
            menuView.findViewById(R.id.menu_addChild).setOnClickListener(this);
            menuView.findViewById(R.id.menu_addChild_goal).setOnClickListener(this);
            menuView.findViewById(R.id.menu_alarm).setOnClickListener(this);
            menuView.findViewById(R.id.menu_level).setOnClickListener(this);
            menuView.findViewById(R.id.menu_share).setOnClickListener(this);
            menuView.findViewById(R.id.menu_coyp).setOnClickListener(this);
            menuView.findViewById(R.id.menu_merge).setOnClickListener(this);
            menuView.findViewById(R.id.menu_setParent).setOnClickListener(this);
        }

        View menuView = bottomMenu.getContentView();

        View addChildButton = menuView.findViewById(R.id.menu_addChild);
        View addChildButton_goal = menuView.findViewById(R.id.menu_addChild_goal);
        View tagButton = menuView.findViewById(R.id.menu_tag);
        View tagButton_goal = menuView.findViewById(R.id.menu_tag_goal);

        tagButton.setVisibility(View.VISIBLE);
        tagButton_goal.setVisibility(View.GONE);
        addChildButton.setVisibility(View.VISIBLE);
        addChildButton_goal.setVisibility(View.GONE);

        if (selectedCount > 0) {
            bottomMenu.showAtLocation(recyclerView, Gravity.BOTTOM, 0, 0);

            menuView.findViewById(R.id.menu_merge).setVisibility(selectedCount > 1 ? View.VISIBLE : View.GONE);
            menuView.findViewById(R.id.menu_addChild).setVisibility(selectedCount > 1 ? View.GONE : View.VISIBLE);
            menuView.findViewById(R.id.menu_tag).setVisibility(View.VISIBLE);
            List<Thing> things = thingListData.getSelectedThings();
            if (things.size() == 1) {
                if (listParam.getType() == ThingListParam.ThingListType.Thing) {
                    addChildButton.setVisibility(View.GONE);
                    addChildButton_goal.setVisibility(View.VISIBLE);

                    tagButton.setVisibility(View.GONE);
                    tagButton_goal.setVisibility(View.VISIBLE);
                }

                if (things.get(0).getRecurType() != Thing.ThingRecurType.NoRecur) {
                    addChildButton.setVisibility(View.GONE);
                    addChildButton_goal.setVisibility(View.GONE);

                    tagButton.setVisibility(View.VISIBLE);
                    tagButton_goal.setVisibility(View.GONE);
                }
            }

            updateToolMenuIcon();
        } else {
            if (addChildMenu != null) {
                addChildMenu.dismiss();
            }
            View lineView = menuView.findViewById(R.id.bottom_menu_1);
            lineView.setVisibility(View.GONE);

            bottomMenu.dismiss();
        }

        // Whether the menu opened or closed, the title is recomputed and the host gets the count
        // from thingListData, not the argument.
        updateTitle();
        if (listener != null) {
            listener.onSelectedCountChanged(thingListData.getSelectedCount());
        }
    }

    /**
     * Always ends in updateBottomMenu(0), so the menu is closed and the host notified even when
     * nothing was selected.
     */
    public void clearSelection() {
        if (thingListData.getSelectedCount() > 0) {
            thingListData.clearSelected();
            adapter.notifyDataSetChanged();
        }
        updateBottomMenu(0);
    }

    /**
     * Unlike clearSelection, does nothing without a selection, and returns whether a selection was
     * cleared.
     */
    public boolean clearSelectionIfAny() {
        boolean hadSelection = false;
        if (thingListData.getSelectedCount() > 0) {
            thingListData.clearSelected();
            adapter.notifyDataSetChanged();
            updateBottomMenu(0);
            hadSelection = true;
        }
        return hadSelection;
    }

    /**
     * Sends the selected things to the editor as "id,recurId" pairs joined by "&". Example: two
     * things give "a,r1&b,r2" once the trailing "&" is cut.
     */
    private void mergeSelected() {
        List<Thing> things = getSelectedThings();
        if (things != null) {
            if (things.size() >= 1) {
                StringBuilder sb = new StringBuilder();
                for (Thing thing : things) {
                    sb.append(thing.getThingId() + "," + thing.getRecurId()).append("&");
                }
                Intent intent = new Intent(getContext(), ThingEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("doType", ThingEditActivity.DoType.merge.name());
                bundle.putString("editThingId", sb.substring(0, sb.length() - 1).toString());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * One thing with a remark is shared in full, and one without a remark as text. Any other
     * count, including an empty selection, goes to the multi-thing share titled with the list
     * name.
     */
    private void shareSelected() {
        final List<ThingItem> thingItems = thingListData.getSelectedItems();
        if (thingItems != null) {
            if (thingItems.size() == 1) {
                final Thing thing = thingItems.get(0).getThing();
                if (!thing.hasRemark()) {
                    new ShareHelper().shareThingText(getContext(), thing, false, true);
                } else {
                    new ShareHelper().shareThing(getContext(), thing);
                }
            } else {
                new ShareHelper().shareThings(getContext(), thingItems, listParam.getLongName(getContext()), true);
            }
        }
    }

    /**
     * For a single thing, the stored copy is reloaded and its tags' full names are joined as
     * "&#Name1&#Name2&#" to preselect them. With several things, the picker starts empty.
     */
    private void tagSelected() {
        final List<Thing> things = thingListData.getSelectedThings();
        if (things != null) {
            if (things.size() >= 1) {
                StringBuilder sb = new StringBuilder();
                if (things.size() == 1) {
                    Thing thing = things.get(0);
                    thing = new ThingSys().getThing(thing.getThingId(), thing.getRecurId());
                    if (thing.getTagList().size() > 0) {
                        sb.append("&#");
                        for (Tag tag : thing.getTagList()) {
                            Tag tag2 = TagSys.getTag(tag.getTagId());
                            if (tag2 != null) {
                                sb.append(tag2.getFullName()).append("&#");
                            }
                        }
                    }
                }

                TagSelectFragment.newInstance(this, sb.toString(), TagSelectFragment.SelectRange.GeneralInTimePrority).show(getActivity().getSupportFragmentManager(), "thingsTagSelectFragment");
            }
        }
    }

    /**
     * Example: "&#Work&#Home&#" splits into "", "Work" and "Home", and the empty piece is skipped.
     * Names that no longer resolve are dropped. An empty result string means remove all tags,
     * after a confirmation.
     */
    @Override
    public void onSelected(String tagStr) {
        final List<Thing> things = thingListData.getSelectedThings();
        if (things != null) {
            if (!tagStr.isEmpty()) {
                List<Tag> tags = new ArrayList<Tag>();
                for (String s : tagStr.split("&#")) {
                    if (!s.isEmpty()) {
                        Tag tag = TagSys.getTagByName(s);
                        if (tag != null) {
                            tags.add((Tag) tag.clone());
                        }
                    }
                }
                new ThingSys().setTags(things, tags);
            } else {
                new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.confirm) + getString(R.string.cancelTag) + "?")
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                new ThingSys().setTags(things, null);
                            }
                        })
                        .setNegativeButton(getString(R.string.not), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * The picker is prefilled with "start~end" only for a single thing that has both a start and
     * an end. Otherwise it opens empty.
     */
    private void setSelectedTime() {
        final List<Thing> things = thingListData.getSelectedThings();
        String planTime = "";
        if (things != null) {
            if (things.size() == 1) {
                Calendar dtStart = things.get(0).getDtStart();
                Calendar dtEnd = things.get(0).getDtEnd();
                if (dtStart != null && dtEnd != null) {
                    planTime = DateTime.toDateTimeString(dtStart) + "~" + DateTime.toDateTimeString(dtEnd);
                }
            }
        }
        ThingTimeSetFragment.newInstance(this, planTime).show(getActivity().getSupportFragmentManager(), "thingsTimeSetFragment");
    }

    /**
     * A non-empty planTime must contain "~". The times are saved unless the start fails to parse
     * while the end parses. An empty string clears both times after a confirmation.
     */
    @Override
    public void onTimeSet(String planTime) {
        final List<Thing> things = thingListData.getSelectedThings();
        if (things != null) {
            if (!planTime.isEmpty()) {
                String[] planTimes = planTime.split("~");
                Calendar dtStart = DateTime.parse(planTimes[0]);
                Calendar dtEnd = DateTime.parse(planTimes[1]);
                if (dtEnd == null || dtStart != null) {
                    new ThingSys().setTime(things, dtStart, dtEnd);
                }
            } else {
                new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.confirm) + getString(R.string.cancelTime) + "?")
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                new ThingSys().setTime(things, (Calendar) null, (Calendar) null);
                            }
                        })
                        .setNegativeButton(getString(R.string.not), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * For a single thing, the stored copy's alarms are encoded as "action#trigger" joined by "&",
     * with the trailing "&" cut. Several things open the dialog empty.
     */
    private void setSelectedAlarm() {
        final List<Thing> things = thingListData.getSelectedThings();
        if (things != null) {
            if (things.size() >= 1) {
                String alarmStr = "";
                if (things.size() == 1) {
                    Thing thing = things.get(0);
                    thing = new ThingSys().getThing(thing.getThingId(), thing.getRecurId());
                    List<Alarm> alarms = thing.getAlarmList();
                    if (alarms != null && alarms.size() > 0) {
                        StringBuilder alarmsbuilder = new StringBuilder();
                        for (Alarm alarm : alarms) {
                            alarmsbuilder.append(alarm.getAction().value() + "#" + alarm.getTrigger() + "&");
                        }
                        alarmStr = alarmsbuilder.substring(0, alarmsbuilder.length() - 1);
                    }
                }
                AlarmSetFragment.newInstance(this, alarmStr).show(getActivity().getSupportFragmentManager(), "thingsAlarmSetFragment");
            }
        }
    }

    /**
     * An empty string removes all alarms from the selection after a confirmation. Any other value
     * is applied at once.
     */
    @Override
    public void onTriggerSaved(final String alarmStr) {
        final List<Thing> things = thingListData.getSelectedThings();
        if (things != null) {
            if (alarmStr.isEmpty()) {
                new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.confirm) + getString(R.string.cancelAlarm) + "?")
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                applyAlarm(things, alarmStr);
                            }
                        })
                        .setNegativeButton(getString(R.string.not), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                applyAlarm(things, alarmStr);
            }
        }
    }

    /**
     * Only a successful save clears the selection here. Other bulk actions leave that to the
     * reload after their change event, where loadThings clears the selection.
     */
    private void applyAlarm(List<Thing> things, String alarmStr) {
        if (new ThingSys().setAlarm(things, alarmStr.trim())) {
            thingListData.clearSelected();
            adapter.notifyDataSetChanged();
            updateBottomMenu(0);
        }
    }

    /**
     * The five level buttons are created and labelled once, and the popup is reused and centred on
     * the root view.
     */
    private void showLevelMenu() {
        if (levelMenu == null) {
            levelMenu = Tool.createPopupWindow(getActivity(), R.layout.thing_level_select);
            View menuView = levelMenu.getContentView();

            Button button1 = (Button) menuView.findViewById(R.id.lev1);
            button1.setOnClickListener(this);
            button1.setText(getString(R.string.level) + "1");
            Button button2 = (Button) menuView.findViewById(R.id.lev2);
            button2.setOnClickListener(this);
            button2.setText(getString(R.string.level) + "2");
            Button button3 = (Button) menuView.findViewById(R.id.lev3);
            button3.setOnClickListener(this);
            button3.setText(getString(R.string.level) + "3");
            Button button4 = (Button) menuView.findViewById(R.id.lev4);
            button4.setOnClickListener(this);
            button4.setText(getString(R.string.level) + "4");
            Button button5 = (Button) menuView.findViewById(R.id.lev5);
            button5.setOnClickListener(this);
            button5.setText(getString(R.string.level) + "5");
        }
        levelMenu.showAtLocation(rootView, Gravity.CENTER | Gravity.CENTER, 0, 0);
    }

    private void setLevel(int level) {
        if (levelMenu != null) {
            levelMenu.dismiss();
        }

        final List<Thing> things = thingListData.getSelectedThings();
        if (things != null) {
            if (things.size() >= 1) {
                new ThingSys().setLevel(things, level);
            }
        }
    }

    /**
     * Selected things are sent as "thingId&recurId". Tag and Thing lists limit the parent choices
     * to their factor, and Thing lists also ask to exclude the list's own root thing.
     */
    private void setParent() {
        List<Thing> things = getSelectedThings();
        if (things != null) {
            if (things.size() >= 1) {
                ArrayList<String> selectedIds = new ArrayList<>();
                for (Thing thing : things) {
                    selectedIds.add(thing.getThingId() + "&" + thing.getRecurId());
                }

                String filteredTagId = "";
                boolean excludeSelf = false;
                switch (listParam.getType()) {
                    case Tag:
                        filteredTagId = listParam.getFactor();
                        break;
                    case Thing:
                        filteredTagId = listParam.getFactor();
                        excludeSelf = true;
                        break;
                }
                ThingSelectFragment.newInstance(this, selectedIds, filteredTagId, true, excludeSelf).show(getActivity().getSupportFragmentManager(), "listThingsSelectFragment");
            }
        }
    }

    /**
     * A parent with an empty id clears the parent of the selection. Otherwise, if isChildOf is
     * true for any selected thing against the chosen parent, nothing is changed and a toast is
     * shown. A failed save shows a toast too.
     */
    @Override
    public void onThingSelected(Thing parent) {
        if (parent != null) {
            final List<Thing> things = getSelectedThings();
            if (things != null) {
                if (things.size() >= 1) {
                    if (!parent.getThingId().isEmpty()) {
                        ThingSys sys = new ThingSys();
                        String pId = parent.getThingId();
                        String pRId = parent.getRecurId();
                        for (Thing thing : things) {
                            if (sys.isChildOf(thing.getThingId(), thing.getRecurId(), pId, pRId)) {
                                Toast.makeText(getContext(), getString(R.string.parentIsChilds), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        if (!sys.setParent(things, pId, pRId)) {
                            Toast.makeText(getContext(), getString(R.string.setFail), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        new ThingSys().setParent(getSelectedThings(), "", "");
                    }
                }
            }
        }
    }

    /**
     * Shows one confirmation for the whole selection. recycleSelected reads the selection again
     * after the user confirms.
     */
    private void confirmRecycleSelected() {
        List<Thing> things = getSelectedThings();
        if (things != null) {
            if (things.size() >= 1) {
                new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.confirm) + getString(R.string.toRecycle) + "?")
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                recycleSelected();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.not), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Non-recurring things are recycled in one call with range One, after a blocking confirmation
     * for each one with children. Recurring things are handled afterwards one at a time. Example:
     * A plain, B recurring, C plain with 2 children and declined: A is recycled, C stays, and B
     * asks for its range.
     */
    private void recycleSelected() {
        List<Thing> things = getSelectedThings();
        if (things != null) {
            if (things.size() >= 1) {
                List<Thing> recurThings = new ArrayList<>();
                for (Thing thing : things) {
                    if (thing.getRecurType() != Thing.ThingRecurType.NoRecur) {
                        recurThings.add(thing);
                    }
                }
                things.removeAll(recurThings);
                List<Thing> delThings = new ArrayList<Thing>();
                for (Thing thing : things) {
                    int childCount = ThingSys.getChildCount(thing.getThingId(), thing.getRecurId(), Thing.ThingStatus.All);
                    if (childCount > 0) {
                        boolean confirm = ConfirmDialogUtil.confirm(getActivity(), "", getString(R.string.hasChildsToRecy, thing.getTitle(), String.valueOf(childCount)));
                        if (!confirm) {
                            delThings.add(thing);
                        }
                    }
                }
                things.removeAll(delThings);
                if (things.size() > 0) {
                    new ThingSys().toRecycle(things, Thing.DoRange.One);
                }

                recycleRecurringItems(recurThings);
            }
        }
    }

    /**
     * Each recurring thing gets its own child confirmation and then its own range dialog before it
     * is recycled on its own.
     */
    private void recycleRecurringItems(List<Thing> recurThings) {
        if (recurThings != null) {
            if (recurThings.size() >= 1) {
                for (Thing thing : recurThings) {
                    int childCount = ThingSys.getChildCount(thing.getThingId(), thing.getRecurId(), Thing.ThingStatus.All);
                    if (childCount > 0) {
                        boolean confirm = ConfirmDialogUtil.confirm(getActivity(), "", getString(R.string.hasChildsToRecy, thing.getTitle(), String.valueOf(childCount)));
                        if (!confirm) {
                            continue;
                        }
                    }
                    if (thing.getRecurType() == Thing.ThingRecurType.NoRecur) {
                        continue;
                    }

                    Thing.DoRange doRange = RecurRangeDialog.selectDoRange(getActivity(), thing.getTitle(), false);
                    recycleThing(thing, doRange);
                }
            }
        }
    }

    private void recycleThing(Thing thing, Thing.DoRange doRange) {
        if (thing != null) {
            List<Thing> things = new ArrayList<Thing>();
            things.add(thing);
            new ThingSys().toRecycle(things, doRange);
        }
    }

    /**
     * Flips between Asc and Desc, then applies the order in place without a reload.
     */
    public void toggleOrderDirection() {
        orderParam.setOrderDir(orderParam.getOrderDir().equals(ThingListOrderParam.OrderDir.Asc) ? ThingListOrderParam.OrderDir.Desc : ThingListOrderParam.OrderDir.Asc);
        applyOrder(orderParam);
    }

    /**
     * Thing lists re-sort the children of group 0 in memory. In every case the adapter redraws,
     * the list returns to the top and the title is refreshed.
     */
    public void applyOrder(ThingListOrderParam orderParam) {
        this.orderParam = orderParam.clone();
        thingListData.setOrderParam(orderParam);
        if (listParam.getType() == ThingListParam.ThingListType.Thing) {
            thingListData.resetChildren(thingListData.getChildren(0));
        }
        adapter.notifyDataSetChanged();
        scrollToTop();
        updateTitle();
    }

    /**
     * Scrolls to the first row and shows the host toolbar, matching the offset-0 rule in the
     * scroll listener.
     */
    private void scrollToTop() {
        recyclerView.scrollToPosition(0);
        notifyToolbarVisibility(true);
    }

    /**
     * Thing edits of the listed kinds reload the list through refreshIfNeeded. A child re-sort
     * only matters in Thing lists. Other event types are ignored.
     */
    @Override
    public void onThingChanged(ThingSys.ThingChangeEvent event) {
        switch (event.type) {
            case add:
            case edit:
            case toRecycle:
            case restoreRecycle:
            case setLev:
            case setParent:
            case setTag:
            case setAlarm:
            case setTime:
            case setCompleted:
            case clearAll:
                refreshIfNeeded();
                break;
            case sortChild:
                if (listParam.getType() == ThingListParam.ThingListType.Thing) {
                    refreshIfNeeded();
                }
                break;
        }
    }

    /**
     * Edit and delete events with a tag reload a Tag list when its own tag is missing, when it is
     * that tag, or when a Dir tag lists the changed tag as a direct child. Tag and TagGroup lists
     * then also reload when the changed tag is in the group named by the factor. Other list types
     * always reload.
     */
    @Override
    public void onTagChanged(TagSys.TagChangeEvent event) {
        Tag tag = event.tag;
        switch (event.type) {
            case edit:
            case del:
                if (tag == null) {
                    return;
                }
                switch (listParam.getType()) {
                    case Tag:
                        Tag changedTag = TagSys.getTag(listParam.getFactor());
                        if (changedTag == null) {
                            //找不到标签
                            refreshIfNeeded();
                            return;
                        }
                        switch (changedTag.getTagType()) {
                            case Dir:
                                //处理目录
                                List<Tag> childs = changedTag.getChilds();
                                if (childs != null) {
                                    for (Tag cTag : childs) {
                                        if (cTag.getTagId().equals(tag.getTagId())) {
                                            //改变的是子标签
                                            refreshIfNeeded();
                                            break;
                                        }
                                    }
                                }
                                break;
                            default:
                                if (changedTag.getTagId().equals(tag.getTagId())) {
                                    //改变的是同一个标签
                                    refreshIfNeeded();
                                }
                                break;
                        }
                        break;
                    case TagGroup:
                        break;
                    default:
                        //其他情况，当做改变
                        refreshIfNeeded();
                        return;
                }
                //判断组中是否有
                List<TagOfGroup> tagOfGroups = TagGroupSys.getTagsOfGroup(listParam.getFactor());
                for (TagOfGroup tagOfGroup : tagOfGroups) {
                    if (tagOfGroup.getTagId().equals(tag.getTagId())) {
                        //改变的是同一个标签
                        refreshIfNeeded();
                        break;
                    }
                }
                return;
            // A merge event leaves the switch and always reloads below. Other event types return
            // without a reload.
            case marge:
                break;
            default:
                return;
        }
        refreshIfNeeded();
    }

    /**
     * Acts only for a TagGroup list showing the group in the event. A rename updates the title on
     * the main thread, and membership or order changes reload the list.
     */
    @Override
    public void onTagGroupChanged(TagGroupSys.GroupChangeEvent event) {
        if (event.group != null) {
            if (listParam.getType() == ThingListParam.ThingListType.TagGroup) {
                if (listParam.getFactor().equals(event.group.getGroupId())) {
                    switch (event.type) {
                        case edit:
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                updateTitle();
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateTitle();
                                    }
                                });
                            }
                            break;
                        case tagOfGroupAdd:
                        case tagOfGroupDel:
                        case tagOfGroupSort:
                            refreshIfNeeded();
                            break;
                    }
                }
            }
        }
    }

    /**
     * If a local edit cleared skipRefresh, this call only resets the flag. Otherwise the per-item
     * state and expansion are saved, and the list reloads without scrolling and without restoring
     * expansion across several groups. Events may arrive off the main thread, so the reload is
     * moved onto it.
     */
    private void refreshIfNeeded() {
        if (!skipRefresh) {
            skipRefresh = true;
        } else {
            repeatItemStatus = thingListData.getRepeatItemStatus();
            childItemStatus = thingListData.getChildItemStatus();
            saveExpandedState();

            if (Looper.myLooper() == Looper.getMainLooper()) {
                loadThings(false, false);
                updateBottomMenu(0);
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadThings(false, false);
                        updateBottomMenu(0);
                    }
                });
            }
        }
    }

    private void notifyToolbarVisibility(boolean show) {
        if (listener != null) {
            listener.onToolbarVisibilityChanged(show);
        }
    }

    /**
     * Only a successful sync reloads the list, so a sync started by a pull ends with fresh data.
     * Other statuses are ignored.
     */
    @Override
    public void onSyncStatusChanged(Sync.SyncStatus status) {
        switch (status) {
            case succeed:
                refreshIfNeeded();
                break;
        }
    }

    /**
     * Only collapses made by the user update the model and the menu. Collapses made in code, as by
     * onGroupExpand or restoreExpandedState, are ignored here.
     */
    @Override
    public void onGroupCollapse(int groupPosition, boolean fromUser) {
        if (fromUser) {
            thingListData.collapseGroup(groupPosition);
            adapter.notifyDataSetChanged();
            refreshSelectionState();
        }
    }

    /**
     * Keeps one group open at a time: a user expand collapses every other group, then scrolls the
     * opened group to the top. Once all earlier groups are collapsed, each takes one row, so group
     * index i is also adapter position i.
     */
    @Override
    public void onGroupExpand(int groupPosition, boolean fromUser) {
        if (fromUser) {
            notifyListInteraction();
            final int groupCount = expandableManager.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                if (i != groupPosition) {
                    if (expandableManager.isGroupExpanded(i)) {
                        expandableManager.collapseGroup(i);
                    }
                }
            }
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            linearLayoutManager.scrollToPositionWithOffset(groupPosition, 0/*offset*/);
        }
    }
}
