/*
 * Screen that shows one thing list, described by a ThingListParam serialized in the "listParam"
 * extra, inside a ThingListFragment. The activity holds three pieces of state: the list
 * parameters, the sort order and the displayed status. Each change to them is pushed to the
 * fragment and written back through listParam's save methods. The order is picked from the options
 * menu and a popup, the status by cycling a bottom button, and the add buttons open the add-thing
 * sheet. Back and Up first clear any selection in the fragment before leaving.
 */
package com.dranozo.android.phone.thinglist;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.android.phone.share.ShareHelper;
import com.dranozo.android.phone.thing.DateFormatUtils;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Thing;
import com.github.johnkil.print.PrintView;

public class ThingListOneActivity extends SwipeBackActivity implements View.OnClickListener, ThingListFragment.ThingListCallback {

    /**
     * Also serves as the anchor for the order popup.
     */
    private View toolbarView;
    private PopupWindow orderPopup;
    /**
     * Replaced in onCreate by the status stored in listParam, then changed by cycleStatus.
     */
    private Thing.ThingStatus disStatus = Thing.ThingStatus.Todo;
    private ThingListParam listParam;
    private ThingListOrderParam orderParam;
    /**
     * Created on first use by refreshListFragment, which onCreate reaches through applyStatus.
     */
    private ThingListFragment listFragment = null;

    private PrintView todoIcon;
    private TextView todoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thing_list_one_for_group_activity);
        toolbarView = findViewById(R.id.toolbar);
        Toolbar toolbar = (Toolbar) toolbarView;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        applySwipeMode(SwipeModel.OnlyLeftSwipe);

        Bundle bundle = getIntent().getExtras();
        // Requires the launching intent to carry a "listParam" string extra; the order and the
        // status are both read from it.
        listParam = new ThingListParam(bundle.getString("listParam"));
        orderParam = listParam.getListOrderParam();
        disStatus = listParam.getListDisStatus();

        // On recreation the string written by onSaveInstanceState takes precedence over the
        // intent's extra.
        if (savedInstanceState != null) {
            listParam = new ThingListParam(savedInstanceState.getString("listParam"));
            orderParam = listParam.getListOrderParam();
            disStatus = listParam.getListDisStatus();
        }

        setTitle(listParam.getName(this));

        findViewById(R.id.bottom_todo).setOnClickListener(this);
        findViewById(R.id.main_bottom_menu_speech).setOnClickListener(this);
        findViewById(R.id.main_bottom_menu_add).setOnClickListener(this);
        todoIcon = (PrintView) findViewById(R.id.pv_todo);
        todoText = (TextView) findViewById(R.id.tv_todo);

        // Besides setting the button label, this first call creates the list fragment.
        applyStatus(disStatus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("listParam",listParam.toString());
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode; only a press with nothing selected closes the screen.
        if (!closeSelectionMode()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when the fragment reported a selection and it was cleared, so callers can
     * swallow the back or home action.
     */
    private boolean closeSelectionMode() {
        if (listFragment != null && listFragment.clearSelectionIfAny()) {
            listFragment.clearSelection();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_one_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //设置排序内容
        int id = R.string.order_level;
        // Level is the fallback label, used for OrderField.Level and for any field not listed
        // below.
        switch (orderParam.getOrderField())
        {
            case Title:
                id = R.string.order_title;
                break;
            case StartTime:
                id = R.string.order_startTime;
                break;
            case EndTime:
                id = R.string.order_endTime;
                break;
            case CompleteTime:
                id = R.string.order_finishTime;
                break;
            case CreateTime:
                id = R.string.order_createTime;
                break;
            case LastMod:
                id = R.string.order_modTime;
                break;
            case Custom:
                id = R.string.order_custom;
                break;
        }

        boolean inOutlineMode = listParam.isOutline();
        boolean inGroupMode = listParam.isGroupDir();

        // Group directories always show custom order, and the order entry is disabled there.
        if (inGroupMode) {
            menu.findItem(R.id.list_menu_order).setTitle(getString(R.string.order_custom));
        }else {
            menu.findItem(R.id.list_menu_order).setTitle(getString(id));
        }
        menu.findItem(R.id.list_menu_order).setEnabled(!inGroupMode);

        menu.findItem(R.id.list_menu_orderDir).setTitle(getString(orderParam.getOrderDir().equals(ThingListOrderParam.OrderDir.Asc) ? R.string.orderAsc : R.string.orderDesc));
        menu.findItem(R.id.list_menu_orderDir).setEnabled(true);
        // Direction is shown as ascending and greyed out in group mode and for custom order in an
        // outline; for example, an outline sorted by Custom shows orderAsc disabled even when
        // orderDir holds Desc.
        if (inGroupMode || (inOutlineMode && orderParam.getOrderField() == ThingListOrderParam.OrderField.Custom)) {
            menu.findItem(R.id.list_menu_orderDir).setTitle(getString(R.string.orderAsc));
            menu.findItem(R.id.list_menu_orderDir).setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                if (!closeSelectionMode()) {
                    finish();
                }
                break;
            case R.id.list_menu_share:
                shareList();
                break;
            case R.id.list_menu_order:
                showOrderPopup();
                break;
            case R.id.list_menu_orderDir:
                toggleOrderDir(item);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void openOptionsMenu() {
        closeSelectionMode();
        Window window = getWindow();
        View decor = window.getDecorView();
        View toolbar = decor.findViewById(R.id.toolbar);
        if (toolbar instanceof Toolbar) {
            ((Toolbar) toolbar).showOverflowMenu();
        }else {
            super.openOptionsMenu();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.pv_back:
                finish();
                break;
            case R.id.bottom_todo:
                cycleStatus();
                break;
            //底部悬浮栏
            case R.id.main_bottom_menu_speech:
                openAddThing(true);
                break;
            case R.id.main_bottom_menu_add:
                openAddThing(false);
                break;
            case R.id.menu_level:
                applyOrderField(ThingListOrderParam.OrderField.Level);
                break;
            case R.id.menu_title:
                applyOrderField(ThingListOrderParam.OrderField.Title);
                break;
            case R.id.menu_startTime:
                applyOrderField(ThingListOrderParam.OrderField.StartTime);
                break;
            case R.id.menu_endTime:
                applyOrderField(ThingListOrderParam.OrderField.EndTime);
                break;
            case R.id.menu_finishTime:
                applyOrderField(ThingListOrderParam.OrderField.CompleteTime);
                break;
            case R.id.menu_createTime:
                applyOrderField(ThingListOrderParam.OrderField.CreateTime);
                break;
            case R.id.menu_lastMod:
                applyOrderField(ThingListOrderParam.OrderField.LastMod);
                break;
            // Custom order is always ascending, so the direction is reset before the field is
            // applied.
            case R.id.menu_custom:
                orderParam.setOrderDir(ThingListOrderParam.OrderDir.Asc);
                applyOrderField(ThingListOrderParam.OrderField.Custom);
                break;
        }
    }

    /**
     * The popup is built once and reused; the tag entry is always hidden, and the custom entry's
     * visibility is recomputed on each show so it appears only for outline lists.
     */
    private void showOrderPopup() {
        if (orderPopup == null) {
            orderPopup = Tool.createPopupWindow(this, R.layout.things_order_field_select);
            View contentView = orderPopup.getContentView();
            contentView.findViewById(R.id.menu_level).setOnClickListener(this);
            contentView.findViewById(R.id.menu_title).setOnClickListener(this);
            contentView.findViewById(R.id.menu_startTime).setOnClickListener(this);
            contentView.findViewById(R.id.menu_endTime).setOnClickListener(this);
            contentView.findViewById(R.id.menu_finishTime).setOnClickListener(this);
            contentView.findViewById(R.id.menu_createTime).setOnClickListener(this);
            contentView.findViewById(R.id.menu_lastMod).setOnClickListener(this);
            contentView.findViewById(R.id.menu_custom).setOnClickListener(this);
            contentView.findViewById(R.id.menu_tag).setVisibility(View.GONE);
        }
        orderPopup.getContentView().findViewById(R.id.menu_custom).setVisibility(listParam.isOutline() ? View.VISIBLE : View.GONE);
        // Shown at the top right of the toolbar's window, offset one pixel horizontally.
        orderPopup.showAtLocation(toolbarView,Gravity.RIGHT|Gravity.TOP,1,0);
    }

    /**
     * The popup closes either way; the order changes only when the fragment exists and the field
     * differs from the current one, in which case the fragment re-sorts and the order is
     * persisted.
     */
    private void applyOrderField(ThingListOrderParam.OrderField orderField) {
        if (orderPopup != null) {
            orderPopup.dismiss();
        }

        if (listFragment != null && !orderField.equals(orderParam.getOrderField())) {
            orderParam.setOrderField(orderField);
            listFragment.applyOrder(orderParam);
            listParam.saveListOrder(orderParam);
        }
    }

    /**
     * Flips the direction and titles the item with the new one, for example Desc becomes Asc and
     * the title reads orderAsc; the fragment reverses its own order rather than receiving
     * orderParam.
     */
    private void toggleOrderDir(MenuItem item) {

        if (listFragment != null) {
            boolean isDesc = orderParam.getOrderDir().equals(ThingListOrderParam.OrderDir.Desc);
            orderParam.setOrderDir(isDesc ? ThingListOrderParam.OrderDir.Asc : ThingListOrderParam.OrderDir.Desc);
            item.setTitle(getString(isDesc ? R.string.orderAsc : R.string.orderDesc));
            listFragment.toggleOrderDir();
            listParam.saveListOrder(orderParam);
        }
    }

    /**
     * quickMode is true for the speech button and false for the plain add button.
     */
    public void openAddThing(boolean quickMode) {
        DateFormatUtils.showAddThing(this, getSupportFragmentManager(), listParam, quickMode,false,null);
    }

    private void shareList() {
        ShareHelper.shareList(this, listParam.getName(this), listParam, orderParam, disStatus);
    }

    private void cycleStatus() {
        switch (disStatus)
        {
            case All:
                disStatus = Thing.ThingStatus.Finish;
                break;
            case Finish:
                disStatus = Thing.ThingStatus.Todo;
                break;
            default:
                disStatus = Thing.ThingStatus.All;
                break;
        }
        applyStatus(disStatus);
    }

    private void applyStatus(Thing.ThingStatus status) {
        disStatus = status;
        //显示栏
        int todoStr=R.string.dis_todo;
        switch (disStatus) {
            case All:
                todoStr=R.string.dis_all;
                break;
            case Finish:
                todoStr=R.string.dis_finish;
                break;
        }
        todoText.setText(getString(todoStr));
        boolean isDark = disStatus == Thing.ThingStatus.All;
        todoIcon.setIconColorRes(isDark ? R.color.btnIcoDrak : R.color.colorToolIco);

        todoText.setTextColor(ContextCompat.getColor(this,isDark ? R.color.btnIcoDrak : R.color.textColorGary));

        refreshListFragment();

        listParam.saveListStatus(disStatus);
    }

    /**
     * On first use the fragment is created with a default ThingListOrderParam and committed
     * allowing state loss, and 300 ms later it receives the real list, order and status; later
     * calls pass them to it straight away.
     */
    private void refreshListFragment() {
        if (listFragment == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            listFragment = ThingListFragment.newInstance(this, listParam, new ThingListOrderParam(), disStatus);
            transaction.replace(R.id.main_content, listFragment, "listFragment");
            transaction.commitAllowingStateLoss();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listFragment.replaceParams(listParam,orderParam,disStatus);
                }
            },300);
        } else {
            listFragment.replaceParams(listParam,orderParam,disStatus);
        }
    }

    @Override
    public void onScrollTopChanged(boolean isTop) {

    }

    @Override
    public void onEditStart() {

    }

    @Override
    public void onNoteChanged(boolean success, String message) {
        // Hands the result flag and message to ThingListActivity.addToTag.
        ThingListActivity.addToTag(this, success, message);
    }

    @Override
    public void onOutlineClick() {

    }

    @Override
    public void onSelectionCountChanged(int count) {

    }

    @Override
    public void onBlankClick() {
        // A tap on empty space leaves selection mode.
        closeSelectionMode();
    }

    @Override
    public void onOrderChanged(ThingListOrderParam orderParam) {
        this.orderParam = orderParam;
        refreshListFragment();
        listParam.saveListOrder(orderParam);
    }
}
