/*
 * Every public editing call builds a script string and hands it to exec, which runs it at once
 * after onPageFinished or queues it until then. The page calls back through Bridge, which caches
 * the latest HTML and cursor styles for the getters and forwards state and clicks to the optional
 * listeners on the main thread. A listener may be set or replaced at any time; while it is null,
 * its events are dropped.
 */
package com.dranozo.android.phone.webedit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.app.ConfigCenter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Rich-text editor: a WebView over the editor page (assets/webedit/edit.html, copied beside the
 * annexes by ConfigCenter) whose script edits a contenteditable body with document.execCommand
 * and reports content, selection state, undo state and clicks back through a JavaScript bridge.
 * Commands given before the page has loaded are run once it has.
 */
public class WebEditView extends WebView {
    /**
     * Names must match the comma-separated words the page sends to onState, since they are parsed
     * with valueOf.
     */
    public enum TextType {BOLD, ITALIC, UNDERLINE, STRIKETHROUGH, SUBSCRIPT, SUPERSCRIPT}

    public interface DecorationChangeListener {
        void onDecorationChanged(String text, List<TextType> types);
    }

    public interface BodyClickListener {
        void onBodyClick(String url, String content, AnnexUtil.AnnexType type);
    }

    public interface UndoChangeListener {
        void onUndoChanged(boolean canUndo, boolean canDo);
    }

    /**
     * Cached page state, updated by Bridge; these defaults stand until the page first reports.
     */
    private String html = "";
    private String fontSize = "3";
    private String foreColor = "#000000";
    private String backColor = "#FFFFFF";
    /**
     * Becomes true once the page has loaded; until then scripts wait in pending in call order.
     */
    private boolean loaded = false;
    private final List<String> pending = new ArrayList<>();
    private DecorationChangeListener decorationListener;
    private BodyClickListener bodyClickListener;
    private UndoChangeListener undoListener;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        // Exposed to the page as window.android; only Bridge's @JavascriptInterface methods are
        // reachable.
        addJavascriptInterface(new Bridge(), "android");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loaded = true;
                // Queued scripts run in the order given, e.g. a setHtml made right after
                // construction.
                for (String js : pending)
                    evaluateJavascript(js, null);
                pending.clear();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The editor page never navigates; links are reported as clicks instead.
                return true;
            }
        });
        // Loading starts here, so any call made before onPageFinished goes into pending.
        loadUrl(ConfigCenter.getEditPageUrl());
    }

    private void exec(String js) {
        if (loaded)
            evaluateJavascript(js, null);
        else
            pending.add(js);
    }

    /**
     * JSONObject.quote escapes quotes, backslashes and line breaks, so any text becomes a valid
     * JavaScript string; exec("setHtml", "a'b") runs setHtml("a'b").
     */
    private void exec(String function, String arg) {
        exec(function + "(" + JSONObject.quote(arg) + ")");
    }

    public void setHtml(String html) {
        // null is stored as an empty string here, so getHtml returns "" rather than null after
        // such a call.
        this.html = html == null ? "" : html;
        exec("setHtml", this.html);
    }

    /**
     * The content as last reported by the page (or as last set).
     */
    public String getHtml() {
        return html;
    }

    public void setEditorFontSize(int px) {
        // px is an int, so the script needs no quoting.
        exec("document.body.style.fontSize='" + px + "px'");
    }

    public void focusEditor() {
        requestFocus();
        exec("focusEditor()");
    }

    public void undo() {
        // Each of these passes an execCommand name, and sometimes a value, to the page's command
        // function.
        exec("command('undo')");
    }

    public void redo() {
        exec("command('redo')");
    }

    public void setBold() {
        exec("command('bold')");
    }

    public void setItalic() {
        exec("command('italic')");
    }

    public void setUnderline() {
        exec("command('underline')");
    }

    public void setStrikeThrough() {
        exec("command('strikeThrough')");
    }

    public void setSuperscript() {
        exec("command('superscript')");
    }

    public void setSubscript() {
        exec("command('subscript')");
    }

    public void removeFormat() {
        exec("command('removeFormat')");
    }

    public void setNumbers() {
        exec("command('insertOrderedList')");
    }

    public void setBullets() {
        exec("command('insertUnorderedList')");
    }

    public void setIndent() {
        exec("command('indent')");
    }

    public void setOutdent() {
        exec("command('outdent')");
    }

    public void setAlignLeft() {
        exec("command('justifyLeft')");
    }

    public void setAlignCenter() {
        exec("command('justifyCenter')");
    }

    public void setAlignRight() {
        exec("command('justifyRight')");
    }

    public void setBlockquote() {
        // formatBlock with a tag wraps the current block in that element.
        exec("command('formatBlock','<blockquote>')");
    }

    public void insertHr() {
        exec("command('insertHorizontalRule')");
    }

    /**
     * Size 1 to 7 of the HTML font element.
     */
    public void setFontSize(int size) {
        // The size is sent as a string: setFontSize(5) runs command('fontSize','5').
        exec("command('fontSize','" + size + "')");
    }

    public void setHeading(int level) {
        // Level 2, for example, runs command('formatBlock','<h2>').
        exec("command('formatBlock','<h" + level + ">')");
    }

    public void setTextColor(String color) {
        // Colours are quoted like any other caller-supplied text.
        exec("command('foreColor'," + JSONObject.quote(color) + ")");
    }

    public void setTextBackgroundColor(String color) {
        // hiliteColor sets the background behind the selected text.
        exec("command('hiliteColor'," + JSONObject.quote(color) + ")");
    }

    public void insertText(String text) {
        exec("insertText", text);
    }

    public void insertTodo() {
        exec("insertTodo()");
    }

    public void insertImage(String url, String alt) {
        exec("insertImage(" + JSONObject.quote(url) + "," + JSONObject.quote(alt) + ")");
    }

    /**
     * Removes the image clicked last.
     */
    public void deleteImage() {
        exec("deleteImage()");
    }

    /**
     * Reloads the images showing that file, after the file was drawn over.
     */
    public void refreshImage(String url) {
        exec("refreshImage", url);
    }

    /**
     * Font size (1 to 7) at the cursor.
     */
    public String getFontSize() {
        return fontSize;
    }

    /**
     * Text colour at the cursor, as #RRGGBB.
     */
    public String getForeColor() {
        return foreColor;
    }

    /**
     * Background colour at the cursor, as #RRGGBB.
     */
    public String getBackColor() {
        return backColor;
    }

    public void setOnDecorationChangeListener(DecorationChangeListener listener) {
        this.decorationListener = listener;
    }

    public void setOnBodyClickListener(BodyClickListener listener) {
        this.bodyClickListener = listener;
    }

    public void setOnUndoChangeListener(UndoChangeListener listener) {
        this.undoListener = listener;
    }

    /**
     * Called by the page's script on its own thread; listeners are called on the main thread.
     */
    private class Bridge {
        @JavascriptInterface
        public void onChange(String content) {
            // Only the cache changes; no listener is told, and this runs on the bridge thread.
            html = content;
        }

        @JavascriptInterface
        public void onState(final String text, String size, String fore, String back) {
            // Written on the bridge thread and read by the getters on the caller's thread.
            fontSize = size;
            foreColor = fore;
            backColor = back;
            final List<TextType> types = new ArrayList<>();
            // text is a comma list such as "BOLD,ITALIC"; empty pieces, from "" or a trailing
            // comma, are skipped.
            for (String name : text.split(",")) {
                if (!name.isEmpty())
                    types.add(TextType.valueOf(name));
            }
            // post runs the listener on the view's UI thread, reading the listener field at that
            // time.
            post(new Runnable() {
                @Override
                public void run() {
                    if (decorationListener != null)
                        decorationListener.onDecorationChanged(text, types);
                }
            });
        }

        @JavascriptInterface
        public void onUndo(final boolean canUndo, final boolean canDo) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (undoListener != null)
                        undoListener.onUndoChanged(canUndo, canDo);
                }
            });
        }

        @JavascriptInterface
        public void onClick(final String url, final String content, final String type) {
            post(new Runnable() {
                @Override
                public void run() {
                    // type must name an AnnexUtil.AnnexType constant, as valueOf converts the
                    // page's text.
                    if (bodyClickListener != null)
                        bodyClickListener.onBodyClick(url, content, AnnexUtil.AnnexType.valueOf(type));
                }
            });
        }
    }
}
