/*
 * Drives the purchase flow under Robolectric against a StubServer, starting from the main screen
 * and reading the buy dialog that the app shows under the fragment tag "buyFragment". Prices come
 * from a Price.txt that each test writes into the server's dataDir before the dialog opens. WeChat
 * orders come back as properties files in that directory's orders folder. Before each test the
 * Sync listeners and state are cleared and a new server starts; after it the server stops and the
 * listeners are cleared again. The helpers share one way of waiting for screens and reading text
 * from a View or an activity.
 */
package com.dranozo.android.phone.account;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.StubServer;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.set.SettingActivity;
import com.dranozo.android.phone.thing.ThingEditActivity;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import static com.dranozo.android.phone.ViewsTestSupport.idle;
import static com.dranozo.android.phone.ViewsTestSupport.more;
import static com.dranozo.android.phone.ViewsTestSupport.next;
import static com.dranozo.android.phone.ViewsTestSupport.open;
import static com.dranozo.android.phone.ViewsTestSupport.start;
import static com.dranozo.android.phone.ViewsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying and the free-user limits, from the main screen as a new user reaches them, with the
 * server stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {
    /**
     * Created in startServer and stopped in stopServer; tests read its dataDir for input files and
     * its url for the web pay page.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Screens of other tests are never destroyed: their listeners go, before and after.
        Sync.listeners.clear();
        // Done before the server is created, so the new test begins without the Sync state of the
        // one before.
        Sync.resetState();
        server = new StubServer();
    }

    @After
    public void stopServer() {
        // An @After method runs even when the test failed, so the next test's server never meets
        // this one still running.
        server.stop();
        Sync.listeners.clear();
    }

    @Test
    public void buyScreenShowsTheServersPricesAndPaysOnTheWebWithoutWeChat() throws Exception {
        // The three numbers are the 36-, 12- and 1-month prices in that order, as the asserts
        // show: 299 on btn_buy36, 120 on btn_buy12, 15 on btn_buy1.
        Files.write(new File(server.dataDir, "Price.txt").toPath(), "299,120,15".getBytes());
        SettingActivity settings = open(more(start(), R.id.toolMenu_set));
        assertEquals("Buy VIP", text(settings, R.id.tv_tobuyNote));
        // openBuy waits until the 36-month button shows the server's price, so the asserts after
        // it read downloaded prices rather than the first text drawn.
        View buy = openBuy(settings, "36 months: 299");
        assertEquals("12 months: 120", text(buy, R.id.btn_buy12));
        assertEquals("1 month: 15", text(buy, R.id.btn_buy1));
        assertEquals("Pay on the web site", text(buy, R.id.txt_payMode));
        // Without WeChat installed, a purchase starts a browser intent for the account page on the
        // server's site, and the dialog is dismissed.
        buy.findViewById(R.id.btn_buy12).performClick();
        assertEquals(server.url + "/User/MyAccount.aspx", next().getDataString());
        // Lets the dismiss run before the fragment is looked up.
        idle();
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("buyFragment"));

        // With WeChat the order is asked of the server, which knows no trial account: the code's
        // message shows and the buy screen stays.
        installWeChat();
        // A new dialog is opened, since the first one was dismissed; its prices still come from
        // Price.txt.
        buy = openBuy(settings, "36 months: 299");
        assertEquals("Pay with WeChat", text(buy, R.id.txt_payMode));
        buy.findViewById(R.id.btn_buy1).performClick();
        // The toast follows a server round trip, so it is polled for rather than read at once.
        waitFor(() -> "WeChat Pay failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("buyFragment"));
        // The WeChat path started no screen, unlike the web path above.
        assertNull(next());
    }

    @Test
    public void weChatOrderOfAFreeUserIsMadeByTheServer() throws Exception {
        // Prices differ from the first test to show that the order follows Price.txt: the price
        // 249 becomes total_fee 24900, a factor of 100.
        Files.write(new File(server.dataDir, "Price.txt").toPath(), "249,90,9".getBytes());
        installWeChat();
        // register gives a logged-in free user, whereas after start() alone the user type is
        // UserTypeTry, as the Google Play test asserts.
        SettingActivity settings = open(more(register("buyer@user.example"), R.id.toolMenu_set));
        openBuy(settings, "36 months: 249").findViewById(R.id.btn_buy36).performClick();
        File orders = new File(server.dataDir, "orders");
        // orders.list() is null while the folder does not exist, so the wait ends only once an
        // order file is written and the dialog has closed.
        waitFor(() -> orders.list() != null && settings.getSupportFragmentManager().findFragmentByTag("buyFragment") == null);
        Properties order = new Properties();
        // Only the first file is read; the test makes exactly one order.
        try (FileInputStream in = new FileInputStream(orders.listFiles()[0])) {
            order.load(in);
        }
        // The three properties are joined so that a failure reports all of them in one message.
        assertEquals("buyer@user.example|36|24900", order.getProperty("user") + "|" + order.getProperty("count") + "|" + order.getProperty("total_fee"));
        // Paying is WeChat's and the server's: the account stays free until the server says so.
        assertEquals(ConfigCenter.UserType.UserTypeFree, ConfigCenter.getUserType());
        // Test code only: an end date ahead, as the server's sync reply gives it, is kept encrypted and makes the user paid.
        ConfigCenter.setUserEndDate("2099-12-31");
        // A new ConfigCenter reloads the end date just set; that reload is what turns UserTypeFree
        // into UserTypeA1.
        new ConfigCenter().loadUserEndDate();
        assertEquals(ConfigCenter.UserType.UserTypeA1, ConfigCenter.getUserType());
        // A newly built Settings screen shows Renew in place of Buy VIP once the user is paid.
        assertEquals("Renew", text(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.tv_tobuyNote));
    }

    @Test
    public void googlePlayReportsBillingUnavailableAndTheUserStaysFree() throws Exception {
        // The main screen is set up first so that the app and its user exist before the purchase
        // screen runs.
        start();
        // Nothing in the app starts this screen; it is started with the extras it reads.
        BuyGoogleActivity google = Robolectric.buildActivity(BuyGoogleActivity.class,
                new Intent().putExtra("msg", "Buy now").putExtra("disAlarmAlgin", true)).setup().get();
        // Lets the billing failure reach the main thread and its alert show.
        idle();
        assertEquals("Google Play could not be reached", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The screen finishes itself after the alert, with nothing bought.
        assertTrue(google.isFinishing());
        assertEquals(ConfigCenter.UserType.UserTypeTry, ConfigCenter.getUserType());
        // No pending order is stored, which reads as an empty string.
        assertEquals("", new ConfigCenter().getPendingOrders());
    }

    @Test
    public void freeUserLimitsShowTheBuyScreenWhereTheCodeChecksThem() throws Exception {
        // Attaching an image is the first free limit met: it is refused before any thing is saved.
        ThingListActivity main = start();
        main.findViewById(R.id.main_bottom_menu_add).performClick();
        ThingEditActivity edit = open(next());
        edit.findViewById(R.id.btn_img).performClick();
        edit.findViewById(R.id.ly_selectImg).performClick();
        assertEquals(edit.getString(R.string.freeUserAnnexLimit), buyReason(edit));

        // Goals are added through ThingSys until their count reaches 15; ticking the goal box
        // after that must be refused.
        while (new ThingSys().getGoalCount(Thing.ThingStatus.All) < 15) {
            Thing goal = new Thing();
            goal.setTitle("Goal");
            goal.setIsOutline(true);
            new ThingSys().addThing(goal);
        }
        CheckBox goalBox = edit.findViewById(R.id.chk_goal);
        goalBox.performClick();
        // The refused tick leaves the checkbox unticked.
        assertFalse(goalBox.isChecked());
        assertEquals(edit.getString(R.string.freeUserGoalLimit), buyReason(edit));

        // 50 new things a month; the bottom bar's quick add is refused at the limit.
        int count = ThingSys.getThingCount(2);
        // Runs while getRemainingThingCount is positive; idle lets each add finish before the next
        // check.
        while (new Tool().getRemainingThingCount() > 0) {
            ((EditText) main.findViewById(R.id.editTitle)).setText("Thing " + count++);
            main.findViewById(R.id.pvAdd).performClick();
            idle();
        }
        // count started at the total and went up once per click, so it matches the total only if
        // every click saved exactly one thing.
        assertEquals(count, ThingSys.getThingCount(2));
        ((EditText) main.findViewById(R.id.editTitle)).setText("One too many");
        main.findViewById(R.id.pvAdd).performClick();
        // The refused add shows the things limit, and the next assert shows the total is
        // unchanged.
        assertEquals(main.getString(R.string.freeUserThingsLimit), buyReason(main));
        assertEquals(count, ThingSys.getThingCount(2));
    }

    // ---- helpers ----

    /** A new user registering from the intro, through the first-run setup: the main screen. */
    private static ThingListActivity register(String email) throws Exception {
        // Setting up the main screen for a new user starts the intro, whose register button opens
        // RegistActivity.
        Robolectric.buildActivity(ThingListActivity.class).setup();
        open(nextScreen()).findViewById(R.id.btn_regist).performClick();
        RegistActivity regist = open(nextScreen());
        ((EditText) regist.findViewById(R.id.et_email)).setText(email);
        ((EditText) regist.findViewById(R.id.et_pw)).setText("secret1");
        ((EditText) regist.findViewById(R.id.et_pw2)).setText("secret1");
        ((CheckBox) regist.findViewById(R.id.chk_agree)).setChecked(true);
        regist.findViewById(R.id.btn_regist).performClick();
        // After registering, the app starts the main screen and then the first-run setup; the
        // setup's OK is pressed and the main screen is returned.
        ThingListActivity activity = open(nextScreen());
        open(nextScreen()).findViewById(R.id.btn_ok).performClick();
        idle();
        return activity;
    }

    /** The next screen the app starts (passing over permission requests). */
    private static Intent nextScreen() throws Exception {
        // A one-slot array lets the lambda keep the found intent from one poll to the next.
        Intent[] screen = new Intent[1];
        waitFor(() -> {
            // Once an intent is found it is kept; intents without a component, such as permission
            // requests, are dropped and the next one is taken.
            Intent intent = screen[0] == null ? next() : screen[0];
            screen[0] = intent != null && intent.getComponent() != null ? intent : null;
            return screen[0] != null;
        });
        return screen[0];
    }

    /** Test code only: a WeChat app as the WeChat SDK recognises it (by WeChat's signature). */
    private static void installWeChat() throws Exception {
        // The signature the SDK checks is read by reflection from its own field, so the fake
        // package matches it without copying the value here.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        // Installed through Robolectric's package manager shadow, where the SDK's lookup finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** Settings' "VIP" row: the buy screen, once it shows the 36-month price. */
    private static View openBuy(SettingActivity settings, String price36) throws Exception {
        settings.findViewById(R.id.rl_tobuy).performClick();
        idle();
        // The fragment exists right after the click and idle, but its prices fill in later, hence
        // the wait.
        View buy = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("buyFragment")).getView();
        waitFor(() -> text(buy, R.id.btn_buy36).equals(price36));
        return buy;
    }

    private static String buyReason(FragmentActivity activity) {
        idle();
        DialogFragment buy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("buyFragment");
        String reason = text(buy.getView(), R.id.txt_msg);
        // Dismissed so that the next limit check finds a new dialog under the same tag.
        buy.dismiss();
        idle();
        return reason;
    }

    private static String text(Object in, int id) {
        // Takes a View or a FragmentActivity; any other object fails the cast.
        View view = in instanceof View ? ((View) in).findViewById(id) : ((FragmentActivity) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
