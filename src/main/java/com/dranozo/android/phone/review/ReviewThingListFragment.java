/*
 * Shows a review list of things in a swipeable RecyclerView, fed by a ReviewThingsDataProvider
 * that a background task fills from the current query, display range and sort order. Swiping
 * finishes or recycles a row and offers an undo button for three seconds, tapping a row opens its
 * editor, and a draggable panel forwards clicks to the hosting ReviewActivity. ThingSys change
 * events and successful syncs reload the list, keeping checked and expanded rows, except that the
 * one event after a local change is skipped via ignoreNextUpdate. onCreateView reads saved state
 * and registers listeners, onViewCreated builds the list and starts the first load, and
 * onDestroyView releases the list and unregisters.
 */
package com.dranozo.android.phone.review;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.speech.Speech;
import com.dranozo.android.phone.thing.DateFormatUtils;
import com.dranozo.android.phone.thing.RecurRangeDialog;
import com.dranozo.android.phone.thing.ThingItem;
import com.dranozo.android.phone.thinglist.ThingListOrderParam;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 回顾Activity Fragment
 */
public class ReviewThingListFragment extends Fragment implements View.OnClickListener, Sync.SyncListener, ThingSys.ThingChangeListener{

    private RecyclerView.LayoutManager layoutManager;
    /**
     * The unwrapped adapter; every notify call goes through it, while the RecyclerView holds
     * wrappedAdapter from the swipe manager.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerViewTouchActionGuardManager touchGuardManager;
    private RecyclerViewSwipeManager swipeManager;

    /**
     * Created in onViewCreated through createDataProvider and shared by the adapter, the
     * background load task and every UI action, so methods that use it expect the view to have
     * been created.
     */
    private ReviewThingsDataProvider dataProvider;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter wrappedAdapter;
    private View rootView;
    /**
     * Floating panel the user can drag vertically; a click on it that was not a drag is passed to
     * ReviewActivity.onSelectClick.
     */
    private View selectView;

    private TextView noteText;
    private TextView loadingText;
    private LinearLayout noteLayout;
    /**
     * Current query; onSaveInstanceState stores it with toString and onCreateView rebuilds it from
     * that string.
     */
    private ThingListParam listParam;
    private ThingListOrderParam orderParam;
    private ReviewHelper.DisRange disRange = ReviewHelper.DisRange.All;
    /**
     * Raw screen Y of the last accepted touch event on the panel, the base for the next drag step.
     */
    private int lastTouchY;
    /**
     * Timer that hides the undo button; startUndoTimer cancels and replaces it, so only the latest
     * undo offer is timed.
     */
    private Timer timer;
    /**
     * Keys of checked and expanded rows, captured before a reload and given back to the provider
     * after it; setQuery sets both to null before loading a new query.
     */
    private ArrayList<String> repeatItemStatus = new ArrayList<>();
    private ArrayList<String> childItemStatus = new ArrayList<>();
    /**
     * Set once a drag step passes the threshold; onClick consumes it to drop the click that ends a
     * drag.
     */
    private boolean touchMoved = false;
    private Thing selectedThing;
    /**
     * Set just before a change made here, so onThingChanged skips exactly one event and then
     * clears the flag.
     */
    private boolean ignoreNextUpdate = false;

    public static ReviewThingListFragment newInstance() {
        return (new ReviewThingListFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.thing_list_fragment, container, false);

        //读取参数
        orderParam = ConfigCenter.getMainListOrderParam();
        // Restores what onSaveInstanceState wrote; orderParam is always read from ConfigCenter and
        // is not part of saved state.
        if (savedInstanceState != null) {
            this.repeatItemStatus = savedInstanceState.getStringArrayList("reviewThingsRepeatItemStatus");
            this.childItemStatus = savedInstanceState.getStringArrayList("reviewThingsChildItemStatus");
            this.disRange = ReviewHelper.DisRange.valueOf(savedInstanceState.getString("reviewThingListDisRange"));
            this.listParam = new ThingListParam(savedInstanceState.getString("reviewCurrentListParam"));
        } else {
            this.listParam = ConfigCenter.getDefaultParam();
        }
        ((TextView) rootView.findViewById(R.id.txt_note)).setText(R.string.notHasThing);
        noteText = (TextView) rootView.findViewById(R.id.txt_note);
        loadingText = (TextView) rootView.findViewById(R.id.tv_loading);
        noteLayout = (LinearLayout) rootView.findViewById(R.id.ly_note);
        // Both registrations are undone in onDestroyView; keep the pairs matched or a destroyed
        // view keeps receiving callbacks.
        ThingSys.addListener(this);
        Sync.addListener(this);
        initSelectView();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        //触摸保护管理的配置
        touchGuardManager = new RecyclerViewTouchActionGuardManager();
        // Blocks vertical scrolling while an item animation runs, so a swipe animation is not cut
        // off by a scroll.
        touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchGuardManager.setEnabled(true);
        //滑动管理的配置
        swipeManager = new RecyclerViewSwipeManager();
        //获得适配器，绑定数据
        final ReviewThingListAdapter myItemAdapter = new ReviewThingListAdapter(createDataProvider(), getContext());
        // Finish and delete swipes go to completeItem and confirmRecycle, a tap goes to selectItem
        // and the speech icon to playSpeech; long clicks, time and child clicks do nothing.
        myItemAdapter.setActionListener(new ReviewThingListAdapter.OnThingActionListener() {
            @Override
            public void onItemFinished(int position) {
                completeItem(position);
            }
            @Override
            public void onItemDeleted(int position) {
                confirmRecycle(position);
            }
            @Override
            public void onItemClicked(View view) {
                // getChildAdapterPosition can return NO_POSITION for a row being removed;
                // selectItem returns early in that case.
                selectItem(recyclerView.getChildAdapterPosition(view));
            }
            @Override
            public void onItemLongClicked(View view) {
            }

            @Override
            public void onSpeechClicked(View view, int position) {
                playSpeech(view, position);
            }

            @Override
            public void onTimeClicked(View view) {
            }
            @Override
            public void onChildClicked(View view) {
            }
        });
        adapter = myItemAdapter;
        // Swiping needs the wrapped adapter on the RecyclerView, yet notifications are sent to the
        // inner adapter kept in the adapter field.
        wrappedAdapter = swipeManager.createWrappedAdapter(myItemAdapter);// wrap for swiping
        final GeneralItemAnimator animator = new SwipeDismissItemAnimator();
        animator.setSupportsChangeAnimations(false);// disable change animations
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter); // requires *wrapped* adapter
        recyclerView.setItemAnimator(animator);
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));

        touchGuardManager.attachRecyclerView(recyclerView);
        swipeManager.attachRecyclerView(recyclerView);
        // First load; true scrolls the list to the top once the results are shown.
        loadList(true);
    }

    private ReviewThingsDataProvider createDataProvider() {
        this.dataProvider = new ReviewThingsDataProvider();
        return dataProvider;
    }

    @Override
    public void onDestroyView() {
        // Releases the swipe manager and touch guard, detaches animator and adapter from the
        // RecyclerView, then frees the wrapper chain and drops every list reference.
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
        adapter = null;
        layoutManager = null;

        ThingSys.removeListener(this);
        Sync.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Takes the live checked and expanded keys from the provider, so what gets saved is the
        // current state and not the state of the last load.
        this.repeatItemStatus = dataProvider.getCheckedKeys();
        this.childItemStatus = dataProvider.getExpandedKeys();
        //查询参数
        outState.putStringArrayList("reviewThingsRepeatItemStatus", this.repeatItemStatus);
        outState.putStringArrayList("reviewThingsChildItemStatus", this.childItemStatus);
        outState.putString("reviewThingListDisRange", this.disRange.name());
        outState.putString("reviewCurrentListParam", this.listParam.toString());
    }

    private void initSelectView() {
        selectView = rootView.findViewById(R.id.pv_select);
        selectView.setVisibility(View.VISIBLE);
        selectView.bringToFront();
        selectView.setOnClickListener(this);
        // Returns false, so the click listener still gets the gesture and touchMoved decides there
        // whether it counts as a click.
        selectView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //控制选择面板的拖动
                int nowLocationY = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves of under 5 px are ignored and do not advance lastTouchY, so they
                        // add up; for example, from 400 a move to 403 gives dy 3 and is ignored,
                        // then 406 gives dy 6 and shifts the panel 6 px.
                        int dy = nowLocationY - lastTouchY;
                        if (Math.abs(dy) >= 5) {
                            touchMoved = true;
                            int translationY = (int) (dy + selectView.getTranslationY());
                            selectView.setTranslationY(translationY);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release the panel snaps back to its layout place if its top is above
                        // 100 px or its bottom passes the root's bottom; with a 1000 px root and a
                        // 200 px panel, any Y above 800 resets it.
                        if (selectView.getY() < 100 || selectView.getY() > rootView.getMeasuredHeight() - selectView.getMeasuredHeight()) {
                            selectView.setTranslationY(0);
                        }
                        break;
                }
                // Updated on every event except ignored small moves, including ACTION_DOWN, so the
                // first move is measured from the touch-down point and small moves accumulate.
                if (event.getAction() != MotionEvent.ACTION_MOVE || Math.abs(nowLocationY - lastTouchY) >= 5) {
                    lastTouchY = nowLocationY;
                }
                return false;
            }
        });


    }

    /**
     * A thing with children of any status is recycled through ThingSys only after the user
     * confirms, with no undo, and the list then refreshes from the change event; a thing without
     * children goes to recycleItem, which offers undo.
     */
    private void confirmRecycle(final int position) {
        final ThingItem item = dataProvider.getItem(position);
        if (item != null) {
            final Thing thing = item.getThing();
            int childs = ThingSys.getChildCount(item.getThingId(), item.getRecurId(), Thing.ThingStatus.All);
            if (childs > 0) {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.hasChildsToRecy, thing.getTitle(), String.valueOf(childs)))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                List<Thing> list = new ArrayList<Thing>();
                                // A clone is handed over, so ThingSys works on a copy and not on
                                // the Thing object the list row holds.
                                list.add((Thing) thing.clone());
                                new ThingSys().toRecycle(list, Thing.DoRange.One);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            } else {
                recycleItem(position);
            }
        }

    }

    /**
     * Removes the row locally and offers undo; ignoreNextUpdate is set first so the next ThingSys
     * change event does not reload the list over this local update.
     */
    private void recycleItem(final int position) {
        ignoreNextUpdate = true;
        boolean parent = false;
        ThingItem item = dataProvider.getItem(position);
        if (item != null) {
            // A top-level thing has an empty parent id and is removed with a single-row animation;
            // other rows get a full refresh.
            if (item.getThing().getParentId().isEmpty()) {
                parent = true;
            }
        }

        // The item is read before beginRecycle, because after it the same position can point to a
        // different row, and the provider must change before the adapter is told.
        dataProvider.beginRecycle(position);
        if (parent) {
            adapter.notifyItemRemoved(position);
        } else {
            adapter.notifyDataSetChanged();
        }

        // The undo offer appears 200 ms after the removal starts animating.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showRecycleUndo();
            }
        }, 200);
    }

    /**
     * Uses the pending item that beginRecycle stored; a tap on undo calls commitPending, which
     * gives the position to restore or a negative number, in which case no notify is sent.
     */
    private void showRecycleUndo() {
        refreshEmptyState();
        Tool.playSound(getContext(), Tool.VoiceType.speechToRecy);

        final Thing thing = dataProvider.getPendingItem().getThing();
        final ThingItem item = dataProvider.getPendingItem();
        View undoButton;

        undoButton = rootView.findViewById(R.id.fab_undo);
        undoButton.setVisibility(View.VISIBLE);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                ignoreNextUpdate = true;

                int resultPosition = dataProvider.commitPending();
                if (resultPosition >= 0) {
                    // Group items and child things can touch several rows, so they get a full
                    // refresh; a plain top-level row is inserted back at its single position.
                    if (item.isGroupItem() || !thing.getParentId().isEmpty()) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.notifyItemInserted(resultPosition);
                    }
                }
                refreshEmptyState();

            }
        });
        startUndoTimer();
    }

    /**
     * The Timer thread cannot touch views, so the hide is posted to the UI thread, and it is
     * skipped if the fragment is no longer attached to an activity.
     */
    private void startUndoTimer() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View vDo = rootView.findViewById(R.id.fab_undo);
                        vDo.setVisibility(View.GONE);
                    }
                });
            }
        };

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // A cancelled java.util.Timer cannot schedule again, so a new Timer is made each time; the
        // button hides 3000 ms after the latest offer.
        timer = new Timer();
        timer.schedule(timerTask, 3000);
    }

    private void completeItem(final int position) {
        ThingItem item = dataProvider.getItem(position);
        if (item != null) {
            final Thing thing = item.getThing();
            if (thing.getStatus() == Thing.ThingStatus.Todo) {
                int childs = ThingSys.getChildCount(item.getThingId(), item.getRecurId(), Thing.ThingStatus.Todo);
                if (childs > 0) {
                    new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.hasChildsComplete, thing.getTitle(), String.valueOf(childs)))
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    List<Thing> list = new ArrayList<Thing>();
                                    list.add((Thing) thing.clone());
                                    new ThingSys().setCompleted(list, true);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                } else {
                    finishItem(position);
                }
            } else {
                if (!thing.getParentId().isEmpty()) {
                    Thing parent = new ThingSys().getThing(thing.getParentId(), thing.getParentRId());
                    if (parent != null && !parent.isDel() && parent.getStatus() != Thing.ThingStatus.Todo) {
                        // ignoreNextUpdate is not set on this path, so the change event that
                        // follows reloads the list.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                List<Thing> list = new ArrayList<Thing>();
                                list.add((Thing) thing.clone());
                                new ThingSys().setCompleted(list, false);
                            }
                        }, 500);
                    } else {
                        finishItem(position);
                    }
                } else {
                    finishItem(position);
                }
            }
        }
    }

    /**
     * Toggles completion locally and offers undo; the item is read after beginToggle, so the
     * parent check uses the row now at that position.
     */
    private void finishItem(final int position) {
        ignoreNextUpdate = true;
        boolean parent = false;
        dataProvider.beginToggle(position);
        ThingItem item = dataProvider.getItem(position);
        if (item != null) {
            if (item.getThing().getParentId().isEmpty()) {
                parent = true;
            }
        }

        if (parent) {
            // A top-level row stays in place and is only redrawn, whereas recycleItem removes it.
            adapter.notifyItemChanged(position);
        } else {
            adapter.notifyDataSetChanged();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showFinishUndo(position);
            }
        }, 200);
    }

    /**
     * Same flow as showRecycleUndo, but the restored top-level row is redrawn in place instead of
     * inserted.
     */
    private void showFinishUndo(final int position) {
        refreshEmptyState();
        Tool.playSound(getContext(), Tool.VoiceType.speechFinish);

        final Thing thing = dataProvider.getPendingItem().getThing();
        final ThingItem item = dataProvider.getPendingItem();
        View undoButton;

        undoButton = rootView.findViewById(R.id.fab_undo);
        undoButton.setVisibility(View.VISIBLE);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                ignoreNextUpdate = true;

                int resultPosition = dataProvider.commitPending();
                if (resultPosition >= 0) {
                    if (item.isGroupItem() || !thing.getParentId().isEmpty()) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.notifyItemChanged(resultPosition);
                    }
                }
                refreshEmptyState();
            }
        });
        startUndoTimer();
    }

    /**
     * Switches between the list and the empty note by provider count and tells the host; the cast
     * means the host must be a ReviewActivity.
     */
    private void refreshEmptyState() {
        boolean hasItem = dataProvider.getCount() > 0;
        recyclerView.setVisibility(hasItem ? View.VISIBLE : View.GONE);
        noteLayout.setVisibility(hasItem ? View.GONE : View.VISIBLE);
        if (!hasItem) {
            noteText.setText(R.string.notHasThing);
        }
        ((ReviewActivity) getActivity()).onListChanged();
    }

    private void selectItem(int position) {
        // A row being removed reports NO_POSITION, which getItem would reject by throwing.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        selectedThing = dataProvider.getItem(position).getThing();
        doSelectedItem();
    }

    private void playSpeech(View view, int position) {
        ThingItem item = dataProvider.getItem(position);
        if (item != null) {
            // The recording is looked up as the speech directory plus the thing id plus ".wav".
            File wavFile = new File(Speech.getSpeechDir() + item.getThingId() + ".wav");
            if (!wavFile.exists()) {
                view.setVisibility(View.GONE);
                // If the file is gone, the speech flag is cleared on the thing, and the updated
                // flag is copied to the provider row and stored through ThingSys before the icon
                // hides.
                item.getThing().setHasSpeech(false);
                dataProvider.setFlag(position, item.getThing().getFlag());
                new ThingSys().setFlag(item.getThingId(), item.getThing().getFlag());
                Toast.makeText(getContext(), getString(R.string.speechFileNotExist), Toast.LENGTH_SHORT).show();
            } else {
                Speech.playRecord(getContext(), item.getThing().getTitle(), item.getThingId());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The first click after a drag only resets touchMoved, so a drag never opens the
        // selection.
        switch (v.getId()) {

            case R.id.pv_select:
                if (touchMoved) {
                    touchMoved = false;
                    break;
                }
                ((ReviewActivity) getActivity()).onSelectClick();
                break;
            default:
                break;
        }
    }

    /**
     * Never returns null; a null list from the provider becomes an empty list.
     */
    public List<Thing> getThingList() {
       List<Thing> list = this.dataProvider.getAllThings();
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * 处理选择的条目
     */
    private void doSelectedItem() {
        if (this.selectedThing != null) {
            //如果条目有重复规则，需要选择作用范围
            if (this.selectedThing.getRecurType() != Thing.ThingRecurType.NoRecur) {
                // A recurring thing makes the user choose the range in RecurRangeDialog, whose
                // answer is passed straight to the editor.
                performAction(RecurRangeDialog.selectDoRange(getActivity(), this.selectedThing.getTitle(), true));
            } else {
                //执行动作
                performAction(Thing.DoRange.One);
            }
        }
    }
    /**
     * 执行动作
     *
     * @param doRange 成组条目的作用范围
     */
    private void performAction(Thing.DoRange doRange) {
        DateFormatUtils.openEdit(getContext(), this.selectedThing, doRange);
    }

    /**
     * Flips the shared orderParam in place between ascending and descending, then applies it
     * through setOrderParam.
     */
    public void toggleOrderDir() {
        //切换升序与降序
        orderParam.setOrderDir(orderParam.getOrderDir().equals(ThingListOrderParam.OrderDir.Asc) ? ThingListOrderParam.OrderDir.Desc : ThingListOrderParam.OrderDir.Asc);
        setOrderParam(orderParam);
    }

    public void setOrderParam(ThingListOrderParam orderParam) {
        // A clone is stored, while the resort runs with the object passed in.
        this.orderParam = orderParam.clone();
        dataProvider.resort(orderParam);
        adapter.notifyDataSetChanged();
        scrollToTop();
    }

    /**
     * Reloads on the calling thread rather than through LoadThingsTask, then updates the empty
     * state without telling the activity.
     */
    public void setDisRange(ReviewHelper.DisRange disRange) {
        this.disRange = disRange;
        dataProvider.reload(orderParam, disRange);
        adapter.notifyDataSetChanged();
        scrollToTop();
        boolean hasItem = dataProvider.getCount() > 0;
        recyclerView.setVisibility(hasItem ? View.VISIBLE : View.GONE);
        noteLayout.setVisibility(hasItem ? View.GONE : View.VISIBLE);
        if (!hasItem) {
            noteText.setText(R.string.notHasThing);
        }
    }

    private void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Sets a new query; the saved row states are cleared because their keys belong to the old
     * results, then loading scrolls to the top.
     */
    public void setQuery(ThingListParam query, ReviewHelper.DisRange disRange, ThingListOrderParam orderParam) {
        this.listParam = query;
        this.orderParam = orderParam.clone();
        this.disRange = disRange;
        this.repeatItemStatus = null;
        this.childItemStatus = null;
        loadList(true);
    }

    private void loadList(final boolean reScroll) {
        // RecyclerView rejects adapter notifications during layout, so the load is retried every
        // 300 ms until layout ends.
        if (recyclerView.isComputingLayout()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadList(reScroll);
                }
            }, 300);
        } else {
            new LoadThingsTask(reScroll).execute("");
        }
    }

    @Override
    public void onThingChanged(ThingSys.ThingChangeEvent changeEvent) {
        // Exactly one event is dropped after a local change; the listed change types reload the
        // list and other types are ignored.
        if (ignoreNextUpdate) {
            ignoreNextUpdate = false;
        } else {
            switch (changeEvent.type) {
                case add:
                case edit:
                case toRecycle:
                case restoreRecycle:
                case setTag:
                case setLev:
                case sortChild:
                case setCompleted:
                case setParent:
                case setTime:
                    refreshData();
                    break;
            }
        }
    }

    /**
     * Saves current row states first so the reload restores them; listeners may call from another
     * thread, so loading is sent to the UI thread when needed.
     */
    private void refreshData() {
        repeatItemStatus = dataProvider.getCheckedKeys();
        childItemStatus = dataProvider.getExpandedKeys();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadList(false);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadList(false);
                }
            });
        }
    }


    @Override
    public void onSyncStatusChanged(Sync.SyncStatus status) {
        switch (status) {
            case succeed:
                refreshData();
                break;
        }
    }

    /**
     * Shows the loading text before the load, fills the provider on a background thread, then
     * updates the views on the UI thread; errors come back as the message string in place of "ok".
     */
    private class LoadThingsTask extends AsyncTask<String, Integer, String> {
        //reScroll是否要回到最上部
        private boolean reScroll = false;

        public LoadThingsTask(boolean reScroll) {
            this.reScroll = reScroll;
        }

        @Override
        protected void onPreExecute() {
            loadingText.setVisibility(View.VISIBLE);
            loadingText.bringToFront();
        }

        @Override
        protected String doInBackground(String... strings) {
            return loadThings(strings);
        }

        /**
         * 加载条目
         *
         * @param params 参数
         * @return 返回结果："ok"或错误信息
         */
        protected String loadThings(String... params) {
            try {
                // Checked and expanded states are restored after load because they refer to rows
                // that load creates.
                dataProvider.load(listParam, disRange, orderParam);
                dataProvider.restoreChecked(repeatItemStatus);
                dataProvider.restoreExpanded(childItemStatus);
                return "ok";
            } catch (Exception e) {
                // The exception message may be null; showResult shows a generic error text then.
                return e.getMessage();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onProgress(values);
        }

        /**
         * 进度处理
         *
         * @param values 参数
         */
        protected void onProgress(Integer... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        /**
         * 展示结果
         *
         * @param result 结果
         */
        protected void showResult(String result) {
            try {
                loadingText.setVisibility(View.GONE);
                //不为null，且ok，则已经获取到查询条件和条目了
                if ("ok".equals(result)) {
                    adapter.notifyDataSetChanged();
                    boolean hasItem = dataProvider.getCount() > 0;
                    recyclerView.setVisibility(hasItem ? View.VISIBLE : View.GONE);
                    noteLayout.setVisibility(hasItem ? View.GONE : View.VISIBLE);
                    if (!hasItem) {
                        noteText.setText(R.string.notHasThing);
                    }
                    //出错
                } else {
                    recyclerView.setVisibility(View.GONE);
                    noteLayout.setVisibility(View.VISIBLE);
                    if (result == null) {
                        noteText.setText(getString(R.string.error));
                    } else if (result.contains("the tag not exist")) {
                        // Only the marker text is translated; for "x: the tag not exist" the user
                        // sees "x: " and the localized tag message.
                        noteText.setText(result.replace("the tag not exist", getString(R.string.tagNotExist)));
                    } else {
                        noteText.setText(getString(R.string.getThingsErr) + ":" + result);
                    }
                }
                // After an error only the hosting activity is told, so the error text stays; the
                // activity learns the list changed either way.
                if ("ok".equals(result)) {
                    // On success refreshEmptyState also notifies the activity; on error only the
                    // activity is notified so the error text shown in the note stays.
                    refreshEmptyState();
                } else {
                    ((ReviewActivity) getActivity()).onListChanged();
                }
                if (this.reScroll) {
                    scrollToTop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {

        }
    }

}
