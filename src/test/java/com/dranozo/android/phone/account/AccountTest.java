/*
 * Drives the app through Robolectric activity controllers against one StubServer shared by the
 * class, which is created lazily before the first test and stopped after the last. The helpers
 * chain screens: a test clicks something, then start polls the shadow application for the next
 * started intent, checks that it names the expected activity, builds it and records its controller
 * in started. The @After method tears those controllers down. Sync state and static listeners are
 * reset around every test because the app's statics survive from one test to the next.
 */
package com.dranozo.android.phone.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.StubServer;
import com.dranozo.android.phone.ViewsTestSupport;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.set.SettingActivity;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static com.dranozo.android.phone.ViewsTestSupport.add;
import static com.dranozo.android.phone.ViewsTestSupport.more;
import static com.dranozo.android.phone.ViewsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * First run, accounts and sync, from the launcher as a new user goes through them, with the server
 * stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class AccountTest {
    // One stand-in for the class; each test has its own accounts.
    private static StubServer server;
    /**
     * Controllers of every activity this test built through launchMain or build. closeScreens and
     * freshInstall take each one through pause, stop and destroy.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // The app's statics outlive a test in Robolectric: no sync left running, no listener of
        // screens of other tests.
        Sync.resetState();
        ViewsTestSupport.forgetOldScreens();
        // Built on the first test only and reused after that. stopServer nulls it, so a later run
        // of the class gets a new one.
        if (server == null)
            server = new StubServer();
        // Applied again for every test, because the StubServer constructor sets it only when it is
        // created and a test may wipe the app's settings.
        ConfigCenter.setServerUrl(server.url);
    }

    @After
    public void closeScreens() {
        // Follows the lifecycle order, so each screen is paused and stopped before it is
        // destroyed.
        for (ActivityController<?> c : started)
            c.pause().stop().destroy();
        // Runs again after the destroys so that no listener of these screens reaches the next
        // test.
        ViewsTestSupport.forgetOldScreens();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    @Test
    public void freshInstallRegistersAndGetsChosenTags() throws Exception {
        // chk_study is clicked twice: checked, then after chk_studyToday, unchecked again.
        Activity main = register("new@user.example", "secret1", R.id.chk_work, R.id.chk_workToday,
                R.id.chk_study, R.id.chk_studyToday, R.id.chk_study);
        // texts wraps every visible text in '|', so "|Work|" matches a whole label and not part of
        // a longer one.
        String bar = texts(main.findViewById(R.id.shortcut_menu));
        assertTrue(bar, bar.contains("|Work|") && !bar.contains("Study"));
        // Unchecking study cleared its "today" box: neither was added.
        assertNotNull(TagSys.getTag("workToday"));
        assertNull(TagSys.getTag("studyToday"));
    }

    @Test
    public void thingSyncsToSecondInstallThatLogsIn() throws Exception {
        Activity main = register("two@devices.example", "pw2", R.id.chk_work, R.id.chk_workToday);
        quickAdd(main, "Buy milk");
        pullToRefresh(main);
        File stored = new File(server.dataDir, "users/two%40devices.example/sync.json");
        // The pull-to-refresh upload counts as done only once the server's stored data holds the
        // title.
        waitFor(() -> stored.isFile() && new String(Files.readAllBytes(stored.toPath())).contains("Buy milk"));

        // Wipes the settings and databases so the next launch behaves like a second device with no
        // account.
        freshInstall();
        // On the intro, btn_sign leads to the login screen and not to registration.
        launch().findViewById(R.id.btn_sign).performClick();
        Activity login = start(LoginActivity.class);
        type(login, R.id.et_email, "two@devices.example");
        type(login, R.id.et_pw, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password must produce the loginFail toast before the right one is tried, which
        // shows that login checks it.
        waitFor(() -> login.getString(R.string.loginFail).equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.et_pw, "pw2");
        login.findViewById(R.id.btn_login).performClick();
        Activity second = start(ThingListActivity.class);
        // The new device gets its own first-run setup; the tags that came down (also those of
        // the first device's setup) stay.
        Activity set = start(InitSetActivity.class);
        // The setup is answered only after the sync started by the login has finished.
        waitForSync();
        set.findViewById(R.id.chk_work).performClick();
        set.findViewById(R.id.btn_ok).performClick();
        // A finishing setup screen means the choice was accepted.
        assertTrue(set.isFinishing());
        // The thing added on the first device must appear on the second device's main screen once
        // the sync has brought it down.
        waitFor(() -> texts(second.getWindow().getDecorView()).contains("|Buy milk|"));
        assertNotNull(TagSys.getTag("workToday"));
    }

    @Test
    public void switchingAccountsShowsTheOtherAccountsThings() throws Exception {
        Activity main = register("first@switch.example", "pw1");
        quickAdd(main, "First's thing");
        // Re-sign-in leads to the login screen, and from there the registration link is followed.
        myAccount(main).findViewById(R.id.btn_re_sign_in).performClick();
        start(LoginActivity.class).findViewById(R.id.txt_regist).performClick();
        Activity regist = start(RegistActivity.class);
        type(regist, R.id.et_email, "first@switch.example");
        type(regist, R.id.et_pw, "pw");
        type(regist, R.id.et_pw2, "pw");
        regist.findViewById(R.id.btn_regist).performClick();
        // Registering an email that already exists is refused with the regExist toast, and the
        // test stays on the same registration screen.
        waitFor(() -> regist.getString(R.string.regExist).equals(ShadowToast.getTextOfLatestToast()));
        // The same registration screen is reused with a new email. fillRegistration leaves the
        // agree box as it is when it is already ticked.
        main = fillRegistration(regist, "second@switch.example", "pw2");
        quickAdd(main, "Second's thing");

        Activity account = myAccount(main);
        ListView list = (ListView) account.findViewById(R.id.listview);
        // The row position is taken from ConfigCenter's account list, on the basis that the
        // ListView shows the accounts in that order.
        int first = new ConfigCenter().getAccountList().indexOf("first@switch.example");
        list.performItemClick(list.getChildAt(first), first, first);
        // Selecting a row shows that account's status before any switch takes place.
        assertEquals("Status: Free", text(account, R.id.status));
        account.findViewById(R.id.btn_sign_in).performClick();
        // Signing in as the selected account restarts the main screen, which must then show only
        // that account's things.
        Activity back = start(ThingListActivity.class);
        waitFor(() -> texts(back.getWindow().getDecorView()).contains("|First's thing|"));
        assertFalse(texts(back.getWindow().getDecorView()).contains("Second's thing"));
        // The switched-to account becomes the default user.
        assertEquals("first@switch.example", ConfigCenter.getDefUser());
    }

    @Test
    public void newAccountIsFreeAndItsLimitsApply() throws Exception {
        // The FragmentActivity cast gives access to getSupportFragmentManager for the buy dialog
        // check below.
        FragmentActivity main = (FragmentActivity) register("free@user.example", "pw3");
        Activity account = myAccount(main);
        assertEquals("Status: Free", text(account, R.id.status));
        assertEquals("Service ends: Not bought", text(account, R.id.endDate));
        // A new free account starts with 50 new things allowed.
        assertTrue(text(account, R.id.tv_thingLimit).contains(": 50 new things left"));

        // 50 things made this month: the 51st is refused with the buy dialog.
        for (int i = 0; i < 50; i++)
            add("Thing " + i, null, 1, false);
        // The count is taken before the refused quick add, so an unchanged count proves nothing
        // was stored.
        int count = ThingSys.getThingCount(Thing.ThingStatus.All.value());
        quickAdd(main, "One too many");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("buyFragment"));
        assertEquals(count, ThingSys.getThingCount(Thing.ThingStatus.All.value()));

        // Once the server gives the account an end date ahead (as after buying), the limit is gone.
        File file = new File(server.dataDir, "users/free%40user.example/account.properties");
        Properties props = new Properties();
        props.setProperty("pw", "pw3");
        props.setProperty("endDate", "2099-12-31T00:00:00");
        props.store(new FileOutputStream(file), null);
        // The refresh makes the app fetch the account's status from the server again.
        pullToRefresh(main);
        // UserTypeA1 is the type the app gives an account with an end date ahead. Once it is set,
        // the same quick add must succeed and raise the count by exactly one.
        waitFor(() -> ConfigCenter.getUserType() == ConfigCenter.UserType.UserTypeA1);
        quickAdd(main, "One too many");
        assertEquals(count + 1, ThingSys.getThingCount(Thing.ThingStatus.All.value()));
    }

    @Test
    public void changeReachesTheServerWithoutARefresh() throws Exception {
        Activity main = register("queued@sync.example", "pw5");
        File stored = new File(server.dataDir, "users/queued%40sync.example/sync.json");
        // The syncs that registration and the first-run setup start are over before the change.
        waitFor(stored::isFile);
        waitForSync();
        quickAdd(main, "Queued thing");
        // There is no refresh gesture here, so the title can reach the server only through a sync
        // the app starts by itself after the change.
        waitFor(() -> stored.isFile() && new String(Files.readAllBytes(stored.toPath())).contains("Queued thing"));
    }

    @Test
    public void autoLoginOffAsksForThePasswordAtStart() throws Exception {
        Activity main = register("auto@login.example", "pw6");
        // Opens settings from the More sheet, after build has checked that it is SettingActivity,
        // and clicks the auto-login switch.
        build(more((ThingListActivity) main, R.id.toolMenu_set), SettingActivity.class).findViewById(R.id.switch_autoLogin).performClick();
        // With auto-login off, the launcher's main screen finishes at once and starts the login
        // screen.
        assertTrue(launchMain().isFinishing());
        Activity login = start(LoginActivity.class);
        // The login screen comes with the last user's email already filled in, so only the
        // password is typed.
        assertEquals("auto@login.example", text(login, R.id.et_email));
        type(login, R.id.et_pw, "pw6");
        login.findViewById(R.id.btn_login).performClick();
        // After a correct password, the main screen stays open instead of finishing.
        assertFalse(start(ThingListActivity.class).isFinishing());
    }

    // ---- helpers ----

    /**
     * From the launcher: intro, registration, first-run setup with the boxes clicked; the main
     * screen.
     */
    private Activity register(String email, String pw, int... boxes) throws Exception {
        // launch returns the intro, and its btn_regist starts the registration screen.
        launch().findViewById(R.id.btn_regist).performClick();
        return fillRegistration(start(RegistActivity.class), email, pw, boxes);
    }

    /**
     * The boxes are clicked in the order given, so an id that appears twice toggles back to its
     * first state.
     */
    private Activity fillRegistration(Activity regist, String email, String pw, int... boxes) throws Exception {
        type(regist, R.id.et_email, email);
        type(regist, R.id.et_pw, pw);
        type(regist, R.id.et_pw2, pw);
        CheckBox agree = (CheckBox) regist.findViewById(R.id.chk_agree);
        // Clicked only when unchecked, because a click on a ticked box would untick it on a reused
        // screen.
        if (!agree.isChecked())
            agree.performClick();
        regist.findViewById(R.id.btn_regist).performClick();
        // Registration starts the main screen, which then starts the first-run setup. start takes
        // intents in the order they were started, so these two calls must keep this order.
        Activity main = start(ThingListActivity.class);
        Activity set = start(InitSetActivity.class);
        for (int id : boxes)
            set.findViewById(id).performClick();
        set.findViewById(R.id.btn_ok).performClick();
        assertTrue(set.isFinishing());
        // Returns only after the syncs started by registration and setup are over, so the caller's
        // next step does not overlap them.
        waitForSync();
        return main;
    }

    /**
     * The launcher's activity, which sends a new user to the intro: returns the intro.
     */
    private Activity launch() throws Exception {
        // A new user's launcher activity finishes at once and sends the user on to the intro.
        assertTrue(launchMain().isFinishing());
        return start(InitIntroActivity.class);
    }

    private Activity launchMain() {
        // The same intent a launcher sends, made explicit with the activity class so it can be
        // built directly.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ThingListActivity.class);
        // Recorded so the screen is torn down after the test or on a freshInstall.
        started.add(Robolectric.buildActivity(ThingListActivity.class, launcher).setup());
        return started.get(started.size() - 1).get();
    }

    /**
     * The app's data wiped (settings, databases) and the app started again, as a new install on
     * another device.
     */
    private void freshInstall() throws Exception {
        // Every screen is destroyed before the data is wiped, so none of them reacts to the wipe.
        for (ActivityController<?> c : started)
            c.pause().stop().destroy();
        started.clear();
        idle();
        // commit writes synchronously, so the cleared settings are in place before onCreate reads
        // them.
        ConfigCenter.prefs.edit().clear().commit();
        // Deletes the entries of the app's data directory, the databases among them.
        for (File f : new File(ConfigCenter.getDataPath()).listFiles())
            f.delete();
        Sync.resetState();
        // Runs the application's start-up again, as on a new process, so it sets itself up from
        // the empty data.
        RuntimeEnvironment.getApplication().onCreate();
        ConfigCenter.setServerUrl(server.url);
        idle();
    }

    /**
     * The quick-add bar of the main screen.
     */
    private static void quickAdd(Activity main, String title) throws Exception {
        type(main, R.id.editTitle, title);
        // pvAdd submits the title typed into the quick-add bar, and the idle lets the add, or the
        // buy dialog, take effect.
        main.findViewById(R.id.pvAdd).performClick();
        idle();
    }

    /**
     * My Account, from the main screen's "More" sheet, once no sync runs (it refuses to switch
     * during one).
     */
    private Activity myAccount(Activity main) throws Exception {
        waitForSync();
        // more returns the intent the sheet item started, and build fails unless that intent names
        // MyAccountActivity.
        return build(more((ThingListActivity) main, R.id.toolMenu_account), MyAccountActivity.class);
    }

    /**
     * Drags the main list down past the refresh distance.
     */
    private static void pullToRefresh(Activity main) throws Exception {
        waitForSync();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefrsh);
        long t = SystemClock.uptimeMillis();
        // The drag goes from y 100 to 900, which is 800 px, well beyond the refresh distance. Each
        // point is sent 10 ms after the one before.
        int[] ys = {100, 120, 300, 600, 900};
        for (int i = 0; i < ys.length; i++)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 900, 0));
        // A SwipeRefreshLayout that is refreshing after the up event means the drag passed the
        // threshold.
        assertTrue(swipe.isRefreshing());
        // The spinner's end-of-animation call, which Robolectric's drawing does not reach.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // One second of looper time lets the work posted by onRefresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Waits for the app's own flag: the data and attachment engines are idle while the account is
     * verified.
     */
    private static void waitForSync() throws Exception {
        // The condition is checked by waitFor, which idles the main looper between tries and
        // asserts at the end.
        waitFor(() -> !Sync.isSyncing());
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Waits (bounded) for the app to start an activity of cls, then starts it and returns it.
     */
    private <T extends Activity> T start(Class<T> cls) throws Exception {
        // Up to 100 tries, each made of 100 ms of looper time and 50 ms of real sleep, so about 5
        // seconds of wall time when the server is slow.
        for (int i = 0; i < 100; i++) {
            idle();
            // The storage permission request of the intro has no component: passed over.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null)
                return build(intent, cls);
            Thread.sleep(50);
        }
        // The latest toast is included because a refusal, such as a failed login, usually shows up
        // there.
        throw new AssertionError("not started: " + cls.getName() + " toast: " + ShadowToast.getTextOfLatestToast());
    }

    private <T extends Activity> T build(Intent intent, Class<T> cls) {
        // A different screen started first fails here, which catches an unexpected screen or a
        // wrong order of start calls.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views can be clicked.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The texts the view shows, each followed by '|'.
     */
    private static String texts(View view) {
        // Starts with '|' so that every text, the first one too, sits between two separators.
        StringBuilder out = new StringBuilder("|");
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
