/*
 * Opens a thing's editor from the main list and checks the round trip of its remark through the
 * web view. The view must load the edit page from a local file. When the page finishes, the remark
 * is pushed to it with setHtml. The bold button sends a command to the page. The page's reports
 * come back through the bridge, and they drive both the bold icon's color and what is saved.
 */
package com.dranozo.android.phone.webedit;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.ViewsTestSupport;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.share.ShareTest;
import com.dranozo.android.phone.thing.ThingEditActivity;
import com.dranozo.android.phone.thinglist.ThingListActivity;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.github.johnkil.print.PrintView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The thing editor's remark in the web editor, as a new trial user opening a thing from the main
 * list. The page's script does not run here: its calls to the "android" bridge are made as the
 * page would make them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemarkEditorTest {

    /**
     * Reflection calls every public bridge method with this name, passing the same arguments to
     * each. setAccessible is needed because a public method of a non-public class cannot otherwise
     * be invoked from here.
     */
    private static void page(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
    }

    @Test
    public void remarkIsLoadedAndABoldWordIsSavedAsHtml() throws Exception {
        ThingListActivity main = ViewsTestSupport.start();
        Thing thing = ShareTest.addThing("Visa", "<p>Passport photos</p>");
        ShareTest.row(main, "Visa").performClick();
        ViewsTestSupport.idle();
        ThingEditActivity editor = ViewsTestSupport.open(ViewsTestSupport.next());
        WebEditView web = (WebEditView) editor.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        // The editor loads the configured edit page URL.
        assertEquals(ConfigCenter.getEditPageUrl(), shadow.getLastLoadedUrl());
        // The part after the first seven characters must be a path to an existing file.
        assertTrue(new File(ConfigCenter.getEditPageUrl().substring(7)).isFile());
        // No script runs here, so page load is reported by calling the client directly, and that
        // triggers setHtml.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        // Inside the script string, "/" is escaped, so "</p>" is sent as "<\/p>".
        assertEquals("setHtml(\"<p>Passport photos<\\/p>\")", shadow.getLastEvaluatedJavascript());
        assertEquals("<p>Passport photos</p>", web.getHtml());

        editor.findViewById(R.id.btn_b).performClick();
        assertEquals("command('bold')", shadow.getLastEvaluatedJavascript());
        Object bridge = shadow.getJavascriptInterface("android");
        page(bridge, "onChange", "<p>Passport <b>photos</b></p>");
        page(bridge, "onState", "BOLD", "3", "#000000", "#FFFFFF");
        ViewsTestSupport.idle();
        // After the bold state is reported, the B button's icon takes the penNow color.
        assertEquals(ContextCompat.getColor(editor, R.color.penNow), ((PrintView) editor.findViewById(R.id.btn_b)).getIconColor().getDefaultColor());
        editor.findViewById(R.id.btn_save).performClick();
        ViewsTestSupport.idle();
        Thing saved = ThingSys.getThing(thing.getThingId(), thing.getRecurId());
        assertEquals("<p>Passport <b>photos</b></p>", saved.getRemark());
        assertTrue(saved.hasRemark());
        // Saving also closes the editor.
        assertTrue(editor.isFinishing());
    }
}
