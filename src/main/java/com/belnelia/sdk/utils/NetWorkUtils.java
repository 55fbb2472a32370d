/*
 * Answers whether the active network is connected and whether it is Wi-Fi, either for a given
 * Context or for the one YKAPIFactory.getContext() returns. Every query goes through
 * activeNetwork, which yields null for a null context or a missing ConnectivityManager, so the
 * answers become false instead of throwing.
 */
package com.belnelia.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belnelia.sdk.openapi.YKAPIFactory;

/**
 * 网络状态，用 YKAPIFactory.init 时给的 Context 查询。
 */
public class NetWorkUtils {

    public static boolean hasInternet() {
        return hasInternet(YKAPIFactory.getContext());
    }

    public static boolean isWifi() {
        return isWifi(YKAPIFactory.getContext());
    }

    public static boolean hasInternet(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Wi-Fi also requires a connected active network, so isWifi being true implies hasInternet
        // is true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
