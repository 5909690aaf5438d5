/*
 * Turns touch events on the floating ball into taps, long presses, drags and snaps. onTouch feeds
 * every event to a GestureDetector for taps and long presses. It moves the host by raw-coordinate
 * deltas once the finger passes the touch slop, and on release snaps the ball to an edge through
 * its FabSnapper. updateEdge converts the ball's position into the edge, rotation and fraction
 * that the host reads after each move. When the snap that follows a release ends, onScrollEnd may
 * report a drag start.
 */
package cn.m4399.operate.extension.fab;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.SdkProvider;

/**
 * Take charge of pan and drop of the ball.
 */
class FabTouchHandler implements FabSnapper.SnapListener {
    /**
     * Scaled system touch slop in pixels, refreshed by each constructor; travel at or under it
     * never drags the ball.
     */
    private static int touchSlop;

    private final FabHost view;
    private final FabSnapper snapper;
    private final GestureDetector gestureDetector;
    private final int iconType;

    /**
     * Last edge found by updateEdge (1 left, 2 right, 3 top, 4 bottom); it keeps its value while
     * the ball is away from every edge.
     */
    int edge = 1;
    int rotation;
    float fraction;

    /**
     * Raw screen coordinates of the last ACTION_DOWN, used to measure total travel against the
     * slop.
     */
    int downX, downY;
    private int lastRawX, lastRawY;
    /**
     * Set by a single tap so the rest of that gesture skips drag and release handling.
     */
    private boolean tapped;
    private boolean fixed;
    /**
     * Set on ACTION_UP and consumed by onScrollEnd, so only snaps caused by a release can report a
     * drag start.
     */
    private boolean released;

    FabTouchHandler(FabHost fabView, int iconType) {
        this.iconType = iconType;
        view = fabView;
        snapper = new FabSnapper(view, this);
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();

        gestureDetector = new GestureDetector(view.getContext(),
                new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent motionEvent) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent motionEvent) {

                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent motionEvent) {
                        // Fires on the up event of a tap. Setting tapped here makes onTouch return
                        // before its ACTION_UP branch, so a tap neither snaps nor reports an edge
                        // change.
                        view.notifyTap();
                        tapped = true;
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent motionEvent) {
                        view.notifyLongPress();
                    }

                    @Override
                    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                        return false;
                    }
                });
    }

    /**
     * Outside approx.:
     * <p> a quarter of the ball. If the ball is out of the limitation of this, return true.
     *
     * @return true if the ball is out by more than a quarter.
     */
    private boolean isOutside() {
        int x = view.getPosX();
        int y = view.getPosY();
        int p = view.getBallSize() / 4;

        return x < -p || x > view.getScreenWidth() - p * 3 || y < -p || y > view.getScreenHeight() - p * 3;
    }

    /**
     * Outside: 50% of the ball. If the ball is out of the limitation of this, return true.
     *
     * @return true if the ball is out of the half.
     */
    private boolean isFarOutside() {
        int x = view.getPosX();
        int y = view.getPosY();
        int p = view.getBallSize() / 2;

        return x < -p || x > view.getScreenWidth() - p || y < -p || y > view.getScreenHeight() - p;
    }

    void snapToEdge() {
        snapper.snapToEdge();
    }

    void makeOpaque() {
        view.setOpacity(255);
    }

    /**
     * The docked edge is the bottom in portrait and the right in landscape.
     */
    boolean isDocked() {
        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();
        return portrait ? edge == 4 : edge == 2;
    }

    void abortSnap() {
        snapper.abort();
    }

    @Override
    public void onScrollEnd() {
        // Drag start is reported only when closing is enabled in the fab config; released is
        // cleared either way.
        if (released) {
            if (SdkProvider.getInstance().getConfig().fab.closeEnabled) {
                view.notifyDragStart();
            }
            released = false;
        }
    }

    /**
     * Works out which edge the ball overlaps and derives a rotation and an overlap
     * fraction. The rotation is scaled by how far the ball passes the edge relative to its radius.
     * For example, with icon type 0, y = -25 and a 100 px ball, the rotation is -25 * 180 / 50 =
     * -90 and the fraction 0.5.
     */
    void updateEdge(int x, int y) {
        int bs = view.getBallSize();
        float pivot = bs >> 1;
        rotation = 0;
        fraction = 0f;
        // Edges are tested top, bottom, left, right in that order; rotation and fraction stay zero
        // when none match.
        if (y <= 0) { /// region_top
            edge = 3;
            float maxRotate = iconType == 0 ? 180 : 120;
            rotation = (int) (y * maxRotate / pivot);
            fraction = Math.abs(rotation / maxRotate);
        } else if (y >= view.getScreenHeight() - bs) { /// region_bottom
            edge = 4;
            // At the bottom the rotation is 60 only once the ball is more than 2 px past the
            // bottom limit. fraction is the overlap over the radius, so 25 px past with a 100 px
            // ball gives 0.5.
            float overlap = y - 2 > view.getScreenHeight() - bs ? 2 : 0;
            rotation = overlap > 0 ? 60 : 0;
            fraction = (y - view.getScreenHeight() + bs) / pivot;
        } else if (x <= 0 && y < view.getScreenHeight() * 5 / 6) { /// region_left
            edge = 1;
            float maxRotate = iconType == 0 ?
                    90 : iconType == 1 ? -30 : 30;
            rotation = (int) (-x * maxRotate / pivot);
            fraction = Math.abs(rotation / maxRotate);
        } else if (x >= view.getScreenWidth() - bs) { /// region_right
            edge = 2;
            float maxRotate;
            if (iconType == 0) {
                maxRotate = 90;
            } else {
                maxRotate = x - 2 > view.getScreenWidth() - bs ? 110 : 90;
            }
            // Overlap past the right limit turns the icon the other way: 25 px past with a 100 px
            // ball and maxRotate 90 gives -45, with fraction 0.5.
            rotation = (int) ((x - view.getScreenWidth() + bs) * -maxRotate / pivot);
            fraction = (x - view.getScreenWidth() + bs) / pivot;
        }
    }

    boolean onTouch(MotionEvent event) {
        // A new press cancels any snap or pending settle, disables dragging and makes the ball
        // fully opaque.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            snapper.stopScroll();

            view.setDraggable(false);
            downX = lastRawX = (int) event.getRawX();
            downY = lastRawY = (int) event.getRawY();

            tapped = false;
            view.setOpacity(255);
        }

        gestureDetector.onTouchEvent(event);
        if (tapped) {
            return true;
        }

        // In fixed mode the ball is never dragged. Each event that has travelled past the slop
        // snaps it and reports an edge change as dragging.
        if (fixed) {
            if (Math.max(Math.abs(event.getRawX() - downX),
                    Math.abs(event.getRawY() - downY)) > touchSlop) {
                snapToEdge();
                view.notifyEdgeChanged(view.getContext(), true);
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();

            // Deltas come from the previous event, and lastRaw is updated even when no move
            // happens. Motion inside the slop or blocked at the far edge is therefore not replayed
            // later.
            int deltaX = rawX - lastRawX;
            int deltaY = rawY - lastRawY;

            lastRawX = rawX;
            lastRawY = rawY;

            if (Math.max(Math.abs(rawX - downX),
                    Math.abs(rawY - downY)) > touchSlop) {
                // Moves are skipped once the ball is more than half off screen; the check uses the
                // position before this move.
                if (!isFarOutside()) {
                    view.moveBy(deltaX, deltaY);
                    int x = view.getPosX();
                    int y = view.getPosY();
                    view.onMoved(x, y);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // released is set before the snap so onScrollEnd can tell that this snap came from a
            // release.
            released = true;
            view.notifyEdgeChanged(view.getContext(), false);
            snapToEdge();
        }

        return true;
    }

    void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

}
