/*
 * Hosts the review list fragment beside a drawer of tags and time sections, and turns each drawer
 * pick into a query. A pick builds a ThingListParam and sends it to the fragment with the current
 * range and order through setQuery. Later, the range dialog and the order menu change only that
 * part, through setDisRange and setOrderParam. The title, range and order fields are shared by
 * these callbacks, and onListChanged appends the loaded count to the title. The title and range
 * survive recreation through the saved state, and the fragment is found again by its tag.
 */
package com.dranozo.android.phone.review;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.android.phone.thinglist.ThingListOrderParam;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.entity.Tag;

/**
 * Review: the things of a tag or of a time section picked in the drawer, narrowed to a range
 * (all, finished, to do, overdue) chosen with the list's select button, in a chosen order.
 */
public class ReviewActivity extends SwipeBackActivity implements ReviewDrawerMenuTagsFragment.OnTagSelectedListener {
    private ReviewThingListFragment listFragment;
    private DrawerLayout drawerLayout;
    /**
     * Starts at All; onSelectClick uses its ordinal as the checked row, so the DisRange constant
     * order must match the review_dis_range array.
     */
    private ReviewHelper.DisRange disRange = ReviewHelper.DisRange.All;
    /**
     * Starts as the main list's order; the order menu changes this object in place and passes it
     * on.
     */
    private ThingListOrderParam orderParam = ConfigCenter.getMainListOrderParam();
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        applySwipeMode(SwipeModel.leftNotSwipe);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The list keeps its own query across recreation; the title and range are kept here.
        if (savedInstanceState == null) {
            listFragment = ReviewThingListFragment.newInstance();
            // Tagged "reviewList" so that the restore branch below finds this same fragment after
            // recreation instead of adding a second one.
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content, listFragment, "reviewList").commit();
            // On a first start the screen is titled with the default list's long name; no query is
            // sent from onCreate.
            title = ConfigCenter.getDefaultParam().getLongName(this);
        } else {
            listFragment = (ReviewThingListFragment) getSupportFragmentManager().findFragmentByTag("reviewList");
            title = savedInstanceState.getString("reviewTitle");
            // valueOf throws if the stored string is not a constant name, so onSaveInstanceState
            // must keep writing a DisRange name.
            disRange = ReviewHelper.DisRange.valueOf(savedInstanceState.getString("reviewDisRange"));
        }
        setTitle(title);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("reviewTitle", title);
        // Saved by name rather than ordinal, matching the valueOf call in onCreate.
        outState.putString("reviewDisRange", disRange.name());
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; the screen is left only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A time-section entry is a term tag, listed by its expression; any other tag by its id.
     */
    @Override
    public void onTagSelected(Tag tag) {
        ThingListParam param = new ThingListParam();
        switch (tag.getTagType()) {
            case InTime:
            case CreateTime:
            case FinishTime:
            case ModifyTime:
                param.setType(ThingListParam.ThingListType.Express);
                param.setFactor(tag.getExpression());
                break;
            default:
                param.setType(ThingListParam.ThingListType.Tag);
                param.setFactor(tag.getTagId());
                break;
        }
        // The bare name is kept; onListChanged adds the count, so "Work" with 3 things shows
        // "Work(3)".
        title = tag.getName();
        drawerLayout.closeDrawer(GravityCompat.START);
        // Sends the current range and order along with the new query, so a new pick keeps both.
        listFragment.setQuery(param, disRange, orderParam);
    }

    /**
     * After every load: the title shows the list's name and count.
     */
    public void onListChanged() {
        // Rebuilt from the bare title each time, so counts never pile up.
        setTitle(title + "(" + listFragment.getThingList().size() + ")");
    }

    /**
     * The list's select button picks the range of things to show.
     */
    public void onSelectClick() {
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(R.array.review_dis_range, disRange.ordinal(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog row index maps to the enum by position, so row 0 is the first
                        // DisRange constant.
                        disRange = ReviewHelper.DisRange.values()[which];
                        listFragment.setDisRange(disRange);
                        onListChanged();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.review_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.list_menu_tag:
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            case R.id.list_menu_orderDir:
                // Flips the direction: Asc becomes Desc, and anything else becomes Asc.
                orderParam.setOrderDir(orderParam.getOrderDir() == ThingListOrderParam.OrderDir.Asc ? ThingListOrderParam.OrderDir.Desc : ThingListOrderParam.OrderDir.Asc);
                break;
            case R.id.menu_level:
                orderParam.setOrderField(ThingListOrderParam.OrderField.Level);
                break;
            case R.id.menu_title:
                orderParam.setOrderField(ThingListOrderParam.OrderField.Title);
                break;
            case R.id.menu_startTime:
                orderParam.setOrderField(ThingListOrderParam.OrderField.StartTime);
                break;
            case R.id.menu_endTime:
                orderParam.setOrderField(ThingListOrderParam.OrderField.EndTime);
                break;
            case R.id.menu_finishTime:
                orderParam.setOrderField(ThingListOrderParam.OrderField.CompleteTime);
                break;
            case R.id.menu_createTime:
                orderParam.setOrderField(ThingListOrderParam.OrderField.CreateTime);
                break;
            case R.id.menu_lastMod:
                orderParam.setOrderField(ThingListOrderParam.OrderField.LastMod);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only by the order items, which break out of the switch; home and the drawer item
        // return earlier, and unknown items go to super.
        listFragment.setOrderParam(orderParam);
        return true;
    }
}
