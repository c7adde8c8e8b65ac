/*
 * Screen for creating or editing a tag: name, remark, parent tag, and a type that is general,
 * folder or condition-based, with the condition edited in TagExpressFragment. onCreate reads
 * doType and fromFragment from the extras. In edit mode it loads the edited tag; in add mode it
 * applies the parentTagId and tagExpress extras; on recreation it restores the type and parent id
 * from the saved state. Each path ends by passing the parent through onTagSelected and applying
 * setTagType. saveTag builds a new Tag from the fields, calls TagSys.addTag or editTag, acts on
 * the integer result, and returns the tag id through setResult.
 */
package com.dranozo.android.phone.tag;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.entity.Tag;
import com.dranozo.sys.ExpressParser;
import com.dranozo.sys.TagSys;

import java.util.Timer;
import java.util.TimerTask;

public class TagEditActivity extends SwipeBackActivity implements View.OnClickListener, TagSelectOneFragment.OnTagSelectListener {

    /**
     * After onCreate parentTag is never null: a Tag with id "0" stands for no parent. editingTag
     * is loaded only in edit mode.
     */
    private Tag parentTag, editingTag;
    private Tag.TagType tagType = Tag.TagType.General;
    /**
     * Defaults used when the doType extra is missing or unreadable.
     */
    private DoType doType = DoType.add;

    private boolean fromFragment = false;
    /**
     * Created on the main thread, so message 1 sent from the Timer thread in saveTag shows the
     * save button again on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) findViewById(R.id.fab_save).setVisibility(View.VISIBLE);
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_edit_activity);

        findViewById(R.id.ly_parent_tag).setOnClickListener(this);
        findViewById(R.id.ly_close).setOnClickListener(this);
        findViewById(R.id.fab_save).setOnClickListener(this);
        findViewById(R.id.ly_save).setOnClickListener(this);
        findViewById(R.id.pv_del).setOnClickListener(this);

        // Hidden until onTagSelected receives a real parent.
        findViewById(R.id.pv_del).setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();

        // If doType is missing or not an enum name, valueOf throws and doType stays add;
        // fromFragment is then not read either and stays false.
        try {
            doType = DoType.valueOf(bundle.getString("doType"));
            fromFragment = bundle.getBoolean("fromFragment");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((RadioGroup) findViewById(R.id.rdgType)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
                // Any checked id other than folder or term, including general, gives General.
                switch (id) {
                    case R.id.rbtnFolder:
                        setTagType(Tag.TagType.Dir);
                        break;
                    case R.id.rbtnTerm:
                        setTagType(Tag.TagType.Multiterm);
                        break;
                    default:
                        setTagType(Tag.TagType.General);
                        break;
                }
            }
        });

        if (doType == DoType.edit) {
            editingTag = TagSys.getTag(bundle.getString("editTagId"));
            // Fields are filled only on first creation; after recreation the type and parent come
            // from the saved state below.
            if (savedInstanceState == null && editingTag != null) {
                parentTag = TagSys.getTag(editingTag.getParentId());

                String E = editingTag.getExpression();
                // The type is derived by parsing the stored expression, not taken from
                // getTagType(), which is kept when the expression does not parse.
                try {
                    tagType = ExpressParser.parseTagType(E, true);
                } catch (Exception e) {
                    tagType = editingTag.getTagType();
                }
                fillFields();
            }

            // Runs on every creation in edit mode, so the title survives recreation.
            TextView textView = (TextView) findViewById(R.id.textView_title);
            textView.setText(getString(R.string.edit) + getString(R.string.tag));

            //控制输入框不自动弹出键盘
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else if (savedInstanceState == null) {
            String parentId = bundle.getString("parentTagId");
            String Express = bundle.getString("tagExpress");

            // A missing parent id or "0" leaves parentTag null, and the placeholder below takes
            // over.
            if (parentId != null && !parentId.equals("0")) parentTag = TagSys.getTag(parentId);

            TagExpressFragment fragment = (TagExpressFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_tag_express);

            // A non-empty tagExpress extra opens the screen as a Multiterm tag with the full
            // expression editor; otherwise the editor starts in simple mode.
            if (Express != null && !Express.isEmpty()) {
                tagType = Tag.TagType.Multiterm;
                fragment.setExpress(Express);
                fragment.setSimpleMode(false);
            } else {
                fragment.setSimpleMode(true);
            }
            // Checking the radio fires the listener, which calls setTagType.
            checkTagTypeRadio();
        }

        if (savedInstanceState != null) {
            String pId = savedInstanceState.getString("parentTagId");
            // parentTagId is always written by onSaveInstanceState, so it is present here.
            if (!pId.equals("0")) parentTag = TagSys.getTag(pId);
            // The type is saved as its int value and mapped back through the enum's valueOf(int).
            tagType = Tag.TagType.valueOf(savedInstanceState.getInt("tagType"));

            //捕获选择栏目弹框
            TagSelectOneFragment selectOneFragment = (TagSelectOneFragment) getSupportFragmentManager().findFragmentByTag("tagSelectOneDig");
            // Attaches the surviving selector dialog to this new activity instance so a later
            // selection reaches it.
            if (selectOneFragment != null) selectOneFragment.setListener(this);
        }

        // Placeholder parent with id "0", the same value pv_del sets.
        if (parentTag == null) {
            parentTag = new Tag();
            parentTag.setTagId("0");
        }
        // Updates the parent label and the pv_del button to match parentTag.
        onTagSelected(parentTag);

        // Applied last so the note text and the expression panel match the final tagType whichever
        // path ran.
        setTagType(tagType);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only replaces the stored intent; onCreate does not run again, so the fields are not
        // reloaded from the new extras.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tagType", tagType.value());
        outState.putString("parentTagId", parentTag.getTagId());
    }

    private void fillFields() {
        ((EditText) findViewById(R.id.editText_name)).setText(editingTag.getName());
        ((EditText) findViewById(R.id.editText_remark)).setText(editingTag.getRemark());

        // This local shadows the field: the stored type decides whether to load the expression,
        // while checkTagTypeRadio uses the field's parsed type.
        Tag.TagType tagType = editingTag.getTagType();
        if (tagType != Tag.TagType.General && tagType != Tag.TagType.Dir) {
            TagExpressFragment expressFragment = (TagExpressFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_tag_express);
            expressFragment.setExpress(editingTag.getExpression());
        }
        checkTagTypeRadio();
    }

    /**
     * Dir selects folder, General selects general, and any other type selects the term radio;
     * checking fires the type listener.
     */
    private void checkTagTypeRadio() {
        switch (tagType) {
            case Dir:
                ((RadioButton) findViewById(R.id.rbtnFolder)).setChecked(true);
                break;
            case General:
                ((RadioButton) findViewById(R.id.rbtnGeneral)).setChecked(true);
                break;
            default:
                ((RadioButton) findViewById(R.id.rbtnTerm)).setChecked(true);
                break;
        }
    }

    private void saveTag() {
        EditText editText = (EditText) findViewById(R.id.editText_name);
        String name = editText.getText().toString().trim();

        // On an empty name the floating save button is hidden for 5000 ms; the one-shot Timer then
        // posts message 1 to handler and cancels itself.
        if (name.isEmpty()) {
            findViewById(R.id.fab_save).setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.pleaseWrite) + getString(R.string.name), Toast.LENGTH_LONG).show();
            editText.requestFocus();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                    timer.cancel();
                }
            }, 5000);
            return;
        }

        // Both save controls stay hidden until a result comes back, or until the self-reference
        // check returns early.
        findViewById(R.id.fab_save).setVisibility(View.GONE);
        findViewById(R.id.ly_save).setVisibility(View.INVISIBLE);

        Tag tag = new Tag();
        tag.setName(name, true);
        // The parent id is taken from a clone of parentTag, which is "0" when there is no parent.
        tag.setParentId(((Tag) parentTag.clone()).getTagId());
        tag.setRemark(((EditText) findViewById(R.id.editText_remark)).getText().toString().trim());

        // A term type with an empty expression is saved as General; any non-empty expression is
        // saved as Multiterm whatever term subtype was selected.
        switch (tagType) {
            case Dir:
            case General:
                tag.setTagType(tagType);
                break;
            default:
                String Express = ((TagExpressFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_tag_express)).getExpress();
                if (Express.isEmpty())
                    tag.setTagType(Tag.TagType.General);
                else {
                    tag.setExpression(Express);
                    tag.setTagType(Tag.TagType.Multiterm);
                }
                break;
        }
        int result;
        if (doType == DoType.add) {
            TagSys tagSys = new TagSys();
            result = tagSys.addTag(tag);
        } else {
            //检查是否存在自相矛盾选项
            if (isExpressionSelfReferencing(tag)) {
                // Only in edit mode: an expression that names the edited tag itself is rejected,
                // and the save controls are shown again.
                Toast.makeText(this, getString(R.string.tagExpressHasOwn), Toast.LENGTH_LONG).show();

                findViewById(R.id.fab_save).setVisibility(View.VISIBLE);
                findViewById(R.id.ly_save).setVisibility(View.VISIBLE);
                return;
            }

            TagSys tSys = new TagSys();
            // editTag gets both the new Tag and the original, so it can compare them.
            result = tSys.editTag(tag, editingTag);
        }

        findViewById(R.id.fab_save).setVisibility(View.VISIBLE);
        findViewById(R.id.ly_save).setVisibility(View.VISIBLE);

        // -2 means a sibling has the same name, so the name is selected for correction; -4 is
        // reported as the parent being one of the tag's children; any positive value is success;
        // every other value is a generic failure.
        switch (result) {
            case -2:
                Toast.makeText(TagEditActivity.this, getString(R.string.hasBrotherSameName), Toast.LENGTH_LONG).show();
                editText.requestFocus();
                editText.selectAll();
                break;
            case -4:
                Toast.makeText(this, getString(R.string.parentIsChilds), Toast.LENGTH_LONG).show();
                break;
            default:
                if (result > 0) {
                    // A success toast is shown only when fromFragment is false.
                    if (!fromFragment)
                        Toast.makeText(this, getString(R.string.save) + getString(R.string.succeed), Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent();
                    // The caller receives the id held by the Tag object built in this method.
                    intent.putExtra("returnTagId", tag.getTagId());
                    setResult(RESULT_OK, intent);

                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.save) + getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private boolean isExpressionSelfReferencing(Tag tag) {
        // Both sides are lowercased so the match ignores case; it hits when the expression
        // contains the ExpressBuilder text for the edited tag's full name or its id.
        String express = tag.getExpression().toLowerCase();

        ExpressBuilder helper = new ExpressBuilder();
        if (express.contains(helper.build(Tag.TagType.TagFullName, editingTag.getFullName()).toLowerCase())) return true;
        if (express.contains(helper.build(Tag.TagType.TagId, editingTag.getTagId()).toLowerCase())) return true;
        return false;
    }

    private void showParentSelector() {
        //标签窗口选择上级栏目
        TagSelectOneFragment.newInstance(this, true, false, TagSelectOneFragment.SelectRange.AllNoSys, false, true).show(getSupportFragmentManager(), "tagSelectOneDig");
    }

    @Override
    public void onTagSelected(Tag tag) {
        // Id "0" means no parent: the label reads str_null and the clear button is hidden.
        boolean isNull = tag.getTagId().equals("0");

        ((TextView) findViewById(R.id.textView_tagParent)).setText(isNull ? getString(R.string.str_null) : tag.getFullName());

        findViewById(R.id.pv_del).setVisibility(isNull ? View.GONE : View.VISIBLE);
        parentTag = tag;
    }

    private void setTagType(Tag.TagType type) {
        tagType = type;

        String note;
        switch (type) {
            case Dir:
                note = getString(R.string.folderNote);
                break;
            case General:
                note = getString(R.string.commTagNote);
                break;
            default:
                note = getString(R.string.termTagNote);
                break;
        }
        ((TextView) findViewById(R.id.txtTypeNode)).setText(note);

        // Any type other than General or Dir shows the expression panel.
        boolean isTerm = !(type == Tag.TagType.General || type == Tag.TagType.Dir);
        findViewById(R.id.ly_multiterm).setVisibility(isTerm ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ly_close:
                finish();
                break;
            case R.id.ly_save:
            case R.id.fab_save:
                saveTag();
                break;
            case R.id.ly_parent_tag:
                showParentSelector();
                break;

            case R.id.pv_del:
                // Clearing resets to the same "0" placeholder that onCreate uses.
                parentTag = new Tag();
                parentTag.setTagId("0");
                onTagSelected(parentTag);
                break;
        }
    }

    public enum DoType{
        add,edit
    }
}
