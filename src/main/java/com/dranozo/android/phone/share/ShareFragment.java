/*
 * A full-screen dialog that previews a list of things and shares it either as text or as a PNG
 * image built from the screen. Its arguments are written to a Bundle by newInstance and read back
 * in onCreate. The view is then built, the recycler view is set up and the list is loaded into a
 * data source that the adapter also reads. The option check boxes store their state in
 * ConfigCenter, and for time and tag they reload the list. Each share action closes the dialog, so
 * sharing again means opening it again.
 */
package com.dranozo.android.phone.share;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.thinglist.ThingListOrderParam;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.utils.FileUtil;
import com.dranozo.entity.Thing;
import com.dranozo.utils.DateTime;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ShareFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Holds the argument title until onCreateView, which prefixes it for plain thing lists. That
     * prefixed text is also used as the share title.
     */
    private String title = "";
    private ThingListParam listParam;
    private ThingListOrderParam orderParam;
    private Thing.ThingStatus status;
    private View rootView;
    private TextView noteText;
    private LinearLayout noteLayout;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The unwrapped ShareListAdapter; it is cast back to that type in shareImage. Notifications on
     * it reach the RecyclerView through wrappedAdapter.
     */
    private RecyclerView.Adapter adapter;
    /**
     * The outermost adapter set on the RecyclerView: the swipe wrapper around the expandable
     * wrapper around adapter.
     */
    private RecyclerView.Adapter wrappedAdapter;

    private RecyclerViewExpandableItemManager expandableManager;
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerViewTouchActionGuardManager touchGuardManager;

    /**
     * Created in initRecyclerView and shared with the adapter, so the groups loaded by refreshList
     * are the ones the adapter binds and the counts come from.
     */
    private ThingDataSource dataSource;


    /**
     * @param title     标题
     * @param listParam 需要显示的项
     * @param order     事项排序参数
     * @param status    事项状态
     */
    public static ShareFragment newInstance(String title, ThingListParam listParam, ThingListOrderParam order, Thing.ThingStatus status) {
        // listParam and order are stored as strings and status as its int value. onCreate rebuilds
        // them with the string constructors and ThingStatus.valueOf, so the toString form must
        // parse back through those constructors.
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("listParam", listParam.toString());
        args.putString("order", order.toString());
        args.putInt("status", status.value());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title");
            listParam = new ThingListParam(getArguments().getString("listParam"));
            orderParam = new ThingListOrderParam(getArguments().getString("order"));
            status = Thing.ThingStatus.valueOf(getArguments().getInt("status"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only plain thing lists get the outline label as a prefix, giving "outline label:title".
        // Other list types keep the argument title unchanged.
        if (listParam.getType() == ThingListParam.ThingListType.Thing)
            title = getString(R.string.outline) + ":" + title;
        rootView = inflater.inflate(R.layout.share_fragment, container, false);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        TextView tvFrom = (TextView) rootView.findViewById(R.id.tv_from);
        // The footer shows today's date followed by the share-from text; this footer is part of
        // the shared image.
        tvFrom.setText(DateTime.toDateString(Calendar.getInstance()) + " " + getString(R.string.shareFrom));
        noteText = (TextView) rootView.findViewById(R.id.txt_note);
        noteText.setText(R.string.notHasThing);
        noteLayout = (LinearLayout) rootView.findViewById(R.id.ly_note);
        // All six views share the single onClick handler, which tells them apart by view id.
        rootView.findViewById(R.id.pv_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_text).setOnClickListener(this);
        rootView.findViewById(R.id.btn_img).setOnClickListener(this);
        rootView.findViewById(R.id.chk_time).setOnClickListener(this);
        rootView.findViewById(R.id.chk_statu).setOnClickListener(this);
        rootView.findViewById(R.id.chk_tag).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: initRecyclerView creates dataSource and adapter, which refreshList
        // uses. expandAll runs after the load so that every loaded group starts expanded.
        initRecyclerView(savedInstanceState);
        refreshList();
        expandableManager.expandAll();
        ConfigCenter appSettings = new ConfigCenter();
        ((CheckBox) rootView.findViewById(R.id.chk_time)).setChecked(appSettings.isShareShowTime());
        ((CheckBox) rootView.findViewById(R.id.chk_statu)).setChecked(appSettings.isShareShowStatus());
        ((CheckBox) rootView.findViewById(R.id.chk_tag)).setChecked(appSettings.isShareShowTag());
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is shown embedded rather than as a dialog, so
        // the window is only styled when there is one.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDestroyView() {
        // The managers are released before the adapter is detached, and the wrapper chain is
        // released last. recyclerView is set to null here, which is what the delayed image task
        // checks to give up after the view is gone.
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
        super.onDestroyView();
    }

    private void initRecyclerView(@Nullable Bundle savedInstanceState) {
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        // A null saved state is passed, so groups are never restored from savedInstanceState and
        // onViewCreated expands all of them instead.
        expandableManager = new RecyclerViewExpandableItemManager(null);
        touchGuardManager = new RecyclerViewTouchActionGuardManager();
        touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchGuardManager.setEnabled(true);
        swipeManager = new RecyclerViewSwipeManager();
        dataSource = new ThingDataSource(getContext());
        final ShareListAdapter myItemAdapter = new ShareListAdapter(expandableManager, dataSource, getContext());
        adapter = myItemAdapter;
        myItemAdapter.setChangeListener(new ShareListAdapter.OnDataChangedListener() {
            @Override
            public void onDataChanged() {
                updateCount();
            }
        });
        // The expandable wrapper must be created first and then wrapped by the swipe manager.
        // wrappedAdapter is reassigned, so it ends up holding the outermost wrapper.
        wrappedAdapter = expandableManager.createWrappedAdapter(myItemAdapter);
        wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter);
        final GeneralItemAnimator animator = new SwipeDismissItemAnimator();

        // Change animations are turned off, so notifyDataSetChanged rebinds rows without
        // cross-fading them.
        animator.setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(animator);
        recyclerView.setHasFixedSize(false);

        // The touch guard is attached first, then swipe and then expandable, following the order
        // the recycler view library expects.
        touchGuardManager.attachRecyclerView(recyclerView);
        swipeManager.attachRecyclerView(recyclerView);
        swipeManager.setMoveToOutsideWindowAnimationDuration(800);
        swipeManager.setSwipeThresholdDistance(170);
        expandableManager.attachRecyclerView(recyclerView);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pv_back:
                dismiss();
                break;
            case R.id.chk_time:
                // The indexes map to options as 0 = time, 1 = tag and 2 = status; saveOption reads
                // the clicked check box's new state.
                saveOption(0);
                break;
            case R.id.chk_tag:
                saveOption(1);
                break;
            case R.id.chk_statu:
                saveOption(2);
                break;
            case R.id.btn_text:
                shareText();
                break;
            case R.id.btn_img:
                shareImage();
                break;
        }
    }

    private void refreshList() {
        try {
            //获取事项组,重新刷新显示
            dataSource.load(listParam, orderParam, status);
            adapter.notifyDataSetChanged();
            //判断有无事项
            boolean hasThing = true;
            // The list counts as empty when there are no groups at all. It is also empty when a
            // non-TagGroup list has exactly one group with no children. For example, a plain thing
            // list with one empty group shows the note and disables both share buttons, while a
            // TagGroup list with one empty group still shows the list.
            if (dataSource.getGroupCount() == 0
                    || (listParam.getType() != ThingListParam.ThingListType.TagGroup && dataSource.getGroupCount() == 1 && dataSource.getChildCount(0) < 1))
                hasThing = false;
            //根据事项数显示隐藏相关空间
            noteLayout.setVisibility(hasThing ? View.GONE : View.VISIBLE);
            recyclerView.setVisibility(hasThing ? View.VISIBLE : View.GONE);
            if (!hasThing) noteText.setText(R.string.notHasThing);
            rootView.findViewById(R.id.btn_img).setEnabled(hasThing);
            rootView.findViewById(R.id.btn_text).setEnabled(hasThing);
            updateCount();
        } catch (Exception err) {
            noteLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            String errStr = err.getMessage();
            // A null message shows the generic error. A message containing the tag-missing phrase
            // has only that phrase replaced with localized text, and the rest is kept. Any other
            // message is shown after the load-failure prefix.
            if (errStr == null) noteText.setText(getString(R.string.error));
            else if (errStr.contains("the tag not exist"))
                noteText.setText(err.getMessage().replace("the tag not exist", getString(R.string.tagNotExist)));
            else
                noteText.setText(getString(R.string.getThingsErr) + ":" + errStr);
        }
    }

    //刷新事项个数统计
    private void updateCount() {
        // count[0] is the to-do count and count[1] the finished count, and the total is their sum.
        // For example, 3 and 2 display as all 5, to-do 3, finish 2. The adapter's change listener
        // also calls this, so the counts follow edits made in the list.
        int[] count = dataSource.getCounts();
        String t = getString(R.string.all) + " " + (count[0] + count[1])
                + "  " + getString(R.string.todo) + " " + count[0]
                + "  " + getString(R.string.finish) + " " + count[1];
        ((TextView) rootView.findViewById(R.id.tv_count)).setText(t);
    }

    //分享图片
    private void shareImage() {
        // Disabling the button blocks repeat taps during the delay. Hiding the rows' repeat and
        // sub-thing buttons and the back button and showing the bottom line shapes the image.
        rootView.findViewById(R.id.btn_img).setEnabled(false);
        Toast.makeText(getContext(), getString(R.string.buildImg), Toast.LENGTH_SHORT).show();
        ((ShareListAdapter) adapter).setDetailsVisible(false);
        adapter.notifyDataSetChanged();   //刷新列表更新选择图标
        rootView.findViewById(R.id.pv_back).setVisibility(View.GONE);
        rootView.findViewById(R.id.view_bot_line).setVisibility(View.VISIBLE);
        // The file name is a timestamp to the second in the share directory, so two image shares
        // in the same second write to the same file.
        final String path = FileUtil.getShareDir(getContext())
                + "/" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".png";
        //延时一点,让列表先刷新
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Returns if onDestroyView has already run during the delay, because the views can
                // no longer be captured.
                if (recyclerView == null) return;
                ShareHelper shareHelper = new ShareHelper();
                Bitmap listBitmap = shareHelper.recyclerViewToBitmap(recyclerView);
                //图片合成
                Bitmap bitmap = shareHelper.mergeBitmaps(
                        shareHelper.layoutToBitmap((LinearLayout) rootView.findViewById(R.id.ly_title)),
                        listBitmap,
                        shareHelper.layoutToBitmap((LinearLayout) rootView.findViewById(R.id.ly_bot)),
                        getContext());

                //合成的图片保存到文件中
                try {
                    FileOutputStream fos = new FileOutputStream(path);
                    try {
                        // PNG is lossless, so the quality value of 100 has no effect. The finally
                        // block closes the stream even when compress or flush throws.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    shareHelper.shareImage(getContext(), title, path);
                } catch (Exception err) {
                    err.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
                    // The button is enabled again on failure, but the dismiss below still closes
                    // the dialog.
                    rootView.findViewById(R.id.btn_img).setEnabled(true);
                }
                dismiss();    //点分享后关闭窗口,再选分享需重新打开
            }
        }, 300);
    }

    //分享文本
    private void shareText() {
        rootView.findViewById(R.id.btn_text).setEnabled(false);
        // The text comes from the loaded things in dataSource, not from the views, so hidden row
        // details do not change it. The button is disabled first to block a second tap before
        // dismiss runs.
        if (!new ShareHelper().shareText(getContext(), dataSource.getThings(), title)) {
            Toast.makeText(getContext(), getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
        }
        dismiss();      //点分享后关闭窗口,再选分享需重新打开
    }

    private void saveOption(int index) {
        ConfigCenter appSettings = new ConfigCenter();
        switch (index) {
            // Time and tag change what the rows show, so these cases reload the list. The status
            // case only stores the setting.
            case 0:
                appSettings.setShareShowTime(((CheckBox) rootView.findViewById(R.id.chk_time)).isChecked());
                refreshList();
                break;
            case 1:
                appSettings.setShareShowTag(((CheckBox) rootView.findViewById(R.id.chk_tag)).isChecked());
                refreshList();
                break;
            case 2:
                appSettings.setShareShowStatus(((CheckBox) rootView.findViewById(R.id.chk_statu)).isChecked());
                break;
        }
    }
}
