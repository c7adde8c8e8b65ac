/*
 * Shows a dialog of things found by a ThingListParam (one thing with its children, a tag, a date
 * range, an expression or a search) and passes the tapped thing to an OnThingSelectListener before
 * dismissing. onCreateView creates one ThingTreeData shared with the ThingListAdapter, picks the
 * param and calls refreshList. The toolbar menu, the search box and the tag dialog later swap
 * param or status and reload. ThingTreeData.load turns the result into a row list, keeping
 * recurring instances under a group head and child things under their parent in two maps; badge
 * taps move those lists into or out of the rows and notify the adapter.
 */
package com.dranozo.android.phone.thing;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.tag.TagSelectOneFragment;
import com.dranozo.android.phone.thinglist.ThingListOrderParam;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ExpressParser;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;
import com.github.johnkil.print.PrintDrawable;
import com.github.johnkil.print.PrintView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 便签选择对话框
 */
public class ThingSelectFragment extends DialogFragment implements View.OnClickListener, TagSelectOneFragment.OnTagSelectListener {
    /**
     * 是否包括《无》元素
     */
    private boolean includeNull = true;
    /**
     * When true, defTagId is read as a thing reference instead of a tag id, and load expands the
     * children of every top-level parent.
     */
    private boolean isThing = false;//默认是标签
    private Toolbar toolbar;
    private ThingTreeData treeData;
    private ThingListAdapter adapter; // 数据适配器
    /**
     * Status filter handed to load by refreshList; refreshAll ignores it and always loads
     * ThingStatus.All.
     */
    private Thing.ThingStatus status = Thing.ThingStatus.Todo;
    /**
     * Things to hide; applyFilter splits each entry on '&' into a thing id and an optional recur
     * id. Null disables filtering.
     */
    private List<String> notIncludeThings = null;
    /**
     * Starting factor: a tag id, or with isThing a thing reference that load splits on ',' into
     * thing id and recur id. Null or empty falls back to ConfigCenter's default param.
     */
    private String defTagId = "";
    /**
     * Current list query; every refresh reads its type and factor, and the toolbar title is taken
     * from it.
     */
    private ThingListParam param = null;
    /**
     * Receives the chosen thing; cleared in onDetach. A row tap still dismisses the dialog when it
     * is null.
     */
    private OnThingSelectListener listener;
    private MenuItem searchItem;
    private View rootView;
    /**
     * Floating handle that opens the tag dialog on click and can be dragged vertically over the
     * list.
     */
    private View pvSelect;
    /**
     * Raw screen Y of the previous touch event on pvSelect, used to compute each move's delta.
     */
    private int lastRawY;
    /**
     * Set by a drag so that the click delivered when the finger lifts is swallowed instead of
     * opening the tag dialog.
     */
    private boolean dragged = false;


    /**
     * The listener is kept only on the instance, not in the arguments bundle, so a fragment
     * rebuilt after a configuration change has none until setOnThingSelectListener is called.
     * notIncludeThings entries use the id&recurId form read by applyFilter.
     */
    public static ThingSelectFragment newInstance(OnThingSelectListener listener, ArrayList<String> notIncludeThings, String defaultTagId, boolean includeNull, boolean isThing) {
        ThingSelectFragment fragment = new ThingSelectFragment();
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putBoolean("includeNull", includeNull);
        args.putBoolean("isThing", isThing);
        args.putString("defTagId", defaultTagId);
        args.putStringArrayList("notIncludeThings", notIncludeThings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields keep their declared defaults only when no arguments exist; with arguments, an
        // absent boolean reads false and an absent string reads null.
        if (getArguments() != null) {
            Bundle args = getArguments();
            includeNull = args.getBoolean("includeNull");
            isThing = args.getBoolean("isThing");
            notIncludeThings = args.getStringArrayList("notIncludeThings");
            defTagId = args.getString("defTagId");
        }

        if (savedInstanceState != null) {//如果是Configuration改变的时
            // The tag dialog survives recreation under the same "tagSelect" tag that showTagDialog
            // uses, so it is found here and pointed at this new instance.
            TagSelectOneFragment tagDialog = (TagSelectOneFragment) getActivity().getSupportFragmentManager().findFragmentByTag("tagSelect");
            if (tagDialog != null) {
                tagDialog.setListener(this);//否则tagSelect中的listener是空
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the dialog's content is attached, which is why it comes before
        // inflation.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.thing_select_fragment, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // The same ThingTreeData instance goes to the adapter; load and the toggles change its row
        // list in place, so only notifyDataSetChanged is needed afterwards.
        treeData = new ThingTreeData();
        adapter = new ThingListAdapter(getContext(), treeData);
        listView.setAdapter(adapter);

        // setupToolbar must run before refreshList, which writes the title into toolbar.
        setupToolbar(rootView);

        //默认的ThingListParam
        if (defTagId != null && !defTagId.isEmpty()) {
            // With isThing the factor is used unchecked; without it the tag must exist. E.g.
            // defTagId "t1", isThing false and no tag t1 gives ConfigCenter.getDefaultParam(), as
            // does a null or empty defTagId.
            param = new ThingListParam();
            param.setFactor(defTagId);
            if (isThing) {
                param.setType(ThingListParam.ThingListType.Thing);
            } else {
                if (TagSys.getTag(defTagId) != null) {
                    param.setType(ThingListParam.ThingListType.Tag);
                } else {
                    param = ConfigCenter.getDefaultParam();
                }
            }
        } else {
            param = ConfigCenter.getDefaultParam();
        }

        refreshList();
        setupDragView();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 宽度设为屏幕宽度
        DisplayMetrics metrics = new DisplayMetrics();
        // Metrics are read on every onStart, so the width follows the current screen; the height
        // keeps the window's current layout value.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        getDialog().getWindow().setLayout(metrics.widthPixels, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The level TypedArray must not be read after this, so it is recycled together with view
        // teardown.
        adapter.levelDrawables.recycle();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, row taps only dismiss and report nothing.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar:
            case R.id.pv_select:
                // The touch listener returns false, so a drag still ends in a click; this branch
                // eats that one click and resets the flag.
                if (dragged) {
                    dragged = false;
                    return;
                }
                showTagDialog();
                break;
        }
    }

    private void setupDragView() {
        // Made visible and raised above the list so it floats over the rows.
        pvSelect = rootView.findViewById(R.id.pv_select);
        pvSelect.setVisibility(View.VISIBLE);
        pvSelect.bringToFront();
        pvSelect.setOnClickListener(this);
        pvSelect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw coordinates are screen-based, so they stay stable while the handle itself
                // moves under the finger.
                int rawY = (int) event.getRawY();
                switch (event.getAction()) {
                    // lastRawY is replaced on every event, so the 5-pixel threshold applies per
                    // event: a step of 3 px is dropped, not carried into the next delta.
                    case MotionEvent.ACTION_MOVE:
                        int dy = rawY - lastRawY;
                        if (Math.abs(dy) >= 5) {
                            dragged = true;//拖动了
                            onMove(dy);
                        }
                        break;
                    // Snaps back to its layout position if released within 100 px of the top or
                    // past the point where its bottom would leave the root view; e.g. root 1200
                    // and handle 120 reset any y above 1080.
                    case MotionEvent.ACTION_UP:
                        if (pvSelect.getY() < 100 ||
                                pvSelect.getY() > (rootView.getMeasuredHeight() - pvSelect.getMeasuredHeight())) {
                            pvSelect.setTranslationY(0);
                        }
                        break;
                }
                // ACTION_DOWN falls through the switch and only seeds lastRawY here, so the first
                // move measures from the touch-down point.
                lastRawY = rawY;
                // Returning false leaves the event to the view, so its click listener still fires.
                return false;
            }
        });
    }

    /**
     * Adds the delta to the current translation; e.g. translation 40 and dy -12 give 28. The int
     * cast drops any fraction.
     */
    private void onMove(int dy) {
        int y = (int) (dy + pvSelect.getTranslationY());
        pvSelect.setTranslationY(y);
    }

    private void setupToolbar(View rootView) {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setClickable(true);
        toolbar.setOnClickListener(this);
        //ToolBar 设置菜单监听
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each status choice checks its item and reloads with the current param; only
                // status changes.
                switch (item.getItemId()) {
                    case R.id.list_menu_dis_todo:
                        status = Thing.ThingStatus.Todo;
                        item.setChecked(true);
                        refreshList();
                        break;
                    case R.id.list_menu_dis_finish:
                        status = Thing.ThingStatus.Finish;
                        item.setChecked(true);
                        refreshList();
                        break;
                    case R.id.list_menu_dis_all:
                        item.setChecked(true);
                        status = Thing.ThingStatus.All;
                        refreshList();
                        break;
                    // Opens the same dialog as a click on the toolbar or the handle.
                    case R.id.list_menu_tag:
                        showTagDialog();
                        break;
                }
                return true;
            }
        });

        // The click listener is set before inflation; every item lookup below needs the inflated
        // menu.
        toolbar.inflateMenu(R.menu.thing_select_menu);
        final Menu menu = toolbar.getMenu();
        //最右侧查找的icon
        searchItem = menu.findItem(R.id.search);
        PrintDrawable pic = new PrintDrawable.Builder(getContext())
                .iconTextRes(R.string.ico_search)
                .iconSizeDp(18)
                .iconColor(Color.WHITE)
                .build();
        searchItem.setIcon(pic);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submit only clears focus and keeps the current list. A search reloads
                // with status All and checks the All item, but the status field is left as it was,
                // so a later refreshList uses the earlier status again.
                if (query.length() > 0) {//有查询
                    ThingListParam listParam = new ThingListParam();
                    listParam.setType(ThingListParam.ThingListType.Search);
                    listParam.setFactor(query);
                    param = listParam;
                    refreshAll();
                    menu.findItem(R.id.list_menu_dis_all).setChecked(true);
                }
                searchView.clearFocus();
                // Returning false lets SearchView apply its default submit handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does not filter; only a submit reloads.
                return false;
            }
        });
        searchView.setQueryHint(getString(R.string.searchHint));


        //左上关闭按钮
        PrintDrawable left = new PrintDrawable.Builder(getContext())
                .iconTextRes(R.string.ico_arrow_left_comm)
                .iconSizeDp(18).iconColor(Color.WHITE).build();
        // The navigation arrow only dismisses, with no callback to the listener.
        toolbar.setNavigationIcon(left);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThingSelectFragment.this.dismiss();
            }
        });

        menu.findItem(R.id.list_menu_dis_todo).setChecked(true);
    }

    private void showTagDialog() {
        // The fragment passes itself as the OnTagSelectListener; the "tagSelect" tag is what
        // onCreate looks up to rebind it after recreation.
        TagSelectOneFragment tagFragment = TagSelectOneFragment.newInstance(ThingSelectFragment.this, false, true, TagSelectOneFragment.SelectRange.AllNoDir, false, false);
        tagFragment.show(getActivity().getSupportFragmentManager(), "tagSelect");
    }

    @Override
    public void onTagSelected(Tag tag) {
        // A null tag leaves param and list unchanged. A chosen tag is loaded with the current
        // status and also saved through ConfigCenter.
        if (tag != null) {
            ThingListParam listParam = new ThingListParam();
            listParam.setType(ThingListParam.ThingListType.Tag);
            listParam.setFactor(tag.getTagId());
            param = listParam;
            refreshList();
            ConfigCenter.saveParam(listParam);
        }
    }

    private void refreshList() {
        // The title is set before loading, so it shows the new param even when load throws.
        toolbar.setTitle(param.getLongName(getContext()));
        try {
            // Any exception from load, such as a missing tag, becomes a toast; load has already
            // cleared the rows before it can throw.
            treeData.load(notIncludeThings, param, status, includeNull);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(getContext(), getString(R.string.getThingsErr), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as refreshList but always loads every status; only the search submit uses it.
     */
    private void refreshAll() {
        toolbar.setTitle(param.getLongName(getContext()));
        try {
            treeData.load(notIncludeThings, param, Thing.ThingStatus.All, includeNull);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(getContext(), getString(R.string.getThingsErr), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restores the callback on a recreated instance, since newInstance keeps the listener outside
     * the arguments.
     */
    public void setOnThingSelectListener(OnThingSelectListener listener) {
        this.listener = listener;
    }

    /**
     * 选择事件的回调接口
     */
    public interface OnThingSelectListener {

        /**
         * 选择了便签
         *
         * @param thing 被选择的便签
         */
        void onThingSelected(Thing thing);
    }

    /**
     * 便签的ViewHolder
     */
    private class ViewHolder {
        public TextView titleText;
        public TextView tagsText;//右上角的标签
        public TextView timeText;
        public TextView levelView;
        public LinearLayout thingLayout;

        public LinearLayout repeatLayout;//右下角-重复
        public TextView repeatSumText;
        public PrintView repeatExpIcon;//用于展开重复的列表的按钮

        public LinearLayout childLayout;//右下角-包了a个便签
        public TextView childSumText;
        public PrintView childExpIcon;

        /**
         * Looks up the row views once so recycled rows skip findViewById; the drag handle in the
         * row layout is hidden in this list.
         */
        public ViewHolder(View thingItemView) {
            thingLayout = (LinearLayout) thingItemView.findViewById(R.id.ly_thing);

            repeatLayout = (LinearLayout) thingItemView.findViewById(R.id.ly_repeat);
            childLayout = (LinearLayout) thingItemView.findViewById(R.id.ly_child);

            titleText = (TextView) thingItemView.findViewById(R.id.txtTitle);
            levelView = (TextView) thingItemView.findViewById(R.id.txtLevel);
            tagsText = (TextView) thingItemView.findViewById(R.id.txtTags);//右上角的标签
            timeText = (TextView) thingItemView.findViewById(R.id.txtTime);
            repeatSumText = (TextView) thingItemView.findViewById(R.id.txtRepeatSum);
            childSumText = (TextView) thingItemView.findViewById(R.id.txtChildSum);
            repeatExpIcon = (PrintView) thingItemView.findViewById(R.id.pv_RepeatExp);
            childExpIcon = (PrintView) thingItemView.findViewById(R.id.pv_ChildExp);
            thingItemView.findViewById(R.id.pv_drag).setVisibility(View.GONE);
        }
    }

    /**
     * 便签列表的的Adapter
     */
    private class ThingListAdapter extends BaseAdapter {
        private Resources resources;
        private LayoutInflater inflater;
        private ThingTreeData treeData;
        /**
         * Level backgrounds indexed by priority minus one; recycled in onDestroyView.
         */
        private TypedArray levelDrawables;
        /**
         * Colors are resolved once in the constructor; widthLimit is the screen width less 16 dp,
         * the room time and tags get on one line.
         */
        private int textColor, grayColor, finishColor, timeOutColor, nearTimeColor, widthLimit = 0;

        public ThingListAdapter(Context context, ThingTreeData treeData) {
            inflater = LayoutInflater.from(context);
            resources = context.getResources();
            this.treeData = treeData;
            resources = context.getResources();
            this.levelDrawables = resources.obtainTypedArray(R.array.level_arr);
            this.textColor = ContextCompat.getColor(context, R.color.textColor);
            this.grayColor = ContextCompat.getColor(context, R.color.textColorGary);
            this.timeOutColor = ContextCompat.getColor(context, R.color.timeOut);
            this.finishColor = ContextCompat.getColor(context, R.color.finish);
            this.nearTimeColor = ContextCompat.getColor(context, R.color.nearTime);
            int screenWidth = resources.getDisplayMetrics().widthPixels;
            // Example: if 16 dp is 48 px on a 1080-px-wide screen, widthLimit is 1032.
            widthLimit = screenWidth - DensityUtils.dp2px(context, 16.0F);
        }

        @Override
        public int getCount() {
            // Counts the fragment's treeData, which is the same object passed to this adapter.
            return ThingSelectFragment.this.treeData.size();
        }

        @Override
        public Object getItem(int position) {
            return getThingItem(position);
        }

        public ThingItem getThingItem(int position) {
            return treeData.getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they shift whenever a toggle inserts or removes rows.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are inflated without a parent and the ViewHolder rides on the view tag for
            // reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.thing_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A new listener is set on every bind so a recycled row never reports the position of
            // its earlier use.
            holder.thingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getItemAt returns null for a position the row list no longer holds, so a
                        // stale tap dismisses without a callback.
                        if (position < 0) {
                            return;
                        }
                        ThingItem select = ThingSelectFragment.this.treeData.getItemAt(position);
                        if (select != null) {
                            listener.onThingSelected(select.getThing());
                        }
                    }
                    ThingSelectFragment.this.dismiss();
                }
            });

            // 设置内容
            final ThingItem item = treeData.getItemAt(position);
            Thing thing = item.getThing();
            bindTitle(holder.titleText, thing);
            String tagsText = getTagsText(thing);
            SpannableStringBuilder timeText = buildTimeText(thing);
            holder.tagsText.setText(tagsText);
            holder.timeText.setText(timeText);

            RelativeLayout.LayoutParams rlp = null;
            //判断title和tags是否换行
            float w1 = holder.tagsText.getPaint().measureText(tagsText);//跟右上角字的长度
            float w2 = holder.timeText.getPaint().measureText(timeText.toString());
            int width = (int) (w1 + w2);
            // Tags move below the time when both text widths plus 5 px exceed widthLimit; e.g.
            // with widthLimit 1032, tags 600 px and time 430 px give 1035, so tags go under
            // txtTime, otherwise under txtTitle.
            if (width + 5 > widthLimit) {//换行
                rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.BELOW, R.id.txtTime);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.BELOW, R.id.txtTitle);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            holder.tagsText.setLayoutParams(rlp);
            // Priority 1 maps to the first drawable; the priority must lie between 1 and the array
            // length.
            holder.levelView.setBackground(levelDrawables.getDrawable(thing.getPriority() - 1));

            // The indent is applied as left padding; the toggle handlers read it back from the
            // clicked view's parent to place the rows they reveal.
            holder.thingLayout.setPadding(item.getIndent(), 0, 0, 0);//控制缩进
            // 设置重复的列表的处理
            if (item.isGroupItem() && item.isGroupHead()) {//可以重复
                // getGroupSize counts the head itself and gives -1 when no group entry exists, so
                // only heads with at least one other instance show the badge.
                int count = treeData.getGroupSize(item);
                if (count > 1) {//大于1说明不止父便签，即存在真正的子重复
                    holder.repeatLayout.setVisibility(View.VISIBLE);
                    holder.repeatSumText.setText(String.valueOf(count));//加上父本身
                    holder.repeatLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Group instances take this padding unchanged as their indent.
                            int indent = ((View) v.getParent()).getPaddingLeft();
                            treeData.toggleGroup(item, indent, true);
                            ThingListAdapter.this.notifyDataSetChanged();
                        }
                    });
                    // The icon shows the state before a tap; the handler flips it and
                    // notifyDataSetChanged rebinds.
                    holder.repeatExpIcon.setIconTextRes(item.isGroupExpanded() ? R.string.ico_arrow_up : R.string.ico_arrow_down);
                } else {
                    holder.repeatLayout.setVisibility(View.GONE);//没有子重复存在
                }

            } else {
                holder.repeatLayout.setVisibility(View.GONE);
            }

            // 设置包的便签
            if (item.hasChildren()) {
                // The count can be 0 while hasChildren is still set, e.g. after applyFilter took
                // the only child out of its parent's list; the badge then hides.
                int count = treeData.countChildren(item);
                if (count > 0) {
                    holder.childLayout.setVisibility(View.VISIBLE);
                    // Text is "c" followed by the count, with only the leading "c" tinted
                    // finishColor; e.g. 3 children show c3.
                    SpannableStringBuilder ssb = new SpannableStringBuilder("c" + String.valueOf(count));
                    ssb.setSpan(new ForegroundColorSpan(finishColor), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.childSumText.setText(ssb);
                    holder.childLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int indent = ((View) v.getParent()).getPaddingLeft();
                            // Children are indented 35 px past the padding read here.
                            treeData.toggleChildren(item, indent, true);
                            ThingListAdapter.this.notifyDataSetChanged();

                        }
                    });
                    holder.childExpIcon.setIconTextRes(item.isExpanded() ? R.string.ico_arrow_up : R.string.ico_arrow_down);
                } else {
                    holder.childLayout.setVisibility(View.GONE);
                }
            } else {
                holder.childLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        private String getTagsText(Thing thing) {
            String tags = thing.getTags();
            // Drops the first and last character; e.g. a 5-character value yields its middle 3,
            // and values of 2 characters or fewer give an empty string.
            return tags.length() > 2 ? tags.substring(1, tags.length() - 1) : "";
        }

        private void bindTitle(TextView titleText, Thing thing) {
            titleText.setText(thing.getTitle());
            // Finished titles are grayed and struck through.
            if (thing.getStatus() == Thing.ThingStatus.Finish) {
                titleText.setTextColor(grayColor);
                titleText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else {
                titleText.setTextColor(textColor);
                // Keeping only anti-aliasing matters because a recycled row may still carry the
                // strike-through of a finished thing.
                titleText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            }
        }

        private SpannableStringBuilder buildTimeText(Thing thing) {
            // The start text comes first; if it falls on today, the whole start part takes
            // nearTimeColor.
            String dtFrontStr = DateFormatUtils.format(resources, thing.getDtStart());
            SpannableStringBuilder time = new SpannableStringBuilder(dtFrontStr);

            Calendar cNow = Calendar.getInstance();
            if (DateTime.isSameDay(cNow, thing.getDtStart())) {
                time.setSpan(new ForegroundColorSpan(nearTimeColor), 0, time.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // mid marks where the end part begins; the '~' separator is added only when there is a
            // start text, and the span offsets skip it.
            boolean hasDtFront = !dtFrontStr.isEmpty();
            int mid = time.length();
            String dtBackStr;
            // A finish time wins over the planned end: it is colored timeOutColor if the thing is
            // out of time, else finishColor.
            if (thing.getDtFinish() != null) {
                dtBackStr = DateFormatUtils.format(resources, thing.getDtFinish());
                time.append(hasDtFront ? "~" : "").append(dtBackStr);
                time.setSpan(new ForegroundColorSpan(thing.isOutTime() ? timeOutColor : finishColor),
                        mid + (hasDtFront ? 1 : 0), time.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (thing.getDtEnd() != null) {
                // Without a finish time the end is colored by urgency: out of time, then due
                // today, else gray. E.g. start "9:00" and end "10:00" give "9:00~10:00" with the
                // end span from 5 to 10.
                dtBackStr = DateFormatUtils.format(resources, thing.getDtEnd());
                time.append(hasDtFront ? "~" : "").append(dtBackStr);
                if (thing.isOutTime()) {
                    time.setSpan(new ForegroundColorSpan(timeOutColor), mid + (hasDtFront ? 1 : 0),
                            time.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                } else if (DateTime.isSameDay(cNow, thing.getDtEnd())) {
                    time.setSpan(new ForegroundColorSpan(nearTimeColor), mid + (hasDtFront ? 1 : 0),
                            time.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    time.setSpan(new ForegroundColorSpan(grayColor), mid + (hasDtFront ? 1 : 0),
                            time.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            // With neither finish nor end, only the start text is returned, which may be empty.
            return time;
        }
    }

    /**
     * 按指定逻辑组织的树形便签数据
     */
    private class ThingTreeData {
        /**
         * Keyed by thing id; the first instance seen is the head and is not in its own list.
         */
        private HashMap<String, List<ThingItem>> groupHeaders = new HashMap<>();//ThingId,[] 同一重复便签的其余实例
        /**
         * Keyed by the parent's thing id joined to its recur id; each list holds that parent's
         * direct children, sorted.
         */
        private HashMap<String, List<ThingItem>> childrenByKey = new HashMap<>();//ThingId+RecurId,[] 子便签
        /**
         * The visible rows in display order; expanding inserts lists into it and collapsing
         * removes them.
         */
        private ArrayList<ThingItem> items = new ArrayList<>();

        public ThingTreeData() {
        }

        public void load(List<String> notIncludeThings, ThingListParam param, Thing.ThingStatus status, boolean includeNull)
                throws Exception {
            // Only the row list is cleared here; the two maps are rebuilt by the helpers below.
            items.clear();

            List<Thing> things = null;
            switch (param.getType()) {
                case Thing://单个便签
                    // The factor is "thingId,recurId"; a missing recur id is passed as an empty
                    // string. If the thing is not found the list stays empty.
                    String[] thingTag = param.getFactor().split(",");
                    ThingSys thingSys = new ThingSys();
                    Thing t = thingSys.getThing(thingTag[0], thingTag.length < 2 ? "" : thingTag[1]);
                    things = new ArrayList<>();
                    if (t != null) {
                        things.add(t);//加入自己
                        // Children are fetched with the current status filter, while the thing
                        // itself is always included.
                        List<Thing> children = ThingSys.getChildThings(t.getThingId(), t.getRecurId(), status);
                        for (Thing child : children) {
                            things.add(child);
                        }
                    }
                    break;
                case Tag:
                    Tag t1 = TagSys.getTag(param.getFactor());
                    if (t1 == null) {
                        // This is the error that refreshList turns into a toast.
                        throw new Exception("the tag not exist");
                    }
                    things = new ExpressParser(t1).parse(status, new ArrayList());
                    break;
                case Date:
                    // The factor is "start~end"; both halves must be present and parseable by
                    // DateTime.
                    String[] date = param.getFactor().split("~");
                    things = new ThingSys().getThingsByDate(DateTime.parse(date[0]),
                            DateTime.parse(date[1]), status);
                    break;
                case Express:
                    // A temporary Tag carries the raw expression so the same parser as the Tag
                    // case can run.
                    Tag t2 = new Tag();
                    t2.setExpression(param.getFactor());
                    things = new ExpressParser(t2).parse(status, new ArrayList());
                    break;
                case Search:
                    things = new ThingSys().searchThings(param.getFactor(), status);
                    break;
                default:
                    things = new ArrayList<>();
                    break;
            }

            //筛选出非重复便签
            int size = things.size();
            // Only things with recur type NoRecur become rows; the rest of the loaded list is
            // dropped here.
            for (int i = 0; i < size; i++) {
                Thing thing = things.get(i);
                if (thing.getRecurType() == Thing.ThingRecurType.NoRecur) {//非重复便签
                    // The first ThingItem argument is the list index shifted by one when the null
                    // row is included, leaving 0 for that row.
                    items.add(new ThingItem(i + (includeNull ? 1 : 0), things.get(i)));
                }
            }


            ArrayList<ThingItem> children = new ArrayList<>();

            // Groups are built first, then child lists, while every row is still in items so
            // parents can be found. Both helpers append to children the rows that are then removed
            // from the top level, before filtering and sorting.
            heartBuildGroupMap(children);
            buildChildGroups(children);

            // 从主集合中删除子集合（去除items中作为重复子的以及子便签）
            items.removeAll(children);

            //过滤掉不包括的便签
            applyFilter(notIncludeThings);
            //根据参数进行排序
            DateFormatUtils.sortThings(new ThingListOrderParam(), items);

            //展开所有子便签
            if (isThing) {
                // Only top-level parents are expanded, after sorting, so each parent's children
                // appear right under it.
                expandAll();
            }
            //在头部插入《无》元素
            if (includeNull) {
                // The null row is inserted after filtering and sorting, so it stays at position 0
                // and is not subject to either.
                Thing nullObj = new Thing();
                nullObj.setParentId("");
                nullObj.setParentRId("");
                nullObj.setThingId("");
                nullObj.setRecurId("");
                nullObj.setTitle(getString(R.string.str_null));
                items.add(0, new ThingItem(0L, nullObj));
            }
        }

        private void applyFilter(List<String> notIncludeThings) {
            // Each entry is "id&recurId", or just "id" for an empty recur id.
            if (notIncludeThings != null) {
                for (String thingTag : notIncludeThings) {
                    String[] val = thingTag.split("&");
                    String id = val[0];
                    String rId = val.length > 1 ? val[1] : "";
                    ThingItem item = findItem(id, rId, items);
                    if (item != null) {
                        // If the hidden row's parent is a row whose single child is this one, the
                        // parent loses its child badge.
                        ThingItem parent = findParentItem(item.getThing().getParentId(), item.getThing().getParentRId(), items);
                        if (parent != null && countChildren(parent) == 1) {//只有一个子便签
                            parent.setHasChildren(false);
                        }
                        // Its own child list and its whole group, keyed by thing id alone, are
                        // dropped as well.
                        childrenByKey.remove(id + rId);
                        groupHeaders.remove(id);
                        items.remove(item);
                    }

                    // Runs even when the entry was not a top-level row, so hidden things also
                    // leave every child list and every group instance list.
                    for (List<ThingItem> list : childrenByKey.values()) {
                        ThingItem did = findItem(id, rId, list);
                        if (did != null) {
                            list.remove(did);
                        }
                    }

                    for (List<ThingItem> list : groupHeaders.values()) {
                        ThingItem did = findItem(id, rId, list);
                        if (did != null) {
                            list.remove(did);
                        }
                    }
                }
            }
        }

        public int size() {
            return items.size();
        }

        public ThingItem getItemAt(int position) {
            // Out-of-range positions give null instead of throwing.
            return position >= 0 && position < size() ? items.get(position) : null;
        }

        private void buildChildGroups(List<ThingItem> children) {
            childrenByKey.clear();
            int size = items.size();
            for (int i = 0; i < size; i++) {
                ThingItem current = items.get(i);
                String parentId = current.getThing().getParentId();
                // parentId must be non-null; an empty one marks a root thing.
                if (!parentId.isEmpty()) {//有父便签
                    String parentKey = current.getThing().getParentRId();
                    // A parent not among the loaded rows leaves the thing at top level.
                    ThingItem parent = findParentItem(parentId, parentKey, items);
                    if (parent != null) {
                        parent.setHasChildren(true);//说明他包了便签
                        String key = parentId + parentKey;
                        if (!childrenByKey.containsKey(key)) {
                            childrenByKey.put(key, new ArrayList<ThingItem>());
                        }
                        List<ThingItem> list = childrenByKey.get(key);
                        //处理重复子
                        if (current.isGroupItem()) {
                            // For recurring children only the first instance of each thing id goes
                            // into the parent's list; every instance is still added to children so
                            // it leaves the top level.
                            if (!containsId(current.getThingId(), list)) {//如果父便签的子便签还没有加重复子
                                list.add(current);
                            }
                        } else {
                            list.add(current);
                        }
                        children.add(current);
                    }
                }
            }
            //排序
            for (List<ThingItem> list : childrenByKey.values()) {
                // Each child list is sorted with the default ordering, like the top-level rows.
                DateFormatUtils.sortThings(new ThingListOrderParam(), list);
            }
        }

        private boolean containsId(String id, List<ThingItem> list) {
            for (ThingItem item : list) {
                if (item.getThingId().equals(id)) {
                    return true;
                }
            }
            return false;
        }

        public int countChildren(ThingItem item) {
            // A missing key counts as 0.
            List<ThingItem> list = childrenByKey.get(item.getThingId() + item.getThing().getRecurId());
            return list == null ? 0 : list.size();
        }

        public void toggleChildren(ThingItem item, int indent, boolean changeItemIndent) {
            // Indents are rewritten only when changeItemIndent is true; nested calls pass false to
            // keep existing indents.
            List<ThingItem> list = childrenByKey.get(item.getThingId() + item.getRecurId());
            if (list != null) {
                boolean isParentExpanded = item.isExpanded();
                for (ThingItem child : list) {
                    child.setSelected(false);
                    if (changeItemIndent) {
                        child.setIndent(indent + 35);
                    }
                    // When collapsing, any child whose group is open is closed first, so its
                    // instances are removed with it.
                    if (isParentExpanded && child.isGroupItem() && child.isGroupHead() && child.isGroupExpanded()) {
                        toggleGroup(child, 0, false);
                    }
                }

                // Collapsing removes the children and, recursively, any expanded grandchildren.
                // Expanding inserts them right after the parent; e.g. a parent at index 3 with two
                // children puts them at 4 and 5.
                if (item.isExpanded()) {
                    collapseItems(list);
                } else {
                    int position = items.indexOf(item);
                    items.addAll(position + 1, list);
                }
            }
            // The flag flips even when the parent has no child list.
            item.setExpanded(!item.isExpanded());
        }


        /**
         * 将子便签收起
         */
        private void collapseItems(List<ThingItem> list) {
            // Nested lists are removed before this level, and each nested parent is marked
            // collapsed so a later expand starts closed.
            if (list != null) {
                for (ThingItem item : list) {
                    if (item.hasChildren()) {
                        item.setExpanded(false);
                        collapseItems(childrenByKey.get(item.getThingId() + item.getRecurId()));
                    }
                }
                items.removeAll(list);
            }
        }

        /**
         * 展开所有的子便签
         */
        public void expandAll() {
            // Parents are collected first because toggleChildren inserts into items during
            // iteration; the rows inserted here are not expanded further.
            List<ThingItem> parents = new ArrayList<>();
            for (ThingItem item : items) {
                if (item.hasChildren()) {//是父便签
                    parents.add(item);
                }
            }

            for (ThingItem parent : parents) {
                toggleChildren(parent, 0, true);
            }
        }

        public int getGroupSize(ThingItem item) {
            List<ThingItem> list = groupHeaders.get(item.getThingId());
            // Counts the head: a head with 2 other instances gives 3; -1 when the id has no group.
            return list == null ? -1 : list.size() + 1;
        }

        private void heartBuildGroupMap(List<ThingItem> children) {
            groupHeaders.clear();
            List<ThingItem> list = null;
            int size = items.size();
            for (int i = 0; i < size; i++) {
                ThingItem current = items.get(i);
                // The first instance of a thing id becomes the head and opens a new list. Later
                // instances go into the list created most recently, not one looked up by id, so
                // instances of one thing must be adjacent in items to group correctly.
                if (current.isGroupItem()) {
                    switch (getGroupSize(current)) {
                        case -1://第一个实例作为表头
                            list = new ArrayList<>();
                            current.setGroupHead(true);//说明是父重复
                            current.setGroupExpanded(false);
                            groupHeaders.put(current.getThingId(), list);
                            break;
                        // Non-head instances are queued in children for removal from the top
                        // level.
                        default:
                            list.add(current);
                            children.add(current);
                            current.setGroupHead(false);
                            break;
                    }
                }
            }
        }

        public void toggleGroup(ThingItem header, int indent, boolean isChangeItemIndent) {
            List<ThingItem> list = groupHeaders.get(header.getThingId());
            if (list != null) {
                // Instances take the given indent as is, unlike toggleChildren, which adds 35.
                boolean isHeaderExpanded = header.isGroupExpanded();
                for (ThingItem item : list) {
                    item.setSelected(false);

                    if (isChangeItemIndent) {
                        item.setIndent(indent);
                    }

                    // When closing the group, any instance with open children is collapsed first
                    // so those rows leave too.
                    if (isHeaderExpanded && item.hasChildren() && item.isExpanded()) {
                        toggleChildren(item, 0, false);//收起子项
                    }
                }

                if (isHeaderExpanded) {
                    items.removeAll(list);
                } else {
                    // Opening inserts the instances after the head; if the head's own children are
                    // open they are then collapsed, so only the instance list shows under it.
                    int position = items.indexOf(header);
                    items.addAll(position + 1, list);

                    if (header.hasChildren() && header.isExpanded()) {
                        toggleChildren(header, 0, false);//收起表头的子便签
                    }

                }
            }
            // The flag flips even when the group has no list.
            header.setGroupExpanded(!header.isGroupExpanded());
        }

        //是否存在相同【id和recurId】的元素
        private ThingItem findItem(String id, String recurId, List<ThingItem> list) {
            // Matches on both ids; recurId must be non-null.
            for (ThingItem item : list) {
                if (id.equals(item.getThingId()) && recurId.equals(item.getRecurId())) {
                    return item;
                }
            }
            return null;
        }

        private ThingItem findParentItem(String id, String recurId, List<ThingItem> list) {
            for (ThingItem item : list) {
                // Same comparison as findItem, used here to look up a parent by its ids.
                if (id.equals(item.getThingId()) && recurId.equals(item.getRecurId())) {
                    return item;
                }
            }
            return null;
        }
    }
}
