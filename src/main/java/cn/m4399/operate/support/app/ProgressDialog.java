/*
 * Shows a non-cancelable spinner dialog with a message from a string resource. The constructor
 * fixes the layout and cancelability on a new builder. show() builds and displays the dialog in
 * one call and returns it, so the caller keeps a handle to close it.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;

import cn.m4399.operate.support.Res;

/**
 * A spinner with a message, shown while waiting for a result.
 */
public class ProgressDialog extends AbsDialog {
    private final int msgRes;

    public ProgressDialog(Activity activity, int msgRes) {
        super(activity, new Builder().layout(Res.layout("m4399_ope_support_dialog_progress"))
                .cancelable(false));
        this.msgRes = msgRes;
    }

    public static ProgressDialog show(Activity activity, int msgRes) {
        ProgressDialog dialog = new ProgressDialog(activity, msgRes);
        dialog.show();
        return dialog;
    }

    @Override
    protected void initDefaultViews() {
        super.initDefaultViews();
        setViewTextRes(Res.id("m4399_ope_id_tv_message"), msgRes);
    }
}
