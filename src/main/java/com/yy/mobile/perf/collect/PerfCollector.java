/*
 * Fans each lifecycle call out to the controllers that PerfController.createControllers builds,
 * and, as their ControllerListener, turns each callback into one info line tagged PerfCollector.
 * The list is fixed in the constructor, so start, collect, report and stop each walk the same
 * controllers in list order. Each line carries the kind, appId, channel, collector name and the
 * state map's toString. The config that the callbacks pass in is not written. The lines go through
 * PerfLog.info, so they appear only while INFO is loggable.
 */
package com.yy.mobile.perf.collect;

import android.app.Application;

import com.yy.mobile.perf.collect.controllers.ControllerListener;
import com.yy.mobile.perf.collect.controllers.PerfController;
import com.yy.mobile.perf.log.PerfLog;

import java.util.HashMap;
import java.util.List;

/**
 * Sets the controllers going and writes each result, data and overflow state that they report as
 * one log line.
 */
public class PerfCollector implements ControllerListener {
    private static final String TAG = "PerfCollector";
    private final String appId;
    private final String channel;
    private final List<PerfController> controllers;

    public PerfCollector(Application application, String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
        // Passing this as the listener routes every controller's results, data and overflows back
        // into onResult, onData and onOverflow below.
        this.controllers = PerfController.createControllers(this);
    }

    /**
     * @param config collector settings, such as "overflownum", the thread count that counts as an
     *               overflow
     */
    public void start(HashMap<String, String> config) {
        for (PerfController controller : controllers) {
            controller.start(config);
        }
    }

    public void collect() {
        for (PerfController controller : controllers) {
            controller.collect();
        }
    }

    public void report() {
        for (PerfController controller : controllers) {
            controller.report();
        }
    }

    public void stop() {
        for (PerfController controller : controllers) {
            controller.stop();
        }
    }

    @Override
    public void onResult(String name, HashMap<String, String> config, HashMap<String, String> state) {
        write("result", name, state);
    }

    @Override
    public void onData(String name, HashMap<String, String> config, HashMap<String, String> state) {
        write("data", name, state);
    }

    @Override
    public void onOverflow(String name, HashMap<String, String> config, HashMap<String, String> state) {
        write("overflow", name, state);
    }

    private void write(String kind, String name, HashMap<String, String> state) {
        PerfLog.info(TAG, "%s appId=%s channel=%s name=%s state=%s", kind, appId, channel, name, state);
    }
}
