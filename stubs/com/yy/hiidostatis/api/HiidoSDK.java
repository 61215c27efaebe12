// Stand-in for the maker's statistics SDK, which can't be had here. It keeps only the two members
// that the perf SDK calls and writes each metric it gets as one android.util.Log line.
package com.yy.hiidostatis.api;

import android.util.Log;

public class HiidoSDK {
    public static final String TAG = "HiidoSDK";
    private static final HiidoSDK instance = new HiidoSDK();

    public static HiidoSDK aefd() {
        return instance;
    }

    public void aehk(int scode, String uri, long timecost, String respCode) {
        Log.i(TAG, "scode=" + scode + " uri=" + uri + " timecost=" + timecost + " respCode=" + respCode);
    }
}
