/*
 * Holds one static change listener and a cached network-type string, and sorts the active
 * connection into wifi, 2g, 3g, 4g or unknown. Registering a listener also registers the shared
 * connectivity receiver. That receiver clears the cache and refills it off the main thread, then
 * notifies the listener. getNetworkType returns the cached value when there is one; otherwise it
 * queries ConnectivityManager and caches every result except the mobile "unknown" case.
 */
package com.yy.mobile.perf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

final class NetworkStateMonitor {
    /**
     * Only one listener is held: a later registerListener replaces it, and unregisterListener
     * compares by identity against this field.
     */
    static NetworkChangeListener listener;
    // Written by the lookup's background thread and read on any thread.
    static volatile String cachedNetworkType;

    /**
     * One shared receiver; it stays registered until the current listener unregisters.
     */
    private static BroadcastReceiver receiver = new ConnectionReceiver();

    public static void registerListener(Context context, NetworkChangeListener listener) {
        NetworkStateMonitor.listener = listener;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Every call registers the same receiver instance with the given context.
        context.registerReceiver(receiver, filter);
    }

    /**
     * The listener and the receiver are removed only if it is the current one; a replaced
     * listener's call does nothing.
     */
    public static void unregisterListener(Context context, NetworkChangeListener listener) {
        if (listener == NetworkStateMonitor.listener) {
            NetworkStateMonitor.listener = null;
            context.unregisterReceiver(receiver);
        }
    }

    public static String getNetworkType(Context context) {
        if (cachedNetworkType != null) {
            return cachedNetworkType;
        }

        // Returned without caching when there is no connectivity service or no active network, so
        // the next call queries again.
        String type = "unknown";
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return type;
        }
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info == null) {
            return type;
        }

        int netType = info.getType();

        // WiMAX counts as wifi. Any other non-mobile type, such as ethernet, keeps "unknown" but,
        // unlike the mobile case below, still reaches the cache.
        if (netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_WIMAX) {
            type = "wifi";
        } else if (netType == ConnectivityManager.TYPE_MOBILE) {
            // The subtype picks the generation, e.g. NETWORK_TYPE_HSPA gives "3g" and
            // NETWORK_TYPE_EDGE gives "2g".
            int netSubtype = info.getSubtype();
            if (netSubtype == TelephonyManager.NETWORK_TYPE_1xRTT
                    || netSubtype == TelephonyManager.NETWORK_TYPE_UMTS
                    || netSubtype == TelephonyManager.NETWORK_TYPE_EHRPD
                    || netSubtype == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || netSubtype == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || netSubtype == TelephonyManager.NETWORK_TYPE_EVDO_B
                    || netSubtype == TelephonyManager.NETWORK_TYPE_HSDPA
                    || netSubtype == TelephonyManager.NETWORK_TYPE_HSPA
                    || netSubtype == TelephonyManager.NETWORK_TYPE_HSPAP
                    || netSubtype == TelephonyManager.NETWORK_TYPE_HSUPA) {
                type = "3g";
            } else if (netSubtype == TelephonyManager.NETWORK_TYPE_GPRS
                    || netSubtype == TelephonyManager.NETWORK_TYPE_CDMA
                    || netSubtype == TelephonyManager.NETWORK_TYPE_EDGE
                    || netSubtype == TelephonyManager.NETWORK_TYPE_IDEN) {
                type = "2g";
            } else if (netSubtype == TelephonyManager.NETWORK_TYPE_LTE) {
                type = "4g";
            } else {
                // 未知的移动网络类型不缓存
                return "unknown";
            }
        }

        // The volatile write makes the value visible to readers on other threads until the next
        // broadcast sets it back to null.
        cachedNetworkType = type;
        return cachedNetworkType;
    }

    interface NetworkChangeListener {
        void onNetworkChanged();
    }
}
