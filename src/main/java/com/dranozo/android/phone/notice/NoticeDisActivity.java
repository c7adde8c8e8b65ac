/*
 * Shows one stored notice in a WebView. The id arrives as the "noticeId" intent extra,
 * NoticeHelper reloads the full notice with its content, and the title and content are wrapped in
 * styled HTML. If no stored notice has that id, the activity finishes at once.
 */
package com.dranozo.android.phone.notice;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.SwipeBackActivity;

public class NoticeDisActivity extends SwipeBackActivity {
    private WebView web;
    private String noticeId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_dis_activity);

        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            noticeId = bundle.getString("noticeId");
        }
        // get reads the whole file with content, so the body shown here comes from storage, not
        // from the list screen.
        Notice notice = new NoticeHelper().get(this, noticeId);
        if (notice == null) {
            finish();
            return;
        }

        String css = "<link rel='stylesheet' type='text/css' href='"
                + "file:///android_asset/webedit/" + "bootstrap.min.css' />"
                +"<link rel='stylesheet' type='text/css' href='"
                + "file:///android_asset/webedit/" + "style.css' />";

        web = (WebView) findViewById(R.id.wv_body);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setSaveFormData(false);
        settings.setNeedInitialFocus(true);
        String html = css + "<p style='text-align:left;padding:0 0 8px 0;margin:30px 20px 30px 20px;font-size:16px;font-weight:bold;border-bottom:2px solid #555;'>"
        + notice.getTitle() + "</p><div style='margin:20px;'>" + notice.getContent() + "</div>";
        // The asset base URL lets the stylesheet links and any relative references in the content
        // resolve under the webedit assets folder.
        web.loadDataWithBaseURL("file:///android_asset/webedit/", html, "text/html", "utf-8", "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (web != null) {
            web.destroy();
            web = null;
        }
    }
}
