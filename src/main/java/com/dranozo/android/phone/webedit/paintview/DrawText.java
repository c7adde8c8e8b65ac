/*
 * Text shape anchored at a point with its paint. draw maps the anchor through the canvas matrix
 * the same way DrawPoint does and draws the string there. copyScaled builds a copy with a rescaled
 * paint and carries over position, text and sizes.
 */
package com.dranozo.android.phone.webedit.paintview;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class DrawText extends DrawShape {
    private float x = 0, y = 0;
    private String text = "";
    private float[] matrixValues = new float[9];
    private Rect bounds = new Rect();
    private float handleSize = 0, halfTextSize = 0;

    public DrawText(SerializablePaint paint) {
        this.paint = paint;
        // Both sizes follow the paint at construction; with scale 2, handleSize is 30.
        handleSize = 15 * paint.getScale();
        halfTextSize = paint.getActualTextSize() / 2f;
    }

    @Override
    public void draw(Canvas canvas, Matrix canvasMatrix) {
        canvasMatrix.getValues(matrixValues);
        float drawX = x * matrixValues[Matrix.MSCALE_X] + y * matrixValues[Matrix.MSKEW_X] + matrixValues[Matrix.MTRANS_X];
        float drawY = x * matrixValues[Matrix.MSKEW_Y] + y * matrixValues[Matrix.MSCALE_Y] + matrixValues[Matrix.MTRANS_Y];
        canvas.drawText(text, drawX, drawY, paint.setStrokeWidth());
    }

    @Override
    public DrawShape copyScaled(float newScale) {
        SerializablePaint newPaint = new SerializablePaint(paint);
        newPaint.setScale(newScale);
        DrawText copy = new DrawText(newPaint);
        copy.x = x;
        copy.y = y;
        copy.text = text;
        // These overwrite the values the constructor derived from the rescaled paint, so the copy
        // keeps the source's sizes.
        copy.handleSize = handleSize;
        copy.halfTextSize = halfTextSize;
        return copy;
    }

    /**
     * Only the paint is read, so x, y and text keep their field defaults.
     */
    private DrawText(Parcel in) {
        paint = (SerializablePaint) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<DrawText> CREATOR = new Parcelable.Creator<DrawText>() {
        @Override
        public DrawText createFromParcel(Parcel in) {
            return new DrawText(in);
        }

        @Override
        public DrawText[] newArray(int size) {
            return new DrawText[size];
        }
    };
}
