/*
 * Stand-in for the third-party video player library (io.vov.vitamio), utils.Log: debug logging,
 * passed to android.util.Log.
 */
package io.vov.vitamio.utils;

public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
