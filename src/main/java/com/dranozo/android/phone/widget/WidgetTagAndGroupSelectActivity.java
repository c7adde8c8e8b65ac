/*
 * Lets the user pick what a list widget shows: a tag, a tag group or an outline thing, each on its
 * own tab. Every selection callback builds a ThingListParam with a matching type and factor.
 * saveListParam then stores it into that widget's saved ListWidgetParam and redraws the widget.
 * The appWidgetId read in onCreate is the state all callbacks depend on. A null selection closes
 * the screen without saving anything.
 */
package com.dranozo.android.phone.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.outline.OutLineFragment;
import com.dranozo.android.phone.tag.TagSelectOneFragment;
import com.dranozo.android.phone.taggroup.TagGroupAdminFragment;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.entity.Tag;
import com.dranozo.entity.TagGroup;
import com.dranozo.entity.Thing;

/**
 * Widget的标签和分组的选择界面
 */
public class WidgetTagAndGroupSelectActivity extends AppCompatActivity implements OutLineFragment.OutlineFragmentListener, TagSelectOneFragment.OnTagSelectListener, TagGroupAdminFragment.GroupSelectListener {
    /**
     * Stays INVALID_APPWIDGET_ID if the launching intent has no widget-id extra, and saveListParam
     * then looks up parameters under that id.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_group_select_activity);
        Intent intent = getIntent();
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.vp_view);
        // With three pages, a limit of 3 keeps every fragment alive once created, so switching
        // tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(3);
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(
                getSupportFragmentManager()) {

            // The order must match the positions in getItem (0 tag, 1 group, 2 outline) and the
            // count of 3 in getCount.
            private String[] titles = {WidgetTagAndGroupSelectActivity.this.getString(R.string.myTag),
                    WidgetTagAndGroupSelectActivity.this.getString(R.string.tagGroup),
                    WidgetTagAndGroupSelectActivity.this.getString(R.string.goal)};

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        // Each fragment receives this activity, which implements its listener
                        // interface, so selections come back to the callbacks below.
                        return TagSelectOneFragment.newInstance(WidgetTagAndGroupSelectActivity.this, false, true, TagSelectOneFragment.SelectRange.All, true, false);
                    case 1:
                        return TagGroupAdminFragment.newInstance(WidgetTagAndGroupSelectActivity.this, true);
                    default:
                        return OutLineFragment.newInstance(WidgetTagAndGroupSelectActivity.this, true);
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onTagSelected(Tag tag) {
        if (tag != null) {
            ThingListParam listParam = new ThingListParam();
            listParam.setType(ThingListParam.ThingListType.Tag);
            listParam.setFactor(tag.getTagId());
            saveListParam(listParam);
        }
        // Runs even when tag is null, so cancelling a selection still closes the screen.
        finish();
    }

    @Override
    public void onGroupSelected(TagGroup group) {
        if (group != null) {
            ThingListParam listParam = new ThingListParam();
            listParam.setType(ThingListParam.ThingListType.TagGroup);
            listParam.setFactor(group.getGroupId());
            saveListParam(listParam);
        }
        finish();
    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void onThingSelected(Thing thing) {
        if (thing != null) {
            ThingListParam listParam = new ThingListParam();
            listParam.setType(ThingListParam.ThingListType.Thing);
            // The factor joins the thing id and recurrence id with a comma; for example, id "t1"
            // with recur id "3" gives "t1,3".
            String factor = thing.getThingId() + "," + thing.getRecurId();
            listParam.setFactor(factor);
            saveListParam(listParam);
        }
        finish();
    }

    /**
     * Fetches the widget's existing parameters and replaces only their list part with a clone of
     * listParam, so the stored object does not share that instance. It saves the result under the
     * same widget id and then asks ListWidget to redraw. If no parameters exist for the id,
     * nothing is saved or redrawn, but the calling callback still finishes.
     */
    public void saveListParam(ThingListParam listParam) {
        ListWidgetParam widgetParam = ListWidgetParamDao.getParam(appWidgetId);
        if (widgetParam != null) {
            widgetParam.setListParam(listParam.clone());
            new ListWidgetParamDao().saveParam(appWidgetId, widgetParam);
            ListWidget.updateWidget(this, AppWidgetManager.getInstance(this), appWidgetId);
        }
    }
}
