/*
 * Reports whether the device is offline, on Wi-Fi or on another connection. The value is cached in
 * a static field. getNetworkType fills it on first use, and updateNetworkState recomputes it.
 */
package com.norsalix.game.colorfy.framework.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ihs.app.framework.AppContextHolder;

/**
 * The network state, refreshed by NetworkReceiver on each connectivity change.
 */
public final class ConnectivityHelper {

    public enum NetworkType {
        NETWORK_NO,
        NETWORK_WIFI,
        NETWORK_MOBILE
    }

    private static NetworkType networkType;

    public static NetworkType getNetworkType() {
        if (networkType == null) {
            updateNetworkState();
        }
        return networkType;
    }

    public static void updateNetworkState() {
        ConnectivityManager manager = (ConnectivityManager) AppContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network both count as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            networkType = NetworkType.NETWORK_NO;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = NetworkType.NETWORK_WIFI;
        } else {
            // Any connected type other than Wi-Fi, such as Ethernet, is reported as mobile.
            networkType = NetworkType.NETWORK_MOBILE;
        }
    }
}
