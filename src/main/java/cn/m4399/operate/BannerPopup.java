/*
 * Builds a banner with chained setters; show() then places it in a PopupWindow on the current game
 * activity's decor view after the delay and dismisses it after the duration. Both timers are
 * posted on the decor view, so they run on the main thread.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;

/**
 * A banner over the game's activity: it shows after the delay and goes after the given time.
 */
public class BannerPopup {
    private View view;
    private int gravity;
    private int animation;
    /**
     * Width wraps the content unless set; the height always wraps the content.
     */
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private long delay;

    public static BannerPopup create() {
        return new BannerPopup();
    }

    public BannerPopup view(View view) {
        this.view = view;
        return this;
    }

    public BannerPopup gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public BannerPopup animation(int animation) {
        this.animation = animation;
        return this;
    }

    public BannerPopup width(int width) {
        this.width = width;
        return this;
    }

    public BannerPopup delay(long delay) {
        this.delay = delay;
        return this;
    }

    public void show(final long duration) {
        final Activity activity = SdkProvider.getInstance().getActivity();
        // Without a valid activity show returns at once and nothing is scheduled.
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }
        final PopupWindow window = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setAnimationStyle(animation);
        final View anchor = activity.getWindow().getDecorView();
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again after the delay, as the activity may have finished meanwhile. The
                // duration counts from showing, so delay 500 and duration 3000 hide the banner
                // 3500 ms after show.
                if (AlChecker.isActivityValid(activity)) {
                    window.showAtLocation(anchor, gravity, 0, 0);
                    anchor.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            window.dismiss();
                        }
                    }, duration);
                }
            }
        }, delay);
    }
}
