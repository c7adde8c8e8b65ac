package com.dranozo.android.phone.thing;

import android.content.Context;
import android.text.TextUtils;

import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

/**
 * Thing jobs that are not tied to one screen: building the next occurrences of recurring things
 * and the share page body of things with their children.
 */
public class ThingHelper {

    /**
     * The choosable button of the main bottom bar.
     */
    public enum MainBottomMenuButton {
        My
    }

    /**
     * Creates the coming occurrences of the recurring things on a worker thread.
     */
    public void startBuildRecurNextThings() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new ThingSys().buildRecurNextThings();
            }
        }).start();
    }

    /**
     * HTML body of the things, each as its title and remark followed by its children, indented.
     *
     * @param ids "thingId" or "thingId,recurId" entries
     */
    public String getBodyIncludeClilds(Context context, String[] ids) {
        StringBuilder sb = new StringBuilder();
        ThingSys thingSys = new ThingSys();
        for (String id : ids) {
            String[] keys = id.split(",");
            Thing thing = thingSys.getThing(keys[0], keys.length > 1 ? keys[1] : "");
            if (thing != null) {
                appendThing(sb, thingSys, thing);
            }
        }
        return sb.toString();
    }

    private void appendThing(StringBuilder sb, ThingSys thingSys, Thing thing) {
        sb.append("<p><b>").append(TextUtils.htmlEncode(String.valueOf(thing.getTitle()))).append("</b></p>");
        if (thing.hasRemark() && !thing.isEncrypt()) {
            sb.append("<div>").append(thing.getRemark()).append("</div>");
        }
        sb.append("<div style='padding-left:20px'>");
        for (Thing child : ThingSys.getChildThings(thing.getThingId(), thing.getRecurId(), Thing.ThingStatus.All)) {
            appendThing(sb, thingSys, child);
        }
        sb.append("</div>");
    }
}
