/*
 * Records each gesture as a DrawShape and redraws all shapes over the background and fitted
 * picture. A press starts a DrawPath and moves add smoothed segments. A release ends the line, or
 * swaps it for a DrawPoint when nothing moved. contentRect grows over each touched point for
 * getBitmap's crop, and shape changes reach the listener through notifyShapes.
 */
package com.dranozo.android.phone.webedit.paintview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Drawing board: strokes drawn with the finger over a background colour and an optional picture.
 * Each stroke keeps the pen colour and width set when it began.
 */
public class PaintView extends View {
    /**
     * Not final, because onRestoreInstanceState replaces it with the saved list.
     */
    private ArrayList<DrawShape> shapes = new ArrayList<>();
    private final Matrix identity = new Matrix();
    private int color = Color.BLACK;
    private int strokeWidth = 1;
    private int bgColor = Color.WHITE;
    private Bitmap bitmap;
    /**
     * Where the picture sits; fitBitmap recomputes it when the picture or the size changes.
     */
    private final RectF bitmapRect = new RectF();
    /**
     * Bounds of all touches since the last clear, widened by the pen width; undo does not shrink
     * it.
     */
    private final RectF contentRect = new RectF();
    private SerializablePath path;
    private float lastX, lastY;
    private boolean moved;
    private OnDrawListener listener;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnDrawListener {
        void onSizeChanged(int w, int h);

        void onShapesChanged(ArrayList<DrawShape> shapes);
    }

    public void setOnDrawListener(OnDrawListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        invalidate();
    }

    /**
     * The picture to draw on, shown whole and centred in the board.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fitBitmap();
        invalidate();
    }

    private void fitBitmap() {
        // Without a size the rect is left as it is; onSizeChanged fits again once the view is laid
        // out.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0)
            return;
        // The smaller ratio keeps the whole picture visible: a 200x100 picture on a 400x400 board
        // gets scale 2, giving a 400x200 rect from top 100 to 300.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        bitmapRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    public boolean hasContent() {
        return !shapes.isEmpty();
    }

    public void undo() {
        if (!shapes.isEmpty()) {
            shapes.remove(shapes.size() - 1);
            notifyShapes();
        }
    }

    public void clear() {
        shapes.clear();
        contentRect.setEmpty();
        notifyShapes();
    }

    /**
     * The drawing as a picture: cut to the drawn strokes when crop is set (a new drawing),
     * otherwise to the picture being drawn on (or the whole board without one).
     */
    public Bitmap getBitmap(boolean crop) {
        // Renders the board as shown, background and picture included, before cutting out the
        // chosen rect.
        Bitmap all = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(all));
        Rect r = new Rect();
        if (crop)
            contentRect.roundOut(r);
        else if (bitmap != null)
            bitmapRect.round(r);
        else
            r.set(0, 0, getWidth(), getHeight());
        // Clips the rect to the board; with no overlap, as with an empty contentRect, the whole
        // board is returned.
        if (!r.intersect(0, 0, getWidth(), getHeight()))
            return all;
        return Bitmap.createBitmap(all, r.left, r.top, r.width(), r.height());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitBitmap();
        if (listener != null)
            listener.onSizeChanged(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(bgColor);
        if (bitmap != null)
            canvas.drawBitmap(bitmap, null, bitmapRect, null);
        for (DrawShape shape : shapes)
            shape.draw(canvas, identity);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The stroke is added at once so it shows while being drawn.
                path = new SerializablePath();
                path.moveTo(x, y);
                moved = false;
                shapes.add(new DrawPath(path, new SerializablePaint(color, strokeWidth)));
                break;
            case MotionEvent.ACTION_MOVE:
                if (path == null)
                    return false;
                // Curves through the previous point to the midpoint: previous (10,10) and now
                // (20,30) give control (10,10) and end (15,20).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                moved = true;
                break;
            case MotionEvent.ACTION_UP:
                if (path == null)
                    return false;
                if (moved)
                    path.lineTo(x, y);
                else
                    shapes.set(shapes.size() - 1, new DrawPoint(x, y, new SerializablePaint(color, strokeWidth)));
                path = null;
                notifyShapes();
                break;
            default:
                return true;
        }
        RectF point = new RectF(x, y, x, y);
        // Widens the point by the pen width on each side: width 4 at (50,50) spans 46 to 54.
        point.inset(-strokeWidth, -strokeWidth);
        if (contentRect.isEmpty())
            contentRect.set(point);
        else
            contentRect.union(point);
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private void notifyShapes() {
        invalidate();
        if (listener != null)
            listener.onShapesChanged(shapes);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());
        // putParcelableArrayList requires DrawShape to be Parcelable.
        bundle.putParcelableArrayList("shapes", shapes);
        bundle.putParcelable("content", contentRect);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        // The class loader lets the Bundle rebuild the saved shapes as this app's classes.
        bundle.setClassLoader(getClass().getClassLoader());
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        shapes = bundle.getParcelableArrayList("shapes");
        RectF content = bundle.getParcelable("content");
        if (content != null)
            contentRect.set(content);
        notifyShapes();
    }
}
