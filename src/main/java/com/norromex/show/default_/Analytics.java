/*
 * Singleton event sink that writes each event name and its argument map at info level under the
 * tag "Analytics"; getInstance takes a context but does not use it.
 */
package com.norromex.show.default_;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * 统计事件：只写日志。
 */
class Analytics {

    private static Analytics instance;

    private Analytics() {
    }

    /**
     * Synchronized lazy creation so concurrent first callers share one instance.
     */
    static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    void track(String event, Map<String, String> args) {
        Log.i("Analytics", event + " " + args);
    }
}
