/*
 * Exercises sharing from the main list as a new trial user under Robolectric with native graphics,
 * so rendered PNGs can be decoded and measured. Helpers add a tagged thing for today, wait for its
 * row in the background-loaded list, and open each share path: a row's long-press menu, a list's
 * toolbar item, or a More > Share choice. Each then reads back the intent the app started through
 * a chooser. Text shares are checked through EXTRA_TEXT, and picture shares through the file
 * behind the FileProvider URI.
 */
package com.dranozo.android.phone.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.android.phone.utils.FileUtil;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import static com.dranozo.android.phone.ViewsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing from the main screen as a new trial user: a thing selected in the list (as text, or on
 * the share screen when it has a remark), a list from the toolbar's share item as text, a
 * More > Share choice (a date range, the screen) as a picture, an empty range.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    /** FileProvider keeps the folders it found first, which are another test's here. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private static map in the support FileProvider; reflection reaches it, and
        // clearing it makes the provider read its path roots again on next use.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A thing today at 10:00 tagged "Trip". */
    public static Thing addThing(String title, String remark) {
        // The Trip tag is created only when the lookup finds none, so repeated calls within a test
        // share one tag.
        Tag tag = TagSys.getTagByName("Trip");
        if (tag == null) {
            tag = new Tag();
            tag.setName("Trip", true);
            new TagSys().addTag(tag);
        }
        Calendar today = Calendar.getInstance();
        // Hour 10 and minute 0 give the "10:00" that the share text shows.
        today.set(Calendar.HOUR_OF_DAY, 10);
        today.set(Calendar.MINUTE, 0);
        Thing t = new Thing();
        t.setTitle(title);
        t.setDtStart(today);
        t.setRemark(remark);
        // An empty remark marks the thing as having none. Such a row share goes straight to text,
        // while a thing with a remark opens the share screen first.
        t.setHasRemark(!remark.isEmpty());
        // The tag is read back from TagSys by the id it was given, rather than reusing the object
        // built above.
        t.setTagList(new ArrayList<>(Arrays.asList(TagSys.getTag(tag.getTagId()))));
        // A return of 0 from addThing is treated as success.
        assertEquals(0, new ThingSys().addThing(t));
        idle();
        return t;
    }

    /** The shown view holding this text, or null. */
    public static View find(View view, String text) {
        // Text is trimmed before the exact comparison, so padded labels still match. The first
        // match in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The main list's row of this thing, once the list has loaded it in the background. */
    public static View row(Activity main, String title) throws InterruptedException {
        View row = null;
        // Polls up to 100 times, 20 ms apart (about 2 s), running the main looper each time so the
        // background load can post its rows.
        for (int i = 0; i < 100 && row == null; i++) {
            Thread.sleep(20);
            idle();
            row = find(main.findViewById(R.id.main_content), title);
        }
        // The match is the title TextView; climbing parents to the ly_thing container gives the
        // row view that takes the long press.
        while (row.getId() != R.id.ly_thing)
            row = (View) row.getParent();
        return row;
    }

    /** Selects the thing's row in the main list (a long press) and shares the selection. */
    private static void shareSelected(ThingListActivity main, String title) throws InterruptedException {
        row(main, title).performLongClick();
        idle();
        // The selection menu is a PopupWindow, so it is fetched from the application shadow rather
        // than from the activity's views.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_share).performClick();
        idle();
    }

    /** The intent the last share chooser offers. */
    static Intent shared() {
        // Shares go through a chooser, and the actual send intent is its EXTRA_INTENT.
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static <T> T fragment(ThingListActivity main, String tag) {
        idle();
        // Running pending transactions makes fragments committed during the clicks findable by tag
        // at once. The cast is unchecked, so the caller's type decides what the fragment is taken
        // to be.
        main.getSupportFragmentManager().executePendingTransactions();
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The toolbar's share item on a list of the shortcut bar. */
    private static ShareFragment shareList(ThingListActivity main, String list) {
        // The list is selected by its label on the shortcut bar before the toolbar's share item is
        // clicked.
        find(main.findViewById(R.id.shortcut_menu), list).performClick();
        idle();
        shadowOf(main).clickMenuItem(R.id.list_menu_share);
        return fragment(main, "shareFragment");
    }

    /** A choice of More > Share. */
    private static void shareChoice(ThingListActivity main, int choice) {
        // The tool button opens the More sheet; its share item opens a second dialog holding the
        // range choices. Each dialog is found by tag after pending work runs.
        main.findViewById(R.id.main_bottom_menu_tool).performClick();
        ((DialogFragment) fragment(main, "toolbarBottomMore")).getView().findViewById(R.id.toolMenu_share).performClick();
        ((DialogFragment) fragment(main, "shareSelect")).getView().findViewById(choice).performClick();
        idle();
    }

    /** The PNG the last share hands on. */
    private static Bitmap sharedPng(Activity activity) throws Exception {
        Intent send = shared();
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI's authority must be the package name plus .fileProvider. Its last segment names
        // the file inside the share directory that is read back.
        assertEquals(activity.getPackageName() + ".fileProvider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith(".png"));
        byte[] png = Files.readAllBytes(new File(FileUtil.getShareDir(activity), uri.getLastPathSegment()).toPath());
        // Bytes 1 to 3 of a PNG file are the ASCII letters PNG, following the signature's first
        // byte.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void oneThingIsSharedAsTextWithItsTimeAndTags() throws Exception {
        ThingListActivity main = start();
        addThing("Pack bags", "");
        shareSelected(main, "Pack bags");
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Two spaces separate the title, the relative time and the hashtag.
        assertEquals("Pack bags  Today 10:00  #Trip", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thingWithRemarkOpensTheShareScreenWhichSharesItsText() throws Exception {
        ThingListActivity main = start();
        addThing("Visa", "<p>Passport &amp; <b>photos</b></p>");
        shareSelected(main, "Visa");
        // A thing with a remark starts ShareBodyActivity instead of a chooser.
        Intent open = next();
        assertEquals(ShareBodyActivity.class.getName(), open.getComponent().getClassName());
        ShareBodyActivity screen = Robolectric.buildActivity(ShareBodyActivity.class, open).setup().get();
        // The page is read from the last loadDataWithBaseURL call. It must contain the title, the
        // remark's markup and the default stylesheet 1.
        String page = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Visa") && page.contains("<b>photos</b>") && page.contains("webedit/1.css"));
        screen.findViewById(R.id.bgImgc3).performClick();
        page = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("webedit/c3.css"));
        // Choosing background c3 reloads the page with that stylesheet and also stores c3 in
        // ConfigCenter.
        assertEquals("c3", new ConfigCenter().getShareBgNo());
        screen.findViewById(R.id.btn_text).performClick();
        idle();
        // The text share strips the HTML tags and decodes the ampersand entity, appending the
        // remark after a blank line; the screen finishes once the text is handed on.
        assertEquals("Visa  Today 10:00  #Trip\n\nPassport & photos", shared().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void listOfThreeIsSharedAsText() {
        ThingListActivity main = start();
        addThing("Pack bags", "");
        addThing("Book hotel", "");
        addThing("Buy tickets", "");
        ShareFragment share = shareList(main, "Today");
        // The count line gives the All, To do and Done totals for the list; here there are three
        // undone things.
        assertEquals("All 3  To do 3  Done 0", ((TextView) share.getView().findViewById(R.id.tv_count)).getText().toString());
        share.getView().findViewById(R.id.btn_text).performClick();
        idle();
        String text = shared().getStringExtra(Intent.EXTRA_TEXT);
        // Each thing is a line with the unchecked box and the same title, time and tag format as a
        // single share. The order of the lines is not checked.
        for (String title : new String[]{"Pack bags", "Book hotel", "Buy tickets"})
            assertTrue(text, text.contains("☐ " + title + "  Today 10:00  #Trip"));
        // The share fragment is removed once the text is handed on.
        assertFalse(share.isAdded());
    }

    @Test
    public void todaysThingsAreSharedAsPng() throws Exception {
        ThingListActivity main = start();
        addThing("Pack bags", "");
        shareChoice(main, R.id.todayThing);
        ShareFragment share = fragment(main, "shareFragment");
        View view = share.getView();
        assertEquals(main.getString(R.string.todayThing), ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("All 1  To do 1  Done 0", ((TextView) view.findViewById(R.id.tv_count)).getText().toString());
        // Title bar plus bottom bar height: the image must be taller than this, so it holds list
        // content between the two.
        int frame = view.findViewById(R.id.ly_title).getHeight() + view.findViewById(R.id.ly_bot).getHeight();
        view.findViewById(R.id.btn_img).performClick();
        idle();
        Bitmap png = sharedPng(main);
        // The PNG keeps the share view's width.
        assertEquals(view.getWidth(), png.getWidth());
        assertTrue(png.getHeight() + " " + frame, png.getHeight() > frame);
        assertFalse(share.isAdded());
    }

    @Test
    public void screenIsSharedAsPng() throws Exception {
        ThingListActivity main = start();
        shareChoice(main, R.id.nowScreen);
        Bitmap png = sharedPng(main);
        // A screen share renders the whole decor view, so the heights match.
        assertEquals(main.getWindow().getDecorView().getHeight(), png.getHeight());
    }

    @Test
    public void emptyListSaysSo() {
        ThingListActivity main = start();
        addThing("Pack bags", "");
        // The only thing is set for today, so the tomorrow range is empty: a note replaces the
        // list and both share buttons are disabled.
        shareChoice(main, R.id.tomorrowThing);
        View view = ((ShareFragment) fragment(main, "shareFragment")).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.ly_note).getVisibility());
        assertEquals(main.getString(R.string.notHasThing), ((TextView) view.findViewById(R.id.txt_note)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.recycler_view).getVisibility());
        assertFalse(view.findViewById(R.id.btn_text).isEnabled());
        assertFalse(view.findViewById(R.id.btn_img).isEnabled());
    }
}
