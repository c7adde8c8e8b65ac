/*
 * Base for drawable shapes: each holds a package-visible paint, draws itself through a canvas
 * matrix and makes rescaled copies.
 */
package com.dranozo.android.phone.webedit.paintview;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Parcelable;

public abstract class DrawShape implements Parcelable {
    SerializablePaint paint;
    public abstract void draw(Canvas canvas, Matrix canvasMatrix);
    public abstract DrawShape copyScaled(float newScale);
}
