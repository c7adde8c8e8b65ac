/*
 * Shows a list of Thing rows in a RecyclerView, fed by ThingListDataProvider and drawn by
 * ThingListAdapter, with the adapter wrapped for drag-and-drop and swipe. Row gestures and
 * bottom-menu clicks become calls on ThingSys, TagSys and TagGroupSys. Loads run on the UI thread
 * through loadThings or on the serial AsyncTask executor through loadThingsAsync. Both fill the
 * provider from listParam, orderParam and status, then restore the saved collapsed and expanded
 * keys. Store and sync change events reload the list through refreshIfChanged, and a local edit
 * that has already updated the provider can skip one such reload with the refreshOnChange flag.
 * The provider holds the selection, and showBottomMenu, updateTitle and the callback follow every
 * change to it.
 */
package com.dranozo.android.phone.thinglist;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.dranozo.android.phone.speech.Speech;
import com.dranozo.android.phone.share.ShareHelper;
import com.dranozo.android.phone.tag.TagSelectFragment;
import com.dranozo.android.phone.tag.TagSelectOneFragment;
import com.dranozo.android.phone.taggroup.TagGroupEditFragment;
import com.dranozo.android.phone.thing.DateFormatUtils;
import com.dranozo.android.phone.thing.RecurRangeDialog;
import com.dranozo.android.phone.thing.ThingEditActivity;
import com.dranozo.android.phone.thing.ThingItem;
import com.dranozo.android.phone.thing.ThingSelectFragment;
import com.dranozo.android.phone.thing.ThingTimeSetFragment;
import com.dranozo.android.phone.utils.ConfirmDialogUtil;
import com.dranozo.android.phone.utils.DensityUtils;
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
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ThingListFragment extends Fragment implements View.OnClickListener,
        AlarmSetFragment.TriggerSavedListener, Sync.SyncListener,
        TagSelectFragment.OnTagSelectListener, TagSelectOneFragment.OnTagSelectListener,
        ThingSelectFragment.OnThingSelectListener, ThingTimeSetFragment.ThingTimeSetListener,
        TagGroupSys.GroupChangeListener, TagSys.TagChangeListener, ThingSys.ThingChangeListener {
    /**
     * Status filter passed to every dataProvider.load call. completeItemNow also reads it: with
     * All, a finished row stays and is redrawn; with any other value the row leaves the list.
     */
    private Thing.ThingStatus status = Thing.ThingStatus.Todo;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Holds the same object as listAdapter and is used for notify calls; wrappedAdapter is the
     * drag wrapper wrapped again by the swipe wrapper, and only that outer adapter is set on the
     * RecyclerView.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewDragDropManager dragDropManager;
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerViewTouchActionGuardManager touchGuardManager;
    private ThingListAdapter listAdapter;
    private ThingListDataProvider dataProvider;
    private ThingListParam listParam;
    private ThingListOrderParam orderParam;
    /**
     * Both popups are built on first use and then reused; bottomMenu is also dismissed whenever
     * the selection count drops to zero.
     */
    private PopupWindow bottomMenu, levelMenu;
    /**
     * Keys taken from the provider's getCollapsedKeys and getExpandedKeys and handed back after
     * each load. updateParams and replaceParams set them to null, and the null is passed on as is
     * to the provider's restore calls.
     */
    private ArrayList<String> repeatItemStatus = new ArrayList<>(), childItemStatus = new ArrayList<>();//折叠和展开状态.
    /**
     * Hides the undo view three seconds after it is shown; each showUndoButton replaces it, and
     * onDestroyView cancels it.
     */
    private Timer hideTimer;
    private TextView noteText;
    private TextView loadingText;
    /**
     * Floating button that can be dragged up and down; after a drag, outlineDragged makes the next
     * click be ignored.
     */
    private PrintView outlineButton;
    private View rootView, anchorView;
    private PopupWindow addMenu;
    private LinearLayout noteLayout;//提示.
    private ThingListCallback callback;
    /**
     * Thing used by editRepeatOrSingle, openThingDetail and applyTimeString; handleItemClick and
     * editTime set it.
     */
    private Thing currentThing;//当前操作的Thing.
    /**
     * Together with scrollDelta, gives hysteresis for the scroll-top notification, so small
     * scrolls back and forth do not flip the host's header.
     */
    private boolean atTop = true;//当前显示是否是最顶部.
    private int scrollDelta = 0;//滚动计数.
    /**
     * Raw Y of the previous touch event on the outline button; each move is measured from it.
     */
    private int lastTouchY;
    private ThingListLoadTask loadTask;
    private SwipeRefreshLayout swipeRefresh = null;//滑动刷新.
    /**
     * Set by a touch move of at least 5 px; the click that follows the drag clears it and does
     * nothing else.
     */
    private boolean outlineDragged = false;
    /**
     * editTime sets it to true and editTimes to false; onTimeSet reads it, and after a single-item
     * apply it goes back to false.
     */
    private boolean timeSetPending = false;//标记时间编辑来源:false=多选;true=单选

    /**
     * The two params are stored as clones, not as the caller's objects, and all four values go
     * into fields, not an arguments Bundle. After the system recreates the fragment,
     * onSaveInstanceState and onViewCreated bring back params and status, but the callback must be
     * given again through setCallback.
     */
    public static ThingListFragment newInstance(ThingListCallback callback, ThingListParam listParam, ThingListOrderParam orderParam, Thing.ThingStatus thingStatus) {
        ThingListFragment fragment = new ThingListFragment();
        fragment.callback = callback;
        fragment.listParam = listParam.clone();
        fragment.orderParam = orderParam.clone();
        fragment.status = thingStatus;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view hierarchy and registers for store and sync events. onDestroyView removes
        // these registrations, so the two methods must stay paired.
        rootView = inflater.inflate(R.layout.thing_list_group_fragment, container, false);
        noteText = (TextView) rootView.findViewById(R.id.txt_note);
        loadingText = (TextView) rootView.findViewById(R.id.tv_loading);
        noteText.setText(R.string.notHasThing);

        noteLayout = (LinearLayout) rootView.findViewById(R.id.ly_note);
        rootView.findViewById(R.id.fly_main).setOnClickListener(this);
        initOutlineButton();

        //滑动刷新
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefrsh);
        // Pull-to-sync is offered only inside ThingListActivity and only when sync is not
        // disabled. setSwipeRefreshEnabled runs the same test, so re-enabling after a drag cannot
        // switch it on anywhere else.
        if (ConfigCenter.isSyncDisabled() || !(getActivity() instanceof ThingListActivity)) {
            swipeRefresh.setEnabled(false);
        }

        swipeRefresh.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_light);
        swipeRefresh.setProgressViewOffset(true, 0, DensityUtils.dp2px(getContext(), 24));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The spinner is hidden at once. If no sync is running, one starts 500 ms later,
                // and onSyncStatusChanged reloads the list once it succeeds.
                swipeRefresh.setRefreshing(false);

                //执行同步.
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
        // The pull must reach 150 dp before a refresh fires, which keeps small downward drags from
        // starting a sync.
        swipeRefresh.setDistanceToTriggerSync(DensityUtils.dp2px(getContext(), 150));

        //注册Listener.
        ThingSys.addListener(this);
        TagSys.addListener(this);
        TagGroupSys.addListener(this);
        Sync.addListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The recycler is built first so that recyclerView is set before loadThingsAsync checks
        // it. Without saved state no load starts here; the host starts one through updateParams or
        // replaceParams.
        super.onViewCreated(view, savedInstanceState);

        //初始化Recycler.
        initRecycler(savedInstanceState);

        // After recreation the list, order and status come from the saved strings, and the list
        // reloads with the saved collapsed and expanded keys.
        if (savedInstanceState != null) {
            listParam = new ThingListParam(savedInstanceState.getString("thingsFmParm"));
            orderParam = new ThingListOrderParam(savedInstanceState.getString("thingsFmOrder"));
            status = Thing.ThingStatus.valueOf(savedInstanceState.getString("thingsFmStatus"));
            repeatItemStatus = savedInstanceState.getStringArrayList("thingsRepeatItemStatus");
            childItemStatus = savedInstanceState.getStringArrayList("thingsChildItemStatus");

            //关闭已打开的对话框.
            DialogFragment df = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("thingsTimeSetFragment");
            if (df != null) {
                df.dismiss();
            }
            df = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("thingsAlarmSetFragment");
            if (df != null) {
                df.dismiss();
            }
            df = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("thingsTagSelectFragment");
            if (df != null) {
                df.dismiss();
            }
            df = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("listThingsSelectFragment");
            if (df != null) {
                df.dismiss();
            }

            // Passing true makes the finished load scroll the list to the top.
            loadThingsAsync(true);
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved keys are read fresh from the provider rather than from the fields, so they
        // match the list as it is shown right now.
        outState.putString("thingsFmParm", listParam.toString());
        outState.putString("thingsFmOrder", orderParam.toString());
        outState.putString("thingsFmStatus", status.name());
        repeatItemStatus = dataProvider.getCollapsedKeys();
        outState.putStringArrayList("thingsRepeatItemStatus", repeatItemStatus);
        childItemStatus = dataProvider.getExpandedKeys();
        outState.putStringArrayList("thingsChildItemStatus", childItemStatus);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every use of callback checks for null, so events that arrive after detach are dropped
        // quietly.
        callback = null;
    }

    @Override
    public void onDestroyView() {

        // Teardown goes in this order: the gesture managers are released, the recycler is detached
        // from its animator and adapter, and then the whole wrapped adapter chain is released.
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

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        // A pending hide task is cancelled, so the undo view is hidden here instead.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
            getUndoView().setVisibility(View.GONE);
        }
        listAdapter = null;
        adapter = null;
        layoutManager = null;

        // Without these calls, store and sync events would keep reaching a fragment whose views
        // are gone.
        ThingSys.removeListener(this);
        TagSys.removeListener(this);
        TagGroupSys.removeListener(this);//注销Tag和TagGroup的Listener
        Sync.removeListener(this);        //注销同步Listener
        super.onDestroyView();
    }

    private void initRecycler(@Nullable Bundle savedInstanceState) {
        // Needs getView(), so it can only run from onViewCreated or later.
        recyclerView = ((RecyclerView) getView().findViewById(R.id.recycler_view));

        layoutManager = new RecyclerViewNoBugLinearLayoutManager(getContext());

        // touch guard manager  (this class is required to suppress scrolling while swipe-dismiss animation is running)
        touchGuardManager = new RecyclerViewTouchActionGuardManager();
        touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchGuardManager.setEnabled(true);

        // drag & drop manager
        dragDropManager = new RecyclerViewDragDropManager();

        // swipe manager
        swipeManager = new RecyclerViewSwipeManager();

        dataProvider = new ThingListDataProvider(getContext());

        // Adapter
        listAdapter = new ThingListAdapter(dataProvider, getContext());
        // Maps adapter events onto fragment methods. A check goes to finishItem, a delete to
        // finishOrEditTime, a swipe action to recycleItem, a long click to onItemSwipe (a
        // selection toggle), and a group-row swipe to editTagGroup.
        listAdapter.setListener(new ThingListAdapter.ItemActionListener() {
            @Override
            public void onItemChecked(int position) {
                finishItem(position);
            }

            @Override
            public void onItemDeleted(int position) {
                finishOrEditTime(position);
            }

            @Override
            public void onItemSwipeAction(int position) {
                recycleItem(position);
            }

            @Override
            public void onItemClick(View view, int position) {
                handleItemClick(view, position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                onItemSwipe(view, position);
            }

            @Override
            public void onRepeatExpand(View view) {
                clearSelectionAndNotify();
                updateTitle();
            }

            @Override
            public void onChildExpand(View view) {
                clearSelectionAndNotify();
                updateTitle();
            }

            @Override
            public void onSpeechClick(View view, int position) {
                ThingListFragment.this.onSpeechClick(view, position);
            }

            @Override
            public void onTagAction(boolean visible, String txt) {
                if (callback != null) {
                    callback.onNoteChanged(visible, txt);
                }
            }

            @Override
            public void onGroupAddClick(View view, int p) {
                openTagItem(p);
            }

            @Override
            public void onTagDeleted(String tagId) {
                addTagGroupItem(tagId);
            }

            @Override
            public void onItemSwiped(int p) {
                editTagGroup(p);
            }

            @Override
            public void onGroupMoved(int position, int state) {
                setTagGroupItemState(position, state);
            }

            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                moveItem(fromPosition, toPosition);
            }
        });

        // Setup D&D feature and RecyclerView
        adapter = listAdapter;
        // Wrapping order matters: the drag wrapper wraps listAdapter and the swipe wrapper wraps
        // the drag wrapper; the RecyclerView must get this outermost one.
        wrappedAdapter = dragDropManager.createWrappedAdapter(listAdapter);      // wrap for dragging
        wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter);      // wrap for swiping

        final GeneralItemAnimator animator = new SwipeDismissItemAnimator();

        // Disable change animations.
        animator.setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        recyclerView.setItemAnimator(animator);
        recyclerView.setHasFixedSize(false);

        // Drag starts only on long press, not on move, so an ordinary scroll or swipe never starts
        // a reorder.
        touchGuardManager.attachRecyclerView(recyclerView);
        swipeManager.attachRecyclerView(recyclerView);
        dragDropManager.attachRecyclerView(recyclerView);
        dragDropManager.setInitiateOnMove(false);
        dragDropManager.setInitiateOnLongPress(true);
        //进入拖动状态时,禁止滑动刷新,以免冲突
        dragDropManager.setOnItemDragEventListener(new RecyclerViewDragDropManager.OnItemDragEventListener() {
            @Override
            public void onItemDragStarted(int position) {
                setSwipeRefreshEnabled(false);
            }

            @Override
            public void onItemDragPositionChanged(int fromPosition, int toPosition) {

            }

            @Override
            public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
                setSwipeRefreshEnabled(true);
            }

            @Override
            public void onItemDragMoveDistanceUpdated(int offsetX, int offsetY) {

            }
        });

        //滑动监听.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.computeVerticalScrollOffset() == 0) {
                    notifyScrollTop(true);
                    atTop = true;
                    scrollDelta = 0;
                } else if (scrollDelta > 300 && atTop) {
                    // Scrolling down more than 300 while the top is shown hides it.
                    notifyScrollTop(false);//往下滑超过300,且当前显示Top,则隐藏
                    atTop = false;
                    scrollDelta = 0;
                } else if (scrollDelta < -500 && !atTop) {
                    // Scrolling up more than 500 while the top is hidden shows it.
                    notifyScrollTop(true);//往上滑超过500,且当前不显示Top,则显示
                    atTop = true;
                    scrollDelta = 0;
                } else if ((atTop && dy > 0) || (!atTop && dy < 0)) {
                    scrollDelta += dy;
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Single click dispatcher for every view registered with this fragment. Add-menu buttons
        // pass mode 1 (above), 2 (below) or 0 (child), the level buttons pass levels 1 to 5, and
        // the bottom-menu ids go to the selection actions.
        switch (view.getId()) {
            case R.id.pv_addAboveText:
                addThing(1, false);
                break;
            case R.id.pv_addAboveSpeech:
                addThing(1, true);
                break;
            case R.id.pv_addAbovePhoto:
                addPhotoThing(1);
                break;
            case R.id.pv_addBelowText:
                addThing(2, false);
                break;
            case R.id.pv_addBelowSpeech:
                addThing(2, true);
                break;
            case R.id.pv_addBelowPhoto:
                addPhotoThing(2);
                break;
            case R.id.pv_addChildText:
                addThing(0, false);
                break;
            case R.id.pv_addChildSpeech:
                addThing(0, true);
                break;
            case R.id.pv_addChildPhoto:
                addPhotoThing(0);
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
            case R.id.fly_main:
                if (callback != null) {
                    callback.onBlankClick();
                }
                break;
            case R.id.pv_outLine:
                // A click that ends a drag of the button is swallowed and only clears the drag
                // flag.
                if (!outlineDragged) {
                    toggleOutline();
                } else {
                    outlineDragged = false;
                }
                break;
            case R.id.menu_share:
                shareSelected();
                break;
            case R.id.menu_level:
                showLevelMenu();
                break;
            case R.id.menu_alarm:
                editAlarms();
                break;
            case R.id.menu_addChild:
            case R.id.menu_addChild_goal:
                addChildFromSelection();
                break;
            case R.id.menu_tag_goal:
            case R.id.menu_tag:
                editTags();
                break;
            case R.id.menu_merge:
                mergeSelected();
                break;
            case R.id.menu_setParent:
                setParentSelected();
                break;
            case R.id.menu_coyp:
                copySelected();
                break;
            case R.id.menu_finish:
                finishSelected();
                break;
            case R.id.menu_tool:
                // The tool button shows or hides the second row of menu items, then redraws its
                // own icon to match.
                View menuPanel = bottomMenu.getContentView().findViewById(R.id.bottom_menu_1);
                menuPanel.setVisibility(menuPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                updateToolIcon();
                break;
            case R.id.menu_time:
                editTimes();
                break;
            case R.id.menu_torecy:
                confirmRecycleSelected();
                break;
        }
    }

    private void initOutlineButton() {
        // The touch listener returns false, so the normal click still fires after it. Each move is
        // measured from the last event and applied to translationY only if it is at least 5 px.
        // Example: raw Y 500, 503, 510 gives a 3 px step (ignored), then 7 px (moved by 7).
        outlineButton = (PrintView) rootView.findViewById(R.id.pv_outLine);
        outlineButton.setOnClickListener(this);
        outlineButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final int y = (int) motionEvent.getRawY();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pull-to-sync is off while a finger is on the button, so dragging the
                        // button cannot trigger a sync.
                        setSwipeRefreshEnabled(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dy = y - lastTouchY;
                        //移动距离大于5
                        if (Math.abs(dy) >= 5) {
                            outlineDragged = true;
                            int newY = (int) (dy + outlineButton.getTranslationY());
                            outlineButton.setTranslationY(newY);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        //手指松开,超出顶端或底端时复位.
                        if (outlineButton.getY() < 100 || outlineButton.getY() > rootView.getMeasuredHeight() - outlineButton.getMeasuredHeight()) {
                            outlineButton.setTranslationY(0);
                        }

                        setSwipeRefreshEnabled(true);
                        break;
                }
                lastTouchY = y;
                return false;
            }
        });
    }

    private void setSwipeRefreshEnabled(boolean enable) {
        // Same test as in onCreateView, so enabling here never switches on refresh where it was
        // turned off at creation.
        if (!ConfigCenter.isSyncDisabled() && getActivity() instanceof ThingListActivity) {
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(enable);
            }
        }
    }

    /**
     * 更新参数并重新加载
     */
    public void updateParams(ThingListParam lParam, ThingListOrderParam oParam, Thing.ThingStatus thingStatus) {
        // Reloads on the background executor and scrolls to the top afterwards; the collapsed and
        // expanded keys are dropped.
        listParam = lParam.clone();
        status = thingStatus;
        orderParam = oParam.clone();
        repeatItemStatus = null;
        childItemStatus = null;
        loadThingsAsync(true);
    }

    /**
     * 不复位滚动条,
     */
    public void replaceParams(ThingListParam lParam, ThingListOrderParam oParam, Thing.ThingStatus thingStatus) {
        // Reloads at once on the UI thread and leaves the scroll position alone; the collapsed and
        // expanded keys are dropped as in updateParams.
        listParam = lParam.clone();
        status = thingStatus;
        orderParam = oParam.clone();
        repeatItemStatus = null;
        childItemStatus = null;
        loadThings();
    }

    private void updateOutlineButton() {
        // For Thing lists the icon colour shows the global outline setting. For other list types
        // the button shows only inside ThingListActivity.
        outlineButton.setVisibility(View.VISIBLE);
        if (listParam.getType() == ThingListParam.ThingListType.Thing) {
            outlineButton.setIconColor(ContextCompat.getColor(getContext(), ConfigCenter.isOutlineShow() ? R.color.thing_list_group_btn : R.color.widget_click));
            outlineButton.bringToFront();
        } else {
            if ((getActivity() instanceof ThingListActivity)) {
                outlineButton.setIconColor(ContextCompat.getColor(getContext(), R.color.thing_list_group_btn));
                outlineButton.bringToFront();
            } else {
                outlineButton.setVisibility(View.GONE);
            }
        }
    }

    private void toggleOutline() {
        // Thing lists flip the ConfigCenter outline flag and redraw every row. Other list types
        // leave the action to the host callback.
        if (listParam.getType() == ThingListParam.ThingListType.Thing) {
            //如果已经是缩进显示则取消缩进.
            boolean newOutline = !ConfigCenter.isOutlineShow();

            new ConfigCenter().setOutlineShow(newOutline);
            outlineButton.setIconColor(ContextCompat.getColor(getContext(), newOutline ? R.color.thing_list_group_btn : R.color.widget_click));
            adapter.notifyDataSetChanged();
        } else {
            if (callback != null) {
                callback.onOutlineClick();
            }
        }
    }

    /**
     * 同步加载Thing.
     */
    private void loadThings() {
        // Runs the load on the UI thread. While the recycler is computing layout, it tries again
        // every 300 ms. The selection is cleared first, because the rows it points at are about to
        // be replaced.
        clearSelection();
        if (!recyclerView.isComputingLayout()) {
            getActivity().setTitle(listParam.getLongName(getContext()));
            StringBuilder msg = new StringBuilder();
            try {
                //从数据库加载数据.
                dataProvider.load(listParam, orderParam, status, msg);
                dataProvider.restoreCollapsedKeys(repeatItemStatus);
                dataProvider.restoreExpandedKeys(childItemStatus);
                adapter.notifyDataSetChanged();

                // Whichever of the list and the empty note is visible is brought to front; the
                // outline button is only updated when there are rows.
                boolean hasData = !(dataProvider.getCount() < 1);

                noteLayout.setVisibility(hasData ? View.GONE : View.VISIBLE);
                if (hasData) {
                    recyclerView.bringToFront();
                } else {
                    noteLayout.bringToFront();
                }
                if (!hasData) {
                    noteText.setText(R.string.notHasThing);
                } else {
                    updateOutlineButton();
                }
                updateTitle();

            } catch (Exception ex) {
                noteLayout.setVisibility(View.VISIBLE);
                noteLayout.bringToFront();
                // A null message gives the generic error; a message holding the text "the tag not
                // exist" has that part replaced with the tagNotExist string; any other message is
                // shown after the getThingsErr prefix.
                String msgEx = ex.getMessage();
                if (msgEx == null) {
                    noteText.setText(getString(R.string.error));
                } else if (msgEx.contains("the tag not exist")) {
                    noteText.setText(ex.getMessage().replace("the tag not exist", getString(R.string.tagNotExist)));
                } else {
                    noteText.setText(getString(R.string.getThingsErr) + ":" + msgEx);
                }
            }
            // Done last so the button stays above whichever view was just moved to front.
            outlineButton.bringToFront();
            if (msg.length() > 3) {
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.group_err))
                        .setMessage(msg.toString())
                        .setPositiveButton(getString(R.string.know), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadThings();
                }
            }, 300);
        }

    }

    /**
     * Loads the provider off the UI thread. doInBackground returns "ok" or the exception's
     * message, which may be null, and onPostExecute updates the views from that. Each task has its
     * own msg, and cancelledFlag being true makes it scroll to the top when done.
     */
    private class ThingListLoadTask extends AsyncTask<String, Integer, String> {
        private boolean cancelledFlag = false;
        private StringBuilder msg = new StringBuilder();

        public ThingListLoadTask(boolean cancelledFlag) {
            this.cancelledFlag = cancelledFlag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingText.setVisibility(View.VISIBLE);
            loadingText.bringToFront();
        }

        @Override
        protected String doInBackground(String... params) {
            String actResult = "";
            try {
                //从数据库加载数据.
                dataProvider.load(listParam, orderParam, status, msg);
                dataProvider.restoreCollapsedKeys(repeatItemStatus);
                dataProvider.restoreExpandedKeys(childItemStatus);
                actResult = "ok";
            } catch (Exception ex) {
                actResult = ex.getMessage();
            }

            return actResult;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            loadingText.setVisibility(View.GONE);
            // Every view update is in one try block, so a failure such as a null activity after
            // detach is only printed and does not crash the app.
            try {

                getActivity().setTitle(listParam.getLongName(getContext()));
                // Same empty, error and substitution handling as loadThings, using the string
                // returned from the background step.
                if ("ok".equals(s)) {
                    adapter.notifyDataSetChanged();
                    boolean hasData = !(dataProvider.getCount() < 1);
                    noteLayout.setVisibility(hasData ? View.GONE : View.VISIBLE);
                    if (hasData) {
                        recyclerView.bringToFront();
                    } else {
                        noteLayout.bringToFront();
                    }
                    if (!hasData) {
                        noteText.setText(R.string.notHasThing);
                    } else {
                        updateOutlineButton();
                    }
                    updateTitle();

                } else {
                    noteLayout.setVisibility(View.VISIBLE);
                    noteLayout.bringToFront();
                    if (s == null) {
                        noteText.setText(getString(R.string.error));
                    } else if (s.contains("the tag not exist")) {
                        noteText.setText(s.replace("the tag not exist", getString(R.string.tagNotExist)));
                    } else {
                        noteText.setText(getString(R.string.getThingsErr) + ":" + s);
                    }
                }
                outlineButton.bringToFront();

                if (cancelledFlag) {
                    scrollToTopAndShow();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The group warning dialog is outside the try block, so it shows even if the view
            // updates above failed.
            if (msg.length() > 3) {
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.group_err))
                        .setMessage(msg.toString())
                        .setPositiveButton(getString(R.string.know), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private void loadThingsAsync(final boolean cancelledFlag) {
        // Nothing is loaded once the recycler is gone, for example after onDestroyView; while
        // layout is being computed it retries every 300 ms, keeping the same flag.
        clearSelection();
        if (recyclerView != null) {
            if (!recyclerView.isComputingLayout()) {
                loadTask = new ThingListLoadTask(cancelledFlag);
                // Loads run one at a time on the shared serial executor, each after the previous
                // one.
                loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "");
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadThingsAsync(cancelledFlag);
                    }
                }, 300);
            }
        }
    }

    //region 标签分组操作

    //region 添加分组标签
    private void addTagGroupItem(final String tagId) {
        // Set before the store call, so the tag-group change event that the removal fires does not
        // start a reload. The row is handled through the provider here, and the undo view is shown
        // only when delTagOfGroup reports success.
        refreshOnChange = false;
        if (new TagGroupSys().delTagOfGroup(listParam.getFactor(), tagId)) {
            //执行删除.
            View undoView = getUndoView();
            undoView.setVisibility(View.VISIBLE);
            undoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    // Undo adds the tag back with the provider's current sort number, then dropTag
                    // gives the position where the adapter should insert the row again.
                    TagOfGroup tagOfGroup = new TagOfGroup(tagId, dataProvider.getSortNumber().doubleValue());
                    if (tagOfGroup != null) {
                        new TagGroupSys().addTagOfGroup(listParam.getFactor(), tagOfGroup, true);
                    }
                    int pos = dataProvider.dropTag();
                    if (pos != -1L && pos != -1) {
                        adapter.notifyItemInserted(pos);
                    }
                }
            });
            showUndoButton();
        }
        // Re-syncs the bottom menu and title with the current selection and reports that an edit
        // started.
        clearSelectionAndNotify();
    }
    //endregion

    //region 编辑标签分组

    /**
     * 编辑标签分组
     *
     * @param position
     */
    private void editTagGroup(int position) {
        // Opens the editor for the group named in listParam, whichever row was swiped; nothing
        // happens for other list types.
        if (listParam.getType() == ThingListParam.ThingListType.TagGroup) {
            TagGroupEditFragment.newInstance(listParam.getFactor())
                    .show(getFragmentManager(), "TagGroupEditFragment");
        }

    }

    /**
     * 设置标签状态
     *
     * @param position
     */
    private void setTagGroupItemState(int position, int state) {
        // Writes the new state for that tag inside the current group. The one reload that the
        // change event would start is skipped.
        ThingListDataProvider.TagItem tagItem = dataProvider.getTagItem(position);
        if (tagItem != null) {
            if (listParam.getType() == ThingListParam.ThingListType.TagGroup) {
                TagOfGroup tagOfGroup = new TagGroupSys().getTagOfGroup(listParam.getFactor(), tagItem.getTagId());
                if (tagOfGroup != null) {
                    refreshOnChange = false;
                    new TagGroupSys().setTagOfGroupState(listParam.getFactor(), tagOfGroup, state);
                }
            }
        }
    }

    /**
     * 打开标签分组
     *
     * @param position
     */
    private void openTagItem(int position) {
        // The row whose tag id is "addGroupTag" opens a single tag picker, whose choice arrives in
        // onTagSelected. Any other row opens that tag's own list in ThingListOneActivity, with
        // listParam passed as its string form.
        if (dataProvider.getTagItem(position).getTagId().equals("addGroupTag")) {
            TagSelectOneFragment.newInstance(this,
                    false,
                    true,
                    TagSelectOneFragment.SelectRange.AllNoDir,
                    false, true)
                    .show(getFragmentManager(), "TagSelectOneFragment");
        } else {
            Tag tag = TagSys.getTag(dataProvider.getTagItem(position).getTagId());
            if (tag != null) {
                Intent intent = new Intent(getContext(), ThingListOneActivity.class);
                Bundle bundle = new Bundle();
                ThingListParam listParam = new ThingListParam();
                listParam.setType(ThingListParam.ThingListType.Tag);
                listParam.setFactor(tag.getTagId());
                bundle.putString("listParam", listParam.toString());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * 选中标签
     *
     * @param tag
     */
    @Override
    public void onTagSelected(Tag tag) {
        // Only TagGroup lists use the pick. Results -3, -2 and -1 each show their own message; any
        // other result is silent, and the group change event reloads the list.
        if (tag != null) {
            if (listParam.getType() == ThingListParam.ThingListType.TagGroup) {
                TagOfGroup tagOfGroup = new TagOfGroup();
                tagOfGroup.setTagId(tag.getTagId());
                int r = new TagGroupSys().addTagOfGroup(listParam.getFactor(), tagOfGroup, false);
                if (r == -3) {
                    Toast.makeText(getContext(), getString(R.string.tagGroupNotExist), Toast.LENGTH_SHORT).show();
                } else if (r == -2) {
                    Toast.makeText(getContext(), getString(R.string.listAlreadyExist), Toast.LENGTH_SHORT).show();
                } else if (r == -1) {
                    Toast.makeText(getContext(), getString(R.string.add) + getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }

            }
        }

    }

    //endregion

    //region adapter事件



    private void handleItemClick(View v, int position) {
        // When nothing is selected, a tap opens the thing; when something is, the tap toggles that
        // row's selection. In Thing lists the tap always edits. Elsewhere, an outline thing, or
        // one with children either loaded or in the store, opens its own list instead.
        clearSelectionAndNotify();
        if (dataProvider.getSelectedCount() < 1) {
            ThingItem thingItem = dataProvider.getThingAt(position);
            if (thingItem != null) {
                Thing thing = thingItem.getThing();
                if (thing != null) {
                    currentThing = thing;
                    if (listParam.getType() == ThingListParam.ThingListType.Thing) {
                        editRepeatOrSingle();
                    } else {
                        //不是直接打开编辑
                        if (thing.isOutline() || thingItem.hasChildren() || ThingSys.getChildCount(thing.getThingId(), thing.getRecurId(), status) > 0) {
                            openThingDetail();
                        } else {
                            editRepeatOrSingle();
                        }
                    }
                }
            }
        } else {
            listAdapter.toggleSelection(v, position);
            showBottomMenu(dataProvider.getSelectedCount());
        }
    }

    private void onItemSwipe(View v, int position) {
        // Long press toggles the row's selection. Example: going from 2 selected to 1 calls
        // showBottomMenu(1) to bring back the single-item menu, and going from 1 to 0 dismisses
        // it.
        notifyEditStart();
        ThingItem item = dataProvider.getThingAt(position);
        if (item != null) {
            int oldCount = dataProvider.getSelectedCount();
            listAdapter.toggleSelection(v, position);
            // With more than one item selected both before and after the toggle, the bottom menu is
            // already up and only the title needs updating.
            if ((oldCount > 1 && dataProvider.getSelectedCount() > 1) || position == -1) {
                updateTitle();
            } else {
                showBottomMenu(dataProvider.getSelectedCount());
            }
        }
    }

    private void onSpeechClick(View v, int position) {
        clearSelectionAndNotify();
        ThingItem item = dataProvider.getThingAt(position);
        if (item != null) {
            // The recording is looked up as speech dir + thing id + ".wav". If the file is
            // missing, the speech flag is cleared in the item, the provider and the store, and the
            // icon is hidden.
            File file = new File(Speech.getSpeechDir() + item.getThingId() + ".wav");
            if (!file.exists()) {
                v.setVisibility(View.GONE);
                item.getThing().setHasSpeech(false);
                dataProvider.setFlag(position, item.getThing().getFlag());
                new ThingSys().setFlag(item.getThingId(), item.getThing().getFlag());
                Toast.makeText(getContext(), getString(R.string.speechFileNotExist), Toast.LENGTH_SHORT).show();
            } else {
                Speech.playRecord(getContext(), item.getThing().getTitle(), item.getThingId());
            }
        }

    }


    private void openThingDetail() {
        Intent intent = new Intent(getContext(), ThingListOneActivity.class);
        Bundle bundle = new Bundle();
        ThingListParam listParam = new ThingListParam();
        listParam.setType(ThingListParam.ThingListType.Thing);
        // The factor is "thingId,recurId", the same form that addChildFromSelection splits on the
        // comma.
        listParam.setFactor(currentThing.getThingId() + "," + currentThing.getRecurId());
        bundle.putString("listParam", listParam.toString());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    //endregion

    //region 拖动排序

    private void moveItem(final int fromPosition, int toPosition) {
        // Reordering is only handled in outline lists. If the order is not Custom, a dialog offers
        // to switch to Custom ascending through the host callback, and nothing is moved.
        clearSelection();
        if (listParam.isOutline()) {
            if (orderParam.getOrderField() != ThingListOrderParam.OrderField.Custom) {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.order_notMsg))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (callback != null) {
                                    ThingListOrderParam oParm = new ThingListOrderParam();
                                    oParm.setOrderDir(ThingListOrderParam.OrderDir.Asc);
                                    oParm.setOrderField(ThingListOrderParam.OrderField.Custom);
                                    callback.onOrderChanged(oParm);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                // Example with 10 rows: a move from 2 to 5 gives isLast false and target 6; a move
                // to 9 gives isLast true and target 9; a move up from 5 to 2 gives target 2.
                boolean isLast = toPosition >= dataProvider.getCount() - 1;
                //判断是否向下拖动,且不是最后一行.
                int targetPosition = fromPosition <= toPosition && !isLast ? toPosition + 1 : toPosition;
                Thing fromThing = dataProvider.getThingAt(fromPosition).getThing();
                Thing toThing = dataProvider.getThingAt(targetPosition).getThing();

                // The store is updated before the local list. A result of -4 (parent/child
                // conflict) or -1 (failure) reloads the list so the dragged row goes back. Any
                // other result moves the row in the provider and then tells the adapter.
                // The row is moved in the provider below, so the reload the store's change
                // event would start (and race with that move) is skipped.
                refreshOnChange = false;
                switch (new ThingSys().moveThing(fromThing, toThing, isLast)) {
                    case -4:
                        //父子级关系.
                        refreshOnChange = true;
                        refreshIfChanged();
                        Toast.makeText(getContext(), getString(R.string.parentIsChilds), Toast.LENGTH_LONG).show();
                        break;
                    case -1:
                        //移动失败
                        refreshOnChange = true;
                        refreshIfChanged();
                        Toast.makeText(getContext(), getString(R.string.save) + getString(R.string.fail), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        //移动成功
                        dataProvider.moveThing(fromPosition, toPosition);
                        adapter.notifyItemMoved(fromPosition, toPosition);
                        break;
                }
            }
        }
    }

    //endregion

    //region 回收站撤回

    private void recycleItem(int position) {
        // Swiping a row to the recycle bin goes through the child check in confirmRecycle.
        clearSelection();

        //进行删除提示
        confirmRecycle(position);
    }

    /**
     * 进行回收前的确认.
     *
     * @param position
     */
    private void confirmRecycle(final int position) {
        // Child count uses status All, so finished children count too. After confirmation only a
        // clone goes to the store, and the list reloads from the toRecycle event. Without children
        // the row is recycled at once, with undo.
        final ThingItem item = dataProvider.getThingAt(position);
        if (item != null) {
            final Thing thing = item.getThing();
            //当有子待办时,提示.
            final int childCount = ThingSys.getChildCount(item.getThingId(), item.getRecurId(), Thing.ThingStatus.All);
            if (childCount > 0) {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.hasChildsToRecy, thing.getTitle(), String.valueOf(childCount)))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                List<Thing> things = new ArrayList<>();
                                things.add((Thing) thing.clone());
                                new ThingSys().toRecycle(things, Thing.DoRange.One);
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else {
                recycleItemNow(position);
            }
        }
    }

    /**
     * 立即进行回收
     *
     * @param position
     */
    private void recycleItemNow(final int position) {
        // The provider is changed first and the one reload is skipped. A top-level row gets a
        // removal animation; any other row redraws the whole list, since its place in the tree
        // changes more than one row.
        Tool.playSound(getContext(), Tool.VoiceType.speechToRecy);
        refreshOnChange = false;
        ThingItem thingItem = dataProvider.getThingAt(position);
        boolean isTopLevelThing = thingItem != null ? thingItem.getThing().getParentId().isEmpty() : false;

        dataProvider.recycleThing(position);
        if (isTopLevelThing) {
            adapter.notifyItemRemoved(position);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Undo and the empty-state refresh come 200 ms later, after the removal animation has
        // begun.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAfterRecycle();
            }
        }, 200);

        clearSelectionAndNotify();
    }

    private void refreshAfterRecycle() {
        // Hides the bottom menu, updates the empty note and title, and offers undo through
        // restoreThing; a result of 0 or more redraws the list.
        showBottomMenu(0);
        refreshAfterAction();

        View undoView = getUndoView();
        undoView.setVisibility(View.VISIBLE);
        undoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                refreshOnChange = false;
                int r = dataProvider.restoreThing();
                if (r >= 0) {
                    adapter.notifyDataSetChanged();
                }
                refreshAfterAction();
            }
        });
        showUndoButton();
    }

    private void showUndoButton() {
        // The timer thread cannot touch views, so hiding goes through runOnUiThread, and a missing
        // activity ends the task. The old timer is cancelled first, so each undo gets the full
        // three seconds.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getUndoView().setVisibility(View.GONE);
                    }
                });
            }
        };
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        hideTimer = new Timer();
        hideTimer.schedule(task, 3000);//3秒不操作,撤销按钮消失.
    }

    private View getUndoView() {
        // A view set by the host through setAnchorView takes the place of this layout's fab_undo.
        if (anchorView != null) {
            return anchorView;
        } else {
            return rootView.findViewById(R.id.fab_undo);
        }
    }


    //endregion

    //region 完成待办

    private void finishItem(int position) {
        clearSelection();
        completeItem(position);
    }

    private void finishOrEditTime(int position) {
        clearSelection();
        // In a non-outline list, the delete action opens the time editor for the row; in an
        // outline list it completes the row.
        if (!dataProvider.isOutline()) {
            if (dataProvider != null && dataProvider.getThingAt(position) != null) {
                editTime(dataProvider.getThingAt(position).getThing());
            }
        } else {
            completeItem(position);
        }
    }

    private void completeItem(final int position) {
        final ThingItem thingItem = dataProvider.getThingAt(position);
        if (thingItem != null) {
            final Thing thing = thingItem.getThing();

            //当待办时.
            if (thing.getStatus() == Thing.ThingStatus.Todo) {
                //当有子待办时,提示.
                final int childCount = ThingSys.getChildCount(thingItem.getThingId(), thingItem.getRecurId(), Thing.ThingStatus.Todo);
                if (childCount > 0) {
                    new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.hasChildsComplete, thing.getTitle(), String.valueOf(childCount)))
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    List<Thing> thingList = new ArrayList<>();
                                    thingList.add((Thing) thing.clone());
                                    new ThingSys().setCompleted(thingList, true);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                } else {
                    completeItemNow(position);
                }
            } else {
                String parentThingId = thing.getParentId();
                //没有父待办
                if (parentThingId.isEmpty()) {
                    completeItemNow(position);
                } else {
                    ThingSys thingSys = new ThingSys();

                    Thing parentThing = thingSys.getThing(thing.getParentId(), thing.getParentRId());
                    if (parentThing != null && !parentThing.isDel() && parentThing.getStatus() != Thing.ThingStatus.Todo) {
                        //取消完成
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                List<Thing> thingList = new ArrayList<>();
                                thingList.add((Thing) thing.clone());
                                new ThingSys().setCompleted(thingList, false);
                            }
                        }, 500);
                    } else {
                        completeItemNow(position);
                    }
                }
            }

        }
    }

    /**
     * 立即完成待办
     */
    private void completeItemNow(final int position) {
        // Plays the finish sound, updates the provider first, and skips the one store-triggered
        // reload. With status All the row only changes; otherwise a top-level row is removed with
        // animation and any other row redraws the list.
        boolean isTopLevelThing = false;
        Tool.playSound(getContext(), Tool.VoiceType.speechFinish);
        refreshOnChange = false;
        if (status == Thing.ThingStatus.All) {
            dataProvider.finishThing(position);
            adapter.notifyItemChanged(position);
        } else {
            ThingItem thingItem = dataProvider.getThingAt(position);
            isTopLevelThing = thingItem != null ? thingItem.getThing().getParentId().isEmpty() : false;

            dataProvider.finishThing(position);
            if (isTopLevelThing) {
                adapter.notifyItemRemoved(position);
            } else {

                adapter.notifyDataSetChanged();
            }
        }
        // Undo is offered 200 ms later. The position is passed on, but the row put back is the one
        // restoreThing returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showUndoFor(position);
            }
        }, 200);
    }

    private void showUndoFor(final int position) {
        showBottomMenu(0);
        refreshAfterAction();

        View undoView = getUndoView();
        undoView.setVisibility(View.VISIBLE);
        undoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                refreshOnChange = false;
                // In an All list only the restored row is redrawn; in a filtered list it comes
                // back as a new row, so the whole list is redrawn.
                int r = dataProvider.restoreThing();
                if (r >= 0) {
                    if (status == Thing.ThingStatus.All) {
                        adapter.notifyItemChanged(r);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
                refreshAfterAction();
            }
        });
        showUndoButton();

    }

    //endregion

    private void refreshAfterAction() {
        // Updates the title and shows the empty note when the provider has no rows; it never hides
        // the recycler itself.
        updateTitle();
        boolean hasData = !(dataProvider.getCount() < 1);
        noteLayout.setVisibility(hasData ? View.GONE : View.VISIBLE);
        if (!hasData) {
            noteLayout.bringToFront();
            noteText.setText(R.string.notHasThing);
        }
    }

    public void updateTitle() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // A selection shows "selected N". TagGroup lists and Dir tags show only the long name.
            // For any other list with a matching tag, the count is added. An expression such as
            // in="0d~0d" also adds today's date at 16 sp, and in='1day to 1day' adds tomorrow's.
            // Without a tag, the name and count are shown.
            int selectedCount = dataProvider.getSelectedCount();
            if (selectedCount > 0) {
                activity.setTitle(getString(R.string.selected) + " " + selectedCount);
            } else {
                boolean isGroupType = false;
                switch (listParam.getType()) {
                    case TagGroup:
                        isGroupType = true;
                        break;
                    case Tag:
                        Tag tag = TagSys.getTag(listParam.getFactor());
                        if (tag != null) {
                            if (tag.getTagType() == Tag.TagType.Dir) {
                                isGroupType = true;
                            }
                        }
                        break;
                    default:
                        break;
                }

                if (!isGroupType) {
                    Tag tag = TagSys.getTag(listParam.getFactor());
                    if (tag != null) {
                        final SpannableStringBuilder ssb = new SpannableStringBuilder();
                        ssb.append(listParam.getLongName(getContext()) + " (" + dataProvider.getCount() + ") ");
                        int startIndex = ssb.length();
                        if (tag.getExpression().toLowerCase().matches("(intime|in|time)=[\"\']0(d|day)(~| to |-)0(d|day)[\"\']")) {
                            ssb.append(DateTime.toDateString(Calendar.getInstance()));
                            ssb.setSpan(new AbsoluteSizeSpan(DensityUtils.sp2px(getContext(), 16)), startIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (tag.getExpression().toLowerCase().matches("(intime|in|time)=[\"\']1(d|day)(~| to |-)1(d|day)[\"\']")) {
                            Calendar tomorrow = Calendar.getInstance();
                            tomorrow.add(Calendar.DATE, 1);
                            ssb.append(DateTime.toDateString(tomorrow));
                            ssb.setSpan(new AbsoluteSizeSpan(DensityUtils.sp2px(getContext(), 16)), startIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // These titles are set 100 ms later, so they replace any setTitle made
                        // just before, such as the one in loadThings.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    getActivity().setTitle(ssb);
                                }
                            }
                        }, 100);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    getActivity().setTitle(listParam.getLongName(getContext()) + " (" + dataProvider.getCount() + ")");
                                }
                            }
                        }, 100);
                    }

                } else {
                    activity.setTitle(listParam.getLongName(getContext()));
                }
            }

        }

    }

    private void notifyEditStart() {
        if (callback != null) {
            callback.onEditStart();
        }
    }

    private void clearSelectionAndNotify() {
        // The provider's selection is left as it is; the menu and title are synced to the current
        // count and the host is told an edit started.
        showBottomMenu(dataProvider.getSelectedCount());
        notifyEditStart();
    }

    //region 获取选中项

    private List<Thing> getSelectedThings() {
        // Returns null, not an empty list, and shows noSelectedItem when nothing is selected;
        // callers check for null. Several actions read the provider directly and show no message.
        List<Thing> things = dataProvider.getSelectedThings();
        if (things.size() < 1) {
            Toast.makeText(getContext(), getString(R.string.noSelectedItem), Toast.LENGTH_SHORT).show();
            things = null;
        }
        return things;
    }

    //endregion

    //region 对选中项的处理

    //region 完成

    private void finishSelected() {
        List<Thing> things = getSelectedThings();
        if (things != null) {
            if (things.size() >= 1) {
                List<Thing> needRemove = new ArrayList<>();
                for (Thing thing : things) {
                    int childCount = ThingSys.getChildCount(thing.getThingId(), thing.getRecurId(), Thing.ThingStatus.Todo);
                    if (childCount > 0) {//如果有未完成的子待办,提示.
                        boolean confirm = ConfirmDialogUtil.confirm(getActivity(), "",
                                getString(R.string.hasChildsComplete, thing.getTitle(), String.valueOf(childCount)));
                        if (!confirm) {
                            needRemove.add(thing);
                        }
                    }
                }
                things.removeAll(needRemove);
                if (things.size() >= 1) {
                    new ThingSys().setCompleted(things, true);
                }
            }
        }
    }

    //endregion

    //region 复制到剪贴板

    private void copySelected() {
        List<Thing> things = getSelectedThings();
        if (things != null) {
            if (things.size() >= 1) {
                final StringBuilder thingIds = new StringBuilder();
                // One item copies only its title. Several copy numbered lines joined by CRLF.
                // Example: "1.Buy milk\r\n2.Call".
                if (things.size() == 1) {
                    thingIds.append(things.get(0).getTitle());
                } else {
                    for (int i = 0; i < things.size(); i++) {
                        thingIds.append(i + 1).append(".").append(things.get(i).getTitle());
                        if (i < things.size() - 1) {
                            thingIds.append("\r\n");
                        }
                    }
                }

                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("com.dranozo.android.phone.app", thingIds.toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), getString(R.string.toClipboard), Toast.LENGTH_LONG).show();
            }
        }

    }

    //endregion

    //region 打开Thing

    private void editRepeatOrSingle() {
        if (currentThing != null) {
            // For a recurring thing, the range picked in RecurRangeDialog is passed on unchanged;
            // a non-recurring thing is always edited with range One.
            if (currentThing.getRecurType() != Thing.ThingRecurType.NoRecur) {
                //询问编辑所有待办(不包括完成的),还是当前待办.
                Thing.DoRange doRange = RecurRangeDialog.selectDoRange(getActivity(), currentThing.getTitle(), true);
                editWithRange(doRange);

            } else {
                editWithRange(Thing.DoRange.One);
            }
        }

    }

    private void editWithRange(Thing.DoRange doRange) {
        DateFormatUtils.openEdit(getContext(), currentThing, doRange);
    }

    //endregion

    //region 添加子项显示子按钮.

    private void showAddChildMenu() {
        // The popup is built once. Its nine buttons send to onClick as modes 1, 2 and 0, each as
        // text, speech or photo, and it shows 50 dp above the bottom.
        if (addMenu == null) {
            addMenu = Tool.createPopupWindow(getActivity(), R.layout.thing_add_child_menu);
            View menuView = addMenu.getContentView();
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
        addMenu.showAtLocation(recyclerView, Gravity.BOTTOM, 0, DensityUtils.dp2px(getContext(), 50));
    }

    /**
     * 添加,不指定父级图谱.
     */
    private void addThing(int mode, boolean speech) {
        // Needs exactly one selected thing, which becomes the reference for the new one. Mode 1
        // adds above it, mode 2 below it, and any other value as a child.
        if (addMenu != null) {
            addMenu.dismiss();
        }
        List<Thing> things = getSelectedThings();
        if (things != null && things.size() == 1) {
            Thing pThing = things.get(0);
            Intent intent = new Intent(getActivity(), ThingEditActivity.class);
            Bundle bundle = new Bundle();
            switch (mode) {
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
            bundle.putString("editThingId", pThing.getThingId());
            bundle.putString("editRId", pThing.getRecurId());
            bundle.putString("addDefTime", "");
            bundle.putString("openSpeech", speech ? "1" : "0");
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void addPhotoThing(int mode) {
        // Same as addThing with speech off, and also sends photo "1" to the edit screen.
        if (addMenu != null) {
            addMenu.dismiss();
        }
        List<Thing> things = getSelectedThings();
        if (things != null && things.size() == 1) {
            Thing pThing = things.get(0);
            Intent intent = new Intent(getActivity(), ThingEditActivity.class);
            Bundle bundle = new Bundle();
            switch (mode) {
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
            bundle.putString("editThingId", pThing.getThingId());
            bundle.putString("editRId", pThing.getRecurId());
            bundle.putString("addDefTime", "");
            bundle.putString("openSpeech", "0");
            bundle.putString("photo", "1");
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * 添加子项
     */
    private void addChildFromSelection() {
        // Stops when Tool.checkThingsLimit returns true. In a Thing list, a selected thing other
        // than the list's own root gets the above, below or child menu. Example: factor "abc,r1"
        // with "abc" selected adds a child directly.
        if (!Tool.checkThingsLimit(getActivity(), getFragmentManager())) {

            List<Thing> things = getSelectedThings();
            if (things != null && things.size() == 1) {
                Thing pThing = things.get(0);
                //当处于图谱页时,判断父项是否是当前的图谱页.
                if (listParam.getType() == ThingListParam.ThingListType.Thing) {
                    String[] thingKey = listParam.getFactor().split(",");
                    if (!pThing.getThingId().equals(thingKey[0])) {
                        showAddChildMenu();
                        return;
                    }
                }
                addThing(0, false);
            }
        }
    }

    private void updateToolIcon() {
        // While the extra row is open the tool icon shows a down arrow with its label hidden, and
        // when the row is closed the tool icon and label come back.
        View menuView = bottomMenu.getContentView();
        View menu1 = menuView.findViewById(R.id.bottom_menu_1);
        boolean visible = menu1.getVisibility() == View.VISIBLE;

        PrintView icoV = (PrintView) menuView.findViewById(R.id.pv_tool);
        View textV = (View) menuView.findViewById(R.id.tv_tool);
        if (visible) {
            icoV.setIconText(getString(R.string.ico_arrow_down));
            icoV.setIconColorRes(R.color.btnColor);
            textV.setVisibility(View.GONE);
        } else {
            icoV.setIconText(getString(R.string.ico_tool));
            icoV.setIconColorRes(R.color.colorToolIco);
            textV.setVisibility(View.VISIBLE);
        }

    }

    private void showBottomMenu(int selCount) {
        // The popup is built once. Each call first resets the tag and add-child items to their
        // plain forms, then applies the count rules. Merge needs more than one selected and
        // add-child exactly one.
        if (bottomMenu == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // inflate the things_bottom_menu layout
            View contentView = inflater.inflate(R.layout.things_bottom_menu, null);
            // Creating the PopupWindow
            bottomMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View menuView = bottomMenu.getContentView();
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
        View contentView = bottomMenu.getContentView();
        View menuAddChild = contentView.findViewById(R.id.menu_addChild);
        View menuAddChild_Goal = contentView.findViewById(R.id.menu_addChild_goal);
        View menuTag = contentView.findViewById(R.id.menu_tag);
        View menuTag_Goal = contentView.findViewById(R.id.menu_tag_goal);
        menuTag.setVisibility(View.VISIBLE);
        menuTag_Goal.setVisibility(View.GONE);
        menuAddChild.setVisibility(View.VISIBLE);
        menuAddChild_Goal.setVisibility(View.GONE);

        if (selCount > 0) {
            bottomMenu.showAtLocation(recyclerView, Gravity.BOTTOM, 0, 0);
            contentView.findViewById(R.id.menu_merge).setVisibility(selCount > 1 ? View.VISIBLE : View.GONE);
            contentView.findViewById(R.id.menu_addChild).setVisibility(selCount > 1 ? View.GONE : View.VISIBLE);
            contentView.findViewById(R.id.menu_tag).setVisibility(View.VISIBLE);

            //选择的是图谱.替换添加子项菜单.
            if (dataProvider.getSelectedThings().size() == 1) {
                if (listParam.getType() == ThingListParam.ThingListType.Thing) {
                    menuAddChild.setVisibility(View.GONE);
                    menuAddChild_Goal.setVisibility(View.VISIBLE);
                    menuTag.setVisibility(View.GONE);
                    menuTag_Goal.setVisibility(View.VISIBLE);
                }
                Thing sThing = dataProvider.getSelectedThings().get(0);
                if (sThing.getRecurType() != Thing.ThingRecurType.NoRecur) {
                    menuAddChild.setVisibility(View.GONE);
                    menuAddChild_Goal.setVisibility(View.GONE);
                    menuTag.setVisibility(View.VISIBLE);
                    menuTag_Goal.setVisibility(View.GONE);
                }
            }
            updateToolIcon();
        } else {

            // At zero, the add menu is closed and the extra row is folded, so the next selection
            // opens the menu in its short form.
            if (addMenu != null) {
                addMenu.dismiss();
            }
            contentView.findViewById(R.id.bottom_menu_1).setVisibility(View.GONE);
            bottomMenu.dismiss();
        }
        // Title and callback use the provider's own count, not selCount, so clearSelection reports
        // the count from before it clears.
        updateTitle();
        if (callback != null) {
            callback.onSelectionCountChanged(dataProvider.getSelectedCount());
        }
    }

    //endregion

    //region 清空选择

    public void clearSelection() {
        // Always closes the menu, but clears and redraws only when something was selected.
        showBottomMenu(0);
        if (dataProvider.getSelectedCount() > 0) {
            dataProvider.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 如果有选项时,执行清空选择. 并返回true.
     *
     * @return 是否清空了选择
     */
    public boolean clearSelectionIfAny() {
        // Returns whether anything was cleared, so the caller can tell whether the call did
        // anything.
        if (dataProvider.getSelectedCount() > 0) {
            showBottomMenu(0);
            dataProvider.clearSelection();
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    //endregion

    //region 合并

    private void mergeSelected() {
        List<Thing> things = getSelectedThings();
        if (things != null && things.size() >= 1) {
            final StringBuilder sb = new StringBuilder();
            for (Thing thing : things) {
                // Ids are joined as "thingId,recurId&...", and the last "&" is cut off. Example:
                // two things give "a,1&b,2".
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

    //endregion

    //region 共享

    private void shareSelected() {

        // One thing with a remark is shared in full, and one without as text. Any other count is
        // shared as a list under the list's long name.
        List<ThingItem> things = dataProvider.getSelectedItems();
        if (things != null) {
            if (things.size() == 1) {
                Thing thing = things.get(0).getThing();
                if (thing.hasRemark()) {
                    new ShareHelper().shareThing(getContext(), thing);
                } else {
                    new ShareHelper().shareThingText(getContext(), thing, false, true);
                }
            } else {
                new ShareHelper().shareThings(getContext(), things, listParam.getLongName(getContext()), true);
            }
        }
    }

    //endregion

    //region 设置标签

    private void editTags() {
        List<Thing> things = dataProvider.getSelectedThings();
        if (things != null && things.size() >= 1) {
            String defTags = "";
            final StringBuilder sb = new StringBuilder();
            // For one thing, the default tags come from a fresh store copy, as
            // "&#FullName&#FullName&#". With several things the picker starts empty, and tags not
            // found in TagSys are left out.
            if (things.size() == 1) {
                Thing thing = things.get(0);
                Thing thing1 = new ThingSys().getThing(thing.getThingId(), thing.getRecurId());
                if (thing1.getTagList().size() > 0) {
                    sb.append("&#");
                    Tag tag;
                    for (Tag tag1 : thing1.getTagList()) {
                        tag = TagSys.getTag(tag1.getTagId());
                        if (tag != null) {
                            sb.append(tag.getFullName()).append("&#");
                        }
                    }
                }
                defTags = sb.toString();
            }

            TagSelectFragment.newInstance(this, defTags, TagSelectFragment.SelectRange.GeneralInTimePrority)
                    .show(getActivity().getSupportFragmentManager(), "thingsTagSelectFragment");
        }
    }

    @Override
    public void onSelected(String tags) {
        // Names are split on "&#", empty parts are skipped, and names not found are dropped, so
        // the tags applied may be fewer than the ones chosen. An empty result asks before all tags
        // are cleared with null.
        final List<Thing> things = dataProvider.getSelectedThings();
        if (things != null) {
            if (!tags.isEmpty()) {
                ArrayList<Tag> tagArr = new ArrayList<>();
                for (String tagTxt : tags.split("&#")) {
                    if (!tagTxt.isEmpty()) {
                        Tag tag = TagSys.getTagByName(tagTxt);
                        if (tag != null) {
                            tagArr.add((Tag) tag.clone());
                        }
                    }
                }
                new ThingSys().setTags(things, tagArr);
            } else {
                new AlertDialog.Builder(getContext())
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
                        }).show();
            }
        }
    }

    //endregion

    //region 设置时间

    private void editTime(Thing thing) {
        if (thing != null) {
            // Marks the next onTimeSet as meant for this thing. The editor is filled with
            // "start~end" only when both times are set.
            currentThing = thing;
            timeSetPending = true;
            Calendar startTime = thing.getDtStart();
            Calendar endTime = thing.getDtEnd();
            String timeStr = "";
            if (startTime != null && endTime != null) {
                timeStr = DateTime.toText(startTime) + "~" + DateTime.toText(endTime);
            }
            ThingTimeSetFragment.newInstance(this, timeStr).show(getActivity().getSupportFragmentManager(), "thingsTimeSetFragment");
        }
    }

    /**
     * 用于编辑单项
     *
     * @param timeStr
     */
    public void applyTimeString(String timeStr) {
        // "start~end" is split on "~"; a start that fails to parse while the end parses is
        // ignored. An empty string clears both times at once, with no confirmation.
        if (currentThing != null) {
            List<Thing> things = new ArrayList<>();
            things.add(currentThing);
            if (!timeStr.isEmpty()) {
                String[] strArr = timeStr.split("~");
                Calendar startTime = DateTime.parse(strArr[0]);
                Calendar endTime = DateTime.parse(strArr[1]);
                //不正确的时间段.
                if (endTime != null && startTime == null) {

                } else {
                    new ThingSys().setTime(things, startTime, endTime);

                }
            } else {
                new ThingSys().setTime(things, null, null);
            }
        }
    }

    private void editTimes() {
        // Works on the whole selection. The current range is filled in only when exactly one thing
        // is selected and both times exist.
        timeSetPending = false;
        List<Thing> things = dataProvider.getSelectedThings();
        String timeStr = "";
        if (things != null && things.size() == 1) {

            Calendar startTime = things.get(0).getDtStart();
            Calendar endTime = things.get(0).getDtEnd();
            if (startTime != null && endTime != null) {
                timeStr = DateTime.toText(startTime) + "~" + DateTime.toText(endTime);
            }
        }
        ThingTimeSetFragment.newInstance(this, timeStr).show(getActivity().getSupportFragmentManager(), "thingsTimeSetFragment");
    }

    @Override
    public void onTimeSet(String timeStr) {
        // The pending flag says where the value came from: true means the one thing from editTime,
        // and false means the current selection, which must confirm before its times are cleared.
        if (timeSetPending) {//单项
            applyTimeString(timeStr);
            timeSetPending = false;
        } else {
            final List<Thing> things = dataProvider.getSelectedThings();
            if (things != null) {
                if (!timeStr.isEmpty()) {
                    String[] strArr = timeStr.split("~");
                    Calendar startTime = DateTime.parse(strArr[0]);
                    Calendar endTime = DateTime.parse(strArr[1]);
                    //不正确的时间段.
                    if (endTime != null && startTime == null) {

                    } else {
                        new ThingSys().setTime(things, startTime, endTime);
                    }
                } else {
                    new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.confirm) + getString(R.string.cancelTime) + "?")
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    new ThingSys().setTime(things, null, null);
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
    }

    //endregion

    //region 修改通知

    private void editAlarms() {
        List<Thing> things = dataProvider.getSelectedThings();
        if (things != null && things.size() >= 1) {
            // For one thing, its stored alarms are written as "action#trigger&action#trigger" with
            // the last "&" cut off; with several things the dialog starts empty.
            String alarmStr = "";
            if (things.size() == 1) {
                Thing thing = things.get(0);
                List<Alarm> alarms = new ThingSys().getThing(thing.getThingId(), thing.getRecurId()).getAlarmList();
                if (alarms != null && alarms.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (Alarm alarm : alarms) {
                        sb.append(alarm.getAction().value() + "#" + alarm.getTrigger() + '&');
                    }
                    alarmStr = sb.substring(0, sb.length() - 1);
                }
            }
            AlarmSetFragment.newInstance(this, alarmStr).show(getActivity().getSupportFragmentManager(), "thingsAlarmSetFragment");
        }
    }

    @Override
    public void onTriggerSaved(final String trigger) {
        final List<Thing> things = dataProvider.getSelectedThings();
        if (things != null) {
            // An empty trigger means all alarms are removed, so it asks first; any other trigger
            // is applied at once.
            if (trigger.isEmpty()) {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.confirm) + getString(R.string.cancelAlarm) + "?")
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                applyAlarms(things, trigger);
                            }
                        })
                        .setNegativeButton(getString(R.string.not), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            } else {
                applyAlarms(things, trigger);
            }

        }
    }

    private void applyAlarms(List<Thing> things, String trigger) {
        // The trigger is trimmed. Only a successful save clears the selection and closes the
        // bottom menu.
        if (new ThingSys().setAlarm(things, trigger.trim())) {
            dataProvider.clearSelection();
            adapter.notifyDataSetChanged();
            showBottomMenu(0);
        }
    }

    //endregion

    //region 修改级别

    private void showLevelMenu() {
        // Built once. The five buttons read "level" plus 1 to 5, and each sends its number to
        // setLevel through onClick.
        if (levelMenu == null) {
            levelMenu = Tool.createPopupWindow(getActivity(), R.layout.thing_level_select);
            View menuView = levelMenu.getContentView();
            Button lev1 = (Button) menuView.findViewById(R.id.lev1);
            lev1.setOnClickListener(this);
            lev1.setText(getString(R.string.level) + "1");
            Button lev2 = (Button) menuView.findViewById(R.id.lev2);
            lev2.setOnClickListener(this);
            lev2.setText(getString(R.string.level) + "2");
            Button lev3 = (Button) menuView.findViewById(R.id.lev3);
            lev3.setOnClickListener(this);
            lev3.setText(getString(R.string.level) + "3");
            Button lev4 = (Button) menuView.findViewById(R.id.lev4);
            lev4.setOnClickListener(this);
            lev4.setText(getString(R.string.level) + "4");
            Button lev5 = (Button) menuView.findViewById(R.id.lev5);
            lev5.setOnClickListener(this);
            lev5.setText(getString(R.string.level) + "5");
        }
        levelMenu.showAtLocation(rootView, Gravity.CENTER, 0, 0);

    }

    private void setLevel(int level) {
        if (levelMenu != null) {
            levelMenu.dismiss();
        }
        List<Thing> things = dataProvider.getSelectedThings();
        if (things != null && things.size() >= 1) {
            new ThingSys().setLevel(things, level);
        }
    }

    //endregion

    //region 设置父级

    private void setParentSelected() {
        // The chosen things are excluded from the picker by "thingId&recurId" keys. Tag and Thing
        // lists pass their factor as the intime tag, and Thing lists also ask for the exclusion
        // list to be refreshed.
        List<Thing> things = getSelectedThings();
        if (things != null) {
            ArrayList<String> excludeThings = new ArrayList<>();
            for (Thing thing : things) {
                excludeThings.add(thing.getThingId() + "&" + thing.getRecurId());
            }
            String intimeTag = "";
            boolean refreshExList = false;
            switch (listParam.getType()) {
                case Tag:
                    intimeTag = listParam.getFactor();
                    break;
                case Thing:
                    intimeTag = listParam.getFactor();
                    refreshExList = true;
                    break;
            }
            ThingSelectFragment.newInstance(this, excludeThings, intimeTag, true, refreshExList)
                    .show(getActivity().getSupportFragmentManager(), "listThingsSelectFragment");
        }

    }

    @Override
    public void onThingSelected(Thing thing) {
        // An empty id means no parent, so the selected things are moved to the top level.
        // Otherwise the whole change is refused if the target is a child of any selected thing, so
        // nothing ends up as its own ancestor.
        if (thing != null) {
            List<Thing> things = getSelectedThings();
            if (things != null) {
                if (!thing.getThingId().isEmpty()) {
                    ThingSys thingSys = new ThingSys();
                    String parentThingId = thing.getThingId();
                    String parentRId = thing.getRecurId();
                    for (Thing thing1 : things) {
                        //目标项是选中项的子项,因此报错.
                        if (thingSys.isChildOf(thing1.getThingId(), thing1.getRecurId(), parentThingId, parentRId)) {
                            Toast.makeText(getContext(), getString(R.string.parentIsChilds), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    if (!thingSys.setParent(things, parentThingId, parentRId)) {
                        Toast.makeText(getContext(), getString(R.string.setFail), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    //设置父级为空
                    new ThingSys().setParent(getSelectedThings(), "", "");
                }
            }
        }
    }

    private void confirmRecycleSelected() {
        // Only asks; the selection is read again when confirmed, so it reflects the list at that
        // moment.
        List<Thing> things = getSelectedThings();
        if (things != null && things.size() >= 1) {

            new AlertDialog.Builder(getContext())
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
                    }).show();

        }
    }

    private void recycleSelected() {
        // Recurring things are set aside. Each of the others with children is confirmed on its
        // own, and the confirmed ones go to the bin with range One in one call. The recurring ones
        // are then handled one by one.
        List<Thing> things = getSelectedThings();
        if (things != null && things.size() >= 1) {
            //去掉重复待办发送提示.
            List<Thing> repeatThings = new ArrayList<>();
            for (Thing thing : things) {
                if (thing.getRecurType() != Thing.ThingRecurType.NoRecur) {
                    repeatThings.add(thing);
                }
            }
            //从列表中去除.
            things.removeAll(repeatThings);


            //检查子项HasChild
            List<Thing> noConfrims = new ArrayList<>();
            for (Thing thing : things) {
                int childCount = ThingSys.getChildCount(thing.getThingId(), thing.getRecurId(), Thing.ThingStatus.All);
                if (childCount > 0) {
                    boolean confirm = ConfirmDialogUtil.confirm(getActivity(), "",
                            getString(R.string.hasChildsToRecy, thing.getTitle(), String.valueOf(childCount)));
                    if (!confirm) {
                        noConfrims.add(thing);
                    }
                }
            }
            //从列表中去除.
            things.removeAll(noConfrims);

            if (things.size() > 0) {
                new ThingSys().toRecycle(things, Thing.DoRange.One);
            }

            recycleNonRepeat(repeatThings);
        }

    }

    //region 回收周期待办
    private void recycleNonRepeat(List<Thing> things) {
        // Each recurring thing first gets the child check, then a range prompt, and is recycled
        // alone with the chosen range.
        if (things != null && things.size() >= 1) {
            for (Thing thing : things) {
                //检查HasChild.
                int childCount = ThingSys.getChildCount(thing.getThingId(), thing.getRecurId(), Thing.ThingStatus.All);
                if (childCount > 0) {
                    boolean confirm = ConfirmDialogUtil.confirm(getActivity(), "",
                            getString(R.string.hasChildsToRecy, thing.getTitle(), String.valueOf(childCount)));
                    if (!confirm) {
                        continue;
                    }
                }

                if (thing.getRecurType() != Thing.ThingRecurType.NoRecur) {
                    Thing.DoRange doRange = RecurRangeDialog.selectDoRange(getActivity(), thing.getTitle(), false);
                    recycleOne(thing, doRange);
                }
            }
        }
    }

    private void recycleOne(Thing thing, Thing.DoRange doRange) {
        if (thing != null) {
            List<Thing> thingList = new ArrayList<>();
            thingList.add(thing);
            new ThingSys().toRecycle(thingList, doRange);
        }
    }
    //endregion

    //endregion

    //endregion

    public void toggleOrderDir() {
        //切换正序倒叙.
        orderParam.setOrderDir(orderParam.getOrderDir().equals(ThingListOrderParam.OrderDir.Asc) ? ThingListOrderParam.OrderDir.Desc : ThingListOrderParam.OrderDir.Asc);
        applyOrder(orderParam);
    }

    public void applyOrder(ThingListOrderParam thingListOrderParam) {
        // Sorts the rows already loaded instead of reloading them. In Thing lists every node is
        // then expanded, and the list scrolls to the top.
        orderParam = thingListOrderParam.clone();
        this.dataProvider.sortAll(thingListOrderParam);
        if (listParam.getType() == ThingListParam.ThingListType.Thing) {
            this.dataProvider.expandAll(dataProvider.getThingData());
        }
        adapter.notifyDataSetChanged();
        scrollToTopAndShow();
        updateTitle();
    }

    private void scrollToTopAndShow() {
        recyclerView.scrollToPosition(0);
        notifyScrollTop(true);
    }

    @Override
    public void onThingChanged(ThingSys.ThingChangeEvent event) {
        switch (event.type) {
            // sortChild counts only for Thing lists and then falls through to the reload; other
            // types ignore it, as they do event types not listed.
            case sortChild:
                if (listParam.getType() != ThingListParam.ThingListType.Thing) {
                    return;
                }
            case add:
            case edit:
            case toRecycle:
            case restoreRecycle:
            case setTag:
            case setLev:
            case setCompleted:
            case setParent:
            case setTime:
            case setAlarm:
                refreshIfChanged();
                break;
        }
    }

    /**
     * One-shot flag: a local edit sets it to false right before a store call, and the next
     * refreshIfChanged only sets it back to true without reloading.
     */
    private boolean refreshOnChange = true;//用于临时控制,当私有更改tag,tagGroup时,临时停止刷新.

    @Override
    public void onTagChanged(TagSys.TagChangeEvent event) {
        // Edit and delete events carrying a tag reload only when they touch this list. For a
        // TagGroup, that means the tag is a member of the group. For a Tag list, it means a child
        // of a Dir tag or the tag itself. A Tag list whose tag is gone, and any other list type,
        // always reloads. Merge events always reload.
        switch (event.type) {
            case edit:
            case del:
                if (event.tag == null) {
                    break;
                }
                //非分组项.
                switch (listParam.getType()) {
                    case TagGroup:
                        List<TagOfGroup> tagOfGroups = TagGroupSys.getTagsOfGroup(listParam.getFactor());
                        if (tagOfGroups != null) {
                            for (TagOfGroup item : tagOfGroups) {
                                if (item.getTagId().equals(event.tag.getTagId())) {
                                    //需要更新
                                    refreshIfChanged();
                                    break;
                                }
                            }
                        }
                        break;
                    case Tag:
                        Tag tag = TagSys.getTag(listParam.getFactor());
                        if (tag != null) {
                            switch (tag.getTagType()) {
                                case Dir:
                                    List<Tag> childs = tag.getChilds();
                                    if (childs != null) {
                                        for (Tag item : childs) {
                                            if (item.getTagId().equals(event.tag.getTagId())) {
                                                //需要更新
                                                refreshIfChanged();
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    if (tag.getTagId().equals(event.tag.getTagId())) {
                                        //需要更新
                                        refreshIfChanged();
                                        break;
                                    }
                            }

                        } else {
                            refreshIfChanged();
                        }
                        break;
                    default:
                        refreshIfChanged();
                        break;
                }

                break;
            case marge:
                refreshIfChanged();
                break;
        }

    }

    @Override
    public void onTagGroupChanged(TagGroupSys.GroupChangeEvent event) {
        // Reacts only to events for the group this list shows. Member add, delete and sort reload
        // the list; an edit only updates the title, moved onto the UI thread if needed.
        if (event.group != null) {
            //如果在当前显示的Group中.
            if (listParam.getType() == ThingListParam.ThingListType.TagGroup && listParam.getFactor().equals(event.group.getGroupId())) {
                switch (event.type) {
                    case tagOfGroupAdd:
                    case tagOfGroupDel:
                    case tagOfGroupSort:
                        refreshIfChanged();
                        break;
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
                }

            }
        }
    }

    private void refreshIfChanged() {

        // When skipped, the flag is reset so that the next event reloads normally.
        if (!refreshOnChange) {
            refreshOnChange = true;
            return;
        }

        // Saves the current keys so the reload opens the same rows as collapsed or expanded.
        repeatItemStatus = dataProvider.getCollapsedKeys();
        childItemStatus = dataProvider.getExpandedKeys();

        // The bottom menu reads the rows before the load starts replacing them on its own thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showBottomMenu(0);
            loadThingsAsync(false);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBottomMenu(0);
                    loadThingsAsync(false);
                }
            });
        }

    }

    //是否滚动到了顶部.
    private void notifyScrollTop(boolean atTop) {
        // The host learns whether the list is at the top, so it can show or hide its header.
        if (callback != null) {
            callback.onScrollTopChanged(atTop);
        }
    }

    public void setCallback(ThingListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSyncStatusChanged(Sync.SyncStatus syncStatus) {
        // Only a successful sync reloads; other states leave the list alone.
        switch (syncStatus) {
            case succeed:
                refreshIfChanged();
                break;
        }
    }

    /**
     * Host hooks for selection count, order changes from the drag dialog, scroll-top state, tag
     * notes from the adapter, edit start, outline clicks on non-Thing lists and taps on the blank
     * area.
     */
    public interface ThingListCallback {
        void onSelectionCountChanged(int count);

        void onOrderChanged(ThingListOrderParam order);

        void onScrollTopChanged(boolean atTop);

        void onNoteChanged(boolean visible, String txt);

        void onEditStart();

        void onOutlineClick();

        void onBlankClick();
    }

    public boolean isAtTop() {
        // True only when the scroll offset is exactly 0; needs the view to exist.
        return recyclerView.computeVerticalScrollOffset() == 0;
    }

    public int getItemCount() {
        // Counts the row views attached to the RecyclerView, which can be fewer than the rows the
        // provider holds.
        return recyclerView.getChildCount();
    }

    public void setAnchorView(View anchorView) {
        // A view given here is used for undo instead of this layout's fab_undo.
        this.anchorView = anchorView;
    }
}
