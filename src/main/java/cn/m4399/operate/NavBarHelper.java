/*
 * Decides whether a navigation bar takes up screen space and how tall it is. Visibility combines a
 * nav-bar mode from DeviceMetrics, the system navigationBarBackground view and a remembered
 * hide-navigation flag, and the height comes from the system navigation_bar_height dimension.
 * getNavBarHeight also compares the real display size with the usable size and reads a
 * brand-specific settings key that can mark the bar as hidden.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Device;

/**
 * Measures and watches the height of navigation-bar.
 */
public class NavBarHelper {
    public static boolean navBarShown = false;

    /**
     * Set from the HIDE_NAVIGATION bit of the UI visibility flags. Once it is true it is no longer
     * recomputed, and hasNavBarView falls back on it when no bar view exists.
     */
    private static boolean navBarCached;

    /**
     * context is cast to Activity here and, from API 17 on, in hasExtraScreenSpace, so it must be
     * one. Returns 0 when neither shouldMeasure nor extra screen space applies, or when the
     * setting hides the bar.
     */
    public static int getNavBarHeight(boolean shouldMeasure, Context context) {
        if ((shouldMeasure || hasExtraScreenSpace(context)) && !isNavBarHiddenBySetting(context)) {
            return measureNavBarHeight((Activity) context);
        }

        return 0;
    }

    public static void updateNavBarState(Activity activity) {
        if (!navBarCached) {
            Window w = activity.getWindow();
            View decor = w.getDecorView();
            navBarCached = ((decor.getSystemUiVisibility() | w.getAttributes().systemUiVisibility)
                    & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        }
        navBarShown = measureNavBarHeight(activity) > 0;
    }

    private static boolean hasNavBarView(Activity activity) {
        if (DeviceMetrics.getNavBarMode() != 0) {
            return true;
        }
        View navBar = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            navBar = activity.findViewById(android.R.id.navigationBarBackground);
        }

        // With no bar view found, the flag remembered by updateNavBarState decides; a found view
        // counts only when it is neither GONE nor INVISIBLE.
        return navBar == null ? navBarCached
                : navBar.getVisibility() != View.GONE && navBar.getVisibility() != View.INVISIBLE;
    }

    public static boolean isNavBarShown() {
        if (!navBarCached) {
            updateNavBarState(SdkProvider.getInstance().getActivity());
        }

        return navBarShown;
    }

    private static int measureNavBarHeight(Activity activity) {
        int height = 0;
        if (hasNavBarView(activity)) {
            Resources res = activity.getResources();
            int barHeightResId =
                    res.getIdentifier("navigation_bar_height", "dimen", "android");
            // A missing dimension resource (id 0) leaves the height at 0.
            height = barHeightResId > 0 ? res.getDimensionPixelSize(barHeightResId) : height;
        }

        return height;
    }

    private static boolean isNavBarHiddenBySetting(Context context) {
        int enabled = 0;
        // Settings.Global does not exist below API 17, so the bar is never treated as hidden
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            enabled = Settings.Global.getInt(context.getContentResolver(),
                    navBarSettingKey(), 0);
        }
        return enabled != 0;
    }

    /**
     * Picks the Settings.Global key from Build.BRAND, compared case-insensitively; an empty or
     * unlisted brand gets the same key as the first listed brand.
     */
    private static String navBarSettingKey() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {

            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("HUAWEI")) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        }
        return "navigationbar_is_min";
    }

    private static boolean hasExtraScreenSpace(Context context) {
        if (Device.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();

            Activity activity = (Activity) context;
            boolean shouldBePortrait = OperateCenter.getInstance().getConfig().isPortrait()
                    || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            int navBarH = DeviceMetrics.getNavBarHeight(context);
            Point realSize = new Point();
            wm.getDefaultDisplay().getRealSize(realSize);
            // Compares y when portrait (set in config or requested by the activity) and x
            // otherwise: with a real height of 2400, a usable height of 2200 and a bar height of
            // 126, 2400 > 2326 gives true.
            return shouldBePortrait ? realSize.y > height + navBarH : realSize.x > width + navBarH;
        }

        return false;
    }
}
