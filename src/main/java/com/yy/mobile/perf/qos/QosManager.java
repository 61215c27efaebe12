/*
 * A lazily created singleton that is the single entry point for QoS reporting, forwarding each
 * call to one of four helpers built on first use. queryCode and endTask let the caller hold a
 * PerfSdk task id between start and end. cacheCode and reportCached do the same through a string
 * key, so the id need not be kept. reportIm and reportSignal each log and send one finished
 * measurement.
 */
package com.yy.mobile.perf.qos;

public class QosManager {
    /**
     * Volatile so that a thread which reads a non-null instance outside the lock also sees a fully
     * constructed object.
     */
    private static volatile QosManager instance;
    private QosCodeHelper codeHelper;
    private ImQosReporter imReporter;
    private QosCodeCache codeCache;
    private SignalQosReporter signalReporter;

    public static QosManager getInstance() {
        if (instance == null) {
            synchronized (QosManager.class) {
                if (instance == null) {
                    instance = new QosManager();
                }
            }
        }
        return instance;
    }

    /**
     * The helper has no fields, so a second copy built by a racing first call would give the same
     * results.
     */
    public int queryCode(int scode, String uri) {
        if (codeHelper == null) {
            codeHelper = new QosCodeHelper();
        }
        return codeHelper.queryCode(scode, uri);
    }

    public void endTask(int scode, int taskId, String respCode) {
        if (codeHelper == null) {
            codeHelper = new QosCodeHelper();
        }
        codeHelper.endTask(scode, taskId, respCode);
    }

    public void reportIm(int scode, String uri, long timecost, String respCode) {
        if (imReporter == null) {
            imReporter = new ImQosReporter();
        }
        imReporter.reportIm(scode, uri, timecost, respCode);
    }

    public void reportSignal(int scode, String uri, long timecost, String respCode) {
        if (signalReporter == null) {
            signalReporter = new SignalQosReporter();
        }
        signalReporter.reportSignal(scode, uri, timecost, respCode);
    }

    /**
     * Keeps a single cache so a task id stored here can be found later by reportCached; both
     * methods are synchronized so that racing first calls cannot each build one.
     */
    public synchronized void cacheCode(int scode, String uri, String key) {
        if (codeCache == null) {
            codeCache = new QosCodeCache();
        }
        codeCache.cacheCode(scode, uri, key);
    }

    /**
     * A key that was never cached, was already reported, or was cached over a minute ago finds
     * nothing, and no task is ended.
     */
    public synchronized void reportCached(int scode, String key, String respCode) {
        if (codeCache == null) {
            codeCache = new QosCodeCache();
        }
        codeCache.reportCached(scode, key, respCode);
    }
}
