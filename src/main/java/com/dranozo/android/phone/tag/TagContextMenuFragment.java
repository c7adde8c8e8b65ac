/*
 * Shows a full-width dialog, anchored at the bottom of the screen, with a tag's name, type,
 * remark, status and times, and buttons to delete, edit, add a child, toggle use, add to the
 * toolbar, add a desktop shortcut or merge. newInstance sets the tag and the onlyInfo flag
 * straight on the fields. When the dialog is recreated, onSaveInstanceState and onCreate carry
 * them over by tag id, so the tag is ready before onCreateView reads it. Every button goes through
 * the single onClick switch. Most actions dismiss the dialog, either first or only after TagSys
 * reports success. toggleStatus and updateStatusViews keep the button label and the status line in
 * step with the tag.
 */
package com.dranozo.android.phone.tag;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Tag;
import com.dranozo.sys.TagSys;
import com.dranozo.utils.DateTime;

/**
 * Tag编辑快捷菜单
 */

public class TagContextMenuFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set by newInstance or reloaded by id on recreation; every view method dereferences it, so it
     * must be non-null by onCreateView.
     */
    private Tag tag;
    /**
     * When true the whole button row is hidden, leaving a read-only info panel.
     */
    private boolean onlyInfo = false;
    private Button usingButton;
    private TextView statusView;
    /**
     * Captured from the status view's original color so updateStatusViews can switch back from red
     * when the tag is in use again.
     */
    private int defaultStatusColor;//状态of默认颜色

    /**
     * Values are stored in fields, not in an arguments Bundle, so they survive recreation only
     * through onSaveInstanceState and onCreate below.
     */
    public static TagContextMenuFragment newInstance(Tag tag, boolean onlyInfo) {

        TagContextMenuFragment fragment = new TagContextMenuFragment();
        fragment.tag = tag;
        fragment.onlyInfo = onlyInfo;
        return fragment;
    }

    public TagContextMenuFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the tag is looked up again by the id saved in onSaveInstanceState, so the
        // dialog shows the stored state of the tag rather than a kept object.
        if (savedInstanceState != null) {
            tag = TagSys.getTag(savedInstanceState.getString("tagId"));
            onlyInfo = savedInstanceState.getBoolean("onlyInfo");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tag_context_menu_fragment, container, false);

        // requestWindowFeature has to run before the dialog's content is set, which is why it is
        // called here rather than in onStart.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        view.findViewById(R.id.lyBtn).setVisibility(onlyInfo ? View.GONE : View.VISIBLE);

        view.findViewById(R.id.pintView_back).setOnClickListener(this);
        view.findViewById(R.id.btn_del).setOnClickListener(this);
        view.findViewById(R.id.btn_edit).setOnClickListener(this);
        view.findViewById(R.id.btn_addChlid).setOnClickListener(this);
        view.findViewById(R.id.btn_using).setOnClickListener(this);
        view.findViewById(R.id.btn_addTool).setOnClickListener(this);
        view.findViewById(R.id.btn_addDesk).setOnClickListener(this);
        view.findViewById(R.id.btn_magre).setOnClickListener(this);

        //系统Tag禁删除、编辑、合并、添加子标签
        if (tag.getTagType().value() <= 100) {
            // The threshold is inclusive: a tag whose type value is exactly 100 also loses these
            // four buttons.
            view.findViewById(R.id.btn_del).setVisibility(View.GONE);
            view.findViewById(R.id.btn_edit).setVisibility(View.GONE);
            view.findViewById(R.id.btn_addChlid).setVisibility(View.GONE);
            view.findViewById(R.id.btn_magre).setVisibility(View.GONE);
        }

        // Merge can stay visible for non-system types such as Dir but is only enabled for General
        // tags.
        if (!tag.getTagType().equals(Tag.TagType.General))
            view.findViewById(R.id.btn_magre).setEnabled(false);

        //判断如果当前行动清单有标签，就不可添加工具栏
        ThingListParam param = new ThingListParam();
        // Built exactly like the param in addToThingList; contains matches it against the saved
        // shortcut menus using ThingListParam's equality.
        param.setFactor(tag.getTagId());
        param.setType(ThingListParam.ThingListType.Tag);
        if (ConfigCenter.getShortcutMenus().contains(param))
            view.findViewById(R.id.btn_addTool).setEnabled(false);

        // Kept in a field so updateStatusViews can relabel it after every toggle.
        usingButton = (Button) view.findViewById(R.id.btn_using);
        usingButton.setOnClickListener(this);

        TextView nameView = (TextView) view.findViewById(R.id.textView_title);
        nameView.setText(getString(R.string.tag) + ": " + tag.getFullName());


        statusView = (TextView) view.findViewById(R.id.textView_status);
        defaultStatusColor = statusView.getTextColors().getDefaultColor();

        StringBuilder sbText = new StringBuilder();
        sbText.append(getString(R.string.type)).append(": ");
        // General, Dir and the three system types get fixed labels; any other type falls to
        // default and is shown as a term tag with its expression.
        switch (tag.getTagType()) {
            case General:
                sbText.append(getString(R.string.commTag));
                break;
            case Dir:
                sbText.append(getString(R.string.folder));
                break;
            case AllThings:
            case Inbox:
            case OutTimeTodo:
                sbText.append(getString(R.string.systemTag));
                break;
            default:
                sbText.append(getString(R.string.termTag) + "  " + tag.getExpression());
                // The error line appears only when getErrorMsg is non-empty; it is called without
                // a null check.
                if (!tag.getErrorMsg().isEmpty()) {
                    TextView textView = (TextView) view.findViewById(R.id.textView_experror);
                    textView.setText(getString(R.string.express_err) + ":" + tag.getErrorMsg());
                    textView.setVisibility(View.VISIBLE);
                }
                break;
        }
        TextView tyText = (TextView) view.findViewById(R.id.textView_type);
        tyText.setText(sbText.toString());

        TextView remarkText = (TextView) view.findViewById(R.id.textView_remark);
        remarkText.setText(getString(R.string.remark) + ": " + tag.getRemark());

        // Must stay after usingButton, statusView and defaultStatusColor are assigned, since
        // updateStatusViews reads all three.
        updateStatusViews();

        // The builder is reused; its type text was already copied into tyText, so clearing it here
        // is harmless.
        sbText.setLength(0);
        sbText.append(getString(R.string.createTime)).append(": ").append(DateTime.toDateTimeString(tag.getCreateTime())).append("\r\n");
        sbText.append(getString(R.string.updateTime)).append(": ").append(DateTime.toDateTimeString(tag.getLastModify()));
        TextView textDate = (TextView) view.findViewById(R.id.textView_msg);
        textDate.setText(sbText.toString());

        return view;
    }

    private void updateStatusViews() {
        // The button names the action (stop when in use) while the status line names the state, so
        // the same two strings are used in opposite senses; any non-Inuse status is drawn in red
        // (0xdd, 0, 0).
        usingButton.setText(tag.getStatus() == Tag.TagStatus.Inuse ? getString(R.string.stopUsing) : getString(R.string.startUsing));
        (statusView).setText(getString(R.string.status) + ": " + getString(tag.getStatus() == Tag.TagStatus.Inuse ? R.string.startUsing : R.string.stopUsing));
        statusView.setTextColor(tag.getStatus() == Tag.TagStatus.Inuse ? defaultStatusColor : Color.rgb(0xdd, 0, 0));
    }

    @Override
    public void onStart() {
        // The dialog window exists only by onStart, so background, gravity and size are applied
        // here rather than in onCreateView.
        super.onStart();

        //设置整个界面背景黑色样式
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        //获得手机的宽度
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        //设置fragment高度、宽度
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        // Width becomes the full display width, e.g. 1080 px on a 1080-px-wide screen, while the
        // height is kept at whatever the window attributes already hold.
        getDialog().getWindow().setLayout(dm.widthPixels, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match the ones read in onCreate.
        outState.putString("tagId", tag.getTagId());
        outState.putBoolean("onlyInfo", this.onlyInfo);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pintView_back:
                dismiss();
                break;
            case R.id.btn_edit:
                editTag();
                break;
            case R.id.btn_using:
                toggleStatus();
                break;
            case R.id.btn_del:
                StringBuilder sbConfirm = new StringBuilder();
                // With children, e.g. 3, hasChilds is formatted with "3" and delPrompt follows;
                // without children delPrompt1 is used; both end by asking to confirm deleting the
                // full name.
                if (tag.getChilds().size() > 0) {
                    sbConfirm.append(String.format(getString(R.string.hasChilds), String.valueOf(tag.getChilds().size()))).append("\r\n");
                    sbConfirm.append(getString(R.string.delPrompt));
                } else {
                    sbConfirm.append(getString(R.string.delPrompt1));
                }
                sbConfirm.append("\r\n" + getString(R.string.confirm) + getString(R.string.del) + " '" + tag.getFullName() + "'?");
                new AlertDialog.Builder(getContext())
                        .setMessage(sbConfirm)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Only the positive button deletes; deleteTag dismisses this menu
                                // on success and keeps it open on failure.
                                deleteTag();
                            }
                        })
                        .show();
                break;
            case R.id.btn_magre:
                mergeTag();
                break;
            case R.id.btn_addChlid:
                addChild();
                break;
            case R.id.btn_addTool:
                addToThingList();
                break;
            case R.id.btn_addDesk:
                // Same Tag/tagId param as the toolbar entry, but handed to Tool.addListShortcut
                // with the host activity.
                ThingListParam param = new ThingListParam();
                param.setType(ThingListParam.ThingListType.Tag);
                param.setFactor(tag.getTagId());
                new Tool().addListShortcut(getActivity(), param);
                break;
        }
    }

    private void addToThingList() {
        ThingListParam param = new ThingListParam();
        param.setFactor(tag.getTagId());
        param.setType(ThingListParam.ThingListType.Tag);

        // Only a ThingListActivity host gets the shortcut added and its drawer closed; in any
        // other host the click just dismisses.
        FragmentActivity activity = getActivity();
        if (activity instanceof ThingListActivity) {
            ((ThingListActivity) activity).addToShortcut(param);
            ((ThingListActivity) activity).closeDrawer();
        }

        dismiss();
    }

    private void addChild() {
        // The menu closes first, then the add-tag dialog opens with this tag's id as the parent.
        dismiss();
        new TagTreeHelper().showAddTagDialog(getContext(), tag.getTagId());
    }

    private void editTag() {
        dismiss();
        Intent intent = new Intent(getActivity(), TagEditActivity.class);
        Bundle bundle = new Bundle();
        // These extras match what TagEditActivity.onCreate reads: the enum name for doType and the
        // tag id; fromFragment false lets the success toast show there.
        bundle.putString("doType", TagEditActivity.DoType.edit.name());
        bundle.putString("editTagId", tag.getTagId());
        bundle.putBoolean("fromFragment", false);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void mergeTag() {
        dismiss();
        // The activity's fragment manager is used because this dialog is being dismissed.
        TagMargeFragment.newInstance(tag).show(getActivity().getSupportFragmentManager(), "tagMargeFragment");
    }

    /**
     * Flips Inuse and Disable; any status other than Inuse becomes Inuse.
     */
    private void toggleStatus() {
        Tag.TagStatus oldStatus = tag.getStatus();
        tag.setStatus(oldStatus == Tag.TagStatus.Inuse ? Tag.TagStatus.Disable : Tag.TagStatus.Inuse);

        TagSys tagSys = new TagSys();
        // The shared Tag object is changed before saving and put back on failure, so in memory it
        // matches what is stored.
        if (tagSys.updateTag(tag)) {
            // The views are updated before dismissing, so they already match the new status.
            updateStatusViews();
            dismiss();
        } else {
            tag.setStatus(oldStatus);
            Toast.makeText(getContext(), getString(R.string.save) + getString(R.string.fail), Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteTag() {
        // On failure the dialog stays open and a toast reports the error.
        if (new TagSys().deleteTag(tag)) {
            dismiss();
        } else {
            Toast.makeText(getContext(), getString(R.string.del) + getString(R.string.fail), Toast.LENGTH_SHORT).show();
        }
    }
}
