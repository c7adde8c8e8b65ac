/*
 * Single-dot shape stored in untransformed coordinates together with its paint. draw maps the
 * point through the canvas matrix and draws one dot, and copyScaled keeps the position while
 * rescaling a copy of the paint.
 */
package com.dranozo.android.phone.webedit.paintview;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

public class DrawPoint extends DrawShape {
    private float x, y;
    /**
     * Buffer for the matrix's nine values, reused and refilled on every draw.
     */
    private float[] matrixValues = new float[9];

    public DrawPoint(float x, float y, SerializablePaint paint) {
        this.x = x;
        this.y = y;
        this.paint = paint;
    }

    @Override
    public void draw(Canvas canvas, Matrix canvasMatrix) {
        canvasMatrix.getValues(matrixValues);
        // Applies the matrix's affine entries. With scale 2, no skew and translation (10, 5), the
        // point (3, 4) is drawn at (16, 13).
        float drawX = x * matrixValues[Matrix.MSCALE_X] + y * matrixValues[Matrix.MSKEW_X] + matrixValues[Matrix.MTRANS_X];
        float drawY = x * matrixValues[Matrix.MSKEW_Y] + y * matrixValues[Matrix.MSCALE_Y] + matrixValues[Matrix.MTRANS_Y];
        canvas.drawPoint(drawX, drawY, paint.setStrokeWidth());
    }

    @Override
    public DrawShape copyScaled(float newScale) {
        SerializablePaint newPaint = new SerializablePaint(paint);
        newPaint.setScale(newScale);
        return new DrawPoint(x, y, newPaint);
    }

    /**
     * Must read paint, x and y in the same order writeToParcel writes them.
     */
    private DrawPoint(Parcel in) {
        paint = (SerializablePaint) in.readSerializable();
        x = in.readFloat();
        y = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(paint);
        dest.writeFloat(x);
        dest.writeFloat(y);
    }

    public static final Parcelable.Creator<DrawPoint> CREATOR = new Parcelable.Creator<DrawPoint>() {
        @Override
        public DrawPoint createFromParcel(Parcel in) {
            return new DrawPoint(in);
        }

        @Override
        public DrawPoint[] newArray(int size) {
            return new DrawPoint[size];
        }
    };
}
