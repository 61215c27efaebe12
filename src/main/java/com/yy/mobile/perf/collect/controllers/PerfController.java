package com.yy.mobile.perf.collect.controllers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Creates a collector for each start, hands it the listener and drives it.
 */
public abstract class PerfController {
    protected final String name;
    protected final ControllerListener listener;
    /**
     * Volatile because collect, report and stop may run on threads other than start's. Only the
     * latest collector is kept.
     */
    private volatile PerfCollector collector;

    public PerfController(String name, ControllerListener listener) {
        this.name = name;
        this.listener = listener;
    }

    /**
     * @return the SDK's controllers, each reporting to the given listener
     */
    public static List<PerfController> createControllers(ControllerListener listener) {
        // The list is fixed and immutable: a single ThreadsController.
        return Collections.<PerfController>singletonList(new ThreadsController(listener));
    }

    public abstract PerfCollector createCollector(String name, HashMap<String, String> config);

    /**
     * Starts a new collector with the given config and resumes its overflow check.
     */
    public void start(HashMap<String, String> config) {
        PerfCollector created = createCollector(name, config);
        created.resultListener = listener;
        created.dataListener = listener;
        created.overflowListener = listener;
        // A collector replaced here is not cancelled. Call stop first, as the tests do.
        collector = created;
        created.start();
        created.resume();
    }

    public void collect() {
        // Before the first start there is no collector, and collect, report and stop do nothing.
        if (collector != null) {
            collector.collect();
        }
    }

    public void report() {
        if (collector != null) {
            collector.report();
        }
    }

    public void stop() {
        if (collector != null) {
            collector.cancel();
        }
    }
}
