package com.yy.mobile.perf.loggable.model;

/**
 * One log line for LogReporter: a tag and a message.
 */
public class LogRecord {
    public final String tag;
    /**
     * Written on flush as "[tag] message". It is never used as a format string.
     */
    public final String message;

    public LogRecord(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }
}
