package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * Opens the user centre at its main entry; the ball keeps away while it shows.
 */
public class UserCenterPage {
    static final String ENTRY = "https://m.sdkapi.example/openapiv2/uc-index.html";

    /**
     * Reports OK as soon as the dialog is asked to show; nothing waits for it to close.
     */
    public static void open(Activity activity, AlListener<Void> callback) {
        open(activity, "", false);
        callback.onFinished(AlResult.OK);
    }

    /**
     * @param tab the part of the page to open, handed to the page as its "cid".
     */
    public static void open(Activity activity, String tab, boolean fromCache) {
        new UserCenterDialog(activity, ENTRY, tab, fromCache, false) {
            @Override
            public void cancel() {
                // The ball comes back on cancel, after the dialog has closed.
                super.cancel();
                SdkProvider.getInstance().fab().show(FabController.ShowSource.USER_CENTER);
            }

            @Override
            public void show() {
                super.show();
                // The ball is hidden 100 ms after the show call, not at once.
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> SdkProvider.getInstance().fab().hide(FabController.ShowSource.USER_CENTER), 100);
            }
        }.show();
    }
}
