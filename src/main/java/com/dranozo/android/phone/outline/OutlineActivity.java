/*
 * Lets the user browse the outline of things filtered by tag and status, and returns the picked
 * thing to the caller. Header buttons, the left drawer's tag tree and the toolbar search all
 * resolve a Tag and hand it to outlineFragment.setFilter. The fragment calls back onDataLoaded,
 * which redraws the title, counts and highlights. Sort settings are read from and written to
 * ConfigCenter, then outlineFragment.refresh reloads the list. Picking a thing puts its ids into
 * the result intent and closes the activity.
 */
package com.dranozo.android.phone.outline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.android.phone.thinglist.ThingListOrderParam;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.entity.Thing.ThingStatus;
import com.dranozo.sys.TagSys;
import com.github.johnkil.print.PrintDrawable;
import com.github.johnkil.print.PrintView;

/**
 * Serves as the click listener for both the header buttons and the sort popup entries, and as the
 * callback target for the outline fragment and the drawer's tree menu.
 */
public class OutlineActivity extends SwipeBackActivity implements View.OnClickListener, OutLineFragment.OutlineFragmentListener, OutLineTreeMenuFragment.OnOutlineActionListener {

    /**
     * Created on a fresh start, or looked up by the tag "OutLineFragment" after recreation; most
     * actions below call into it.
     */
    private OutLineFragment outlineFragment;
    private DrawerLayout drawerLayout;

    private TextView allText;
    private TextView oftenText;
    private TextView statusText;
    private PrintView allIcon;
    private PrintView oftenIcon;
    private PrintView statusIcon;

    /**
     * Stays null until onCreateOptionsMenu runs, so onOpenThingList checks it before collapsing.
     */
    private MenuItem searchMenuItem;
    /**
     * Built on the first showOrderMenu call and reused afterwards.
     */
    private PopupWindow orderPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.outline_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setTitleTextAppearance(this, R.style.toolBarTwoTitleTheme);
        toolbar.setSubtitle(getString(R.string.outlineTitle));
        toolbar.setSubtitleTextAppearance(this, R.style.toolBarTwoTitleTheme);
        toolbar.setOnClickListener(this);

        findViewById(R.id.ly_tag).setOnClickListener(this);
        findViewById(R.id.ly_disStatus).setOnClickListener(this);
        findViewById(R.id.ly_all).setOnClickListener(this);
        findViewById(R.id.ly_often).setOnClickListener(this);

        allText = (TextView) findViewById(R.id.txt_all);
        oftenText = (TextView) findViewById(R.id.txt_often);

        allIcon = (PrintView) findViewById(R.id.pv_all);
        oftenIcon = (PrintView) findViewById(R.id.pv_often);
        statusIcon = (PrintView) findViewById(R.id.pv_status);

        statusText = (TextView) findViewById(R.id.txt_Status);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            // Only closing matters: the tree fragment in frag_draw is cast to
            // OutLineTreeMenuFragment so it can store which tags are expanded.
            @Override
            public void onDrawerClosed(View drawerView) {
                //收起抽屉时保存展开的分类
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frag_draw);
                if (fragment != null) {
                    ((com.dranozo.android.phone.outline.OutLineTreeMenuFragment) fragment).saveExpandedTags();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        //设置侧滑返回模式
        this.applySwipeMode(SwipeModel.leftNotSwipe);

        // The tag passed to replace must match the one used in findFragmentByTag below, or the
        // restored fragment is not found after recreation.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            outlineFragment = OutLineFragment.newInstance(this, false);
            fragmentTransaction.replace(R.id.main_content, outlineFragment, "OutLineFragment");
            // Unlike commit, this does not throw if the state has already been saved.
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            //如果中途被系统销毁了，则重新指定监听
            outlineFragment = (OutLineFragment) getSupportFragmentManager().findFragmentByTag("OutLineFragment");
            if (outlineFragment != null) {
                outlineFragment.setListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The sort entries are reached here because showOrderMenu registers this activity on each
        // popup item.
        switch (v.getId()) {
            // The toolbar and ly_often both lead to the same outline of often-used things.
            case R.id.toolbar:
                showOftenOutline();
                break;
            case R.id.ly_tag:
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
                break;
            case R.id.ly_disStatus:
                switchStatus();
                break;
            // "All" takes the same path as a drawer selection: a Tag-type param whose factor is
            // the tag id.
            case R.id.ly_all:
                ThingListParam param = new ThingListParam();
                param.setType(ThingListParam.ThingListType.Tag);
                param.setFactor(Tag.ALL_TAG_ID);
                onOpenThingList(param);
                break;
            case R.id.ly_often:
                showOftenOutline();
                break;

            //region 排序菜单点击
            case R.id.menu_level:
                applyOrderField(ThingListOrderParam.OrderField.Level);
                break;
            case R.id.menu_tag:
                applyOrderField(ThingListOrderParam.OrderField.Tag);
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
            //endregion
            default:
                break;
        }
    }

    /**
     * First resets every header widget to its inactive colour, then highlights the one that
     * matches. For example, the all-tag with a count of 12 gives the allGold string followed by
     * "(12)" and turns the all icon and text active.
     */
    public void updateTitle() {
        if (outlineFragment == null) {
            return;
        }

        //得到标签
        Tag tag = outlineFragment.getDisplayTag();
        String title;

        int unActiveColor = getResources().getColor(R.color.textColorGary);
        int activeColor = getResources().getColor(R.color.btnColor);

        // getDisplayTag must not return a tag with a null id, or the equals calls below throw.
        String tagId = tag.getTagId();

        oftenIcon.setIconColor(unActiveColor);
        // The all icon is reset from the colorToolIco resource, not from unActiveColor like the
        // others.
        allIcon.setIconColorRes(R.color.colorToolIco);
        oftenText.setTextColor(unActiveColor);
        allText.setTextColor(unActiveColor);

        if (tagId.equals(Tag.ALL_TAG_ID)) {
            title = getString(R.string.allGold);
            allIcon.setIconColor(activeColor);
            allText.setTextColor(activeColor);
        } else if (tagId.equals("OftenOutline")) {
            title = getString(R.string.oftenOutline);
            oftenIcon.setIconColor(activeColor);
            oftenText.setTextColor(activeColor);
        } else if (tagId.equals("SearchOutline")) {
            // A search tag carries no full name worth showing, so the title is the search label
            // plus the tag's aider value.
            title = getString(R.string.search) + ":" + tag.getAider();
        } else {
            title = tag.getFullName();
        }

        //加上数字
        title += "(" + outlineFragment.getCount() + ")";
        setTitle(title);

        statusIcon.setIconColorRes(R.color.colorToolIco);
        statusText.setTextColor(unActiveColor);

        switch (outlineFragment.getStatus()) {
            case All:
                statusText.setText(getString(R.string.dis_all));
                statusIcon.setIconColor(activeColor);
                statusText.setTextColor(activeColor);
                break;
            case Finish:
                statusText.setText(getString(R.string.dis_finish));
                break;
            default:
                statusText.setText(getString(R.string.dis_todo));
                break;
        }
    }

    /**
     * 切换大纲状态
     */
    private void switchStatus() {
        if (outlineFragment == null) {
            return;
        }
        ThingStatus status = ThingStatus.All;
        switch (outlineFragment.getStatus()) {
            case All:
                status = ThingStatus.Todo;
                break;
            case Todo:
                status = ThingStatus.Finish;
                break;
            case Finish:
                status = ThingStatus.All;
                break;
        }
        //重新设置大纲
        outlineFragment.setFilter(outlineFragment.getDisplayTag(), status);
    }

    /**
     * A search always starts with the status reset to All.
     */
    private void searchOutline(String content) {
        OutlineHelper helper = new OutlineHelper();
        Tag tag = helper.createSearchTag(content);

        //重新设置大纲
        outlineFragment.setFilter(tag, ThingStatus.All);
    }

    /**
     * Going through onOpenThingList means the drawer also closes and the search view collapses.
     */
    private void showOftenOutline() {
        ThingListParam param = new ThingListParam();
        param.setType(ThingListParam.ThingListType.Tag);
        param.setFactor("OftenOutline");
        onOpenThingList(param);
    }

    /**
     * Called both from this activity and from the tree menu. It resolves the param's factor to a
     * Tag and resets the status to All.
     */
    @Override
    public void onOpenThingList(ThingListParam param) {
        //关闭抽屉并收起搜索框
        drawerLayout.closeDrawer(Gravity.LEFT);

        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }

        String tagId = param.getFactor();
        Tag tag;
        // "OftenOutline" is not looked up in TagSys; OutlineHelper builds that tag instead.
        if (tagId.equals("OftenOutline")) {
            OutlineHelper helper = new OutlineHelper();
            tag = helper.getOftenOutlineTag();
        } else {
            tag = TagSys.getTag(tagId);
        }
        //重新设置大纲
        outlineFragment.setFilter(tag, ThingStatus.All);

    }

    /**
     * A null thing closes the activity without setResult, so the caller receives the default
     * canceled result.
     */
    @Override
    public void onThingSelected(Thing thing) {
        //选择了一项Thing，返回给调用界面
        if (thing == null) {
            finish();
            return;
        }
        Intent intent = new Intent();
        // The caller reads the thing and its recurrence id back from these two extras.
        intent.putExtra("thingId", thing.getThingId());
        intent.putExtra("thingRId", thing.getRecurId());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onDataLoaded() {
        updateTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.outline_menu, menu);

        searchMenuItem = menu.findItem(R.id.search);
        // Replaces the menu icon with an 18dp white drawable built from the ico_search font
        // string.
        searchMenuItem.setIcon(new PrintDrawable.Builder(this)
                .iconTextRes(R.string.ico_search)
                .iconSizeDp(18)
                .iconColor(0xffffffff)
                .build()
        );

        //创建一个查询条件框添加到菜单中
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();

        // Only submit acts; returning false from both lets SearchView keep its default behaviour.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                //按下搜索键时
                if (query.length() > 0) {
                    searchOutline(query);
                }
                //收起输入法
                searchView.clearFocus();
                return false;
            }
        });

        //设置提示文字
        searchView.setQueryHint(getString(R.string.searchHint));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.list_menu_order:
                showOrderMenu();
                break;
            case R.id.list_menu_orderDir:
                toggleOrderDir(item);
                break;
            default:
                break;
        }
        // Always also passed to super, even after one of the cases above has handled it.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The action bar is the Toolbar, so a menu-key request opens the Toolbar's overflow. If no
     * Toolbar is found, the framework default is used.
     */
    @Override
    public void openOptionsMenu() {
        View v = getWindow().getDecorView().findViewById(R.id.toolbar);
        if (v instanceof Toolbar) {
            ((Toolbar) v).showOverflowMenu();
        } else {
            super.openOptionsMenu();
        }
    }

    /**
     * Runs each time the menu is prepared, so the two sort item titles always reflect the order
     * saved in ConfigCenter.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        //---------------------------------------------------初始化排序显示
        ThingListOrderParam param = new ConfigCenter().getMainListOrderParam();

        //得到当前设置
        int id = 0;
        switch (param.getOrderField()) {
            // Level, and any field not listed below, shows the level label.
            default:
                id = R.string.order_level;
                break;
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
            case Tag:
                id = R.string.order_tag;
                break;
        }

        //添加排序升降序菜单显示
        MenuItem item1 = menu.findItem(R.id.list_menu_orderDir);
        // Shows orderAsc for Asc and orderDesc for every other direction.
        item1.setTitle(getString(param.getOrderDir() == ThingListOrderParam.OrderDir.Asc ? R.string.orderAsc : R.string.orderDesc));

        item1 = menu.findItem(R.id.list_menu_order);
        item1.setTitle(getString(id));

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The popup's entries send their clicks to onClick, which calls applyOrderField. The custom
     * entry is hidden. The popup is anchored at the top right of btnTool, offset by 1 on the x
     * axis.
     */
    private void showOrderMenu() {
        if (orderPopup == null) {
            orderPopup = Tool.createPopupWindow(this, R.layout.things_order_field_select);
            View layout = orderPopup.getContentView();
            //重设置点击事件
            layout.findViewById(R.id.menu_level).setOnClickListener(this);
            layout.findViewById(R.id.menu_title).setOnClickListener(this);
            layout.findViewById(R.id.menu_startTime).setOnClickListener(this);
            layout.findViewById(R.id.menu_endTime).setOnClickListener(this);
            layout.findViewById(R.id.menu_finishTime).setOnClickListener(this);
            layout.findViewById(R.id.menu_createTime).setOnClickListener(this);
            layout.findViewById(R.id.menu_lastMod).setOnClickListener(this);
            layout.findViewById(R.id.menu_tag).setOnClickListener(this);
            layout.findViewById(R.id.menu_custom).setVisibility(View.GONE);//隐藏自定义
        }
        orderPopup.showAtLocation((View) findViewById(R.id.btnTool), Gravity.RIGHT | Gravity.TOP, 1, 0);

    }

    /**
     * Dismisses the popup the click came from, then reads, modifies and saves the stored order.
     * Only the field changes; the direction is kept. The list is then reloaded.
     */
    private void applyOrderField(ThingListOrderParam.OrderField field) {
        orderPopup.dismiss();
        ConfigCenter config = new ConfigCenter();
        ThingListOrderParam param = config.getMainListOrderParam();
        param.setOrderField(field);

        //保存
        config.setMainListOrderParam(param);

        //重新加载
        outlineFragment.refresh();
    }

    /**
     * Desc becomes Asc, and anything else becomes Desc. For example, a stored Desc saves Asc and
     * the item shows orderAsc. The title is set on the item at once rather than waiting for
     * onPrepareOptionsMenu.
     */
    private void toggleOrderDir(MenuItem item) {
        ConfigCenter config = new ConfigCenter();
        ThingListOrderParam param = config.getMainListOrderParam();

        boolean isDesc = param.getOrderDir().equals(ThingListOrderParam.OrderDir.Desc);
        int title;
        if (isDesc) {
            param.setOrderDir(ThingListOrderParam.OrderDir.Asc);
            title = R.string.orderAsc;
        } else {
            param.setOrderDir(ThingListOrderParam.OrderDir.Desc);
            title = R.string.orderDesc;
        }

        item.setTitle(getString(title));

        //保存
        config.setMainListOrderParam(param);

        //重新加载
        outlineFragment.refresh();
    }
}
