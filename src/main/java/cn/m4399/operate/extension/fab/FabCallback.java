package cn.m4399.operate.extension.fab;

import android.app.Activity;

/**
 * What the manager asks of the ball of one activity.
 */
interface FabCallback {
    /**
     * The manager passes (true, false) when it first attaches a ball to an activity.
     */
    void updateDuration(boolean isReset, boolean isMove);

    void onActivityCreated(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityDestroyed(Activity activity);

    void release();

    void setListener(ConfigManager.FabListener listener);

    void show();

    void setBadgeVisible(boolean visible);

    boolean isBallShowing();
}
