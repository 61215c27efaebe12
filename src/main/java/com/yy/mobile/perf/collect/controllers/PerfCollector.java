/*
 * Holds a collector's name, its config and the three listeners it reports to. PerfController sets
 * the listeners after construction and before start. Subclasses implement start, collect and
 * report.
 */
package com.yy.mobile.perf.collect.controllers;

import java.util.HashMap;

/**
 * Base of the collectors that a PerfController creates and drives.
 */
public abstract class PerfCollector {
    protected final String collectorName;
    protected final HashMap<String, String> config;
    /**
     * Volatile, so a cancel or resume made on one thread is visible to collector work running on
     * another.
     */
    protected volatile boolean cancelled;
    protected ControllerListener resultListener;
    protected ControllerListener dataListener;
    protected ControllerListener overflowListener;

    public PerfCollector(String collectorName, HashMap<String, String> config) {
        this.collectorName = collectorName;
        this.config = config;
    }

    public abstract void start();

    public abstract void collect();

    public abstract void report();

    public void cancel() {
        cancelled = true;
    }

    public void resume() {
        cancelled = false;
    }
}
