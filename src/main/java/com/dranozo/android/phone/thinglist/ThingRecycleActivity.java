/*
 * Shows the things held in the recycle bin, newest modification first, and lets the user restore
 * them or delete them for good. Rows are selected by tapping, and selection drives the toolbar's
 * recover and delete actions; swiping a row left deletes it and swiping right restores it. The
 * activity and ThingRecycleListAdapter share one RecycleItemList, which initRecycler must create
 * before reloadThings can run. Batch operations run ThingSys calls on a new worker thread and then
 * post a code to the main-thread handler, which reloads the list and updates the views.
 */
package com.dranozo.android.phone.thinglist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.android.phone.speech.Speech;
import com.dranozo.android.phone.thing.DateFormatUtils;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.android.phone.utils.LoadingDialog;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.github.johnkil.print.PrintDrawable;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each batch action (recover, delete, clear) asks for confirmation, runs on its own thread, and
 * reports back only through the handler field. Swipe actions instead go through the adapter and
 * the list model.
 */
public class ThingRecycleActivity extends SwipeBackActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The inner adapter, without the swipe wrapper. The activity calls notifyDataSetChanged on it
     * after selection changes and reloads.
     */
    private RecyclerView.Adapter adapter;
    /**
     * The adapter the RecyclerView actually holds, produced by swipeManager around the inner
     * adapter. onDestroy releases it with WrapperAdapterUtils after the view drops it.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerViewTouchActionGuardManager touchGuardManager;
    /**
     * Set only by createListModel during initRecycler and passed to the adapter, so both always
     * see the same items and selection flags.
     */
    private RecycleItemList listModel;
    private TextView noteText;
    private LinearLayout noteLayout;
    /**
     * Created lazily by showProgress. While it is showing, onBackPressed treats a background job
     * as running.
     */
    private LoadingDialog loadingDialog;

    // 为true时，点击全选将选中所有条目
    boolean allSelected = true;

    /**
     * Receives result codes from worker threads: 1 after recovering or deleting the selection, 2
     * when clearing the bin succeeded, 3 when it failed. onBackPressed and onDestroy set this
     * field to null, and each worker copies it to a local first, so results that arrive after that
     * are dropped.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                case 2:
                case 3:
                    // recyclerView is nulled in onDestroy, so a message still queued when the
                    // activity is torn down is ignored here.
                    if (listModel == null || recyclerView == null) {
                        break;
                    }
                    // 比较费事的地方。
                    reloadThings();

                    // reload rebuilds every ListItem with selected false, so the select-all
                    // control is reset too. That leaves allSelected true, and the next tap selects
                    // all again.
                    hideProgress();
                    // 全选状态
                    updateSelectAllView(false);
                    // Only the clear codes show a toast: the clearAll text followed by succeed
                    // (code 2) or fail (code 3). On success the bin is empty, so the activity
                    // closes.
                    if (msg.what > 1) {
                        Toast.makeText(ThingRecycleActivity.this, getString(R.string.clearAll) + getString(msg.what == 2 ? R.string.succeed : R.string.fail), Toast.LENGTH_SHORT).show();
                        // 清空成功，关闭活动页面
                        if(msg.what == 2)
                        {
                            finish();
                        }
                    }
                    break;

            }
            super.handleMessage(msg);
        }

    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before any findViewById, and initRecycler must run
        // before reloadThings because it creates listModel and adapter, which reloadThings uses.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recycle_activity);

        // 设置只能右滑
        applySwipeMode(SwipeModel.OnlyLeftSwipe);

        noteText = (TextView) findViewById(R.id.txt_note);
        noteLayout = (LinearLayout) findViewById(R.id.ly_note);

        // Find the View that shows the Back menu.
        View backView = findViewById(R.id.pv_back);
        backView.setOnClickListener(this);

        // 全选
        findViewById(R.id.menu_selectAll).setOnClickListener(this);
        // 清空
        findViewById(R.id.menu_clear).setOnClickListener(this);

        // 恢复
        findViewById(R.id.menu_recovery).setOnClickListener(this);
        // 删除
        findViewById(R.id.menu_del).setOnClickListener(this);

        // Builds the list model, the adapter chain and the swipe and touch managers; the data
        // itself is loaded by the reloadThings call that follows.
        initRecycler();

        // Get the Things that will be shown and draw them.
        reloadThings();
    }

    /**
     * Back has three outcomes. If a job is running, the page is left at once. If any row is
     * selected, the selection is cleared and the page stays. Otherwise the default back behaviour
     * applies.
     */
    @Override
    public void onBackPressed() {
        // Dropping the handler makes the running worker skip its result message, because it reads
        // null from the field.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // 正在后台处理时，断开handler后退出页面
            handler = null;
            super.onBackPressed();
            return;
        }

        // 如果已经选中了条目，不退出页面，只取消选中
        if (listModel.countSelected() > 0) {
            // The selection is cleared in the model only, so the adapter must redraw every row to
            // reset the row backgrounds.
            listModel.deselectAll();
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Releases the resources when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        //设置此类中使用的“swipeManager”变量 = null
        if (swipeManager != null) {
            // Releases the swipe and touch managers first, then detaches the animator and adapter
            // from the view, and only then releases the wrapper chain.
            swipeManager.release();
            swipeManager = null;
        }
        //将“touchGuardManager”变量设置为该类中的空值
        if (touchGuardManager != null) {
            touchGuardManager.release();
            touchGuardManager = null;
        }
        //将“recyclerView”变量设置为此类中为空
        if (recyclerView != null) {
            // Detaching the animator and adapter here drops the view's links to them before
            // wrappedAdapter is released below.
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        //当“wrappedAdapter”变量不为空时，释放“wrappedAdapter”变量，并将该变量返回null
        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        //将“adapter”、“layoutManager”变量设置为该类中的空
        adapter = null;
        layoutManager = null;
        if (loadingDialog != null) {

            loadingDialog.dismiss();
        }
        loadingDialog = null;
        // Any worker still running sees null and posts nothing to a destroyed activity.
        handler = null;
        super.onDestroy();
    }

    /**
     * Initialize Recycler View.
     */
    private void initRecycler() {
        // 查找活动布局中的“RecyclerView”布局层。
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        //通过“LinearLayoutManager”对象初始化“LayoutManager”，定义方向的列表布局。
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        //初始化“touchGuardManager”变量为“RecyclerViewTouchActionGuardManager”对象，并设置两个布尔变量，该变量决定触摸操作动画时是否可用
        touchGuardManager = new RecyclerViewTouchActionGuardManager();
        // While an item animation runs, vertical scrolling is intercepted so the user cannot
        // scroll a list whose rows are still moving.
        touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchGuardManager.setEnabled(true);

        //初始化“swipeManager”变量，设置“RecyclerViewSwipeManager”对象，该对象管理滑动操作
        swipeManager = new RecyclerViewSwipeManager();

        //初始化“adapter.ThingRecycleListAdapter”对象，并定义为“adapter”变量
        ThingRecycleListAdapter myItemAdapter = new ThingRecycleListAdapter(createListModel(), ThingRecycleActivity.this);
        //设置条目事件监听
        myItemAdapter.setListener(new ThingRecycleListAdapter.ItemActionListener() {
            // Nothing to do here: the adapter toggles the row's selection and background itself
            // before calling this.
            @Override
            public void onItemClick(View view) {
            }

            // Swipe actions call this after their slide animation ends, so the count in the title
            // and the empty note follow each single delete or restore.
            @Override
            public void onDataChanged() {

                // 重新统计条数
                updateTitle();
            }
        });
        // Kept so the activity can call notifyDataSetChanged on the inner adapter.
        adapter = myItemAdapter;

        //该“adapter”变量指定为“wrappedAdapter”的适配器，并通过包装的方式，增加滑动事件处理
        wrappedAdapter = swipeManager.createWrappedAdapter(myItemAdapter);
        //创建一个“SwipeDismissItemAnimator”对象作为“itemAnimator”变量
        final GeneralItemAnimator animator = new SwipeDismissItemAnimator();

        //设置不显示条目变化时的动画效果
        animator.setSupportsChangeAnimations(false);
        //将“LayoutManager”设置为“RecyclerView”的布局管理器
        recyclerView.setLayoutManager(layoutManager);
        //“WrappedAdapter”用来设置为“RecyclerView”的适配器。
        recyclerView.setAdapter(wrappedAdapter);
        //通过“animator”变量来设置“RecyclerView”的滑动动画。
        recyclerView.setItemAnimator(animator);
        //为“RecyclerView”添加简单的分隔线
        recyclerView.addItemDecoration(
                new SimpleListDividerDecorator(ContextCompat.getDrawable(this, R.drawable.list_divider_h), true));

        //将触摸保护关联到“RecyclerView”。
        touchGuardManager.attachRecyclerView(recyclerView);
        //“recyclerView”上使用的滑动操作与“swipeManager”变量相关联。
        swipeManager.attachRecyclerView(recyclerView);
    }

    /**
     * The title is the recycle string followed by the item count in parentheses; with 3 items it
     * ends in " (3)". The method also switches between the list and the empty-bin note.
     */
    private void updateTitle() {
        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(getString(R.string.recycle) + " (" + listModel.size() + ")");

        // With zero items the RecyclerView is hidden and the note layout is shown in its place.
        boolean hasThings = (listModel.size() > 0);
        recyclerView.setVisibility(hasThings ? View.VISIBLE : View.GONE);
        noteLayout.setVisibility(hasThings ? View.GONE : View.VISIBLE);
        // 加载完成后，若无内容，提示
        if (!hasThings) {
            noteText.setText(R.string.notHasThing);
        }
    }

    /**
     * Initialize Activity Model.
     */
    private RecycleItemList createListModel() {
        // Stores the new model in the field and returns the same object, so the adapter
        // constructor and the activity share one instance.
        listModel = new RecycleItemList();
        return listModel;
    }

    /**
     * Get and Updating the Things on the ListModel.
     */
    private void reloadThings() {
        // Runs on the main thread, both from onCreate and from the handler after a worker
        // finishes, so the ThingSys query and the sort happen on the UI thread. Any exception
        // thrown while loading is shown in the note as the getThingsErr text, a colon and the
        // exception message.
        try {
            listModel.reload();
            // 数据更新
            adapter.notifyDataSetChanged();

            // Repeats the empty check so the view state also matches a successful load.
            boolean hasThings = (listModel.size() > 0);
            recyclerView.setVisibility(hasThings ? View.VISIBLE : View.GONE);
            noteLayout.setVisibility(hasThings ? View.GONE : View.VISIBLE);
            // 加载完成后，若无内容，提示
            if (!hasThings) {
                noteText.setText(R.string.notHasThing);
            }
        } catch (Exception e) {
            recyclerView.setVisibility(View.GONE);
            noteLayout.setVisibility(View.VISIBLE);
            noteText.setText(getString(R.string.getThingsErr) + ":" + e.getMessage());
        }

        // 设置标题栏
        updateTitle();
    }

    /**
     * Dispatches the back icon and the four toolbar items by view id; any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pv_back:
                finish();
                break;
            case R.id.menu_selectAll:
                // 全选
                toggleSelectAll();
                break;
            case R.id.menu_clear:
                // 清空
                clearRecycle();
                break;
            case R.id.menu_del:
                // 删除已选
                deleteSelected();
                break;
            case R.id.menu_recovery:
                // 恢复已选
                recoverSelected();
                break;
        }
    }

    private void recoverSelected() {
        // The selection is copied into a new list before the dialog opens, so the worker gets the
        // things that were selected at that moment. With nothing selected, only a toast is shown
        // and no dialog.
        final List<Thing> selected = listModel.getSelectedThings();
        if (selected.size() < 1) {
            Toast.makeText(ThingRecycleActivity.this, getString(R.string.noSelectedItem), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.confirmRecovery));
        dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the worker thread. Code 1 then makes the handler reload the bin
                        // without the restored things.
                        new ThingSys().restoreThings(selected);

                        // 调用handle
                        Handler h = handler;
                        // The field is read once into a local, so a null written by onBackPressed
                        // or onDestroy between the check and the send cannot cause a failure.
                        if (h != null) {
                            Message message = new Message();
                            message.what = 1;
                            h.sendMessage(message);
                        }
                    }
                }).start();
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Unlike recover and delete, clearing needs no selection: after confirmation it removes
     * everything in the bin.
     */
    private void clearRecycle() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.confirmClearRecycle));
        dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The ThingSys result alone decides code 2 or 3. The audio and attachment
                        // clean-up below runs whatever the result, and its outcome is not
                        // reported.
                        boolean ret = new ThingSys().clearRecycle();

                        // 删除废条目中录音文件
                        deleteAudioFiles(listModel.getThings());

                        // 删除附件
                        new AnnexUtil().deleteRecycleAnnexes(ThingRecycleActivity.this);

                        // 调用handle
                        Handler h = handler;
                        // Code 2 makes the handler reload, show the success toast and finish. Code
                        // 3 reloads and shows the failure toast.
                        if (h != null) {
                            Message message = new Message();
                            message.what = ret ? 2 : 3;
                            h.sendMessage(message);
                        }
                    }
                }).start();
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void deleteSelected() {
        // Same snapshot and empty-selection rule as recoverSelected.
        final List<Thing> selected = listModel.getSelectedThings();
        if (selected.size() < 1) {
            Toast.makeText(ThingRecycleActivity.this, getString(R.string.noSelectedItem), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.confirmDelRecycle));
        dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The records are deleted first, then their recordings, both on this
                        // worker thread before code 1 is posted.
                        new ThingSys().deleteThings(selected);

                        // 删除它们的录音文件
                        deleteAudioFiles(selected);

                        // Same null-safe hand-off to the handler as in recoverSelected.
                        Handler h = handler;
                        if (h != null) {
                            Message message = new Message();
                            message.what = 1;
                            h.sendMessage(message);
                        }
                    }
                }).start();
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 删除要删除条目的录音文件
     *
     * @param things 要删除的条目
     */
    private void deleteAudioFiles(List<Thing> things) {
        // Called from worker and Timer threads. Recurring things are skipped, so only things whose
        // recurrence type is NoRecur lose their recording file.
        for (Thing thing : things) {
            // 只有不重复的条目才需要删除语音
            if (thing.getRecurType() == Thing.ThingRecurType.NoRecur) {
                // The file is the speech directory path plus the thing id plus ".wav"; for id 42
                // it is the speech dir followed by "42.wav". A missing file is skipped, and the
                // delete result is not checked.
                File file = new File(Speech.getSpeechDir() + thing.getThingId() + ".wav");
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * allSelected holds what the next tap does. When it is true, every item is selected, and
     * updateSelectAllView(true) flips the flag to false, so the following tap deselects all.
     * Either way every row is redrawn to show its new background.
     */
    private void toggleSelectAll() {
        if (allSelected) {
            // 选中所有项
            listModel.selectAll();
            // 更新全选视图
            updateSelectAllView(true);
        } else {
            listModel.deselectAll();
            updateSelectAllView(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 更新全选视图
     *
     * @param select 是否选中
     */
    private void updateSelectAllView(boolean select) {
        // Colours the select-all icon and label with the finish colour when everything is
        // selected, and the normal tool colour otherwise. It then sets allSelected to the opposite
        // of select, so the next toggleSelectAll does the reverse.
        PrintView pvSelectAll = (PrintView) findViewById(R.id.pv_selectAll);
        TextView txtSelectAll = (TextView) findViewById(R.id.txt_selectAll);
        pvSelectAll.setIconColor(ContextCompat.getColor(ThingRecycleActivity.this, select ? R.color.finish : R.color.colorToolIco));
        txtSelectAll.setTextColor(ContextCompat.getColor(ThingRecycleActivity.this, select ? R.color.finish : R.color.colorToolIco));

        // 切换状态
        allSelected = !select;
    }

    /**
     * 显示进度条
     */
    private void showProgress() {
        // One dialog instance is created and reused for every later job.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(ThingRecycleActivity.this);
        }
        loadingDialog.show();
    }

    /**
     * 隐藏进度条
     */
    private void hideProgress() {
        // Safe to call before any dialog exists; it then does nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Model class of ListItem.
     */
    private class RecycleItemList {

        /**
         * Holds one ListItem per recycled thing, in the order produced by reload. Index positions
         * match adapter positions.
         */
        private List<ListItem> items;

        /**
         * Constructor
         */
        public RecycleItemList() {
            items = new ArrayList<ListItem>();
        }

        /**
         *reload the Things
         */
        public void reload() {

            //clear the items
            items.clear();

            //Get the things that will be shown
            ThingSys thingSys = new ThingSys();
            // Every reload queries ThingSys again. Items from the previous load were cleared just
            // before, so all selection flags start over.
            List<Thing> things = thingSys.getRecycleThings();
            // 排序
            ThingListOrderParam orderParam = new ThingListOrderParam();
            orderParam.setOrderField(ThingListOrderParam.OrderField.LastMod);
            orderParam.setOrderDir(ThingListOrderParam.OrderDir.Desc);
            // The loop below uses the list in the order it has after this call: LastMod
            // descending, the most recently modified thing first.
            DateFormatUtils.sortThings(orderParam, things);

            //Create the items of listModel with the things.
            int thingSize = things.size();
            // Each item's position is its index at load time, so the third thing gets 2. These
            // values become the adapter's stable ids. When a swipe removes an item, the others
            // keep their ids, so ids stay unique until the next reload.
            for (int i = 0; i < thingSize; i++) {
                long nextId = items.size();
                items.add(new ListItem(nextId, things.get(i)));
            }
        }

        /**
         * @return  Number of the items
         */
        public int size() {
            return items.size();
        }

        /**
         * @param index item's index
         * @return item
         */
        public ListItem getItem(int index) {
            // An explicit range check, so a bad adapter position fails with the offending index in
            // the message.
            if (index < 0 || index >= size()) {
                throw new IndexOutOfBoundsException("index = " + index);
            }
            return items.get(index);
        }

        /**
         * Remove the item on the listModel.
         *
         * @param index item's index
         */
        public void deleteItem(int index) {
            // The item leaves the in-memory list at once, so notifyItemRemoved can animate. The
            // ThingSys delete and the recording removal run 500 ms later on a Timer thread.
            // ArrayList.remove throws on a bad index, so the null check only skips a null entry.
            final ListItem item = items.remove(index);
            if (item != null) {
                // A new Timer is created per deletion, and its task cancels it when done, which
                // ends that Timer's thread after the single run.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // 删除条目及录音文件
                        List<Thing> things = new ArrayList<Thing>();
                        things.add(item.getThing());
                        new ThingSys().deleteThings(things);

                        // 删除录音
                        deleteAudioFiles(things);
                        // Without this cancel, each swipe would leave a Timer thread behind.
                        timer.cancel();
                    }
                }, 500);
            }
        }

        /**
         * get items's thing.
         */
        public List<Thing> getThings() {
            // Returns a new list of the things in display order, so callers such as clearRecycle
            // get a copy of the list, not the model's items.
            List<Thing> things = new ArrayList<Thing>();
            Thing thing;
            for (ListItem itm : items) {
                thing = itm.getThing();
                things.add(thing);
            }
            return things;
        }

        /**
         * RecoverItem.
         *
         * @param index item's index
         */
        public void recoverItem(int index) {
            // Uses the same immediate removal and delayed Timer scheme as deleteItem, but restores
            // the thing through ThingSys and keeps its recording.
            final ListItem item = items.remove(index);
            if (item != null) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // 恢复条目
                        List<Thing> things = new ArrayList<Thing>();
                        things.add(item.getThing());
                        new ThingSys().restoreThings(things);
                        timer.cancel();
                    }
                }, 500);
            }
        }

        /**
         * Stops counting once the count passes 1, so the result is only 0, 1 or 2: with three
         * selected items it returns 2. Callers can use it only as a check for whether anything is
         * selected.
         */
        public int countSelected() {
            int ret = 0;
            for (ListItem itm : items) {
                if (itm.isSelected()) {
                    ret++;
                }
                if (ret > 1) {
                    break;
                }
            }
            return ret;
        }

        /**
         * Collects the selected things in list order; with no selection the list is empty, not
         * null.
         */
        public List<Thing> getSelectedThings() {
            List<Thing> things = new ArrayList<Thing>();
            for (ListItem itm : items) {
                if (itm.isSelected()) {
                    things.add(itm.getThing());
                }
            }
            return things;
        }

        /**
         * Cancel all-selected
         */
        public void deselectAll() {
            // Only the flags change here; callers must notify the adapter to repaint the rows.
            for (ListItem itm : items) {
                itm.setSelected(false);
            }
        }

        /**
         * 完全选择
         */
        public void selectAll() {
            // Same as deselectAll: the caller redraws.
            for (ListItem itm : items) {
                itm.setSelected(true);
            }
        }

        /**
         * Model class of each Item on the listModel.
         */
        public class ListItem {
            /**
             * Always 0, so every row uses the single thing_list_item layout.
             */
            private final int viewType;
            /**
             * The index the item had when reload built it, returned as the adapter's stable id; it
             * is not updated when earlier items are removed.
             */
            private final long position;
            /**
             * Starts false for every new item; changed by a row tap, selectAll and deselectAll.
             */
            private boolean selected = false;
            /**
             * Each Item contains a Thing.
             */
            private Thing thing;

            ListItem(long position, Thing thing) {
                this.position = position;
                this.viewType = 0;
                this.thing = thing;
            }

            public int getViewType() {
                return viewType;
            }

            public long getPosition() {
                return position;
            }

            @Override
            public String toString() {
                // Falls back to the text "null" when the item holds no thing.
                return thing == null ? "null" : thing.getTitle();
            }

            public Thing getThing() {
                return thing;
            }

            public boolean isSelected() {
                return selected;
            }

            public void setSelected(boolean selected) {
                this.selected = selected;
            }
        }
    }

    /**
     * Static, so it holds no link to the activity other than the Context passed in and the
     * listener. It binds each ListItem to a thing_list_item row and, through SwipeableItemAdapter,
     * tells the swipe manager where a swipe may start, which background to show and what a
     * finished swipe does.
     */
    private static class ThingRecycleListAdapter extends RecyclerView.Adapter<ThingRecycleListAdapter.MyViewHolder>
            implements SwipeableItemAdapter<ThingRecycleListAdapter.MyViewHolder> {

        private RecycleItemList model;

        /**
         * One listener instance is shared by every row's container; it resolves the row through
         * notifyItemClicked.
         */
        private View.OnClickListener clickListener;

        /**
         * Set by the activity through setListener; every use checks it for null first.
         */
        private ItemActionListener listener;

        private Resources resources;
        /**
         * Priority icons, indexed by priority minus one: priority 1 uses entry 0.
         */
        private TypedArray levelIcons;
        /**
         * textColor, grayColor, timeOutColor and finishColor are read once here so binding a row
         * does no resource lookups.
         */
        private int textColor;
        private int grayColor;
        private int timeOutColor;
        private int finishColor;
        /**
         * The alarm, goal and remark spans are built once in the constructor and the same
         * instances are applied to every row's time text.
         */
        private ImageSpan alarmSpan;
        private ImageSpan goalSpan;
        private ImageSpan remarkSpan;

        // Item宽度
        private int itemWidth = 0;

        // 当前上下文
        private Context context;

        //创建 MyViewHolder类

        public class MyViewHolder extends AbstractSwipeableItemViewHolder {

            /**
             * The row's inner layout: it is the part that slides during a swipe, it takes the
             * click, and its background shows the selection.
             */
            public LinearLayout container;
            public TextView titleView;
            public TextView levelView;
            public TextView tagsView;
            public TextView timeView;

            public MyViewHolder(View v) {
                super(v);
                // item container
                container = (LinearLayout) v.findViewById(R.id.ly_thing);
                // thing title
                titleView = (TextView) v.findViewById(R.id.txtTitle);
                // thing Level
                levelView = (TextView) v.findViewById(R.id.txtLevel);
                // thing tags
                tagsView = (TextView) v.findViewById(R.id.txtTags);
                // thing time
                timeView = (TextView) v.findViewById(R.id.txtTime);
            }

            /**
             * Only this container slides, so the backgrounds set on itemView in
             * onSetSwipeBackground show behind it during a swipe.
             */
            @Override
            public View getSwipeableContainerView() {
                return container;
            }
        }

        //构造适配对象
        public ThingRecycleListAdapter(RecycleItemList _model, Context context) {
            // Row clicks go through notifyItemClicked so the selection state lives in the model,
            // not in the views.
            model = _model;
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyItemClicked(v);
                }
            };
            // Works with getItemId, which returns each ListItem's load-time position, so ids do
            // not shift when a row is swiped away.
            setHasStableIds(true);

            // itemWidth, computed below, is the screen width in pixels minus 16 dp converted with
            // DensityUtils.dp2px. onBindViewHolder compares text widths against it.
            resources = context.getResources();

            // 当前上下文
            this.context = context;

            // 优先级图标
            levelIcons = resources.obtainTypedArray(R.array.level_arr);

            // 一般文字颜色
            textColor = ContextCompat.getColor(context, R.color.textColor);

            // 灰色
            grayColor = ContextCompat.getColor(context, R.color.textColorGary);

            // 超时颜色
            timeOutColor = ContextCompat.getColor(context, R.color.timeOut);

            // 完成颜色
            finishColor = ContextCompat.getColor(context, R.color.finish);

            // 期望宽度，屏幕宽度 - 左右padding边界
            itemWidth = resources.getDisplayMetrics().widthPixels - DensityUtils.dp2px(context, 16.0F);

            // 创建Span
            int iconColor = ContextCompat.getColor(context, R.color.flagColor);
            // 闹钟标志
            Drawable iconDrawable = new PrintDrawable.Builder(context).iconTextRes(R.string.ico_setAlarm).iconSizeDp(15).iconColor(iconColor).build();
            // An ImageSpan built from a Drawable draws it at the drawable's bounds, so each icon
            // gets explicit bounds before its span is created.
            iconDrawable.setBounds(0, -5, 40, 25);
            alarmSpan = new ImageSpan(iconDrawable, ImageSpan.ALIGN_BASELINE);

            // 目标标志
            iconDrawable = new PrintDrawable.Builder(context).iconTextRes(R.string.ico_goal).iconSizeDp(14).iconColor(iconColor).build();
            // The goal and remark icons share the same bounds, which differ from the alarm icon's
            // only in the top value.
            iconDrawable.setBounds(0, 0, 40, 25);
            goalSpan = new ImageSpan(iconDrawable, ImageSpan.ALIGN_BASELINE);

            // 备注标志
            iconDrawable = new PrintDrawable.Builder(context).iconTextRes(R.string.ico_remark).iconSizeDp(12).iconColor(iconColor).build();
            iconDrawable.setBounds(0, 0, 40, 25);
            remarkSpan = new ImageSpan(iconDrawable, ImageSpan.ALIGN_BASELINE);
        }

        /**
         * A stable id taken from the model, not the current position.
         */
        @Override
        public long getItemId(int position) {
            return model.getItem(position).getPosition();
        }

        /**
         * Always 0, because ListItem fixes viewType at 0.
         */
        @Override
        public int getItemViewType(int position) {
            return model.getItem(position).getViewType();
        }

        /**
         * Reads the model directly, so a removal from the model is reflected as soon as it
         * happens.
         */
        @Override
        public int getItemCount() {
            return model.size();
        }

        /**
         * Swipes that start within 30 dp of the row's left edge are refused; everywhere else both
         * horizontal directions are allowed. If dp2px turns 30 dp into 90 px, a touch at x = 60
         * cannot swipe while one at x = 120 can.
         */
        @Override
        public int onGetSwipeReactionType(MyViewHolder holder, int position, int x, int y) {
            // 左侧30dp以内不响应滑动
            if (x < DensityUtils.dp2px(context, 30.0F)) {
                return RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;
            } else {
                return RecyclerViewSwipeManager.REACTION_CAN_SWIPE_BOTH_H;
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated without attaching it to the parent, which is the form a
            // RecyclerView needs for its view holders.
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View v = inflater.inflate(R.layout.thing_list_item, parent, false);
            // 隐藏拖动按钮
            v.findViewById(R.id.pv_drag).setVisibility(View.GONE);
            // The drag handle in the shared row layout is hidden above, because this list supports
            // swiping only.
            return new MyViewHolder(v);
        }

        /**
         * Binds title, tags, time text, priority icon and the selection background, and resets the
         * swipe offset. Each of these is set on every bind because holders are reused across rows.
         */
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final RecycleItemList.ListItem item = model.getItem(position);

            // set click listener
            holder.container.setOnClickListener(this.clickListener);

            Thing entryItem = item.getThing();

            // title
            bindTitle(holder.titleView, entryItem);

            // The tags text is stripped of its first and last characters by getTagsText.
            String tags = getTagsText(entryItem);

            // The time text with its coloured end or finish part and the flag icons appended.
            SpannableStringBuilder timeText = buildDateText(entryItem);

            holder.tagsView.setText(tags);
            holder.timeView.setText(timeText);

            // 标签与时间的总宽度超出时，标签放到时间下方
            int needWidth = (int) (holder.tagsView.getPaint().measureText(tags) + holder.timeView.getPaint().measureText(timeText.toString()));
            // The tags are measured together with the time text. If both fit on one line beside
            // each other, the tags go under the title; otherwise they go under the time.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // For example, with itemWidth 1000, tags measuring 400 and time measuring 600, the
            // total plus the 5 px margin is 1005, which exceeds 1000, so the tags move below the
            // time line.
            if (needWidth + 5 > itemWidth) {
                lp.addRule(RelativeLayout.BELOW, R.id.txtTime);
            } else {
                lp.addRule(RelativeLayout.BELOW, R.id.txtTitle);
            }
            // A fresh LayoutParams is built on every bind, so a rule from the row's previous item
            // cannot linger.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.tagsView.setLayoutParams(lp);

            // level icon
            holder.levelView.setBackground(levelIcons.getDrawable(entryItem.getPriority() - 1));

            // item container background
            final int bgResId = model.getItem(position).isSelected() ? R.color.bg_item_dragging_active_state : R.color.bg_item_normal_state;
            // Selected rows use the active-state colour and others the normal colour. This must be
            // set on every bind because the container may have been coloured for another item.
            holder.container.setBackgroundResource(bgResId);

            // state that should be reset, because view holders are recycled
            holder.setSwipeItemHorizontalSlideAmount(0);
        }

        /**
         * 获取Thing的Tags标签文字
         *
         * @param entryItem the thing
         * @return tags str
         */
        private String getTagsText(Thing entryItem) {
            // 去掉首尾字符，只保留中间内容
            String tags = entryItem.getTags();
            // Drops the first and last characters; a 5-character string keeps characters 1 to 3.
            // Strings of 2 characters or fewer give an empty string.
            String center;
            if (tags.length() > 2) {
                center = tags.substring(1, tags.length() - 1);
            } else {
                center = "";
            }
            return center;
        }

        /**
         * Title 设置
         *
         * @param titleView 标题控件
         * @param entryItem the thing
         */
        private void bindTitle(TextView titleView, Thing entryItem) {
            // Colour and strike-through are decided by whether the thing's status is Finish.
            titleView.setText(entryItem.getTitle());
            // 已完成任务做灰色、删除线处理
            if (entryItem.getStatus() == Thing.ThingStatus.Finish) {
                titleView.setTextColor(grayColor);
                // setFlags replaces every paint flag; the other branch removes only the
                // strike-through flag. Both branches are needed because recycled views keep the previous
                // item's flags.
                titleView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else {
                titleView.setTextColor(textColor);
                titleView.getPaint().setFlags(titleView.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        /**
         * 创建显示时间(Span)
         *
         * @param entryItem the thing
         * @return 被加工的时间文本
         */
        private SpannableStringBuilder buildDateText(Thing entryItem) {
            // The formatted start may be empty; hasStart then suppresses the "~" separator.
            String dateTime = DateFormatUtils.format(resources, entryItem.getDtStart());
            SpannableStringBuilder dtStrBuilder = new SpannableStringBuilder(dateTime);
            // originLen marks where the appended end or finish text begins, so its colour span can
            // skip the start text.
            boolean hasStart = !dateTime.isEmpty();
            // 原来的长度
            int originLen = dtStrBuilder.length();

            // A finish date takes priority over an end date; only one of the two is shown.
            if (entryItem.getDtFinish() != null) {
                // 完成时间
                String dtFinish = DateFormatUtils.format(resources, entryItem.getDtFinish());
                // With a 10-character start and a 10-character finish, the text becomes 21
                // characters long and the span covers 11 to 21, leaving the "~" at 10 uncoloured.
                // With no start, the span covers the whole finish text from 0.
                if (hasStart) {
                    dtStrBuilder.append("~");
                }
                // A finish time shows in the time-out colour when isOutTime is true and in the
                // finish colour otherwise.
                dtStrBuilder.append(dtFinish);
                // 完成时间颜色特殊处理
                dtStrBuilder.setSpan(new ForegroundColorSpan(entryItem.isOutTime() ? timeOutColor : finishColor), originLen + (hasStart ? 1 : 0), dtStrBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (entryItem.getDtEnd() != null) {
                // 结束时间
                String dtEnd = DateFormatUtils.format(resources, entryItem.getDtEnd());
                // The same layout as for the finish date, but a non-late end date shows gray
                // instead of the finish colour.
                if (hasStart) {
                    dtStrBuilder.append("~");
                }
                dtStrBuilder.append(dtEnd);
                // 结束时间颜色特殊处理
                dtStrBuilder.setSpan(new ForegroundColorSpan(entryItem.isOutTime() ? timeOutColor : grayColor), originLen + (hasStart ? 1 : 0), dtStrBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            // 闹钟标志
            if (entryItem.hasAlarm()) {
                // Two spaces are appended and the icon spans only the second, so the first stays
                // as a gap. If the length is 21, it grows to 23 and the span covers 22 to 23.
                int alarmStart = dtStrBuilder.length();
                dtStrBuilder.append("  ");
                dtStrBuilder.setSpan(alarmSpan, alarmStart + 1, dtStrBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // 目标标志
            if (entryItem.isOutline()) {
                // The goal icon, shown when isOutline is true, uses the same two-space layout.
                int alarmStart = dtStrBuilder.length();
                dtStrBuilder.append("  ");
                dtStrBuilder.setSpan(goalSpan, alarmStart + 1, dtStrBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // 备注标志
            if (entryItem.hasRemark()) {
                // The remark icon follows, so the icon order is alarm, goal, remark.
                int afterLen = dtStrBuilder.length();
                dtStrBuilder.append("  ");
                dtStrBuilder.setSpan(remarkSpan, afterLen + 1, dtStrBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // A builder, not a String, so the colour and image spans reach the TextView.
            return dtStrBuilder;
        }

        @Override
        public void onSetSwipeBackground(MyViewHolder holder, int position, int type) {
            // Other types keep the value 0, which removes the item's background.
            int bgRes = 0;
            // The neutral background is a colour, while the left (delete) and right (recovery)
            // swipe backgrounds are drawables.
            switch (type) {
                case RecyclerViewSwipeManager.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                    bgRes = R.color.bg_swipe_item_neutral;
                    break;
                // 左滑：删除
                case RecyclerViewSwipeManager.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                    bgRes = R.drawable.bg_swipe_item_delete;
                    break;
                // 右滑：恢复
                case RecyclerViewSwipeManager.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                    bgRes = R.drawable.bg_swipe_item_recovery;
                    break;
            }

            // Set on itemView, behind the sliding container.
            holder.itemView.setBackgroundResource(bgRes);
        }

        /**
         * Every swipe first clears all selections, so a row swiped out cannot still be counted as
         * selected. A left swipe deletes the row and a right swipe restores it.
         */
        @Override
        public SwipeResultAction onSwipeItem(MyViewHolder holder, int position, int result) {
            // 在所有情况下，全选都应该被取消
            model.deselectAll();
            // Any other result returns null, so no action runs and the row is not removed.
            SwipeResultAction action = null;
            switch (result) {
                //删除
                case RecyclerViewSwipeManager.RESULT_SWIPED_LEFT:
                    action = new DeleteSwipeAction(this, position);
                    break;

                //恢复
                case RecyclerViewSwipeManager.RESULT_SWIPED_RIGHT:
                    action = new RecoverSwipeAction(this, position);
                    break;
                default:
                    action = null;
                    break;
            }
            return action;
        }

        private void notifyItemClicked(View view) {
            // 获取出来的是ItemView
            view = RecyclerViewAdapterUtils.getParentViewHolderItemView(view);
            // The clicked view is first resolved to the row's itemView so the holder can be found
            // from any child.
            MyViewHolder holder = (MyViewHolder) RecyclerViewAdapterUtils.getViewHolder(view);
            // getAdapterPosition gives the row's current position, which can differ from the one
            // it was bound at after other rows were removed.
            RecycleItemList.ListItem item = model.getItem(holder.getAdapterPosition());
            // The new background is chosen from the old state before the flag flips: a row that
            // was selected turns normal, and an unselected row turns active.
            holder.getSwipeableContainerView().setBackgroundResource(item.isSelected() ? R.color.bg_item_normal_state : R.color.bg_item_dragging_active_state);

            // 选中取反
            item.setSelected(!item.isSelected());

            // The activity's onItemClick does nothing; the toggle above is the whole effect of a
            // tap.
            if (listener != null) {
                listener.onItemClick(view);
            }
        }

        /**
         * Removes the swiped row and schedules its permanent deletion through the model. The swipe
         * manager runs the callbacks in order: perform, slide end, clean-up.
         */
        private class DeleteSwipeAction extends SwipeResultActionRemoveItem {
            private ThingRecycleListAdapter adapter;
            private final int position;

            DeleteSwipeAction(ThingRecycleListAdapter adapter, int position) {
                this.adapter = adapter;
                this.position = position;
            }

            @Override
            protected void onPerformAction() {
                super.onPerformAction();

                // The model shrinks before notifyItemRemoved, so getItemCount already matches when
                // the RecyclerView updates. The database delete runs later on the model's Timer.
                adapter.model.deleteItem(position);
                adapter.notifyItemRemoved(position);
            }

            @Override
            protected void onSlideAnimationEnd() {
                // The activity's listener updates the title count and the empty note once the
                // slide has finished.
                super.onSlideAnimationEnd();
                if (adapter.listener != null) {
                    adapter.listener.onDataChanged();
                }
            }

            @Override
            protected void onCleanUp() {
                // Drops the adapter reference once the swipe manager has finished with this
                // action.
                super.onCleanUp();
                adapter = null;
            }
        }

        /**
         * Same flow as DeleteSwipeAction, but the model restores the thing instead of deleting it.
         */
        private class RecoverSwipeAction extends SwipeResultActionRemoveItem {
            private ThingRecycleListAdapter adapter;
            private final int position;

            RecoverSwipeAction(ThingRecycleListAdapter adapter, int position) {
                this.adapter = adapter;
                this.position = position;
            }

            @Override
            protected void onPerformAction() {
                super.onPerformAction();

                // recoverItem removes the row now and restores the thing through ThingSys 500 ms
                // later.
                adapter.model.recoverItem(position);
                adapter.notifyItemRemoved(position);
            }

            /**
             * Refreshes the title and empty note after the restored row has slid out.
             */
            @Override
            protected void onSlideAnimationEnd() {
                super.onSlideAnimationEnd();

                if (adapter.listener != null) {
                    adapter.listener.onDataChanged();
                }
            }

            /**
             * As in DeleteSwipeAction, the reference is cleared when the action is finished.
             */
            @Override
            protected void onCleanUp() {
                super.onCleanUp();

                // clear the references
                adapter = null;
            }
        }

        /**
         * Swipe actions and row clicks check the listener for null, so leaving it unset is
         * allowed.
         */
        public void setListener(ItemActionListener listener) {
            this.listener = listener;
        }

        /**
         * onDataChanged fires after a swipe removes a row; onItemClick fires after a tap has
         * toggled a row's selection.
         */
        public interface ItemActionListener {
            void onDataChanged();

            void onItemClick(View view);
        }
    }

}
