/*
 * Reports display size changes to a listener. On each global layout of the activity's decor view
 * it compares the real display size with the last size seen, starting from the size at
 * construction. attach and detach register and unregister it on the decor view's tree observer.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the activity's layout and reports a new screen size (e.g. after a rotation) to the ball.
 */
class FabScreenWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View decor;
    private Listener listener;
    private Pair<Integer, Integer> size;

    FabScreenWatcher(Activity activity) {
        decor = activity.getWindow().getDecorView();
        size = FabLayout.screenSize(activity);
    }

    void attach(Listener l) {
        // Removing first keeps the watcher registered only once, so repeated attach calls do not
        // report each change twice.
        detach();
        listener = l;
        decor.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    void detach() {
        decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        listener = null;
    }

    @Override
    public void onGlobalLayout() {
        Pair<Integer, Integer> now = FabLayout.screenSize(decor.getContext());
        // Pair compares both parts, so a rotation from 1080x2340 to 2340x1080 counts as a change.
        // With no listener the stored size is not updated.
        if (listener != null && !now.equals(size)) {
            size = now;
            listener.onScreenSizeChanged(now.first, now.second);
        }
    }

    interface Listener {
        void onScreenSizeChanged(int screenWidth, int screenHeight);

        void onMoveStart(ConfigManager.Bubble bubble);

        void onMove(ConfigManager.Bubble bubble, ConfigManager.BubbleColors colors);

        void onBallReleased();
    }

    interface ScreenListener {
        void setScreenSize(int x, int y);
    }
}
