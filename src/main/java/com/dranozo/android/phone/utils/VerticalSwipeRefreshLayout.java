/*
 * A SwipeRefreshLayout that stops intercepting a touch once it moves sideways beyond a threshold.
 * Horizontally scrolling children keep such gestures, while vertical pulls still reach the refresh
 * handling in the superclass.
 */
package com.dranozo.android.phone.utils;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {
    private int touchSlop;
    private float lastX;
    public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // The threshold is the scaled touch slop plus 10 pixels, measured from the
                // ACTION_DOWN position. With a slop of 16, more than 26 px of horizontal travel
                // hands the gesture over.
                if (Math.abs(event.getX() - lastX) > touchSlop+10) {
                    // 将事件交由子 View 处理
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
