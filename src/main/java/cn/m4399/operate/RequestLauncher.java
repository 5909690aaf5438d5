/*
 * Wraps a RequestAction so its result reaches the caller's listener through a relay listener. The
 * two factories only choose whether start shows a progress dialog. Each call to start performs the
 * action once. The relay closes the dialog, if one is open, before passing the result on. The
 * dialog is shown only when the activity passes AlChecker's validity check, so an interactive
 * launch on an activity that fails that check runs silently.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;

/**
 * Runs a {@link RequestAction} once started: silently, or behind a progress dialog that closes
 * when the result comes.
 */
public class RequestLauncher<T> {
    private final Activity activity;
    private final RequestAction<T> action;
    private final AlListener<T> listener;
    private final boolean interactive;

    private RequestLauncher(Activity activity, RequestAction<T> action, AlListener<T> listener, boolean interactive) {
        this.activity = activity;
        this.action = action;
        this.listener = listener;
        this.interactive = interactive;
    }

    public static <T> RequestLauncher<T> silent(Activity activity, RequestAction<T> action, AlListener<T> listener) {
        return new RequestLauncher<>(activity, action, listener, false);
    }

    public static <T> RequestLauncher<T> interactive(Activity activity, RequestAction<T> action, AlListener<T> listener) {
        return new RequestLauncher<>(activity, action, listener, true);
    }

    public void start() {
        // progress stays null for silent launches and for an activity that fails the check, and
        // the relay tests for that before dismissing.
        final Dialog progress = interactive && AlChecker.isActivityValid(activity)
                ? ProgressDialog.show(activity, Res.string("m4399_ope_loading")) : null;
        action.perform(new AlListener<T>() {
            @Override
            public void onFinished(AlResult<T> result) {
                // isShowing skips a dialog that is already closed, and the dismiss comes first so
                // the dialog is gone before the caller's listener runs.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                listener.onFinished(result);
            }
        });
    }
}
