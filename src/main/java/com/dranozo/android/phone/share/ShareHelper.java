package com.dranozo.android.phone.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.thing.DateFormatUtils;
import com.dranozo.android.phone.thing.ThingItem;
import com.dranozo.android.phone.thinglist.ThingListOrderParam;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.android.phone.utils.FileUtil;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.android.phone.wxapi.WeChatApiProvider;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.Crypter;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Sharing: things, lists and tags as text, HTML or pictures through the system share sheet, the
 * share screens, pictures of views, the gallery, WeChat and the app store page.
 */
public class ShareHelper {

    // region things and lists

    /**
     * A thing with its note: opens the share screen, which shares it as text, PDF or picture,
     * prints it or saves it to the gallery.
     */
    public void shareThing(Context context, Thing thing) {
        Intent intent = new Intent(context, ShareBodyActivity.class);
        intent.putExtra("ThingId", thing.getThingId());
        intent.putExtra("RID", thing.getRecurId());
        intent.putExtra("isMany", false);
        intent.putExtra("shareTitle", thing.getTitle());
        context.startActivity(intent);
    }

    /**
     * Several things on one share screen, under the list's title.
     */
    public void shareThings(Context context, List<ThingItem> items, String title, boolean isMany) {
        StringBuilder ids = new StringBuilder();
        for (ThingItem item : items) {
            if (ids.length() > 0)
                ids.append('&');
            ids.append(item.getThingId()).append(',').append(item.getRecurId());
        }
        Intent intent = new Intent(context, ShareBodyActivity.class);
        intent.putExtra("ThingId", ids.toString());
        intent.putExtra("RID", "");
        intent.putExtra("isMany", isMany);
        intent.putExtra("shareTitle", title);
        context.startActivity(intent);
    }

    /**
     * A thing as plain text: its title with its time and tags, then its note unless titleOnly,
     * then its sub-things if withChildren.
     */
    public void shareThingText(Context context, Thing thing, boolean withChildren, boolean titleOnly) {
        StringBuilder text = new StringBuilder(thing.getTitle());
        appendTimeAndTags(context, text, thing);
        String remark = thing.getRemark();
        if (!titleOnly && remark != null && !remark.isEmpty()) {
            if (thing.isEncrypt())
                remark = new Crypter().decrypt(remark, Crypter.getKey());
            text.append("\n\n").append(new Tool().stripHtml(remark));
        }
        if (withChildren) {
            for (Thing child : ThingSys.getChildThings(thing.getThingId(), thing.getRecurId(), Thing.ThingStatus.All))
                text.append("\n- ").append(child.getTitle());
        }
        shareText(context, thing.getTitle(), text.toString());
    }

    /**
     * Opens the list share dialog: a preview of the list shared as text or picture.
     */
    public static void shareList(Context context, String title, ThingListParam listParam, ThingListOrderParam orderParam, Thing.ThingStatus status) {
        ShareFragment.newInstance(title, listParam, orderParam, status)
                .show(((FragmentActivity) context).getSupportFragmentManager(), "shareFragment");
    }

    /**
     * The rows as indented text lines, with status, times and tags as the share options say.
     */
    public boolean shareText(Context context, List<ThingItem> items, String title) {
        ConfigCenter cc = new ConfigCenter();
        StringBuilder text = new StringBuilder(title);
        for (ThingItem item : items) {
            Thing thing = item.getThing();
            text.append('\n');
            for (int i = 0; i < item.getIndent() / 35; i++)
                text.append("    ");
            if (cc.isShareShowStatus())
                text.append(thing.getStatus() == Thing.ThingStatus.Finish ? "☑ " : "☐ ");
            text.append(thing.getTitle());
            appendTimeAndTags(context, text, thing);
        }
        return shareText(context, title, text.toString());
    }

    /**
     * The thing's time as its list row shows it and its tags, as the share options say.
     */
    private void appendTimeAndTags(Context context, StringBuilder text, Thing thing) {
        ConfigCenter cc = new ConfigCenter();
        if (cc.isShareShowTime()) {
            String from = DateFormatUtils.format(context.getResources(), thing.getDtStart()) + DateFormatUtils.formatTime(thing.getDtStart());
            Calendar to = thing.getDtFinish() != null ? thing.getDtFinish() : thing.getDtEnd();
            if (!from.isEmpty() || to != null)
                text.append("  ").append(from).append(to == null ? "" : "~" + DateFormatUtils.format(context.getResources(), to));
        }
        String tags = thing.getTags();
        if (cc.isShareShowTag() && tags.length() > 2)
            text.append("  #").append(tags.substring(1, tags.length() - 1));
    }

    public boolean shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return startChooser(context, intent);
    }

    public void shareHtml(Context context, String title, String html) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        startChooser(context, intent);
    }

    public void shareImage(Context context, String title, String path) {
        shareStream(context, title, path, "image/*");
    }

    /**
     * Any file; its type is taken from the file name's extension.
     */
    public void shareFile(Context context, String title, String path) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        shareStream(context, title, path, type == null ? "*/*" : type);
    }

    private void shareStream(Context context, String title, String path, String type) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(context, intent);
    }

    /**
     * False when no app takes the share.
     */
    private boolean startChooser(Context context, Intent intent) {
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.shareActivityTitle));
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // endregion

    // region tags

    /**
     * The whole tag tree as indented text.
     */
    public void shareTags(Context context, String title) {
        StringBuilder text = new StringBuilder();
        appendTags(text, TagSys.getRootTag(), "");
        shareText(context, title, text.toString().trim());
    }

    private void appendTags(StringBuilder text, Tag parent, String indent) {
        for (Tag tag : parent.getChilds()) {
            text.append(indent).append(tag.getName()).append('\n');
            appendTags(text, tag, indent + "    ");
        }
    }

    /**
     * The texts shown in a tree view, one line per row, indented as on screen.
     */
    public String getTagTreeText(Context context, RecyclerView treeView) {
        StringBuilder text = new StringBuilder();
        for (String[] row : treeRows(context, treeView)) {
            for (int i = 0; i < Integer.parseInt(row[0]); i++)
                text.append("    ");
            text.append(row[1]).append('\n');
        }
        return text.toString();
    }

    /**
     * The texts shown in a tree view as HTML, one paragraph per row, indented as on screen.
     */
    public String buildTreeHtml(Context context, View treeView) {
        StringBuilder html = new StringBuilder();
        for (String[] row : treeRows(context, treeView))
            html.append("<p style='margin:0;padding-left:").append(Integer.parseInt(row[0]) * 20).append("px'>")
                    .append(Html.escapeHtml(row[1])).append("</p>");
        return html.toString();
    }

    /**
     * Rows of {indent level, text}: the shown TextViews, those on one line joined, the level
     * counted in steps of 16dp from the leftmost text.
     */
    private List<String[]> treeRows(Context context, View treeView) {
        List<TextView> views = new ArrayList<>();
        collectTextViews(treeView, views);
        List<int[]> positions = new ArrayList<>();
        int minX = Integer.MAX_VALUE;
        for (TextView v : views) {
            int[] p = new int[2];
            v.getLocationOnScreen(p);
            positions.add(p);
            minX = Math.min(minX, p[0]);
        }
        float step = 16 * context.getResources().getDisplayMetrics().density;
        List<String[]> rows = new ArrayList<>();
        int lastY = Integer.MIN_VALUE;
        for (int i = 0; i < views.size(); i++) {
            int[] p = positions.get(i);
            String text = views.get(i).getText().toString();
            if (p[1] == lastY)
                rows.get(rows.size() - 1)[1] += " " + text;
            else
                rows.add(new String[]{String.valueOf((int) ((p[0] - minX) / step)), text});
            lastY = p[1];
        }
        return rows;
    }

    private void collectTextViews(View view, List<TextView> views) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            if (((TextView) view).getText().length() > 0)
                views.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTextViews(group.getChildAt(i), views);
        }
    }

    // endregion

    // region pictures

    /**
     * The whole page of a WebView, not only the part on screen; null when it has no content.
     */
    @SuppressWarnings("deprecation")
    public Bitmap captureWebView(WebView webView) {
        int height = (int) (webView.getContentHeight() * webView.getScale() + 0.5f);
        if (webView.getWidth() <= 0 || height <= 0)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), height, Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A view as it is laid out.
     */
    public Bitmap layoutToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * All rows of a list, not only those on screen: the list is laid out at its full height for
     * the picture and then laid out again as before.
     */
    public Bitmap recyclerViewToBitmap(RecyclerView view) {
        view.scrollToPosition(0);
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + view.getMeasuredWidth(), view.getTop() + view.getMeasuredHeight());
        Bitmap bitmap = layoutToBitmap(view);
        view.requestLayout();
        return bitmap;
    }

    /**
     * The three pictures one below the other on a white ground.
     */
    public Bitmap mergeBitmaps(Bitmap top, Bitmap middle, Bitmap bottom, Context context) {
        int width = Math.max(top.getWidth(), Math.max(middle.getWidth(), bottom.getWidth()));
        Bitmap bitmap = Bitmap.createBitmap(width, top.getHeight() + middle.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(ContextCompat.getColor(context, R.color.white));
        canvas.drawBitmap(top, 0, 0, null);
        canvas.drawBitmap(middle, 0, top.getHeight(), null);
        canvas.drawBitmap(bottom, 0, top.getHeight() + middle.getHeight(), null);
        return bitmap;
    }

    /**
     * Saves a picture of the view as a PNG in the share folder; the path, or "" when it failed.
     */
    public String saveViewImage(Context context, View view) {
        String path = FileUtil.getShareDir(context) + "/" + System.currentTimeMillis() + ".png";
        Bitmap bitmap = layoutToBitmap(view);
        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Saves a picture of the activity's screen; the path, or "" when it failed.
     */
    public String captureScreen(Activity activity) {
        return saveViewImage(activity, activity.getWindow().getDecorView());
    }

    public boolean saveImageToGallery(Context context, Bitmap bitmap) {
        String title = context.getString(R.string.app_name) + "_" + System.currentTimeMillis();
        return MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, null) != null;
    }

    // endregion

    // region the app

    public void shareApp(Context context) {
        shareText(context, context.getString(R.string.app_name),
                context.getString(R.string.shareAppText, new ConfigCenter().getWebUrl()));
    }

    /**
     * A link to the app's web page in WeChat: to the moments when timeline is set, otherwise to a
     * chat.
     */
    public void shareToWeChat(Context context, boolean timeline) {
        WXWebpageObject page = new WXWebpageObject(new ConfigCenter().getWebUrl());
        WXMediaMessage message = new WXMediaMessage(page);
        message.title = context.getString(R.string.app_name);
        message.description = context.getString(R.string.shareAppText, "");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        WeChatApiProvider.getApi(context).sendReq(req);
    }

    private Intent marketIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Whether an app store on the device can show the app's page.
     */
    public boolean canRateApp(Context context) {
        return marketIntent(context).resolveActivity(context.getPackageManager()) != null;
    }

    public void rateApp(Context context) {
        context.startActivity(marketIntent(context));
    }

    // endregion
}
