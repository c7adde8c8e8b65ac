package com.dranozo.android.phone.outline;

import android.os.Handler;
import android.os.Looper;

import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The often-used outlines and the pseudo-tags the outline screens show for them and for a search.
 * The often set is stored per account in the client config under "OftenOutline" as
 * "&thingId,recurId&thingId,recurId&".
 */
public class OutlineHelper {
    private static final String CONFIG_KEY = "OftenOutline";
    private static final List<OutlineListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(OutlineListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(OutlineListener listener) {
        listeners.remove(listener);
    }

    /**
     * The often outlines that still exist, are not recycled and are still outlines.
     */
    public static List<Thing> getOutlines() {
        List<Thing> things = new ArrayList<>();
        for (String key : TagSys.getClientConfig(CONFIG_KEY).split("&")) {
            if (key.isEmpty())
                continue;
            String[] ids = key.split(",", 2);
            Thing thing = ThingSys.getThing(ids[0], ids.length < 2 ? "" : ids[1]);
            if (thing != null && !thing.isDel() && thing.isOutline())
                things.add(thing);
        }
        return things;
    }

    public static boolean isOftenOutline(Thing thing) {
        return TagSys.getClientConfig(CONFIG_KEY).contains(keyOf(thing));
    }

    /**
     * Adds the thing to the often outlines (the editor adds every thing that becomes an outline).
     */
    public void addOutline(Thing thing) {
        if (!isOftenOutline(thing)) {
            String keys = TagSys.getClientConfig(CONFIG_KEY);
            TagSys.setClientConfig(CONFIG_KEY, (keys.isEmpty() ? "&" : keys) + keyOf(thing).substring(1));
            refresh();
        }
    }

    public void removeOftenOutline(Thing thing) {
        TagSys.setClientConfig(CONFIG_KEY, TagSys.getClientConfig(CONFIG_KEY).replace(keyOf(thing), "&"));
        refresh();
    }

    /**
     * Tells the listeners that the often outlines may have changed, on the main thread.
     */
    public void refresh() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OutlineListener listener : listeners)
                    listener.onOutlineChanged();
            }
        });
    }

    /**
     * The often-outline node: not a stored tag, so it carries the fixed id "OftenOutline".
     */
    public Tag getOftenOutlineTag() {
        Tag tag = new Tag();
        tag.setTagId("OftenOutline");
        tag.setTagType(Tag.TagType.Goal);
        return tag;
    }

    /**
     * A search over the outlines: id "SearchOutline", the search text in the aider.
     */
    public Tag createSearchTag(String text) {
        Tag tag = new Tag();
        tag.setTagId("SearchOutline");
        tag.setAider(text);
        return tag;
    }

    private static String keyOf(Thing thing) {
        return "&" + thing.getThingId() + "," + thing.getRecurId() + "&";
    }

    public interface OutlineListener {
        void onOutlineChanged();
    }
}
