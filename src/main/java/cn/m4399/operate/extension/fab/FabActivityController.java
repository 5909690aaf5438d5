/*
 * Ties one activity's floating ball to its popup, close-area strip, screen-size watcher and shake
 * listener, and reacts both to the ball's callbacks and to FabCallback calls from outside. During
 * a drag, onMoved shows the strip and tests the ball against it. onEdgeChanged then hides the
 * strip, closes the ball if it was released over the strip, and blocks taps for a short time.
 * Screen-size changes are passed on to the popup, ball and strip. updateDuration measures time
 * from a tap to a later non-reset call, summing segments while resumePending is set, and reports
 * it through StatsReporter.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Device;

import org.json.JSONObject;

class FabActivityController implements FabCallback, FabScreenWatcher.Listener, FabView.FabListener {
    /**
     * Checked by onTap. It is cleared when the ball is closed in the strip and set again 500 ms
     * after every edge change.
     */
    private boolean allowShow = true;
    private boolean resumePending;
    private FabView ball;
    private CloseAreaView closeArea;
    private FabPopup overlay;
    private FabScreenWatcher screenWatcher;
    private ConfigManager.FabListener listener;
    private int activityHash;
    /**
     * Start of the current timing segment and the sum of earlier segments, both in milliseconds.
     */
    private long startTime;
    private long totalDuration;
    private boolean resumed;

    private FabShakeListener shakeListener;

    FabActivityController(ConfigManager.FabParams fabParams) {
        Activity activity = fabParams.activity;
        // For an invalid activity every view field stays null; release and the helper methods that
        // check ball for null then skip their view work.
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        // Controllers
        screenWatcher = new FabScreenWatcher(activity);

        ball = FabBallView.newBuilder(activity)
                .setIconType(fabParams.iconType)
                .setShadowColor(fabParams.shadowColor)
                .build();

        activityHash = activity.hashCode();

        closeArea = new CloseAreaView(activity);
        overlay = new FabPopup(activity);
    }

    @Override
    public void updateDuration(boolean isReset, boolean isMove) {
        // A reset only restarts the clock. Otherwise, once resumed, a move with a pending mark
        // adds the elapsed segment and keeps timing, and any other call reports the total and ends
        // the timing. Example: totalDuration 2000, startTime 1000, endTime 4000 reports 5000.
        if (isReset) {
            startTime = System.currentTimeMillis();
        } else if (resumed) {
            long endTime = System.currentTimeMillis();
            if (isMove && resumePending) {
                totalDuration += endTime - startTime;
                startTime = System.currentTimeMillis();
                resumePending = false;
            } else {
                JSONObject object = new JSONObject();
                try {
                    long duration = totalDuration + endTime - startTime;
                    object.put("duration", String.valueOf(duration));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StatsReporter.report(73, object.toString());

                // Event 72 is sent only when no earlier segment was summed and none is pending.
                if (!resumePending && totalDuration <= 0) {
                    StatsReporter.report(72);
                }
                totalDuration = 0;
                resumed = false;
            }
        }
    }


    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        release();
    }

    @Override
    public void release() {
        // Closes any open timing before the views are torn down.
        updateDuration(false, false);
        if (ball != null) {
            ball.dismiss(false);
            // The position is saved only if the ball still reports showing after dismiss(false).
            if (ball.isShowing()) {
                ball.savePosition(false);
            }
            ball.notifyDragEnd();
            closeArea.removeView();
            overlay.dismiss();
            screenWatcher.detach();
        }

        if (shakeListener != null) {
            shakeListener.hide();
        }
        StatsReporter.report(130);
    }

    @Override
    public void setListener(ConfigManager.FabListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        // Repeat calls while the ball is showing do nothing. Attaching the watcher with this
        // instance routes screen-size changes to onScreenSizeChanged.
        if (ball.isShowing()) {
            return;
        }

        ball.restorePosition();
        screenWatcher.attach(this);
        ball.setListener(this);
        ball.show();
    }

    @Override
    public void setBadgeVisible(boolean visible) {
        if (!isBallShowing()) {
            return;
        }
        ball.setBadgeVisible(visible);
    }

    @Override
    public boolean isBallShowing() {
        return ball.isShowing();
    }

    @Override
    public void onDragStart() {
        SdkProvider.getInstance().fab().setActive(false);
        // Saves the position the drag starts from and marks the fab provider inactive.
        ball.savePosition(false);
    }

    @Override
    public void onScreenSizeChanged(int screenWidth, int screenHeight) {
        overlay.setScreenSize(screenWidth, screenHeight);
        ball.setScreenSize(screenWidth, screenHeight);
        closeArea.updateScreenSize(screenWidth, screenHeight);
    }

    @Override
    public void onMoveStart(ConfigManager.Bubble bubble) {
        onMove(bubble, null);
    }

    @Override
    public void onDragEnd() {
        // Anchors the popup to the ball's current position and size.
        int centerX = ball.getPosX();
        int centerY = ball.getPosY();
        int ballSize = ball.getBallSize();
        overlay.placeAt(centerX, centerY, ballSize);
    }

    @Override
    public void onMove(ConfigManager.Bubble bubble, ConfigManager.BubbleColors colors) {
        if (!isBallShowing()) {
            return;
        }
        // Queues the bubble, then re-anchors the popup to the ball. onMoveStart passes null
        // colours.
        overlay.enqueue(bubble, colors);
        onDragEnd();
    }

    @Override
    public void onBallReleased() {
        overlay.reset();
    }

    @Override
    public void onTap() {
        if (listener == null || !allowShow) {
            return;
        }
        // Restarts the duration clock before handing the click on.
        updateDuration(true, false);
        listener.onFabClick();
    }

    @Override
    public void onLongPress() {
    }

    @Override
    public void onMoved(int x, int y) {
        // Each move hides the popup and re-tests the ball against the strip. The first call adds
        // the strip's window and the next one makes it visible.
        overlay.dismiss();
        closeArea.show();
        closeArea.checkHighlight(x, y);
    }

    @Override
    public void onEdgeChanged(Context context, boolean dragging) {
        // hide does not clear the highlight, so the check below still reflects the last position
        // passed to checkHighlight.
        closeArea.hide();

        // Cancel this floating-ball if it's moved into close-area.
        if (closeArea.isHighlighted() && !dragging) {
            allowShow = false;
            FabPrefs.close(context);
        }

        StatsReporter.report(1);
        // Taps during the next 500 ms are ignored, whether or not the ball was closed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                allowShow = true;
            }
        }, 500);
    }


    int getActivityHash() {
        return activityHash;
    }

    Pair<Integer, Integer> getBallCenter() {
        return new Pair<>(ball.getPosX(), ball.getPosY());
    }

    boolean isTouchEnabled() {
        return FabPrefs.isTouchEnabled();
    }

    boolean isCloseAreaShown() {
        // True only while the ball was last over the strip and the ball view is GONE.
        return closeArea != null && closeArea.isHighlighted() && ball.getVisibility() == View.GONE;
    }

    boolean isInfoShown() {
        return FabPrefs.isInfoShown();
    }

    /**
     * Check if the float-ball for assistant is visible.
     *
     * @return {@code true} - the float-ball for assistant is visible; otherwise, {@code false}.
     */
    boolean isBallVisible() {
        return isBallShowing() && ball.getVisibility() == View.VISIBLE;
    }

    void markResumed() {
        resumed = true;
    }

    public void markPending() {
        resumePending = true;
    }

    void restoreBall() {
        if (ball != null) {
            // Saves the position, hides every view, reloads the position, then shows the ball and
            // popup again.
            ball.savePosition(true);

            hideBall(false);
            ball.restorePosition();
            showViews();

        }
    }

    void setBallAnimated(boolean anim) {
        if (ball != null) {
            ball.setTouchFixed(anim);
        }
    }

    void hideBall(boolean reposition) {
        // Hides the ball, popup and strip. With reposition set, the position is also saved before
        // dismissing.
        if (ball != null) {
            ball.setVisibility(View.GONE);
            if (reposition) {
                ball.savePosition(true);
            }
            ball.dismiss(true);
        }
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }

        if (closeArea != null) {
            closeArea.hide();
        }
    }

    void showViews() {
        if (ball != null) {
            ball.setVisibility(View.VISIBLE);
            ball.show();
            // The ball is shown before snapToEdge is called.
            ball.snapToEdge();

            if (shakeListener != null) {
                shakeListener.hide();
            }
        }

        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only ACTION_DOWN is examined, using raw screen coordinates.
     */
    void onBallTouch(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            Pair<Integer, Integer> center = getBallCenter();
            int ballX = center.first == null ? 0 : center.first;
            int ballY = center.second == null ? 0 : center.second;
            // A position of (0, 0), including one from null values, is treated as unknown and the
            // touch is ignored.
            if (ballX == 0 && ballY == 0) {
                return;
            }
            int ballSize = ball.getBallSize();
            AlLog.i("assist click ballX: %s, ballY: %s, ballSize: %s", ballX, ballY, ballSize);
            int leftX = ballSize / 2;
            String model = Device.Model;

            AlLog.e("operate:-- %s", model);
            // For the listed device models, unless notch compatibility is on, the right and bottom
            // slack uses the absolute ball x, and ballY is made non-negative.
            if (!OperateCenter.getInstance().getConfig()
                    .compatNotch()) {
                if (model.equals("SM-G9730")
                        || model.equals("ANE-TL00")
                        || model.equals("V2199A")
                        || model.contains("YAL-AL")
                        || model.equals("V2196A")
                        || model.equals("24129PN74C")) {
                    leftX = Math.abs(ballX);
                    ballY = Math.abs(ballY);
                }
            }


            AlLog.i("assist click x: %s, y: %s", x, y);

            // The hit box reaches a quarter of the ball size left and a third above, with leftX
            // extra on the right. Example: ballSize 156, ball at (100, 500), leftX 78 accepts x in
            // (61, 334) and y in (448, 682).
            if (x > ballX - ballSize / 4 && x < ballX + ballSize + leftX
                    && y > ballY - ballSize / 3 && y < ballY + ballSize + (leftX / 3)) {
                SdkProvider.getInstance().fab().onAssistClick();
            }
        }
    }


    void showHint(boolean isClosed, String on, String off) {
        // The shake listener is shown only when the ball is not closed. The toast shows on unless
        // it is open and FabShakeListener is inactive.
        FabPrefs.setClosed(isClosed);
        // The shake listener is created and bound to the host only once.
        if (shakeListener == null) {
            shakeListener = new FabShakeListener();
            shakeListener.bind(SdkProvider.getInstance().getActivity());
        }
        if (isClosed) {
            shakeListener.hide();
            ActivityExt.toast(on);
        } else {
            shakeListener.show();
            ActivityExt.toast(FabShakeListener.isActive() ? on : off);
        }
    }

}
