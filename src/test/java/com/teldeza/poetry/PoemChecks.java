package com.teldeza.poetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;

/** What the poem tests share: waiting for a poem, its form, and the clipboard. */
class PoemChecks {
    /** RxJava writes on its own threads and hands the poem to the paused main looper. */
    static void waitUntilClosed(Dialog waitingDialog) throws InterruptedException {
        for (int i = 0; i < 250 && waitingDialog.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Four lines of n characters from word4withN.json, closed "，" "。\n" "，" "。\n", lines led by head. */
    static void assertQuatrain(String poem, int n, String head) throws Exception {
        JSONObject words = Tools.load_json("word4with" + n + ".json").blockingFirst();
        StringBuilder characters = new StringBuilder();
        for (int i = 4; i < words.length(); i++) {
            characters.append(words.getString(String.valueOf(i)));
        }
        String character = "[" + characters + "]";
        assertTrue(poem, poem.matches(String.format("(%1$s{%2$d}，%1$s{%2$d}。\n){2}", character, n)));
        String[] lines = poem.split("[，。\n]+");
        for (int i = 0; i < head.length(); i++) {
            assertEquals(head.charAt(i), lines[i].charAt(0));
        }
    }

    static String clipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
