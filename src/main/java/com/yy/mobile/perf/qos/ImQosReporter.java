/*
 * Logs one IM request's status code, URI, time cost and response code under its own tag, then
 * passes the same four values to HiidoSDK.
 */
package com.yy.mobile.perf.qos;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.mobile.perf.log.PerfLog;

public class ImQosReporter {
    private static final String IM_TAG = "ImQosStatis";

    void reportIm(int scode, String uri, long timecost, String respCode) {
        PerfLog.log(IM_TAG, "reportImMetrics: scode=%d, uri=%s, timecost=%d, respCode=%s", scode, uri, timecost, respCode);
        HiidoSDK.aefd().aehk(scode, uri, timecost, respCode);
    }
}
