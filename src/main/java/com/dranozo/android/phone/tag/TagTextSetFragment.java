/*
 * Edits the text value of a single expression term, such as a title or remark, in a dialog.
 * newInstance parses the given expression into a tag type and text; the dialog shows the type's
 * name as its title and the text for editing. OK cleans the text, refuses it if empty, and
 * otherwise hands the type and text to the listener before closing, while cancel simply closes.
 */
package com.dranozo.android.phone.tag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.entity.Tag;
import com.dranozo.sys.ExpressParser;

/**
 * 修改标签的文字值（标题、备注等）
 */

public class TagTextSetFragment extends DialogFragment {
    //region attribute & def
    private ExpressBuilder.ExpressListener listener;

    private EditText bodyEdit;
    /**
     * Defaults used when the expression cannot be parsed.
     */
    private Tag.TagType tagType = Tag.TagType.Title;
    private String text = "";

    //endregion

    public static TagTextSetFragment newInstance(ExpressBuilder.ExpressListener listener, String express){
        TagTextSetFragment fragment = new TagTextSetFragment();
        fragment.listener = listener;

        // A parse failure keeps the defaults, Title and empty text. If only parseValue fails, the
        // parsed type stays, with empty text.
        try
        {
            // Parsing runs in order, so if parseTagType throws, neither field is changed.
            fragment.tagType = ExpressParser.parseTagType(express,true);
            fragment.text = ExpressParser.parseValue(express);
        }
        catch (Exception ex)
        {
            //表达式无法解析时使用默认值
        }

        return fragment;
    }

    //region Lifecycle Function
    //旋转屏幕时利用SavedInstance进行数据恢复
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the type is restored, read by its int value; the text is not in the bundle.
            tagType = Tag.TagType.valueOf(savedInstanceState.getInt("tagType"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //去除标题
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.tag_text_set_fragment,container,false);

        TextView titleView = (TextView) rootView.findViewById(R.id.textView_title);
        // The title shows the display name of the term's type, not the text itself.
        titleView.setText(new TagTreeHelper().getTagTypeName(getContext(),tagType));

        bodyEdit = (EditText) rootView.findViewById(R.id.editText_body);
        bodyEdit.setText(text);

        rootView.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Double quotes become spaces before trimming, so the input "ab" in quotes gives
                // ab; text that is empty after cleaning shows a toast, keeps the dialog open and
                // sends nothing.
                text = bodyEdit.getText().toString().replace('"',' ').trim();
                if(text.isEmpty()){
                    Toast.makeText(getContext(),getString(R.string.pleaseWrite),Toast.LENGTH_LONG).show();
                    bodyEdit.requestFocus();
                } else {
                    if (listener != null) {
                        listener.onExpressSelected(tagType, text);
                    }
                    dismiss();
                }
            }
        });

        rootView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as the type's int value, which onCreate turns back with TagType.valueOf.
        outState.putInt("tagType",tagType.value());
    }
    //endregion

    //region Data
    public void setListener(ExpressBuilder.ExpressListener listener) {
        // Supplies the listener again after recreation, since it is not saved with the state.
        this.listener = listener;
    }
    //endregion
}
