/*
 * Times tasks through PerfSdk with debug logging on and reads back the HiidoSDK lines, each of the
 * form "scode=… uri=… timecost=… respCode=…". It covers tasks ended by name and by id, an unknown
 * name or id, a task past its timeout, and reports that carry a given time cost.
 */
package com.yy.mobile.perf;

import android.os.Looper;
import android.util.Log;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.mobile.perf.log.LogConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskTimingTest {
    private final PerfSdk sdk = PerfSdk.getInstance();

    @Before
    public void init() {
        sdk.init(RuntimeEnvironment.getApplication(), "app", "channel", new LogConfig(Log.DEBUG));
    }

    private static long timecost(String line) {
        // Takes the first run of digits after "timecost="; a line without one fails the test, with
        // the line as the failure message.
        Matcher matcher = Pattern.compile("timecost=(\\d+)").matcher(line);
        assertTrue(line, matcher.find());
        return Long.parseLong(matcher.group(1));
    }

    @Test
    public void taskByNameReportsTimeBetweenStartAndEnd() throws Exception {
        // The "%" in the name checks that the uri reaches the line unchanged.
        sdk.startTask(7, "/api/100%");
        Thread.sleep(200);
        sdk.endTaskWithCode(8, "/api/100%", "404");
        String line = Logs.await(HiidoSDK.TAG, "uri=/api/100%");
        assertTrue(line, line.startsWith("scode=8 uri=/api/100% timecost="));
        assertTrue(line, line.endsWith(" respCode=404"));
        // The 200 ms sleep between start and end sets the lower bound on the reported cost.
        assertTrue(line, timecost(line) >= 200);
        Logs.await("PerfSDK", "report [/api/100%:");

        sdk.endTask(1, "/never");
        Logs.await("PerfSDK", "task /never never started.");
        // Ending a name that never started gives a PerfSDK line but no statistics line, so the
        // count stays at one.
        assertEquals(1, Logs.messages(HiidoSDK.TAG).size());
    }

    @Test
    public void taskByIdReportsAndUnknownIdDoesNot() throws Exception {
        int id = sdk.startTaskWithTimeout(3, "by-id", 5000);
        sdk.endTaskById(4, id);
        Logs.await(HiidoSDK.TAG, "scode=4 uri=by-id timecost=");
        // The first end used up this id, so a second end with the same id logs "not found" and
        // reports nothing.
        sdk.endTaskByIdWithCode(4, id, "1");
        Logs.await("PerfSDK", "not found taskId=" + id);
        assertEquals(1, Logs.messages(HiidoSDK.TAG).size());
    }

    @Test
    public void taskPastItsTimeoutIsDropped() throws Exception {
        int id = sdk.startTaskWithTimeout(1, "slow", 1000);
        sdk.endTaskById(1, -1); // queued behind the start, so its line means the start has run
        Logs.await("PerfSDK", "not found taskId=-1");
        // Advancing the main looper 1001 ms, one past the 1000 ms timeout, is expected to fire the
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(1001, TimeUnit.MILLISECONDS);
        Logs.await("PerfSDK", "task slow (id:" + id + ") 1000 millis timeout");
        // After the timeout the task is gone, so ending it by name finds nothing and no statistics
        // line is ever written.
        sdk.endTask(1, "slow");
        Logs.await("PerfSDK", "task slow never started.");
        assertTrue(Logs.messages(HiidoSDK.TAG).isEmpty());
    }

    @Test
    public void reportTaskGivesItsTimeCost() throws Exception {
        sdk.reportTask(5, "given", 250);
        // A cost of 70000 ms is over 60 s, which is expected to also produce the PerfSDK warning
        // checked below.
        sdk.reportTaskWithCode(6, "given-code", "500", 70000);
        Logs.await(HiidoSDK.TAG, "scode=5 uri=given timecost=250 respCode=0");
        Logs.await(HiidoSDK.TAG, "scode=6 uri=given-code timecost=70000 respCode=500");
        Logs.await("PerfSDK", "this task:given-code cost more than 60s!!!!");
    }
}
