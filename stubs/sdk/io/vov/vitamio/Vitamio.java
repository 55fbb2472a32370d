/*
 * Stand-in for the third-party video player library (io.vov.vitamio), Vitamio: the library's
 * set-up check. This stand-in has no native parts to unpack, so it is always ready.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    /** True when the player can be used; always true here. */
    public static boolean isInitialized(Context context) {
        return true;
    }
}
