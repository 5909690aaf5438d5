package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread after a delay in milliseconds.
 */
public class DelayedTasks {
    /**
     * One handler on the main looper, so tasks run on the UI thread whichever thread posts them.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    /**
     * Removes every pending post of this same Runnable instance.
     */
    public static void remove(Runnable task) {
        handler.removeCallbacks(task);
    }
}
