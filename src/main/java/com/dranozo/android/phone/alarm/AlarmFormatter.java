/*
 * Turns an alarm's TRIGGER line and its action into display text. A relative trigger is matched
 * whole by a pattern, and its amount and unit letter pick a word from the time_type array; an
 * absolute one is parsed and shown through DateTime.toText; anything else comes back unchanged.
 */
package com.dranozo.android.phone.alarm;

import android.content.Context;

import com.dranozo.android.phone.R;
import com.dranozo.entity.Alarm;
import com.dranozo.utils.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 提醒的显示文本：触发内容和提醒动作。
 */
public class AlarmFormatter {
    // "TRIGGER:-P1D", "TRIGGER:-PT30M", "TRIGGER:-P2W"; "M" without "T" is months.
    private static final Pattern RELATIVE = Pattern.compile("TRIGGER:-P(T?)(\\d+)([MHDW])");
    private static final String ABSOLUTE = "TRIGGER;VALUE=DATE-TIME:";

    /**
     * "TRIGGER:-PT15M" gives "15 minutes before", a zero amount "At the start time", and
     * "TRIGGER;VALUE=DATE-TIME:20250101T080000" the date "2025-01-01 08:00". Other text is shown
     * as it is.
     */
    public String triggerText(Context context, String trigger) {
        if (trigger.startsWith(ABSOLUTE)) {
            Calendar time = parseDateTime(trigger.substring(ABSOLUTE.length()));
            return time == null ? trigger : DateTime.toText(time);
        }
        Matcher m = RELATIVE.matcher(trigger);
        // matches() needs the whole string, so a positive offset such as "TRIGGER:PT15M" or any
        // trailing text is shown raw.
        if (!m.matches())
            return trigger;
        int amount = Integer.parseInt(m.group(2));
        if (amount == 0)
            return context.getString(R.string.alarmAtStart);
        // Positions of R.array.time_type: 0 minutes, 1 hours, 2 days, 3 weeks, 4 months.
        int unit;
        switch (m.group(3)) {
            case "M":
                // The T decides what M means: "TRIGGER:-P2M" gives position 4 (months),
                // "TRIGGER:-PT2M" position 0 (minutes).
                unit = m.group(1).isEmpty() ? 4 : 0;
                break;
            case "H":
                unit = 1;
                break;
            case "D":
                unit = 2;
                break;
            // The pattern admits only M, H, D and W, so only W reaches here.
            default:
                unit = 3;
                break;
        }
        // E.g. "TRIGGER:-PT30M" gives 30 followed by time_type[0].
        return amount + " " + context.getResources().getStringArray(R.array.time_type)[unit];
    }

    /**
     * The sound names follow R.array.alarmSongNames; NoAudio is the continuous reminder.
     */
    public String actionText(Context context, Alarm.AlarmAction action) {
        String[] songs = context.getResources().getStringArray(R.array.alarmSongNames);
        switch (action) {
            case AudioLong:
                return songs[1];
            case AudioMusic:
                return songs[2];
            case NoAudio:
                return context.getString(R.string.alarmContinuous);
            default:
                // Every action not named above, including the default one, gets the first sound
                // name.
                return songs[0];
        }
    }

    private Calendar parseDateTime(String text) {
        try {
            Calendar c = Calendar.getInstance();
            // parse reads from the start and ignores trailing characters, so "20250101T080000Z"
            // parses too, read in the device's time zone.
            c.setTime(new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).parse(text));
            return c;
        } catch (ParseException e) {
            // A null result makes triggerText show the trigger text unchanged.
            return null;
        }
    }
}
