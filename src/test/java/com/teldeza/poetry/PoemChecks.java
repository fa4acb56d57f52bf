package com.teldeza.poetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/** What the poem tests share: waiting for a poem, its form, and the clipboard. */
class PoemChecks {
    static final List<Class<? extends Activity>> QUATRAIN_SCREENS = Arrays.asList(With45Activity.class, With47Activity.class);

    /** RxJava writes on its own threads and hands the poem to the paused main looper. */
    static void waitUntilClosed(Dialog waitingDialog) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 s; a timeout does not fail here, the caller's
        // assertions do.
        for (int i = 0; i < 250 && waitingDialog.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Four lines of n characters from word4withN.json, closed "，" "。\n" "，" "。\n", lines led by head. */
    static void assertQuatrain(String poem, int n, String head) throws Exception {
        JSONObject words = Tools.load_json("word4with" + n + ".json").blockingFirst();
        StringBuilder characters = new StringBuilder();
        // Keys 0 to 3 are left out: only the characters from 4 up may fill a line.
        for (int i = 4; i < words.length(); i++) {
            characters.append(words.getString(String.valueOf(i)));
        }
        String character = "[" + characters + "]";
        // For n = 5 each couplet is 5 characters, "，", 5 characters and "。\n": 13 characters, 26
        // for the poem.
        assertTrue(poem, poem.matches(String.format("(%1$s{%2$d}，%1$s{%2$d}。\n){2}", character, n)));
        String[] lines = poem.split("[，。\n]+");
        for (int i = 0; i < head.length(); i++) {
            assertEquals(head.charAt(i), lines[i].charAt(0));
        }
    }

    /** Holds poems in flight: tables load at once, and writing waits for the returned scheduler. */
    static TestScheduler holdPoems() {
        TestScheduler writer = new TestScheduler();
        // Global handlers: io runs at once on the caller, computation waits on writer;
        // assertDropped resets them.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> writer);
        return writer;
    }

    /** Once its screen is destroyed, the dialog is closed and the held poem reaches no clipboard. */
    static void assertDropped(TestScheduler writer, Dialog waitingDialog, Context context) {
        // Read before the held work runs: destroy alone must close the dialog.
        boolean showing = waitingDialog.isShowing();
        writer.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
        // Reset before asserting, so a failure leaves no handlers to later tests.
        RxJavaPlugins.reset();
        assertFalse(showing);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());
    }

    static String clipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
