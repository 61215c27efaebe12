package com.yy.mobile.perf.executor;

/**
 * Interface used for excutor prioritized.
 *
 */
public interface Prioritized {

    /**
     * Read by RecyclableTask.compareTo to order tasks.
     */
    int getPriority();
}
