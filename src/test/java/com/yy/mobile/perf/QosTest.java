/*
 * Drives QosManager after a PerfSdk init and reads the lines that reach HiidoSDK's tag. It covers
 * a queried code ended by task id, a cached code reported once by key, and direct IM and signal
 * reports.
 */
package com.yy.mobile.perf;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.mobile.perf.qos.QosManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class QosTest {
    private final QosManager qos = QosManager.getInstance();

    @Before
    public void init() {
        PerfSdk.getInstance().init(RuntimeEnvironment.getApplication(), "app", "channel");
    }

    @Test
    public void queryCodeThenEndTask() throws Exception {
        int taskId = qos.queryCode(10, "/query");
        qos.endTask(11, taskId, "200");
        // The line carries the scode given to endTask (11), not the one given to queryCode (10).
        Logs.await(HiidoSDK.TAG, "scode=11 uri=/query timecost=");
    }

    @Test
    public void cachedCodeIsReportedOnceAndUnknownKeyNotAtAll() throws Exception {
        qos.cacheCode(20, "/cached", "key");
        qos.reportCached(21, "key", "ok");
        Logs.await(HiidoSDK.TAG, "scode=21 uri=/cached timecost=");
        // A second report for the same key and a report for a key never cached are both expected
        // to write nothing and to log no "not found taskId" line.
        qos.reportCached(21, "key", "again");
        qos.reportCached(21, "unknown", "none");
        // The marker is expected to be handled after the earlier calls, so once its line appears
        // those calls are done. Two lines in total means only the first cached report and the
        // marker got through.
        PerfSdk.getInstance().reportTask(0, "marker", 0);
        Logs.await(HiidoSDK.TAG, "uri=marker");
        assertEquals(2, Logs.messages(HiidoSDK.TAG).size());
        assertFalse(Logs.messages("PerfSDK").toString().contains("not found taskId"));
    }

    @Test
    public void imAndSignalReportsReachTheStatistics() throws Exception {
        qos.reportIm(30, "/im", 15, "0");
        qos.reportSignal(31, "/signal", 16, "1");
        // These lines are read without waiting, so the IM and signal reports are expected to be
        // logged on the calling thread before the calls return.
        assertEquals("reportImMetrics: scode=30, uri=/im, timecost=15, respCode=0", Logs.messages("ImQosStatis").get(0));
        assertEquals("reportSignalMetrics: scode=31, uri=/signal, timecost=16, respCode=1", Logs.messages("SignalQosStatis").get(0));
        assertEquals("scode=30 uri=/im timecost=15 respCode=0", Logs.messages(HiidoSDK.TAG).get(0));
        assertEquals("scode=31 uri=/signal timecost=16 respCode=1", Logs.messages(HiidoSDK.TAG).get(1));
    }
}
