/*
 * Drives the app's two home-screen widgets through Robolectric's widget manager. Tapping the
 * speech widget starts the thing editor in voice mode. The list widget's title opens a tag picker,
 * and the chosen tag names the widget. Its rows are read from the RemoteViewsService the way a
 * host reads them. After a thing is saved in the editor, the widget is redrawn and its rows
 * include the new thing.
 */
package com.dranozo.android.phone.widget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.speech.SpeechInputTest;
import com.dranozo.android.phone.thing.ThingEditActivity;
import com.dranozo.android.phone.thinglist.ThingListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Both tests share this application and the shadow of its widget manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Runs the tasks queued on the main looper, so the work posted by clicks and updates happens
     * before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows the widget host gets from the widget's RemoteViewsService. */
    private String rows(int id) {
        // The intent carries the widget id, so the factory serves that widget's chosen list.
        Intent intent = new Intent(app, ListWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(ListWidgetService.class).onGetViewFactory(intent);
        // onDataSetChanged loads the data; getCount is read only after it.
        factory.onDataSetChanged();
        StringBuilder text = new StringBuilder();
        // Each row is inflated and its text is joined with ";": rows "a" and "b" give "a;b;".
        for (int i = 0; i < factory.getCount(); i++)
            text.append(((TextView) factory.getViewAt(i).apply(app, null)).getText()).append(";");
        return text.toString();
    }

    @Test
    public void speechWidgetOpensTheEditorInVoiceMode() throws Exception {
        SpeechInputTest.start();
        // The shadow creates the widget and renders its layout, so its views can be clicked.
        int id = widgets.createWidget(SpeechWidget.class, R.layout.widget_speech);
        widgets.getViewFor(id).findViewById(R.id.ly_main).performClick();
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ThingEditActivity.class.getName(), intent.getComponent().getClassName());
        // Voice mode: the microphone is asked for (voiceEditor grants it), then the first-use language choice shows.
        SpeechInputTest.voiceEditor(intent);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void listWidgetShowsTheChosenTagAndFollowsChanges() throws Exception {
        ThingListActivity main = SpeechInputTest.start();
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(ListWidget.class, R.layout.widget_list);
        // A tap on the title picks the list: the Inbox tag.
        widgets.getViewFor(id).findViewById(R.id.tv_title).performClick();
        idle();
        // The picker is built from the intent the tap started, since that activity is not launched
        // on its own.
        Activity select = Robolectric.buildActivity(WidgetTagAndGroupSelectActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        SpeechInputTest.rowWith(select.getWindow().getDecorView(), R.id.lyMain, "Inbox").performClick();
        idle();
        assertTrue(select.isFinishing());
        View shown = widgets.getViewFor(id);
        assertEquals("Inbox", ((TextView) shown.findViewById(R.id.tv_title)).getText().toString());
        assertFalse(rows(id).contains("call mom"));

        // A thing added in the editor: the widget is redrawn and its rows hold it.
        main.findViewById(R.id.main_bottom_menu_add).performClick();
        idle();
        // The editor is also built from its started intent.
        ThingEditActivity editor = Robolectric.buildActivity(ThingEditActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.editText_title)).setText("call mom");
        editor.findViewById(R.id.fab_save).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // A different view object means the widget was updated after the save.
        assertNotSame(shown, widgets.getViewFor(id));
        // The trailing ";" makes this match a row whose text ends in "call mom".
        assertTrue(rows(id).contains("call mom;"));
    }
}
