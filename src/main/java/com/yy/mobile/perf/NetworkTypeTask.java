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
        // An older, cancelled lookup may have refilled the cache after the broadcast cleared it,
        // so it is cleared again here and this call does a real lookup.
        NetworkStateMonitor.cachedNetworkType = null;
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
