/*
 * Opens the user-center page only when the configured switch is on. When the switch is off, the
 * callback gets OK without any UI. When it is on and the activity is not valid, the failure is
 * logged and BAD is reported.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JUL;

public class ActivityGate {
    public static boolean isFeatureOn() {
        return SdkProvider.getInstance().getConfig().userCenter.enabled;
    }

    /**
     * 开关打开时打开用户中心页面，否则直接回调成功
     *
     * @param activity the activity used to open the page
     * @param callback receives the result
     */
    public static void launchIfValid(Activity activity, AlListener<Void> callback) {
        // A disabled feature is reported as OK, not BAD.
        if (!isFeatureOn()) {
            callback.onFinished(AlResult.OK);
            return;
        }
        if (AlChecker.isActivityValid(activity)) {
            UserCenterPage.open(activity, callback);
        } else {
            JUL.sLog.e("activity not valid");
            callback.onFinished(AlResult.BAD);
        }
    }
}
