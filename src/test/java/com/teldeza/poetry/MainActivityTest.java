/*
 * Drives the home screen under Robolectric. Each test sets up MainActivity, finds its grid and
 * flushes the main looper before tapping icons or dialog rows. Acrostic tests go through
 * writeAcrostic (the chooser, then the input dialog, then its positive button). They then wait on
 * the activity's waitingDialog through PoemChecks and read the resulting dialog, toast and
 * clipboard. Failure cases swap Myapplication.am for the framework's asset manager so the word
 * tables can't load. The teardown case holds the poem on a TestScheduler to show that destroying
 * the activity drops it.
 */
package com.teldeza.poetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.schedulers.TestScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView grid;

    @Before
    public void setUp() {
        // setup() runs create, start, resume and makes the activity visible, so the grid is
        // attached before its children are read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        grid = activity.findViewById(R.id.rv_main);
        // The main looper is paused here, so posted work such as the grid's layout runs only when
        // it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsTheFourIconsEachBoundToItsImage() {
        int[] icons = {R.mipmap.with45, R.mipmap.with47, R.mipmap.withhead, R.mipmap.wait};
        // A child count of four means every item is laid out at once, so getChildAt(i) matches
        // adapter position i.
        assertEquals(icons.length, grid.getChildCount());
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = grid.getChildAt(i).findViewById(R.id.rv_main_iv_icon);
            // getCreatedFromResId gives the resource the drawable was built from, which pins
            // position 0 to with45, 1 to with47, 2 to withhead and 3 to wait.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void iconsOpenTheQuatrainScreensAndTheAboutDialog() {
        // Position 2 is left out because it opens the acrostic chooser, which writeAcrostic
        // covers. getNextStartedActivity pops the started intents in order, one per tap.
        tap(0);
        assertEquals(With45Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(1);
        assertEquals(With47Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(3);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("关于", text(about, android.support.v7.appcompat.R.id.alertTitle));
    }

    @Test
    public void acrosticPoemsStartWithTheHeadAndAreCopied() throws Exception {
        // n sets both the line length checked and the chooser row: 5 picks row 0 and 7 picks row
        // 1. The clipboard check on the second pass shows the seven-character poem replaced the
        // first.
        for (int n : new int[]{5, 7}) {
            writeAcrostic(n == 5 ? 0 : 1, "春花秋月");
            // The poem is written off the main thread. waitUntilClosed gives up silently after 250
            // tries of 20 ms, leaving the asserts below to fail.
            PoemChecks.waitUntilClosed(activity.waitingDialog);
            Dialog poemDialog = ShadowDialog.getLatestDialog();
            assertEquals("藏头诗", text(poemDialog, android.support.v7.appcompat.R.id.alertTitle));
            String poem = text(poemDialog, android.R.id.message);
            PoemChecks.assertQuatrain(poem, n, "春花秋月");
            assertEquals(poem, PoemChecks.clipboard(activity));
        }
    }

    @Test
    public void acrosticRefusesAHeadThatIsNotFourCharacters() {
        // A two-character head is refused with a toast before any waiting dialog is created, so
        // the field stays null.
        writeAcrostic(0, "春花");
        assertEquals("请输入四个字", ShadowToast.getTextOfLatestToast());
        assertNull(activity.waitingDialog);
    }

    @Test
    public void acrosticWithAnUnknownHeadCharacterShowsNoPoem() throws Exception {
        writeAcrostic(0, "春花秋龙");
        PoemChecks.waitUntilClosed(activity.waitingDialog);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("我认不得"));
        // The waiting dialog being the latest one means no poem dialog opened after it.
        assertSame(activity.waitingDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void acrosticWithoutItsTablesClosesTheDialog() throws Exception {
        // With the framework's asset manager in the static field, loading the tables fails, and
        // the activity must close its dialog and toast 写诗失败.
        Myapplication.am = Resources.getSystem().getAssets();
        writeAcrostic(0, "春花秋月");
        PoemChecks.waitUntilClosed(activity.waitingDialog);
        assertFalse(activity.waitingDialog.isShowing());
        assertEquals("写诗失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheHomeScreenDropsTheAcrostic() {
        // holdPoems must run before writing starts so the computation work queues on writer
        // instead of running. assertDropped releases it only after destroy.
        TestScheduler writer = PoemChecks.holdPoems();
        writeAcrostic(1, "春花秋月");
        controller.pause().stop().destroy();
        PoemChecks.assertDropped(writer, activity.waitingDialog, activity);
    }

    private void tap(int position) {
        // The click reaches the adapter's item listener; idling then runs whatever it posted, such
        // as a dialog or an activity start.
        grid.getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Icon 3, then the type chooser's item, then the head typed into the input dialog and 作诗. */
    private void writeAcrostic(int type, String head) {
        tap(2);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The row is clicked by position and id equal to type, so 0 picks five characters and 1
        // picks seven.
        chooser.getListView().performItemClick(null, type, type);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        // The input dialog's custom panel holds the EditText as its first child.
        ViewGroup custom = input.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(head);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        // A missing id gives a null view here and a NullPointerException on getText.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
