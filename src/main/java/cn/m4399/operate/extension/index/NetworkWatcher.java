/*
 * Keeps one connectivity receiver per activity in a static map and forwards each broadcast as the
 * current network type. register first replaces any earlier receiver for the same activity.
 * unregister must be called with that same activity to remove the receiver from the application,
 * and the map holds the activity until then.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import cn.m4399.operate.support.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells a page of an activity the network type whenever connectivity changes.
 */
public class NetworkWatcher {
    private static final Map<Activity, BroadcastReceiver> receivers = new HashMap<>();

    public static void register(Activity activity, final Callback callback) {
        unregister(activity);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The type is read from the device when the broadcast arrives, not from the
                // intent.
                callback.onNetworkChanged(Device.networkType());
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From API 33 the overload with flags is used, and the receiver is registered as not
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getApplication().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.getApplication().registerReceiver(receiver, filter);
        }
        receivers.put(activity, receiver);
    }

    public static void unregister(Activity activity) {
        BroadcastReceiver receiver = receivers.remove(activity);
        if (receiver != null) {
            activity.getApplication().unregisterReceiver(receiver);
        }
    }

    public interface Callback {
        void onNetworkChanged(String state);
    }
}
