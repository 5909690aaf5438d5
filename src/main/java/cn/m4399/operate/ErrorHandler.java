package cn.m4399.operate;

import android.content.Context;
import android.widget.Toast;

import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;

/**
 * Tells the player once per round of post-login popups that they failed for want of a network.
 */
public class ErrorHandler {
    /**
     * Static, so all callers share one toast per round until init().
     */
    private static boolean told;

    /** Starts a new round. */
    public static void init() {
        told = false;
    }

    public static void handle(Context context) {
        // Only a missing network sets told; other failures leave it clear for a later offline one.
        if (!told && Device.noAvailableNetwork()) {
            told = true;
            Toast.makeText(context, Res.string("m4399_ope_network_error"), Toast.LENGTH_SHORT).show();
        }
    }
}
