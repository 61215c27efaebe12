/*
 * Pairs a name with a value map. LogReporter writes it as the name followed by the map's toString,
 * as in "startup {cost=12}".
 */
package com.yy.mobile.perf.loggable.model;

import java.util.Map;

/**
 * Named values for LogReporter.
 */
public class CommonLogData {
    public final String name;
    public final Map<String, String> values;

    public CommonLogData(String name, Map<String, String> values) {
        this.name = name;
        this.values = values;
    }
}
