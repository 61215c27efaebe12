/*
 * Forwards a task's start and end directly to the PerfSdk singleton: queryCode returns the task id
 * that the caller later passes back to endTask with a response code.
 */
package com.yy.mobile.perf.qos;

import com.yy.mobile.perf.PerfSdk;

public class QosCodeHelper {
    int queryCode(int scode, String uri) {
        return PerfSdk.getInstance().startTask(scode, uri);
    }

    void endTask(int scode, int taskId, String respCode) {
        PerfSdk.getInstance().endTaskByIdWithCode(scode, taskId, respCode);
    }

    private static String stripQuery(String uri) {
        int queryStart = uri.indexOf("?");
        return queryStart > 0 ? uri.substring(0, queryStart) : uri;
    }
}
