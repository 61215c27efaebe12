package com.yy.mobile.perf.executor;

/**
 * <p>ExecutorScheduler
 *      Schedules runnables with a delay and allows removing them again. </p>
 *
 */
public interface ExecutorScheduler {

    /**
     * Posts a runnable to be run after the given delay.
     *
     * @param runnable Runnable to be executed in "delay" time.
     * @param delay    Delay in milliseconds.
     */
    void postDelayed(Runnable runnable, long delay);

    /**
     * Posts a runnable to be run after the given delay with the given priority.
     *
     * @param runnable  Runnable to be executed in "delay" time.
     * @param delay     Delay in milliseconds.
     * @param priority Priority for the job.
     */
    void postDelayedWithPriority(Runnable runnable, long delay, int priority);

    /**
     * cancelAction is paired with the runnable for when it is cancelled; how it is invoked is left
     * to the implementation.
     */
    void postDelayedWithCancel(Runnable runnable, Runnable cancelAction, long delay);

    void postDelayedWithPriorityAndCancel(Runnable runnable, Runnable cancelAction, long delay, int priority);


    /**
     * Removes pending posts of this exact runnable instance, so callers must keep the reference
     * that they posted.
     */
    void removeCallbacks2(Runnable runnable);

}
