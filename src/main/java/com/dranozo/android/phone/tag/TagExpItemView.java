/*
 * A row that shows one tag expression as readable "type:value" text, with a delete icon beside it.
 * Tapping the text or the icon records which part was hit in doType and then calls performClick on
 * the row itself. A click listener on the row reads getDoType to tell edit from delete. setExpress
 * parses the expression and builds the text through TagTreeHelper; parse errors are passed on to
 * the caller.
 */
package com.dranozo.android.phone.tag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.entity.Tag;
import com.dranozo.sys.ExpressParser;
import com.github.johnkil.print.PrintView;

public class TagExpItemView extends LinearLayout {

    private String express = "";
    private TextView expressText;
    private PrintView deleteIcon;
    /**
     * Starts as del and afterwards holds whichever child was tapped last.
     */
    private DoType doType = DoType.del;

    public TagExpItemView(Context context) {
        super(context);
        initViews(context);
    }

    public TagExpItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.tag_exp_item, this);

        expressText = (TextView) findViewById(R.id.textView_text);
        expressText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                doType = DoType.edit;
                // doType is set before performClick so the row's listener reads the new value.
                performClick();
            }
        });

        deleteIcon = (PrintView) findViewById(R.id.pv_del);
        deleteIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                doType = DoType.del;
                performClick();
            }
        });
    }

    public void setExpress(String express) throws Exception {
        // Stored before parsing, so on a parse exception getExpress returns the new string while
        // the shown text keeps the old one.
        this.express = express;

        Tag.TagType tagType;
        String showExpress = "";
        try {
            tagType = ExpressParser.parseTagType(express, true);
            TagTreeHelper helper = new TagTreeHelper();
            String headStr = helper.getTagTypeName(getContext(), tagType) + ":";
            String bodyStr = helper.getExpValueName(getContext(), tagType, express);
            showExpress = headStr + bodyStr;
        } catch (Exception e) {
            throw e;
        }
        expressText.setText(showExpress);
    }

    public String getExpress() {
        return express;
    }

    public DoType getDoType() {
        return doType;
    }

    public enum DoType {
        del, edit
    }
}
