/*
 * Walks the notice screens as a trial user, from Settings and About to the notice list. A pull
 * downloads notices.json from the stub server, one notice opens in a WebView, one is deleted and
 * stays gone after another download, and then all are cleared. pull calls the refresh listener
 * directly and polls for the loadend toast; confirm presses the latest alert's positive button.
 * The server starts once About is open and is stopped in the finally block.
 */
package com.dranozo.android.phone.notice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.ViewsTestSupport;
import com.dranozo.android.phone.StubServer;
import com.dranozo.android.phone.share.ShareTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notices as a new trial user from More > Settings > About > Messages: pulled from the server stand-in, shown
 * newest first, opened, deleted (and gone after a reload and a new download), cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    /** Pulls the list down and waits for the download and the reload after it. */
    private static void pull(Activity notices) throws Exception {
        // The listener is read from the layout's private field and called directly, in place of a
        // swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Toasts are reset so that an earlier loadend toast cannot end the wait at once.
        ShadowToast.reset();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(notices.findViewById(R.id.swipeRefrsh))).onRefresh();
        // Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each time so
        // the download's callbacks run.
        for (int i = 0; i < 200 && !notices.getString(R.string.loadend).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the toast never came.
        assertEquals(notices.getString(R.string.loadend), ShadowToast.getTextOfLatestToast());
    }

    private static String title(Activity notices) {
        return ((TextView) notices.findViewById(R.id.txt_title)).getText().toString();
    }

    private static String rowTitle(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.txtTitle)).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewsTestSupport.idle();
    }

    @Test
    public void downloadedNoticesShowOpenAndStayDeleted() throws Exception {
        Activity settings = ViewsTestSupport.open(ViewsTestSupport.more(ViewsTestSupport.start(), R.id.toolMenu_set));
        settings.findViewById(R.id.rl_about).performClick();
        Activity about = ViewsTestSupport.open(ViewsTestSupport.next());
        StubServer server = new StubServer();
        try {
            // Two notices, n2 with the later time; the list is newest first, so row 0 is New
            // feature and row 1 is Maintenance.
            Files.write(new File(server.dataDir, "notices.json").toPath(), ("[{\"id\":\"n1\",\"title\":\"Maintenance\",\"body\":\"<p>Down at <b>night</b></p>\",\"time\":\"2024-05-01 10:00:00\"},"
                    + "{\"id\":\"n2\",\"title\":\"New feature\",\"body\":\"<p>Sharing</p>\",\"time\":\"2024-06-01 10:00:00\"}]").getBytes("UTF-8"));
            about.findViewById(R.id.rl_message).performClick();
            Intent open = ViewsTestSupport.next();
            Activity notices = Robolectric.buildActivity(NoticesActivity.class, open).setup().get();
            // Before any pull the list is empty and the note says so.
            assertEquals(notices.getString(R.string.notHasNotice), ((TextView) notices.findViewById(R.id.txt_note)).getText().toString());
            pull(notices);
            RecyclerView list = (RecyclerView) notices.findViewById(R.id.recycler_view);
            // The screen title ends with the notice count in brackets.
            assertTrue(title(notices), title(notices).endsWith("(2)"));
            assertEquals("New feature", rowTitle(list, 0));
            assertEquals("Maintenance", rowTitle(list, 1));

            list.getChildAt(1).findViewById(R.id.ly_Main).performClick();
            ViewsTestSupport.idle();
            Intent show = ViewsTestSupport.next();
            assertEquals("n1", show.getStringExtra("noticeId"));
            Activity dis = Robolectric.buildActivity(NoticeDisActivity.class, show).setup().get();
            // The page is read back from the WebView shadow's last loadDataWithBaseURL call.
            String page = shadowOf((WebView) dis.findViewById(R.id.wv_body)).getLastLoadDataWithBaseURL().data;
            assertTrue(page, page.contains("Maintenance") && page.contains("Down at night"));
            // Opening the notice marks its row as read.
            assertEquals(notices.getString(R.string.readed), ((TextView) list.getChildAt(1).findViewById(R.id.txt_flag)).getText().toString());

            // Row 0, New feature, is ticked, deleted and confirmed.
            list.getChildAt(0).findViewById(R.id.checkBox).performClick();
            notices.findViewById(R.id.menu_del).performClick();
            confirm();
            assertTrue(title(notices), title(notices).endsWith("(1)"));
            // A new download follows, then the screen is rebuilt from the same intent; the deleted
            // notice does not come back, and Maintenance keeps its read flag.
            pull(notices);
            notices = Robolectric.buildActivity(NoticesActivity.class, open).setup().get();
            list = (RecyclerView) notices.findViewById(R.id.recycler_view);
            assertTrue(title(notices), title(notices).endsWith("(1)"));
            assertEquals("Maintenance", rowTitle(list, 0));
            assertEquals(notices.getString(R.string.readed), ((TextView) list.getChildAt(0).findViewById(R.id.txt_flag)).getText().toString());

            notices.findViewById(R.id.menu_clear).performClick();
            confirm();
            // Clearing everything finishes the screen and leaves NoticeHelper with no notices.
            assertTrue(notices.isFinishing());
            assertEquals(0, new NoticeHelper().getAll(notices, false).size());
        } finally {
            // Stopped even when an assert fails.
            server.stop();
        }
    }
}
