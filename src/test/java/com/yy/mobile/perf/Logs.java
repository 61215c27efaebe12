package com.yy.mobile.perf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Reads what reached android.util.Log, waiting for lines that background threads write. */
public final class Logs {

    /**
     * Returns only what is already written. Use await for lines from other threads.
     */
    public static List<String> messages(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Idles the main looper until a line of tag holds text, for five seconds at most. */
    public static String await(String tag, String text) throws InterruptedException {
        // 100 rounds of 50 ms make the five seconds.
        for (int i = 0; i < 100; i++) {
            // Robolectric runs main-looper posts only when it is idled.
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : messages(tag)) {
                if (message.contains(text)) {
                    return message;
                }
            }
            Thread.sleep(50);
        }
        // The message lists every line written under the tag, to show what arrived instead.
        throw new AssertionError("no " + tag + " line with " + text + " in " + messages(tag));
    }
}
