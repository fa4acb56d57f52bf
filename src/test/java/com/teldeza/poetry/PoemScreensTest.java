/*
 * Tests the two quatrain screens and the head screen, each built through Robolectric setup. A
 * quatrain screen shows a waiting dialog as it starts. The tests take that dialog as
 * ShadowDialog's latest, wait on it through PoemChecks, then check the TextView, the clipboard and
 * the dialog. The failure and teardown tests loop over QUATRAIN_SCREENS, setting up the broken
 * assets or the held scheduler before building each screen.
 */
package com.teldeza.poetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PoemScreensTest {
    @Test
    public void fiveCharacterScreenShowsAndCopiesAQuatrain() throws Exception {
        // The empty head makes assertQuatrain check only the form, since its lead-character loop
        // runs zero times.
        assertShowsQuatrain(With45Activity.class, R.id.tv_45, 5);
    }

    @Test
    public void sevenCharacterScreenShowsAndCopiesAQuatrain() throws Exception {
        assertShowsQuatrain(With47Activity.class, R.id.tv_47, 7);
    }

    @Test
    public void quatrainScreensCloseTheDialogWhenTheirTableIsMissing() throws Exception {
        for (Class<? extends Activity> screen : PoemChecks.QUATRAIN_SCREENS) {
            // Set inside the loop, before each screen is built, so both screens start their poem
            // with assets that lack the table.
            Myapplication.am = Resources.getSystem().getAssets();
            Robolectric.buildActivity(screen).setup();
            Dialog waitingDialog = ShadowDialog.getLatestDialog();
            PoemChecks.waitUntilClosed(waitingDialog);
            assertFalse(waitingDialog.isShowing());
            assertEquals("写诗失败", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void leavingAQuatrainScreenDropsItsPoem() {
        for (Class<? extends Activity> screen : PoemChecks.QUATRAIN_SCREENS) {
            // Called once per screen because assertDropped resets RxJavaPlugins when it ends.
            TestScheduler writer = PoemChecks.holdPoems();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            // Taken right after setup, while the held poem can neither close this dialog nor open
            // another.
            Dialog waitingDialog = ShadowDialog.getLatestDialog();
            controller.pause().stop().destroy();
            PoemChecks.assertDropped(writer, waitingDialog, controller.get());
        }
    }

    @Test
    public void headScreenOpensWithItsLayout() {
        Activity activity = Robolectric.buildActivity(WithHeadActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only the single FrameLayout root of the layout is checked, not what it holds.
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
    }

    private void assertShowsQuatrain(Class<? extends Activity> screen, int textId, int n) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Dialog waitingDialog = ShadowDialog.getLatestDialog();
        PoemChecks.waitUntilClosed(waitingDialog);
        String poem = ((TextView) activity.findViewById(textId)).getText().toString();
        PoemChecks.assertQuatrain(poem, n, "");
        assertEquals(poem, PoemChecks.clipboard(activity));
        // Checked after the poem is read, which shows the dialog closed once the text was shown.
        assertFalse(waitingDialog.isShowing());
    }
}
