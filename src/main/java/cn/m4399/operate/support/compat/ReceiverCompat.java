/*
 * Registers and unregisters broadcast receivers on the application context, so a registration is
 * not tied to one activity's lifetime.
 */
package cn.m4399.operate.support.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import cn.m4399.operate.support.AlContext;

/**
 * Receivers on the application context; system broadcasts need the exported flag from API 33.
 */
public final class ReceiverCompat {

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the three-argument overload with RECEIVER_EXPORTED is used, so broadcasts
        // from the system and other apps can reach the receiver; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AlContext.appContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            AlContext.appContext().registerReceiver(receiver, filter);
        }
    }

    public static void unRegisterReceiver(BroadcastReceiver receiver) {
        AlContext.appContext().unregisterReceiver(receiver);
    }
}
