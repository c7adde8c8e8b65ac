/*
 * Shows a swipeable intro of three full-screen images with a row of indicator dots, and lets the
 * user go on to sign-in or registration. onCreate builds one ImageView per drawable id and passes
 * the list to the inner PagerAdapter. It also wires the dots, whose tags hold their page index.
 * Swiping reaches onPageSelected and tapping a dot reaches onClick; both end in updateIndicator,
 * which keeps currentPage and the single disabled dot in step. onStart requests external storage
 * write permission whenever it is not yet granted.
 */
package com.dranozo.android.phone.account;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class InitIntroActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

  /**
   * The length of this array sets the page count, the number of indicator dots read from the
   * layout and the bounds used by setPage and updateIndicator, so the layout's indicator row needs
   * at least this many ImageView children.
   */
  private static final int[] introImageIds = new int[]{R.drawable.intro1, R.drawable.intro2,
      R.drawable.intro3};

  private ViewPager viewPager;
  private List<View> pageViews;
  private ViewPagerAdapter pagerAdapter;
  private ImageView[] indicators;
  /**
   * Index of the page whose dot is currently disabled; initIndicators starts it at 0 and only
   * updateIndicator moves it.
   */
  private int currentPage;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.intro_activity);

    pageViews = new ArrayList<>();
    // Each image fills the page. FIT_XY stretches it without keeping the aspect ratio.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    // A single LayoutParams instance is reused for every page view.
    for (int i = 0; i < introImageIds.length; i++) {
      ImageView iv = new ImageView(this);
      iv.setScaleType(ImageView.ScaleType.FIT_XY);
      iv.setLayoutParams(params);
      iv.setImageResource(introImageIds[i]);
      pageViews.add(iv);
    }
    findViewById(R.id.btn_sign).setOnClickListener(this);
    findViewById(R.id.btn_regist).setOnClickListener(this);

    viewPager = findViewById(R.id.viewpager);
    pagerAdapter = new ViewPagerAdapter(pageViews);
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(this);
    // Must run after setContentView because it reads the dot row from the layout; it registers
    // this activity as each dot's click listener, which is what onClick's default branch relies
    // on.
    initIndicators();

  }

  @Override
  protected void onStart() {
    super.onStart();
    // Called on every start rather than once in onCreate, so a permission that is still missing is
    // requested again when the screen comes back.
    requestStoragePermission();
  }


  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_sign:
        Intent intent = new Intent(InitIntroActivity.this, LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("mustWebVerify", false);
        intent.putExtras(bundle);
        startActivity(intent);
        // Finishing here drops the intro from the back stack, so pressing back on the next screen
        // does not return to it.
        finish();
        break;
      case R.id.btn_regist:
        Intent intentReg = new Intent(InitIntroActivity.this, RegistActivity.class);
        startActivity(intentReg);
        finish();
        break;
      default:
        // Any view not matched above is taken to be an indicator dot carrying the Integer index
        // set in initIndicators.
        int nePage = (int) v.getTag();
        setPage(nePage);
        // Whichever of this call and onPageSelected runs second finds currentPage already equal to
        // the position and returns early.
        updateIndicator(nePage);
        break;
    }
  }


  /**
   * Serves the prebuilt page views held in the list; getCount is the list size, or 0 when the list
   * is null.
   */
  public class ViewPagerAdapter extends PagerAdapter {

    private List<View> views;

    public ViewPagerAdapter(List<View> views) {
      this.views = views;
    }

    /**
     * Detaches the page view from the pager but keeps it in the list, so instantiateItem can add
     * the same instance back later.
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
        return (views.size());
      } else {
        return 0;
      }
    }

    /**
     * Inserts the prebuilt view as child 0 and returns the view itself as the page key, which
     * isViewFromObject then matches by identity.
     */
    @Override
    public Object instantiateItem(View container, int position) {
      ((ViewPager) container).addView(views.get(position), 0);
      return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return (view == object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * No adapter state is kept: nothing is saved and restoreState ignores what it is given.
     */
    @Override
    public Parcelable saveState() {
      return null;
    }

    @Override
    public void startUpdate(View container) {
    }
  }

  private static final String[] storagePermissions = new String[]{
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  public void requestStoragePermission() {
    if (!EasyPermissions.hasPermissions(this, storagePermissions)) {
      // Asks only when the permission is missing; the rationale text comes from a string resource
      // and 220 is the request code returned with the result.
      EasyPermissions.requestPermissions(this,
          getString(R.string.readFileLimitMsg),
          220,
          storagePermissions);
    }
  }


  private void initIndicators() {
    LinearLayout ll = findViewById(R.id.ll);

    indicators = new ImageView[introImageIds.length];
    for (int i = 0; i < introImageIds.length; i++) {
      // Child i of the row becomes the dot for page i, in layout order.
      indicators[i] = (ImageView) ll.getChildAt(i);
      indicators[i].setEnabled(true);
      indicators[i].setOnClickListener(this);
      indicators[i].setTag(i);
    }
    // All dots are enabled first and then page 0's dot is disabled, so the one disabled dot marks
    // the current page.
    currentPage = 0;
    indicators[currentPage].setEnabled(false);
  }


  private void setPage(int position) {
    // Out-of-range positions are ignored, e.g. 3 or -1 with three images.
    if (position < 0 || position >= introImageIds.length) {
      return;
    }
    viewPager.setCurrentItem(position);
  }


  private void updateIndicator(int position) {
    // Example: on page 0, selecting 2 disables dot 2, re-enables dot 0 and sets currentPage to 2;
    // selecting 2 again returns at once.
    if (position < 0 || position > introImageIds.length - 1 || currentPage == position) {
      return;
    }

    indicators[position].setEnabled(false);
    indicators[currentPage].setEnabled(true);

    currentPage = position;
  }

  @Override

  public void onPageScrollStateChanged(int state) {

  }


  @Override

  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override

  public void onPageSelected(int position) {
    updateIndicator(position);
  }
}
