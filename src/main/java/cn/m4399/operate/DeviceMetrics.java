/*
 * Reads the display cutout from the root window insets of an activity and the navigation bar's
 * mode and height from system settings and resources. Every method answers 0, null or false when
 * the value is unavailable, so callers need no version checks.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;

/**
 * The display cutout (notch) and navigation bar of the current activity.
 */
public final class DeviceMetrics {

    private static DisplayCutout cutout(Context context) {
        // Cutouts exist only from API 28, and only an activity has a window to ask.
        if (Build.VERSION.SDK_INT < 28 || !(context instanceof Activity)) {
            return null;
        }
        WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
        // Insets are null while the decor view is not attached.
        return insets == null ? null : insets.getDisplayCutout();
    }

    private static Rect notch() {
        DisplayCutout cutout = cutout(SdkProvider.getInstance().getActivity());
        // Only the first bounding rect is taken as the notch.
        return cutout == null || cutout.getBoundingRects().isEmpty() ? null : cutout.getBoundingRects().get(0);
    }

    public static boolean hasNotch() {
        return notch() != null;
    }

    /**
     * The notch's long side, in either rotation.
     */
    public static int notchWidth() {
        Rect r = notch();
        // A 200×80 rect gives a width of 200 here, and notchHeight gives 80, whichever way the
        // screen is turned.
        return r == null ? 0 : Math.max(r.width(), r.height());
    }

    /**
     * How deep the notch reaches into the screen.
     */
    public static int notchHeight() {
        Rect r = notch();
        return r == null ? 0 : Math.min(r.width(), r.height());
    }

    /**
     * The room the notch takes at the left edge.
     */
    public static int notchOffset(Context context) {
        DisplayCutout cutout = cutout(context);
        return cutout == null ? 0 : cutout.getSafeInsetLeft();
    }

    /**
     * 0 three buttons, 1 two buttons, 2 gestures.
     */
    public static int getNavBarMode() {
        // A missing setting reads as 0, the three-button mode.
        return Settings.Secure.getInt(AlContext.appContext().getContentResolver(), "navigation_mode", 0);
    }

    public static int getNavBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // Answers 0 when the system has no such dimension.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
