/*
 * Shows a row of full-screen intro images in a ViewPager with one dot indicator per image, and
 * offers buttons that open login or registration and then close this screen. The pages and the
 * dots come from the same INTRO_IMAGES array. Swiping reaches updateIndicator through
 * onPageSelected. Tapping a dot reaches it through onClick, which also moves the pager.
 * currentPage is the shared state that tells updateIndicator which dot to switch back when the
 * page changes.
 */
package com.dranozo.android.phone.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 简介界面
 */
public class IntroActivity extends BaseActivity implements ViewPager.OnPageChangeListener,View.OnClickListener {

    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private List<View> pageViews;
    private ImageView[] indicators;
    /**
     * Index of the dot currently drawn disabled, which marks the visible page; updateIndicator
     * re-enables this dot before moving the mark.
     */
    private int currentPage;
    /**
     * The length of this array sets the page count, the dot count and the bounds used by setPage
     * and updateIndicator.
     */
    private static final int[] INTRO_IMAGES = new int[] {
            R.drawable.intro1, R.drawable.intro2,
            R.drawable.intro3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);

        pageViews = new ArrayList<View>();
        // 创建图片集合
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // One ImageView per image; FIT_XY stretches each picture to fill the whole page.
        for(int i =0;i<INTRO_IMAGES.length;i++){
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(mParams);
            imageView.setImageResource(INTRO_IMAGES[i]);
            pageViews.add(imageView);
        }
        findViewById(R.id.btn_sign).setOnClickListener(this);
        findViewById(R.id.btn_regist).setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        adapter = new ViewPagerAdapter(pageViews);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        // Must run after setContentView, because it reads the dot views out of the inflated
        // layout.
        initIndicators();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_sign:
                Intent intent=new Intent(this, LoginActivity.class);
                Bundle bundle=new Bundle();
                // Login is opened with mustWebVerify set to false in its extras.
                bundle.putBoolean("mustWebVerify",false);
                intent.putExtras(bundle);
                startActivity(intent);
                // Finishing removes the intro from the back stack, so Back from login does not
                // return here.
                finish();
                break;
            case R.id.btn_regist:
                this.startActivity(new Intent(this, RegistActivity.class));
                finish();
                break;
            // Any other clicked view is a dot, whose tag holds the page index set in
            // initIndicators.
            default:
            {
                int tag = (Integer) v.getTag();
                // setCurrentItem fires onPageSelected, which moves the dot and sets currentPage;
                // the following updateIndicator call then returns early because currentPage
                // already equals the tag. Example: tapping dot 2 on page 0 marks dot 2 once and
                // re-enables dot 0 once.
                setPage(tag);
                updateIndicator(tag);
                break;
            }
        }
    }

    // ViewPager实现圆点变化，这里用一组ImageView
    private void initIndicators() {
        // Dot i is child i of the ll layout, so its first INTRO_IMAGES.length children must be
        // ImageViews.
        LinearLayout group = (LinearLayout) findViewById(R.id.ll);
        indicators = new ImageView[INTRO_IMAGES.length];
        for (int i = 0; i < INTRO_IMAGES.length; i++) {
            indicators[i] = (ImageView) group.getChildAt(i);
            // Enabled means an inactive dot; only the dot for the current page is disabled.
            indicators[i].setEnabled(true);
            indicators[i].setOnClickListener(this);
            indicators[i].setTag(i);
        }
        currentPage = 0;
        indicators[currentPage].setEnabled(false);
    }

    private void setPage(int pageNum) {
        // Out-of-range page numbers are ignored rather than passed to the pager.
        if (pageNum < 0 || pageNum >= INTRO_IMAGES.length)
            return;
        viewPager.setCurrentItem(pageNum);
    }

    private void updateIndicator(int pos) {
        // Skips invalid positions and the page already marked. Example: moving from 0 to 2
        // disables dot 2, enables dot 0 and sets currentPage to 2.
        if (pos < 0 || pos > INTRO_IMAGES.length - 1 || currentPage == pos)
            return;
        indicators[pos].setEnabled(false);
        indicators[currentPage].setEnabled(true);
        currentPage = pos;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the dots in step with swipes.
        updateIndicator(position);
    }

    /**
     * Serves a fixed list of pre-built views, using each view itself as its page key.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        private List<View> views;

        public ViewPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            // A null list yields zero pages instead of failing.
            return views != null ? views.size() : 0;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved across recreation.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }
}
