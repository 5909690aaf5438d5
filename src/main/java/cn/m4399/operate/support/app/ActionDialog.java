package cn.m4399.operate.support.app;

import android.app.Activity;

/**
 * A dialog whose content asks for an action through its buttons or views.
 */
public class ActionDialog extends AbsDialog {

    /**
     * Passes the builder to AbsDialog unchanged.
     */
    public ActionDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
    }
}
