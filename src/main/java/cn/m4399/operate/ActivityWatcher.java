/*
 * Watches lifecycle events for the activity held by an InsufficientSpaceDialog, matching it by
 * reference. When that activity resumes and the dialog's checker finds enough space at its path,
 * the dialog closes. In that case, or when the activity is destroyed, the watcher unregisters
 * itself from the application.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.component.ActivityLifecycle;

class ActivityWatcher extends ActivityLifecycle {
    final InsufficientSpaceDialog dialog;

    ActivityWatcher(InsufficientSpaceDialog dialog) {
        this.dialog = dialog;
    }

    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        if (this.dialog.activity == activity) {
            // Unregistering on destroy keeps the application from holding this watcher, and
            // through it the dialog, after the activity is gone.
            this.dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }

    }

    // close the dialog once the user returns with enough free space
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        if (this.dialog.activity == activity && this.dialog.checker.hasEnoughSpace(this.dialog.path)) {
            this.dialog.dismiss();
            this.dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }

    }
}
