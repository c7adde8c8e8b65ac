/*
 * Hosts a rich-text HTML editor whose bottom area switches between the soft keyboard, a
 * character-format panel and an image panel. Toolbar clicks all pass through one onClick switch
 * that forwards each command to the WebEditView, while taps on links or images inside the document
 * come back through the view's body-click callback. Images come from a document picker (request
 * code 0), the camera (request code 1) or the PaintViewFragment drawing dialog; new ones end in
 * insertImage and a redrawn existing one is refreshed in place. The parent of toolScroll is pinned
 * to a fixed height while the keyboard or a panel takes over and is handed back to its layout
 * weight afterwards, steered by heightAdjustPending, baseHeightPending and awaitingLayout. Saving
 * returns the HTML to the caller as the "html" extra with RESULT_OK.
 */
package com.dranozo.android.phone.webedit;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.utils.DateTime;
import com.github.johnkil.print.PrintView;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class WebEditActivity extends AppCompatActivity implements View.OnClickListener, PaintViewFragment.SaveListener {
    /**
     * Target of the camera capture: set in takePhoto before the camera starts, read in
     * insertCapturedImage after a successful result, and carried across recreation through the
     * "imgUrl" state key.
     */
    private Uri imageUri;
    private WebEditView webView;
    /**
     * The two panels that live inside bottomToolLayout; the set...PanelVisible methods show one
     * and hide the other, and enterEditMode hides both.
     */
    private LinearLayout charSetLayout, imgLayout;
    /**
     * Container under the editor whose height is set once to the measured keyboard height, so a
     * panel can take the keyboard's place without the editor changing size.
     */
    private RelativeLayout bottomToolLayout;
    /**
     * Its global visible rect is the measuring reference for keyboard and base heights, and its
     * parent is the view that lockParentHeight and releaseParentHeight resize.
     */
    private HorizontalScrollView toolScroll;

    // 编辑状态下键盘弹起时需要一次性调整工具栏高度
    private boolean heightAdjustPending = false;
    // 首次布局完成后记录编辑器基准高度
    private boolean baseHeightPending = true;
    // 编辑器基准高度（单位px），用于后续判断parent是否处于初始高度
    private int editorBaseHeight;
    // 编辑器聚焦后，等待键盘弹出 layout 事件时置 true，用于控制 releaseParentHeight
    private boolean awaitingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_edit_activity);

        // These lookups must come after setContentView, since before it the views do not exist and
        // findViewById returns null.
        webView = (WebEditView) findViewById(R.id.webView);
        charSetLayout = (LinearLayout) findViewById(R.id.ly_charSet);
        imgLayout = (LinearLayout) findViewById(R.id.ly_img);
        bottomToolLayout = (RelativeLayout) findViewById(R.id.fy_bottool);
        toolScroll = (HorizontalScrollView) findViewById(R.id.scroll_tool);

        // Listeners and the layout observer are attached before any HTML is loaded, so the first
        // global layout already records the base height.
        bindClickListeners();
        setupEditor();
        observeToolbarLayout();

        // On a fresh start the launching intent must carry an extras Bundle; if getExtras()
        // returns null this line throws.
        if (savedInstanceState == null) {
            //取出原话
            String html = getIntent().getExtras().getString("html");
            // A missing "html" extra simply leaves the editor empty.
            if (html != null) {
                webView.setHtml(html);
            }
        } else {//恢复状态
            // Restores the HTML written in onSaveInstanceState and puts focus back on the editor.
            webView.setHtml(savedInstanceState.getString("html"));
            webView.setFocusable(true);
            webView.focusEditor();
            // Rebuilt from the URI string stored at onSaveInstanceState, so a camera result that arrives
            // after the activity was recreated still has a target for insertCapturedImage.
            imageUri = Uri.parse(savedInstanceState.getString("imgUrl"));

            //恢复画图界面的回调
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("paintFragment");
            // The fragment manager brings back a paint dialog that was open before recreation; the
            // listener is set again so a drawing saved afterwards still reaches this activity's
            // onSave.
            if (fragment != null) {
                ((PaintViewFragment) fragment).setListener(this);
            }
        }
        // AnnexUtil is initialised with this activity; the instance itself is not kept.
        AnnexUtil annexUtil = new AnnexUtil();
        annexUtil.init(this);
    }

    /**
     * Every view listed here routes to onClick, so a new toolbar button needs both a line here and
     * a case in that switch.
     */
    private void bindClickListeners() {
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        // The share button starts printing, which needs API 19; below that it is hidden, matching
        // the version check in printDocument.
        if (Build.VERSION.SDK_INT < 19) {
            findViewById(R.id.btn_share).setVisibility(View.GONE);
        }
        findViewById(R.id.btn_a).setOnClickListener(this);
        findViewById(R.id.btn_img).setOnClickListener(this);
        findViewById(R.id.btn_list_dia).setOnClickListener(this);
        findViewById(R.id.btn_list_num).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.btn_center).setOnClickListener(this);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_addleft).setOnClickListener(this);
        findViewById(R.id.btn_addright).setOnClickListener(this);
        findViewById(R.id.btn_undo).setOnClickListener(this);
        findViewById(R.id.btn_do).setOnClickListener(this);
        findViewById(R.id.btn_hr).setOnClickListener(this);
        findViewById(R.id.btn_time).setOnClickListener(this);
        findViewById(R.id.ly_selectImg).setOnClickListener(this);
        findViewById(R.id.ly_selectPhoth).setOnClickListener(this);
        findViewById(R.id.ly_selectDraw).setOnClickListener(this);
        findViewById(R.id.btn_b).setOnClickListener(this);
        findViewById(R.id.btn_i).setOnClickListener(this);
        findViewById(R.id.btn_u).setOnClickListener(this);
        findViewById(R.id.btn_s).setOnClickListener(this);
        findViewById(R.id.btn_sup).setOnClickListener(this);
        findViewById(R.id.btn_sub).setOnClickListener(this);
        findViewById(R.id.btn_format_clear).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor2).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor1).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor3).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor4).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor5).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor6).setOnClickListener(this);
        findViewById(R.id.btn_fontbg1).setOnClickListener(this);
        findViewById(R.id.btn_fontbg2).setOnClickListener(this);
        findViewById(R.id.btn_fontbg3).setOnClickListener(this);
        findViewById(R.id.btn_fontbg4).setOnClickListener(this);
        findViewById(R.id.btn_fontbg_clear).setOnClickListener(this);
        findViewById(R.id.tv_fontsize1).setOnClickListener(this);
        findViewById(R.id.tv_fontsize2).setOnClickListener(this);
        findViewById(R.id.tv_fontsize3).setOnClickListener(this);
        findViewById(R.id.tv_fontsize4).setOnClickListener(this);
        findViewById(R.id.tv_fontsize5).setOnClickListener(this);
        findViewById(R.id.tv_fontsize6).setOnClickListener(this);
        findViewById(R.id.tv_fontsize7).setOnClickListener(this);
        findViewById(R.id.tv_h1).setOnClickListener(this);
        findViewById(R.id.tv_h2).setOnClickListener(this);
        findViewById(R.id.tv_h3).setOnClickListener(this);
        findViewById(R.id.tv_h4).setOnClickListener(this);
        findViewById(R.id.tv_h5).setOnClickListener(this);
        findViewById(R.id.tv_h6).setOnClickListener(this);
    }

    /**
     * 初始化 WebEditView 的通用设置。
     */
    private void setupEditor() {
        // Padding and a base font size of 16 are set, then focusEditor requests focus on the
        // editable body.
        webView.setPadding(10, 10, 10, 10);
        webView.setEditorFontSize(16);
        webView.setFocusable(true);
        webView.focusEditor();

        // A touch counts as a tap when the finger moves less than 50 px on both axes between down
        // and up. Example: down at (100,200), up at (130,240) gives 30 and 40, both under 50, so
        // enterEditMode runs; up at (100,260) gives 60 vertically and is treated as a scroll.
        // Returning false leaves the event to the view, so scrolling and caret placement still
        // work.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        float dx = event.getX(), dy = event.getY();
                        if (Math.abs(touchDownY - dy) < 50 && Math.abs(touchDownX - dx) < 50) {
                            enterEditMode();
                        }
                        break;
                }
                return false;
            }
        });

        // 只在 awaitingLayout 为 true 时（即刚调用过 enterEditMode 之后）释放 parent 高度。
        webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (awaitingLayout) {
                    releaseParentHeight();
                }
            }
        });

        // Called with the styles active at the caret; each of the six style buttons is tinted
        // penNow when its style is in the list and webButton otherwise, so the buttons mirror the
        // selection.
        webView.setOnDecorationChangeListener(new WebEditView.DecorationChangeListener() {
            @Override
            public void onDecorationChanged(String text, List<WebEditView.TextType> types) {
                ((PrintView) findViewById(R.id.btn_b))
                        .setIconColorRes(types.contains(WebEditView.TextType.BOLD) ? R.color.penNow : R.color.webButton);
                ((PrintView) findViewById(R.id.btn_i))
                        .setIconColorRes(types.contains(WebEditView.TextType.ITALIC) ? R.color.penNow : R.color.webButton);
                ((PrintView) findViewById(R.id.btn_u))
                        .setIconColorRes(types.contains(WebEditView.TextType.UNDERLINE) ? R.color.penNow : R.color.webButton);
                ((PrintView) findViewById(R.id.btn_s))
                        .setIconColorRes(types.contains(WebEditView.TextType.STRIKETHROUGH) ? R.color.penNow : R.color.webButton);
                ((PrintView) findViewById(R.id.btn_sub))
                        .setIconColorRes(types.contains(WebEditView.TextType.SUBSCRIPT) ? R.color.penNow : R.color.webButton);
                ((PrintView) findViewById(R.id.btn_sup))
                        .setIconColorRes(types.contains(WebEditView.TextType.SUPERSCRIPT) ? R.color.penNow : R.color.webButton);
            }
        });

        // Only Link and Image bodies are acted on; any other annex type falls through the switch
        // and nothing happens.
        webView.setOnBodyClickListener(new WebEditView.BodyClickListener() {
            @Override
            public void onBodyClick(String url, String content, AnnexUtil.AnnexType type) {
                switch (type) {
                    case Link:
                        confirmOpenLink(url);
                        break;
                    case Image:
                        onAnnexClicked(url, type);
                        break;
                }
            }
        });
    }

    /**
     * 进入编辑状态：必要时锁定 parent 高度，
     * 并隐藏所有底部面板，等待键盘弹出。
     */
    private void enterEditMode() {
        // A parent already at its base height is left alone; otherwise its current height is
        // frozen so it does not jump while the keyboard opens, and the layout listener releases it
        // once awaitingLayout is set below.
        if (!isParentAtBaseHeight()) {
            lockParentHeight();
        }
        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);
        // heightAdjustPending arms the one-shot keyboard measurement in observeToolbarLayout, and
        // awaitingLayout arms the release in the editor's layout listener.
        heightAdjustPending = true;
        awaitingLayout = true;
        // All panels are hidden so the keyboard alone occupies the bottom area.
        bottomToolLayout.setVisibility(View.GONE);
        imgLayout.setVisibility(View.GONE);
        charSetLayout.setVisibility(View.GONE);
    }

    /**
     * 监听工具栏布局变化，实现两个一次性操作：
     * <ol>
     *   <li>记录编辑器初始高度（初始高度基准）</li>
     *   <li>键盘弹出时根据视口计算键盘高度并设置 bottomToolLayout 高度，
     *       仅执行一次，之后用户切换工具栏不再影响高度。</li>
     * </ol>
     */
    private void observeToolbarLayout() {
        // Runs on every global layout, and the two branches are exclusive per call, so a pass that
        // measures the keyboard never records the base height as well.
        toolScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visibleRect = new Rect();
                toolScroll.getGlobalVisibleRect(visibleRect);

                if (heightAdjustPending) {
                    heightAdjustPending = false;
                    // Keyboard height is the screen height minus the bottom of the toolbar's
                    // visible rect. Example: a 1920 px screen with the toolbar ending at 1100
                    // gives 820.
                    int keyboardHeight = getResources().getDisplayMetrics().heightPixels - visibleRect.bottom;
                    // Values of 100 or less count as no keyboard; the flag is already cleared, so
                    // no retry happens until enterEditMode arms it again. Once a value is accepted
                    // the listener removes itself, so bottomToolLayout keeps that height for the
                    // rest of the activity and the base-height branch can no longer run.
                    if (keyboardHeight > 100) {
                        toolScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        ViewGroup.LayoutParams lp = bottomToolLayout.getLayoutParams();
                        lp.height = keyboardHeight;
                        bottomToolLayout.requestLayout();
                    }
                } else if (baseHeightPending) {
                    baseHeightPending = false;
                    Rect webViewRect = new Rect();
                    webView.getGlobalVisibleRect(webViewRect);
                    // Base height is the span from the editor's top to the toolbar's bottom.
                    // Example: editor top at 200 and toolbar bottom at 1700 give 1500, which
                    // isParentAtBaseHeight later compares with the parent's height.
                    editorBaseHeight = visibleRect.bottom - webViewRect.top;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A back press first closes a visible bottom panel and is consumed; only when no panel is
        // showing does the activity finish.
        if (!hideBottomPanels()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // 保存数据
        savedInstanceState.putString("html", webView.getHtml());
        // The full URI string is stored, and an empty string when no photo target exists.
        savedInstanceState.putString("imgUrl", imageUri == null ? "" : imageUri.toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null checks are needed because onDestroy sets webView to null.
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        // The editor is resumed before super.onResume, the reverse of onPause, where it is paused
        // after super.onPause.
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The view is destroyed and the field cleared, so later code sees null; insertImage looks
        // the view up again in that case.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * 将 toolScroll 的父容器高度锁定为当前实际值，
     * 同时把 weight 清零，防止父容器被 weight 重新分配。
     */
    private void lockParentHeight() {
        // The cast needs the parent to sit inside a LinearLayout; other LayoutParams would throw
        // ClassCastException. Weight is set to 0 so the fixed height wins over weighted sizing.
        ViewGroup parent = (ViewGroup) toolScroll.getParent();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) parent.getLayoutParams();
        lp.height = parent.getHeight();
        lp.weight = 0;
        parent.requestLayout();
    }

    /**
     * 将 toolScroll 的父容器恢复到 weight 驱动的高度（height=0 + weight=1），
     * 让 LinearLayout 重新按 weight 分配编辑器可用空间。
     */
    private void releaseParentHeight() {
        ViewGroup parent = (ViewGroup) toolScroll.getParent();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) parent.getLayoutParams();
        // Height 0 with weight 1 lets the enclosing LinearLayout size the parent from the space
        // left over.
        lp.height = 0;
        lp.weight = 1;
        parent.requestLayout();
    }

    /**
     * 判断 toolScroll 的父容器高度是否与记录的编辑器基准高度相差不到 10px。
     * 若处于基准高度则不需要调用 lockParentHeight。
     */
    private boolean isParentAtBaseHeight() {
        // Example: a base of 1500 and a parent of 1495 differ by 5, under 10, so this returns
        // true; a parent of 1200 differs by 300 and is locked. Before the first layout
        // editorBaseHeight is still 0, so only a parent shorter than 10 px counts as at base.
        return Math.abs(editorBaseHeight - ((ViewGroup) toolScroll.getParent()).getHeight()) < 10;
    }

    /**
     * 隐藏软键盘。
     * 同时清除 awaitingLayout，防止键盘隐藏导致的 layout 事件误释放 lockParentHeight。
     */
    private void hideKeyboard() {
        // Cleared before the keyboard is hidden so the layout pass caused by its closing does not
        // undo a lock a panel method has just applied. With no window token, as when the view is
        // not attached, nothing is hidden.
        awaitingLayout = false;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder token = webView.getWindowToken();
        if (imm != null && token != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    /** 释放父容器高度并隐藏所有底部面板；若底部面板原本可见则返回 true。 */
    private boolean hideBottomPanels() {
        // The parent height is released every time, even when there is no visible panel and false
        // is returned.
        releaseParentHeight();
        if (bottomToolLayout.getVisibility() == View.VISIBLE) {
            bottomToolLayout.setVisibility(View.GONE);
            imgLayout.setVisibility(View.GONE);
            charSetLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /** 显示/隐藏图片选择面板，直接响应 btn_img 按钮。 */
    private void setImagePanelVisible(boolean visible) {
        // Lock first, then show the panel, so the panel replacing the keyboard does not resize the
        // editor.
        if (visible) {
            if (!isParentAtBaseHeight()) {
                lockParentHeight();
            }
            bottomToolLayout.setVisibility(View.VISIBLE);
            charSetLayout.setVisibility(View.GONE);
            imgLayout.setVisibility(View.VISIBLE);
        } else {
            releaseParentHeight();
            bottomToolLayout.setVisibility(View.GONE);
            imgLayout.setVisibility(View.GONE);
        }
        // Runs on both branches; besides closing the keyboard it clears awaitingLayout, so the
        // lock applied above is not released by the next editor layout.
        hideKeyboard();
    }

    /** 显示/隐藏字符格式面板，直接响应 btn_a 按钮。 */
    private void setCharSetPanelVisible(boolean visible) {
        if (visible) {
            if (!isParentAtBaseHeight()) {
                lockParentHeight();
            }
            bottomToolLayout.setVisibility(View.VISIBLE);
            imgLayout.setVisibility(View.GONE);
            charSetLayout.setVisibility(View.VISIBLE);
        } else {
            releaseParentHeight();
            bottomToolLayout.setVisibility(View.GONE);
            charSetLayout.setVisibility(View.GONE);
        }
        hideKeyboard();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_save:
                saveAndFinish();
                break;
            case R.id.btn_undo:
                webView.undo();
                break;
            case R.id.btn_img:
                // Acts as a toggle: the panel is shown when currently GONE and hidden otherwise;
                // btn_a below works the same way.
                setImagePanelVisible(imgLayout.getVisibility() == View.GONE);
                break;
            case R.id.btn_share:
                printDocument();
                break;
            case R.id.btn_do:
                webView.redo();
                break;
            case R.id.btn_a:
                setCharSetPanelVisible(charSetLayout.getVisibility() == View.GONE);
                break;
            case R.id.btn_list_num:
                webView.setNumbers();
                break;
            case R.id.btn_list_dia:
                webView.setBullets();
                break;
            case R.id.btn_addleft:
                webView.setIndent();
                break;
            case R.id.btn_addright:
                webView.setOutdent();
                break;
            case R.id.btn_left:
                webView.setAlignLeft();
                break;
            case R.id.btn_center:
                webView.setAlignCenter();
                break;
            case R.id.btn_right:
                webView.setAlignRight();
                break;
            case R.id.btn_hr:
                webView.insertHr();
                break;
            case R.id.btn_time:
                // Inserts the current local date and time as text, formatted by
                // DateTime.toDateTimeString.
                Calendar c = Calendar.getInstance();
                webView.insertText(DateTime.toDateTimeString(c));
                break;
            case R.id.btn_b:
                webView.setBold();
                break;
            case R.id.btn_i:
                webView.setItalic();
                break;
            case R.id.btn_u:
                webView.setUnderline();
                break;
            case R.id.btn_s:
                webView.setStrikeThrough();
                break;
            case R.id.btn_sup:
                webView.setSuperscript();
                break;
            case R.id.btn_sub:
                webView.setSubscript();
                break;
            case R.id.btn_format_clear:
                webView.removeFormat();
                break;
            case R.id.tv_fontsize1:
            case R.id.tv_fontsize2:
            case R.id.tv_fontsize3:
            case R.id.tv_fontsize4:
            case R.id.tv_fontsize5:
            case R.id.tv_fontsize6:
            case R.id.tv_fontsize7:
                // The size and heading views must carry numeric string tags; a non-numeric tag
                // makes Integer.valueOf throw NumberFormatException and a missing tag throws
                // NullPointerException.
                webView.setFontSize(Integer.valueOf(view.getTag().toString()));
                break;
            case R.id.tv_h1:
            case R.id.tv_h2:
            case R.id.tv_h3:
            case R.id.tv_h4:
            case R.id.tv_h5:
            case R.id.tv_h6:
                webView.setHeading(Integer.valueOf(view.getTag().toString()));
                break;
            case R.id.btn_fontcolor1:
            case R.id.btn_fontcolor2:
            case R.id.btn_fontcolor3:
            case R.id.btn_fontcolor4:
            case R.id.btn_fontcolor5:
            case R.id.btn_fontcolor6:
                // Colour tags are passed to the editor as strings without any check.
                webView.setTextColor(view.getTag().toString());
                break;
            case R.id.btn_fontbg1:
            case R.id.btn_fontbg2:
            case R.id.btn_fontbg3:
            case R.id.btn_fontbg4:
                webView.setTextBackgroundColor(view.getTag().toString());
                break;
            case R.id.btn_fontbg_clear:
                // White is what this code sends to clear a text background.
                webView.setTextBackgroundColor("#FFFFFF");
                break;
            case R.id.ly_selectImg:
                pickImageFromGallery();
                break;
            case R.id.ly_selectPhoth:
                takePhoto();
                break;
            case R.id.ly_selectDraw:
                // A null path tells openPaintEditor to start a new drawing rather than edit an
                // image.
                openPaintEditor(null);
                break;
        }
    }

    /**
     * 打印文档，对应 btn_share 按钮。
     */
    private void printDocument() {
        // Does nothing below API 19, where the print framework is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
            // The job uses the ISO A4 media size and is named after the app name plus " Document".
            PrintAttributes printAttributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
            printManager.print(getString(R.string.app_name) + " Document", printAdapter, printAttributes);
        }
    }

    /**
     * 保存文档，设置为 RESULT_OK 并附带 HTML 内容。
     */
    private void saveAndFinish() {
        // The caller receives RESULT_OK with the HTML under "html"; btn_return finishes without
        // setting a result.
        Intent intent = new Intent();
        intent.putExtra("html", webView.getHtml());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /** 当前正在编辑的附件 URL，供画图回调中区分"新增图片"和"更新已有图片"使用。 */
    private String pendingAnnexPath;

    /**
     * The URL is stored before the dialog opens so that the draw option and onSave know which file
     * to overwrite.
     */
    private void onAnnexClicked(String url, AnnexUtil.AnnexType type) {
        this.pendingAnnexPath = url;
        switch (type) {
            case Image:
                showImageOptions(url);
                break;
        }
    }

    /**
     * 图片单击后弹出选项菜单：看原图 / 删除 / 绘图 / 分享。
     */
    private void showImageOptions(final String imagePath) {
        // The keyboard is closed and the parent height released before the options dialog appears.
        hideKeyboard();
        releaseParentHeight();
        // The order of these items defines the indices in the switch below: 0 view, 1 delete, 2
        // draw, 3 share.
        String[] items = {getString(R.string.lookImage), getString(R.string.delImage),
                getString(R.string.draw), getString(R.string.share)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                switch (item) {
                    case 0:
                        // The image URL is parsed and its path part is used as a local file.
                        Uri uri = Uri.parse(imagePath);
                        File file = new File(uri.getPath());
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri photoURI;
                        // From API 24 a file URI handed to another app raises
                        // FileUriExposedException, so a FileProvider content URI with a read grant
                        // is used; the authority must match the provider declared for the app.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            photoURI = FileProvider.getUriForFile(WebEditActivity.this,
                                    getApplicationContext().getPackageName() + ".fileProvider", file);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            photoURI = Uri.fromFile(file);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        intent.setDataAndType(photoURI, "image/*");
                        startActivity(intent);
                        break;
                    case 1:
                        // deleteImage takes no path, so which image goes is decided inside
                        // WebEditView.
                        webView.deleteImage();
                        break;
                    case 2:
                        openPaintEditor(imagePath);
                        break;
                    case 3:
                        uri = Uri.parse(imagePath);
                        file = new File(uri.getPath());
                        // Sharing happens only when the file exists; otherwise the choice does
                        // nothing.
                        if (file.exists()) {
                            Intent share = new Intent();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(WebEditActivity.this,
                                        getApplicationContext().getPackageName() + ".fileProvider", file);
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                uri = Uri.fromFile(file);
                            }
                            share.setAction(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.setType("image/*");
                            startActivity(Intent.createChooser(share, getString(R.string.shareImg)));
                        }
                        break;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The 600 px width is applied after show(), replacing the width the dialog was shown with.
        WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
        lp.width = 600;
        alertDialog.getWindow().setAttributes(lp);
    }

    /**
     * 点击链接时确认是否打开。
     */
    private void confirmOpenLink(final String url) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.openLink) + url)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Any failure to open the link, such as no app for its scheme, is caught
                        // and logged; the dialog is already dismissed.
                        try {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are dispatched: code 0 comes from pickImageFromGallery and code
        // 1 from takePhoto.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    handlePickedImage(data);
                    break;
                case 1:
                    insertCapturedImage();
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 选择图片：打开系统文件管理器获取图片。
     */
    private void pickImageFromGallery() {
        // The panel closes before the permission check, so it is gone even when
        // Tool.needRequestPermission aborts the pick.
        setImagePanelVisible(false);
        if (Tool.needRequestPermission(this)) {
            return;
        }

        Intent intent = new Intent();
        // ACTION_GET_CONTENT is used below API 19 and ACTION_OPEN_DOCUMENT from 19 on;
        // CATEGORY_OPENABLE limits results to items that can be opened as a stream.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.selectImage)), 0);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 处理从文件管理器选中的图片：校验大小后插入。
     */
    private void handlePickedImage(Intent data) {
        // A result without data inserts nothing.
        if (data == null) {
            return;
        }
        AnnexUtil annexUtil = new AnnexUtil();

        // The picked URI is resolved to a file path only to measure the file before importing it.
        String path = annexUtil.getFilePath(this, data.getData());
        long size = annexUtil.getFileSize(new File(path));
        // Files whose getFileSize value is above 51200 are rejected with a toast. Example: 60000
        // is rejected, while 40000 goes through importUri and is inserted when a URI comes back.
        if (size > 51200) {
            Toast.makeText(this, getString(R.string.annexMaxSize), Toast.LENGTH_LONG).show();
        } else {
            Uri uri = annexUtil.importUri(this, data.getData());
            if (uri != null) {
                insertImage(uri);
            }
        }
    }

    /**
     * 拍照完成回调：将拍摄结果插入编辑器。
     */
    private void insertCapturedImage() {
        // Stays null when no capture target was set, and then nothing is inserted.
        if (imageUri != null) {
            insertImage(imageUri);
        }
    }

    /**
     * 拍摄图片，打开系统相机。
     */
    private void takePhoto() {
        setImagePanelVisible(false);
        if (Tool.needRequestPermission(this)) {
            return;
        }

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A new annex path with a jpg extension receives the photo.
        String imagePath = AnnexUtil.newAnnexPath(this, "jpg");
        File file = new File(imagePath);

        // Below API 24 the camera gets a plain file URI; from 24 on a MediaStore row whose DATA
        // column points at the file is created and its content URI is passed instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            imageUri = Uri.fromFile(file);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        } else {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            // Without write permission the permission is requested with code 321 and the method
            // returns without starting the camera, leaving imageUri unchanged.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 321);
                return;
            } else {
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                imageUri = uri;
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
        }
        startActivityForResult(captureIntent, 1);
    }

    /**
     * 打开画图编辑器。annexPath 为 null 表示新建图片，否则表示编辑已有图片。
     */
    private void openPaintEditor(String annexPath) {
        setImagePanelVisible(false);
        if (Tool.needRequestPermission(this)) {
            return;
        }
        // A new drawing clears any path left from an earlier image click. Without this,
        // onSave would overwrite that image instead of inserting a new one.
        if (annexPath == null) {
            pendingAnnexPath = null;
        }
        // The "paintFragment" tag must match the tag onCreate uses to find this dialog after
        // recreation.
        PaintViewFragment fragment = PaintViewFragment.newInstance(annexPath);
        fragment.setListener(this);
        fragment.show(getSupportFragmentManager(), "paintFragment");
    }

    /**
     * 画图编辑器保存回调。pendingAnnexPath 不为空时覆盖该图片文件并刷新编辑器中的图片，
     * 否则保存为新图片并插入。
     */
    @Override
    public void onSave(Bitmap bitmap) {
        // A null bitmap does nothing and leaves pendingAnnexPath as it was.
        if (bitmap != null) {
            boolean replacing = pendingAnnexPath != null;
            // When replacing, the path part of the stored URL is overwritten; otherwise a fresh
            // jpg annex path is created.
            String targetPath = replacing ? Uri.parse(pendingAnnexPath).getPath() : AnnexUtil.newAnnexPath(this, "jpg");
            Uri uri = AnnexUtil.saveBitmap(this, bitmap, targetPath);
            if (replacing) {
                // The editor refreshes the image by its original URL string, since the file name
                // has not changed.
                webView.refreshImage(pendingAnnexPath);
            } else {
                insertImage(uri);
            }
            // Cleared so that the next drawing saves as a new image unless another image is
            // clicked first.
            pendingAnnexPath = null;
        }
    }

    private void insertImage(Uri uri) {
        // A null URI is ignored.
        if (uri != null) {
            try {
                // The URI is resolved to a filesystem path; when that yields null nothing is
                // inserted.
                String path = new AnnexUtil().getFilePath(this, uri);
                if (path != null) {
                    // webView is null after onDestroy, so it is looked up again before use.
                    if (webView == null) {
                        webView = (WebEditView) findViewById(R.id.webView);
                    }
                    // The image is inserted as a file URL built from the path, with an empty
                    // second argument.
                    webView.insertImage("file:///" + path, "");
                }
            } catch (Exception ex) {
                // Any failure while resolving or inserting is reported as a toast with the
                // exception message.
                Toast.makeText(this,
                        "file error:" + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    // 按下时的触点坐标，用于判断是否为点击
    float touchDownX = 0.0f, touchDownY = 0.0f;
}
