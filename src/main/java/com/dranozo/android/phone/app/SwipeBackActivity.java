/*
 * Base activity that inflates a swipe-back layout in onCreate and attaches it to itself.
 * Subclasses then choose which swipe directions are active. applySwipeMode relies on onCreate
 * having run, since the layout field stays null until then.
 */
package com.dranozo.android.phone.app;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.utils.SwipeBackLayout;

/**
 * 可滑动返回的窗口。
 */
public class SwipeBackActivity extends BaseActivity {
    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //创建滑动布局。
        swipeBackLayout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.swipe_back_layout, null);
        //添加到当前窗口。
        swipeBackLayout.attachToActivity(this);
    }

    /**
     * 设置滑动的模式。
     * 该方法建议在onCreate()之后进行调用。
     *
     * @param swipeModel 滑动的模式。
     */
    protected void applySwipeMode(SwipeModel swipeModel) {
        swipeBackLayout.setSwipeMode(swipeModel);
    }

    /**
     * 滑动的模式。
     */
    public enum SwipeModel {
        leftNotSwipe,
        OnlyLeftSwipe,
        AllSwipe
    }
}
