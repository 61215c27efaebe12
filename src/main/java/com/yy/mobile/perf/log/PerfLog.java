/*
 * Checks each line's priority against the LogConfig last given to setConfig, then hands the line
 * to android.util.Log. The log method writes at the same INFO priority as info.
 */
package com.yy.mobile.perf.log;

import android.util.Log;

/**
 * Writes the SDK's log lines through android.util.Log. Without a LogConfig, lines below Log.INFO
 * are left out. A message is formatted only when arguments are given.
 */
public final class PerfLog {
    private static final String TAG = "PerfLog";
    private static volatile LogConfig config;

    public static void setConfig(LogConfig logConfig) {
        config = logConfig;
    }

    public static boolean isLoggable(int priority) {
        LogConfig logConfig = config;
        // The config is read once into a local, so a concurrent setConfig can't change the floor
        // partway through the check. For example, with LogConfig(Log.DEBUG) a DEBUG line (3)
        // passes, but with no config the floor is INFO (4), so the line is dropped.
        return priority >= (logConfig != null ? logConfig.getMinPriority() : Log.INFO);
    }

    public static void debug(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        write(Log.INFO, tag, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        write(Log.WARN, tag, format, args);
    }

    public static void log(String tag, String format, Object... args) {
        write(Log.INFO, tag, format, args);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, msg, t);
        }
    }

    /**
     * The detail is appended straight after msg with no separator, and the line goes out at ERROR
     * under PerfLog's own tag.
     */
    public static void exception(String msg, Throwable t, String detail) {
        error(TAG, msg + detail, t);
    }

    private static void write(int priority, String tag, String format, Object... args) {
        if (isLoggable(priority)) {
            // A message with no args, such as "100% done", is written untouched rather than parsed
            // as a format.
            Log.println(priority, tag, args == null || args.length == 0 ? format : String.format(format, args));
        }
    }
}
