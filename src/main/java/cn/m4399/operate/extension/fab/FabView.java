/*
 * Places the floating ball in its own window and keeps two positions. posX/posY may run up to a
 * radius off screen, while the window's layoutParams stay fully inside. Touch events go to a
 * FabTouchHandler, which calls back through the FabHost methods here to move the ball, change
 * opacity and notify the FabListener. Positions are saved and restored as fractions of the screen
 * size, and a screen-size change re-snaps a docked ball. show attaches the window and snaps;
 * dismiss aborts any snap and removes the window, keeping the listener when sticky.
 */
package cn.m4399.operate.extension.fab;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.DeviceMetrics;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.NavBarHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.List;

/**
 * The floating ball view attached to the window.
 */
class FabView extends FabBallView implements FabScreenWatcher.ScreenListener, FabHost {

    private final FabTouchHandler touchHandler;
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    /**
     * Receiver of ball events; every notify method does nothing while it is null.
     */
    private FabListener listener;
    /**
     * Logical ball position, allowed up to half a ball beyond each screen side so edge effects can
     * be drawn.
     */
    private int posX, posY;
    /**
     * Window position last sent to updateViewLayout; moveBy skips the call when the clamped
     * position has not changed.
     */
    private int lastPosX, lastPosY;
    private boolean attached;
    private int screenWidth, screenHeight;

    FabView(Context context, FabBallView.FabStyle style) {
        super(context, style);
        touchHandler = new FabTouchHandler(this, style.icons.iconType);
        layoutParams = FabLayout.createParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> size = FabLayout.screenSize(context);
        // The usable width is narrowed by 4 dp while the navigation bar is shown.
        screenWidth = size.first.intValue() - (NavBarHelper.navBarShown ? Res.dip2px(4.0f) : 0);
        screenHeight = size.second;
    }

    @Override
    public void setScreenSize(int x, int y) {
        // Ignored while the view is detached without a listener, or when the size is unchanged. A
        // sticky dismissal keeps the listener, so a detached ball still tracks size changes.
        if ((!attached && listener == null) || x == screenWidth && y == screenHeight) {
            return;
        }

        ActivityManager activityManager = (ActivityManager)
                SdkProvider.getInstance().getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // The new size is accepted only when the top activity of the first running task has the
        // SDK activity's class.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
            ComponentName activity = runningTaskInfos.get(0).topActivity;
            if (activity != null
                    && activity.getClassName().equals(SdkProvider.getInstance().getActivity().getClass().getName())) {
                screenWidth = x;
                screenHeight = y;

                // A docked ball is made opaque and snapped now, and again 100 ms later on the
                // calling thread's looper.
                if (touchHandler.isDocked()) {
                    touchHandler.makeOpaque();
                    touchHandler.snapToEdge();
                    new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            touchHandler.makeOpaque();
                            touchHandler.snapToEdge();
                        }
                    }, 100);
                }
            }
        }
    }

    @Override
    public int getPosY() {
        return posY;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public void notifyTap() {
        if (listener != null) {
            listener.onTap();
        }
    }

    @Override
    public void notifyDragEnd() {
        if (listener != null) {
            listener.onDragEnd();
        }
    }

    @Override
    public void notifyLongPress() {
        if (listener != null) {
            listener.onLongPress();
        }
    }

    void show() {
        // Attaches only once and only for a valid activity, but snaps on every call.
        if (!attached && AlChecker.isActivityValid(SdkProvider.getInstance().getActivity())) {
            attached = true;
            windowManager.addView(this, layoutParams);
        }
        touchHandler.snapToEdge();
    }

    boolean isShowing() {
        return attached;
    }

    void snapToEdge() {
        touchHandler.snapToEdge();
    }

    void restorePosition() {
        // Stored values are fractions of the screen size, and -1 in both means nothing was saved.
        // With pctX 0.5 on a 1080 px wide screen the ball returns to x = 540.
        float pctX = SdkPreference.instance(getClass().getName()).getFloat("pctX", -1.0f);
        float pctY = SdkPreference.instance(getClass().getName()).getFloat("pctY", -1.0f);

        int x = (int) (screenWidth * pctX);
        int y = (int) (screenHeight * pctY);
        if (pctX == -1 && pctY == -1) {
            // Default positions are 0 left middle, 1 bottom centre, 2 right middle and 3 top
            // centre; notchWidth shifts the left one in landscape and the top one in portrait. Any
            // other value puts the ball one seventh along the left edge in portrait, or along the
            // top edge in landscape.
            int position = FabConfig.defaults.position;
            if (position == 0) {
                if (OperateCenter.getInstance().getConfig().isPortrait()) {
                    setPosition(0, (screenHeight - getBallSize()) / 2);
                } else {
                    setPosition(0, (screenHeight - getBallSize()) / 2 + DeviceMetrics.notchWidth());
                }
            } else if (position == 1) {
                setPosition((screenWidth - getBallSize()) / 2, screenHeight - getBallSize());
            } else if (position == 2) {
                setPosition(screenWidth - getBallSize(), (screenHeight - getBallSize()) / 2);
            } else if (position == 3) {
                if (OperateCenter.getInstance().getConfig().isPortrait()) {
                    setPosition((screenWidth - getBallSize()) / 2 + DeviceMetrics.notchWidth(), 0);
                } else {
                    setPosition((screenWidth - getBallSize()) / 2, 0);
                }
            } else {
                if (OperateCenter.getInstance().getConfig().isPortrait()) {
                    setPosition(0, ((screenHeight - getBallSize()) / 7) + Res.dip2px(6.0f));
                } else {
                    setPosition((screenWidth - getBallSize()) / 7, 0);
                }
            }
        } else {
            setPosition(x, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchHandler.onTouch(event);
    }

    @Override
    public void moveBy(int dx, int dy) {
        // Moves are dropped while detached, including snapper frames arriving after dismiss.
        if (!attached) {
            return;
        }

        posX += dx;
        posY += dy;
        setPosition(posX, posY);

        // Edge, rotation and fraction come from the unclamped posX/posY, so pushing past a side
        // changes how the ball is drawn while the window stays put.
        touchHandler.updateEdge(posX, posY);
        edge = touchHandler.edge;
        setProgress(touchHandler.rotation, touchHandler.fraction);

        if (lastPosX != layoutParams.x || lastPosY != layoutParams.y) {
            lastPosX = layoutParams.x;
            lastPosY = layoutParams.y;
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    void setTouchFixed(boolean fixed) {
        touchHandler.setFixed(fixed);
    }

    void dismiss(boolean sticky) {
        if (attached) {
            // The snap is aborted before detaching so no queued frame or settle acts on the
            // removed view. A non-sticky dismissal also drops the listener.
            touchHandler.abortSnap();
            attached = false;
            if (!sticky) {
                listener = null;
            }
            try {
                windowManager.removeViewImmediate(this);
            } catch (Throwable e) {
                FabController.logger.e("remove scroll view failed {0}", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    void savePosition(boolean revert) {
        // Saves the clamped window position, not posX/posY; with x = 980 on a 1080 px screen, pctX
        // is about 0.907. revert stores -1 so the next restore uses the default spot.
        float pctX = (1f * layoutParams.x) / screenWidth;
        float pctY = (1f * layoutParams.y) / screenHeight;

        SdkPreference.instance(getClass().getName()).putFloat("pctX", revert ? -1f : pctX).apply();
        SdkPreference.instance(getClass().getName()).putFloat("pctY", revert ? -1f : pctY).apply();
    }

    /**
     * Sets both positions, then clamps the window fully on screen and the logical position to at
     * most a radius off. With a 1080 px screen and a 100 px ball, x = -80 gives window x 0 and
     * posX -50, while x = 1050 gives window x 980 and posX 1030.
     */
    private void setPosition(int x, int y) {
        WindowManager.LayoutParams lp = layoutParams;
        posX = lp.x = x;
        posY = lp.y = y;

        int radius = getBallSize() / 2;
        int diameter = getBallSize();
        if (x < 0) {
            layoutParams.x = 0;
        } else if (x > screenWidth - diameter) {
            layoutParams.x = screenWidth - diameter;
        }

        if (y < 0) {
            layoutParams.y = 0;
        } else if (y > screenHeight - diameter) {
            layoutParams.y = screenHeight - diameter;
        }

        if (x < -radius) {
            posX = -radius;
        } else if (x > screenWidth - radius) {
            posX = screenWidth - radius;
        }

        if (y < -radius) {
            posY = -radius;
        } else if (y > screenHeight - radius) {
            posY = screenHeight - radius;
        }
    }

    @Override
    public void onMoved(int x, int y) {
        if (listener != null) {
            listener.onMoved(x, y);
        }
    }

    @Override
    public int getPosX() {
        return posX;
    }

    @Override
    public void notifyDragStart() {
        if (listener != null) {
            listener.onDragStart();
        }
    }

    @Override
    public void notifyEdgeChanged(Context context, boolean dragging) {
        if (listener != null) {
            listener.onEdgeChanged(context, dragging);
        }
    }

    @Override
    public void setOpacity(int opacity) {
        setBallAlpha(opacity);
    }

    @Override
    public void setDraggable(boolean enable) {
        // Drag state maps onto the ball's touch-pressed state, which FabSnapper and
        // FabTouchHandler toggle around each snap and press.
        setTouchPressed(enable);
    }

    void setListener(FabListener listener) {
        this.listener = listener;
    }

    public interface FabListener {
        void onTap();

        void onMoved(int posX, int posY);

        void onEdgeChanged(Context context, boolean dragging);

        void onDragStart();

        void onLongPress();

        void onDragEnd();
    }

}
