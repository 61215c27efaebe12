package com.yy.mobile.perf.qos;

import com.yy.mobile.perf.PerfSdk;
import com.yy.mobile.perf.executor.PerfTaskExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class QosCodeCache {
    private static final int EXPIRE_MS = 60000;
    // Synchronized, as the expiry runs on a pool thread while callers cache and report on theirs.
    private Map<String, Integer> pendingCodes = Collections.synchronizedMap(new HashMap<String, Integer>());

    void cacheCode(int scode, String uri, final String key) {
        // A later cacheCode with the same key replaces the pending id, and that earlier task never
        // gets ended here.
        final int taskId = PerfSdk.getInstance().startTask(scode, uri);
        pendingCodes.put(key, taskId);
        // Forget the task id if it has not been reported within a minute, unless a later
        // cacheCode has replaced it
        PerfTaskExecutor.getInstance().postDelayed(new Runnable() {
            @Override
            public final void run() {
                pendingCodes.remove(key, taskId);
            }
        }, EXPIRE_MS);
    }

    void reportCached(int scode, String key, String respCode) {
        // Removing the key ends each cached task at most once, and an unknown or expired key
        // reports nothing.
        Integer taskId = pendingCodes.remove(key);
        if (taskId != null) {
            PerfSdk.getInstance().endTaskByIdWithCode(scode, taskId, respCode);
        }
    }
}
