/*
 * Sizes and positions the user-center and vice windows, hosted in an activity or a dialog, from
 * the screen orientation, and wires every close control to a pair of app-wide close broadcasts.
 * Layout math comes from getWindowMetric or getLayoutMetric, which share the cached sWidth and
 * sHeight. getWindowMetric refreshes that cache only when it is empty, when the screen provider
 * reports a change, or after setScreenDirty(true). Close taps go through sendCloseBroadcasts.
 * Windows listen through registerCloseReceiver, which must be paired with unregisterCloseReceiver.
 * The notch size is measured through measureNotchHeight and then cached.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;

import java.util.List;

public class WindowLayoutHelper {
    /**
     * Action names end with the game key, read once when the class loads, so a broadcast only
     * matches receivers built with the same key.
     */
    private static final String closeUserCenterAction = "new.handler.close.user.center" + OperateCenter.getInstance().getConfig().getGameKey();
    private static final String closeViceAction = "new.handler.close.vice" + OperateCenter.getInstance().getConfig().getGameKey();
    /**
     * Cached screen size in pixels. A fresh reading replaces a value only when it differs by more
     * than 50dp, so smaller changes keep the old value.
     */
    private static int sWidth;
    private static int sHeight;
    /**
     * Set through setScreenDirty to make the next getWindowMetric call re-read the screen, and
     * cleared after that re-read.
     */
    private static boolean sShouldResizeScreenCalculation = false;
    /**
     * Shared by both dialog touch listeners to time a gesture from down to up.
     */
    private static long lastTouchTime = 0;
    /**
     * Measured cutout size in pixels. Zero means not yet measured; once it is nonzero,
     * measureNotchHeight returns it without measuring again.
     */
    private static int notchHeight = 0;

    /**
     * 根据屏幕方向调整页面容器尺寸与关闭按钮
     */
    public static void adjustActivityLayout(final Activity activity) {
        if (activity == null) {
            return;
        }
        // In landscape both left and right are 0, so they only matter for the portrait padding
        // below.
        int left = getWindowMetric(activity.getWindow(), "left");
        int right = getWindowMetric(activity.getWindow(), "right");
        boolean isLandscape = !SdkProvider.getInstance().screen().isPortrait();
        // In landscape the window is bottom-aligned and full size, the container takes the height
        // metric plus 20dp, and a click on the parent backdrop closes both windows.
        if (isLandscape) {
            final Window window = activity.getWindow();
            View parent = activity.findViewById(Res.id("m4399_ope_id_parent"));
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCloseBroadcasts(activity);
                }
            });

            WindowManager.LayoutParams attributes = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;

            View containerView = activity.findViewById(Res.id("m4399_ope_id_container"));
            ViewGroup.LayoutParams layoutParams = containerView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Example with a cached height of 1080px at 3x density: 1080*13/16 = 877, plus 60
            // gives 937px.
            layoutParams.height = getWindowMetric(window, "height");
            layoutParams.height += Res.dip2px(20);

            // 该机型需扣除导航栏高度
            String model = Device.Model;
            // Only on this one model is the navigation bar height taken off the container height.
            if (model.equals("24129PN74C")) {
                layoutParams.height -= getNavigationBarHeight();
            }
            containerView.setLayoutParams(layoutParams);
        } else {
            // In portrait the views are not resized; the container and placeholder are padded in
            // by the left and right metrics instead.
            activity.findViewById(Res.id("m4399_ope_id_container")).setPadding(left, 0, right, 0);
            activity.findViewById(Res.id("m4399_ope_id_placeholder_container")).setPadding(left, 0, right, 0);
        }

        View closeView = activity.findViewById(Res.id("m4399_ope_id_iv_close"));
        View placeholderCloseView = activity.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(activity);
            }
        });
        placeholderCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(activity);
            }
        });
        // One params object, taken from the placeholder button, is given to both close buttons so
        // they match: 64x20dp in landscape, 16x48dp in portrait.
        ViewGroup.LayoutParams layoutParams = placeholderCloseView.getLayoutParams();
        layoutParams.width = Res.dip2px(isLandscape ? 64.0f : 16.0f);
        layoutParams.height = Res.dip2px(isLandscape ? 20.0f : 48.0f);
        closeView.setLayoutParams(layoutParams);
        placeholderCloseView.setLayoutParams(layoutParams);
    }

    /**
     * 获取虚拟按键（底部导航栏）高度
     */
    private static int getNavigationBarHeight() {
        // Falls back to config_navBarOverrideHeight only when navigation_bar_height is missing or
        // zero and the framework reports that a navigation bar is shown; otherwise the result is
        // 0.
        Context context = AlContext.appContext();
        int identifier = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int height = identifier > 0 ? context.getResources().getDimensionPixelSize(identifier) : 0;

        if (height == 0) {
            identifier = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
            if (identifier > 0 && context.getResources().getBoolean(identifier)) {
                height = getNavBarOverrideHeight(context);
            }
        }
        return height;
    }

    public static int getDisplayRotation() {
        // Returns a Surface.ROTATION_* constant for the default display, not degrees.
        WindowManager windowManager = (WindowManager) AlContext.appContext().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    public static void setPlaceholderVisibility(Dialog dialog, int visibility) {
        View parent = dialog.findViewById(Res.id("m4399_ope_id_placeholder_parent"));
        // A layout without the placeholder parent is tolerated, and the call then does nothing.
        if (parent != null) {
            parent.setVisibility(visibility);
        }
    }

    public static void sendViceCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(closeViceAction));
    }

    /**
     * 根据屏幕方向调整弹框容器尺寸，点击空白处关闭
     */
    public static void adjustDialogButtons(final Dialog dialog) {
        View containerView = dialog.findViewById(Res.id("m4399_ope_id_container"));
        View closeView = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
        View placeholderContainerView = dialog.findViewById(Res.id("m4399_ope_id_placeholder_container"));
        View placeholderCloseView = dialog.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));
        boolean isLandscape = !SdkProvider.getInstance().screen().isPortrait();
        Window window = dialog.getWindow();
        // A dialog whose layout lacks either container is left untouched.
        if (containerView == null || placeholderContainerView == null) {
            return;
        }
        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) containerView.getLayoutParams();
        if (containerLayoutParams == null) {
            return;
        }
        // In portrait the width is the left metric plus 16dp; in landscape the view is full width
        // and its height is the height metric plus 20dp.
        containerLayoutParams.width = isLandscape ? ViewGroup.LayoutParams.MATCH_PARENT : getWindowMetric(window, "left") + Res.dip2px(16.0f);
        containerLayoutParams.height = isLandscape ? (getWindowMetric(window, "height") + Res.dip2px(20.0f)) : ViewGroup.LayoutParams.MATCH_PARENT;
        containerView.setLayoutParams(containerLayoutParams);

        RelativeLayout.LayoutParams placeholderContainerLayoutParams = (RelativeLayout.LayoutParams) placeholderContainerView.getLayoutParams();
        if (placeholderContainerLayoutParams == null) {
            return;
        }
        placeholderContainerLayoutParams.width = isLandscape ? ViewGroup.LayoutParams.MATCH_PARENT : getWindowMetric(window, "left") + Res.dip2px(16.0f);
        placeholderContainerLayoutParams.height = isLandscape ? (getWindowMetric(window, "height") + Res.dip2px(20.0f)) : ViewGroup.LayoutParams.MATCH_PARENT;
        placeholderContainerView.setLayoutParams(placeholderContainerLayoutParams);

        // A touch counts as a backdrop tap when ACTION_UP comes under 200ms after ACTION_DOWN. The
        // timestamp is shared with the placeholder listener. Returning false lets the view's own
        // touch handling go on.
        dialog.findViewById(Res.id("m4399_ope_id_parent")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    lastTouchTime = System.currentTimeMillis();
                } else if (action == MotionEvent.ACTION_UP && System.currentTimeMillis() - lastTouchTime < 200L) {
                    sendCloseBroadcasts(dialog.getOwnerActivity());
                }
                return false;
            }
        });

        dialog.findViewById(Res.id("m4399_ope_id_placeholder_parent")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    lastTouchTime = System.currentTimeMillis();
                } else if (action == MotionEvent.ACTION_UP && System.currentTimeMillis() - lastTouchTime < 200L) {
                    sendCloseBroadcasts(dialog.getOwnerActivity());
                }
                return false;
            }
        });
        // Same shared close-button sizing as in adjustActivityLayout.
        ViewGroup.LayoutParams layoutParams = placeholderCloseView.getLayoutParams();
        layoutParams.width = Res.dip2px(isLandscape ? 64.0f : 16.0f);
        layoutParams.height = Res.dip2px(isLandscape ? 20.0f : 48.0f);
        closeView.setLayoutParams(layoutParams);
        placeholderCloseView.setLayoutParams(layoutParams);
    }

    private static void sendUserCenterCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(closeUserCenterAction));
    }

    public static void setTransparentSystemBars(Window window) {
        if (window == null) {
            return;
        }
        boolean isLandscape = !SdkProvider.getInstance().screen().isPortrait();
        // Only portrait windows get a see-through navigation bar. From Lollipop the window draws
        // the bar background itself in a transparent color; on KitKat the translucent flag is used
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isLandscape) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isLandscape) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // From Q the contrast scrim behind both bars is turned off in every orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    private static boolean hasDisplayCutoutApi() {
        // DisplayCutout and its inset data exist from Android P.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * 根据屏幕方向设置弹框窗口位置、尺寸及关闭按钮
     */
    public static void applyDialogLayout(final Dialog dialog, boolean isButtonVisible) {
        final Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Cloud mode always takes the landscape layout (bottom-docked, full width), whatever the
        // orientation.
        boolean isLandscape = OperateCenter.getInstance().getConfig().isForCloud() || !SdkProvider.getInstance().screen().isPortrait();
        attributes.gravity = isLandscape ? Gravity.BOTTOM : Gravity.LEFT;
        final View closeView = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
        final View placeholderCloseView = dialog.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));
        if (closeView == null || placeholderCloseView == null) {
            return;
        }
        closeView.scrollTo(Res.dip2px(0.5f), 0);
        placeholderCloseView.scrollTo(Res.dip2px(0.5f), 0);
        // Uses getLayoutMetric, which re-reads the screen on every call. Portrait example with
        // sWidth 2400 at 3x density: left 825 and right 600-48 = 552 give 2400-825-552 = 1023px,
        // plus 0.5dp from Android O on.
        attributes.width = isLandscape ? ViewGroup.LayoutParams.MATCH_PARENT : getLayoutMetric(false, "viceWidth") + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Res.dip2px(0.5f) : 0);
        attributes.height = isLandscape ? (getLayoutMetric(true, "height") + Res.dip2px(20.0f) - (Device.Model.equals("24129PN74C") ? getNavigationBarHeight() : 0)) : ViewGroup.LayoutParams.MATCH_PARENT;
        // A failing setAttributes is ignored, and the button setup below still runs.
        try {
            window.setAttributes(attributes);
        } catch (Exception ignore) {}

        ViewGroup.LayoutParams layoutParams = placeholderCloseView.getLayoutParams();
        layoutParams.width = Res.dip2px(isLandscape ? 64.0f : 16.0f);
        layoutParams.height = Res.dip2px(isLandscape ? 20.0f : 48.0f);
        closeView.setLayoutParams(layoutParams);
        placeholderCloseView.setLayoutParams(layoutParams);

        // Alpha 0 hides the buttons without removing them, so they still take space and still get
        // clicks.
        closeView.setAlpha(isButtonVisible ? 1.0f : 0.0f);
        placeholderCloseView.setAlpha(isButtonVisible ? 1.0f : 0.0f);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        // A click on the container itself also closes both windows.
        dialog.findViewById(Res.id("m4399_ope_id_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        placeholderCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
    }

    /**
     * Works like applyDialogLayout, but sizes come from getWindowMetric and a portrait dialog can
     * be shifted by the notch size. enableAdjustNotch must be exactly 1 for the notch to count.
     * addMarginForSonyX places the window by an x offset instead of scrolling the close buttons.
     */
    public static void adjustDialogWithScreenInfo(final Dialog dialog, final boolean addMarginForSonyX, boolean isButtonVisible, final int enableAdjustNotch) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        final boolean isHorizontalScreen = !SdkProvider.getInstance().screen().isPortrait();
        // 设置位置
        attributes.gravity = isHorizontalScreen ? Gravity.BOTTOM : Gravity.LEFT;
        final View closeView = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
        final View placeholderCloseView = dialog.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));
        // The attributes are changed inside the notch callback, which may run now and again after
        // the decor view posts.

        measureNotchHeight(window, new AlListener<Integer>() {
            @Override
            public void onFinished(AlResult<Integer> result) {
                // The first callback run gets the cached size, which is 0 if the notch is not yet
                // measured, and a later run may bring the measured size.
                int rectNotch = enableAdjustNotch == 1 && !isHorizontalScreen ? result.data() : 0;
                if (addMarginForSonyX) {
                    // Touches outside the dialog go to the windows behind it, and the dialog is
                    // told about outside touches.
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
                    // Example with portrait sWidth 2400 and a notch of 90: x = 825 + 90 = 915. It
                    // is 0.5dp less for HUAWEI or HONOR brands or the listed model from Android O
                    // on.
                    attributes.x = getWindowMetric(window, "left") + rectNotch;
                    attributes.x -= (!Build.BRAND.equals("HUAWEI") && !Build.BRAND.equals("HONOR") && !Device.Model.equals("24129PN74C")) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 0 : Res.dip2px(0.5f);
                } else if (closeView != null && placeholderCloseView != null) {
                    closeView.scrollTo(Res.dip2px(0.5f), 0);
                    placeholderCloseView.scrollTo(Res.dip2px(0.5f), 0);
                } else {
                    return;
                }
                // Sizes come from the cache, which refreshes only after setScreenDirty or a
                // reported screen change.
                attributes.width = isHorizontalScreen ? ViewGroup.LayoutParams.MATCH_PARENT : getWindowMetric(window, "viceWidth") + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Res.dip2px(0.5f) : 0);
                attributes.height = isHorizontalScreen ? (getWindowMetric(window, "height") + Res.dip2px(20.0f) - (Device.Model.equals("24129PN74C") ? getNavigationBarHeight() : 0)) : ViewGroup.LayoutParams.MATCH_PARENT;
                // A second callback run reapplies the same attributes object with the updated
                // offset.
                try {
                    window.setAttributes(attributes);
                } catch (Exception ignore) {}
            }
        });
        // The button setup below runs right after the first callback run, even while a notch
        // measurement is still pending.
        if (closeView == null || placeholderCloseView == null) {
            return;
        }
        // Same shared close-button sizing as in adjustActivityLayout.
        ViewGroup.LayoutParams layoutParams = placeholderCloseView.getLayoutParams();
        layoutParams.width = Res.dip2px(isHorizontalScreen ? 64.0f : 16.0f);
        layoutParams.height = Res.dip2px(isHorizontalScreen ? 20.0f : 48.0f);
        closeView.setLayoutParams(layoutParams);
        placeholderCloseView.setLayoutParams(layoutParams);

        closeView.setAlpha(isButtonVisible ? 1.0f : 0.0f);
        placeholderCloseView.setAlpha(isButtonVisible ? 1.0f : 0.0f);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        dialog.findViewById(Res.id("m4399_ope_id_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        placeholderCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
    }

    /**
     * Above 99 the placeholder is swapped for the real close button. For example, 99 keeps the
     * placeholder visible and the button INVISIBLE (still taking space); 100 makes the placeholder
     * GONE and shows the button.
     */
    public static void setCloseButtonVisibility(final Dialog dialog, int showProgress) {
        View placeholderCloseContainer = dialog.findViewById(Res.id("m4399_ope_id_placeholder_container"));
        if (placeholderCloseContainer != null) {
            placeholderCloseContainer.setVisibility(showProgress > 99 ? View.GONE : View.VISIBLE);
        }
        View closeButton = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
        if (closeButton != null) {
            closeButton.setVisibility(showProgress > 99 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Re-reads the screen on every call and takes the orientation as a parameter. It returns one
     * metric by name, and an unknown name gives 0.
     */
    public static int getLayoutMetric(boolean isHorizontalScreen, String widthType) {
        int originWidth = Res.screenWidth();
        if (Math.abs(originWidth - sWidth) > Res.dip2px(50.0f)) {
            sWidth = originWidth;
        }
        int originHeight = Res.screenHeight();
        // In landscape a height smaller than the width is replaced by the width. In portrait a
        // height larger than the width is written into sWidth.
        if (isHorizontalScreen && originHeight < Res.screenWidth()) {
            originHeight = Res.screenWidth();
        } else if (!isHorizontalScreen && originHeight > Res.screenWidth()) {
            sWidth = originHeight;
        }
        if (Math.abs(originHeight - sHeight) > Res.dip2px(50.0f)) {
            sHeight = originHeight;
        }
        // In cloud mode a landscape cache that is wider than tall is swapped by XOR without a
        // temporary, so 2400x1080 becomes 1080x2400.
        if (OperateCenter.getInstance().getConfig().isForCloud() && isHorizontalScreen && sWidth > sHeight) {
            sWidth ^= sHeight;
            sHeight = sWidth ^ sHeight;
            sWidth ^= sHeight;
        }
        // Portrait example with sWidth 2400 at 3x density: left = 2400*11/32 = 825, right = 600-48
        // = 552. In landscape both are 0, so viceWidth equals sWidth.
        int left = isHorizontalScreen ? 0 : (sWidth * 11 / 32);
        int right = isHorizontalScreen ? 0 : (sWidth / 4) - Res.dip2px(16.0f);
        switch (widthType) {
            case "left":
                return left;
            case "right":
                return right;
            case "mainRight":
                return isHorizontalScreen ? 0 : sWidth - left - Res.dip2px(16.0f);
            case "width":
                return sWidth - right;
            case "viceWidth":
                return sWidth - left - right;
            // Example with sHeight 1080: height = 1080*13/16 = 877, and heightPadding = 202-60 =
            // 142 at 3x density.
            case "height":
                return sHeight * 13 / 16;
            case "heightPadding":
                return (sHeight * 3 / 16) - Res.dip2px(20.0f);
            default:
                return 0;
        }
    }

    /**
     * Same metric names and formulas as getLayoutMetric. Orientation comes from the screen
     * provider, and the cache is refreshed only when it is empty, when hasScreenChanged(true)
     * reports a change, or when it is marked dirty.
     */
    public static int getWindowMetric(Window window, String widthType) {
        boolean isHorizontalScreen = !SdkProvider.getInstance().screen().isPortrait();
        if (sWidth == 0 || SdkProvider.getInstance().screen().hasScreenChanged(true) || sShouldResizeScreenCalculation) {
            int originWidth = Res.screenWidth();
            if (Math.abs(originWidth - sWidth) > Res.dip2px(50.0f)) {
                sWidth = originWidth;
            }
            int originHeight = Res.screenHeight();
            if (isHorizontalScreen && originHeight < Res.screenWidth()) {
                originHeight = Res.screenWidth();
            } else if (!isHorizontalScreen && originHeight > Res.screenWidth()) {
                sWidth = originHeight;
            }
            if (Math.abs(originHeight - sHeight) > Res.dip2px(50.0f)) {
                sHeight = originHeight;
            }
            // Clearing the flag here means one setScreenDirty(true) forces exactly one refresh.
            sShouldResizeScreenCalculation = false;
        }
        // The cloud swap is checked on every call, even without a refresh. After one swap sWidth
        // is no longer larger, so the values do not swap back.
        if (OperateCenter.getInstance().getConfig().isForCloud() && isHorizontalScreen && sWidth > sHeight) {
            sWidth ^= sHeight;
            sHeight = sWidth ^ sHeight;
            sWidth ^= sHeight;
        }
        int left = isHorizontalScreen ? 0 : (sWidth * 11 / 32);
        int right = isHorizontalScreen ? 0 : (sWidth / 4) - Res.dip2px(16.0f);
        switch (widthType) {
            case "height":
                return sHeight * 13 / 16;
            case "heightPadding":
                return (sHeight * 3 / 16) - Res.dip2px(20.0f);
            case "mainRight":
                return isHorizontalScreen ? 0 : sWidth - left - Res.dip2px(16.0f);
            case "left":
                return left;
            case "right":
                return right;
            case "width":
                return sWidth - right;
            case "viceWidth":
                return sWidth - left - right;
            default:
                return 0;
        }
    }

    /**
     * Pass true after the screen may have changed so that the next getWindowMetric call re-reads
     * it.
     */
    public static void setScreenDirty(boolean dirty) {
        sShouldResizeScreenCalculation = dirty;
    }

    /**
     * Sends both actions, so the user-center and vice windows registered through
     * registerCloseReceiver close together.
     */
    public static void sendCloseBroadcasts(Activity activity) {
        sendUserCenterCloseBroadcast(activity);
        sendViceCloseBroadcast(activity);
    }

    /**
     * Registers on the Application context, so the receiver stays active after the activity is
     * gone until unregisterCloseReceiver gets the returned receiver. closeWindow picks the action
     * through createCloseFilter.
     */
    public static BroadcastReceiver registerCloseReceiver(
            final Activity activity,
            final Dialog dialog,
            String closeWindow) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // With no dialog the activity itself is finished. Errors from finishing or
                    // cancelling are only printed.
                    if (dialog == null) {
                        activity.finish();
                    } else {
                        dialog.cancel();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        // From Android 13 a receiver registered at runtime must state whether it is exported; here
        // it is marked exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getApplication().registerReceiver(receiver, createCloseFilter(closeWindow), Context.RECEIVER_EXPORTED);
        } else {
            activity.getApplication().registerReceiver(receiver, createCloseFilter(closeWindow));
        }
        return receiver;
    }

    /**
     * Unregisters through the activity's Application, as registration did. An error from
     * unregistering, such as for a receiver that is not registered, is caught and printed.
     */
    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity != null && receiver != null) {
            try {
                activity.getApplication().unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only "userCenter" and "vice" add an action. Any other value gives a filter with no actions,
     * which matches no broadcast.
     */
    public static IntentFilter createCloseFilter(String closeWindow) {
        IntentFilter filter = new IntentFilter();
        switch (closeWindow) {
            case "userCenter":
                filter.addAction(closeUserCenterAction);
                break;
            case "vice":
                filter.addAction(closeViceAction);
                break;
            default:
                break;
        }
        return filter;
    }

    /**
     * Shows the notch spacer only in portrait from Android P on. A visibility of 1 lets content
     * reach into the cutout and shows the spacer sized to the notch; any other value clears those
     * layout flags and hides the spacer.
     */
    public static void applyNotchVisibility(final Window window, int visibility) {
        if (window == null) {
            return;
        }
        final View notch = window.findViewById(Res.id("m4399_ope_id_notch"));
        if (notch == null) {
            return;
        }
        boolean isLandscape = !SdkProvider.getInstance().screen().isPortrait();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isLandscape) {
            try {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(layoutParams);
            } catch (Exception ignore) {}
            View decorView = window.getDecorView();
            if (visibility == 1) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                // Only the two layout flags are cleared; other UI flags are kept.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)));
            }
            notch.setVisibility(visibility == 1 ? View.VISIBLE : View.GONE);
            // The spacer width may be set twice: at once with the cached size, and again once the
            // cutout is measured.
            measureNotchHeight(window, new AlListener<Integer>() {
                @Override
                public void onFinished(AlResult<Integer> result) {
                    ViewGroup.LayoutParams lp = notch.getLayoutParams();
                    lp.width = result.data();
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    notch.setLayoutParams(lp);
                }
            });
        } else {
            notch.setVisibility(View.GONE);
        }
    }

    /**
     * Portrait only: hides the status and navigation bars, and sticky immersive mode hides bars
     * that are swiped in again on their own.
     */
    public static void setImmersiveMode(Window window) {
        boolean isLandscape = !SdkProvider.getInstance().screen().isPortrait();
        if (!isLandscape && window != null) {
            View decorView = window.getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Calls back at once with the cached value when cutouts are not supported, the window is null,
     * or a size is known. Otherwise it also calls back at once with 0 and posts a measurement to
     * the decor view. The second callback only comes if insets and a cutout with at least one rect
     * exist.
     */
    public static void measureNotchHeight(Window window, final AlListener<Integer> callback) {
        if (!hasDisplayCutoutApi() || window == null || notchHeight != 0) {
            callback.onFinished(new AlResult<>(AlResult.OK, notchHeight));
            return;
        }
        final View decorView = window.getDecorView();
        decorView.post(new Runnable() {
            @Override
            public void run() {
                WindowInsets windowInsets = decorView.getRootWindowInsets();
                if (windowInsets == null) {
                    return;
                }
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout == null) {
                    return;
                }
                List<Rect> rects = displayCutout.getBoundingRects();
                if (rects != null && rects.size() > 0) {
                    // Only the first bounding rect counts: its height in landscape, its width in
                    // portrait.
                    if (!SdkProvider.getInstance().screen().isPortrait()) {
                        notchHeight = rects.get(0).bottom - rects.get(0).top;
                    } else {
                        notchHeight = rects.get(0).right - rects.get(0).left;
                    }
                    callback.onFinished(new AlResult<>(AlResult.OK, notchHeight));
                }
            }
        });
        callback.onFinished(new AlResult<>(AlResult.OK, notchHeight));
    }

    /**
     * Returns 0 when the resource is missing or reading it fails.
     */
    private static int getNavBarOverrideHeight(Context context) {
        try {
            int id = context.getResources().getIdentifier("config_navBarOverrideHeight", "dimen", "android");
            if (id > 0) {
                return context.getResources().getDimensionPixelSize(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
