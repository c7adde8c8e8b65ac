/*
 * Renders one or several stored things as an HTML page in a WebView, then lets the user share it
 * as text, PDF or JPEG, save it to the gallery, or print it. onCreate reads the intent and fills
 * title and body through loadThing or loadThings. loadContent then wraps buildHtml in stylesheets
 * chosen by the stored background number. Choosing a background or toggling the title alignment
 * rebuilds the page, and the background number is kept in ConfigCenter. PDF export is a callback
 * chain from createPdf to writePdf to finishPdf, linked through the printAdapter,
 * outputDescriptor, pageRanges and filePath fields, while image capture runs 300 ms later on a
 * Handler.
 */
package com.dranozo.android.phone.share;

import com.dranozo.utils.Crypter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.utils.FileUtil;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Registers itself as the click listener for every button and background thumbnail, so all clicks
 * go through the single switch in onClick.
 */
public class ShareBodyActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * When isMany is set, loadThings reads this as entries separated by '&', each either "id" or
     * "id,rid"; otherwise it is one id that pairs with rid.
     */
    public String thingId; //当前事务id
    public String rid; //事务rid
    /**
     * Chooses loadThings or loadThing at start, and in shareText chooses between sending the page
     * as plain text and passing the thing to ShareHelper.
     */
    public boolean isMany = false; //是否分享多个事务
    public WebView webView;

    /**
     * Set by createPdf and read by the write callback in writePdf, which shares the file under its
     * last path segment.
     */
    public String filePath;//pdf路径

    /**
     * The background picker panel; touching the WebView hides it, and so do most of the actions.
     */
    public View bgPanel;

    /**
     * Escaped when rendered, its length sets the first alignment, and it becomes the PDF file name
     * and the subject or caption of a share.
     */
    public String title = "";//标题
    /**
     * HTML inserted into the page without escaping, after crossorigin attributes are removed.
     */
    public String body = ""; //正文
    /**
     * Read by buildHtml and flipped by toggleTitleAlign.
     */
    public boolean titleCentered = true; //标题是否居中

    public ImageView alignImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires this before any WebView is created in the process; it makes the WebView
        // draw the whole document and not just the visible part, which the full-page image and PDF
        // outputs rely on.
        WebView.enableSlowWholeDocumentDraw();

        getWindow().setStatusBarColor(Color.parseColor("#FaFaFa"));
        getWindow().setNavigationBarColor(Color.WHITE);
        // The light-status-bar flag gives dark icons that stay readable on the near-white bar set
        // above.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.share_body_activity);

        alignImage = (ImageView) this.findViewById(R.id.imgTitleAlgin);
        alignImage.setOnClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.btn_text).setOnClickListener(this);
        findViewById(R.id.btn_pdf).setOnClickListener(this);
        findViewById(R.id.btn_img).setOnClickListener(this);
        findViewById(R.id.imgPrint).setOnClickListener(this);
        findViewById(R.id.imgSaveImg).setOnClickListener(this);
        // Each thumbnail carries its background number as its view tag. Any thumbnail id added
        // here must also be listed in the onClick switch, or clicks on it do nothing.
        findViewById(R.id.bgImg1).setOnClickListener(this);
        findViewById(R.id.bgImg2).setOnClickListener(this);
        findViewById(R.id.bgImg3).setOnClickListener(this);
        findViewById(R.id.bgImg4).setOnClickListener(this);
        findViewById(R.id.bgImg5).setOnClickListener(this);
        findViewById(R.id.bgImg6).setOnClickListener(this);

        findViewById(R.id.bgImgc1).setOnClickListener(this);
        findViewById(R.id.bgImgc2).setOnClickListener(this);
        findViewById(R.id.bgImgc3).setOnClickListener(this);
        findViewById(R.id.bgImgc4).setOnClickListener(this);
        findViewById(R.id.bgImgc5).setOnClickListener(this);
        findViewById(R.id.bgImgc6).setOnClickListener(this);
        findViewById(R.id.bgImgc7).setOnClickListener(this);
        findViewById(R.id.bgImgc8).setOnClickListener(this);
        findViewById(R.id.bgImgc9).setOnClickListener(this);
        findViewById(R.id.bgImgc10).setOnClickListener(this);
        findViewById(R.id.bgImgc11).setOnClickListener(this);
        findViewById(R.id.bgImgc12).setOnClickListener(this);


        findViewById(R.id.bgImg7).setOnClickListener(this);
        findViewById(R.id.bgImg8).setOnClickListener(this);
        findViewById(R.id.bgImg9).setOnClickListener(this);
        findViewById(R.id.bgImg10).setOnClickListener(this);
        findViewById(R.id.bgImg11).setOnClickListener(this);
        findViewById(R.id.bgImg12).setOnClickListener(this);
        findViewById(R.id.bgImg13).setOnClickListener(this);
        findViewById(R.id.bgImg14).setOnClickListener(this);
        findViewById(R.id.bgImg15).setOnClickListener(this);
        findViewById(R.id.bgImg16).setOnClickListener(this);
        findViewById(R.id.bgImg17).setOnClickListener(this);
        findViewById(R.id.bgImg18).setOnClickListener(this);
        findViewById(R.id.bgImg19).setOnClickListener(this);
        findViewById(R.id.bgImg20).setOnClickListener(this);
        findViewById(R.id.bgImg21).setOnClickListener(this);
        findViewById(R.id.bgImg22).setOnClickListener(this);
        findViewById(R.id.bgImg23).setOnClickListener(this);
        findViewById(R.id.bgImg24).setOnClickListener(this);
        findViewById(R.id.bgImg25).setOnClickListener(this);
        findViewById(R.id.bgImg26).setOnClickListener(this);
        findViewById(R.id.bgImg27).setOnClickListener(this);
        findViewById(R.id.bgImg28).setOnClickListener(this);
        findViewById(R.id.bgImg29).setOnClickListener(this);
        findViewById(R.id.bgImg30).setOnClickListener(this);
        findViewById(R.id.bgImg31).setOnClickListener(this);
        findViewById(R.id.bgImg32).setOnClickListener(this);
        findViewById(R.id.bgImg33).setOnClickListener(this);
        findViewById(R.id.bgImg34).setOnClickListener(this);
        findViewById(R.id.bgImg35).setOnClickListener(this);
        findViewById(R.id.bgImg36).setOnClickListener(this);

        findViewById(R.id.imgSelectBg).setOnClickListener(this);
        this.bgPanel = findViewById(R.id.ly_selectImg);

        webView = (WebView) this.findViewById(R.id.webView);
        // Returning false leaves the event to the WebView so it still scrolls; hiding the panel is
        // the only side effect.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideBgPanel();
                return false;
            }
        });

        Intent intent = this.getIntent();
        if (intent != null) {
            thingId = intent.getStringExtra("ThingId");
            rid = intent.getStringExtra("RID");
            isMany = intent.getBooleanExtra("isMany", false);
            // A null title becomes "" so that the length check and escaping below work. loadThing,
            // and loadThings for a single entry, overwrite it with the thing's own title.
            title = intent.getStringExtra("shareTitle");
            if (title == null) title = "";
            if (isMany) {
                loadThings();
            } else {
                loadThing();
            }
            //长标题就居左排列
            titleCentered = title.length() < 15;
            alignImage.setImageResource(titleCentered ? R.drawable.ic_format_align_center : R.drawable.ic_format_align_left);

            // The stored number N selects the stylesheet webedit/N.css in loadContent.
            ConfigCenter cc = new ConfigCenter();
            String bgNo = cc.getShareBgNo();
            loadContent(bgNo);
        } //if intent
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Releases the WebView's native resources. The field is cleared so the destroyed
            // instance is no longer referenced.
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FileUtil.onActivityStart(ShareBodyActivity.this);
    }

    /**
     * 加载多条事务
     */
    public final void loadThings() {
        // For "a,1&b" the entries are "a,1" and "b". Only when there is exactly one entry is the
        // title taken from that thing; with several, the title from the intent stays. A missing
        // single thing finishes the activity before any body is built.
        String[] ids = thingId.split("&");
        if (ids.length == 1) {
            String[] idAndRid = ids[0].split(",");
            String tId = idAndRid[0];
            // The rid part is optional and defaults to "".
            String tRid = idAndRid.length > 1 ? idAndRid[1] : "";
            Thing thing = ThingSys.getThing(tId, tRid);
            if (thing == null) {
                finish();
                return;
            }
            title = thing.getTitle();
        }

        ThingHelper th = new ThingHelper();
        // Builds one body from every id entry at once.
        body = th.getBodyIncludeClilds(this, ids);
        body = stripCrossOrigin(body);
    }


    public final String stripCrossOrigin(String bodyStr) {
        // replaceAll treats its first argument as a regular expression, but this pattern has no
        // special characters, so it matches literally. For example <img src=x
        // crossorigin="anonymous"> becomes <img src=x >. Only the double-quoted form is removed.
        return bodyStr.replaceAll("crossorigin=\"anonymous\"", "");
    }

    /**
     * 加载当前事务
     */
    public final void loadThing() {
        Thing thing = ThingSys.getThing(thingId, rid);
        if (thing == null) {
            finish();
            return;
        }

        title = thing.getTitle();

        // For an encrypted thing, the remark is decrypted with Crypter's key and written back into
        // this Thing instance. The thing is then passed to AnnexUtil.decryptAnnex, and the body
        // below uses the decrypted remark.
        if (thing.isEncrypt()) {
            thing.setRemark(new Crypter().decrypt(thing.getRemark(), Crypter.getKey()));
            AnnexUtil.decryptAnnex(this, thing);
        }

        body = stripCrossOrigin(thing.getRemark());
    }

    /**
     * 创建html内容
     *
     * @return 返回html内容
     */
    public final String buildHtml() {
        // The title is plain text and is escaped; the body is concatenated as it is, so it keeps its
        // HTML markup. The app name always closes the page as a footer.
        String html = "<body style='height:100%'><div id='divBody' style='padding:30px 30px 60px 30px;height:100%;'>";
        // If title were null, String.valueOf would render the word null rather than throw.
        html += "<p style='text-align:" + (titleCentered ? "center" : "lift") + ";margin:15px 0px 40px 0px;font-size:18px;border-bottom:0px solid;'>" + TextUtils.htmlEncode(String.valueOf(title)) + "</p>";
        // break-all wraps long unbroken strings such as URLs, so they stay within the page width.
        html += "<div style='min-height:300px;font-size:16px;word-break:break-all;text-align:justify;'>" + body + "</div>";
        // A full-width float with right-aligned text places the app name at the bottom right,
        // below the body.
        html += "<div style='float:left;width:100%;font-size:12px;text-align:right;padding:40px 0px 30px 0px;'>" + getString(R.string.app_name) + "</div>";
        html += "</div></body>";
        return html;
    }

    /**
     * 载入内容页面
     */
    public final void loadContent(String bgImgFile) {
        String head = "<link rel='stylesheet' type='text/css' href='file:///android_asset/webedit/bootstrap.min.css' />" +
                "<link rel='stylesheet' type='text/css' href='file:///android_asset/webedit/style.css' />" +
                "<link rel='stylesheet' type='text/css' href='file:///android_asset/webedit/" + bgImgFile + ".css' />" +
                "<script type=\"text/javascript\" src=\"jquery-3.2.1.min.js\"></script>" +
                "<script type=\"text/javascript\" src=\"share.js\"></script>";
        String content = head + buildHtml();
        // The base URL from ConfigCenter.getEditPageUrl is what the relative script paths resolve
        // against; the history URL is null.
        webView.loadDataWithBaseURL(ConfigCenter.getEditPageUrl(), content, "text/html", "utf-8", null);
    }

    /**
     * Shared state of one PDF export, set in createPdf and used by writePdf and finishPdf.
     */
    public PrintDocumentAdapter printAdapter;
    public ParcelFileDescriptor outputDescriptor;
    public PageRange[] pageRanges;

    /**
     * LayoutResultCallback is an abstract class and not an interface, so java.lang.reflect.Proxy
     * cannot implement it. ProxyBuilder generates a subclass at runtime that forwards its methods
     * to the handler, and fails with IOException if it cannot build one.
     */
    public static PrintDocumentAdapter.LayoutResultCallback createLayoutCallback(final InvocationHandler invocationHandler) throws IOException {
        Object proxy = com.android.dx.stock.ProxyBuilder.forClass(PrintDocumentAdapter.LayoutResultCallback.class)
                .handler(invocationHandler)
                .build();
        return (PrintDocumentAdapter.LayoutResultCallback) proxy;
    }

    /**
     * Same runtime subclassing as createLayoutCallback, for the write stage.
     */
    public static PrintDocumentAdapter.WriteResultCallback createWriteCallback(final InvocationHandler invocationHandler) throws IOException {
        Object proxy = com.android.dx.stock.ProxyBuilder.forClass(PrintDocumentAdapter.WriteResultCallback.class)
                .handler(invocationHandler)
                .build();
        return (PrintDocumentAdapter.WriteResultCallback) proxy;
    }

    public final void savePdf() {
        Toast.makeText(ShareBodyActivity.this, this.getString(R.string.beginDo), Toast.LENGTH_LONG).show();

        FileUtil fu = new FileUtil();
        // Shadows the field: this local holds the title converted by FileUtil.toFileName. If the
        // result is empty, the digits of the current time in milliseconds are used instead.
        String title = fu.toFileName(this.title);
        if (title.length() < 1) title = String.valueOf(System.currentTimeMillis());
        createPdf(title);
    }

    public final void shareText() {
        hideBgPanel();
        // Disabled to block repeat taps; the activity finishes at the end of either branch.
        findViewById(R.id.btn_text).setEnabled(false);
        if (isMany) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain"); // 分享发送的数据类型
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_SUBJECT, this.title);
            // The text is the rendered page with its tags removed by Tool.stripHtml, so it
            // includes the title and the app-name footer as well as the body.
            intent.putExtra(Intent.EXTRA_TEXT, new Tool().stripHtml(buildHtml()));
            Intent chooser = Intent.createChooser(intent, getString(R.string.shareActivityTitle));
            startActivity(chooser);
        } else {
            // A single thing is read again and handed to ShareHelper instead of being taken from
            // the page.
            Thing thing = ThingSys.getThing(thingId, rid);
            if (thing == null) {
                finish();
                return;
            }
            ShareHelper som = new ShareHelper();
            som.shareThingText(ShareBodyActivity.this, thing, false, false);
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        String bgNo = "";
        switch (view.getId()) {
            case R.id.imgTitleAlgin:
                toggleTitleAlign();
                break;
            case R.id.btn_text:
                shareText();
                break;
            case R.id.btn_pdf:
                savePdf();
                break;
            case R.id.btn_img:
                shareImage();
                break;
            case R.id.imgBack:
                this.finish();
                break;
            case R.id.imgPrint:
                printPage();
                break;
            case R.id.imgSaveImg:
                saveImage();
                break;
            case R.id.imgSelectBg:
                // Shows the background panel if it is hidden and hides it otherwise.
                if (this.bgPanel.getVisibility() == View.GONE) {
                    bgPanel.setVisibility(View.VISIBLE);
                } else {
                    bgPanel.setVisibility(View.GONE);
                }
                break;
            case R.id.bgImg1:
            case R.id.bgImg2:
            case R.id.bgImg3:
            case R.id.bgImg4:
            case R.id.bgImg5:
            case R.id.bgImg6:
            case R.id.bgImg7:
            case R.id.bgImg8:
            case R.id.bgImg9:
            case R.id.bgImg10:
            case R.id.bgImg11:
            case R.id.bgImg12:
            case R.id.bgImg13:
            case R.id.bgImg14:
            case R.id.bgImg15:
            case R.id.bgImg16:
            case R.id.bgImg17:
            case R.id.bgImg18:
            case R.id.bgImg19:
            case R.id.bgImg20:
            case R.id.bgImg21:
            case R.id.bgImg22:
            case R.id.bgImg23:
            case R.id.bgImg24:
            case R.id.bgImg25:
            case R.id.bgImg26:
            case R.id.bgImg27:
            case R.id.bgImg28:
            case R.id.bgImg29:
            case R.id.bgImg30:
            case R.id.bgImg31:
            case R.id.bgImg32:
            case R.id.bgImg33:
            case R.id.bgImg34:
            case R.id.bgImg35:
            case R.id.bgImg36:
            case R.id.bgImgc1:
            case R.id.bgImgc2:
            case R.id.bgImgc3:
            case R.id.bgImgc4:
            case R.id.bgImgc5:
            case R.id.bgImgc6:
            case R.id.bgImgc7:
            case R.id.bgImgc8:
            case R.id.bgImgc9:
            case R.id.bgImgc10:
            case R.id.bgImgc11:
            case R.id.bgImgc12:
                // The thumbnail's tag is the background number; a thumbnail without a tag throws a
                // NullPointerException here.
                bgNo = view.getTag().toString();
                loadContent(bgNo);
                // Saved so that the next opening and toggleTitleAlign reuse this background.
                new ConfigCenter().setShareBgNo(bgNo);
                break;
        } //switch (view.getId())
    } //onClick

    public final void toggleTitleAlign() {
        hideBgPanel();
        titleCentered = !titleCentered;
        alignImage.setImageResource(titleCentered ? R.drawable.ic_format_align_center : R.drawable.ic_format_align_left);

        ConfigCenter cc = new ConfigCenter();
        String bgNo = cc.getShareBgNo();
        // The background is read back from ConfigCenter rather than kept in a field; this works
        // because onClick saves each choice there.
        loadContent(bgNo);
    }

    public final void hideBgPanel() {
        bgPanel.setVisibility(View.GONE);
    }

    /**
     * 创建pdf文档
     */
    public final void createPdf(String title) {
        // The path is the share directory, then the file-name title, then ".pdf". An existing file
        // is deleted and created again; the return values of both calls are ignored.
        filePath = FileUtil.getShareDir(this) + "/" + title + ".pdf";
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            //如果文件不存在就创建新文件
            file.createNewFile();
            // Kept open in a field so writePdf can write into it; finishPdf closes it.
            outputDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);

            PrintAttributes.MediaSize mediaSize = PrintAttributes.MediaSize.ISO_A4;
            // 300 by 300 dpi; the two strings are the resolution's id and label.
            PrintAttributes.Resolution resolution = new PrintAttributes.Resolution("id", Context.PRINT_SERVICE, 300, 300);
            PrintAttributes.Margins margins = PrintAttributes.Margins.NO_MARGINS;
            PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(mediaSize)
                    .setResolution(resolution)
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMinMargins(margins)
                    .build();
            pageRanges = new PageRange[]{PageRange.ALL_PAGES};
            // The adapter prints the WebView's current content. Its lifecycle must run in order:
            // onStart, then onLayout here, then onWrite in writePdf, then onFinish in finishPdf.
            printAdapter = webView.createPrintDocumentAdapter(title);
            printAdapter.onStart();
            // 排版完成后写出pdf
            InvocationHandler handler = (proxy, method, args) -> {
                if (method.getName().equals("onLayoutFinished")) {
                    writePdf();
                } else {
                    finishPdf();
                    Toast.makeText(ShareBodyActivity.this, ShareBodyActivity.this.getString(R.string.outFail), Toast.LENGTH_SHORT).show();
                }
                return null;
            };
            PrintDocumentAdapter.LayoutResultCallback callback = createLayoutCallback(handler);
            // The same attributes are given as both old and new, with an empty Bundle of extras.
            // An IOException from file creation or from building the proxy is caught below.
            printAdapter.onLayout(attributes, attributes, new CancellationSignal(), callback, new Bundle());
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(ShareBodyActivity.this, ShareBodyActivity.this.getString(R.string.outFail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from the layout callback, so printAdapter, pageRanges and outputDescriptor have
     * already been set by createPdf.
     */
    public final void writePdf() throws IOException {
        // 写出完成后分享pdf文件
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getName().equals("onWriteFinished")) {
                finishPdf();
                // Only after onWriteFinished is the descriptor closed, so the file is complete
                // before sharing. For ".../Note.pdf" the shared name is "Note.pdf".
                String file = filePath.substring(filePath.lastIndexOf('/') + 1);
                new ShareHelper().shareFile(ShareBodyActivity.this, file, filePath);
                finish();
            } else {
                finishPdf();
                Toast.makeText(ShareBodyActivity.this, ShareBodyActivity.this.getString(R.string.outFail), Toast.LENGTH_SHORT).show();
            }
            return null;
        };
        PrintDocumentAdapter.WriteResultCallback callback = createWriteCallback(handler);
        printAdapter.onWrite(pageRanges, outputDescriptor, new CancellationSignal(), callback);
    }

    /**
     * Ends the adapter lifecycle and closes the output file. A close failure is only logged.
     */
    private void finishPdf() {
        printAdapter.onFinish();
        try {
            outputDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //打印
    public final void printPage() {
        hideBgPanel();

        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // Unlike createPdf, this uses a separate local adapter and the system print dialog, with
        // A4 as the default paper and the app name plus " Document" as the job name.
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        PrintAttributes.MediaSize mediaSize = PrintAttributes.MediaSize.ISO_A4;
        PrintAttributes printAttributes = new PrintAttributes.Builder().setMediaSize(mediaSize).build();
        printManager.print(getString(R.string.app_name) + " Document", printAdapter, printAttributes);
    }

    /**
     * 保存图片
     */
    public final void saveImage() {
        hideBgPanel();
        // Both image buttons are disabled while capturing. The capture runs 300 ms later on this
        // thread's Handler.
        findViewById(R.id.btn_img).setEnabled(false);
        findViewById(R.id.imgSaveImg).setEnabled(false);
        final Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                Boolean result = false;
                ShareHelper som = new ShareHelper();
                Bitmap bmp = som.captureWebView(ShareBodyActivity.this.webView);//获取整个WebView快照
                // With no bitmap, a toast is shown and the runnable returns without finishing the
                // activity.
                if (bmp == null) {
                    Toast.makeText(ShareBodyActivity.this, getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // result stays false if saving throws, so the failure toast appears. The
                    // finally block frees the bitmap on both paths.
                    result = som.saveImageToGallery(ShareBodyActivity.this, bmp);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    bmp.recycle();
                }

                Toast.makeText(ShareBodyActivity.this, getString(result ? R.string.saveImgToPhoto : R.string.saveFail), Toast.LENGTH_SHORT).show();

                ShareBodyActivity.this.finish();
            } //run
        };
        handler.postDelayed(r, 300);
    }

    /**
     * 截屏并且分享图片
     */
    public final void shareImage() {
        hideBgPanel();
        findViewById(R.id.btn_img).setEnabled(false);
        findViewById(R.id.imgSaveImg).setEnabled(false);

        Toast.makeText(ShareBodyActivity.this, getString(R.string.buildImg), Toast.LENGTH_SHORT).show();

        // The pattern yields names without colons or spaces, which are safe in file paths.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");//设置日期格式
        final String imagePath = FileUtil.getShareDir(this) + "/" + df.format(new Date()) + ".jpg";
        final Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                ShareHelper som = new ShareHelper();
                Bitmap bmp = som.captureWebView(ShareBodyActivity.this.webView);//获取整个WebView快照
                if (bmp == null) {
                    Toast.makeText(ShareBodyActivity.this, getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    FileOutputStream fos = new FileOutputStream(imagePath);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    File imgFile = new File(imagePath);
                    // Size in whole KiB through integer division: 819,200 bytes gives 800 and no
                    // warning, while 820,224 bytes gives 801 and shows the long-image message.
                    long itemSize = imgFile.exists() ? imgFile.length() / 1024 : 0;
                    if (itemSize > 800) {
                        Toast.makeText(ShareBodyActivity.this, getString(R.string.shareLongImgMsg), Toast.LENGTH_LONG).show();
                    }
                    // Uses the title field, because this runnable has no local title.
                    new ShareHelper().shareImage(ShareBodyActivity.this, title, imagePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ShareBodyActivity.this, getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
                } finally {
                    // Frees the bitmap whether the write succeeded or threw. Afterwards the
                    // activity finishes in either case.
                    bmp.recycle();
                }

                ShareBodyActivity.this.finish();
            } //run
        }; //Runnable
        handler.postDelayed(r, 300);
    }
} //class
