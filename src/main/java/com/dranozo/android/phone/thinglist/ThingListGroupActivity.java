/*
 * Shows a grouped list of things in the main pane and a tag, group and goal tree in the left
 * drawer. The current list is held in listParam, and the order and status fields are read from it.
 * A new list, whether picked in the drawer or from a goal, goes through openList, which reloads
 * the same fragment. On first creation the param comes from the intent and both fragments are
 * added. After recreation it comes from the saved state, and the existing fragments are given this
 * activity as their listener again. Back closes the drawer first, then clears a list selection,
 * and only then leaves.
 */
package com.dranozo.android.phone.thinglist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.BaseActivity;
import com.dranozo.android.phone.goal.GoalFragment;
import com.dranozo.android.phone.outline.OutlineActivity;
import com.dranozo.android.phone.share.ShareHelper;
import com.dranozo.android.phone.tag.TagAndGroupOneTreeMenuFragment;
import com.dranozo.entity.Thing;

/**
 * A list shown in groups (the tags of a tag group or folder) or as the outline of one thing, with
 * the tag, group and goal tree in the left drawer. Started with the "listParam" extra.
 */
public class ThingListGroupActivity extends BaseActivity implements ThingListGroupFragment.ThingListGroupListener,
        TagAndGroupOneTreeMenuFragment.ThingListParamListener, GoalFragment.OnThingPickedListener {

    /**
     * Used by back handling and closeDrawer; the drawer sits at GravityCompat.START.
     */
    private DrawerLayout drawerLayout;
    /**
     * Written out as its string form under "listParam" when state is saved, and parsed back in
     * onCreate.
     */
    private ThingListParam listParam;
    /**
     * Always taken from listParam, never built on its own; the direction toggle changes it and
     * stores it back through listParam.saveListOrder.
     */
    private ThingListOrderParam orderParam;
    private Thing.ThingStatus disStatus;
    private ThingListGroupFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thing_list_group_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the toolbar's navigation button to the drawer; syncState sets the icon to the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // Saved state wins over the intent, so after recreation the list last opened from the
        // drawer comes back rather than the one the activity was started with.
        listParam = new ThingListParam(savedInstanceState == null ? getIntent().getStringExtra("listParam") : savedInstanceState.getString("listParam"));
        orderParam = listParam.getListOrderParam();
        disStatus = listParam.getListDisStatus();
        setTitle(listParam.getLongName(this));

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            // The fragment gets the same three values here but does not load until onPostCreate
            // calls reloadWithParams.
            listFragment = ThingListGroupFragment.newInstance(this, listParam, orderParam, disStatus);
            fm.beginTransaction()
                    .replace(R.id.main_content, listFragment, "listFragment")
                    .replace(R.id.drawer_menu, new TagAndGroupOneTreeMenuFragment(), "treeMenu")
                    .commit();
        } else {
            // A fragment recreated by the framework does not keep the listener field set in code,
            // so it is set again here.
            listFragment = (ThingListGroupFragment) fm.findFragmentByTag("listFragment");
            listFragment.setListener(this);
            // The fragment tagged "goalSelect" exists only while a goal picker is showing; if
            // found, it also needs this activity as its listener again.
            Fragment goal = fm.findFragmentByTag("goalSelect");
            if (goal != null) {
                ((GoalFragment) goal).setListener(this);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A new list fragment loads once it is given its list (its view exists by now); a
        // restored one reloads itself.
        if (savedInstanceState == null) {
            listFragment.reloadWithParams(listParam, orderParam, disStatus);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so the list survives rotation and process death.
        outState.putString("listParam", listParam.toString());
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else if (!listFragment.clearSelectionIfAny()) {
            super.onBackPressed();
        }
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Works on a clone of param, re-derives order and status, reloads the fragment and rebuilds
     * the menu so the direction title matches the new list.
     */
    private void openList(ThingListParam param) {
        listParam = param.clone();
        orderParam = listParam.getListOrderParam();
        disStatus = listParam.getListDisStatus();
        listFragment.reloadWithParams(listParam, orderParam, disStatus);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_one_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Groups are ordered by hand; the menu only orders the rows inside them.
        menu.findItem(R.id.list_menu_order).setVisible(false);
        // The title names the current direction, not the one a tap would switch to.
        menu.findItem(R.id.list_menu_orderDir).setTitle(getString(orderParam.getOrderDir() == ThingListOrderParam.OrderDir.Asc ? R.string.orderAsc : R.string.orderDesc));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.list_menu_share:
                ShareHelper.shareList(this, listParam.getLongName(this), listParam, orderParam, disStatus);
                break;
            case R.id.list_menu_orderDir:
                // The activity's orderParam and the fragment's own direction are flipped
                // separately and must stay in step; the new direction is then saved for this list,
                // and the menu is rebuilt so its title follows.
                orderParam.setOrderDir(orderParam.getOrderDir() == ThingListOrderParam.OrderDir.Desc ? ThingListOrderParam.OrderDir.Asc : ThingListOrderParam.OrderDir.Desc);
                listFragment.toggleOrderDirection();
                listParam.saveListOrder(orderParam);
                invalidateOptionsMenu();
                break;
        }
        // The super result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    // region ThingListGroupFragment

    @Override
    public void onListInteraction() {
    }

    @Override
    public void onOutlineClick() {
        // Started with no extras.
        startActivity(new Intent(this, OutlineActivity.class));
    }

    @Override
    public void onSelectedCountChanged(int selectedCount) {
    }

    /**
     * The title bar gives way while the list scrolls down.
     */
    @Override
    public void onToolbarVisibilityChanged(boolean toolShown) {
        if (toolShown) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }

    /**
     * The add buttons of a group row: add a thing to the group's tag, by speech or by text.
     */
    @Override
    public void onNavigate(boolean speech, String tagId) {
        ThingListActivity.addToTag(this, speech, tagId);
    }

    // endregion

    @Override
    public void onParamSelected(ThingListParam param) {
        // The drawer closes only after the new list has been loaded.
        openList(param);
        closeDrawer();
    }

    @Override
    public void onThingPicked(Thing t) {
        // A one-thing outline list, whose factor is "thingId,recurId"; for thing 12 with recur id
        // 3 it is "12,3". Unlike a drawer pick, the drawer is left as it is.
        ThingListParam param = new ThingListParam();
        param.setType(ThingListParam.ThingListType.Thing);
        param.setFactor(t.getThingId() + "," + t.getRecurId());
        openList(param);
    }
}
