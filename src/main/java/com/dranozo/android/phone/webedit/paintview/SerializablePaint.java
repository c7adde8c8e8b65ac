package com.dranozo.android.phone.webedit.paintview;

import android.graphics.Paint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * The pen of one stroke: colour and width (in pixels at scale 1) that survive serialisation, and a
 * scale that multiplies the width when the stroke is drawn.
 */
public class SerializablePaint extends Paint implements Serializable {
    private int color;
    private float width;
    private float scale = 1;

    public SerializablePaint(int color, float width) {
        this.color = color;
        this.width = width;
        init();
    }

    public SerializablePaint(SerializablePaint paint) {
        this(paint.color, paint.width);
        this.scale = paint.scale;
    }

    private void init() {
        setAntiAlias(true);
        setStyle(Style.STROKE);
        setStrokeCap(Cap.ROUND);
        setStrokeJoin(Join.ROUND);
        setColor(color);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getActualTextSize() {
        return getTextSize() * scale;
    }

    /**
     * Applies the width at the current scale and returns the paint, ready for the canvas.
     */
    public SerializablePaint setStrokeWidth() {
        setStrokeWidth(width * scale);
        return this;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        init();
    }
}
