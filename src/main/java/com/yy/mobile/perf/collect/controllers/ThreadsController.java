/*
 * Counts the process's threads by listing /proc/<pid>/task for the total and using
 * Thread.activeCount() for Java-visible threads, treating the difference as native. start()
 * records a baseline, collect() sends current counts plus deltas from that baseline to the result
 * listener, and report() sends plain counts to the data listener. resume() starts a self-reposting
 * overflow check every 20 seconds, and cancel() removes it. All counting runs as tasks posted to
 * the shared perf executor, and the volatile fields pass the executor and baseline between
 * threads.
 */
package com.yy.mobile.perf.collect.controllers;

import com.yy.mobile.perf.collect.PerfConfig;
import com.yy.mobile.perf.executor.Executor;
import com.yy.mobile.perf.executor.PerfTaskExecutor;
import com.yy.mobile.perf.log.PerfLog;

import java.io.File;
import java.util.HashMap;

/**
 * Reports an overflow when the thread count exceeds the configured limit (300 by default).
 */
final class ThreadsController extends PerfController {

    public ThreadsController(ControllerListener listener) {
        super("threads", listener);
    }

    @Override public final PerfCollector createCollector(String name, HashMap<String, String> config) {
        return new ThreadsMonitor(name, config);
    }

    private static final class ThreadsMonitor extends PerfCollector {
        /**
         * Fetched lazily from PerfTaskExecutor on first use; volatile so other threads see the
         * assigned reference.
         */
        private volatile Executor executor;
        /**
         * Baseline written asynchronously by start(); it stays null until that task runs, and
         * collect() then omits the delta keys.
         */
        private volatile ThreadCount startCount;
        /**
         * The same instance is reposted on every cycle so that removeCallbacks2 in cancel() and
         * resume() can find and remove it.
         */
        private PerfTaskExecutor.TaggedRunnable periodicCheck;

        /**
         * Creates a collector with the given name and configuration.
         */
        public ThreadsMonitor(String controllerName, HashMap<String, String> config) {
            super(controllerName, config);
            periodicCheck = new PerfTaskExecutor.TaggedRunnable() {
                @Override public final void run() {
                    // A reported overflow ends the polling chain, as does cancellation; otherwise
                    // the check reposts itself 20000 ms later.
                    if (cancelled || checkOverflow()) {
                        return;
                    }
                    getExecutor().postDelayed(periodicCheck, 20 * 1000);
                }
            };
        }

        /**
         * Lazy lookup without locking; concurrent first calls may each fetch and assign the
         * executor.
         */
        private Executor getExecutor() {
            if (executor == null) {
                executor = PerfTaskExecutor.getInstance().getExecutor();
            }
            return executor;
        }

        @Override public final void start() {
            cancelled = false;
            getExecutor().postDelayed(new PerfTaskExecutor.TaggedRunnable() {
                @Override public final void run() {
                    // The baseline is taken on the executor thread, so a collect() posted right
                    // after start() normally sees it.
                    startCount = countThreads();
                }
            }, 0L);
        }

        @Override public final void collect() {
            if (cancelled) {
                return;
            }
            getExecutor().postDelayed(new PerfTaskExecutor.TaggedRunnable() {
                @Override public final void run() {
                    // Checked again because cancel() can run between posting this task and
                    // executing it.
                    if (cancelled) {
                        return;
                    }
                    // Stays null only if countThreads() returns null, in which case the listener
                    // receives a null state.
                    HashMap<String, String> state = null;
                    ThreadCount count = countThreads();
                    if (count != null) {
                        state = new HashMap<String, String>();
                        state.put("num", String.valueOf(count.totalNum));
                        state.put("dnum", String.valueOf(count.dalvikNum));
                        state.put("nnum", String.valueOf(count.nativeNum));
                        if (startCount != null) {
                            // Example: baseline total 120 and current total 135 give numa "15";
                            // the value is negative if threads have exited since start().
                            state.put("numa", String.valueOf(count.totalNum - startCount.totalNum));
                            state.put("dnuma", String.valueOf(count.dalvikNum - startCount.dalvikNum));
                            state.put("nnuma", String.valueOf(count.nativeNum - startCount.nativeNum));
                        }
                    }
                    if (resultListener != null && !cancelled) {
                        resultListener.onResult(collectorName, config, state);
                    }
                }
            }, 0L);
        }

        @Override public final void report() {
            getExecutor().postDelayed(new PerfTaskExecutor.TaggedRunnable() {
                @Override public final void run() {
                    ThreadCount count = countThreads();
                    // countThreads() always returns an object, so this null branch is defensive.
                    if (count == null) {
                        if (dataListener != null) {
                            dataListener.onData(collectorName, config, null);
                        }
                        return;
                    }
                    HashMap<String, String> state = new HashMap<String, String>(5);
                    state.put("num", String.valueOf(count.totalNum));
                    state.put("dnum", String.valueOf(count.dalvikNum));
                    state.put("nnum", String.valueOf(count.nativeNum));
                    if (dataListener != null) {
                        dataListener.onData(collectorName, config, state);
                    }
                }
            }, 0L);
        }

        @Override public final void cancel() {
            // The pending check is removed before the base class handles cancellation.
            getExecutor().removeCallbacks2(periodicCheck);
            super.cancel();
        }

        @Override public final void resume() {
            super.resume();
            // Removing first means repeated resume() calls do not leave two check chains running;
            // the zero delay runs the first check at once.
            getExecutor().removeCallbacks2(periodicCheck);
            getExecutor().postDelayed(periodicCheck, 0);
        }

        /**
         * @return whether the thread count exceeds the limit; if so, the overflow listener is notified
         */
        public final boolean checkOverflow() {
            // Without an overflow listener this returns false, so the periodic check keeps
            // rescheduling itself.
            if (overflowListener == null) {
                return false;
            }
            ThreadCount count = countThreads();
            // A null config, or a non-positive result from PerfConfig.getInt for "overflownum",
            // leaves the limit at the default of 300.
            int max = 0;
            if (config != null) {
                max = PerfConfig.getInt(config.get("overflownum"));
            }
            if (max <= 0) {
                max = 300;
            }
            // Strictly greater: with the default limit, 300 threads is not an overflow but 301 is.
            if (count.totalNum > max) {
                HashMap<String, String> state = new HashMap<String, String>();
                state.put("num", String.valueOf(count.totalNum));
                state.put("dnum", String.valueOf(count.dalvikNum));
                state.put("nnum", String.valueOf(count.nativeNum));
                // Attaches per-name thread counts as newline-separated "name:count" entries.
                state.put("otdi", formatCounts(countThreadNames()));
                if (overflowListener != null) {
                    overflowListener.onOverflow(collectorName, config, state);
                }
                if (PerfConfig.isDebug()) {
                    PerfLog.debug("ThreadsController", "overflow : " + state);
                }
                return true;
            }
            return false;
        }

        private static File getTaskDir() {
            // In Linux procfs, each thread of the process has a subdirectory here named by its
            // thread id.
            String filePath = "/proc/" + PerfTaskExecutor.getProcessId() + "/task";
            File file = new File(filePath);
            if (file.exists() && file.canRead()) {
                return file;
            }
            // Returns null when the directory is missing or unreadable, and callers then get a
            // total of 0.
            return null;
        }

        private static ThreadCount countThreads() {
            ThreadCount count = new ThreadCount();
            // Estimate of live threads in the current thread's group, taken from the Java side.
            count.dalvikNum = Thread.activeCount();
            File file = getTaskDir();
            if (file != null) {
                try {
                    // list() can return null; the resulting exception is caught and logged, and
                    // totalNum stays 0.
                    count.totalNum = file.list().length;
                } catch (Exception e) {
                    PerfLog.error("ThreadsController", "", e);
                }
            }
            // When the task directory is unreadable, totalNum is 0 and this goes negative, e.g. 0
            // - 25 = -25.
            count.nativeNum = count.totalNum - count.dalvikNum;
            if (PerfConfig.isDebug()) {
                PerfLog.debug("ThreadController", "totalNum:" + count.totalNum + " dalvikNum:" + count.dalvikNum + " nativeNum:" + count.nativeNum);
            }
            return count;
        }

        private static HashMap<String, Integer> countThreadNames() {
            HashMap<String, Integer> nameCounts = new HashMap<String, Integer>();
            File file = getTaskDir();
            File[] tids = null;
            if (file != null) {
                try {
                    tids = file.listFiles();
                } catch (Exception e) {
                    PerfLog.error("ThreadsController", "", e);
                }
            }
            if (tids != null && tids.length > 0) {
                for (File tid : tids) {
                    try {
                        if (!tid.exists()) {
                            continue;
                        }
                        // Each thread's comm file holds its name.
                        String name = PerfConfig.readFile(new File(tid.getAbsolutePath(), "comm"));
                        if (name != null && name.length() > 2) {
                            // Trims the last two characters from the text that was read; names of
                            // two characters or fewer are kept whole.
                            name = name.substring(0, name.length() - 2);
                        }
                        if (name != null) {
                            if (nameCounts.containsKey(name)) {
                                int count = nameCounts.get(name) + 1;
                                // If the increment wraps past Integer.MAX_VALUE, the count
                                // restarts at 1 instead of going negative.
                                if (count <= 0) {
                                    count = 1;
                                }
                                nameCounts.put(name, count);
                            } else {
                                nameCounts.put(name, 1);
                            }
                        }
                    } catch (Throwable e) {
                        // ignore
                    }
                }
            }
            return nameCounts;
        }

        private static String formatCounts(HashMap<String, Integer> nameCounts) {
            // A null or empty map yields an empty string.
            if (nameCounts == null || nameCounts.size() <= 0) {
                return "";
            }
            StringBuilder result = new StringBuilder();
            for (String name : nameCounts.keySet()) {
                // Empty names are skipped so no entry starts with a bare colon.
                if (name == null || name.length() == 0) {
                    continue;
                }
                // Example entry: "pool:3\n"; entry order follows HashMap iteration and is not
                // defined.
                result.append(name).append(":").append(nameCounts.get(name)).append("\n");
            }
            return result.toString();
        }

        /**
         * Plain holder filled by countThreads(); nativeNum is derived as totalNum minus dalvikNum.
         */
        private static final class ThreadCount {
            int totalNum;
            int dalvikNum;
            int nativeNum;
        }
    }

}
