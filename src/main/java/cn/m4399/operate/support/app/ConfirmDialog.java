/*
 * Shows an optional message in a fixed confirm layout, while buttons and other behaviour come from
 * the builder handed to the parent dialog. Each constructor funnels into the CharSequence one,
 * which sets the builder's layout before passing it up. initDefaultViews then writes the message
 * and hides its view when the message is null.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;

import cn.m4399.operate.support.Res;

/**
 * A message to confirm with the builder's buttons; it brings its own layout.
 */
public class ConfirmDialog extends ActionDialog {
    private final CharSequence message;

    public ConfirmDialog(Activity activity, AbsDialog.Builder builder) {
        this(activity, builder, null);
    }

    public ConfirmDialog(Activity activity, AbsDialog.Builder builder, int msgRes) {
        this(activity, builder, Res.getString(msgRes));
    }

    public ConfirmDialog(Activity activity, AbsDialog.Builder builder, CharSequence message) {
        super(activity, builder.layout(Res.layout("m4399_ope_support_dialog_confirm")));
        this.message = message;
    }

    @Override
    protected void initDefaultViews() {
        super.initDefaultViews();
        setViewText(Res.id("m4399_ope_id_tv_message"), message);
        setViewVisible(Res.id("m4399_ope_id_tv_message"), message != null);
    }
}
