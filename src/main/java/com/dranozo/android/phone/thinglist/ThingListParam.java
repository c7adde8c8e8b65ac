/*
 * Identifies which thing list a screen shows through a list type plus a factor string, whose
 * meaning depends on the type. It turns that pair into display names, a list status and a sort
 * order. Tag and Thing lists read their stored settings through TagSys and OutlineSys and write
 * them back with saveListStatus and saveListOrder. Every other type uses fixed defaults, and
 * saving does nothing for it. The pair serializes as "type=<Type>;factor=<factor>;" via toString
 * and is read back by the String constructor; equality and hashing use the same two values.
 */
package com.dranozo.android.phone.thinglist;

import android.content.Context;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.tag.TagTreeHelper;
import com.dranozo.entity.OutlineStatus;
import com.dranozo.entity.Tag;
import com.dranozo.entity.TagGroup;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ExpressParser;
import com.dranozo.sys.OutlineSys;
import com.dranozo.sys.TagGroupSys;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.regex.Matcher;

//清单数据参数，用于处理标签、清单树状数据相关功能
public class ThingListParam implements Serializable, Cloneable {
    public enum ThingListType {
        Tag,
        TagGroup,
        Thing,
        Search,
        Date,
        Express,
        AlarmItem,
        Childs,
        MyGoal
    }

    public ThingListParam() {

    }

    /**
     * Expects the toString layout. The first segment, after its 5-character "type=" prefix, names
     * the enum; the second, after its 7-character "factor=" prefix, is the factor. For example,
     * "type=Search;factor=milk;" gives type Search and factor "milk". Any exception is printed.
     * Because type is assigned before factor, a bad second segment still leaves the parsed type in
     * place.
     */
    public ThingListParam(String listParam) {
        if (listParam == null || listParam.isEmpty()) {
            return;
        }
        try {
            String[] params = listParam.split(";");
            type = ThingListType.valueOf(params[0].substring(5));//5:type=
            factor = params[1].substring(7);//7:factor=
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no input, the defaults select a Tag list keyed by Tag.ALL_TAG_ID.
     */
    private ThingListType type = ThingListType.Tag;
    private String factor = Tag.ALL_TAG_ID;

    public String getFactor() {
        return factor;
    }

    public void setFactor(String factor) {
        this.factor = factor;
    }

    public ThingListType getType() {
        return type;
    }

    public void setType(ThingListType type) {
        this.type = type;
    }

    /**
     * Builds a more detailed title than getName. A missing tag gives the tagNotExist text, and a
     * tag with an error message gets the tag label and error text around its name. A date range
     * whose two ends fall on the same day shows a single date. Any exception, such as a Date
     * factor with no '~', is printed, and the name built so far is returned, which is usually "".
     */
    public String getLongName(Context context) {
        String name = "";
        try {
            switch (this.type) {
                case Express:
                    name = getExpressName(context);
                    break;
                case Tag:
                    Tag tag = TagSys.getTag(this.factor);
                    if (tag == null) {
                        name = context.getString(R.string.tagNotExist);
                    } else if (!tag.getErrorMsg().isEmpty()) {
                        name = context.getString(R.string.tag) + ":" + tag.getName() + " " + context.getString(R.string.error);
                    } else {
                        name = tag.getName();
                    }
                    break;
                case TagGroup:
                    TagGroup tagGroup = new TagGroupSys().getTagGroup(this.factor);
                    name = tagGroup == null ? "" : tagGroup.getName();
                    break;
                case Search:
                    name = this.factor;
                    break;
                case Date:
                    String[] days = this.factor.split("~");
                    Calendar dStart = DateTime.parse(days[0]);
                    Calendar dEnd = DateTime.parse(days[1]);
                    if (dStart == null || dEnd == null) {
                        name = context.getString(R.string.time) + context.getString(R.string.error);
                    } else if (DateTime.isSameDay(dEnd, dStart)) {
                        name = DateTime.toDateString(dStart);
                    } else {
                        name = DateTime.toDateString(dStart) + " ~ " + DateTime.toDateString(dEnd);
                    }
                    break;
                case Thing:
                    // Thing factors have the form "first,second" and are passed to
                    // ThingSys.getThing; a factor with no comma passes "" as the second key.
                    String[] pos = this.factor.split(",");
                    Thing t = new ThingSys().getThing(pos[0], pos.length < 2 ? "" : pos[1]);
                    name = t == null ? "" : t.getTitle();
                    break;
                case AlarmItem:
                    name = context.getString(R.string.dueAlarm);
                    break;
                case Childs:
                    String[] split = this.factor.split(",");
                    // Unlike Thing, Childs needs both keys and returns "" directly when the comma
                    // is missing.
                    if (split.length < 2)
                        return "";
                    Thing ct = new ThingSys().getThing(split[0], split[1]);
                    name = ct == null ? "" : ct.getTitle();
                    break;
                case MyGoal:
                    name = context.getString(R.string.goal);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Names one tag term as "<tag type name>:<value name>". ExpressParser resolves the term's tag
     * type, and both parts come from TagTreeHelper. Any failure discards the partial text and
     * returns "".
     */
    public String getExpName(Context context, String exp) {
        String exName = "";
        try {
            Tag.TagType tagType = ExpressParser.parseTagType(exp, true);
            TagTreeHelper tth = new TagTreeHelper();
            exName = tth.getTagTypeName(context, tagType) + ":";
            exName += tth.getExpValueName(context, tagType, exp);
        } catch (Exception e) {
            e.printStackTrace();
            exName = "";
        }
        return exName;
    }

    /**
     * A shorter form of getLongName. A missing tag or tag group gives "", and dates always appear
     * as "start ~ end", even on the same day. Alarm lists get the fixed text "Alarm", and Childs
     * and MyGoal fall back to getLongName.
     */
    public String getName(Context context) {
        String name = "";
        try {
            switch (this.type) {
                case Express:
                    name = getExpressName(context);
                    break;
                case Tag:
                    Tag tag = TagSys.getTag(this.factor);
                    name = tag == null ? "" : tag.getName();
                    break;
                case TagGroup:
                    TagGroup tagGroup = new TagGroupSys().getTagGroup(this.factor);
                    name = tagGroup == null ? "" : tagGroup.getName();
                    break;
                case Search:
                    name = this.factor;
                    break;
                case Date:
                    String[] days = this.factor.split("~");
                    Calendar dStart = DateTime.parse(days[0]);
                    Calendar dEnd = DateTime.parse(days[1]);
                    name = dStart == null || dEnd == null ? "" : DateTime.toDateString(dStart) + " ~ " + DateTime.toDateString(dEnd);
                    break;
                case Thing:
                    String[] pos = this.factor.split(",");
                    Thing t = new ThingSys().getThing(pos[0], pos.length < 2 ? "" : pos[1]);
                    name = t == null ? "" : t.getTitle();
                    break;
                case AlarmItem:
                    name = "Alarm";
                    break;
                case Childs:
                case MyGoal:
                    // These have no shorter name.
                    name = getLongName(context);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Turns the expression stored in the factor into readable text by walking it from left to
     * right. Leading parentheses are skipped, a tag match is replaced by its getExpName text, and
     * an operator match is copied with a space on each side. The loop runs again while a step
     * consumed something, and stops when the text runs out or neither pattern matches. Parentheses
     * therefore never appear in the result; two tag terms joined by one operator give "<name1>
     * <op> <name2>".
     */
    private String getExpressName(Context context) {
        StringBuilder sb = new StringBuilder();
        String exp = getFactor();
        boolean flag = true;
        while (flag) {
            while (exp.startsWith("(") || exp.startsWith(")")) {
                exp = exp.substring(1).trim();
            }
            if (exp.length() < 1) {
                break;
            }
            Matcher matcher = ExpressParser.Patterns.TAG_PATTERN.matcher(exp);
            if (matcher.find()) {
                String tag = matcher.group();
                sb.append(getExpName(context, tag));
                // Drops the matched term's length from the front of the remaining text.
                exp = exp.substring(tag.length()).trim();
                flag = true;
            } else {
                flag = false;
            }
            for (; exp.startsWith("(") || exp.startsWith(")"); exp = exp.substring(1).trim()) {
                ;
            }
            matcher = ExpressParser.Patterns.OPERATOR_PATTERN.matcher(exp);
            if (matcher.find()) {
                String s = matcher.group();
                exp = exp.substring(s.length()).trim();
                sb.append(" " + s + " ");
                flag = true;
            }
        }
        return sb.toString();
    }

    /**
     * True for any TagGroup list and for a Tag list whose tag exists and has type Dir; all other
     * types, and unknown tags, give false.
     */
    public boolean isGroupDir() {
        switch (getType()) {
            case Tag:
                Tag tag = TagSys.getTag(getFactor());
                return tag != null && tag.getTagType() == Tag.TagType.Dir;
            case TagGroup:
                return true;
        }
        return false;
    }

    public boolean isOutline() {
        return getType() == ThingListType.Thing;
    }

    public Thing.ThingStatus getListDisStatus() {
        Thing.ThingStatus dis = Thing.ThingStatus.Todo;
        switch (getType()) {
            case Tag:
                Tag tag = TagSys.getTag(getFactor());
                if (tag != null) {
                    dis = tag.getListStatus();
                }
                break;
            case Thing:
                String[] pos = getFactor().split(",");
                OutlineStatus outline = new OutlineSys().getOutlineStatus(pos[0], pos.length < 2 ? "" : pos[1]);
                dis = outline == null ? Thing.ThingStatus.All : outline.getListStatus();
                break;
        }
        return dis;
    }

    /**
     * Tag lists parse the tag's saved order string; an empty string gives the Level/Desc defaults.
     * Thing lists start from Custom ascending and replace it only when the outline has a non-empty
     * stored order. Other types keep Level/Desc.
     */
    public ThingListOrderParam getListOrderParam() {
        ThingListOrderParam orderParam = new ThingListOrderParam();
        switch (getType()) {
            case Tag:
                Tag tag = TagSys.getTag(getFactor());
                if (tag != null) {
                    orderParam = new ThingListOrderParam(tag.getListOrder());
                }
                break;
            case Thing:
                orderParam.setOrderField(ThingListOrderParam.OrderField.Custom);
                orderParam.setOrderDir(ThingListOrderParam.OrderDir.Asc);
                String[] pos = getFactor().split(",");
                OutlineStatus outline = new OutlineSys().getOutlineStatus(pos[0], pos.length < 2 ? "" : pos[1]);
                if (outline != null && !outline.getListOrder().isEmpty()) {
                    orderParam = new ThingListOrderParam(outline.getListOrder());
                }
                break;
        }
        return orderParam;
    }

    /**
     * Only Tag and Thing lists persist a status, which matches getListDisStatus reading back only
     * these two; other types ignore the call.
     */
    public void saveListStatus(Thing.ThingStatus status) {
        switch (getType()) {
            case Tag:
                new TagSys().saveListStatus(getFactor(), status);
                break;
            case Thing:
                String[] pos = getFactor().split(",");
                new OutlineSys().saveListStatus(pos[0], pos.length < 2 ? "" : pos[1], status);
                break;
        }
    }

    /**
     * Stores the order in its toString form, which getListOrderParam later parses through the
     * ThingListOrderParam String constructor; only Tag and Thing lists are saved.
     */
    public void saveListOrder(ThingListOrderParam orderParam) {
        switch (getType()) {
            case Tag:
                new TagSys().saveListOrder(getFactor(), orderParam.toString());
                break;
            case Thing:
                String[] pos = getFactor().split(",");
                new OutlineSys().saveListOrder(pos[0], pos.length < 2 ? "" : pos[1], orderParam.toString());
                break;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ThingListParam)) return false;
        return ((ThingListParam) o).getType().equals(getType())
                && ((ThingListParam) o).getFactor().equals(getFactor());
    }

    @Override
    public int hashCode() {
        return getType().hashCode() ^ getFactor().hashCode();
    }

    @Override
    public String toString() {
        // This is the layout the String constructor reads back using its fixed prefix lengths.
        return "type=" + this.type.name() + ";factor=" + this.factor + ";";
    }

    @Override
    public ThingListParam clone() {
        // A shallow copy suffices because the fields are an enum and an immutable String, so
        // setters on the copy leave the original unchanged.
        ThingListParam o = null;
        try {
            o = (ThingListParam) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
