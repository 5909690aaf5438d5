/*
 * Static yes/no checks the SDK makes before acting: whether an activity can still show UI, whether
 * a package is installed, whether the network is up, and whether any activity answers an intent.
 * Package and intent checks go through the package manager of the context stored in AlContext, so
 * that context must be set first.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class AlChecker {
    private static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isGameBoxInstalled() {
        return isAppInstalled(GAME_BOX_PACKAGE);
    }

    public static boolean isWechatInstalled() {
        return isAppInstalled(WECHAT_PACKAGE);
    }

    public static boolean isNetworkValid() {
        return !Device.noAvailableNetwork();
    }

    public static boolean isAppInstalled(String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is what produces the false answer.
            AlContext.appContext().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isIntentSupported(Intent intent) {
        return !AlContext.appContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isActionSupported(String action, String pkg) {
        return isIntentSupported(new Intent(action).setPackage(pkg));
    }
}
