package com.yy.mobile.perf.collect.controllers;

import java.util.HashMap;

/**
 * Receives what a controller's collector gathers, each with the collector's name and config.
 */
public interface ControllerListener {
    /**
     * The three calls differ only in kind. The app's PerfCollector writes that kind as the first
     * word of each line.
     */
    void onResult(String name, HashMap<String, String> config, HashMap<String, String> state);

    void onData(String name, HashMap<String, String> config, HashMap<String, String> state);

    void onOverflow(String name, HashMap<String, String> config, HashMap<String, String> state);
}
