/*
 * Hosts the window's content and lets ViewDragHelper slide it right, finishing the activity once
 * it has left the screen. attachToActivity must run before touches arrive, since the callback uses
 * contentView and activity. The press position saved on ACTION_DOWN feeds canSwipe, and
 * computeScroll keeps the release animation going.
 */
package com.dranozo.android.phone.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dranozo.android.phone.app.SwipeBackActivity.SwipeModel;

/**
 * 滑动返回的容器：把窗口内容放进自己，向右拖过三分之一宽度（或快速向右滑）时关闭窗口。
 * AllSwipe 从任意位置起拖，OnlyLeftSwipe 只从左边缘起拖，leftNotSwipe 左边缘留给侧滑菜单、
 * 从其余位置起拖。
 */
public class SwipeBackLayout extends FrameLayout {
    private final ViewDragHelper dragHelper;
    /**
     * Width in pixels of the 24dp left band that OnlyLeftSwipe and leftNotSwipe test against.
     */
    private final int edgeSize;
    private Activity activity;
    private View contentView;
    private SwipeModel swipeMode = SwipeModel.AllSwipe;
    /**
     * X of the latest press in this layout's coordinates, read by canSwipe when the helper tries
     * to capture.
     */
    private float downX;

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgeSize = DensityUtils.dp2px(context, 24);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the moved-in window content is draggable, and only when the press began
                // where the mode allows.
                return child == contentView && canSwipe();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps the content between its resting place and one width to the right.
                return Math.max(0, Math.min(left, getWidth()));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getWidth();
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                // On a 1080-px wide layout, a release at left 400 (over 360) closes; at left 300
                // it closes only if the rightward fling exceeds 1000 px/s.
                boolean close = xvel > 1000 || child.getLeft() > getWidth() / 3;
                dragHelper.settleCapturedViewAt(close ? getWidth() : 0, 0);
                invalidate();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                // Reached when settling to getWidth(); the isFinishing check stops repeated finish
                // calls from later frames at the same position.
                if (left >= getWidth() && !activity.isFinishing()) {
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                }
            }
        });
    }

    /**
     * Moves the window's content into this layout and this layout into the window.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        contentView = decor.getChildAt(0);
        // The content must leave the decor before addView, since a view can have only one parent.
        decor.removeView(contentView);
        addView(contentView);
        decor.addView(this);
    }

    public void setSwipeMode(SwipeModel swipeMode) {
        this.swipeMode = swipeMode;
    }

    private boolean canSwipe() {
        switch (swipeMode) {
            case OnlyLeftSwipe:
                return downX < edgeSize;
            case leftNotSwipe:
                return downX >= edgeSize;
            default:
                return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Saved before the helper decides, so canSwipe sees this gesture's start.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            downX = ev.getX();
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true))
            ViewCompat.postInvalidateOnAnimation(this);
    }
}
