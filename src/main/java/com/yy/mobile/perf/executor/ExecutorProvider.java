package com.yy.mobile.perf.executor;

/**
 * Provides an {@link Executor} instance.
 */
public interface ExecutorProvider extends ExecutorScheduler {
    /**
     * Return an {@link Executor} for posting tasks.
     *
     * @return An {@link Executor} for posting tasks.
     */
    Executor getExecutor();

}
