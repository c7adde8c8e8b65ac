package com.dranozo.android.phone.thing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.thinglist.ThingListOrderParam;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.RecurRule;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ExpressParser;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Date texts of the thing rows, the thing query and sort of a list, and opening the editor.
 */
public class DateFormatUtils {

    /**
     * Short date text of a row column: today, tomorrow, yesterday, "MM-dd" within this year,
     * otherwise "yyyy-MM-dd". A null date gives "".
     */
    public static String format(Resources resources, Calendar c) {
        if (c == null) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        int days = DateTime.daysBetween(now, c);
        if (days == 0) {
            return resources.getString(R.string.date_today);
        } else if (days == 1) {
            return resources.getString(R.string.date_tomorrow);
        } else if (days == -1) {
            return resources.getString(R.string.date_yesterday);
        } else if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return String.format(Locale.getDefault(), "%02d-%02d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        }
        return String.format(Locale.getDefault(), "%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Time-of-day suffix " HH:mm" appended to a date text; "" for null or midnight.
     */
    public static String formatTime(Calendar c) {
        if (c == null || (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0)) {
            return "";
        }
        return String.format(Locale.getDefault(), " %02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * The things of a list with the given status. A missing tag throws "the tag not exist", which
     * the lists show as their load error.
     */
    public static List<Thing> getThings(ThingListParam param, Thing.ThingStatus status) throws Exception {
        List<Thing> things = new ArrayList<>();
        ThingSys thingSys = new ThingSys();
        String[] keys;
        switch (param.getType()) {
            case Tag:
                Tag tag = TagSys.getTag(param.getFactor());
                if (tag == null) {
                    throw new Exception("the tag not exist");
                }
                things = new ExpressParser(tag).parse(status, new ArrayList());
                break;
            case Express:
                Tag expTag = new Tag();
                expTag.setExpression(param.getFactor());
                things = new ExpressParser(expTag).parse(status, new ArrayList());
                break;
            case Date:
                String[] days = param.getFactor().split("~");
                things = thingSys.getThingsByDate(DateTime.parse(days[0]), DateTime.parse(days[1]), status);
                break;
            case Search:
                things = thingSys.searchThings(param.getFactor(), status);
                break;
            case Thing:
                keys = param.getFactor().split(",");
                Thing parent = thingSys.getThing(keys[0], keys.length < 2 ? "" : keys[1]);
                if (parent != null) {
                    things.add(parent);
                    things.addAll(ThingSys.getChildThings(parent.getThingId(), parent.getRecurId(), status));
                }
                break;
            case Childs:
                keys = param.getFactor().split(",");
                Thing owner = thingSys.getThing(keys[0], keys.length < 2 ? "" : keys[1]);
                if (owner != null) {
                    things.addAll(ThingSys.getChildThings(owner.getThingId(), owner.getRecurId(), status));
                }
                break;
            case MyGoal:
                things = thingSys.getGoals(status);
                break;
        }
        return things;
    }

    /**
     * Sorts things, or ThingItems by their things, in place. The sort is stable, so rows with equal
     * keys keep the order of the query.
     */
    public static <T> void sortThings(ThingListOrderParam orderParam, List<T> list) {
        final ThingListOrderParam.OrderField field = orderParam.getOrderField();
        final boolean desc = orderParam.getOrderDir() == ThingListOrderParam.OrderDir.Desc;
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                Thing a = o1 instanceof ThingItem ? ((ThingItem) o1).getThing() : (Thing) o1;
                Thing b = o2 instanceof ThingItem ? ((ThingItem) o2).getThing() : (Thing) o2;
                switch (field) {
                    case StartTime:
                        return compareTime(a.getDtStart(), b.getDtStart(), desc);
                    case EndTime:
                        return compareTime(a.getDtEnd(), b.getDtEnd(), desc);
                    case CompleteTime:
                        return compareTime(a.getDtFinish(), b.getDtFinish(), desc);
                    case CreateTime:
                        return compareTime(a.getCreateTime(), b.getCreateTime(), desc);
                    case LastMod:
                        return compareTime(a.getLastModify(), b.getLastModify(), desc);
                    case Title:
                        return directed(a.getTitle().compareToIgnoreCase(b.getTitle()), desc);
                    case Custom:
                        return directed(Integer.compare(a.getChildSortNumber(), b.getChildSortNumber()), desc);
                    case Tag:
                        return directed(a.getTags().compareToIgnoreCase(b.getTags()), desc);
                    default:
                        return directed(Integer.compare(a.getPriority(), b.getPriority()), desc);
                }
            }
        });
    }

    private static int directed(int result, boolean desc) {
        return desc ? -result : result;
    }

    /**
     * Things without the time go last in both directions.
     */
    private static int compareTime(Calendar a, Calendar b, boolean desc) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? 1 : -1);
        }
        return directed(a.compareTo(b), desc);
    }

    /**
     * Opens the editor on the thing; for a recurring thing the range says whether this occurrence
     * or the whole series is edited.
     */
    public static void openEdit(Context context, Thing thing, Thing.DoRange doRange) {
        if (thing == null) {
            return;
        }
        Intent intent = new Intent(context, ThingEditActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle args = new Bundle();
        args.putString("doType", ThingEditActivity.DoType.edit.name());
        args.putString("editThingId", thing.getThingId());
        args.putString("editRId", thing.getRecurId());
        args.putString("editRange", doRange.name());
        intent.putExtras(args);
        context.startActivity(intent);
    }

    /**
     * Opens the editor to add a thing to the list: a child of the thing of a Thing list, the tag of
     * a tag list checked, the range of a date list as its time. Free users past the limit get the
     * buy dialog through the fragment manager instead.
     *
     * @param tags full tag names to check, "a&#b&#", or null
     */
    public static void showAddThing(Activity activity, FragmentManager fm, ThingListParam param, boolean speech, boolean photo, String tags) {
        if (Tool.checkThingsLimit(activity, fm)) {
            return;
        }
        Intent intent = new Intent(activity, ThingEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("doType", ThingEditActivity.DoType.add.name());
        String checkedTags = tags == null || tags.isEmpty() ? "" : "&#" + tags;
        switch (param.getType()) {
            case Thing:
                String[] keys = param.getFactor().split(",");
                bundle.putString("doType", ThingEditActivity.DoType.addChild.name());
                bundle.putString("editThingId", keys[0]);
                bundle.putString("editRId", keys.length < 2 ? "" : keys[1]);
                break;
            case Tag:
                Tag tag = TagSys.getTag(param.getFactor());
                if (tag != null && tag.getTagType() == Tag.TagType.General && !checkedTags.contains("&#" + tag.getFullName() + "&#")) {
                    checkedTags = (checkedTags.isEmpty() ? "&#" : checkedTags) + tag.getFullName() + "&#";
                }
                break;
            case Date:
                bundle.putString("addDefTime", param.getFactor());
                break;
        }
        bundle.putString("addCheckedTags", checkedTags);
        bundle.putString("openSpeech", speech ? "1" : "0");
        if (photo) {
            bundle.putString("photo", "1");
        }
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * The editor's time text "start~end" of a thing, "" without a start.
     */
    public String getTimeRange(Thing thing) {
        if (thing.getDtStart() == null) {
            return "";
        }
        return DateTime.toText(thing.getDtStart()) + "~" + (thing.getDtEnd() == null ? "" : DateTime.toText(thing.getDtEnd()));
    }

    /**
     * Parses a relative range of day offsets, "0d" or "0d~1d": the start is the beginning of the
     * first day, the end the last second of the second (of the same day when only one is given).
     */
    public Calendar[] parseTimeRange(String range) {
        String[] parts = range.split("~");
        Calendar start = DateTime.getDayStart(Calendar.getInstance());
        start.add(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[0].trim().replace("d", "")));
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[parts.length - 1].trim().replace("d", "")));
        return new Calendar[]{start, DateTime.defaultEnd(end)};
    }

    /**
     * Readable text of a recurrence rule, e.g. "every 2 week MO,FR ~ 2025-12-31".
     *
     * @param withEnd also tell the last day or the number of times
     */
    public String getRecurNote(Context context, RecurRule rule, boolean withEnd) {
        String unit = context.getResources().getStringArray(R.array.recur_units)[rule.getFreq().ordinal()];
        StringBuilder sb = new StringBuilder(context.getString(R.string.recur_every, rule.getInterval(), unit));
        if (!rule.getByDay().isEmpty()) {
            sb.append(' ').append(TextUtils.join(",", rule.getByDay()));
        }
        if (!rule.getByMonthDay().isEmpty()) {
            sb.append(' ').append(TextUtils.join(",", rule.getByMonthDay()));
        }
        if (withEnd && rule.getUntil() != null) {
            sb.append(" ~ ").append(DateTime.toDateString(rule.getUntil()));
        } else if (withEnd && rule.getCount() > 0) {
            sb.append(", ").append(context.getString(R.string.recur_times, rule.getCount()));
        }
        return sb.toString();
    }
}
