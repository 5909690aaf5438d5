package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.component.ActivityLifecycle;

/**
 * Lifecycle callback tied to one dialog's activity. Events from other activities are ignored.
 */
class ActivityWatcher extends ActivityLifecycle {
    final InsufficientSpaceDialog outer;

    ActivityWatcher(InsufficientSpaceDialog outer) {
        this.outer = outer;
    }

    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        // Unregisters when the activity is destroyed so the callback and dialog are not kept
        // alive.
        if (this.outer.activity == activity) {
            this.outer.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }

    }

    // close the dialog once the user returns with enough free space
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        if (this.outer.activity == activity && this.outer.outer.hasEnoughSpace(this.outer.path)) {
            this.outer.dismiss();
            this.outer.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }

    }
}
