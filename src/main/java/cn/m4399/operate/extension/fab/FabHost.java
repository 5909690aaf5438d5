/*
 * Exposes the floating ball to the touch and snapping code. It covers position and screen-size
 * reads, relative moves, ball size, and posting or cancelling runnables on the view's queue. It
 * also covers opacity and drag-state setters, and callbacks for tap, long press, drag start and
 * end, edge changes and moves.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;

public interface FabHost {

    int getPosX();

    int getPosY();

    int getScreenWidth();

    int getScreenHeight();

    @SuppressWarnings("SameParameterValue")
    void moveBy(int x, int y);

    Context getContext();

    int getBallSize();

    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delayMillis);

    boolean removeCallbacks(Runnable runnable);

    void notifyLongPress();

    void notifyTap();

    void notifyDragEnd();

    void notifyDragStart();

    void notifyEdgeChanged(Context context, boolean dragging);

    void setOpacity(int opacity);

    void setDraggable(boolean enable);

    void onMoved(int x, int y);

}
