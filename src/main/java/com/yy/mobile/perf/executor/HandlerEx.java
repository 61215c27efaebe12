package com.yy.mobile.perf.executor;

import android.os.Handler;
import android.os.Looper;

/**
 * <p>
 *     Extended android.os.Handler.
 *     Advantage:
 *      - set name,
 *
 * </p>
 *
 */
public class HandlerEx extends Handler {

    /**
     * Read only by getName and toString. Handler itself never uses it.
     */
    private String mName;

    /**
     * see related method of android.os.Handler for use.
     * The handler is given the passed name.
     */
    public HandlerEx(String name) {
        // Binds to the calling thread's Looper, as android.os.Handler does.
        super();
        // On a thread without a Looper, super() throws.
        setName(name);
    }

    public HandlerEx(String name, Handler.Callback callback) {
        // Also binds to the calling thread's Looper.
        super(callback);
        setName(name);
    }

    public HandlerEx(String name, Looper looper, Handler.Callback callback) {
        // Messages run on the given looper's thread, whichever thread constructs the handler.
        super(looper, callback);
        setName(name);

    }

    public HandlerEx(String name, Looper looper) {
        super(looper);
        setName(name);
    }

    public void setName(String n) {
        mName = n;
    }

    public String getName(){
        return mName;
    }

    /**
     *ToString includes handlerName
     */
    @Override
    public String toString() {
        // Includes the name so handlers can be told apart in logs and traces.
        return "HandlerEx (" + mName + ") {}";
    }
}
