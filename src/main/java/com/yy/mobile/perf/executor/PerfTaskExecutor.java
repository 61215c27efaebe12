package com.yy.mobile.perf.executor;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.Log;

import com.yy.mobile.perf.collect.PerfConfig;
import com.yy.mobile.perf.log.PerfLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class summary: 
 * Task excutor, can be used as a 
 * global public point allowing api for task excuting both on
 * the (run on) main thread or sub-work thread.
 *  
 * Specifically includes the following functions:
 * 1. Multiple priority level support included;
 * 2. Dispatcher to main work thread support allowing currently sub-work
 *    excuting and callback in main thread after finished.
 * 3. Delayed task support;
 * 4. Multiple thread excution in parallel;
 * 5. Easy-extended independent executor for each module can be provided,
 *    with self-handled serial / parallel excution state;
 * 6. Friendly stack trace bug report at the main thread.
 * 
 * Caution: Do not instantiate the class directly in your code, 
 * you should always get the instance via @method getInstance();
 */
public class PerfTaskExecutor implements ExecutorProvider {

    /**
     * PRIORITY_MEDIUM and PRIORITY_LOW share the value 5, so they cannot be told apart once set on
     * a task.
     */
    public static final int PRIORITY_MEDIUM = 5;

    public static final int PRIORITY_LOW = 5;

    /**
     * Highest priority in the pool. Generally, tasks with higher priority
     * will run first, but there is no guarantee.
     */
    public static final int PRIORITY_HIGHEST = 0;

    /**
     * Lowest priority in the pool. Generally, tasks with lower priority will run after
     * other higher-priority tasks, but there is no guarantee.
     */
    public static final int PRIORITY_LOWEST = 14;

    /**
     * Default priority everything in pool will set if not specified.
     */
    public static final int DEFAULT_PRIORITY = 10;


    /**
     * Volatile so the double-checked read in getInstance sees a fully built instance from any
     * thread.
     */
    private static volatile ExecutorProvider instance;

    /**
     * Get the global single instance we provide for task executing.
     * 
     * @return Executor instance
     */
    public static ExecutorProvider getInstance() {
        // The first check skips the lock on the common path; the second check inside the lock
        // stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (PerfTaskExecutor.class) {
                if (instance == null) {
                    instance = new PerfTaskExecutor();
                }
            }
        }

        return instance;
    }

    /**
     * Only a PerfTaskExecutor being replaced is destroyed; the new provider is stored whether or
     * not the old one shut down.
     */
    public static void setInstance(ExecutorProvider provider) {
        if (instance != null) {
            // shut down the thread pool of the replaced default executor
            synchronized (PerfTaskExecutor.class) {
                if (instance instanceof PerfTaskExecutor) {
                    ((PerfTaskExecutor)instance).destroy();
                }
            }
        }
        // This write is outside the lock, so a concurrent getInstance can still return the old
        // instance until it is seen.
        instance = provider;
    }

    /**
     * Private constructor, use {@link #getInstance()}.
     */
    private PerfTaskExecutor() {
        PerfLog.info("", "");
    }

    // 线程池大小
    private final static int THREAD_POOL_SIZE = 8;

    // thread pool core
    private static FifoPriorityThreadPoolExecutor threadPool = 
            new FifoPriorityThreadPoolExecutor(THREAD_POOL_SIZE,
                    FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.LOG);

    /** record delayed tasks, in HashMap */
    private final HashMap<Runnable, Runnable> delayedTasks = new HashMap<Runnable, Runnable>();
    /** record tasks handed to the thread pool and not yet started, in HashMap */
    final HashMap<Runnable, Runnable> runningTasks = new HashMap<Runnable, Runnable>();

    public void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    @Override
    public void postDelayed(Runnable runnable, long delay) {
        postDelayedWithPriorityAndCancel(runnable, null, delay, DEFAULT_PRIORITY);
    }
    
    @Override
    public void postDelayedWithPriority(Runnable runnable, long delay, int priority) {
        postDelayedWithPriorityAndCancel(runnable, null, delay, priority);
    }

    @Override
    public void postDelayedWithCancel(Runnable runnable, final Runnable callback, long delay) {
        postDelayedWithPriorityAndCancel(runnable, callback, delay, DEFAULT_PRIORITY);
    }

    /**
     * Wraps the task into a pooled RecyclableTask and hands it to the thread pool,
     * after {@code delay} ms on the main handler if the delay is positive.
     * Negative priorities become DEFAULT_PRIORITY; ones above PRIORITY_LOWEST become PRIORITY_LOWEST.
     * The callback is posted to the main thread after the task has run.
     */
    @Override
    public void postDelayedWithPriorityAndCancel(Runnable runnable, final Runnable callback, long delay, int priority) {
        if (runnable == null) {
            return;
        }
        // A negative delay is treated as immediate dispatch.
        if (delay < 0) {
            delay = 0;
        }
        // check priority
        if (priority < PRIORITY_HIGHEST) {
            // A negative value becomes DEFAULT_PRIORITY; one above PRIORITY_LOWEST is capped there.
            priority = DEFAULT_PRIORITY;
        } else if (priority > PRIORITY_LOWEST) {
            priority = PRIORITY_LOWEST;
        }

        // if delay 0 to go into thread pool directly
        // Reuses a pooled wrapper when one is free. The anonymous subclass is built only when the
        // pool is empty, and its run body stays with the object after it is recycled.
        RecyclableTask wrapper = RecyclableTask.obtain();
        if (wrapper == null) {
            wrapper = new RecyclableTask() {
                // for each implementation of RecyclableTask instance,
                // we wrap the callback returning to main thread
                @Override
                public final void run() {
                    try {
                        // The thread priority is changed only when it differs from the default,
                        // and is restored in finally, because pool threads are reused by later
                        // tasks.
                        if (this.priority != DEFAULT_PRIORITY) {
                            android.os.Process.setThreadPriority(this.priority);
                        }
                        // The task is dropped from runningTasks before it runs, so
                        // removeCallbacks2 can no longer pull it from the pool queue once it has
                        // started.
                        synchronized(runningTasks) {
                            runningTasks.remove(this.task);
                        }

                        this.task.run();

                        if (this.callback != null) {
                            // The callback runs on the main thread and only after task.run()
                            // returns normally; it is skipped if the task throws.
                            getMainHandler().post(this.callback);
                        }
                    } catch (final Throwable e) {
                        synchronized(runningTasks) {
                            runningTasks.remove(this.task);
                        }
                        PerfLog.exception("PerfTaskExecutor execute error one:", e, "");
                        if (PerfConfig.isDebuggable()) {
                            // In debuggable builds, the failure is rethrown on the main thread so
                            // it crashes there with the worker's stack trace.
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    throw new RuntimeException(stackTraceOf(e), e);
                                }
                            });
                        }
                    } finally {
                        if (this.priority != DEFAULT_PRIORITY) {
                            try {
                                android.os.Process.setThreadPriority(DEFAULT_PRIORITY);
                            } catch (Throwable t) {
                            }
                        }
                        // The wrapper is recycled on every path, so no field of this wrapper may
                        // be read after this line.
                        recycle();
                    }
                }
                };
            }
            // If no reusable object was gained from the pool (a null wrapper),
            // a new RecyclableTask instance was created above.
            wrapper.task = runnable;
            // Fields are set after obtain() because recycle() cleared them; a reused wrapper keeps
            // its original run body.
            wrapper.callback = callback;
            wrapper.priority = priority;

        // if has delay, have to go into main thread looper handler then
        if (delay > 0) {
            // A final copy is needed so the anonymous Runnable can capture the wrapper.
            final RecyclableTask finalWrapper = wrapper;
            Runnable delayed = new Runnable() {
                @Override
                public final void run() {
                    synchronized(delayedTasks) {
                        // The key is the caller's runnable, so posting the same runnable again
                        // replaces the earlier delayed entry in the map.
                        delayedTasks.remove(runnable);
                    }
                    dispatch(finalWrapper);
                }
            };
            synchronized(delayedTasks) {
                // The entry is stored before posting so removeCallbacks2 can find it even if it is
                // called right away.
                delayedTasks.put(runnable, delayed);
            }

            // The delay is counted on the main looper; only after it fires does the task go to the
            // pool.
            postMainDelayed(delayed, delay);
        } else {
            dispatch(wrapper);
        }
    }

    /** used to line adding task including checks before task added to thread pool */
    private void dispatch(RecyclableTask wrapper) {
        if (wrapper == null) {
            return;
        }

        Runnable runnable = wrapper.task;
        if (runnable == null) {
            return;
        }

        try {
            // After shutdown the task is silently dropped, and the wrapper is neither run nor
            // recycled.
            if (!threadPool.isShutdown()) {
                synchronized(runningTasks) {
                    // The entry is recorded before execute so removal can race with the worker's
                    // own removal without losing the mapping.
                    runningTasks.put(runnable, wrapper);
                }
                threadPool.execute(wrapper);
            }
        } catch (final Throwable e) {
            if (PerfConfig.isDebuggable()) {
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        throw new RuntimeException(stackTraceOf(e), e);
                    }
                });
            }
            PerfLog.exception("PerfTaskExecutor execute error two:", e, "");
        }
    }

    @Override
    public void removeCallbacks2(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        Runnable delayed;
        synchronized(delayedTasks) {
            // The delayed stage is cancelled first, then the queued stage, then any idle task
            // under the same key.
            delayed = delayedTasks.remove(runnable);
        }
        if (delayed != null) {
            getMainHandler().removeCallbacks(delayed);
        }

        Runnable running;
        synchronized(runningTasks) {
            running = runningTasks.remove(runnable);
        }
        removeIdle(runnable);
        if (running != null) {
            try {
                if (threadPool != null) {
                    // This only removes a wrapper that is still waiting in the pool queue; a task
                    // already running is not interrupted.
                    threadPool.remove(running);
                }
            } catch (final Throwable e) { }
        }
    }

    @Override
    public Executor getExecutor() {
        // Each call returns a new, independent serial queue, so callers must keep the returned
        // Executor to get serial ordering.
        return new SerialExecutor();
    }

    private static final class SerialExecutor implements Executor {

        private ArrayList<Runnable> queue = new ArrayList<Runnable>();
        private HashMap<Runnable, SerialTask> taskMap = new HashMap<Runnable, SerialTask>();
        private boolean running = false;

        /**
         * Submits only the head of the queue, and only while nothing from this executor is in
         * flight, which keeps tasks one at a time in FIFO order.
         */
        private void scheduleNext() {
            SerialTask head = null;
            synchronized (this) {
                if (running) {
                    return;
                }
                if (queue.size() > 0) {
                    head = taskMap.get(queue.get(0));
                    head.dispatched = true;
                    running = true;
                }
            }

            if (head != null) {
                // The serial task is sent through the global executor with its own stored delay
                // and priority. The callback is passed as null because SerialTask.run posts it
                // itself.
                getInstance().postDelayedWithPriorityAndCancel(head, null, head.delay, head.priority);
            }
        }

        @Override
        public final void postDelayed(Runnable runnable, long delay) {
            postDelayedWithPriority(runnable, delay, DEFAULT_PRIORITY);
        }

        @Override
        public final void postDelayedWithPriority(Runnable runnable, long delay, int priority) {
            postDelayedWithPriorityAndCancel(runnable, null, delay, priority);
        }

        @Override
        public final void postDelayedWithCancel(Runnable runnable, final Runnable callback, long delay) {
            postDelayedWithPriorityAndCancel(runnable, callback, delay, DEFAULT_PRIORITY);
        }

        @Override
        public final void postDelayedWithPriorityAndCancel(Runnable runnable, final Runnable callback, 
                long delay, final int priority) {
            if (runnable == null) {
                return;
            }
            SerialTask wrapper = new SerialTask() {
                @Override
                public final void run() {
                    synchronized (SerialExecutor.this) {
                        // A removal that came first has cancelled this task and freed the queue.
                        if (started) {
                            return;
                        }
                        started = true;
                    }
                    try {
                        task.run();
                    } finally {
                        synchronized (SerialExecutor.this) {
                            // The finished task leaves queue and taskMap only after it has run, so
                            // the head is still occupied while it executes.
                            queue.remove(task);
                            taskMap.remove(task);
                        }
                        // This is written outside the lock; scheduleNext reads it under the lock
                        // right after. Both run even when the task throws.
                        running = false;
                        scheduleNext();
                    }
                    if (callback != null) {
                        getMainHandler().post(callback);
                    }
                }
            };

            wrapper.task = runnable;
            wrapper.callback = callback;
            wrapper.delay = delay;
            wrapper.priority = priority;

            synchronized (this) {
                // Removing first means a runnable posted again moves to the back and its new
                // wrapper replaces the old one.
                queue.remove(runnable);
                queue.add(runnable);
                taskMap.put(runnable, wrapper);
            }
            scheduleNext();
        }

        @Override
        public final void removeCallbacks2(Runnable runnable) {
            if (runnable == null) {
                return;
            }

            SerialTask removed;
            synchronized (this) {
                queue.remove(runnable);
                removed = taskMap.remove(runnable);
                if (removed != null && removed.dispatched && !removed.started) {
                    // A dispatched head that has not started is cancelled below, so it frees the
                    // queue here and is marked started so that a late run does nothing.
                    removed.started = true;
                    running = false;
                }
            }
            if (removed != null) {
                // The SerialTask is the key the global executor knows it by, so it is passed
                // rather than the caller's runnable.
                getInstance().removeCallbacks2(removed);
                scheduleNext();
            }
        }

    }

    public void postMainDelayed(Runnable runnable, long delay) {
        if (runnable == null) {
            return;
        }
        getMainHandler().postDelayed(runnable, delay);
    }

    //----------------------Tools----------------------
    private static int processId = -1;
    
    static String stackTraceOf(Throwable e) {
        return Log.getStackTraceString(e);
    }

    /**
     * Tag the subclass Runnable object to simplify queue identified.
     *
     */
    public static abstract class TaggedRunnable implements Runnable {

        private Object tag;

        public void setTag(Object tag) {
            this.tag = tag;
        }

        public Object getTag() {
            return tag;
        }
    }

    abstract static class RecyclableTask implements Prioritized, Comparable, Runnable {

        private static int poolSize = 0;
        /**
         * At most 100 idle wrappers are kept; extras are left to the garbage collector.
         */
        private static final int MAX_POOL_SIZE = 100;
        private static final Object poolLock = new Object();
        private static RecyclableTask pool;

        private RecyclableTask nextPooled;
        int priority;
        Runnable task;
        Runnable callback;

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public int hashCode() {
            // The hash depends only on priority, so a HashMap of wrappers would put all tasks of
            // equal priority in the same bucket.
            return priority;
        }

        public static RecyclableTask obtain() {
            synchronized (poolLock) {
                if (pool != null) {
                    RecyclableTask r = pool;
                    pool = r.nextPooled;
                    r.nextPooled = null;
                    poolSize--;
                    return r;
                }
            }
            return null;
        }

        final void recycle() {
            task = null;
            callback = null;
            priority = DEFAULT_PRIORITY;
            synchronized (poolLock) {
                if (poolSize < MAX_POOL_SIZE) {
                    nextPooled = pool;
                    pool = this;
                    poolSize++;
                }
            }
        }

        @Override
        public int compareTo(Object o) {
            Prioritized another = (Prioritized)o;
            // A lower number compares as smaller, so PRIORITY_HIGHEST leaves the pool queue first.
            return this.priority - another.getPriority();
        }
    }

    private static abstract class SerialTask extends RecyclableTask {
        long delay;
        boolean dispatched;
        boolean started;
    }

    
    // IdleTask used to implement CustomIdleHandler
    private static final HashMap<Runnable, IdleTask> idleTasks = new HashMap<Runnable, IdleTask>();

    private static class IdleTask implements MessageQueue.IdleHandler {
        
        /**
         * The main MessageQueue is read by reflection. If that fails it is null, and schedule()
         * throws an Error.
         */
        private static final MessageQueue mainQueue =
                (MessageQueue)ReflectionHelper.getFieldValue(Looper.getMainLooper(), "mQueue");
        private static final Handler idleHandler = new HandlerEx("IdleHandler", Looper.getMainLooper());

        private Runnable task;

        public IdleTask(Runnable task) {
            this.task = task;
        }

        private final Runnable idleRunner = new Runnable() {
            @Override
            public final void run() {
                if (mainQueue != null) {
                    mainQueue.removeIdleHandler(IdleTask.this);
                }
                task.run();
                synchronized(idleTasks) {
                    idleTasks.remove(task);
                }
            }
        };

        @Override
        public boolean queueIdle() {
            // Whichever fires first, the idle pass or the 10 s timeout, cancels the other, so the
            // task runs once.
            idleHandler.removeCallbacks(idleRunner);
            task.run();
            synchronized(idleTasks) {
                idleTasks.remove(task);
            }
            // Returning false unregisters this idle handler after one call.
            return false;
        }

        public final void schedule() {
            if (mainQueue != null) {
                // This is a fallback so the task still runs within 10000 ms if the main thread
                // never goes idle.
                idleHandler.postDelayed(idleRunner, 10000);
                mainQueue.addIdleHandler(this);
            } else {
                throw new Error("CustomIdelHandler main thread queue is null!");
            }
        }

        public final void cancel() {
            if (mainQueue != null) {
                mainQueue.removeIdleHandler(this);
                idleHandler.removeCallbacks(idleRunner);
            }
        }
    }

    /**
     * To get the process id of currently active progress.
     * 
     * @return process pid id of currently active progress.
     */
    public static int getProcessId() {
        // The pid is cached after the first call. This is unsynchronized, but every thread
        // computes the same value.
        if (processId == -1) {
            processId = android.os.Process.myPid();
        }
        return processId;
    }

    private static volatile HandlerEx mainHandler;

    static HandlerEx getMainHandler() {
        // Unlike getInstance there is no lock, so racing first calls may each build a handler; all
        // of them post to the main looper.
        if (mainHandler == null) {
            mainHandler = new HandlerEx("MainThreadHandler + " + THREAD_POOL_SIZE, Looper.getMainLooper());
        }

        return mainHandler;
    }

    public void postIdle(Runnable runnable) {
        final IdleTask idleTask = new IdleTask(runnable);
        synchronized(idleTasks) {
            // A second postIdle with the same runnable overwrites the map entry, but the first
            // IdleTask stays scheduled.
            idleTasks.put(runnable, idleTask);
        }
        idleTask.schedule();
    }

    public void removeIdle(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        getMainHandler().removeCallbacks(runnable);
        IdleTask task;
        synchronized(idleTasks) {
            task = idleTasks.remove(runnable);
        }
        if (task != null) {
            task.cancel();
        }
    }

    private static Thread mainThread = null;
    public boolean isMainThread() {
        Thread currentThread = Thread.currentThread();
        Looper mainLooper = Looper.getMainLooper();
        if (mainThread == null && mainLooper != null) {
            mainThread = mainLooper.getThread();
        }
        return mainThread == currentThread;
    }

    public synchronized void destroy() {
        if (threadPool != null) {
            try {
                threadPool.shutdown();
            } catch (Throwable e) {
                PerfLog.error("PerfTaskExecutor", "Empty Catch on destroy", e);
            }
            // After this, dispatch would call isShutdown on null and throw; the throw is caught
            // and logged there.
            threadPool = null;
        }
    }

}
