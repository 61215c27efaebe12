/*
 * On each connectivity broadcast, cancels any lookup still running, clears the cached network type
 * and starts a new background lookup, keeping its task in runningTask.
 */
package com.yy.mobile.perf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

final class ConnectionReceiver extends BroadcastReceiver {
    AsyncTask runningTask;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (runningTask != null) {
            runningTask.cancel(true);
        }
        // 网络变化后清掉缓存，异步重新获取网络类型
        NetworkStateMonitor.cachedNetworkType = null;
        runningTask = new NetworkTypeTask(this).execute();
    }
}
