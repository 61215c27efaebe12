/*
 * Checks, through PerfSdk, that log records stay pending until flush and are then written in the
 * order they were added. It also checks that common log data is written and handed back to its
 * callback.
 */
package com.yy.mobile.perf;

import com.yy.mobile.perf.loggable.LogReporter;
import com.yy.mobile.perf.loggable.model.CommonLogData;
import com.yy.mobile.perf.loggable.model.LogRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {

    @Test
    public void recordsWaitForFlushAndCommonDataCallsBack() throws Exception {
        PerfSdk sdk = PerfSdk.getInstance();
        sdk.init(RuntimeEnvironment.getApplication(), "app", "channel");
        sdk.addLogRecord(new LogRecord("login", "100% done"));
        sdk.addLogRecord(new LogRecord("pay", "ok"));
        // This is checked right after adding, long before the five-second delayed flush could run,
        // so only the explicit flush below can produce these lines.
        assertTrue(Logs.messages("LogReporter").isEmpty());
        sdk.flush();
        // The "%" in "100% done" reaches the log as a format argument, so it is written literally.
        assertEquals(Arrays.asList("[login] 100% done", "[pay] ok"), Logs.messages("LogReporter"));

        final CountDownLatch called = new CountDownLatch(1);
        final CommonLogData data = new CommonLogData("startup", Collections.singletonMap("cost", "12"));
        sdk.addCommonLog(data, new LogReporter.LogCallback() {
            @Override
            public void onLogged(CommonLogData logged) {
                assertEquals(data, logged);
                called.countDown();
            }
        });
        // The callback runs from a posted task on another thread, so the latch waits up to five
        // seconds. The common data line comes third, after the two record lines.
        assertTrue(called.await(5, TimeUnit.SECONDS));
        assertEquals("startup {cost=12}", Logs.messages("LogReporter").get(2));
    }
}
