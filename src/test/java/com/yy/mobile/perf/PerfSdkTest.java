/*
 * Checks PerfSdk's one-time setup. getCollector throws before init, a second init is ignored along
 * with its LogConfig, init registers one receiver, and destroy unregisters it.
 */
package com.yy.mobile.perf;

import android.app.Application;
import android.util.Log;

import com.yy.mobile.perf.log.LogConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PerfSdkTest {

    @Test
    public void initOnceWithoutLogConfigThenDestroy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PerfSdk sdk = PerfSdk.getInstance();
        try {
            sdk.getCollector();
            fail("getCollector before init");
        } catch (RuntimeException expected) {
        }

        sdk.init(app, "app", "channel");
        sdk.init(app, "other", "other", new LogConfig(Log.DEBUG));
        // After two init calls there is a single PerfSDK line and a single registered receiver,
        // which shows that the second call did nothing.
        assertEquals(1, Logs.messages("PerfSDK").size());
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());

        // Debug lines stay out, since the first init had no LogConfig.
        sdk.endTask(1, "never-started");
        Logs.await("PerfSDK", "task never-started never started.");
        // Waiting for the never-started line first ensures the end call has been handled before
        // the test checks that its debug line is absent.
        assertFalse(Logs.messages("PerfSDK").contains("end [never-started]"));

        sdk.destroy();
        // Destroy is expected to unregister the receiver that init registered.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
