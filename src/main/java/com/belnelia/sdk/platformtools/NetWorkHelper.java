/*
 * Watches connectivity broadcasts and reports changes to a subclass through onNetWorkChange,
 * giving both the previous and the new internet and Wi-Fi flags. work() registers the receiver and
 * runs check() once; each later broadcast runs check() again, and unWork() unregisters. check()
 * compares fresh readings with the cached flags, so the callback fires only when at least one flag
 * differs.
 */
package com.belnelia.sdk.platformtools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.belnelia.sdk.utils.NetWorkUtils;

/**
 * 监听网络变化：work() 注册后立即按当前状态回调一次，之后每次变化回调 onNetWorkChange；unWork() 注销。
 */
public abstract class NetWorkHelper {

    private final Context context;
    /**
     * Last-seen flags; both start false, so a first check() on a device with no network produces
     * no callback.
     */
    private boolean hasInternet = false;
    private boolean isWifi = false;
    private boolean working = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            check();
        }
    };

    public NetWorkHelper(Context context) {
        // The application context is kept so that registering and unregistering both go through
        // the same long-lived context.
        this.context = context.getApplicationContext();
    }

    public abstract void onNetWorkChange(boolean hasInternetOld, boolean isWIFIOld, boolean hasInternetNew, boolean isWIFINew);

    public synchronized void work() {
        // Guards against registering the same receiver twice; unWork() clears the flag so the
        // helper can be started again.
        if (working) return;
        working = true;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        check();
    }

    public synchronized void unWork() {
        if (!working) return;
        working = false;
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // error is only logged.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.e("NetWorkHelper", "unWork " + e);
        }
    }

    public boolean hasInternet() {
        return NetWorkUtils.hasInternet(context);
    }

    private void check() {
        boolean internetOld = hasInternet;
        boolean wifiOld = isWifi;
        hasInternet = NetWorkUtils.hasInternet(context);
        isWifi = NetWorkUtils.isWifi(context);
        // Example: going from Wi-Fi (true, true) to mobile data (true, false) calls back with
        // true, true, true, false.
        if (internetOld != hasInternet || wifiOld != isWifi) {
            onNetWorkChange(internetOld, wifiOld, hasInternet, isWifi);
        }
    }
}
