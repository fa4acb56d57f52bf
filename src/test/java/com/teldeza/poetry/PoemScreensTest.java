package com.teldeza.poetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PoemScreensTest {
    @Test
    public void fiveCharacterScreenShowsAndCopiesAQuatrain() throws Exception {
        assertShowsQuatrain(With45Activity.class, R.id.tv_45, 5);
    }

    @Test
    public void sevenCharacterScreenShowsAndCopiesAQuatrain() throws Exception {
        assertShowsQuatrain(With47Activity.class, R.id.tv_47, 7);
    }

    @Test
    public void headScreenOpensWithItsLayout() {
        Activity activity = Robolectric.buildActivity(WithHeadActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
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
        assertFalse(waitingDialog.isShowing());
    }
}
