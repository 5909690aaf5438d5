package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.component.ActivityLifecycle;

/**
 * Close button of the low-space dialog. It dismisses the dialog and removes the lifecycle watcher.
 */
class CloseClickListener implements View.OnClickListener {
    final InsufficientSpaceDialog outer;
    final ActivityLifecycle watcher;

    CloseClickListener(InsufficientSpaceDialog outer, ActivityLifecycle watcher) {
        this.outer = outer;
        this.watcher = watcher;
    }

    public void onClick(View v) {
        this.outer.dismiss();
        this.outer.activity.getApplication().unregisterActivityLifecycleCallbacks(this.watcher);
    }
}
