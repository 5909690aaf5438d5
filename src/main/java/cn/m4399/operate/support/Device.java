/*
 * Reads the active network through ConnectivityManager and reports it either as a short type
 * string or as a yes/no connectivity answer. Both paths share activeNetwork, which returns null
 * when there is no service or no active network. The Build constants are read once, at class load.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public final class Device {
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final String Model = Build.MODEL;
    public static final String SystemVersion = Build.VERSION.RELEASE;

    private static final String WIFI = "wifi";
    private static final String MOBILE = "mobile";

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AlContext.appContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * "wifi", "mobile", "none" or "other".
     */
    @SuppressWarnings("deprecation")
    public static String networkType() {
        NetworkInfo info = activeNetwork();
        // An active network that is not yet connected counts as "none", the same as in
        // noAvailableNetwork.
        if (info == null || !info.isConnected()) return "none";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return WIFI;
        // Ethernet and any other type besides wifi and mobile fall into "other".
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? MOBILE : "other";
    }

    /**
     * Queries the network afresh on each call.
     */
    public static boolean networkTypeIsMobile() {
        return networkTypeIsMobile(networkType());
    }

    public static boolean networkTypeIsMobile(String type) {
        return MOBILE.equals(type);
    }

    public static boolean networkTypeIsWifi(String type) {
        return WIFI.equals(type);
    }

    @SuppressWarnings("deprecation")
    public static boolean noAvailableNetwork() {
        NetworkInfo info = activeNetwork();
        return info == null || !info.isConnected();
    }
}
