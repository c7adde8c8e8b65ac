package com.dranozo.android.phone.collect;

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
 * The often-used collected things and the pseudo-tags the collect screens show for them and for
 * a search. The often set is stored per account in the client config under "OftenCollect" as
 * "&thingId,recurId&thingId,recurId&".
 */
public class OftenCollect {
    private static final String CONFIG_KEY = "OftenCollect";
    private static final List<OftenCollectListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(OftenCollectListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(OftenCollectListener listener) {
        listeners.remove(listener);
    }

    /**
     * The often things that still exist, are not recycled and are still collected.
     */
    public static List<Thing> getThings() {
        List<Thing> things = new ArrayList<>();
        for (String key : TagSys.getClientConfig(CONFIG_KEY).split("&")) {
            if (key.isEmpty())
                continue;
            String[] ids = key.split(",", 2);
            Thing thing = ThingSys.getThing(ids[0], ids.length < 2 ? "" : ids[1]);
            if (thing != null && !thing.isDel() && thing.isCollect())
                things.add(thing);
        }
        return things;
    }

    public static boolean isOften(Thing thing) {
        return TagSys.getClientConfig(CONFIG_KEY).contains(keyOf(thing));
    }

    public void add(Thing thing) {
        if (!isOften(thing)) {
            String keys = TagSys.getClientConfig(CONFIG_KEY);
            TagSys.setClientConfig(CONFIG_KEY, (keys.isEmpty() ? "&" : keys) + keyOf(thing).substring(1));
            refresh();
        }
    }

    public void remove(Thing thing) {
        TagSys.setClientConfig(CONFIG_KEY, TagSys.getClientConfig(CONFIG_KEY).replace(keyOf(thing), "&"));
        refresh();
    }

    /**
     * Tells the listeners that the often things may have changed, on the main thread.
     */
    public void refresh() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OftenCollectListener listener : listeners)
                    listener.onOftenCollectChanged();
            }
        });
    }

    /**
     * The often-collect node: not a stored tag, so it carries the fixed id "OftenOutline" the
     * collect screens test for. Its Outline type makes the tree open it on a tap.
     */
    public Tag getOftenTag() {
        Tag tag = new Tag();
        tag.setTagId("OftenOutline");
        tag.setTagType(Tag.TagType.Outline);
        return tag;
    }

    /**
     * A search over the collected things: id "SearchOutline", the search text in the aider.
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

    public interface OftenCollectListener {
        void onOftenCollectChanged();
    }
}
