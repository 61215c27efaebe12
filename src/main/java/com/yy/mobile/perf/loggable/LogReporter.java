/*
 * add(LogRecord) queues records under the list's lock. Only the record that makes the list
 * non-empty schedules flushTask, so a burst of records shares one flush five seconds later.
 * add(CommonLogData, callback) instead posts with zero delay. That posted task writes the data and
 * then calls the callback.
 */
package com.yy.mobile.perf.loggable;

import com.yy.mobile.perf.executor.PerfTaskExecutor;
import com.yy.mobile.perf.log.PerfLog;
import com.yy.mobile.perf.loggable.model.CommonLogData;
import com.yy.mobile.perf.loggable.model.LogRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes log records and common log data off the caller's thread, one log line each. Records are
 * kept pending for a while so that they are written together, or at once on flush.
 */
public class LogReporter {
    private static final String TAG = "LogReporter";
    private static final long FLUSH_DELAY_MILLIS = 5000;

    private final List<LogRecord> pendingRecords = new ArrayList<LogRecord>();
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    public interface LogCallback {
        void onLogged(CommonLogData data);
    }

    public void add(LogRecord record) {
        boolean first;
        synchronized (pendingRecords) {
            pendingRecords.add(record);
            first = pendingRecords.size() == 1;
        }
        if (first) {
            PerfTaskExecutor.getInstance().postDelayed(flushTask, FLUSH_DELAY_MILLIS);
        }
    }

    public void add(final CommonLogData data, final LogCallback callback) {
        PerfTaskExecutor.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                PerfLog.info(TAG, "%s %s", data.name, data.values);
                if (callback != null) {
                    callback.onLogged(data);
                }
            }
        }, 0);
    }

    public void flush() {
        List<LogRecord> records;
        synchronized (pendingRecords) {
            // The list is copied and cleared under the lock, and the lines are written outside it,
            // so add is not blocked while lines are written. A record added during the loop starts
            // a new pending list with its own delayed flush. After an explicit flush, the
            // flushTask scheduled earlier still runs and writes only the records added since.
            records = new ArrayList<LogRecord>(pendingRecords);
            pendingRecords.clear();
        }
        for (LogRecord record : records) {
            PerfLog.info(TAG, "[%s] %s", record.tag, record.message);
        }
    }
}
