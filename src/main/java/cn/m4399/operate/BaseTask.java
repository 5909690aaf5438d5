/*
 * start runs the subclass's task on a new thread up to three times, one second apart, stopping
 * early on code 0. Afterwards queryPayResult builds the listener's result on the main thread.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs its query off the main thread, a few times a second apart until one reports code 0, then
 * tells the listener on the main thread what {@link #queryPayResult()} says.
 */
public abstract class BaseTask {
    private static final int MAX_ATTEMPTS = 3;
    private static final long INTERVAL = 1000;

    protected String api;
    /**
     * Not reset between runs, so it counts across every start on the same object.
     */
    protected final AtomicInteger attempts = new AtomicInteger();
    private final AlListener<Void> listener;

    protected BaseTask(AlListener<Void> listener) {
        this.listener = listener;
    }

    protected abstract AlResult<Void> queryPayResult();

    protected abstract Callable<AlResult<Void>> createTask();

    public void start() {
        final Callable<AlResult<Void>> task = createTask();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Example: codes 1, 1, 1 make three calls with two 1 s sleeps; the fourth
                // increment gives 4 and ends the loop. An exception is logged and the loop goes
                // on.
                while (attempts.incrementAndGet() <= MAX_ATTEMPTS) {
                    try {
                        if (task.call().code() == 0) {
                            break;
                        }
                        // No sleep after the last attempt, so the listener is reached without
                        // extra delay.
                        if (attempts.get() < MAX_ATTEMPTS) {
                            Thread.sleep(INTERVAL);
                        }
                    } catch (Exception e) {
                        PaySession.logger.e("{0} failed: {1}", api, e);
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(queryPayResult());
                    }
                });
            }
        }).start();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{api=" + api + ", attempts=" + attempts + '}';
    }
}
