package com.dranozo.android.phone.thinglist;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.android.phone.share.ShareHelper;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.github.johnkil.print.PrintView;

/**
 * 按标签显示事项列表
 */
public class ThingListOneForGroupActivity extends SwipeBackActivity implements View.OnClickListener {

    /**
     * Tag whose things are shown; saved together with the status in onSaveInstanceState.
     */
    private String tagId;

    private PrintView iconAll, iconTodo, iconFinish;
    private TextView textAll, textTodo, textFinish;

    private Thing.ThingStatus status = Thing.ThingStatus.Todo;
    /**
     * Created by the first reloadList call, which onCreate reaches through selectStatus.
     */
    private ThingListOneFragment listFragment = null;
    private View snackbarParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thing_list_one_for_group_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.applySwipeMode(SwipeBackActivity.SwipeModel.OnlyLeftSwipe);

        Bundle data = getIntent().getExtras();
        tagId = data.getString("tagId");
        if (tagId == null || tagId.isEmpty()) {
            tagId = Tag.ALL_TAG_ID;
        }

        // Any exception while converting the status is printed and the current value is kept.
        try {
            status = Thing.ThingStatus.valueOf(data.getInt("status"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After recreation the saved values take priority over the intent's.
        if (savedInstanceState != null) {
            tagId = savedInstanceState.getString("tagId");
            status = Thing.ThingStatus.valueOf(savedInstanceState.getInt("status"));
        }

        Tag tag = TagSys.getTag(tagId);
        // An unknown tag closes the screen.
        if (tag == null) {
            this.finish();
        }

        //初始底部菜单
        findViewById(R.id.bottom_all).setOnClickListener(this);
        findViewById(R.id.bottom_todo).setOnClickListener(this);
        findViewById(R.id.bottom_finish).setOnClickListener(this);
        findViewById(R.id.bottom_share).setOnClickListener(this);

        snackbarParent = findViewById(R.id.SnackbarParent);

        iconAll = (PrintView) findViewById(R.id.pv_all);
        iconFinish = (PrintView) findViewById(R.id.pv_finish);
        iconTodo = (PrintView) findViewById(R.id.pv_todo);

        textAll = (TextView) findViewById(R.id.tv_all);
        textTodo = (TextView) findViewById(R.id.tv_todo);
        textFinish = (TextView) findViewById(R.id.tv_finish);

        // Highlights the starting status and creates the list fragment.
        selectStatus(status);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tagId", tagId);
        // Stored as the int that onCreate turns back into a status.
        outState.putInt("status", status.value());
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to consume Back; only when it returns false does the
        // default handling run.
        if (!listFragment.handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home follows the same rule as Back.
                if (!listFragment.handleBack()) {
                    finish();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pv_back:
                finish();
                break;
            case R.id.bottom_todo:
                selectStatus(Thing.ThingStatus.Todo);
                break;
            case R.id.bottom_finish:
                selectStatus(Thing.ThingStatus.Finish);
                break;
            case R.id.bottom_all:
                selectStatus(Thing.ThingStatus.All);
                break;
            case R.id.bottom_share:
                shareTag();
                break;
        }
    }

    private void shareTag() {
        Tag tag = TagSys.getTag(tagId);
        if (tag != null) {
            ThingListParam param = new ThingListParam();
            param.setType(ThingListParam.ThingListType.Tag);
            param.setFactor(tagId);
            // Shares the same tag query the list uses, titled with the tag's name and filtered by
            // the current status.
            ShareHelper.shareList(this, tag.getName(), param, new ThingListOrderParam(), this.status);
        }
    }

    private void selectStatus(Thing.ThingStatus s) {
        this.status = s;
        // Every icon and label is first reset to the idle colour, then only the chosen one is
        // highlighted.
        int gary = ContextCompat.getColor(this, R.color.textColorGary);
        iconAll.setIconColorRes(R.color.colorToolIco);
        iconFinish.setIconColorRes(R.color.colorToolIco);
        iconTodo.setIconColorRes(R.color.colorToolIco);
        textAll.setTextColor(gary);
        textFinish.setTextColor(gary);
        textTodo.setTextColor(gary);
        PrintView pv = iconTodo;
        TextView tv = textTodo;
        switch (status) {
            case All:
                pv = iconAll;
                tv = textAll;
                break;
            case Finish:
                pv = iconFinish;
                tv = textFinish;
                break;
            case Todo:
                pv = iconTodo;
                tv = textTodo;
                break;
        }
        pv.setIconColorRes(R.color.btnColor);
        tv.setTextColor(ContextCompat.getColor(this, R.color.btnColor));
        reloadList();
    }


    private void reloadList() {
        ThingListParam param = new ThingListParam();
        param.setType(ThingListParam.ThingListType.Tag);
        param.setFactor(tagId);
        // commitAllowingStateLoss lets the transaction go ahead even after state has been saved.
        if (listFragment == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            listFragment = ThingListOneFragment.newInstance(null, param, new ThingListOrderParam(), status, true);
            listFragment.setSnackbarParent(snackbarParent);
            transaction.replace(R.id.main_content, listFragment, "listFragment");
            transaction.commitAllowingStateLoss();
        } else {
            // Reuses the existing fragment and hands it a fresh tag query with the new status.
            listFragment.setParams(param, new ThingListOrderParam(), status);
        }


    }
}
