/*
 * Lists stored notices and lets the user open, select, delete, clear and refresh them.
 * NoticesAdapter owns the list, loaded from NoticeHelper without content. The activity edits those
 * same Notice objects for checks and read state, and calls updateView after each reload to refresh
 * the title count and the empty state. A pull to refresh posts to the notice URL and hands the
 * JSON to NoticeHelper, which stores new notices on a background thread; the list then reloads
 * after a 500 ms delay. Opening a row marks it read and starts NoticeDisActivity with its id.
 */
package com.dranozo.android.phone.notice;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.utils.HttpCallback;
import com.dranozo.utils.HttpHelper;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NoticesActivity extends SwipeBackActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private NoticesAdapter adapter;
    private TextView emptyText;
    private LinearLayout emptyLayout;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * True means the next select-all tap checks every row; setAllSelected stores the opposite of
     * what it just applied.
     */
    boolean allSelected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notices_activity);

        emptyText = (TextView) findViewById(R.id.txt_note);
        emptyLayout = (LinearLayout) findViewById(R.id.ly_note);

        findViewById(R.id.pv_back).setOnClickListener(this);
        findViewById(R.id.menu_selectAll).setOnClickListener(this);
        findViewById(R.id.menu_clear).setOnClickListener(this);
        findViewById(R.id.menu_del).setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(this,
                R.drawable.list_divider_h), true));

        adapter = new NoticesAdapter(this);
        // The adapter attaches a row click handler only if a listener is already set when the row
        // is bound, so the listener must be set before rows bind.
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new NoticesAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                openNotice(position);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefrsh);
        swipeRefresh.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_light);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped right away, with toasts showing progress instead;
                // reloadAfterDelay stops it again.
                swipeRefresh.setRefreshing(false);
                downloadNotices();
            }
        });
        // Fills the title count and toggles the empty layout for the list the adapter loaded in
        // its constructor.
        updateView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pv_back:
                finish();
                break;
            case R.id.menu_selectAll:
                toggleSelectAll();
                break;
            case R.id.menu_clear:
                showClearDialog();
                break;
            case R.id.menu_del:
                showDeleteDialog();
                break;
        }
    }

    private void openNotice(int position) {
        List<Notice> notices = adapter.getNotices();
        // The position indexes the adapter's live list, so the Notice changed here is the one the
        // row draws.
        Notice notice = notices.get(position);
        notice.setReaded(true);
        // The in-memory flag updates the row at once; this call persists it so later reloads still
        // show the notice as read.
        new NoticeHelper().setReaded(this, notice.getId());
        adapter.notifyItemChanged(position);
        Intent intent = new Intent(this, NoticeDisActivity.class);
        // Only the id is passed; NoticeDisActivity reloads the notice with its content from the
        // file.
        intent.putExtra("noticeId", notice.getId());
        startActivity(intent);
    }

    private void updateView() {
        List<Notice> notices = adapter.getNotices();
        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.message) + " ("
                + notices.size() + ")");
        boolean hasNotice = notices.size() > 0;
        recyclerView.setVisibility(hasNotice ? View.VISIBLE : View.GONE);
        emptyLayout.setVisibility(hasNotice ? View.GONE : View.VISIBLE);
        // The hint text is set only when the list is empty.
        if (!hasNotice) {
            emptyText.setText(R.string.notHasNotice);
        }
    }

    private void showClearDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.confirmClearNotice))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NoticeHelper noticeHelper = new NoticeHelper();
                        if (noticeHelper.clear(NoticesActivity.this)) {
                            Toast.makeText(NoticesActivity.this, getString(R.string.clearAll), Toast.LENGTH_SHORT).show();
                            // On success the activity closes rather than showing an empty list.
                            finish();
                        } else {
                            Toast.makeText(NoticesActivity.this, getString(R.string.doFail), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showDeleteDialog() {
        final List<Notice> notices = adapter.getNotices();
        // Rows count as selected by the checked flag, set through each row's checkbox or by select
        // all.
        final List<Notice> selectedNotices = new ArrayList<>();
        for (Notice notice : notices) {
            if (notice.isChecked()) {
                selectedNotices.add(notice);
            }
        }
        // With nothing checked, no dialog is shown.
        if (selectedNotices.size() < 1) {
            Toast.makeText(this, getString(R.string.noSelectedItem), Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.confirmDel))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NoticeHelper noticeHelper = new NoticeHelper();
                                if (noticeHelper.del(NoticesActivity.this, selectedNotices)) {
                                    // The list is reloaded from the file instead of removing items
                                    // in place, so the adapter's list, the title count and the
                                    // rows all follow what was actually written. The reload also
                                    // drops any remaining checks, because getAll sets checked to
                                    // false.
                                    adapter.loadNotices(NoticesActivity.this);
                                    updateView();
                                    adapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(NoticesActivity.this, getString(R.string.doFail), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void toggleSelectAll() {
        // Trace: allSelected starts true, so the first tap checks all and sets it false; the
        // second tap unchecks all and sets it back to true.
        if (allSelected) {
            setAllSelected(true);
        } else {
            setAllSelected(false);
        }
        adapter.notifyDataSetChanged();
    }

    private void setAllSelected(boolean checked) {
        List<Notice> notices = adapter.getNotices();
        for (Notice notice : notices) {
            notice.setChecked(checked);
        }
        PrintView pv = (PrintView) findViewById(R.id.pv_selectAll);
        TextView txt = (TextView) findViewById(R.id.txt_selectAll);
        // The icon and label take the finish color while everything is checked and the tool color
        // otherwise.
        pv.setIconColor(ContextCompat.getColor(NoticesActivity.this, checked ?
                        R.color.finish : R.color.colorToolIco)
        );
        txt.setTextColor(ContextCompat.getColor(NoticesActivity.this, !checked ?
                        R.color.colorToolIco : R.color.finish)
        );
        allSelected = !checked;
    }

    private void downloadNotices() {
        Toast.makeText(this, getString(R.string.loading), Toast.LENGTH_SHORT).show();
        Map<String, Object> postdata = new HashMap<>();
        // The request sends the default user under the key "u".
        postdata.put("u", ConfigCenter.getDefUser());
        new HttpHelper().post(new ConfigCenter().getNoticeUrl(), postdata, new HttpCallback(this) {
            @Override
            public void onFailure(String message) {
                swipeRefresh.setRefreshing(false);
                // On failure the same loadend toast as on success is shown, and the list is left
                // unchanged.
                Toast.makeText(NoticesActivity.this, getString(R.string.loadend), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String result) {
                // parseDownloadNotices returns before its background insert has written the file,
                // so the reload is delayed rather than done here.
                new NoticeHelper().parseDownloadNotices(NoticesActivity.this, result);
                reloadAfterDelay();
            }
        });
    }

    private void reloadAfterDelay() {
        // Skips scheduling once the activity is finishing or, on API 17 and later where
        // isDestroyed exists, destroyed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed() || isFinishing()) {
            return;
        }

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task makes the timer run once and lets its thread end.
                timer.cancel();
                // A TimerTask runs on the timer's thread, so the view updates are posted to the UI
                // thread.
                NoticesActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.loadNotices(NoticesActivity.this);
                        adapter.notifyDataSetChanged();
                        updateView();
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(NoticesActivity.this, getString(R.string.loadend), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        },500);
    }
}
