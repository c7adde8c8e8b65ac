/*
 * Shows one notice as a full-screen dialog, with the notice's title in a TextView and its HTML
 * content in a WebView. The notice is fetched by id through NoticeHelper. The id comes from
 * newInstance and is stored in the state bundle under "noticeId". onCreateView reads it back on
 * re-creation, because the plain field starts out null in the new instance.
 */
package com.dranozo.android.phone.notice;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranozo.android.phone.R;

public class NoticeDisFragment extends DialogFragment {
    private String noticeId;

    public static NoticeDisFragment newInstance(String noticeId) {
        NoticeDisFragment fragment = new NoticeDisFragment();
        fragment.noticeId = noticeId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.notice_dis_fragment, container, false);
        view.findViewById(R.id.pintView_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // After re-creation the field is null, so the saved id has to be restored before the
        // lookup below.
        if(savedInstanceState != null)
            noticeId = savedInstanceState.getString("noticeId");
        Notice notice = new NoticeHelper().get(getContext(), noticeId);
        // With no matching notice the dialog is dismissed, yet the inflated layout is still
        // returned without content.
        if(notice == null)
            this.dismiss();
        else {
            ((TextView)view.findViewById(R.id.textView_title)).setText(notice.getTitle());
            WebView wv_body = (WebView)view.findViewById(R.id.wv_body);
            // JavaScript, form-data saving and zoom are all turned off, so the notice body is
            // shown as static HTML.
            WebSettings webSettings = wv_body.getSettings();
            webSettings.setJavaScriptEnabled(false);
            webSettings.setSaveFormData(false);
            webSettings.setSupportZoom(false);
            webSettings.setNeedInitialFocus(true);

            // The content is an HTML string rather than a URL and is read as UTF-8; an empty
            // history URL is passed.
            wv_body.loadDataWithBaseURL("about：blank", notice.getContent(), "text/html", "utf-8", "");
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("noticeId", noticeId);
    }
}
