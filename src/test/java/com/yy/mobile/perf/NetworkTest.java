/*
 * Tests NetworkStateMonitor against Robolectric's shadow ConnectivityManager. It covers how the
 * active network maps to a type name, that the receiver stays registered while any listener
 * remains, and that a connectivity broadcast refreshes the cached type. The last test also pauses
 * the SDK's report thread, so task calls stay queued across the broadcast, then checks which of
 * them reach HiidoSDK's tag.
 */
package com.yy.mobile.perf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.yy.hiidostatis.api.HiidoSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private Application app;

    @Before
    public void clearCache() {
        app = RuntimeEnvironment.getApplication();
        // The cache is static, so without this reset a type cached by an earlier test would be
        // returned instead of the network that each test sets.
        NetworkStateMonitor.cachedNetworkType = null;
    }

    private void setNetwork(int type, int subType) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Installs a connected NetworkInfo of the given type and subtype as the shadow manager's
        // active network.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
    }

    private String typeOf(int type, int subType) {
        // Clearing the cache first makes each call read the network just set rather than the one
        // cached before.
        NetworkStateMonitor.cachedNetworkType = null;
        setNetwork(type, subType);
        return NetworkStateMonitor.getNetworkType(app);
    }

    @Test
    public void typeFollowsActiveNetwork() {
        assertEquals("wifi", typeOf(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals("2g", typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals("3g", typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA));
        assertEquals("4g", typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        // The test expects an NR subtype to come back as "unknown".
        assertEquals("unknown", typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR));
        // The cache is still null after an "unknown" result, so an unknown type is expected not to
        // be cached.
        assertEquals(null, NetworkStateMonitor.cachedNetworkType);
        // With no active network at all, the type is also "unknown".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("unknown", NetworkStateMonitor.getNetworkType(app));
    }

    @Test
    public void receiverStaysUntilTheCurrentListenerUnregisters() {
        NetworkStateMonitor.NetworkChangeListener first = new NetworkStateMonitor.NetworkChangeListener() {
            @Override
            public void onNetworkChanged() {
            }
        };
        NetworkStateMonitor.NetworkChangeListener second = new NetworkStateMonitor.NetworkChangeListener() {
            @Override
            public void onNetworkChanged() {
            }
        };
        NetworkStateMonitor.registerListener(app, first);
        NetworkStateMonitor.registerListener(app, second);
        NetworkStateMonitor.unregisterListener(app, first);
        // Removing the first listener must keep the receiver while the second is registered. Only
        // the last unregister removes it.
        assertFalse(shadowOf(app).getRegisteredReceivers().isEmpty());
        NetworkStateMonitor.unregisterListener(app, second);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void broadcastRefillsTypeAndClearsOnlyTimeouts() throws Exception {
        PerfSdk sdk = PerfSdk.getInstance();
        sdk.init(app, "app", "channel");
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("wifi", NetworkStateMonitor.getNetworkType(app));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // Switching to LTE without a broadcast still gives "wifi", because the value cached on the
        // line above is kept.
        assertEquals("wifi", NetworkStateMonitor.getNetworkType(app));

        // The test expects this task to be reported after the main looper is advanced 2000 ms
        // below, past its 1000 ms timeout, so the broadcast is expected to clear the timeout
        // without dropping the task.
        assertEquals(0, sdk.startTaskWithTimeout(2, "across-change", 1000));
        sdk.endTaskById(2, -1); // queued behind the start, so its line means the start has run
        Logs.await("PerfSDK", "not found taskId=-1");
        // A start and an end still queued on the report thread, and an older lookup that only
        // ends after the broadcast, as the next one waits behind it.
        ShadowLooper reportLooper = shadowOf(((HandlerThread) ReflectionHelpers.getField(sdk, "reportThread")).getLooper());
        // While the looper is paused, the start and end of task 3 wait in the queue, so the
        // broadcast arrives with them still pending.
        reportLooper.pause();
        sdk.startTask(3, "queued");
        sdk.endTask(3, "queued");
        final CountDownLatch received = new CountDownLatch(1);
        // This task on AsyncTask's serial executor blocks until the broadcast has been delivered,
        // then writes a stale "wifi" into the cache. The test expects the refresh queued behind it
        // to overwrite that with "4g".
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    received.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                NetworkStateMonitor.cachedNetworkType = "wifi";
            }
        });
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to the receiver before the latch releases
        // the blocked task.
        shadowOf(Looper.getMainLooper()).idle();
        received.countDown();
        // Polls for up to about five seconds, idling the main looper each round, until the
        // refreshed type appears.
        for (int i = 0; i < 100 && !"4g".equals(NetworkStateMonitor.cachedNetworkType); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("4g", NetworkStateMonitor.cachedNetworkType);

        shadowOf(Looper.getMainLooper()).idleFor(2000, TimeUnit.MILLISECONDS);
        sdk.endTask(2, "across-change");
        sdk.reportTask(4, "behind", 0); // queued behind the end of task 0
        // Unpausing releases the queued start and end of task 3, the end of task 2 and the marker.
        // Once the marker's line appears, the calls queued before it have been handled.
        reportLooper.unPause();
        Logs.await(HiidoSDK.TAG, "uri=behind");
        String lines = Logs.messages(HiidoSDK.TAG).toString();
        // Both the task queued during the broadcast (scode 3) and the task started before it
        // (scode 2) must reach the statistics lines.
        assertTrue(lines, lines.contains("scode=3 uri=queued") && lines.contains("scode=2 uri=across-change"));
    }
}
