/*
 * A compound view that shows one expression string from the tag_exp_item layout. Taps on its text
 * or its delete icon are forwarded as a click on the whole view, so a single OnClickListener set
 * on it handles both.
 */
package com.dranozo.android.phone.tag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranozo.android.phone.R;

public class TagExpressItemView extends LinearLayout {

    private TextView expressText;

    public TagExpressItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public TagExpressItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        View.inflate(context, R.layout.tag_exp_item, this);
        expressText=(TextView) findViewById(R.id.textView_text);
        // Both children call performClick on this layout, so the listener registered on the view
        // runs but cannot tell which child was tapped.
        findViewById(R.id.pv_del).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
        expressText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
    }

    /**
     * The text is kept only in the inner TextView; getText reads it back from there.
     */
    public void setText(String text) {
        expressText.setText(text);
    }

    public String getText() {
        return expressText.getText().toString();
    }


}
