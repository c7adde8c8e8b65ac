/*
 * Mirrors each moveTo, lineTo and quadTo into actions while also applying it to the Path. Only
 * actions is written out on serialisation, and readObject replays it to rebuild the geometry.
 */
package com.dranozo.android.phone.webedit.paintview;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A path that records its moveTo/lineTo/quadTo calls, so it can be serialised and rebuilt.
 */
public class SerializablePath extends Path implements Serializable {
    /**
     * Kind codes stored as each action's first float, so one array holds both kind and
     * coordinates.
     */
    private static final float MOVE = 0, LINE = 1, QUAD = 2;
    private ArrayList<float[]> actions = new ArrayList<>();

    public SerializablePath() {
    }

    public SerializablePath(SerializablePath path) {
        super(path);
        actions.addAll(path.actions);
    }

    @Override
    public void moveTo(float x, float y) {
        actions.add(new float[]{MOVE, x, y});
        super.moveTo(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        actions.add(new float[]{LINE, x, y});
        super.lineTo(x, y);
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        actions.add(new float[]{QUAD, x1, y1, x2, y2});
        super.quadTo(x1, y1, x2, y2);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Replays through super so the loaded actions are not recorded a second time.
        for (float[] a : actions) {
            if (a[0] == MOVE)
                super.moveTo(a[1], a[2]);
            else if (a[0] == LINE)
                super.lineTo(a[1], a[2]);
            else
                super.quadTo(a[1], a[2], a[3], a[4]);
        }
    }
}
