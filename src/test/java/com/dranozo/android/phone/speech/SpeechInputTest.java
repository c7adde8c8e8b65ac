/*
 * Tests voice input end to end. A scripted recognition text is written to a file, the editor is
 * opened in voice mode with the microphone granted, and the test checks the saved thing, its
 * recording and the list's play button. Each helper builds a screen from the intent the previous
 * step started, running the main looper between steps; start() walks a first launch through the
 * trial login and first-run setup. The last test goes through Settings into speech settings to
 * change the language and delete recordings, with two file ages placed either side of the deletion
 * cut-off.
 */
package com.dranozo.android.phone.speech;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.account.InitSetActivity;
import com.dranozo.android.phone.account.LoginActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.set.SettingActivity;
import com.dranozo.android.phone.set.SpeechSetActivity;
import com.dranozo.android.phone.thing.ThingEditActivity;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.android.phone.utils.MediaPlayActivity;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;
import com.iflytek.cloud.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeechInputTest {
    /**
     * The application whose shadow records started activities and holds granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs everything queued on the main looper now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** A first start, the trial account from the login screen, the first-run setup: the main screen. */
    public static ThingListActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // The first launch of the main screen starts another screen. That intent is dropped and
        // the login screen is built directly.
        Robolectric.buildActivity(ThingListActivity.class).setup();
        shadowOf(app).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The trial button leads to the main screen, and the main screen leads to first-run setup.
        // Each is built from the intent the previous step queued, so the order of these steps
        // matters.
        login.findViewById(R.id.btn_try).performClick();
        idle();
        ThingListActivity main = Robolectric.buildActivity(ThingListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        Activity init = Robolectric.buildActivity(InitSetActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        init.findViewById(R.id.btn_ok).performClick();
        idle();
        // Cleared so that callers' next() sees only activities started by their own clicks.
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    private void hear(String text) throws Exception {
        // The text is written to the file named by SpeechRecognizer.HEARD_FILE before the editor
        // opens, and the tests expect dictation to yield exactly that text.
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), SpeechRecognizer.HEARD_FILE))) {
            w.write(text);
        }
    }

    /** Opens the editor in voice mode from the main screen's speech button. */
    private ThingEditActivity openVoiceEditor(ThingListActivity main) {
        main.findViewById(R.id.main_bottom_menu_speech).performClick();
        idle();
        return voiceEditor(next());
    }

    /** Starts the editor with the intent (voice mode asked) and grants the microphone as the user would. */
    public static ThingEditActivity voiceEditor(Intent intent) {
        // The intent must request voice mode through the string extra openSpeech set to "1".
        assertEquals("1", intent.getStringExtra("openSpeech"));
        ThingEditActivity editor = Robolectric.buildActivity(ThingEditActivity.class, intent).setup().get();
        // Advances the main looper by 600 ms so the delayed work, including the permission request
        // read next, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        String[] perms = shadowOf(editor).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        // Granting alone does not notify the activity, so its result callback is called with the
        // same request code and a grant array of zeros, 0 being PERMISSION_GRANTED.
        editor.onRequestPermissionsResult(shadowOf(editor).getLastRequestedPermission().requestCode, perms, new int[perms.length]);
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return editor;
    }

    /** First use: the language dialog; English. */
    private static void pickEnglish() {
        // On first use, position 0 of the language list is English.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
    }

    /** The view with that id in the list row showing text, once the list (loaded in the background) has it. */
    public static View rowWith(View root, int id, String text) throws Exception {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recycler_view);
        // Up to 50 rounds, 100 ms apart. Each round runs the looper and lays the list out at 1000
        // by 3000 so its rows are bound, then looks for a visible view with the id in a row whose
        // text starts with the given text.
        for (int n = 0; n < 50; n++) {
            idle();
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i), view = row.findViewById(id);
                if (view != null && view.getVisibility() == View.VISIBLE && find(row, text))
                    return view;
            }
            Thread.sleep(100);
        }
        // After about 5 s without a match, the test fails and names the text.
        throw new AssertionError("no row " + text);
    }

    private static boolean find(View view, String text) {
        // Uses startsWith rather than equality, so rows that add details after the title still
        // match.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (find(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }

    @Test
    public void dictatedThingIsSavedWithItsRecordingAndPlaysFromTheList() throws Exception {
        ThingListActivity main = start();
        hear("tomorrow at 9 buy milk");
        ThingEditActivity editor = openVoiceEditor(main);
        pickEnglish();
        // "tomorrow at 9" is taken as the time, leaving only "buy milk" as the title.
        assertEquals("buy milk", ((EditText) editor.findViewById(R.id.editText_title)).getText().toString().trim());
        editor.findViewById(R.id.fab_save).performClick();
        idle();
        assertTrue(editor.isFinishing());

        List<Thing> found = new ThingSys().searchThings("buy milk", Thing.ThingStatus.All);
        assertEquals(1, found.size());
        Thing thing = found.get(0);
        // The expected start is the day start of now, moved forward one day and set to hour 9. It
        // must match the stored start to the millisecond.
        Calendar nine = DateTime.getDayStart(DateTime.now());
        nine.add(Calendar.DAY_OF_MONTH, 1);
        nine.set(Calendar.HOUR_OF_DAY, 9);
        assertEquals(nine.getTimeInMillis(), thing.getDtStart().getTimeInMillis());
        assertTrue(thing.hasSpeech());
        // The recording is stored in the speech directory under the thing's id with a .wav suffix.
        String path = Speech.getSpeechDir() + thing.getThingId() + ".wav";
        assertTrue(new File(path).exists());

        // The main list (all things, reloaded in the background) shows it; its speech icon plays the recording.
        rowWith(main.getSupportFragmentManager().findFragmentByTag("listFragment").getView(), R.id.pv_speech, "buy milk").performClick();
        Intent play = next();
        assertEquals(MediaPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(path, play.getStringExtra("path"));
        // The media player shadow is given info for this path: a 1000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayActivity player = Robolectric.buildActivity(MediaPlayActivity.class, play).setup().get();
        assertFalse(player.isFinishing());
        assertEquals("buy milk", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void dictationWithNothingHeardChangesNothing() throws Exception {
        ThingListActivity main = start();
        int things = ThingSys.getThingCount(Thing.ThingStatus.All.value());
        ThingEditActivity editor = openVoiceEditor(main);
        pickEnglish();
        // With nothing heard, a toast asks the user to speak and the voice panel is hidden.
        assertEquals(editor.getString(R.string.speechNoteSpeakOrLimit), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, editor.findViewById(R.id.rl_voice_set).getVisibility());
        assertEquals("", ((EditText) editor.findViewById(R.id.editText_title)).getText().toString());
        editor.findViewById(R.id.fab_save).performClick();
        idle();
        // Saving with an empty title adds nothing: the count over all statuses is unchanged.
        assertEquals(things, ThingSys.getThingCount(Thing.ThingStatus.All.value()));
    }

    @Test
    public void speechSettingsKeepTheLanguageAndDeleteOnlyOldRecordings() throws Exception {
        ThingListActivity main = start();
        File old = new File(Speech.getSpeechDir(), "old.wav"), recent = new File(Speech.getSpeechDir(), "recent.wav");
        old.getParentFile().mkdirs();
        old.createNewFile();
        recent.createNewFile();
        // The files are aged 102 and 100 days; deletion must remove the first and keep the second,
        // so its cut-off lies between these ages.
        old.setLastModified(System.currentTimeMillis() - 102L * 24 * 3600 * 1000);
        recent.setLastModified(System.currentTimeMillis() - 100L * 24 * 3600 * 1000);
        // More sheet, Settings, Speech settings.
        main.findViewById(R.id.main_bottom_menu_tool).performClick();
        idle();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("toolbarBottomMore")).getDialog().findViewById(R.id.toolMenu_set).performClick();
        idle();
        Activity settings = Robolectric.buildActivity(SettingActivity.class, next()).setup().get();
        settings.findViewById(R.id.speech_set).performClick();
        Activity set = Robolectric.buildActivity(SpeechSetActivity.class, next()).setup().get();
        set.findViewById(R.id.rl_lanage).performClick();
        // Position 1 of the language list is expected to store the china language value.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle();
        assertEquals(Speech.SpeechLanguage.china, new ConfigCenter().getSpeechLanguage());
        set.findViewById(R.id.rl_delSpeech).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
