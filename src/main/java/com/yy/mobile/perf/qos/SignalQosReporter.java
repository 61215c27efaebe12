/*
 * Logs one signal-request measurement under the SignalQosStatis tag, then hands the same status
 * code, URI, time cost and response code to HiidoSDK.
 */
package com.yy.mobile.perf.qos;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.mobile.perf.log.PerfLog;

public class SignalQosReporter {
    private static final String SIGNAL_TAG = "SignalQosStatis";

    void reportSignal(int scode, String uri, long timecost, String respCode) {
        PerfLog.log(SIGNAL_TAG, "reportSignalMetrics: scode=%d, uri=%s, timecost=%d, respCode=%s", scode, uri, timecost, respCode);
        HiidoSDK.aefd().aehk(scode, uri, timecost, respCode);
    }
}
