/*
 * Animates the floating ball to the nearest screen edge with a Scroller, stepping one frame at a
 * time by reposting itself on the host view. snapToEdge picks a side from the ball's centre and
 * starts a scroll. When that scroll ends, run schedules settle after three seconds, which dims the
 * ball and slides it half a ball further past that side. stopScroll and abort cancel both the
 * frame loop and any pending settle. The listener hears when a snap scroll ends, but not when a
 * settle scroll does.
 */
package cn.m4399.operate.extension.fab;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import cn.m4399.operate.DeviceMetrics;
import cn.m4399.operate.OperateCenter;

/**
 * Implement the snapping animation.
 */
class FabSnapper implements Runnable {
    /**
     * Lower bound in milliseconds for every scroll, and the fixed length of the settle slide.
     */
    private static final int MIN_DURATION = 100;
    private static final int DOCK_DELAY = 3000;

    private final Runnable settleRunnable = new Runnable() {
        @Override
        public void run() {
            settle();
        }
    };

    private final SnapListener listener;
    private final FabHost view;
    private final Scroller scroller;
    /**
     * Side chosen by the last snapToEdge: 1 left, 2 right, 3 top, 4 bottom; settle reads it to
     * pick its direction.
     */
    private int side = 1;

    /**
     * Scroller values at the previous frame, so run moves the view by the difference only.
     */
    private int lastX, lastY;
    /**
     * True during a snap scroll and false during the settle slide; run uses it to decide whether
     * to schedule settle or re-enable dragging.
     */
    private boolean scrolling;
    private boolean running;

    FabSnapper(FabHost v, SnapListener l) {
        listener = l;
        scroller = new Scroller(v.getContext(), new AccelerateDecelerateInterpolator());
        view = v;
    }

    private void scheduleSettle() {
        stopScroll();
        view.postDelayed(settleRunnable, DOCK_DELAY);
    }

    void snapToEdge() {
        // Dragging stays disabled until the settle slide finishes.
        view.setDraggable(false);

        int bs = view.getBallSize();
        int radius = bs / 2;
        int x = view.getPosX();
        int y = view.getPosY();
        int screenWidth = view.getScreenWidth();
        int screenHeight = view.getScreenHeight();
        int centerX = x + radius;
        int centerY = y + radius;

        // The ball goes to the top when its centre lies in the upper sixth and to the bottom when
        // it lies in the lower sixth. Otherwise it goes left or right by which half holds its
        // centre. For top and bottom, dx first pulls a ball that overhangs a side fully back on
        // screen.
        if (centerY < screenHeight / 6) {
            // Go to the top area
            side = 3;
            int dx = 0;
            if (x < 0) {
                dx = -x;
            } else if (x > screenWidth - radius * 2) {
                dx = screenWidth - radius * 2 - x;
            }

            // In portrait on a notched device whose notch is wider than the ball's radius, a ball
            // centred within half a notch width of the screen middle stops notchHeight below the
            // top instead of at y = 0.
            if (!DeviceMetrics.hasNotch() || !OperateCenter.getInstance().getConfig().isPortrait()
                    || DeviceMetrics.notchWidth() <= radius
                    || !((centerX < DeviceMetrics.notchWidth() / 2 + screenWidth / 2 && centerX > screenWidth / 2)
                    || (centerX > screenWidth / 2 - DeviceMetrics.notchWidth() / 2 && centerX < screenWidth / 2))) {
                startScroll(dx, -y, durationFor(y));
            } else {
                startScroll(dx, -y + DeviceMetrics.notchHeight(), durationFor(y));
            }
        } else if (centerY > screenHeight * 5 / 6) {
            // Go to the bottom area
            side = 4;
            int dx = 0;
            if (x < 0) {
                dx = -x;
            } else if (x > screenWidth - radius * 2) {
                dx = screenWidth - radius * 2 - x;
            }
            startScroll(dx, screenHeight - radius * 2 - y, durationFor(screenHeight - y));
        } else if (centerX < screenWidth / 2) {
            // Go to the left area
            side = 1;
            // The same notch rule applies to the left side in landscape, comparing the centre's y
            // against the middle of the screen height.
            if (!DeviceMetrics.hasNotch() || OperateCenter.getInstance().getConfig().isPortrait()
                    || DeviceMetrics.notchWidth() <= radius
                    || !((centerY < DeviceMetrics.notchWidth() / 2 + screenHeight / 2 && centerY > screenHeight / 2)
                    || (centerY > screenHeight / 2 - DeviceMetrics.notchWidth() / 2 && centerY < screenHeight / 2))) {
                startScroll(-x, 0, durationFor(x));
            } else {
                startScroll(-x + DeviceMetrics.notchHeight(), 0, durationFor(x));
            }
        } else {
            // Go to the right area
            side = 2;
            startScroll(screenWidth - radius * 2 - x, 0, durationFor(screenWidth - x));
        }
    }

    /**
     * Cancels the pending settle, freezes the scroller and drops any queued frame, leaving the
     * ball where it is.
     */
    void stopScroll() {
        view.removeCallbacks(settleRunnable);
        scroller.forceFinished(true);
        view.removeCallbacks(this);
    }

    void abort() {
        stopScroll();
        view.removeCallbacks(settleRunnable);
        running = false;
    }

    @Override
    public void run() {
        // Each frame moves the view by the scroller's change since the last frame and posts itself
        // again until the scroll is done.
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();

            view.moveBy(x - lastX, y - lastY);
            view.post(this);

            lastX = x;
            lastY = y;
        } else {
            // A finished snap schedules the settle and notifies the listener; a finished settle
            // re-enables dragging. Drag end is reported after both.
            view.removeCallbacks(this);
            if (scrolling) {
                scheduleSettle();
                listener.onScrollEnd();
            }
            view.notifyDragEnd();
            if (!scrolling) {
                view.setDraggable(true);
            }
        }
    }

    /**
     * Allows 250 ms per 800 px of travel with a 100 ms floor: 1600 px gives 500 ms, and 200 px
     * gives 62 ms, which is raised to 100.
     */
    private int durationFor(int offset) {
        float ratio = (Math.abs(offset) * 1.0f / 800) * 250;
        return Math.max((int) (ratio), MIN_DURATION);
    }

    /**
     * stopScroll runs first so a settle or frame from an earlier scroll cannot interleave. The
     * scroll starts at 0,0, so lastX and lastY are reset to measure deltas from there; the first
     * posted frame runs only after this method returns.
     */
    private void startScroll(int dx, int dy, int duration) {
        if (!running) {
            running = true;
        }
        stopScroll();
        scroller.startScroll(0, 0, dx, dy, duration);
        view.post(this);
        lastX = 0;
        lastY = 0;
        scrolling = true;
    }

    /**
     * Sets opacity to 178 and slides the ball half its size off the side it snapped to. scrolling
     * is cleared after startScroll sets it, so the end of this slide neither schedules another
     * settle nor calls the listener.
     */
    private void settle() {
        view.setOpacity(178);

        int radius = view.getBallSize() / 2;
        switch (side) {
            case 1:
                // Left
                startScroll(-radius, 0, MIN_DURATION);
                break;
            case 2:
                // Right
                startScroll(radius, 0, MIN_DURATION);
                break;
            case 3:
                // Top
                startScroll(0, -radius, MIN_DURATION);
                break;
            case 4:
                // Bottom
                startScroll(0, radius, MIN_DURATION);
                break;
        }

        scrolling = false;
    }

    interface SnapListener {
        void onScrollEnd();
    }

}
