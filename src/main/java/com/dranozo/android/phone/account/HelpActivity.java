/*
 * Shows the first-use help as a swipeable pager of five full-screen images, with a row of dots
 * that marks the current page. onCreate builds one ImageView per entry in helpImageIds and gives
 * the list to ViewPagerAdapter; initDots then uses the first children of the ll layout as the
 * dots. Swipes arrive in onPageSelected and dot taps arrive in the default branch of onClick. Both
 * go through selectDot, which keeps currentPage and the selected dot in step. The begin button
 * closes the screen, and the web button opens the help URL from ConfigCenter and closes.
 */
package com.dranozo.android.phone.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.SwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次使用时的帮助界面
 */

public class HelpActivity extends SwipeBackActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager viewPager;
    private List<View> pages;
    private ViewPagerAdapter pagerAdapter;
    private Button beginButton;
    /**
     * The array sets the page order and the number of dots; the ll layout must have at least this
     * many ImageView children.
     */
    private static final int[] helpImageIds = new int[]{
            R.drawable.help1,
            R.drawable.help2,
            R.drawable.help3,
            R.drawable.help4,
            R.drawable.help5};

    private ImageView[] dots;

    /**
     * Index of the dot that is currently disabled, which here means selected.
     */
    private int currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);

        // 全屏显示，消除状态栏影响
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        pages = new ArrayList<>();

        // One set of match-parent params is shared by every page image.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        for (int i = 0; i < helpImageIds.length; i++) {
            ImageView img = new ImageView(this);
            // FIT_XY stretches each image to fill the whole page.
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            img.setLayoutParams(lp);
            img.setImageResource(helpImageIds[i]);
            pages.add(img);
        }

        beginButton = (Button) findViewById(R.id.btn_begin);
        beginButton.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        pagerAdapter = new ViewPagerAdapter(pages);

        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(this);

        initDots();

        findViewById(R.id.btn_web).setOnClickListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectDot(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_begin:
                this.finish();
                break;
            case R.id.btn_web:
                // 进入官方帮助网页
                ConfigCenter config = new ConfigCenter();
                Uri uri = Uri.parse(config.getHelpUrl());
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                finish();
                break;
            default:
                // Any other clicked view is a dot, and its tag is the index set in initDots.
                // goToPage may itself fire onPageSelected; if it does, this selectDot call returns
                // early because currentPage already equals index.
                int index = (Integer) v.getTag();
                goToPage(index);
                selectDot(index);
                break;
        }
    }

    private void initDots() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll);

        dots = new ImageView[helpImageIds.length];

        // 循环取得小点图片
        for (int i = 0; i < helpImageIds.length; i++) {
            dots[i] = (ImageView) ll.getChildAt(i);
            dots[i].setEnabled(true);// 都设为未选中状态
            dots[i].setOnClickListener(this);
            dots[i].setTag(i);// 设置位置tag，方便取出与当前位置对应
        }

        currentPage = 0;
        // Page 0 starts selected, which matches the pager's first item.
        dots[currentPage].setEnabled(false);// 设置为选中状态
    }

    private void goToPage(int position) {
        // Indexes outside 0 to 4 are ignored.
        if (position < 0 || position >= helpImageIds.length) {
            return;
        }
        viewPager.setCurrentItem(position);
    }

    // 将当前的选中位置存入currentPage
    private void selectDot(int position) {
        // Out-of-range indexes and the page already selected are ignored. Otherwise the new dot is
        // disabled before the old one is re-enabled and currentPage moves on.
        if (position < 0 || position > helpImageIds.length - 1 || currentPage == position) {
            return;
        }

        dots[position].setEnabled(false);
        dots[currentPage].setEnabled(true);

        currentPage = position;
    }

    /**
     * Serves the fixed page list, adding and removing the same ImageView objects as the pager
     * needs them.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        //界面列表
        private List<View> views;

        public ViewPagerAdapter(List<View> views) {
            this.views = views;
        }

        /**
         * Removes the view at this position from the pager; the view stays in the list so it can
         * be added again later.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {

            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            if (views != null) {
                return views.size();
            }
            return 0;
        }

        /**
         * Adds the page view at child index 0 and returns the view itself as its key, which is why
         * isViewFromObject can compare by identity.
         */
        @Override
        public Object instantiateItem(View container, int position) {

            ((ViewPager) container).addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View container, Object object) {
            return container == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returns null, so the adapter keeps no state of its own across recreation.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }
}
