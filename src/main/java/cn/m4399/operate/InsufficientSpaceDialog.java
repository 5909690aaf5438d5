/*
 * Dialog shown when free space at path is too low. It keeps the checker, the watched activity and
 * the path so that ActivityWatcher can check space again when that activity resumes. initView
 * registers the watcher with the activity's application and gives it to the close button's
 * listener, which unregisters it.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class InsufficientSpaceDialog extends ActionDialog {
    final StorageChecker checker;
    final Activity activity;
    final String path;

    InsufficientSpaceDialog(StorageChecker checker, Activity owner, AbsDialog.Builder builder, Activity activity, String path) {
        super(owner, builder);
        this.checker = checker;
        this.activity = activity;
        this.path = path;
    }

    @Override
    protected void initView() {
        ActivityWatcher watcher = new ActivityWatcher(this);
        this.activity.getApplication().registerActivityLifecycleCallbacks(watcher);
        this.bindClick(Res.id("m4399_ope_id_ib_close"), new CloseClickListener(this, watcher));
    }
}
