package com.dranozo.android.phone.tag;

import android.content.Context;
import android.content.Intent;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.recommendtag.RecommendTag;
import com.dranozo.android.phone.recommendtag.RecommendTagStore;
import com.dranozo.entity.Tag;
import com.dranozo.sys.ExpressParser;
import com.dranozo.sys.TagSys;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the tag trees: which tags a thing can carry, the readable names of expression terms,
 * the built-in tag templates and review time sections, and opening the tag editor.
 */
public class TagTreeHelper {

    // TagId="..." and TagFullName="..." terms of an expression
    private static final Pattern TAG_TERM = Pattern.compile("(TagId|TagFullName)\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

    // Positions in R.array.time_simple offered by the review sections, and their time frames
    private static final int[] REVIEW_TIMES = {4, 1, 10, 11, 13, 14};
    private static final String[] REVIEW_CODES = {"-1d~-1d", "0d~0d", "-1tw~-1tw", "0tw~0tw", "-1tM~-1tM", "0tM~0tM"};

    /**
     * A tag a thing can carry: an enabled plain, plan-time or priority tag.
     */
    public static boolean isSelectable(Tag tag) {
        if (tag.getStatus() == Tag.TagStatus.Disable) return false;
        switch (tag.getTagType()) {
            case General:
            case InTime:
            case Prority:
                return true;
            default:
                return false;
        }
    }

    /**
     * The tags a thing gets from this tag: itself when it can carry it, every such tag below a
     * folder, and the tags named by the TagId and TagFullName terms of an expression tag.
     */
    public static List<Tag> collectTags(Tag tag) {
        return collectTags(tag, new HashSet<String>());
    }

    private static List<Tag> collectTags(Tag tag, Set<String> path) {
        List<Tag> tags = new ArrayList<>();
        if (!path.add(tag.getTagId())) return tags;
        switch (tag.getTagType()) {
            case Dir:
                for (Tag child : tag.getChilds()) {
                    tags.addAll(collectTags(child, path));
                }
                break;
            case Multiterm:
                Matcher m = TAG_TERM.matcher(tag.getExpression());
                while (m.find()) {
                    Tag t = m.group(1).equalsIgnoreCase("TagId") ? TagSys.getTag(m.group(2)) : TagSys.getTagByName(m.group(2));
                    if (t != null && !t.equals(tag)) tags.addAll(collectTags(t, path));
                }
                break;
            default:
                if (isSelectable(tag)) tags.add(tag);
                break;
        }
        path.remove(tag.getTagId());
        return tags;
    }

    /**
     * Whether a list of this tag can take new things: the all-things and inbox lists, and a
     * non-folder tag that gives a new thing at least one tag.
     */
    public static boolean canAddThing(Tag tag) {
        switch (tag.getTagType()) {
            case AllThings:
            case Inbox:
                return true;
            case Dir:
                return false;
            default:
                return !collectTags(tag).isEmpty();
        }
    }

    /**
     * Opens the tag editor for a new tag under parentTagId ("" or "0" for the top level).
     */
    public void showAddTagDialog(Context context, String parentTagId) {
        Intent intent = new Intent(context, TagEditActivity.class);
        intent.putExtra("doType", TagEditActivity.DoType.add.name());
        intent.putExtra("parentTagId", parentTagId);
        intent.putExtra("tagExpress", "");
        intent.putExtra("fromFragment", false);
        context.startActivity(intent);
    }

    public String getTagTypeName(Context context, Tag.TagType type) {
        int res;
        switch (type) {
            case AllThings: res = R.string.allThings; break;
            case Inbox: res = R.string.inbox; break;
            case OutTimeTodo: res = R.string.outTimeTodo; break;
            case Outline: res = R.string.outline; break;
            case General: res = R.string.commTag; break;
            case Dir: res = R.string.folder; break;
            case Multiterm: res = R.string.termTag; break;
            case TagId: res = R.string.tagType_TagId; break;
            case TagFullName: res = R.string.tagType_TagFullName; break;
            case Prority: res = R.string.tagType_Prority; break;
            case Title: res = R.string.tagType_Title; break;
            case Remark: res = R.string.tagType_Remark; break;
            case InTime: res = R.string.tagType_InTime; break;
            case StartTime: res = R.string.tagType_StartTime; break;
            case EndTime: res = R.string.tagType_EndTime; break;
            case FinishTime: res = R.string.tagType_FinishTime; break;
            case CreateTime: res = R.string.tagType_CreateTime; break;
            case ModifyTime: res = R.string.tagType_ModifyTime; break;
            case Cycle: res = R.string.tagType_Cycle; break;
            case Alarm: res = R.string.tagType_Alarm; break;
            case HasChild: res = R.string.tagType_HasChild; break;
            case HasParent: res = R.string.tagType_HasParent; break;
            case HasInTime: res = R.string.tagType_HasInTime; break;
            case HasRemark: res = R.string.tagType_HasRemark; break;
            case HasTag: res = R.string.tagType_HasTag; break;
            default: res = R.string.tagType_Goal; break;
        }
        return context.getString(res);
    }

    /**
     * The readable value of one term: the tag's full name for TagId, yes or no for the boolean
     * types, otherwise the value as written.
     */
    public String getExpValueName(Context context, Tag.TagType type, String express) throws Exception {
        String value = ExpressParser.parseValue(express);
        switch (type) {
            case TagId:
                Tag tag = TagSys.getTag(value);
                return tag == null ? value : tag.getFullName();
            case Cycle:
            case Alarm:
            case HasChild:
            case HasParent:
            case HasInTime:
            case HasRemark:
            case HasTag:
            case Goal:
                return context.getString(ExpressParser.parseBoolean(value) ? R.string.yes : R.string.no);
            case AllThings:
                return "";
            default:
                return value;
        }
    }

    /**
     * The tag templates as lists: a root "AttCommon" holding each free template of the catalogue,
     * and below it the template's tags with their expressions. Ids start with "AttCommon"; a tag
     * of a "vip" template keeps that aider.
     */
    public Tag createCommonTag(Context context) {
        Tag root = addTag(null, "AttCommon", context.getString(R.string.commonTag), Tag.TagType.Dir, "");
        for (RecommendTag template : RecommendTagStore.getTags(context)) {
            if (template.getPrice() > 0) continue;
            Tag group = addTag(root, "AttCommon" + template.getId(), template.getName(), Tag.TagType.Dir, "");
            for (RecommendTag child : template.getChilds()) {
                Tag tag = addTag(group, "AttCommon" + child.getId(), child.getName(), Tag.TagType.Multiterm, "");
                tag.setExpression(child.getExpression());
                tag.setAider(template.getAider().isEmpty() ? child.getAider() : template.getAider());
            }
        }
        return root;
    }

    public Tag getForInTimeTag(Context context) {
        return createTimeTag(context, "forInTime", Tag.TagType.InTime);
    }

    public Tag getForCreateTimeTag(Context context) {
        return createTimeTag(context, "forCreateTime", Tag.TagType.CreateTime);
    }

    public Tag getForFinishTag(Context context) {
        return createTimeTag(context, "forFinish", Tag.TagType.FinishTime);
    }

    public Tag getForModifyTimeTag(Context context) {
        return createTimeTag(context, "forModifyTime", Tag.TagType.ModifyTime);
    }

    /**
     * A review section: one expression tag of the given time type per period, from yesterday to
     * this month.
     */
    private Tag createTimeTag(Context context, String id, Tag.TagType type) {
        String[] times = context.getResources().getStringArray(R.array.time_simple);
        Tag root = addTag(null, id, "", Tag.TagType.Dir, "");
        for (int i = 0; i < REVIEW_TIMES.length; i++) {
            addTag(root, id + REVIEW_TIMES[i], times[REVIEW_TIMES[i]], type, REVIEW_CODES[i]);
        }
        return root;
    }

    /**
     * A tag built in memory only, added as the last child of parent (if any). A term type gets the
     * one-term expression type="value".
     */
    private Tag addTag(Tag parent, String id, String name, Tag.TagType type, String value) {
        Tag tag = new Tag();
        tag.setTagId(id);
        tag.setName(name, true);
        tag.setTagType(type);
        if (type != Tag.TagType.Dir) tag.setExpression(new ExpressBuilder().build(type, value));
        if (parent != null) {
            tag.setParentId(parent.getTagId());
            tag.setLevel(parent.getLevel() + 1);
            parent.getChilds().add(tag);
        }
        return tag;
    }
}
