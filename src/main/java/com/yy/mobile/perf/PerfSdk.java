/*
 * Measures named task durations and reports them, keeping each task as a TaskInfo in runningTasks
 * between its start and its end. Public start, end and report calls capture clock values on the
 * calling thread and post the rest of the work to one background HandlerThread, so map changes,
 * timeout messages and reports run there in posting order. A start adds the task and schedules a
 * delayed message whose what is the task id and whose obj is the TaskInfo. An end removes that
 * message and the entry, then reports. If the message fires first, the task is dropped without a
 * report. init must run first, and each network change cancels all pending timeouts.
 */
package com.yy.mobile.perf;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.mobile.perf.collect.PerfCollector;
import com.yy.mobile.perf.log.LogConfig;
import com.yy.mobile.perf.log.PerfLog;
import com.yy.mobile.perf.loggable.LogReporter;
import com.yy.mobile.perf.loggable.model.CommonLogData;
import com.yy.mobile.perf.loggable.model.LogRecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PerfSdk {
    private static final String TAG = "PerfSDK";
    /**
     * Default start timeout, and also the cost above which reportTaskInfo logs an error.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 60 * 1000;

    /**
     * Set by the first init. Repeat init calls return early, and getCollector throws while this is
     * false.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final PerfSdk instance = new PerfSdk();

    private static Application application;
    private static String appId;
    private static String channel;

    private static AtomicInteger taskIdGenerator = new AtomicInteger();
    /**
     * Running tasks keyed by name, so a second start with the same name replaces the first entry;
     * it is changed on the report thread.
     */
    private Map<String, TaskInfo> runningTasks =
            new ConcurrentHashMap<String, TaskInfo>();
    private HandlerThread reportThread;
    private Handler reportHandler;
    private LogReporter logReporter;

    private int[] counters;

    /**
     * Names recorded by checkRepeat; only destroy removes them.
     */
    private Map<String, String> startedTaskNames =
            new ConcurrentHashMap<String, String>();

    private static final Object lock = new Object();

    // 网络状态改变，清掉正在进行tasks任务的timeout
    private NetworkStateMonitor.NetworkChangeListener networkListener = new NetworkStateMonitor.NetworkChangeListener() {
        @Override
        public final void onNetworkChanged() {
            // Removes the pending timeout of every running task, so they no longer expire on a
            // network change. They stay in runningTasks until they are ended; queued starts, ends
            // and reports still run.
            for (TaskInfo taskInfo : runningTasks.values()) {
                // Removal matches both what (the task id) and obj, so only this task's own timeout
                // message goes.
                reportHandler.removeMessages(taskInfo.taskId, taskInfo);
            }
        }
    };

    private PerfSdk() {
    }

    public void init(Application application, String appId, String channel) {
        init(application, appId, channel, null);
    }

    public void init(Application application, String appId, String channel,
                     LogConfig logConfig) {
        // getAndSet does the check and sets the flag in one atomic step, so only the first of
        // several concurrent callers continues.
        boolean isInit = initialized.getAndSet(true);
        if (isInit) {
            // ignore repeat init
            return;
        }

        PerfSdk.application = application;
        PerfSdk.appId = appId;
        PerfSdk.channel = channel;
        PerfLog.setConfig(logConfig);

        PerfLog.info(TAG, "Performance report SDK init");

        reportThread = new HandlerThread("YYPerfSDK-report-thread", Process.THREAD_PRIORITY_BACKGROUND);
        reportThread.start();
        // reportHandler is null until this line runs, so init must come before any start, end or
        // report call.
        reportHandler = new TimeoutHandler(reportThread.getLooper());

        NetworkStateMonitor.registerListener(application, networkListener);
    }

    public void destroy() {
        // Quitting the report thread drops runnables and timeouts still queued, and both maps are
        // then emptied. The initialized flag stays set, so a later init returns early.
        NetworkStateMonitor.unregisterListener(application, networkListener);
        reportThread.quit();
        startedTaskNames.clear();
        runningTasks.clear();
    }

    public static PerfSdk getInstance() {
        return instance;
    }

    /**
     * start a perf report task
     *
     * @param code     any code you want to status
     * @param taskName name of the task, uri, api, function...
     */
    public int startTask(int code, String taskName) {
        return startTaskWithTimeout(code, taskName, DEFAULT_TIMEOUT_MILLIS);
    }

    public int startTaskWithTimeout(int code, String taskName, int timeoutMillis) {
        return startTimedTask(code, taskName, timeoutMillis);
    }

    public void endTask(int code, final String taskName) {
        // When no response code is given, "0" is used.
        endTaskWithCode(code, taskName, "0");
    }

    public void endTaskWithCode(final int code, final String taskName, final String respCode) {
        // End times and the caller's thread are captured before posting, so time spent waiting in
        // the report queue is not counted.
        final long sysEndMillis = System.currentTimeMillis();
        final long threadEndMillis = SystemClock.currentThreadTimeMillis();
        final String endThreadInfo = Thread.currentThread().toString();

        PerfLog.debug(TAG, "end [%s]", taskName);
        reportHandler.post(new Runnable() {
            @Override
            public final void run() {
                // The lookup is by name, so when a name was started twice only the latest start is
                // found and ended.
                TaskInfo taskInfo = runningTasks.get(taskName);
                // Null when the name was never started, was already ended, or its timeout fired
                // first.
                if (taskInfo == null) {
                    PerfLog.warn(TAG, "task %s never started.", taskName);
                    return;
                }
                //移除超时通知
                reportHandler.removeMessages(taskInfo.taskId, taskInfo);
                runningTasks.remove(taskInfo.taskName);

                taskInfo.sysEndMillis = sysEndMillis;
                taskInfo.threadEndMillis = threadEndMillis;
                taskInfo.code = code;
                taskInfo.respCode = respCode;
                taskInfo.endThreadInfo = endThreadInfo;
                reportTaskInfo(taskInfo);
            }
        });
    }

    /**
     * end a timed task
     *
     * @param code   any code you want to status
     * @param taskId id of the task, is returned by start task
     */
    public void endTaskById(int code, final int taskId) {
        endTaskByIdWithCode(code, taskId, "0");
    }

    public void endTaskByIdWithCode(final int code, final int taskId, final String respCode) {
        // save these info when called rather than in reporting thread
        final long sysEndMillis = System.currentTimeMillis();
        final long threadEndMillis = SystemClock.currentThreadTimeMillis();
        final String endThreadInfo = Thread.currentThread().toString();

        reportHandler.post(new Runnable() {
            @Override
            public final void run() {
                // Scans every running task because the map is keyed by name, not id. The first
                // match is ended and the method returns.
                for (TaskInfo matchedItem : runningTasks.values()) {
                    if (matchedItem.taskId == taskId) {
                        //移除超时通知
                        reportHandler.removeMessages(matchedItem.taskId, matchedItem);
                        runningTasks.remove(matchedItem.taskName);

                        matchedItem.code = code;
                        matchedItem.sysEndMillis = sysEndMillis;
                        matchedItem.threadEndMillis = threadEndMillis;
                        matchedItem.respCode = respCode;
                        matchedItem.endThreadInfo = endThreadInfo;
                        reportTaskInfo(matchedItem);
                        return;
                    }
                }

                // Reached when no running task has this id, for example after its timeout fired or
                // an earlier end removed it.
                PerfLog.warn(TAG, "not found taskId=%d, maybe had ended or timed out", taskId);
            }
        });
    }

    /**
     * report a task
     *
     * @param code     any code you want to status
     * @param taskName name of the task, uri, api, function...
     * @param timeCost cost of time, ms
     */
    public void reportTask(int code, String taskName, long timeCost) {
        reportTaskWithCode(code, taskName, "0", timeCost);
    }

    public void reportTaskWithCode(int code, String taskName, String respCode, long timeCost) {
        // Builds a finished task directly, with no map entry or timeout. The start is set back
        // from now by timeCost: e.g. end 10000 with timeCost 250 gives start 9750 and a reported
        // cost of 250.
        final TaskInfo taskInfo = new TaskInfo();
        taskInfo.taskId = nextTaskId();
        taskInfo.taskName = taskName;
        taskInfo.code = code;
        taskInfo.sysEndMillis = System.currentTimeMillis();
        taskInfo.sysStartMillis = taskInfo.sysEndMillis - timeCost;
        taskInfo.respCode = respCode;
        taskInfo.endThreadInfo = Thread.currentThread().toString();
        reportHandler.post(new Runnable() {
            @Override
            public final void run() {
                reportTaskInfo(taskInfo);
            }
        });
    }

    public void flush() {
        // Does nothing until addLogRecord or addCommonLog has created the reporter.
        if (logReporter != null) {
            logReporter.flush();
        }
    }

    private static int nextTaskId() {
        // Ids start at 0 and rise by one for each started or directly reported task.
        return taskIdGenerator.getAndIncrement();
    }

    public Application getApplication() {
        return application;
    }

    private volatile static PerfCollector collector;

    /**
     * Builds the collector lazily with double-checked locking on the volatile field, so it is
     * constructed once from the values stored by init.
     */
    public PerfCollector getCollector() {
        if (!initialized.get()) {
            throw new RuntimeException("PerfSdk must init first!");
        }
        if (collector == null) {
            synchronized (PerfCollector.class) {
                if (collector == null) {
                    collector = new PerfCollector(application, appId, channel);
                }
            }
        }
        return collector;
    }

    public void addLogRecord(LogRecord logRecord) {
        if (logReporter == null) {
            logReporter = new LogReporter();
        }

        logReporter.add(logRecord);
    }

    public void addCommonLog(CommonLogData commonLogData, LogReporter.LogCallback callback) {
        if (logReporter == null) {
            logReporter = new LogReporter();
        }
        logReporter.add(commonLogData, callback);
    }

    /**
     * Runs on the report thread and handles only the delayed timeout messages; posted runnables do
     * not reach handleMessage.
     */
    private final class TimeoutHandler extends Handler {
        TimeoutHandler(Looper looper) {
            super(looper);
        }

        public final void handleMessage(Message msg) {
            TaskInfo timeoutTaskInfo = (TaskInfo) msg.obj;
            if (timeoutTaskInfo != null) {
                // Removed only while the name still maps to this task, so a newer task that reused
                // the name keeps running.
                runningTasks.remove(timeoutTaskInfo.taskName, timeoutTaskInfo);
                // A timed-out task is logged but never reported; msg.what carries its id.
                PerfLog.warn(TAG, "task %s (id:%d) %d millis timeout", timeoutTaskInfo.taskName, msg.what, timeoutTaskInfo.timeoutMillis);
            } else {
                PerfLog.debug(TAG, "handle timeout task, not found, null");
            }
        }
    }

    private boolean checkRepeat(String taskName) {
        //检查是否重复使用
        if (startedTaskNames.containsKey(taskName)) {
            PerfLog.debug(TAG, "******repeat*******" + taskName);
            return false;
        }
        startedTaskNames.put(taskName, taskName);
        return true;
    }

    private int startTimedTask(final int statusCode, final String taskName, final int timeoutMillis) {
        checkRepeat(taskName);

        final TaskInfo taskInfo = new TaskInfo();
        // Start clocks and the id are set on the calling thread. The id is returned at once,
        // before the posted runnable adds the task to the map.
        taskInfo.threadStartMillis = SystemClock.currentThreadTimeMillis();
        taskInfo.sysStartMillis = System.currentTimeMillis();
        taskInfo.code = statusCode;
        taskInfo.taskId = nextTaskId();
        taskInfo.taskName = taskName;
        taskInfo.startThreadInfo = Thread.currentThread().toString();
        taskInfo.timeoutMillis = timeoutMillis;

        // If the name is already running, the old task's timeout is removed now. The post below
        // then overwrites its map entry, so the old task is dropped without a report.
        TaskInfo repeatTaskInfo = runningTasks.get(taskName);
        if (repeatTaskInfo != null) {
            PerfLog.warn(TAG, String.format("start [%s] again.", taskName));
            reportHandler.removeMessages(repeatTaskInfo.taskId, repeatTaskInfo);
        }

        reportHandler.post(new Runnable() {
            @Override
            public final void run() {
                synchronized (lock) {
                    //计入task
                    runningTasks.put(taskName, taskInfo);
                    //生成超时消息，按后业务上报结束时，移除此消息
                    Message timeoutMsg = reportHandler.obtainMessage(taskInfo.taskId, taskInfo);
                    // The delay is counted from when this runnable runs. With the default 60000
                    // ms, the task is dropped about 60 s later unless an end or a network change
                    // removes the message first.
                    reportHandler.sendMessageDelayed(timeoutMsg, timeoutMillis);
                }
            }
        });
        return taskInfo.taskId;
    }

    private void reportTaskInfo(TaskInfo taskInfo) {
        PerfLog.debug(TAG, "report [%s:%s:ms]", taskInfo.taskName, taskInfo.sysEndMillis - taskInfo.sysStartMillis);
        // The cost is wall-clock end minus start; the thread-time fields appear only in toString.
        HiidoSDK.aefd().aehk(taskInfo.code, taskInfo.taskName, taskInfo.sysEndMillis - taskInfo.sysStartMillis, taskInfo.respCode);
        // Example: a cost of 60001 ms logs the error, but 60000 ms does not.
        if ((taskInfo.sysEndMillis - taskInfo.sysStartMillis) > DEFAULT_TIMEOUT_MILLIS) {
            PerfLog.error(TAG, String.format("this task:%s cost more than 60s!!!!", taskInfo.taskName));
        }
    }

    /**
     * Mutable record of one task. Start fields are filled on the caller's thread and end fields on
     * the report thread, except in reportTaskWithCode, which fills both on the caller's thread.
     */
    private static class TaskInfo {
        String taskName;
        long threadStartMillis;
        long sysStartMillis;
        long sysEndMillis;
        long threadEndMillis;
        int code;
        String startThreadInfo;
        String endThreadInfo;
        String respCode = "0";
        int taskId;
        int timeoutMillis;

        @Override
        public String toString() {
            return "TaskInfo{" +
                    "taskName='" + taskName + '\'' +
                    ", threadTimeCost=" + (threadEndMillis - threadStartMillis) +
                    ", sysTimeCost=" + (sysEndMillis - sysStartMillis) +
                    ", startThreadInfo=" + startThreadInfo +
                    ", endThreadInfo=" + endThreadInfo +
                    ", respCode='" + respCode + '\'' +
                    ", id=" + taskId +
                    ", scode=" + code +
                    ", timeoutMillis=" + timeoutMillis +
                    '}';
        }
    }
}
