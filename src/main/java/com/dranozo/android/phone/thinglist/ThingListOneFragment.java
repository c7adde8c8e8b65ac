/*
 * Shows one filtered and ordered list of things in a swipeable RecyclerView and lets the user act
 * on single rows or on a multi-selection. LoadThingsTask fills the shared ThingListOneDataProvider
 * off the main thread from listParam, orderParam and status, then refreshes the adapter, the
 * activity title and the empty-list note. Row events from ThingListOneAdapter lead to opening,
 * completing, recycling or selecting. A selection shows a bottom popup menu whose buttons open
 * dialog fragments, and their callbacks apply the change through ThingSys. Change events from
 * ThingSys, TagSys and Sync trigger reloads, except the single ThingSys event that follows a local
 * update, which skipRefresh consumes.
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
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.alarm.AlarmSetFragment;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.share.ShareHelper;
import com.dranozo.android.phone.speech.Speech;
import com.dranozo.android.phone.tag.TagSelectFragment;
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
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Registers itself with ThingSys, TagSys and Sync in onCreateView and unregisters in
 * onDestroyView, so the change callbacks below stop once the view is torn down. Row positions
 * passed in by the adapter index directly into dataProvider.
 */
public class ThingListOneFragment extends Fragment implements View.OnClickListener, AlarmSetFragment.TriggerSavedListener, Sync.SyncListener,
        TagSelectFragment.OnTagSelectListener, ThingSelectFragment.OnThingSelectListener, ThingTimeSetFragment.ThingTimeSetListener,
        TagSys.TagChangeListener,ThingSys.ThingChangeListener {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Holds the same object as listAdapter. Notifications go through this field, while the
     * RecyclerView itself is given wrappedAdapter.
     */
    private RecyclerView.Adapter adapter;
    /**
     * The swipe manager's wrapper around adapter. It is what the RecyclerView displays, and
     * onDestroyView releases it with WrapperAdapterUtils.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerViewTouchActionGuardManager touchGuardManager;

    /**
     * Single provider shared with listAdapter, created in createDataProvider. Loads, selection
     * state, removals and undo indexes all live here.
     */
    private ThingListOneDataProvider dataProvider;
    private ThingListOneAdapter listAdapter;

    private ThingListParam listParam;
    private ThingListOrderParam orderParam;
    private Thing.ThingStatus status = Thing.ThingStatus.Todo;
    /**
     * When false, updateTitle and onPostExecute leave the activity title alone.
     */
    private boolean setActivityTitle = false;
    private PopupWindow levelPopup;
    private View rootView;
    private TextView noteText;
    private TextView loadingText;
    private LinearLayout noteLayout;
    /**
     * Parent view for snackbars when set through setSnackbarParent. Otherwise snackbars attach to
     * rootView.
     */
    private View anchorView;
    /**
     * Created lazily on the first showBottomMenu call and reused until onDestroyView dismisses it
     * and sets it to null.
     */
    private PopupWindow bottomMenu;
    /**
     * Expanded state of repeat rows, and on the next line of child rows. reloadList and
     * onSaveInstanceState copy it out of the provider, and doInBackground writes it back after
     * each load, so a reload keeps rows open. setParams sets both lists to null.
     */
    private ArrayList<String> repeatItemStatus = new ArrayList<>();
    private ArrayList<String> childItemStatus = new ArrayList<>();
    /**
     * May be null, and every call site checks it. It is held only in memory and is not part of the
     * saved state.
     */
    private SelectionListener listener;
    /**
     * Set by onItemOpen before the open/outline choice, and read later by openThingEditor,
     * openEditor and openOutline.
     */
    private Thing selectedThing;
    /**
     * Only the most recent task is kept. Starting a new load replaces the reference without
     * cancelling an earlier task.
     */
    private LoadThingsTask loadTask;

    /**
     * The two parameter objects are cloned, so later changes by the caller do not reach this
     * fragment. No load starts here; onViewCreated starts it once the views exist.
     */
    public static ThingListOneFragment newInstance(SelectionListener listener, ThingListParam listParam, ThingListOrderParam orderParam, Thing.ThingStatus status,
                                               boolean setActivityTitle) {
        ThingListOneFragment f = new ThingListOneFragment();
        f.listParam = listParam.clone();
        f.orderParam = orderParam.clone();
        f.listener = listener;
        f.status = status;
        f.setActivityTitle = setActivityTitle;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys match the ones written in onSaveInstanceState. Thing.ThingStatus.valueOf throws
        // if the saved name no longer matches an enum constant.
        if (savedInstanceState != null) {
            listParam = new ThingListParam(savedInstanceState.getString("thingsFmParm"));
            orderParam = new ThingListOrderParam(savedInstanceState.getString("thingsFmOrder"));
            status = Thing.ThingStatus.valueOf(savedInstanceState.getString("thingsFmStatus"));
            repeatItemStatus = savedInstanceState.getStringArrayList("thingsRepeatItemStatus");
            childItemStatus = savedInstanceState.getStringArrayList("thingsChildItemStatus");
            setActivityTitle = savedInstanceState.getBoolean("isSetActivityTitle");
            // dismiss dialogs restored with the saved state
            DialogFragment fm = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("timeSetFragment");
            if (fm != null) {
                fm.dismiss();
            }
            fm = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("alarmSetFragment");
            if (fm != null) {
                fm.dismiss();
            }
            fm = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("tagSelectFragment");
            if (fm != null) {
                fm.dismiss();
            }
            fm = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("thingSelectFragment");
            if (fm != null) {
                fm.dismiss();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Listeners are registered here rather than in onCreate, pairing with their removal in
        // onDestroyView. Change events can therefore arrive only while rootView and the list views
        // exist.
        rootView = inflater.inflate(R.layout.thing_list_fragment, container, false);
        noteText = (TextView) rootView.findViewById(R.id.txt_note);
        loadingText = (TextView) rootView.findViewById(R.id.tv_loading);
        // The note starts with the empty-list text. LoadThingsTask decides later whether the note
        // or the list is visible.
        noteText.setText(R.string.notHasThing);
        noteLayout = (LinearLayout) rootView.findViewById(R.id.ly_note);
        ThingSys.addListener(this);
        TagSys.addListener(this);
        Sync.addListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() returns the view just created in onCreateView, so this finds the list inside
        // rootView.
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        touchGuardManager = new RecyclerViewTouchActionGuardManager();
        // Blocks vertical scrolling by touch while a swipe or removal animation is running.
        touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchGuardManager.setEnabled(true);
        swipeManager = new RecyclerViewSwipeManager();
        // The adapter receives the provider created by createDataProvider, so the fragment and the
        // adapter read and mutate the same data.
        listAdapter = new ThingListOneAdapter(createDataProvider(), getContext());
        // Finish and delete swipes first clear any multi-selection and hide the menu, then act on
        // the swiped position. Expand clicks change how many rows are listed, so they refresh the
        // title count.
        listAdapter.setListener(new ThingListOneAdapter.ItemEventListener() {
            @Override
            public void onItemFinished(int position) {
                clearAndNotify();
                onItemComplete(position);
            }

            @Override
            public void onItemDeleted(int position) {
                clearAndNotify();
                confirmRecycle(position);
            }

            @Override
            public void onItemClick(View v, int position) {
                onItemOpen(v, position);
            }

            @Override
            public void onItemLongClick(View v, int position) {
                onItemCheckChanged(v, position);
            }

            @Override
            public void onSpeechClick(View v, int position) {
                playItemSpeech(v, position);
            }

            @Override
            public void onRepeatExpandClick(View v, int position) {
                clearAndNotify();
                updateTitle();
            }

            @Override
            public void onChildExpandClick(View v, int position) {
                clearAndNotify();
                updateTitle();
            }
        });
        adapter = listAdapter;

        // The RecyclerView gets this wrapper so that swipe handling sits between it and
        // listAdapter.
        wrappedAdapter = swipeManager.createWrappedAdapter(adapter);

        GeneralItemAnimator animator = new SwipeDismissItemAnimator();
        // Change animations are turned off, so notifyItemChanged, used for All lists, redraws a
        // row without a cross-fade.
        animator.setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(animator);
        SimpleListDividerDecorator dividerDecorator = new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(),
                R.drawable.list_divider_h), true);
        recyclerView.addItemDecoration(dividerDecorator);
        touchGuardManager.attachRecyclerView(recyclerView);
        swipeManager.attachRecyclerView(recyclerView);
        // The swipe threshold is 70 dp converted to pixels for the current screen density.
        swipeManager.setSwipeThresholdDistance(DensityUtils.dp2px(getContext(),70));


        // Both parameters are null only when neither newInstance nor restored state supplied them.
        // The list then stays empty until setParams is called.
        if ((listParam != null) && (orderParam != null)) {
            loadThings(true);
        }
    }

    /**
     * Stores the new provider in dataProvider before returning it, so the fragment and the adapter
     * built from the return value share one instance.
     */
    private ThingListOneDataProvider createDataProvider() {
        dataProvider = new ThingListOneDataProvider();
        return dataProvider;
    }

    /**
     * Releases the swipe and touch managers, detaches animator and adapter from the RecyclerView,
     * then releases the wrapper chain, and nulls each reference. cancel(false) lets a running
     * doInBackground finish, but AsyncTask then calls the empty onCancelled instead of
     * onPostExecute, so released views are not touched.
     */
    @Override
    public void onDestroyView() {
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
        if (bottomMenu != null) {
            bottomMenu.dismiss();
            bottomMenu = null;
        }
        if (levelPopup != null) {
            levelPopup.dismiss();
            levelPopup = null;
        }
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }
        ThingSys.removeListener(this);
        TagSys.removeListener(this);
        Sync.removeListener(this);
        super.onDestroyView();
    }

    /**
     * The provider's current expand state is copied into the fields before saving, so the bundle
     * reflects rows the user opened since the last load.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("thingsFmParm", listParam.toString());
        outState.putString("thingsFmOrder", orderParam.toString());
        outState.putString("thingsFmStatus", status.name());
        outState.putBoolean("isSetActivityTitle", setActivityTitle);
        repeatItemStatus = dataProvider.getRepeatItemStatus();
        outState.putStringArrayList("thingsRepeatItemStatus", repeatItemStatus);
        childItemStatus = dataProvider.getChildItemStatus();
        outState.putStringArrayList("thingsChildItemStatus", childItemStatus);
    }

    /**
     * With nothing selected, a tap opens the thing. Outlines and things with children first get a
     * two-choice dialog: open in the editor, or open the outline list. While a selection exists, a
     * tap toggles that row instead. For example, with selCount 1, tapping the one selected row
     * gives nowCount 0, which dismisses the bottom menu and reports onSelectionAvailable(false).
     */
    private void onItemOpen(View view, int position) {
        notifyListener();
        final ThingItem selItem = dataProvider.getItem(position);
        if (selItem != null) {
            Thing selThing = selItem.getThing();
            if (selThing != null) {
                selectedThing = selThing;
                int selCount = dataProvider.getSelectedCount();
                if (selCount < 1) {
                    if (selThing.isOutline() || selItem.hasChildren()) {
                        AlertDialog dialog = new AlertDialog.Builder(ThingListOneFragment.this.getContext())
                                .setItems(new String[]{
                                        getString(R.string.open), getString(R.string.openOutline)
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            openThingEditor();
                                        } else {
                                            openOutline();
                                        }
                                        dialog.dismiss();
                                    }
                                }).create();
                        dialog.show();
                        // The width is set after show() so it applies to the window the dialog has
                        // just created. It fixes the width at 250 dp with wrap-content height.
                        dialog.getWindow().setLayout(DensityUtils.dp2px(getContext(), 250), ViewGroup.LayoutParams.WRAP_CONTENT);
                    } else {
                        openThingEditor();
                    }
                } else {
                    listAdapter.toggleSelection(view, position);
                    int nowCount = dataProvider.getSelectedCount();
                    showBottomMenu(nowCount);
                    if ((selCount == 1) && (nowCount == 0)) {
                        if (listener != null)
                            listener.onSelectionAvailable(false);
                    }
                }
            }
        }
    }

    /**
     * A long press toggles the row's selection. The menu and listener are only updated when the
     * count before the toggle was 0 or 1. For example, 0 to 1 shows the menu with add-child and
     * reports true, 1 to 2 shows merge instead and makes no listener call, and 1 to 0 dismisses
     * the menu and reports false.
     */
    private void onItemCheckChanged(View view, int position) {
        notifyListener();
        ThingItem item = dataProvider.getItem(position);
        if (item != null) {
            int selCount = dataProvider.getSelectedCount();
            listAdapter.toggleSelection(view, position);
            if ((selCount <= 1) && (position != -1)) {
                int nowCount = dataProvider.getSelectedCount();
                showBottomMenu(nowCount);
                if (nowCount <= 1) {
                    if (listener != null)
                        listener.onSelectionAvailable(nowCount == 1);
                }
            }
        }
    }

    /**
     * The recording path is the speech directory plus the thing id plus ".wav". When that file is
     * gone, the speech button is hidden, the has-speech flag is cleared, and the new flag is
     * written both to the provider row and through ThingSys before a toast is shown.
     */
    private void playItemSpeech(View view, int position) {
        notifyListener();
        final ThingItem item = dataProvider.getItem(position);
        if (item != null) {
            File f = new File(Speech.getSpeechDir() + item.getThingId() + ".wav");
            if (!f.exists()) {
                view.setVisibility(View.GONE);
                item.getThing().setHasSpeech(false);
                dataProvider.setFlag(position, item.getThing().getFlag());
                new ThingSys().setFlag(item.getThingId(), item.getThing().getFlag());
                Toast.makeText(getContext(), getString(R.string.speechFileNotExist), Toast.LENGTH_SHORT).show();
            } else {
                Speech.playRecord(getContext(), item.getThing().getTitle(), item.getThingId());
            }

        }
    }

    /**
     * Used by swipe-to-delete. Counting children of every status, a thing with children needs
     * confirmation and is then recycled through ThingSys as a clone, and the resulting change
     * event reloads the list. A thing without children is removed locally by removeItem.
     * Cancelling the dialog leaves the list as it is.
     */
    private void confirmRecycle(final int position) {
        final ThingItem item = dataProvider.getItem(position);
        if (item != null) {
            final Thing thing = item.getThing();
            int childCount = ThingSys.getChildCount(item.getThingId(), item.getRecurId(), Thing.ThingStatus.All);
            if (childCount > 0) {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.hasChildsToRecy, thing.getTitle(), String.valueOf(childCount)))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                List<Thing> delThings = new ArrayList<Thing>();
                                delThings.add((Thing) thing.clone());
                                new ThingSys().toRecycle(delThings, Thing.DoRange.One);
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
            } else
                removeItem(position);
        }
    }

    /**
     * skipRefresh is set first so the next ThingSys change event does not reload over the local
     * removal. A root row, one with an empty parent id, gets an animated single-row removal, while
     * a child row redraws the whole list. The snackbar is posted 200 ms later on a Handler bound
     * to the calling thread's looper.
     */
    private void removeItem(int position) {
        skipRefresh = true;
        boolean isRoot = false;
        ThingItem item = dataProvider.getItem(position);
        if (item != null)
            isRoot = item.getThing().getParentId().isEmpty();
        dataProvider.removeAt(position);
        if (isRoot)
            adapter.notifyItemRemoved(position);
        else
            adapter.notifyDataSetChanged();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showRecycledSnackbar();
            }
        }, 200);
    }

    /**
     * The message and the undo read the provider's last removed item. The undo sets skipRefresh
     * and asks the provider for the removed index. For a root row that is not a group head it
     * notifies an insert at that index, and otherwise redraws everything. A negative index sends
     * no notification.
     */
    private void showRecycledSnackbar() {
        showBottomMenu(0);
        updateListVisibility();
        Tool.playSound(getContext(), Tool.VoiceType.speechToRecy);
        final Thing restoreThing = dataProvider.getLastRemoved().getThing();
        final ThingItem lastItem = dataProvider.getLastRemoved();
        Snackbar snackbar = Snackbar.make(anchorView == null ? rootView : anchorView, getString(R.string.toRecycle) + ": " + dataProvider.getLastRemoved().getThing().getTitle(), Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipRefresh = true;
                int rik = dataProvider.getLastRemovedIndex();
                if (rik >= 0) {
                    if (!lastItem.isGroupHead() && (restoreThing.getParentId().isEmpty()))
                        adapter.notifyItemInserted(rik);
                    else
                        adapter.notifyDataSetChanged();
                }
                updateListVisibility();
            }
        });
        snackbar.setActionTextColor(Color.GREEN);
        setSnackbarSingleLine(snackbar);
        snackbar.show();
    }

    /**
     * Looks up the text view by the design library's snackbar_text id. If it is found, long thing
     * titles are cut to one line with an ellipsis at the end.
     */
    private void setSnackbarSingleLine(Snackbar snackbar) {
        View view = snackbar.getView().findViewById(R.id.snackbar_text);
        if (view != null) {
            ((TextView) view).setSingleLine(true);
            ((TextView) view).setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    private void onItemComplete(final int position) {
        final ThingItem item = dataProvider.getItem(position);
        if (item != null) {
            final Thing thing = item.getThing();
            if (thing.getStatus() == Thing.ThingStatus.Todo) {
                int childCount = ThingSys.getChildCount(item.getThingId(), item.getRecurId(), Thing.ThingStatus.Todo);
                if (childCount > 0) {
                    new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.hasChildsComplete, thing.getTitle(), String.valueOf(childCount)))
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    List<Thing> completeThings = new ArrayList<Thing>();
                                    completeThings.add((Thing) thing.clone());
                                    new ThingSys().setCompleted(completeThings, true);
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
                } else
                    setItemCompleted(position);
            } else {
                if (thing.getParentId().isEmpty()) {
                    setItemCompleted(position);
                } else {
                    Thing parentThing = new ThingSys().getThing(thing.getParentId(), thing.getParentRId());
                    if ((parentThing == null) || parentThing.isDel() || (parentThing.getStatus() == Thing.ThingStatus.Todo))
                        setItemCompleted(position);
                    else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                List<Thing> completeThings = new ArrayList<Thing>();
                                completeThings.add((Thing) thing.clone());
                                new ThingSys().setCompleted(completeThings, false);
                            }
                        }, 500);

                    }
                }
            }
        }
    }

    /**
     * Sets skipRefresh so the next ThingSys event is consumed, then updates the provider and
     * chooses the notification. An All list keeps the row and redraws it, while other lists remove
     * a root row with animation or redraw everything for a child row. The snackbar follows 200 ms
     * later.
     */
    private void setItemCompleted(final int position) {
        skipRefresh = true;
        boolean isRoot = false;
        ThingItem item0 = dataProvider.getItem(position);
        if (item0 != null)
            isRoot = item0.getThing().getParentId().isEmpty();
        dataProvider.setCompleted(position);
        if (status == Thing.ThingStatus.All) {
            adapter.notifyItemChanged(position);
        } else {
            if (isRoot) {
                adapter.notifyItemRemoved(position);
            } else
                adapter.notifyDataSetChanged();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showCompletedSnackbar(position);
            }
        }, 200);
    }

    /**
     * The thing's new status chooses the text: the finish string when it is now Finish, and cancel
     * plus finish otherwise. The position parameter is not read. Undo redraws the row in an All
     * list, inserts at the returned index for a root row that is not a group head, and redraws
     * everything otherwise.
     */
    private void showCompletedSnackbar(final int position) {
        showBottomMenu(0);
        updateListVisibility();
        Tool.playSound(getContext(), Tool.VoiceType.speechFinish);
        final Thing restoreThing = dataProvider.getLastRemoved().getThing();
        final ThingItem lastItem = dataProvider.getLastRemoved();
        boolean setFinish = restoreThing.getStatus() == Thing.ThingStatus.Finish;
        Snackbar snackbar = Snackbar.make(anchorView == null ? rootView : anchorView, (setFinish ? getString(R.string.finish) : getString(R.string.cancel) + getString(R.string.finish)) + ": " + restoreThing.getTitle(), Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipRefresh = true;
                int rik = dataProvider.getLastRemovedIndex();
                if (rik >= 0) {
                    if (status == Thing.ThingStatus.All)
                        adapter.notifyItemChanged(rik);
                    else if (!lastItem.isGroupHead() && (restoreThing.getParentId().isEmpty()))
                        adapter.notifyItemInserted(rik);
                    else
                        adapter.notifyDataSetChanged();
                }
                updateListVisibility();
            }
        });
        snackbar.setActionTextColor(Color.GREEN);
        setSnackbarSingleLine(snackbar);
        snackbar.show();
    }

    /**
     * The title is the list's long name followed by the row count in brackets, so twelve rows give
     * "Name (12)". Nothing changes when setActivityTitle is false.
     */
    private void updateTitle() {
        if (!setActivityTitle)
            return;
        getActivity().setTitle(
                listParam.getLongName(getContext()) + " (" + dataProvider.getCount() + ")");
    }

    /**
     * Refreshes the title, then shows the RecyclerView when the provider holds any row, or the
     * empty-list note when it holds none.
     */
    private void updateListVisibility() {
        updateTitle();
        boolean hasData = (dataProvider.getCount() > 0);
        recyclerView.setVisibility(hasData ? View.VISIBLE : View.GONE);
        noteLayout.setVisibility(hasData ? View.GONE : View.VISIBLE);
        if (!hasData) {
            noteText.setText(R.string.notHasThing);
        }
    }

    /**
     * Opens a group list for the thing in selectedThing, which onItemOpen sets beforehand. The
     * factor joins id and recur id with a comma, so id "a1" and recur id "r0" give "a1,r0". The
     * two integer extras are passed as 0.
     */
    private void openOutline() {
        Intent intent = new Intent(getContext(), ThingListGroupActivity.class);
        ThingListParam subTodoParam = new ThingListParam();
        subTodoParam.setType(ThingListParam.ThingListType.Thing);
        subTodoParam.setFactor(selectedThing.getThingId() + "," + selectedThing.getRecurId());
        intent.putExtra("listParam", subTodoParam.toString());
        intent.putExtra("listParamTypy", 0);
        intent.putExtra("needSync", 0);
        getActivity().startActivity(intent);
    }

    /**
     * One click handler serves the five level buttons and every bottom-menu button. menu_tool
     * flips the second menu row between shown and gone, then updates the tool icon to match.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
            case R.id.menu_share:
                shareSelected();
                break;
            case R.id.menu_level:
                showLevelMenu();
                break;
            case R.id.menu_alarm:
                selectAlarm();
                break;
            case R.id.menu_addChild:
                addChild();
                break;
            case R.id.menu_merge:
                mergeSelected();
                break;
            case R.id.menu_setParent:
                selectParent();
                break;
            case R.id.menu_coyp:
                copySelected();
                break;
            case R.id.menu_finish:
                finishSelected();
                break;
            case R.id.menu_tag:
                selectTags();
                break;
            case R.id.menu_tool:
                View tmpLayout = bottomMenu.getContentView().findViewById(R.id.bottom_menu_1);
                tmpLayout.setVisibility(tmpLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                updateToolIcon();
                break;
            case R.id.menu_time:
                selectTime();
                break;
            case R.id.menu_torecy:
                askRecycle();
                break;
            default:
        }
    }

    /**
     * Returns null after showing a toast when nothing is selected. Callers test for both null and
     * an empty list before acting.
     */
    private List<Thing> getSelectedThings() {
        List<Thing> selThings = dataProvider.getSelectedThings();
        if (selThings.size() < 1) {
            Toast.makeText(getContext(), getString(R.string.noSelectedItem), Toast.LENGTH_SHORT).show();
            return null;
        }
        return selThings;
    }

    /**
     * Stops when Tool.checkThingsLimit returns true. Only the first selected thing is used;
     * showBottomMenu shows this button only when exactly one row is selected. The editor gets an
     * empty default time and "0" for openSpeech.
     */
    private void addChild() {
        if (Tool.checkThingsLimit(getActivity(), getFragmentManager()))
            return;
        List<Thing> selThings = getSelectedThings();
        if ((selThings == null) || (selThings.size() < 1))
            return;
        Thing t = selThings.get(0);
        Intent intent = new Intent(getActivity(), ThingEditActivity.class);
        Bundle extras = new Bundle();
        extras.putString("doType", ThingEditActivity.DoType.addChild.name());
        extras.putString("editThingId", t.getThingId());
        extras.putString("editRId", t.getRecurId());
        extras.putString("addDefTime", "");
        extras.putString("openSpeech", "0");
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Each selected thing with open children gets its own confirmation, and declined ones are
     * dropped from the batch. For example, with three selected and one declined, ThingSys
     * completes the other two in one call. When every thing is declined, nothing is sent.
     */
    private void finishSelected() {
        List<Thing> selThings = getSelectedThings();
        if ((selThings == null) || (selThings.size() < 1))
            return;
        List<Thing> delThings = new ArrayList<>();
        for (Thing t : selThings) {
            //check children
            int childCount = ThingSys.getChildCount(t.getThingId(), t.getRecurId(), Thing.ThingStatus.Todo);
            if ((childCount > 0) && !ConfirmDialogUtil.confirm(getActivity(), "", getString(R.string.hasChildsComplete, t.getTitle(), String.valueOf(childCount)))) {
                delThings.add(t);
            }
        }
        selThings.removeAll(delThings);
        if (selThings.size() < 1)
            return;
        ThingSys sys = new ThingSys();
        sys.setCompleted(selThings, true);
    }

    /**
     * One thing copies its bare title. Several things become numbered lines joined by CRLF with no
     * line break after the last, for example "1.Buy\r\n2.Call". The string given as the first
     * argument is only the clip's label.
     */
    private void copySelected() {
        List<Thing> selThings = getSelectedThings();
        if ((selThings == null) || (selThings.size() < 1))
            return;
        StringBuilder sb = new StringBuilder();
        if (selThings.size() == 1) {
            sb.append(selThings.get(0).getTitle());
        } else {
            for (int i = 0; i < selThings.size(); i++) {
                Thing t = selThings.get(i);
                sb.append(i + 1).append(".").append(t.getTitle());
                if (i < selThings.size() - 1)
                    sb.append("\r\n");
            }
        }
        ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("com.dranozo.android.phone.app", sb.toString()));
        Toast.makeText(getContext(), getString(R.string.toClipboard), Toast.LENGTH_LONG).show();
    }

    private void openThingEditor() {
        if (selectedThing != null) {
            // For a recurring thing the user first picks the range; selectDoRange returns that choice
            // directly.
            if (selectedThing.getRecurType() != Thing.ThingRecurType.NoRecur) {
                openEditor(RecurRangeDialog.selectDoRange(getActivity(), selectedThing.getTitle(), true));
            } else {
                openEditor(Thing.DoRange.One);
            }
        }
    }

    /**
     * The chosen range is passed to the editor as the enum constant's name, along with the thing
     * id, the recur id and an openSpeech value of "0".
     */
    private void openEditor(Thing.DoRange doRange) {
        if (selectedThing != null) {
            Intent intent = new Intent(getActivity(), ThingEditActivity.class);
            Bundle extras = new Bundle();
            extras.putString("doType", ThingEditActivity.DoType.edit.name());
            extras.putString("editThingId", selectedThing.getThingId());
            extras.putString("editRId", selectedThing.getRecurId());
            extras.putString("editRange", doRange.name());
            extras.putString("openSpeech", "0");
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    /**
     * Reads the state that the menu_tool click left on the second row. When that row is shown, the
     * icon becomes a down arrow and the label is hidden. When it is hidden, the tool icon and its
     * label come back.
     */
    private void updateToolIcon() {
        View layout = bottomMenu.getContentView();
        View tmpLayout = layout.findViewById(R.id.bottom_menu_1);
        PrintView tmpIco = (PrintView) layout.findViewById(R.id.pv_tool);
        View toolTxt = layout.findViewById(R.id.tv_tool);
        boolean isShowTool = tmpLayout.getVisibility() == View.VISIBLE;
        if (isShowTool) {
            tmpIco.setIconText(getString(R.string.ico_arrow_down_big));
            tmpIco.setIconColorRes(R.color.btnColor);
            toolTxt.setVisibility(View.GONE);
        } else {
            tmpIco.setIconText(getString(R.string.ico_tool));
            tmpIco.setIconColorRes(R.color.colorToolIco);
            toolTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The popup and its click wiring are built only on the first call. A positive count shows it
     * at the bottom over the list: merge only for two or more rows, add-child only for exactly
     * one. A count of zero collapses the second row before dismissing, so the next showing starts
     * collapsed.
     */
    private void showBottomMenu(int nowCount) {
        if (bottomMenu == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.things_bottom_menu, null, false);
            bottomMenu = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.findViewById(R.id.menu_torecy).setOnClickListener(this);
            layout.findViewById(R.id.menu_tag).setOnClickListener(this);
            layout.findViewById(R.id.menu_tool).setOnClickListener(this);
            layout.findViewById(R.id.menu_finish).setOnClickListener(this);
            layout.findViewById(R.id.menu_time).setOnClickListener(this);
            layout.findViewById(R.id.menu_addChild).setOnClickListener(this);
            layout.findViewById(R.id.menu_alarm).setOnClickListener(this);
            layout.findViewById(R.id.menu_level).setOnClickListener(this);
            layout.findViewById(R.id.menu_share).setOnClickListener(this);
            layout.findViewById(R.id.menu_coyp).setOnClickListener(this);
            layout.findViewById(R.id.menu_setParent).setOnClickListener(this);
            layout.findViewById(R.id.menu_merge).setOnClickListener(this);
        }
        View layout = bottomMenu.getContentView();
        if (nowCount > 0) {
            bottomMenu.showAtLocation(recyclerView, Gravity.BOTTOM, 0, 0);
            layout.findViewById(R.id.menu_merge).setVisibility(nowCount > 1 ? View.VISIBLE : View.GONE);
            layout.findViewById(R.id.menu_addChild).setVisibility(nowCount > 1 ? View.GONE : View.VISIBLE);
            updateToolIcon();
        } else {
            layout.findViewById(R.id.bottom_menu_1).setVisibility(View.GONE);
            bottomMenu.dismiss();
        }
    }

    /**
     * Each thing adds "id,recurId&" and the trailing "&" is cut off, so two things give "a,1&b,2".
     * The whole list travels in the editThingId extra with the merge type.
     */
    private void mergeSelected() {
        List<Thing> selThings = getSelectedThings();
        if ((selThings == null) || (selThings.size() < 1))
            return;
        StringBuilder sb = new StringBuilder();
        for (Thing t : selThings)
            sb.append(t.getThingId() + "," + t.getRecurId()).append("&");
        Intent intent = new Intent(getContext(), ThingEditActivity.class);
        Bundle extras = new Bundle();
        extras.putString("doType", ThingEditActivity.DoType.merge.name());
        extras.putString("editThingId", sb.substring(0, sb.length() - 1).toString());
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Reads selected rows rather than things so shareThings can use the full items. A single thing
     * with a remark goes through shareThing and one without goes through shareThingText. Any other
     * count shares all rows under the list's long name.
     */
    private void shareSelected() {
        List<ThingItem> selItems = dataProvider.getSelectedItems();
        if (selItems != null) {
            if (selItems.size() == 1) {
                Thing selThing = selItems.get(0).getThing();
                if (selThing.hasRemark()) {
                    new ShareHelper().shareThing(getContext(), selThing);
                } else
                    new ShareHelper().shareThingText(getContext(), selThing, false, true);
            } else {
                new ShareHelper().shareThings(getContext(), selItems, listParam.getLongName(getContext()), true);
            }
        }
    }

    /**
     * For a single selection the stored thing is read again through ThingSys for its current tags.
     * The prefill then starts with "&#" and ends each full tag name with "&#", for example
     * "&#Work&#Home&#". Tags that TagSys cannot resolve are skipped. With more than one selected
     * the prefill is empty.
     */
    private void selectTags() {
        List<Thing> selThings = dataProvider.getSelectedThings();
        if ((selThings == null) || (selThings.size() < 1))
            return;
        StringBuilder sb = new StringBuilder();
        if (selThings.size() == 1) {
            Thing thing = selThings.get(0);
            Thing tmpThing = new ThingSys().getThing(thing.getThingId(), thing.getRecurId());
            if (tmpThing.getTagList().size() > 0) {
                sb.append("&#");
                for (Tag thingTag : tmpThing.getTagList()) {
                    Tag tmpTag = TagSys.getTag(thingTag.getTagId());
                    if (tmpTag != null)
                        sb.append(tmpTag.getFullName()).append("&#");
                }
            }
        }
        //select tag
        TagSelectFragment.newInstance(
                this,
                sb.toString(),
                TagSelectFragment.SelectRange.GeneralInTimePrority).show(getActivity().getSupportFragmentManager(), "tagSelectFragment");
    }

    /**
     * Splits the result on "&#" and skips the empty pieces, such as the one before a leading
     * separator. Names are resolved through TagSys, and unknown names are dropped. An empty result
     * string means removing every tag, which happens only after the user confirms, with null
     * passed to setTags.
     */
    @Override
    public void onSelected(String s) {
        final List<Thing> selThings = dataProvider.getSelectedThings();
        if (selThings != null) {
            if (!s.isEmpty()) {
                List<Tag> selTags = new ArrayList<Tag>();
                for (String t : s.split("&#")) {
                    if (t.isEmpty())
                        continue;
                    Tag tmpTag = TagSys.getTagByName(t);
                    if (tmpTag != null)
                        selTags.add((Tag) tmpTag.clone());
                }
                new ThingSys().setTags(selThings, selTags);
            } else {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.confirm) + getString(R.string.cancelTag) + "?")
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                new ThingSys().setTags(selThings, null);
                            }
                        })
                        .setNegativeButton(getString(R.string.not), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    private void selectTime() {
        // prefill the time only when one thing is selected
        List<Thing> selThings = dataProvider.getSelectedThings();
        String st = "";
        if ((selThings != null) && (selThings.size() == 1)) {
            // The prefill is "start~end" as date-time strings, and it is set only when both ends
            // exist. Otherwise the time dialog opens blank.
            Calendar dtStart = selThings.get(0).getDtStart();
            Calendar dtEnd = selThings.get(0).getDtEnd();
            if ((dtStart != null) && (dtEnd != null))
                st = DateTime.toDateTimeString(dtStart) + "~" + DateTime.toDateTimeString(dtEnd);
        }
        ThingTimeSetFragment.newInstance(this,
                st).show(getActivity().getSupportFragmentManager(), "timeSetFragment");
    }

    /**
     * A non-empty result is expected in the "start~end" form that selectTime builds. setTime runs
     * when the end does not parse or the start does. So start and end both parsed are applied, a
     * start with an unparsable end applies the start with a null end, and an unparsable start with
     * a parsed end applies nothing. An empty result clears the time after confirmation.
     */
    @Override
    public void onTimeSet(String s) {
        final List<Thing> selThings = dataProvider.getSelectedThings();
        if (selThings != null) {
            if (!s.isEmpty()) {
                String[] tmpDt = s.split("~");
                Calendar dtStart = DateTime.parse(tmpDt[0]);
                Calendar dtEnd = DateTime.parse(tmpDt[1]);
                if ((dtEnd == null) || (dtStart != null))
                    new ThingSys().setTime(selThings, dtStart, dtEnd);
            } else {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.confirm) + getString(R.string.cancelTime) + "?")
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                new ThingSys().setTime(selThings, null, null);
                            }
                        })
                        .setNegativeButton(getString(R.string.not), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * With one thing selected, the stored alarms are reread and joined as "action#trigger" pairs
     * separated by "&", with the last "&" removed, for example "1#a&2#b". With several things
     * selected the dialog opens empty.
     */
    private void selectAlarm() {
        List<Thing> selThings = dataProvider.getSelectedThings();
        if ((selThings == null) || (selThings.size() < 1))
            return;
        String selAlm = "";
        if (selThings.size() == 1) {
            Thing thing = selThings.get(0);
            Thing tmpThing = new ThingSys().getThing(thing.getThingId(), thing.getRecurId());
            List<Alarm> selAlms = tmpThing.getAlarmList();
            if ((selAlms != null) && (selAlms.size() > 0)) {
                StringBuilder sb = new StringBuilder();
                for (Alarm alarm : selAlms) {
                    sb.append(alarm.getAction().value() + "#" + alarm.getTrigger() + "&");
                }
                selAlm = sb.substring(0, sb.length() - 1);
            }
        }
        //select alarm
        AlarmSetFragment.newInstance(this, selAlm).show(getActivity().getSupportFragmentManager(), "alarmSetFragment");
    }

    /**
     * An empty alarm text removes all alarms, and only after the user confirms. Any other text is
     * applied straight away.
     */
    @Override
    public void onTriggerSaved(final String alarmText) {
        final List<Thing> selThings = dataProvider.getSelectedThings();
        if (selThings != null) {
            if (alarmText.isEmpty()) {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.cancelAlarm) + "?")
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                applyAlarm(selThings, alarmText);
                            }
                        })
                        .setNegativeButton(getString(R.string.not), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                applyAlarm(selThings, alarmText);
            }
        }
    }

    /**
     * The text is trimmed before saving. Only when setAlarm returns true are the selection
     * cleared, the rows redrawn and the bottom menu hidden.
     */
    private void applyAlarm(final List<Thing> selThings, final String alarmText) {
        ThingSys sys = new ThingSys();
        if (sys.setAlarm(selThings, alarmText.trim())) {
            dataProvider.clearSelection();
            adapter.notifyDataSetChanged();
            showBottomMenu(0);
        }
    }

    /**
     * The popup is built once. Its five buttons are labelled with the level string plus 1 to 5 and
     * all route to onClick. Each call shows it centred over rootView.
     */
    private void showLevelMenu() {
        if (levelPopup == null) {
            levelPopup = Tool.createPopupWindow(getActivity(), R.layout.thing_level_select);
            View layout = levelPopup.getContentView();
            Button tmpBtn = (Button) layout.findViewById(R.id.lev1);
            tmpBtn.setOnClickListener(this);
            tmpBtn.setText(getString(R.string.level) + "1");
            tmpBtn = (Button) layout.findViewById(R.id.lev2);
            tmpBtn.setOnClickListener(this);
            tmpBtn.setText(getString(R.string.level) + "2");
            tmpBtn = (Button) layout.findViewById(R.id.lev3);
            tmpBtn.setOnClickListener(this);
            tmpBtn.setText(getString(R.string.level) + "3");
            tmpBtn = (Button) layout.findViewById(R.id.lev4);
            tmpBtn.setOnClickListener(this);
            tmpBtn.setText(getString(R.string.level) + "4");
            tmpBtn = (Button) layout.findViewById(R.id.lev5);
            tmpBtn.setOnClickListener(this);
            tmpBtn.setText(getString(R.string.level) + "5");
        }

        levelPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    /**
     * The level popup is dismissed first, even if nothing is selected. Selection is read straight
     * from the provider, so an empty selection returns without the toast that getSelectedThings
     * shows.
     */
    private void setLevel(int lev) {
        if (levelPopup != null) {
            levelPopup.dismiss();
        }
        List<Thing> selThings = dataProvider.getSelectedThings();
        if ((selThings == null) || (selThings.size() < 1))
            return;
        ThingSys sys = new ThingSys();
        sys.setLevel(selThings, lev);
    }

    /**
     * The ids sent to the picker join id and recur id with "&", unlike the comma used by merge. A
     * Thing list passes its factor and asks for matching thing types. A Tag list passes its factor
     * only. Every other list type passes an empty group and false.
     */
    private void selectParent() {
        List<Thing> selThings = getSelectedThings();
        if ((selThings == null) || (selThings.size() < 1))
            return;
        ArrayList<String> selIds = new ArrayList<>();
        for (Thing t : selThings)
            selIds.add(t.getThingId() + "&" + t.getRecurId());

        String groupType = "";
        boolean matchThingType = false;
        switch (listParam.getType()) {
            case Thing:
                groupType = listParam.getFactor();
                matchThingType = true;
                break;
            case Tag:
                groupType = listParam.getFactor();
                break;
        }

        ThingSelectFragment.newInstance(
                this,
                selIds,
                groupType,
                true,
                matchThingType).show(getActivity().getSupportFragmentManager(), "thingSelectFragment");

    }

    /**
     * A null result does nothing. For a chosen parent, cs.isChildOf is asked for each selected
     * thing, with the selected ids first and the chosen ids second. The first true answer shows a
     * toast and stops before any change. A parent with an empty id clears the parent of every
     * selected thing.
     */
    @Override
    public void onThingSelected(Thing parentThing) {
        if (parentThing != null) {
            List<Thing> selThings = getSelectedThings();
            if ((selThings == null) || (selThings.size() < 1))
                return;
            if (!parentThing.getThingId().isEmpty()) {
                ThingSys cs = new ThingSys();
                String pid = parentThing.getThingId();
                String prid = parentThing.getRecurId();
                for (Thing child : selThings) {
                    if (cs.isChildOf(child.getThingId(), child.getRecurId(), pid, prid)) {
                        Toast.makeText(getContext(), getString(R.string.parentIsChilds), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                if (!cs.setParent(selThings, pid, prid))
                    Toast.makeText(getContext(), getString(R.string.setFail), Toast.LENGTH_SHORT).show();
            } else
                new ThingSys().setParent(getSelectedThings(), "", "");
        }
    }

    /**
     * Asks once for the whole batch. recycleSelected reads the selection again when the user
     * confirms.
     */
    private void askRecycle() {
        List<Thing> selThings = getSelectedThings();
        if ((selThings == null) || (selThings.size() < 1))
            return;
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.confirm) + getString(R.string.toRecycle) + "?")
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        recycleSelected();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.not), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Recurring things are set aside to get a range each. The rest are checked one by one for
     * children of any status, declined ones are dropped, and the remainder are recycled together
     * for a single occurrence. For example, with three selected, one recurring and one declined,
     * the batch recycles one thing and the recurring one is handled afterwards.
     */
    private void recycleSelected() {
        List<Thing> selThings = getSelectedThings();
        if ((selThings == null) || (selThings.size() < 1))
            return;
        //process recurring things
        List<Thing> recurThing = new ArrayList<>();
        for (Thing t : selThings) {
            if (t.getRecurType() != Thing.ThingRecurType.NoRecur)
                recurThing.add(t);
        }
        selThings.removeAll(recurThing);

        //check delete children
        List<Thing> childRes = new ArrayList<>();
        for (Thing t : selThings) {
            int childCount = ThingSys.getChildCount(t.getThingId(), t.getRecurId(), Thing.ThingStatus.All);
            if ((childCount > 0) && !ConfirmDialogUtil.confirm(getActivity(), "", getString(R.string.hasChildsToRecy, t.getTitle(), String.valueOf(childCount)))) {
                childRes.add(t);
            }
        }
        selThings.removeAll(childRes);

        if (selThings.size() > 0)
            new ThingSys().toRecycle(selThings, Thing.DoRange.One);
        recycleRecurring(recurThing);
    }

    private void recycleRecurring(List<Thing> things) {
        if ((things == null) || (things.size() < 1))
            return;
        for (Thing t : things) {
            // A recurring thing with children whose confirmation is declined is skipped, and the
            // loop moves on to the next thing.
            int childCount = ThingSys.getChildCount(t.getThingId(), t.getRecurId(), Thing.ThingStatus.All);
            if ((childCount > 0) && !ConfirmDialogUtil.confirm(getActivity(), "", getString(R.string.hasChildsToRecy, t.getTitle(), String.valueOf(childCount)))) {
                continue;
            }
            if (t.getRecurType() != Thing.ThingRecurType.NoRecur) {
                // The range returned by selectDoRange is applied to this thing alone.
                applyRecurRecycle(t, RecurRangeDialog.selectDoRange(getActivity(), t.getTitle(), false));
            }
        }
    }

    /**
     * Wraps the single thing in a list because toRecycle takes a list, and applies the given range
     * to it alone.
     */
    private void applyRecurRecycle(Thing thing, Thing.DoRange doRange) {
        if (thing != null) {
            List<Thing> recurThing = new ArrayList<Thing>();
            recurThing.add(thing);
            new ThingSys().toRecycle(recurThing, doRange);
        }
    }

    /**
     * Always hides the bottom menu. The provider is cleared and the list redrawn only when
     * something was actually selected.
     */
    public void clearSelection() {
        showBottomMenu(0);
        if (dataProvider.getSelectedCount() > 0) {
            dataProvider.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clones the new parameters and passes null expand state to the load, so the new list does not
     * reuse expanded rows from the old one. Reloading reads recyclerView, so this needs the view
     * to exist, that is, to run after onViewCreated. The list scrolls to the top when the load
     * finishes.
     */
    public void setParams(ThingListParam listParam, ThingListOrderParam orderParam, Thing.ThingStatus status) {
        this.listParam = listParam.clone();
        this.status = status;
        this.orderParam = orderParam.clone();
        this.repeatItemStatus = null;
        this.childItemStatus = null;
        loadThings(true);
    }

    /**
     * While the RecyclerView is in a layout pass, the call retries every 300 ms until it is not.
     * Each call then starts a new LoadThingsTask and stores it in loadTask.
     */
    private void loadThings(final boolean scrollAfter) {
        if (recyclerView.isComputingLayout()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadThings(scrollAfter);
                }
            }, 300);
        } else {
            loadTask = new LoadThingsTask(scrollAfter);
            loadTask.execute("");
        }
    }

    private void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Returns true when back was used to clear an active selection, and false when there was
     * nothing to clear.
     */
    public boolean handleBack() {
        boolean result = false;
        if (dataProvider.getSelectedCount() > 0) {
            showBottomMenu(0);
            dataProvider.clearSelection();
            adapter.notifyDataSetChanged();
            result = true;
        }
        return result;
    }

    public void setSnackbarParent(View anchor) {
        this.anchorView = anchor;
    }


    /**
     * One-shot flag set just before a local list update. The next onThingChanged call, of any
     * event type, clears it and skips the reload.
     */
    private boolean skipRefresh = false;

    /**
     * The listed event types rebuild the list. sortChild rebuilds only a Thing-type list, and any
     * other type is ignored.
     */
    @Override
    public void onThingChanged(ThingSys.ThingChangeEvent e) {
        if(skipRefresh)
            skipRefresh=false;
        else {
            switch (e.type) {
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
                case clearAll:
                    reloadList();
                    break;
                case sortChild:
                    if (listParam.getType() == ThingListParam.ThingListType.Thing)
                        reloadList();
                    break;
            }
        }
    }

    /**
     * For a delete or edit of a known tag, a Tag list reloads when the list's tag, or for a Dir
     * tag one of its direct children, is the changed tag. It also reloads and stops when the
     * list's tag can no longer be found. TagGroup lists go straight to the group check. Other list
     * types always reload. A marge event always reloads.
     */
    @Override
    public void onTagChanged(TagSys.TagChangeEvent e) {
        Tag tagChange = e.tag;
        switch (e.type) {
            case del:
            case edit:
                if (tagChange != null) {
                    switch (listParam.getType()) {
                        case Tag:
                            Tag listTag = TagSys.getTag(listParam.getFactor());
                            if (listTag != null) {
                                switch (listTag.getTagType()) {
                                    case Dir:
                                        List<Tag> childs = listTag.getChilds();
                                        if (childs != null) {
                                            for (Tag t : childs) {
                                                if (t.getTagId().equals(tagChange.getTagId())) {
                                                    reloadList();
                                                    // This break only leaves the children loop, so the
                                                    // group check below still runs and can reload once
                                                    // more.
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        if (listTag.getTagId().equals(tagChange.getTagId())) {
                                            reloadList();
                                        }
                                        break;
                                }
                            } else {
                                reloadList();
                                return;
                            }
                            break;
                        case TagGroup:
                            break;
                        default:
                            reloadList();
                            return;
                    }
                    // a Tag list also checks the group tags of its factor
                    List<TagOfGroup> groupTags = TagGroupSys.getTagsOfGroup(listParam.getFactor());
                    // Matches the changed tag id against each tag in the group keyed by this
                    // list's factor, and reloads on the first match.
                    for (TagOfGroup t : groupTags) {
                        if (t.getTagId().equals(tagChange.getTagId())) {
                            reloadList();
                            break;
                        }
                    }
                }
                break;
            case marge:
                reloadList();
                break;
        }
    }

    /**
     * Captures the current expand state before loading, so reopened rows stay open. The load runs
     * directly on the main thread, and from any other thread it is posted through the activity's
     * UI thread. Reloads never scroll to the top.
     */
    private void reloadList() {
        repeatItemStatus = dataProvider.getRepeatItemStatus();
        childItemStatus = dataProvider.getChildItemStatus();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadThings(false);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadThings(false);
                }
            });
        }
    }

    @Override
    public void onSyncStatusChanged(Sync.SyncStatus status) {
        // Only a successful sync reloads the list; every other sync status is ignored.
        switch (status) {
            case succeed:
                reloadList();
                break;
        }
    }

    /**
     * Clears any selection and hides the menu, then tells the listener the selection is gone.
     */
    private void clearAndNotify() {
        clearSelection();
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null)
            listener.onSelectionCleared();
    }

    /**
     * onSelectionCleared fires before many row actions. onSelectionAvailable(true) fires when a
     * long press takes the selection from none to one row, and false fires when the selection
     * drops to none.
     */
    public interface SelectionListener {
        void onSelectionCleared();

        void onSelectionAvailable(boolean status);
    }

    /**
     * True only when the list's vertical scroll offset is zero.
     */
    public boolean isAtTop() {
        return recyclerView.computeVerticalScrollOffset() == 0;
    }

    /**
     * Counts the row views currently attached to the RecyclerView, not the rows held by the
     * provider.
     */
    public int getChildCount() {
        return recyclerView.getChildCount();
    }

    /**
     * Returns "ok" on success, or the exception's message on failure. The message may be null, and
     * onPostExecute handles that case.
     */
    private class LoadThingsTask extends AsyncTask<String, Integer, String> {

        private boolean scrollAfterLoad = false;

        public LoadThingsTask(boolean scrollAfter) {
            this.scrollAfterLoad = scrollAfter;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the load. The loading text is drawn above the list
            // and the note.
            loadingText.setVisibility(View.VISIBLE);
            loadingText.bringToFront();
        }

        @Override
        protected String doInBackground(String... params) {
            // The provider is filled on a worker thread from the current parameters. The saved
            // expand state is applied only after the load. Any exception becomes the returned
            // message instead of reaching the thread.
            try {
                dataProvider.load(listParam, orderParam, status);
                dataProvider.setRepeatItemStatus(repeatItemStatus);
                dataProvider.setChildItemStatus(childItemStatus);
                return "ok";
            } catch (Exception ex) {
                return ex.getMessage();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            // The title is first set without a count, so an error still leaves the list name in
            // place. On success it is set again with the loaded count.
            if (setActivityTitle) {
                getActivity().setTitle(listParam.getLongName(getContext()));
            }
            loadingText.setVisibility(View.GONE);
            try {
                if ("ok".equals(result)) {
                    adapter.notifyDataSetChanged();
                    if (setActivityTitle) {
                        getActivity().setTitle(listParam.getLongName(getContext()) + " (" + dataProvider.getCount() + ")");
                    }
                    boolean hasData = (dataProvider.getCount() > 0);
                    recyclerView.setVisibility(hasData ? View.VISIBLE : View.GONE);
                    noteLayout.setVisibility(hasData ? View.GONE : View.VISIBLE);
                    if (!hasData) {
                        noteText.setText(R.string.notHasThing);
                    }
                    showBottomMenu(0);
                } else {
                    // On failure the selection is cleared and the note replaces the list. A null
                    // message shows the generic error. A message containing the English phrase
                    // about a missing tag has that phrase swapped for the localized text. Any
                    // other message is shown after the load-error prefix.
                    clearSelection();
                    recyclerView.setVisibility(View.GONE);
                    noteLayout.setVisibility(View.VISIBLE);
                    if (result == null) {
                        noteText.setText(getString(R.string.error));
                    } else if (result.contains("the tag not exist")) {
                        noteText.setText(result.replace("the tag not exist", getString(R.string.tagNotExist)));
                    } else
                        noteText.setText(getString(R.string.getThingsErr) + ":" + result);
                }

                // Scrolling to the top also happens after a failed load, whenever the task was
                // created with scrollAfter true.
                if (scrollAfterLoad)
                    scrollToTop();
            } catch (Exception ex) {
                // Any exception while updating views is only logged, so a failed refresh does not
                // crash the fragment.
                ex.printStackTrace();
            }
        }

        /**
         * Left empty, so a task cancelled in onDestroyView changes no views.
         */
        @Override
        protected void onCancelled() {
        }
    }
}
