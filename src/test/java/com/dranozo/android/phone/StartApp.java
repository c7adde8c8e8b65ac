package com.dranozo.android.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dranozo.android.phone.account.InitIntroActivity;
import com.dranozo.android.phone.account.InitSetActivity;
import com.dranozo.android.phone.account.RegistActivity;
import com.dranozo.android.phone.app.ConfigCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (tools/start.sh runs it): boots the app from the manifest's launcher
 * intent, with the server setting pointed at the stand-in (system property start.server), follows
 * the screens the app opens as a new user goes through them (intro, registration on the
 * stand-in, first-run setup), prints the resumed screen's views and writes a PNG of it
 * (system property start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        String server = System.getProperty("start.server", "");
        if (!server.isEmpty()) {
            ConfigCenter.setServerUrl(server);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        String name = found.get(0).activityInfo.name;
        launcher.setClassName(RuntimeEnvironment.getApplication(), name);
        Activity activity = follow(launcher);
        print(activity.getWindow().getDecorView(), "");
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png", "target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Starts the intent's activity and each screen it opens in turn, doing on each what a new user
     * does (intro: register; registration on the stand-in; first-run setup); a screen that
     * finishes brings back the one below it. Returns the last one, resumed.
     */
    @SuppressWarnings("unchecked")
    private Activity follow(Intent intent) throws Exception {
        List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        for (int i = 0; i < 10 && intent != null; i++) {
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                if (below.get().isFinishing())
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                else
                    below.pause().stop();
            }
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            Activity activity = stack.get(stack.size() - 1).get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("screen: " + cls.getName() + (activity.isFinishing() ? " (finished)" : " (resumed)"));
            intent = next(act(activity) ? 100 : 1);
            while (intent == null && stack.size() > 1 && stack.get(stack.size() - 1).get().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).restart().resume();
                System.out.println("back to: " + stack.get(stack.size() - 1).get().getClass().getName());
            }
        }
        return stack.get(stack.size() - 1).get();
    }

    /** What a new user does on the screen; true when it is left for another one. */
    private boolean act(Activity activity) {
        if (activity instanceof InitIntroActivity) {
            activity.findViewById(R.id.btn_regist).performClick();
        } else if (activity instanceof RegistActivity) {
            ((EditText) activity.findViewById(R.id.et_email)).setText("user" + System.currentTimeMillis() + "@example.com");
            ((EditText) activity.findViewById(R.id.et_pw)).setText("password");
            ((EditText) activity.findViewById(R.id.et_pw2)).setText("password");
            ((CheckBox) activity.findViewById(R.id.chk_agree)).setChecked(true);
            activity.findViewById(R.id.btn_regist).performClick();
        } else if (activity instanceof InitSetActivity) {
            activity.findViewById(R.id.chk_work).performClick();
            activity.findViewById(R.id.chk_life).performClick();
            activity.findViewById(R.id.btn_ok).performClick();
            return false;
        } else {
            return false;
        }
        return true;
    }

    /** The next screen the app starts, waiting up to tries times 50 ms (the server answers). */
    private Intent next(int tries) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The intro's storage permission request is not a screen of the app.
            if (intent != null && intent.getComponent() != null)
                return intent;
            Thread.sleep(50);
        }
        return null;
    }

    private void print(View view, String indent) {
        String id = view.getId() > 0 ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view.getVisibility() == View.VISIBLE) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return String.valueOf(view.getId());
        }
    }
}
