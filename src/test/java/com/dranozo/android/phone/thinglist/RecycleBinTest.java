/*
 * Checks the recycle bin screen end to end from the main list. Two of three things are recycled,
 * so the bin's title counts (2). One selected row is recovered after confirmation. Clearing the
 * bin deletes what is left and closes the screen, while a file in the annex folder stays. A fresh
 * bin then shows the empty note instead of the list.
 */
package com.dranozo.android.phone.thinglist;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static com.dranozo.android.phone.ViewsTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest {

    /**
     * Presses the positive button of the newest dialog; recovery and clearing both ask first, so
     * this must follow their menu click.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The trailing "(n)" of this heading is the bin's count, which the test reads after each
     * change.
     */
    private static String title(ThingRecycleActivity bin) {
        return ((TextView) bin.findViewById(R.id.txt_title)).getText().toString();
    }

    @Test
    public void recoverBringsBackAndClearEmptiesTheBin() throws Exception {
        ThingListActivity main = start();
        final Thing keep = add("Keep", null, 1, false, "work");
        final Thing gone = add("Gone", null, 1, false, "work");
        add("Stay", null, 1, false, "work");
        // "Stay" is left out so the bin holds exactly two things and the title ends in "(2)".
        new ThingSys().toRecycle(Arrays.asList(keep, gone), Thing.DoRange.All);

        final ThingRecycleActivity bin = open(more(main, R.id.toolMenu_recycle));
        assertTrue(title(bin).endsWith("(2)"));
        RecyclerView rows = (RecyclerView) bin.findViewById(R.id.recycler_view);
        // Row order is not part of the check, so the titles are sorted before comparing.
        assertEquals(Arrays.asList("Gone", "Keep"), sorted(texts(rows, R.id.txtTitle)));
        // Clicks the ly_thing of the "Keep" row only, so only that thing is selected for recovery.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString().equals("Keep")) {
                rows.getChildAt(i).findViewById(R.id.ly_thing).performClick();
            }
        }
        bin.findViewById(R.id.menu_recovery).performClick();
        confirm();
        // The title is polled until the count drops from 2 to 1, rather than read at once.
        waitFor(() -> title(bin).endsWith("(1)"));
        // Recovery only clears the deleted flag: "Keep" is stored and no longer deleted, while
        // "Gone" stays flagged.
        assertFalse(ThingSys.getThing(keep.getThingId(), "").isDel());
        assertTrue(ThingSys.getThing(gone.getThingId(), "").isDel());

        // A remark that can't be decrypted here may name any annex, so emptying the bin keeps them.
        Thing locked = new Thing();
        locked.setTitle("Locked");
        locked.setEncrypt(true);
        locked.setRemark(Base64.encodeToString(new byte[20], Base64.NO_WRAP));
        new ThingSys().addThing(locked);
        File photo = new File(AnnexUtil.getRootPath(bin), "photo.png");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());

        bin.findViewById(R.id.menu_clear).performClick();
        confirm();
        // Clearing closes the bin, so the test waits for it to finish before reading the store.
        waitFor(bin::isFinishing);
        // Unlike recovery, clearing removes the row itself, so the lookup gives null.
        assertNull(ThingSys.getThing(gone.getThingId(), ""));
        assertTrue(photo.exists());

        // A new bin is opened to see the empty state: count (0), list hidden, note shown with its
        // text.
        ThingRecycleActivity empty = open(more(main, R.id.toolMenu_recycle));
        assertTrue(title(empty).endsWith("(0)"));
        assertEquals(View.GONE, empty.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.ly_note).getVisibility());
        assertEquals("No things here", ((TextView) empty.findViewById(R.id.txt_note)).getText().toString());
    }

    /**
     * Sorts the given list in place and returns that same list, so it must be mutable.
     */
    private static java.util.List<String> sorted(java.util.List<String> list) {
        java.util.Collections.sort(list);
        return list;
    }
}
