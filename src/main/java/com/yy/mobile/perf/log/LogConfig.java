package com.yy.mobile.perf.log;

/**
 * Log settings handed to PerfSdk.init.
 */
public class LogConfig {
    /**
     * PerfLog compares with >=. So Log.DEBUG also lets INFO, WARN and ERROR through.
     */
    private final int minPriority;

    /**
     * @param minPriority the lowest android.util.Log priority that PerfLog writes, such as Log.DEBUG
     */
    public LogConfig(int minPriority) {
        this.minPriority = minPriority;
    }

    public int getMinPriority() {
        return minPriority;
    }
}
