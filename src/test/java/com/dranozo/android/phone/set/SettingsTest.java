/*
 * Drives the settings screens end to end under Robolectric: each test starts the main screen,
 * opens Settings from the More sheet and follows clicks into week start, About with its update
 * check, and alarm sounds, then checks what later screens show. A StubServer is created before
 * each test and stopped after it. The Sync listener list is cleared on both sides so screens left
 * over from earlier tests receive no callbacks. The process-wide first day of the week is captured
 * when the test instance is built and put back afterwards, because the week-start test changes it.
 */
package com.dranozo.android.phone.set;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.StubServer;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.calendar.CalendarActivity;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.utils.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import static com.dranozo.android.phone.ViewsTestSupport.idle;
import static com.dranozo.android.phone.ViewsTestSupport.more;
import static com.dranozo.android.phone.ViewsTestSupport.next;
import static com.dranozo.android.phone.ViewsTestSupport.open;
import static com.dranozo.android.phone.ViewsTestSupport.start;
import static com.dranozo.android.phone.ViewsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, About with its update check, and the alarm sounds, from the main screen's "More"
 * sheet, with the server stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StubServer server;
    /**
     * Read when the test instance is constructed, before the test body changes it, so stopServer
     * can restore it.
     */
    private final DateTime.DayOfWeek weekStart = DateTime.getFirstDayOfWeek();

    @Before
    public void startServer() throws Exception {
        // Screens of other tests are never destroyed: their listeners go, before and after.
        Sync.listeners.clear();
        server = new StubServer();
    }

    @After
    public void stopServer() {
        server.stop();
        Sync.listeners.clear();
        // The first day of the week is kept for the whole process.
        DateTime.setFirstDayOfWeek(weekStart);
    }

    @Test
    public void weekStartChosenInSettingsIsTheCalendarsFirstDay() throws Exception {
        ThingListActivity main = start();
        // Settings is reached through the settings item of the main screen's More sheet, and the
        // started screen is then built.
        SettingActivity settings = open(more(main, R.id.toolMenu_set));
        settings.findViewById(R.id.rl_weekOne).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("Monday", ((TextView) settings.findViewById(R.id.tv_weekOne)).getText().toString());

        main.findViewById(R.id.main_bottom_menu_calendar).performClick();
        CalendarActivity calendar = open(next());
        ViewGroup schedule = calendar.findViewById(R.id.slSchedule);
        // Walks back from the 1st of the current month to the Monday on or before it; with Monday
        // as week start, that is the first day the calendar grid shows. For example, if the 1st is
        // a Thursday, the loop steps back three days into the previous month.
        Calendar monday = Calendar.getInstance();
        monday.set(Calendar.DAY_OF_MONTH, 1);
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            monday.add(Calendar.DAY_OF_MONTH, -1);
        }
        // Child 0 of the schedule is the week bar and child 1 the first week row. The first cell
        // of that row holds the day number before a newline.
        TextView firstDay = (TextView) ((ViewGroup) schedule.getChildAt(1)).getChildAt(0);
        assertEquals(String.valueOf(monday.get(Calendar.DAY_OF_MONTH)), firstDay.getText().toString().split("\n")[0]);
        View weekBar = schedule.getChildAt(0);
        // The week bar's labels are checked as drawn text, not as views, so the bar is laid out
        // and drawn into a 700 by 40 bitmap. The canvas shadow records the text events: event 0
        // must be Mon and event 6 Sun.
        Canvas canvas = new Canvas(Bitmap.createBitmap(700, 40, Bitmap.Config.ARGB_8888));
        weekBar.layout(0, 0, 700, 40);
        weekBar.draw(canvas);
        assertEquals("Mon", shadowOf(canvas).getDrawnTextEvent(0).text);
        assertEquals("Sun", shadowOf(canvas).getDrawnTextEvent(6).text);
    }

    @Test
    public void aboutShowsTheNewerVersionTheServerOffers() throws Exception {
        SettingActivity settings = open(more(start(), R.id.toolMenu_set));
        settings.findViewById(R.id.rl_about).performClick();
        AboutActivity about = open(next());
        // The stand-in's own file offers the version installed.
        ShadowToast.reset();
        about.findViewById(R.id.rl_updata).performClick();
        // The update check answers asynchronously, so the test polls until some toast appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This is the newest version", ShadowToast.getTextOfLatestToast());
        // No appUpdateFragment is added when the offered version is not newer.
        assertNull(about.getSupportFragmentManager().findFragmentByTag("appUpdateFragment"));

        // Rewriting the update file in the server's data directory offers versionCode 2 and name
        // 1.1. The next check is expected to treat this as newer and show the dialog.
        Files.write(new File(server.dataDir, "UpdateServer.xml").toPath(), ("<update><versionCode>2</versionCode>"
                + "<versionName>1.1</versionName><description>Faster sync.</description></update>").getBytes());
        about.findViewById(R.id.rl_updata).performClick();
        waitFor(() -> about.getSupportFragmentManager().findFragmentByTag("appUpdateFragment") != null);
        DialogFragment update = (DialogFragment) about.getSupportFragmentManager().findFragmentByTag("appUpdateFragment");
        // texts() wraps every TextView's text in bars, so the contains checks match whole labels
        // rather than fragments of longer text.
        String shown = texts(update.getDialog().getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(shown, shown.contains("|Version 1.1 is available|") && shown.contains("|Faster sync.|"));
        // Reopened, About marks the new version.
        AboutActivity again = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_update_new).getVisibility());
    }

    @Test
    public void chosenAlarmSoundIsKeptAfterARestart() throws Exception {
        SettingActivity settings = open(more(start(), R.id.toolMenu_set));
        settings.findViewById(R.id.rl_alarm).performClick();
        AlarmSetActivity alarm = open(next());
        // The sound list needs the storage permission; the user grants it.
        alarm.findViewById(R.id.rl_alarm2).performClick();
        // The first tap only requests the storage permission. The tap is repeated after the grant
        // to actually open the list.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(alarm).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(alarm.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A song row is inserted into the media store, then its DATA path is queried and an empty
        // file created at that path, so the sound list has a Birds entry whose file exists.
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.TITLE, "Birds");
        song.put(MediaStore.Audio.Media.DISPLAY_NAME, "birds.mp3");
        song.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        try (Cursor file = alarm.getContentResolver().query(alarm.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song),
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            file.moveToFirst();
            new File(file.getString(0)).getParentFile().mkdirs();
            new File(file.getString(0)).createNewFile();
        }
        alarm.findViewById(R.id.rl_alarm2).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("Birds", ((TextView) alarm.findViewById(R.id.tv_alarm2)).getText().toString());

        // A restart loads the settings anew.
        new ConfigCenter().initPrefs(alarm.getApplication());
        AlarmSetActivity restarted = Robolectric.buildActivity(AlarmSetActivity.class).setup().get();
        assertEquals("Birds", ((TextView) restarted.findViewById(R.id.tv_alarm2)).getText().toString());
        assertEquals("Follow the system", ((TextView) restarted.findViewById(R.id.tv_alarm1)).getText().toString());
    }

    /**
     * Depth-first walk that appends each TextView's text between bars, visiting a ViewGroup's
     * children in index order. It returns the same builder it was given.
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView)
            out.append('|').append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
