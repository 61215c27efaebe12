package com.yy.mobile.perf.executor;

/**
 * Simple alias for {@link ExecutorScheduler}.
 */
public interface Executor extends ExecutorScheduler {
}
