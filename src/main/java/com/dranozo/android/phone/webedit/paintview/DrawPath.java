/*
 * Freehand stroke shape made of a serializable path and its paint. draw maps the stored path
 * through the canvas matrix into a new Path on each call, so the stored coordinates never change
 * and the shape redraws correctly under any matrix. copyScaled duplicates both path and paint with
 * a new scale.
 */
package com.dranozo.android.phone.webedit.paintview;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

public class DrawPath extends DrawShape {
    private SerializablePath path;

    public DrawPath(SerializablePath path, SerializablePaint paint) {
        this.path = path;
        this.paint = paint;
    }

    @Override
    public void draw(Canvas canvas, Matrix canvasMatrix) {
        Path drawPath = new Path();
        path.transform(canvasMatrix, drawPath);
        canvas.drawPath(drawPath, paint.setStrokeWidth());
    }

    @Override
    public DrawShape copyScaled(float newScale) {
        SerializablePaint newPaint = new SerializablePaint(paint);
        newPaint.setScale(newScale);
        return new DrawPath(new SerializablePath(path), newPaint);
    }

    /**
     * Reads the fields in the order writeToParcel writes them: paint, then path.
     */
    private DrawPath(Parcel in) {
        paint = (SerializablePaint) in.readSerializable();
        path = (SerializablePath) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(paint);
        dest.writeSerializable(path);
    }

    public static final Parcelable.Creator<DrawPath> CREATOR = new Parcelable.Creator<DrawPath>() {
        @Override
        public DrawPath createFromParcel(Parcel in) {
            return new DrawPath(in);
        }

        @Override
        public DrawPath[] newArray(int size) {
            return new DrawPath[size];
        }
    };
}
