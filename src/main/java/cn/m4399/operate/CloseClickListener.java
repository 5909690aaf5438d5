/*
 * Handles the close control of an InsufficientSpaceDialog: it dismisses the dialog, then
 * unregisters the lifecycle watcher so the watcher no longer reacts to that activity resuming.
 */
package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.component.ActivityLifecycle;

class CloseClickListener implements View.OnClickListener {
    final InsufficientSpaceDialog dialog;
    final ActivityLifecycle watcher;

    CloseClickListener(InsufficientSpaceDialog dialog, ActivityLifecycle watcher) {
        this.dialog = dialog;
        this.watcher = watcher;
    }

    public void onClick(View v) {
        this.dialog.dismiss();
        this.dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(this.watcher);
    }
}
