/*
 * Helpers that show toasts and start activities through the application context, so callers need
 * no activity or main thread of their own.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ActivityExt {

    public static void toast(int resId) {
        toast(Res.getString(resId));
    }

    /**
     * Shows a short toast; callable from any thread.
     */
    public static void toast(final String msg) {
        // Posting to the main looper builds the toast on the UI thread, whichever thread called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AlContext.appContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts the intent from the application context; false when nothing handles it.
     */
    public static boolean start(Intent intent) {
        // The application context is not an activity and needs NEW_TASK to start one. The flag is
        // added to the caller's own intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AlContext.appContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            AlLog.e(e, "start %s failed", intent);
            return false;
        }
    }

    /**
     * No flags are added here. A failure is logged and reported as false instead of thrown.
     */
    public static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            AlLog.e(e, "start %s failed", intent);
            return false;
        }
    }
}
