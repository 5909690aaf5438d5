/*
 * Keeps at most one fullscreen dialog in a static field. show first hides any earlier one, puts
 * the given view in a new dialog, and then resumes the media. Only a cancel, as from back, reports
 * onExit; hide dismisses without calling it.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.m4399.operate.MediaLifecycle;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * Shows a page's video view over the whole screen; back ends it.
 */
public class FullscreenVideo {
    private static Dialog dialog;

    public static void show(Activity activity, MediaLifecycle media, View view, final AlListener<Void> onExit) {
        hide();
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnCancelListener(d -> {
            dialog = null;
            onExit.onFinished(AlResult.OK);
        });
        dialog.show();
        media.resume();
    }

    public static void hide() {
        if (dialog != null) {
            Dialog d = dialog;
            // The field is cleared before dismissing, so it is already null during dismissal.
            dialog = null;
            d.dismiss();
        }
    }
}
