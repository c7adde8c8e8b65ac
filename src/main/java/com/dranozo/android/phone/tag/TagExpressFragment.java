/*
 * Edits a tag-filter expression in one of two modes chosen by a checkbox. In full mode the
 * expression is a row of term views separated by operator spinners, and refreshExpress copies that
 * row into the `express` field and the edit text after every change. New or edited terms come from
 * dialog fragments, which report back through the listener callbacks and end in onExpressSelected.
 * In simple mode buildExpress assembles the expression from two tag slots, a time range and a
 * priority level, joined by the operators picked in spinners. getExpress returns the text of
 * whichever mode is active, and onSaveInstanceState, onCreate and onCreateView carry the state and
 * the open dialogs across recreation.
 */
package com.dranozo.android.phone.tag;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.android.phone.utils.FlowLayout;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Tag;
import com.dranozo.sys.ExpressParser;
import com.dranozo.sys.TagSys;
import com.github.johnkil.print.PrintView;

import java.util.regex.Matcher;

/**
 * Each interface matches one kind of dialog: the tag picker calls onTagSelected, the term-type
 * chooser calls onTypeSelected, the text, boolean and level editors call onExpressSelected, and
 * the time dialog calls onTimeSelected.
 */
public class TagExpressFragment extends Fragment
        implements View.OnClickListener, TagSelectOneFragment.OnTagSelectListener, TagTermSelectFragment.OnTagTypeSelectListener, ExpressBuilder.ExpressListener, TagTimeSetFragment.TimeSetListener {

    /**
     * Holds the full-mode row; the add and delete paths keep it alternating term item, operator
     * spinner, term item, starting and ending with a term.
     */
    private FlowLayout expressLayout;
    private EditText expressEdit;
    private LinearLayout allModeLayout, simpleModeLayout;
    private LinearLayout addButton;
    private CheckBox modeCheck;
    private TextView tagText1, tagText2;
    private PrintView tagDel1, tagDel2;
    /**
     * tagOp1, tagOp2 and timeOp are the simple-mode joiners that buildExpress places before tag2,
     * the time term and the level term.
     */
    private Spinner tagOp1, tagOp2, timeOp, timeType, timeSpinner, levelSpinner;

    /**
     * When true, the next dialog result is appended as a new term; when false, it replaces the
     * term at itemIndex. applyType sets it.
     */
    private boolean isAdd = true;
    /**
     * Child index in expressLayout of the term being edited; it stays -1 until an item is clicked,
     * and onExpressSelected ignores edits while it is negative.
     */
    private int itemIndex = -1;
    /**
     * Last known expression text, written by refreshExpress, setExpress and getExpress, and parsed
     * by rebuildItems.
     */
    private String express = "";
    /**
     * Simple-mode slot (1 or 2) that the next tag pick fills; it is set just before the picker
     * opens and is read in onTagSelected.
     */
    private int tagSelectType = 0;
    // A time term holds a frame "start~end", picked as two times in a row.
    private Tag.TagType frameType = Tag.TagType.InTime;
    /**
     * null while the start time is still awaited; it holds the picked start after the first time
     * dialog returns.
     */
    private String timeStart = null;
    /**
     * Initial value for the second (end) time dialog, taken from the part after "~" of the code
     * that applyType received.
     */
    private String timeEnd = "";


    /**
     * After recreation the fragment manager restores any dialog that was open. Each one is looked
     * up by the tag it was shown with and given this fragment as its listener again. The tag
     * strings must match those passed to show() in applyType, onTimeSelected, openTagSelect and
     * onAddClick.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            TagSelectOneFragment tagSelectOneFragment = (TagSelectOneFragment) getActivity().getSupportFragmentManager().findFragmentByTag("TagSelectOneFragment");
            if (tagSelectOneFragment != null)
                tagSelectOneFragment.setListener(this);

            TagTextSetFragment tagTextSetFragment = (TagTextSetFragment) getActivity().getSupportFragmentManager().findFragmentByTag("TagTextSetFragment");
            if (tagTextSetFragment != null)
                tagTextSetFragment.setListener(this);

            TagTimeSetFragment tagTimeFrameSetFragment = (TagTimeSetFragment) getActivity().getSupportFragmentManager().findFragmentByTag("TagTimeFrameSetFragment");
            if (tagTimeFrameSetFragment != null)
                tagTimeFrameSetFragment.setListener(this);

            TagLevelFragment tagLevelFragment = (TagLevelFragment) getActivity().getSupportFragmentManager().findFragmentByTag("TagLevelFragment");
            if (tagLevelFragment != null)
                tagLevelFragment.setListener(this);

            TagIsBoolenFragment tagIsBoolenFragment = (TagIsBoolenFragment) getActivity().getSupportFragmentManager().findFragmentByTag("isCycleFragment");
            if (tagIsBoolenFragment != null)
                tagIsBoolenFragment.setListener(this);

            TagTermSelectFragment tagTermSelectFragment = (TagTermSelectFragment) getActivity().getSupportFragmentManager().findFragmentByTag("TagTermSelectFragment");
            if (tagTermSelectFragment != null)
                tagTermSelectFragment.setListener(this);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initSpinners resets both tag labels to the placeholder, so saved labels must be applied
        // after it. Saved state must also be restored before rebuildItems, so the row is built
        // from the restored text.
        View view = inflater.inflate(R.layout.tag_express_fragment, container, false);
        addButton = (LinearLayout) view.findViewById(R.id.btn_addExpress);
        addButton.setOnClickListener(this);
        expressLayout = (FlowLayout) view.findViewById(R.id.flowLayout);
        expressEdit = (EditText) view.findViewById(R.id.editText_express);

        allModeLayout = (LinearLayout) view.findViewById(R.id.ly_all);
        simpleModeLayout = (LinearLayout) view.findViewById(R.id.ly_simple);

        modeCheck = (CheckBox) view.findViewById(R.id.chk_type);
        modeCheck.setOnClickListener(this);

        tagText1 = (TextView) view.findViewById(R.id.tv_tag1);
        tagText2 = (TextView) view.findViewById(R.id.tv_tag2);
        view.findViewById(R.id.ly_tagSimple1).setOnClickListener(this);
        view.findViewById(R.id.ly_tagSimple2).setOnClickListener(this);

        tagOp1 = (Spinner) view.findViewById(R.id.sp_tagOP1);
        tagOp2 = (Spinner) view.findViewById(R.id.sp_tagOP2);
        timeOp = (Spinner) view.findViewById(R.id.sp_timeOP);
        timeType = (Spinner) view.findViewById(R.id.sp_timeType);
        timeSpinner = (Spinner) view.findViewById(R.id.sp_time);
        levelSpinner = (Spinner) view.findViewById(R.id.sp_level);

        tagDel1 = (PrintView) view.findViewById(R.id.pv_tagDel1);
        tagDel2 = (PrintView) view.findViewById(R.id.pv_tagDel2);

        tagDel1.setOnClickListener(this);
        tagDel2.setOnClickListener(this);

        initSpinners();

        //region saveInstance
        if (savedInstanceState != null) {
            // The saved "express" comes from getExpress, so a fragment saved in simple mode
            // restores buildExpress output, and rebuildItems also parses it into full-mode items.
            // frameType was stored as its int value.
            isAdd = savedInstanceState.getBoolean("isAdd");
            itemIndex = savedInstanceState.getInt("itemIndex");
            express = savedInstanceState.getString("express");
            setTagText(savedInstanceState.getString("TagFullNameSimple1"), true);
            setTagText(savedInstanceState.getString("TagFullNameSimple2"), false);
            tagSelectType = savedInstanceState.getInt("TagSelectType");
            modeCheck.setChecked(savedInstanceState.getBoolean("IsSimpleMode"));
            frameType = Tag.TagType.valueOf(savedInstanceState.getInt("frameType"));
            timeStart = savedInstanceState.getString("timeStart");
            timeEnd = savedInstanceState.getString("timeEnd");
        }
        //endregion


        rebuildItems();
        // Runs last so the panel shown matches the restored checkbox state.
        updateModeView();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read back in onCreateView. getExpress also refreshes the
        // express field as a side effect.
        outState.putInt("TagSelectType", tagSelectType);
        outState.putInt("itemIndex", itemIndex);
        outState.putBoolean("isAdd", isAdd);
        outState.putBoolean("IsSimpleMode", modeCheck.isChecked());
        outState.putInt("frameType", frameType.value());
        outState.putString("timeStart", timeStart);
        outState.putString("timeEnd", timeEnd);
        outState.putString("express", getExpress());

        outState.putString("TagFullNameSimple1", tagText1.getText().toString());
        outState.putString("TagFullNameSimple2", tagText2.getText().toString());

    }

    //region Override Method
    @Override
    public void onClick(View view) {
        // Each delete icon doubles as an opener. If its label still equals the placeholder, the
        // picker opens; otherwise passing null to onTagSelected clears the slot. tagSelectType is
        // set first so the result lands in the right slot.
        switch (view.getId()) {
            case R.id.chk_type:
                updateModeView();
                break;
            case R.id.btn_addExpress:
                onAddClick(view);
                break;
            case R.id.ly_tagSimple1:
                tagSelectType = 1;
                openTagSelect();
                break;
            case R.id.pv_tagDel1:
                tagSelectType = 1;
                if (tagText1.getText().equals(getString(R.string.tagSelect))) {
                    openTagSelect();
                } else {
                    onTagSelected(null);
                }
                break;
            case R.id.ly_tagSimple2:
                tagSelectType = 2;
                openTagSelect();
                break;
            case R.id.pv_tagDel2:
                tagSelectType = 2;
                if (tagText2.getText().equals(getString(R.string.tagSelect))) {
                    openTagSelect();
                } else {
                    onTagSelected(null);
                }

                break;
        }
    }

    @Override
    public void onTagSelected(Tag tag) {
        // In simple mode the pick, or null meaning cleared, sets the label of the slot chosen by
        // tagSelectType. In full mode the tag becomes a TagId term.
        if (modeCheck.isChecked()) {
            setTagText(tag == null ? getString(R.string.tagSelect) : tag.getFullName(), tagSelectType == 1);
        } else {
            onExpressSelected(Tag.TagType.TagId, tag.getTagId());
        }
    }

    @Override
    public void onExpressSelected(Tag.TagType type, String value) {
        // Add path: if the row already has children, an " and " spinner (position 0) goes in
        // before the new term, so terms stay separated; for example row [A] becomes [A, and, B]
        // and the text becomes "A and B". If createItem returns null, nothing is added.
        if (isAdd) {
            TagExpItemView tagExpItemView = createItem(new ExpressBuilder().build(type, value));
            if (tagExpItemView != null) {
                if (expressLayout.getChildCount() > 0) {
                    expressLayout.addView(createOpSpinner(0));
                }
                expressLayout.addView(tagExpItemView);
                refreshExpress();
            }
        } else {
            // Edit path: the term at itemIndex gets the new text. A failure only shows a toast,
            // and refreshExpress still runs.
            if (itemIndex >= 0) {
                try {
                    ((TagExpItemView) expressLayout.getChildAt(itemIndex)).setExpress(new ExpressBuilder().build(type, value));
                } catch (Exception e) {
                    Toast.makeText(getContext(), "set express error", Toast.LENGTH_LONG).show();
                }
                refreshExpress();
            }
        }
    }


    @Override
    public void onTypeSelected(Tag.TagType type) {
        // Gives each term type a default code and opens its editor in add mode. For example,
        // Prority starts at "3~5", and the time types start at "-3day~0day", which applyType
        // splits so the start dialog shows "-3day" and the end dialog "0day". AllThings needs no
        // value and is appended at once.
        switch (type) {
            case TagId:
            case TagFullName:
                applyType(type, "", true);
                break;
            case Title:
            case Remark:
                applyType(type, "", true);
                break;
            case Alarm:
            case HasChild:
            case HasRemark:
            case HasParent:
            case HasInTime:
            case HasTag:
            case Goal:
            case Cycle:
                applyType(type, "true", true);
                break;
            case Prority:
                applyType(type, "3~5", true);
                break;
            case InTime:
            case StartTime:
            case CreateTime:
            case EndTime:
            case FinishTime:
            case ModifyTime:
                applyType(type, "-3day~0day", true);
                break;
            case AllThings:
                addAllThings();
                break;
        }
    }
    //endregion

    /**
     * The first time picked is the start of the frame; the dialog then opens again for the end.
     */
    @Override
    public void onTimeSelected(String timeExp) {
        // On the second call timeStart is already set, so the two times are joined; for example
        // "-3day" then "0day" gives the value "-3day~0day" for frameType. timeStart is cleared
        // only in applyType, before a new frame starts.
        if (timeStart == null) {
            timeStart = timeExp;
            // The end dialog reuses the tag "TagTimeFrameSetFragment", so onCreate reattaches it
            // as well after recreation.
            TagTimeSetFragment.newInstance(this, timeEnd).show(getActivity().getSupportFragmentManager(), "TagTimeFrameSetFragment");
        } else {
            onExpressSelected(frameType, timeStart + "~" + timeExp);
        }
    }
    //endregion

    //region Spinner Event Method
    private void initSpinners() {
        //init spinners
        tagText1.setText(getString(R.string.tagSelect));
        // Both labels start as the placeholder string, which onClick, setTagText and buildExpress
        // compare against to mean "empty slot".
        tagText2.setText(getString(R.string.tagSelect));
        Resources res = getResources();
        ArrayAdapter<String> adapter;
        // One adapter over R.array.op is shared by the three joiner spinners; opText turns their
        // positions into " and ", " or " or " minus ".
        String[] opArr = res.getStringArray(R.array.op);
        adapter = new Tool().createSpinnerAdapter(getContext(), opArr, false);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tagOp1.setAdapter(adapter);
        tagOp1.setSelection(0);
        tagOp2.setAdapter(adapter);
        tagOp2.setSelection(0);
        timeOp.setAdapter(adapter);
        timeOp.setSelection(0);

        opArr = res.getStringArray(R.array.time_type_simple);
        adapter = new Tool().createSpinnerAdapter(getContext(), opArr, false);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeType.setAdapter(adapter);
        timeType.setSelection(0);

        // The positions of time_simple and level_simple are decoded by timeCode and priorityCode,
        // so the order of these arrays must match those switch cases.
        opArr = res.getStringArray(R.array.time_simple);
        adapter = new Tool().createSpinnerAdapter(getContext(), opArr, false);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(adapter);
        timeType.setSelection(0);

        opArr = res.getStringArray(R.array.level_simple);
        adapter = new Tool().createSpinnerAdapter(getContext(), opArr, false);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(adapter);
        levelSpinner.setSelection(0);
    }

    /**
     * Assembles the simple-mode text in the fixed order tag1, tag2, time, level, skipping empty
     * parts. A joiner is added only when something precedes the part, so with tag1 empty tagOp1 is
     * never used. For example, only tag2 plus time position 1 with tagOp2 at 0 gives "<TagId term>
     * and <InTime term 0d~0d>".
     */
    private String buildExpress() {
        StringBuilder express = new StringBuilder();
        ExpressBuilder builder = new ExpressBuilder();
        //region tag1
        String tag1 = tagText1.getText().toString();
        if (!tag1.equals(getString(R.string.tagSelect))) {
            // Labels hold full names. A name that TagSys resolves becomes a TagId term; otherwise
            // the name itself is kept as a TagFullName term.
            Tag realTag = TagSys.getTagByName(tag1);
            if (realTag != null) {
                express.append(builder.build(Tag.TagType.TagId, realTag.getTagId()));
            } else {
                express.append(builder.build(Tag.TagType.TagFullName, tag1));
            }

        }
        //endregion


        //region tag2
        String tag2 = tagText2.getText().toString();
        if (!tag2.equals(getString(R.string.tagSelect))) {
            if (express.length() > 0) {
                if (express.length() > 0) express.append(opText(tagOp1));
            }
            Tag realTag = TagSys.getTagByName(tag2);
            if (realTag != null) {
                express.append(builder.build(Tag.TagType.TagId, realTag.getTagId()));
            } else {
                express.append(builder.build(Tag.TagType.TagFullName, tag2));
            }
        }
        //endregion

        //time
        if (timeSpinner.getSelectedItemPosition() != 0) {
            if (express.length() > 0) express.append(opText(tagOp2));
            express.append(builder.build(timeType(), timeCode()));
        }

        //level
        if (levelSpinner.getSelectedItemPosition() != 0) {
            if (express.length() > 0) express.append(opText(timeOp));
            express.append(builder.build(Tag.TagType.Prority, priorityCode()));
        }


        return express.toString();
    }

    /**
     * Positions 1 to 5 give a single level, and positions 6 to 10 give ranges such as "1~2" or
     * "4~5". Any other position also yields "4~5".
     */
    private String priorityCode() {
        String code;
        switch (levelSpinner.getSelectedItemPosition()) {
            case 8:
                code = "2~3";
                break;
            case 7:
                code = "1~3";
                break;
            case 6:
                code = "1~2";
                break;
            case 5:
                code = "5";
                break;
            case 4:
                code = "4";
                break;
            case 3:
                code = "3";
                break;
            case 2:
                code = "2";
                break;
            case 1:
                code = "1";
                break;
            case 9:
                code = "3~5";
                break;
            default:
            case 10:
                code = "4~5";
                break;

        }
        return code;
    }

    /**
     * Maps a time_simple position to a "start~end" frame; for example position 4 gives "-1d~-1d".
     * Position 0 and unknown positions fall back to "0d~0d", the same as position 1.
     */
    private String timeCode() {
        String code;
        switch (timeSpinner.getSelectedItemPosition()) {
            case 1:
                code = "0d~0d";
                break;
            case 2:
                code = "1d~1d";
                break;
            case 3:
                code = "2d~2d";
                break;
            case 4:
                code = "-1d~-1d";
                break;
            case 5:
                code = "-2d~-2d";
                break;
            case 6:
                code = "0d~1d";
                break;
            case 7:
                code = "1d~2d";
                break;
            case 8:
                code = "0d~2d";
                break;
            case 9:
                code = "-2d~0d";
                break;
            case 10:
                code = "-1tw~-1tw";
                break;
            case 11:
                code = "0tw~0tw";
                break;
            case 12:
                code = "1tw~1tw";
                break;
            case 13:
                code = "-1tM~-1tM";
                break;
            case 14:
                code = "0tM~0tM";
                break;
            case 15:
                code = "1tM~1tM";
                break;
            default:
                code = "0d~0d";
                break;

        }

        return code;
    }

    /**
     * Chooses which date field the simple time term filters on; positions outside 0 to 5 fall back
     * to InTime.
     */
    private Tag.TagType timeType() {
        Tag.TagType code;
        switch (timeType.getSelectedItemPosition()) {
            default:
            case 0:
                code = Tag.TagType.InTime;
                break;
            case 1:
                code = Tag.TagType.FinishTime;
                break;
            case 2:
                code = Tag.TagType.StartTime;
                break;
            case 3:
                code = Tag.TagType.EndTime;
                break;
            case 4:
                code = Tag.TagType.CreateTime;
                break;
            case 5:
                code = Tag.TagType.ModifyTime;
                break;

        }
        return code;
    }

    /**
     * The spaces keep the joined terms apart. Unknown positions give " and ", and the mapping
     * matches refreshExpress and is the inverse of opCode.
     */
    private String opText(Spinner spinner) {
        String code;
        switch (spinner.getSelectedItemPosition()) {
            default:
            case 0:
                code = " and ";
                break;
            case 1:
                code = " or ";
                break;
            case 2:
                code = " minus ";
                break;
        }

        return code;
    }
    //endregion

    //region Flow Layout Event Method
    private void setTagText(String text, boolean isTag1) {
        // The trailing icon is a down arrow for the placeholder and a delete icon otherwise, which
        // matches the branch in onClick. text must not be null, since equals is called on it.
        if (isTag1) {
            tagText1.setText(text);
            tagDel1.setIconTextRes(text.equals(getString(R.string.tagSelect)) ? R.string.ico_arrow_down_small : R.string.ico_del);
        } else {
            tagText2.setText(text);
            tagDel2.setIconTextRes(text.equals(getString(R.string.tagSelect)) ? R.string.ico_arrow_down_small : R.string.ico_del);
        }
    }

    /**
     * Turns this.express into alternating term items and operator spinners after clearing the row.
     * Each pass strips leading parentheses (grouping is dropped), takes the first TAG_PATTERN
     * match and cuts its length off the front, then does the same for OPERATOR_PATTERN and adds a
     * spinner preset by opCode. For example, "t1 or t2" gives [t1, spinner at 1, t2]. The loop
     * stops on empty text, when a pass matches neither a term nor an operator, or when createItem
     * rejects a term.
     */
    private void rebuildItems() {
        TagExpItemView item;
        // This local copy is consumed while parsing; the field keeps the full text.
        String express = this.express, ito;
        expressLayout.removeAllViews();
        boolean hasMatch = true;
        while (hasMatch) {
            while (express.startsWith("(") || express.startsWith(")")) {
                express = express.substring(1).trim();
            }
            if (express.length() < 1) break;
            Matcher matchTerm = ExpressParser.Patterns.TAG_PATTERN.matcher(express);
            if (matchTerm.find()) {
                ito = matchTerm.group();
                express = express.substring(ito.length()).trim();
                item = createItem(ito);
                if (item == null) break;
                expressLayout.addView(item);
                hasMatch = true;
            } else {
                hasMatch = false;
            }

            while (express.startsWith("(") || express.startsWith(")")) {
                express = express.substring(1).trim();
            }
            Matcher matchOp = ExpressParser.Patterns.OPERATOR_PATTERN.matcher(express);
            if (matchOp.find()) {
                ito = matchOp.group();
                express = express.substring(ito.length()).trim();
                expressLayout.addView(createOpSpinner(opCode(ito)));
                hasMatch = true;
            }
        }
    }

    /**
     * Walks the row in order: items contribute getExpress, and spinners contribute their operator
     * word. The exact-class checks skip any other child. The result goes to both the field and the
     * edit text.
     */
    private void refreshExpress() {
        StringBuilder sb = new StringBuilder();
        View v;
        for (int index = 0, count = expressLayout.getChildCount(); index < count; index++) {
            v = expressLayout.getChildAt(index);
            if (v.getClass() == TagExpItemView.class) {
                sb.append(((TagExpItemView) v).getExpress());
            } else if (v.getClass() == Spinner.class) {
                switch (((Spinner) v).getSelectedItemPosition()) {
                    default:
                    case 0:
                        sb.append(" and ");
                        break;
                    case 1:
                        sb.append(" or ");
                        break;
                    case 2:
                        sb.append(" minus ");
                        break;
                }
            }
        }
        this.express = sb.toString();
        expressEdit.setText(this.express);
    }

    private void onAddClick(View v) {
        // The chooser's answer comes back through onTypeSelected.
        TagTermSelectFragment.newInstance(this).show(getActivity().getSupportFragmentManager(), "TagTermSelectFragment");
    }

    private void addAllThings() {
        // Uses the same append rule as the add path of onExpressSelected, with an empty value,
        // whatever isAdd currently holds.
        TagExpItemView tagExpItemView = createItem(new ExpressBuilder().build(Tag.TagType.AllThings, ""));
        if (tagExpItemView != null) {
            if (expressLayout.getChildCount() > 0) {
                expressLayout.addView(createOpSpinner(0));
            }
            expressLayout.addView(tagExpItemView);
            refreshExpress();
        }
    }


    private void applyType(Tag.TagType type, String code, boolean isAdd) {
        // Records add or edit mode for onExpressSelected, then opens the editor for the type,
        // prefilled with the term built from code. Tag types ignore the prefill and open the
        // picker, whose full-mode result is always a TagId term.
        this.isAdd = isAdd;
        String s = new ExpressBuilder().build(type, code);
        switch (type) {
            case TagId:
            case TagFullName:
                openTagSelect();
                break;
            case Title:
            case Remark:
                TagTextSetFragment.newInstance(this, s).show(getActivity().getSupportFragmentManager(), "TagTextSetFragment");
                break;
            case Alarm:
            case HasChild:
            case HasRemark:
            case HasParent:
            case HasInTime:
            case HasTag:
            case Goal:
            case Cycle:
                TagIsBoolenFragment.newInstance(this, s).show(getActivity().getSupportFragmentManager(), "isCycleFragment");
                break;
            case Prority:
                TagLevelFragment.newInstance(this, s).show(getActivity().getSupportFragmentManager(), "TagLevelFragment");
                break;
            case InTime:
            case StartTime:
            case CreateTime:
            case EndTime:
            case FinishTime:
            case ModifyTime:
                // With no "~" in code, the end defaults to "". Resetting timeStart makes the next
                // onTimeSelected call count as the start.
                String[] frame = code.split("~");
                frameType = type;
                timeStart = null;
                timeEnd = frame.length > 1 ? frame[1] : "";
                TagTimeSetFragment.newInstance(this, frame[0]).show(getActivity().getSupportFragmentManager(), "TagTimeFrameSetFragment");
                break;
        }
    }


    //region Item Event Method
    private void onItemClick(TagExpItemView view) {
        // Delete removes the item together with one neighbouring spinner: the spinner after it
        // when the item is first, otherwise the one before. For example, deleting B at index 2 of
        // [A, op, B, op, C] removes indices 1 and 2, leaving [A, op, C]. With two or fewer
        // children, only the item is removed.
        if (view.getDoType() == TagExpItemView.DoType.del) {
            if (expressLayout.getChildCount() > 2) {
                int index = expressLayout.indexOfChild(view);
                if (index == 0) {
                    expressLayout.removeViews(0, 2);
                } else {
                    expressLayout.removeViews(index - 1, 2);
                }
            } else {
                expressLayout.removeView(view);
            }
            refreshExpress();
        } else {
            // Edit parses the type and value back out of the term text and reopens its editor in
            // edit mode. AllThings has no value, so nothing opens, and parse errors appear as a
            // toast.
            itemIndex = expressLayout.indexOfChild(view);
            try {
                String express = view.getExpress();
                Tag.TagType type = ExpressParser.parseTagType(express, true);
                if (type != Tag.TagType.AllThings) {
                    String value = ExpressParser.parseValue(express);
                    applyType(type, value, false);
                }
            } catch (Exception e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
    //endregion


    private TagExpItemView createItem(String express) {
        // Returns null after showing an alert when setExpress throws for the given text; every
        // caller checks for null and then adds nothing. A click on the item goes to onItemClick.
        TagExpItemView item = new TagExpItemView(getContext());
        item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        try {
            item.setExpress(express);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick((TagExpItemView) view);
                }
            });
        } catch (Exception e1) {
            new AlertDialog.Builder(getContext()).setMessage(getString(R.string.tag) + getString(R.string.express) + getString(R.string.error)).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
            item = null;
        }

        return item;
    }


    /**
     * initIndex is a position in R.array.op. Every selection that differs from the last one seen
     * rewrites the expression text; the first report of initIndex after layout does not.
     */
    private Spinner createOpSpinner(final int initIndex) {
        Resources res = getResources();
        String[] opArr = res.getStringArray(R.array.op);
        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, opArr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner opSpinner = new Spinner(getContext());
        opSpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        opSpinner.setGravity(Gravity.CENTER_VERTICAL);
        opSpinner.setAdapter(adapter);
        opSpinner.setPadding(0, DensityUtils.dp2px(getContext(), 6.0F), 0, 0);
        opSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private int lastPosition = initIndex;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == lastPosition) return;
                lastPosition = position;
                // Rebuilds the whole expression text from the row, not just this operator's part.
                refreshExpress();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        int opIndex = initIndex;
        opSpinner.setSelection(opIndex);
        return opSpinner;
    }

    /**
     * Maps an operator token, lower-cased and trimmed, to an R.array.op position: "or" or "+"
     * gives 1, "minus" or "-" gives 2, and "and", "&" or anything else gives 0.
     */
    private int opCode(String key) {
        int opIndex = 0;
        switch (key.toLowerCase().trim()) {
            case "or":
            case "+":
                opIndex = 1;
                break;
            case "minus":
            case "-":
                opIndex = 2;
                break;
            case "and":
            case "&":
                break;
        }
        return opIndex;
    }
    //endregion

    //region OtherMethod


    private void updateModeView() {
        // Checked means simple mode. Switching modes only changes which panel is visible; it does
        // not convert the expression between them.
        boolean isSimpleMode = modeCheck.isChecked();
        modeCheck.setText(isSimpleMode ? R.string.simpleModel : R.string.allModel);
        simpleModeLayout.setVisibility(isSimpleMode ? View.VISIBLE : View.GONE);
        allModeLayout.setVisibility(isSimpleMode ? View.GONE : View.VISIBLE);
        addButton.setVisibility(isSimpleMode ? View.GONE : View.VISIBLE);
    }

    private void openTagSelect() {
        // Shown under the tag that onCreate looks up to reattach the listener.
        TagSelectOneFragment.newInstance(this, false, false, TagSelectOneFragment.SelectRange.AllNoDir, false, true).show(getActivity().getSupportFragmentManager(), "TagSelectOneFragment");

    }

    public void setSimpleMode(boolean isSimple) {
        // setChecked does not fire the checkbox's OnClickListener, so the view update has to be
        // called here directly. Views must already exist.
        modeCheck.setChecked(isSimple);
        updateModeView();
    }

    /**
     * Loads an expression into full mode: it stores the text, shows it in the edit text and
     * rebuilds the row. It needs onCreateView to have run.
     */
    public void setExpress(String express) {
        this.express = express;
        expressEdit.setText(this.express);
        rebuildItems();
    }

    public String getExpress() {
        // In full mode the edit text is read, trimmed, so text typed there directly is what gets
        // returned and stored.
        if (modeCheck.isChecked()) {
            express = buildExpress();
        } else {
            express = expressEdit.getText().toString().trim();
        }
        return express;
    }
    //endregion
}
