/*
 * Hosts a CollectFragment list with a bar of filter buttons, a left drawer of tags, a search box,
 * sort options and a multi-select mode whose delete button confirms and then calls
 * batchUpdateSelected. Every way of choosing what to show builds a Tag and passes it to the
 * fragment's setFilter, together with a ThingStatus. The fragment reports back through its
 * Callback methods, and onDataChanged redraws the title, count and highlighted buttons through
 * updateTitle. Sort field and direction are read from and written to ConfigCenter's main list
 * order setting, followed by refresh on the fragment. Picking a thing hands its ids back to the
 * caller as the activity result and closes the screen.
 */
package com.dranozo.android.phone.collect;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.android.phone.thinglist.ThingListOrderParam;
import com.dranozo.android.phone.thinglist.ThingListOrderParam.OrderDir;
import com.dranozo.android.phone.thinglist.ThingListOrderParam.OrderField;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.thinglist.ThingListParam.ThingListType;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.entity.Thing.ThingStatus;
import com.dranozo.sys.TagSys;
import com.github.johnkil.print.PrintDrawable;
import com.github.johnkil.print.PrintView;

public class CollectActivity extends SwipeBackActivity implements View.OnClickListener,
    CollectFragment.Callback, CollectTreeMenuFragment.ThingListListener {

  /**
   * Either created fresh in onCreate or found by its tag after recreation; the restore path can
   * leave it null, hence the null checks before most uses.
   */
  private CollectFragment collectFragment;
  private DrawerLayout drawerLayout;
  private PrintView allIcon;
  private TextView allText;
  private PrintView oftenIcon;
  private TextView oftenText;
  private TextView statusText;

  private PrintView statusIcon;

  /**
   * Assigned in onCreateOptionsMenu, so it stays null until the menu is built; onThingListOpen
   * checks for that.
   */
  private MenuItem searchItem;

  /**
   * Its visibility doubles as the select-mode flag read by onBackPressed and the home button.
   */
  private View moreSelectBar;

  /**
   * Built lazily by the first showOrderMenu and reused after that; applyOrderField dismisses it.
   */
  private PopupWindow orderPopup;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.collect_activity);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    toolbar.setOnClickListener(this);

    findViewById(R.id.ly_tag).setOnClickListener(this);
    findViewById(R.id.ly_disStatus).setOnClickListener(this);
    findViewById(R.id.ly_all).setOnClickListener(this);
    findViewById(R.id.ly_often).setOnClickListener(this);

    findViewById(R.id.btnCnacel).setOnClickListener(this);
    findViewById(R.id.btnDel).setOnClickListener(this);

    moreSelectBar = findViewById(R.id.ly_moreselect);
    allText = findViewById(R.id.txt_all);
    oftenText = findViewById(R.id.txt_often);
    allIcon = findViewById(R.id.pv_all);
    oftenIcon = findViewById(R.id.pv_often);
    statusIcon = findViewById(R.id.pv_status);
    statusText = findViewById(R.id.txt_Status);

    drawerLayout = findViewById(R.id.drawer_layout);
    drawerLayout.addDrawerListener(new DrawerListener() {

      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {
      }

      @Override
      public void onDrawerOpened(View drawerView) {

      }

      // Each time the drawer closes, the tag tree fragment is asked to save its tag state.
      @Override
      public void onDrawerClosed(View drawerView) {

        Fragment fragment =
            getSupportFragmentManager().findFragmentById(R.id.frag_draw);
        if (fragment != null) {
          CollectTreeMenuFragment menuFragment = (CollectTreeMenuFragment) fragment;
          menuFragment.saveTagState();
        }

      }

      @Override
      public void onDrawerStateChanged(int newState) {
      }
    });

    applySwipeMode(SwipeModel.leftNotSwipe);
    if (savedInstanceState == null) {
      FragmentTransaction t = getSupportFragmentManager().beginTransaction();
      // A new fragment gets this activity through newInstance, with the tool bar as its anchor
      // view.
      collectFragment = CollectFragment.newInstance(this, false);
      collectFragment.setAnchorView(findViewById(R.id.ly_tool));
      t.replace(R.id.main_content, collectFragment, "OutLineFragment");
      // commitAllowingStateLoss avoids the exception a plain commit throws if the state has
      // already been saved.
      t.commitAllowingStateLoss();
    } else {

      // After recreation the fragment manager brings the fragment back under the same tag, so its
      // anchor view and callback are set again to point at this new activity instance.
      collectFragment = (CollectFragment) getSupportFragmentManager().findFragmentByTag(
          "OutLineFragment");

      if (collectFragment != null) {
        collectFragment.setAnchorView(findViewById(R.id.ly_tool));
        collectFragment.setCallback(this);
      }
    }


  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // A tap on the toolbar does the same thing as the often button.
      case R.id.toolbar:
      case R.id.ly_often:
        openOftenCollect();
        break;
      case R.id.ly_all:
        // The all button goes through the same path as a drawer selection, with the all-tag id as
        // factor.
        ThingListParam param = new ThingListParam();
        param.setType(ThingListType.Tag);
        param.setFactor(Tag.ALL_TAG_ID);
        onThingListOpen(param);
        break;
      case R.id.ly_disStatus:
        toggleStatus();
        break;
      case R.id.ly_tag:
        if (drawerLayout != null) {
          drawerLayout.openDrawer(Gravity.LEFT);
        }
        break;
      case R.id.btnCnacel:
        setSelectMode(false);
        break;
      case R.id.btnDel:
        confirmDelete();
        break;
      case R.id.menu_level:
        applyOrderField(OrderField.Level);
        break;
      case R.id.menu_tag:
        applyOrderField(OrderField.Tag);
        break;
      case R.id.menu_title:
        applyOrderField(OrderField.Title);
        break;
      case R.id.menu_startTime:
        applyOrderField(OrderField.StartTime);
        break;
      case R.id.menu_endTime:
        applyOrderField(OrderField.EndTime);
        break;
      case R.id.menu_finishTime:
        applyOrderField(OrderField.CompleteTime);
        break;
      case R.id.menu_createTime:
        applyOrderField(OrderField.CreateTime);
        break;
      case R.id.menu_lastMod:
        applyOrderField(OrderField.LastMod);
        break;
      default:
        break;
    }
  }

  @Override
  public void onBackPressed() {
    // This looks up the same drawer as the field. Back first closes an open drawer, then leaves
    // select mode, and only then goes back normally.
    DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      drawerLayout.closeDrawer(GravityCompat.START);
    } else {
      if (moreSelectBar.getVisibility() != View.GONE) {
        setSelectMode(false);
      } else {
        super.onBackPressed();
      }
    }
  }

  /**
   * Resets the quick buttons and the status button to their plain colours and then highlights
   * whichever matches the shown tag. The title gets the fragment's count appended, e.g. "<all
   * label>(12)". It relies on getDisplayTag returning a non-null tag.
   */
  public void updateTitle() {
    if (collectFragment != null) {
      Tag currentTag = collectFragment.getDisplayTag();
      int textColor = getResources().getColor(R.color.textColorGary);
      int imageColor = getResources().getColor(R.color.btnColor);

      String title = null;
      String tagId = currentTag.getTagId();

      oftenIcon.setIconColor(textColor);
      allIcon.setIconColorRes(R.color.colorToolIco);
      oftenText.setTextColor(textColor);
      allText.setTextColor(textColor);

      if (tagId.equals(Tag.ALL_TAG_ID)) {
        title = getString(R.string.allCollect);
        allIcon.setIconColor(imageColor);
        allText.setTextColor(imageColor);
      } else if (tagId.equals("OftenOutline")) {
        title = getString(R.string.oftenCollect);
        oftenIcon.setIconColor(imageColor);
        oftenText.setTextColor(imageColor);

      } else if (tagId.equals("SearchOutline")) {
        // A search tag shows the search label followed by the tag's aider value.
        title = getString(R.string.search) + ":" + currentTag.getAider();
      } else {
        title = currentTag.getFullName();
      }

      setTitle(title + "(" + collectFragment.getCount() + ")");

      statusIcon.setIconColorRes(R.color.colorToolIco);
      statusText.setTextColor(textColor);

      // Only the All status highlights the status button; Finish and every other status just
      // change its text.
      switch (collectFragment.getStatus()) {
        case All:
          statusText.setText(getString(R.string.dis_all));
          statusIcon.setIconColor(imageColor);
          statusText.setTextColor(imageColor);
          break;
        case Finish:
          statusText.setText(getString(R.string.dis_finish));
          break;
        default:
          statusText.setText(getString(R.string.dis_todo));
          break;
      }
    }
  }

  private void toggleStatus() {
    if (collectFragment != null) {
      ThingStatus newStatus = ThingStatus.All;
      switch (collectFragment.getStatus()) {
        case All:
          newStatus = ThingStatus.Todo;
          break;

        case Finish:
          newStatus = ThingStatus.All;
          break;
        case Todo:
          newStatus = ThingStatus.Finish;
          break;
        default:
          break;
      }
      collectFragment.setFilter(collectFragment.getDisplayTag(), newStatus);
    }
  }

  /**
   * The text becomes a tag built by OftenCollect and is always shown with all statuses.
   */
  private void search(String text) {
    OftenCollect collect = new OftenCollect();
    Tag searchTag = collect.createSearchTag(text);
    collectFragment.setFilter(searchTag, ThingStatus.All);
  }

  private void openOftenCollect() {
    ThingListParam param = new ThingListParam();
    param.setType(ThingListType.Tag);
    param.setFactor("OftenOutline");
    onThingListOpen(param);
  }

  /**
   * Shared entry for drawer picks and for the all and often buttons. It closes the drawer,
   * collapses any open search view, turns the factor into a tag and always resets the status
   * filter to All.
   */
  @Override
  public void onThingListOpen(ThingListParam param) {
    drawerLayout.closeDrawer(Gravity.LEFT);
    if (searchItem != null) {
      searchItem.collapseActionView();
    }
    String factor = param.getFactor();
    Tag tag;
    //判断是tag的一般类型还是特殊的OftenColleciton
    if (factor.equals("OftenOutline")) {
      OftenCollect collect = new OftenCollect();
      tag = collect.getOftenTag();
    } else {
      tag = TagSys.getTag(factor);
    }
    collectFragment.setFilter(tag, ThingStatus.All);
  }

  @Override
  public void onThingClicked(Thing thing) {
    // A null thing closes the screen without calling setResult, so the caller gets the default
    // canceled result.
    if (thing == null) {
      finish();
      return;
    }
    Intent intent = new Intent();
    // The caller reads the chosen thing back from the "thingId" and "thingRId" extras.
    intent.putExtra("thingId", thing.getThingId());
    intent.putExtra("thingRId", thing.getRecurId());
    setResult(RESULT_OK, intent);
    this.finish();
  }

  @Override
  public void onDataChanged() {
    updateTitle();
  }

  @Override
  public void onSelectModeChanged(boolean isSelectMode) {
    setSelectMode(isSelectMode);
  }

  @Override
  public void onCountChanged(int selectedCount) {
    // While in select mode, the title shows the selected label and the number of things picked.
    setTitle(getString(R.string.selected) + " " + selectedCount);
  }

  /**
   * Swaps the normal tool bar for the select bar, or back. Entering shows a count of 1 until
   * onCountChanged reports a new one. Leaving first tells the fragment to exit select mode and
   * then restores the normal title.
   */
  private void setSelectMode(boolean isSelectMode) {
    findViewById(R.id.ly_tool).setVisibility(isSelectMode ? View.GONE : View.VISIBLE);
    moreSelectBar.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
    if (isSelectMode) {
      setTitle(getString(R.string.selected) + " 1");
    } else {
      if (collectFragment != null) {
        collectFragment.exitSelectMode();
      }
      updateTitle();
    }
  }

  private void confirmDelete() {
    // Confirming runs batchUpdateSelected and then leaves select mode; the negative button only
    // dismisses the dialog and keeps the selection.
    new AlertDialog.Builder(this).setMessage(getString(R.string.delFromCollect) + "?")
        .setPositiveButton(getString(R.string.confirm),
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (CollectActivity.this.collectFragment != null) {
                  collectFragment.batchUpdateSelected();
                }
                setSelectMode(false);
              }
            })
        .setNegativeButton(getString(R.string.not),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            })
        .show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.outline_menu, menu);
    searchItem = menu.findItem(R.id.search);
    // The search icon is drawn from an icon-font string resource at 18dp in white, not from a
    // bitmap.
    searchItem.setIcon(new PrintDrawable.Builder(this)
        .iconTextRes(R.string.ico_search)
        .iconSizeDp(18)
        .iconColor(Color.WHITE)
        .build());
    final SearchView searchView = (SearchView) searchItem.getActionView();
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String s) {
        // Empty submissions are ignored. Clearing focus hides the keyboard, and returning false
        // leaves the default submit handling to the SearchView.
        if (s.length() > 0) {
          search(s);
        }
        searchView.clearFocus();
        return false;
      }

      @Override
      public boolean onQueryTextChange(String s) {
        return false;
      }
    });
    searchView.setQueryHint(getString(R.string.searchHint));
    return true;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // While in select mode the up button leaves that mode instead of closing the screen.
        if (moreSelectBar.getVisibility() != View.GONE) {
          setSelectMode(false);
        } else {
          finish();
        }
        break;
      case R.id.list_menu_order:
        showOrderMenu();
        break;
      case R.id.list_menu_orderDir:
        toggleOrderDir(item);
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void openOptionsMenu() {
    // The action bar is a Toolbar, so its overflow menu is opened directly; if no Toolbar is
    // found, the default behaviour is used.
    View v = getWindow().getDecorView().findViewById(R.id.toolbar);
    if (v instanceof Toolbar) {
      ((Toolbar) v).showOverflowMenu();
    } else {
      super.openOptionsMenu();
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Reads the stored order each time the menu is prepared, so the two items always show the
    // saved field and direction. Any field not listed, Level included, gets the level label.
    ConfigCenter config = new ConfigCenter();
    ThingListOrderParam param = config.getMainListOrderParam();
    int fieldTxtID;

    switch (param.getOrderField()) {
      case Title:
        fieldTxtID = R.string.order_title;
        break;
      case StartTime:
        fieldTxtID = R.string.order_startTime;
        break;
      case EndTime:
        fieldTxtID = R.string.order_endTime;
        break;
      case CompleteTime:
        fieldTxtID = R.string.order_finishTime;
        break;
      case CreateTime:
        fieldTxtID = R.string.order_createTime;
        break;
      case LastMod:
        fieldTxtID = R.string.order_modTime;
        break;
      case Tag:
        fieldTxtID = R.string.order_tag;
        break;
      default:
        fieldTxtID = R.string.order_level;
        break;
    }
    MenuItem menuItem = menu.findItem(R.id.list_menu_orderDir);
    menuItem.setTitle(
        getString(param.getOrderDir() == OrderDir.Asc ? R.string.orderAsc : R.string.orderDesc));
    MenuItem orderField = menu.findItem(R.id.list_menu_order);
    orderField.setTitle(getString(fieldTxtID));
    return super.onPrepareOptionsMenu(menu);
  }


  private void showOrderMenu() {
    // The popup is built once. Its option views send clicks to this activity's onClick, which maps
    // them to fields, and the custom option is hidden.
    if (orderPopup == null) {
      orderPopup = Tool.createPopupWindow(this, R.layout.things_order_field_select);
      View v = orderPopup.getContentView();

      v.findViewById(R.id.menu_level).setOnClickListener(this);
      v.findViewById(R.id.menu_title).setOnClickListener(this);
      v.findViewById(R.id.menu_startTime).setOnClickListener(this);
      v.findViewById(R.id.menu_endTime).setOnClickListener(this);
      v.findViewById(R.id.menu_finishTime).setOnClickListener(this);
      v.findViewById(R.id.menu_createTime).setOnClickListener(this);
      v.findViewById(R.id.menu_lastMod).setOnClickListener(this);
      v.findViewById(R.id.menu_tag).setOnClickListener(this);
      v.findViewById(R.id.menu_custom).setVisibility(View.GONE);
    }

    // btnTool only supplies the window. The popup is placed at the window's top-right corner,
    // offset by 1 on x.
    orderPopup.showAtLocation((View) findViewById(R.id.btnTool), Gravity.TOP | Gravity.RIGHT, 1, 0);
  }


  /**
   * Runs only from a popup option, so orderPopup is already built. The stored order is read,
   * changed and written back before the list is refreshed.
   */
  private void applyOrderField(OrderField field) {
    orderPopup.dismiss();
    ConfigCenter config = new ConfigCenter();
    ThingListOrderParam param = config.getMainListOrderParam();
    param.setOrderField(field);

    config.setMainListOrderParam(param);
    collectFragment.refresh();
  }

  private void toggleOrderDir(MenuItem item) {
    ConfigCenter config = new ConfigCenter();
    ThingListOrderParam param = config.getMainListOrderParam();
    // Desc becomes Asc and every other direction becomes Desc; the item title is set to match,
    // e.g. Desc to Asc shows the ascending label.
    boolean isDesc = param.getOrderDir().equals(OrderDir.Desc);
    param.setOrderDir(isDesc ? OrderDir.Asc : OrderDir.Desc);
    item.setTitle(getString(isDesc ? R.string.orderAsc : R.string.orderDesc));
    config.setMainListOrderParam(param);
    collectFragment.refresh();
  }
}
