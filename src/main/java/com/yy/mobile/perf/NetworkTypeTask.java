package com.yy.mobile.perf;

import android.os.AsyncTask;

/**
 * Reads the network type off the main thread, then stores it and notifies the listener on the main
 * thread.
 */
final class NetworkTypeTask extends AsyncTask<Void, Void, String> {
    final ConnectionReceiver receiver;

    NetworkTypeTask(ConnectionReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected String doInBackground(Void... params) {
        // The cache was cleared before this task started, so this call does a real lookup.
        return NetworkStateMonitor.getNetworkType(PerfSdk.getInstance().getApplication());
    }

    @Override
    protected void onPostExecute(String networkType) {
        // This also caches "unknown" results, which getNetworkType itself leaves uncached.
        NetworkStateMonitor.cachedNetworkType = networkType;
        receiver.runningTask = null;
        if (NetworkStateMonitor.listener != null) {
            NetworkStateMonitor.listener.onNetworkChanged();
        }
    }
}
