/*
 * Describes which things a list shows, as a type plus a factor string whose format depends on the
 * type, and turns that pair into display titles. The pair round-trips through toString and the
 * string constructor, and equals and hashCode use both parts. getLongName and getName look up the
 * tag, tag group or thing the factor points to through the system classes, or format a date range.
 * For the Express type they walk the factor with the parser's patterns and label each operand
 * through getExpName. Lookup and parse failures are printed and yield an empty or partial title,
 * not an exception.
 */
package com.dranozo.android.phone.thing;

import android.content.Context;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.tag.TagHelper;
import com.dranozo.entity.Tag;
import com.dranozo.entity.TagGroup;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ExpressParser;
import com.dranozo.sys.TagGroupSys;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.regex.Matcher;

/**
 * 列表参数
 */
public class ThingListParam implements Serializable, Cloneable {
    public ThingListParam() {
    }

    public ThingListParam(String param) {
        try {
            String[] fns = param.split(";");
            // Segments are read by position, not by key: the prefixes "type=" and "factor=" are
            // cut off by length. For "type=Search;factor=abc;" this gives Search and "abc". A
            // factor containing ';' comes back only up to that character. If the type segment
            // throws, the factor is never parsed and both defaults stay.
            type = ThingListType.valueOf(fns[0].substring(("type=").length()));
            factor = fns[1].substring(("factor=").length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With the default type, a new instance names the tag whose id is Tag.OUTTIME_TAG_ID.
     */
    private String factor = Tag.OUTTIME_TAG_ID;

    public String getFactor() {
        return factor;
    }

    public void setFactor(String value) {
        this.factor = value;
    }

    private ThingListType type = ThingListType.Tag;

    public ThingListType getType() {
        return type;
    }

    public void setType(ThingListType type) {
        this.type = type;
    }

    /**
     * 获取长名
     */
    public String getLongName(Context context){
        // listName is set only after a case finishes its lookups, so an exception in any case
        // returns "". Compared with getName, this version reports missing or errored tags, shows a
        // single date for a one-day range, and uses the resource text for alarms.
        String listName = "";
        try {
            switch (type) {
                case Tag:

                    Tag tag = TagSys.getTagById(factor);
                    if(tag==null)
                        listName = context.getString(R.string.tagNotExist);
                    else {
                        // A non-empty error message turns the title into the localized word for
                        // tag, a colon, the name, then the localized error word.
                        if(!tag.getErrorMsg().isEmpty()) {

                            listName = context.getString(R.string.tag)+":"+tag.getName()+" "+
                                    context.getString(R.string.error);
                        }else
                            listName = tag.getName();
                    }
                    break;
                case TagGroup:
                    TagGroup tagGroup = new TagGroupSys().getTagGroupById(factor);
                    listName = tagGroup == null ? "" : tagGroup.getName();
                    break;

                case Date:
                    // Date factors hold "start~end". A factor with no '~' makes dateSplit[1]
                    // throw, which the catch turns into "". Parts that do not convert give null
                    // calendars and the localized time error text below.
                    String[] dateSplit = factor.split("~");
                    Calendar startTime = DateTime.toCalendar(dateSplit[0]);
                    Calendar endTime = DateTime.toCalendar(dateSplit[1]);

                    if(startTime!=null && endTime!=null) {
                        if (DateTime.isSameDay(endTime, startTime))
                            listName = DateTime.toDateString(startTime);
                        else {
                            listName = DateTime.toDateString(startTime) + " ~ " + DateTime.toDateString(endTime);
                        }
                    }else
                        listName = context.getString(R.string.time)+context.getString(R.string.error);
                    break;
                case Thing:
                    // Thing factors are "first,second". The second part may be absent, and is then
                    // passed as "".
                    String[] thingSplit = factor.split(",");
                    Thing thing = new ThingSys().getThing(thingSplit[0], thingSplit.length < 2 ? "" : thingSplit[1]);
                    listName = thing == null ? "" : thing.getTitle();
                    break;
                case Search:
                    listName = factor;
                    break;
                case Express:
                    listName = buildExpressionText(context);
                    break;
                case AlarmItem:
                    listName = context.getString(R.string.dueAlarm);
                    break;
                case Childs:
                    // Unlike Thing, this case needs both comma parts and returns "" with fewer.
                    // The thing variable reused here was declared in the Thing case, which shares
                    // the switch's scope.
                    String[] Split = factor.split(",");
                    if(Split.length<2)
                        return "";
                    thing = new ThingSys().getThing(Split[0], Split[1]);
                    listName = thing == null ? "" : thing.getTitle();
                    break;
                case MyGoal:
                    listName = context.getString(R.string.goal);
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return listName;
    }

    /**
     * 获取列表名称
     */
    public String getName(Context context){
        // Shorter title than getLongName: it gives the bare tag name, always shows the full date
        // range even within one day, and uses the literal "Alarm".
        String listName = "";
        try {
            switch (type) {
                case Tag:
                    Tag tag = TagSys.getTagById(factor);
                    listName = tag == null ? "" : tag.getName();
                    break;
                case TagGroup:
                    TagGroup tagGroup = new TagGroupSys().getTagGroupById(factor);
                    listName = tagGroup == null ? "" : tagGroup.getName();
                    break;

                case Date:
                    String[] dateSplit = factor.split("~");
                    Calendar startTime = DateTime.toCalendar(dateSplit[0]);
                    Calendar endTime = DateTime.toCalendar(dateSplit[1]);

                    // If either date fails to convert, this gives "" instead of an error text.
                    listName = startTime == null || endTime == null ?
                            "" : DateTime.toDateString(startTime) + " ~ " + DateTime.toDateString(endTime);
                    break;
                case Thing:
                    String[] thingSplit = factor.split(",");
                    Thing thing = new ThingSys().getThing(thingSplit[0], thingSplit.length < 2 ? "" : thingSplit[1]);
                    listName = thing == null ? "" : thing.getTitle();
                    break;
                case Search:
                    listName = factor;
                    break;
                case Express:
                    listName = buildExpressionText(context);
                    break;
                case AlarmItem:
                    listName = "Alarm";
                    break;
                case Childs:
                    String[] Split = factor.split(",");
                    if(Split.length<2)
                        return "";
                    thing = new ThingSys().getThing(Split[0], Split[1]);
                    listName = thing == null ? "" : thing.getTitle();
                    break;
                case MyGoal:
                    listName = context.getString(R.string.goal);
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return listName;
    }

    /**
     * Rebuilds the factor expression as readable text by taking an operand and then an operator
     * from the front of the remaining string on each pass. Parentheses are skipped and not copied,
     * so the grouping is lost in the title.
     */
    private String buildExpressionText(Context context) {
        String exp = getFactor();

        StringBuilder sb = new StringBuilder();
        boolean find = true;
        // A pass that consumes an operand or an operator runs the loop again. A pass matching
        // neither, or an empty remainder, ends it.
        while (find) {

            while (exp.startsWith("(") || exp.startsWith(")")) {
                //去除 ( )
                exp = exp.substring(1).trim();
            }
            if (exp.length() < 1)
                break;

            Matcher match = ExpressParser.Patterns.TAG_PATTERN.matcher(exp);
            if (match.find()) {
                String curOperand = match.group();

                sb.append(getExpName(context, curOperand));

                // Only the matched length is removed from the front, so the matched operand is
                // taken to be at the start of the remainder.
                exp = exp.substring(curOperand.length()).trim();
                find = true;
            } else
                find = false;

            while (exp.startsWith("(") || exp.startsWith(")")) {
                //去除 ( )
                exp = exp.substring(1).trim();
            }

            match = ExpressParser.Patterns.OPERATOR_PATTERN.matcher(exp);
            if (match.find()) {
                String curOperator = match.group();
                exp = exp.substring(curOperator.length()).trim();
                // Operators are copied as written, with one space on each side.
                sb.append(" " + curOperator + " ");

                find = true;
            }
        }

        return sb.toString();
    }

    /**
     * 根据表达式，获取名称
     */
    public String getExpName(Context context, String exp) {
        // Produces the type label, a colon, then the tag label. If the tag label call throws, the
        // type label and colon are already stored and are returned.
        String listName = "";
        try {
            Tag.TagType tagType = ExpressParser.parseTagType(exp, true);

            TagHelper tagHelper = new TagHelper();
            listName = tagHelper.getTypeLabel(context, tagType) + ":";
            listName += tagHelper.getTagLabel(context, tagType, exp);

        }catch (Exception e){
            e.printStackTrace();
        }
        return listName;
    }


    public enum ThingListType {
        /**
         * 根据标签获取
         */
        Tag,
        /**
         * 根据标签组获取
         */
        TagGroup,
        /**
         * 系统子事项
         */
        Thing,
        /**
         * 获取搜索符合条件的
         */
        Search,
        /**
         * 获取在日期范围的
         */
        Date,
        /**
         * 根据查询表达式获取
         */
        Express,
        /**
         * 闹钟事项
         */
        AlarmItem,
        /**
         * 所有子事项
         */
        Childs,
        /**
         * 所有事项里有目标的
         */
        MyGoal,
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ThingListParam) {
            // Both the type and the factor text must match; the factor is compared by string
            // content.
            return ((ThingListParam) obj).getType().equals(this.getType()) &&
                    ((ThingListParam) obj).getFactor().equals(this.getFactor());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.getType().hashCode() ^
                this.getFactor().hashCode();
    }

    @Override
    public String toString() {
        // Output such as "type=Date;factor=start~end;" is the format the string constructor
        // parses.
        String param = "type=" + getType().name() + ";";
        param += "factor=" + getFactor() + ";";

        return param;
    }

    @Override
    public ThingListParam clone() {
        ThingListParam clone = null;
        try {
            // Both fields are a String and an enum constant, which cannot change, so the shallow
            // copy shares no changeable state.
            clone = (ThingListParam) super.clone();

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }
}
