/*
 * Lets the user build a tag expression by typing names, picking suggestions or checking tags in a
 * list, and hands it to OnTagSelectListener. The expression is a string of full tag names, each
 * closed by "&#", such as "&#Work&#Home&#". It mirrors the tag views in a FlowLayout whose last
 * two children are not tags, and new tag views are inserted just before those two. Each add or
 * remove calls updateExpress, which rebuilds the string from the views and then calls
 * syncListChecks to check every list row whose name appears in it. A name TagSys does not know is
 * created as a General tag with parent id "0" before its view is added.
 */
package com.dranozo.android.phone.tag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.android.phone.utils.FlowLayout;
import com.dranozo.android.phone.utils.TagArrayAdapter;
import com.dranozo.entity.Tag;
import com.dranozo.sys.TagSys;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签输入和选择
 */
@SuppressWarnings("rawtypes")
public class TagSelectFragment extends DialogFragment implements
        View.OnClickListener {

    private FlowLayout tagLayout;
    private AutoCompleteTextView tagInput;
    private ListView tagListView;
    private TagArrayAdapter suggestAdapter;
    private TagListAdapter tagListAdapter;
    /**
     * Starts as given to newInstance and is replaced by updateExpress. Matching "&#" + name + "&#"
     * finds whole names only, so "&#Art&#" is not found in "&#Party&#".
     */
    private String tagExpress;
    private OnTagSelectListener listener;
    private List<String> suggestNames; // 建议用标签集合
    /**
     * Backs both tagListView and syncListChecks, so its indices are the list row positions; the
     * adapter holds this same list object.
     */
    private List<Tag> rangeTags;
    private SelectRange range = SelectRange.GeneralInTimePrority;

    public static TagSelectFragment newInstance(OnTagSelectListener listener,
                                                String tagExpress, SelectRange range) {
        TagSelectFragment frag = new TagSelectFragment();
        frag.listener = listener;
        frag.tagExpress = tagExpress;
        frag.range = range;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            tagExpress = savedInstanceState.getString("tagSelectTags");
            // The range is stored by name() and restored with valueOf(String).
            range = SelectRange.valueOf(savedInstanceState.getString("tagSelectRange"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.tag_select_fragment, container, false);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_clear).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.pvBack).setOnClickListener(this);
        view.findViewById(R.id.pintView_tag).setOnClickListener(this);
        tagLayout = (FlowLayout) view.findViewById(R.id.flowLayout_tag);
        tagInput = (AutoCompleteTextView) view
                .findViewById(R.id.text_add);
        tagListView = (ListView) view.findViewById(R.id.listView_tag);

        // setupInput fills rangeTags through loadRangeTags, so it has to run before setupList
        // builds the adapter over that list.
        setupInput();

        setupList();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tagSelectTags", tagExpress);
        outState.putString("tagSelectRange", range.name());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
            case R.id.pvBack:
                this.dismiss();
                break;
            case R.id.btn_ok:
                confirmSelection();
                break;
            case R.id.btn_clear:
                if (listener != null) {
                    // Clear reports an empty string rather than "&#".
                    listener.onSelected("");
                }
                this.dismiss();
                break;
            case R.id.pintView_tag:
                openTagEditor();
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // After 500 ms, hides the soft keyboard for tagInput and sets the activity window to keep
        // it hidden; the isAdded check skips this if the dialog was dismissed in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 对话框可能已关闭
                if (!isAdded()) {
                    return;
                }
                InputMethodManager inputManager = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(tagInput
                            .getWindowToken(), 0);// 隐藏软键盘
                }
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }, 500);

    }

    /**
     * 标签输入和标签流的初始化
     */
    private void setupInput() {
        tagInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean inputHandled = false;
                // Enter adds the typed text as a tag. Delete on an empty input removes the last
                // tag view: with one tag plus the two trailing views the count is 3, so index 3 -
                // 3 = 0 is that tag, and the "> 2" check ensures at least one tag exists. Any
                // other key returns false, so the field still handles it.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    addTagByName(tagInput.getText().toString().trim());
                    inputHandled = true;
                } else if (keyCode == KeyEvent.KEYCODE_DEL
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (tagInput.getText().toString().isEmpty()
                            && tagLayout.getChildCount() > 2) {
                        tagLayout.removeViewAt(tagLayout.getChildCount() - 3);
                        updateExpress();
                        inputHandled = true;
                    }
                }
                return inputHandled;
            }
        });

        loadRangeTags();

        tagInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String tagName = ((TextView) view).getText().toString().trim();
                addTagByName(tagName);
            }
        });

        loadSuggestions();
        suggestAdapter = new TagArrayAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, suggestNames);
        tagInput.setAdapter(suggestAdapter);

        // restoreTags adds views without calling updateExpress, so tagExpress stays as received
        // until the first change.
        restoreTags();

    }

    private void loadSuggestions() {
        // Suggests the full names of the root's child tags that TagTreeHelper.isSelectable
        // accepts; unlike loadRangeTags, system tags are not added first.
        List<Tag> enableTags = new ArrayList<>();
        TagSys sys = new TagSys();
        sys.loadChildTags(enableTags, TagSys.getRootTag(), false);

        suggestNames = new ArrayList<>();
        for (Tag tag : enableTags) {
            if (TagTreeHelper.isSelectable(tag)) {
                suggestNames.add(tag.getFullName());
            }
        }

    }

    /**
     * 加载可选的标签列表
     */
    private void loadRangeTags() {
        List<Tag> autoTags = new ArrayList<>();
        autoTags.addAll(TagSys.getSystemTags());
        new TagSys().loadChildTags(autoTags, TagSys.getRootTag(), false);

        rangeTags = new ArrayList<>();
        for (Tag tag : autoTags) {
            // Inbox and General tags are always listed, InTime and Prority tags only in the
            // GeneralInTimePrority range, and any other type is left out. Rows keep the order of
            // autoTags: system tags first, then children.
            switch (tag.getTagType()) {
                case Inbox:
                case General:
                    rangeTags.add(tag);
                    break;
                case InTime:
                case Prority:
                    if (range == SelectRange.GeneralInTimePrority) {
                        rangeTags.add(tag);
                    }
            }
        }
    }

    /**
     * 恢复标签
     */
    private void restoreTags() {
        // Example: "&#A&#B&#" split on "&#" gives "", "A" and "B"; the empty leading part is
        // skipped.
        String[] sparts = tagExpress.split("&#");
        for (String tag : sparts) {
            if (tag.isEmpty()) {
                continue;
            }
            TagExpressItemView textView = createTagView(tag);
            // Inserting at getChildCount() - 2 keeps the two non-tag children last and the tags in
            // expression order.
            tagLayout.addView(textView, tagLayout.getChildCount() - 2);
        }
    }

    private void addTagByName(String tagName) {
        if (tagName == null || tagName.isEmpty()) {
            return;
        }
        // A name already in the expression adds no view, but the input is still cleared.
        boolean isFind = tagExpress.contains("&#" + tagName + "&#");
        if (!isFind) {
            // 之前是否已经存在
            if (TagSys.getTagByName(tagName) == null) {
                // 添加新标签
                if (!createTag(tagName)) {
                    return;
                }
            }
            TagExpressItemView textView = createTagView(tagName);
            tagLayout.addView(textView, tagLayout.getChildCount() - 2);
            updateExpress();
        }
        tagInput.setText("");
    }

    /**
     * Same steps as addTagByName, but it starts from a Tag and uses its full name; the list's
     * check handler and onActivityResult call it.
     */
    private void addTag(Tag tag) {
        if (tag == null) {
            return;
        }
        String tagName = tag.getFullName();
        boolean isFind = tagExpress.contains("&#" + tagName + "&#");
        if (!isFind) {
            // 之前是否已经存在
            if (TagSys.getTagByName(tagName) == null) {
                // 添加新标签
                if (!createTag(tagName)) {
                    return;
                }
            }
            TagExpressItemView textView = createTagView(tagName);
            tagLayout.addView(textView, tagLayout.getChildCount() - 2);
            updateExpress();
        }
        tagInput.setText("");
    }

    private TagExpressItemView createTagView(String tagName) {
        TagExpressItemView textView = new TagExpressItemView(getContext());
        textView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setText(tagName);
        // Tapping a tag view removes it and rebuilds the expression, which also unchecks its list
        // row.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagLayout.removeView(v);
                updateExpress();
            }
        });
        return textView;
    }

    /**
     * 创建新的标签
     *  @param tagName
     */
    private boolean createTag(String tagName) {
        // A result above zero from addTag counts as success; anything else shows a failure toast
        // and returns false.
        Tag tag = new Tag();
        tag.setName(tagName, false);
        tag.setParentId("0");
        tag.setTagType(Tag.TagType.General);
        TagSys sys = new TagSys();
        int ret = sys.addTag(tag);
        if (ret > 0)
            return true;
        else
            Toast.makeText(getContext(),
                    getString(R.string.addTag) + getString(R.string.fail),
                    Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * 更新标签表达式
     */
    private void updateExpress() {
        // Example: views A and B followed by the two other children give childCount 4, the loop
        // reads indices 0 and 1, and the result is "&#A&#B&#"; with no tags the result is "&#".
        StringBuilder sb = new StringBuilder();
        sb.append("&#");
        int childCount = tagLayout.getChildCount();
        // 最后两个子视图不是标签
        for (int i = 0; i < childCount - 2; i++) {
            TagExpressItemView itemView = (TagExpressItemView) tagLayout
                    .getChildAt(i);
            sb.append(itemView.getText()).append("&#");
        }
        tagExpress = sb.toString();
        syncListChecks();
    }

    private void syncListChecks() {
        for (int i = 0; i < rangeTags.size(); i++) {
            // Row i is checked only when its full name appears between delimiters.
            tagListView.setItemChecked(i,
                    tagExpress.contains("&#" + rangeTags.get(i).getFullName() + "&#"));
        }
    }

    private void setupList() {
        tagListAdapter = new TagListAdapter(getContext(), rangeTags);
        tagListView.setAdapter(tagListAdapter);
        syncListChecks();
        tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row's current checked state decides: checked adds the tag, unchecked removes
                // it. The keyboard is hidden after either.
                boolean isChecked = ((android.widget.CheckedTextView) view).isChecked();
                if (isChecked) {
                    addTag(rangeTags.get(position));
                } else {
                    removeTag(rangeTags.get(position));
                }
                hideKeyboard();
            }
        });
        tagListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only while the input method is active.
        if (inputManager.isActive()) {
            inputManager.hideSoftInputFromWindow(getView()
                    .getApplicationWindowToken(), 0);// 隐藏软键盘
        }
    }

    private void removeTag(Tag tag) {
        if (tag == null) {
            return;
        }
        String tagName = tag.getFullName();
        // Scans only tag views, that is, all children but the last two, and removes the first view
        // whose text equals the full name.
        int childCount = tagLayout.getChildCount() - 2;
        for (int i = 0; i < childCount; i++) {
            TagExpressItemView itemView = (TagExpressItemView) tagLayout
                    .getChildAt(i);
            if (itemView.getText().equals(tagName)) {
                tagLayout.removeViewAt(i);
                updateExpress();
                return;
            }
        }
        // Even when no view matches, the expression is rebuilt, so the list checks again agree
        // with the views.
        updateExpress();
    }

    /**
     * 跳转到创建新标签界面
     */
    private void openTagEditor() {
        Intent intent = new Intent(this.getActivity(), TagEditActivity.class);
        Bundle args = new Bundle();
        // The editor opens in add mode with an empty parent id and expression; request code 501
        // ties its result to onActivityResult.
        args.putString("doType", TagEditActivity.DoType.add.name());
        args.putString("parentTagId", "");
        args.putString("tagExpress", "");
        args.putBoolean("fromFragment", true);
        intent.putExtras(args);
        startActivityForResult(intent, 501);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 501) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the returned id is looked up; an id TagSys does not know changes
                // nothing.
                String tagId = data.getExtras().getString("returnTagId");
                Tag tag = TagSys.getTag(tagId);
                if (tag != null) {
                    addTag(tag);
                    // addTag runs before the tag joins rangeTags, so its own syncListChecks cannot
                    // see the new row; the call after notifyDataSetChanged checks it. The new tag
                    // is appended whatever its type or the current range.
                    rangeTags.add(tag);
                    tagListAdapter.notifyDataSetChanged();
                    syncListChecks();
                }
            }
        }
    }

    private void confirmSelection() {
        // Text still in the focused input is added before reporting, so a name typed without
        // pressing Enter is included.
        if (tagInput.hasFocus()) {
            addTagByName(tagInput.getText().toString().trim());
        }
        if (listener != null) {
            listener.onSelected(tagExpress);
        }
        this.dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void setListener(OnTagSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Rows over rangeTags shown as CheckedTextView; their checked state comes from setItemChecked
     * in syncListChecks, not from getView.
     */
    private class TagListAdapter extends BaseAdapter {
        private List<Tag> tags;
        private LayoutInflater inflater;

        public TagListAdapter(Context context, List<Tag> tags) {
            this.tags = tags;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            return tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int index, View view, ViewGroup container) {
            ViewHolder holder;
            // A recycled row reuses the holder stored in the view's tag.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(
                        R.layout.list_checkedtextview_item, null);

                holder.textView = (CheckedTextView) view
                        .findViewById(R.id.text1);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            view.setEnabled(true);
            Tag tag = tags.get(index);
            // A tag whose aider is "often" gets a space and the often label appended, drawn light
            // gray at 13 sp converted to pixels. The spans start at the old length, so the name
            // itself keeps its default style.
            boolean isOften = tag.getAider().equals("often");
            SpannableStringBuilder sb = new SpannableStringBuilder(tag.getFullName());
            if (isOften) {
                int oldLength = sb.length();
                sb.append(" " + getContext().getString(R.string.often));
                // 颜色
                sb.setSpan(new ForegroundColorSpan(Color.LTGRAY), oldLength, sb.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                sb.setSpan(new AbsoluteSizeSpan(
                                DensityUtils.sp2px(getContext(), 13)), oldLength,
                        sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } 
            
            holder.textView.setText(sb);
            return view;
        }
    }

    private static class ViewHolder {
        public CheckedTextView textView;
    }

    /**
     * General leaves InTime and Prority tags out of the list; GeneralInTimePrority includes them.
     */
    public enum SelectRange {
        General, GeneralInTimePrority
    }

    public interface OnTagSelectListener {
        /**
         * Receives the "&#"-delimited expression, or an empty string from the clear button.
         */
        void onSelected(String tagExpress);
    }

}
