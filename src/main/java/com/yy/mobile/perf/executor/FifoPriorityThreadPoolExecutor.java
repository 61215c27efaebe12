package com.yy.mobile.perf.executor;

import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ThreadPoolExecutor} whose default {@link ThreadFactory} generates threads with {@link
 * android.os.Process#THREAD_PRIORITY_BACKGROUND}.
 */
public class FifoPriorityThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * Unused by the constructors; the pool sizes come from the caller.
     */
    static final int MAX_POOL_SIZE = 14;
    static final int THREAD_PRIORITY = android.os.Process.THREAD_PRIORITY_BACKGROUND;
    static final int CORE_POOL_SIZE = 5;
    static final int QUEUE_SIZE = 5;
    static final int KEEP_ALIVE_TIME = 0;
    private static final String THREAD_POOL_NAME = "PerfSDKFThreadPool";

    /**
     * How to handle uncaught throwables from requests.
     */
    public enum UncaughtThrowableStrategy {
        /**
         * Always ignores uncaught throwables.
         */
        IGNORE,
        /**
         * Logs uncaught throwables by calling
         * {@link Log#e(String, String, Throwable)}.
         */
        LOG {
            @Override
            protected final void handle(Throwable t) {
                Log.e("SDKThreadPoolExecutor", "Request threw uncaught throwable", t);
            }
        },
        /**
         * Rethrows uncaught exceptions wrapped in {@link RuntimeException}s,
         * thereby crashing the application.
         */
        THROW {
            @Override
            protected final void handle(Throwable t) {
                // The call to super is a no-op; the rethrow crashes the pool thread.
                super.handle(t);
                throw new RuntimeException(t);
            }
        };

        /**
         * Handles the
         * {@link Throwable} for this strategy.
         *
         * @param t the throwable to handle
         */
        protected void handle(Throwable t) {
        }
    }

    // Used to assign priorities to PriorityFutureTasks in the order they're created.
    private final AtomicInteger sequence = new AtomicInteger();
    private final UncaughtThrowableStrategy uncaughtStrategy;

    /**
     * Returns a new thread pool with of size {@code poolSize} with a priority of
     * {@link android.os.Process#THREAD_PRIORITY_BACKGROUND} and using
     * {@link UncaughtThrowableStrategy#LOG} as the uncaught
     * throwable strategy.
     */
    public FifoPriorityThreadPoolExecutor(int poolSize) {
        this(poolSize /* corePoolSize */, UncaughtThrowableStrategy.LOG);
    }

    /**
     * Returns a new thread pool with of size {@code poolSize} with a priority of
     * {@link android.os.Process#THREAD_PRIORITY_BACKGROUND} and the specified
     * uncaught throwable strategy.
     *
     * @param uncaughtThrowableStrategy The strategy to use to deal with errors.
     */
    public FifoPriorityThreadPoolExecutor(int poolSize, UncaughtThrowableStrategy uncaughtThrowableStrategy) {
        this(poolSize /* corePoolSize */, poolSize /* maximumPoolSize */, KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, new NamedThreadFactory(), uncaughtThrowableStrategy);
    }

    /**
     * Constructor for the thread pool.
     *
     * @param corePoolSize    The initial number of threads to use
     * @param maximumPoolSize The maximum number of threads to allocate
     * @param keepAliveTime   The length of time in units that idle threads will wait for
     *                        tasks before exiting
     * @param units           for <code>keepAliveTime</code>
     * @param threadFactory   The {@link ThreadFactory} that will build threads as
     *                        necessary
     * @param uncaughtThrowableStrategy The strategy to use for uncaught exceptions thrown by requests
     * @throws IllegalArgumentException if
     *                                  {@code corePoolSize < 0 || keepAliveTime < 0 ||
     *                                  maximumPoolSize <= 0 || maximumPoolSize < corePoolSize}
     * @throws NullPointerException     if {@code threadFactory} is null
     */
    public FifoPriorityThreadPoolExecutor(
            int corePoolSize,
            int maximumPoolSize,
            long keepAliveTime,
            TimeUnit units,
            ThreadFactory threadFactory,
            UncaughtThrowableStrategy uncaughtThrowableStrategy) {
        // An unbounded priority queue means the pool never grows past corePoolSize, so
        // maximumPoolSize has no effect; the queue orders tasks with PriorityFutureTask.compareTo.
        super(corePoolSize, maximumPoolSize, keepAliveTime, units, new PriorityBlockingQueue<Runnable>(), threadFactory);
        this.uncaughtStrategy = uncaughtThrowableStrategy;
    }

    /**
     * Override of ThreadPoolExecutor's newTaskFor to return PriorityFutureTasks instead.
     */
    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        // Only tasks created through submit() are wrapped; Runnables passed straight to execute()
        // must be Comparable themselves, or the priority queue throws ClassCastException.
        return new PriorityFutureTask<T>(runnable, value, sequence.getAndIncrement());
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // Exceptions inside a FutureTask are captured rather than thrown, so t is null; calling
        // get() on the finished task brings them out.
        if (t == null && r instanceof Future<?>) {
            Future<?> future = (Future<?>) r;
            if (future.isDone() && !future.isCancelled()) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    uncaughtStrategy.handle(e);
                } catch (ExecutionException e) {
                    uncaughtStrategy.handle(e);
                }
            }
        }
    }

    /**
     * Thread factory that names threads from an increasing id and the using
     * {@link android.os.Process#THREAD_PRIORITY_BACKGROUND} for threads.
     */
    public static class NamedThreadFactory implements ThreadFactory {
        /**
         * Not synchronized, so concurrent newThread calls may repeat a number; the number only
         * affects thread names.
         */
        int threadNumber = 0;

        /**
         * Creates a new thread with an increasing thread Id with
         * a <code>THREAD_PRIORITY_BACKGROUND</code> priority.
         *
         * @param r a runnable to be executed by new thread instance
         * @return constructed thread
         */
        @Override
        public Thread newThread(Runnable r) {
            Thread result = new Thread(r, "YY_PerfSDK-thread-" + threadNumber) {
                @Override
                public final void run() {
                    // The priority is set from inside the new thread because setThreadPriority
                    // applies to the calling thread.
                    android.os.Process.setThreadPriority(THREAD_PRIORITY);
                    super.run();
                }
            };
            ++threadNumber;
            return result;
        }
    }

    /**
     * FutureTask that includes a priority for scheduling and uses a sequence number to
     * break ties within a priority and provide FIFO ordering.
     */
    static final class PriorityFutureTask<T> extends FutureTask<T> implements Prioritized, Comparable {
        private final int priority;
        private final int sequence;

        public PriorityFutureTask(Runnable runnable, T result, int sequence) {
            super(runnable, result);
            if (runnable instanceof Prioritized) {
                priority = ((Prioritized) runnable).getPriority();
            } else {
                // Plain runnables get the background priority, which is 10 on Android.
                priority = android.os.Process.THREAD_PRIORITY_BACKGROUND;
            }
            this.sequence = sequence;
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof PriorityFutureTask) {
                PriorityFutureTask<?> other = (PriorityFutureTask<?>) o;
                return sequence == other.sequence && priority == other.priority;
            }
            return false;
        }

        @Override
        public final int hashCode() {
            return 31 * priority + sequence;
        }

        @Override
        public final int getPriority() {
            return priority;
        }

        @Override
        public final int compareTo(Object another) {
            // Assumes every queued element is Prioritized; anything else throws
            // ClassCastException.
            Prioritized other = (Prioritized) another;
            // Returns self minus other, so a lower getPriority() value is taken first, and equal
            // priorities run in creation order. Subtraction can overflow for extreme values or
            // once the sequence counter wraps.
            int result = priority - other.getPriority();
            return (result == 0 && other instanceof PriorityFutureTask<?>) ?
                    sequence - ((PriorityFutureTask<?>) other).sequence : result;
        }
    }
}
