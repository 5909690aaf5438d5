/*
 * Shows a bubble popup in its own window beside the floating ball and queues further bubbles
 * behind it. enqueue lays out a bubble and shows it at once when no countdown runs; otherwise it
 * appends the bubble to the pending list. placeAt positions the window relative to the ball's
 * corner and size, remembering them so later bubbles reuse the same anchor. A five-second
 * HideTimer drives the queue: when it finishes, showNext takes the head of the list, or dismisses
 * the window when the list is empty. Becoming current, onDismiss and refreshPending each send a
 * stats event with the current bubble's title and type.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Pair;
import android.view.WindowManager;

import cn.m4399.operate.DeviceMetrics;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.provider.SdkProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class FabPopup extends FabBaseView implements FabScreenWatcher.ScreenListener {
    private static final int MARGIN = 5;
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    /**
     * Bubbles waiting to be shown, in arrival order; showNext always takes index 0.
     */
    private final List<PendingFab> pending = new ArrayList<>();
    /**
     * Ball corner and size from the last placeAt call, reused by showNext to place the next bubble
     * at the same spot.
     */
    private int anchorX, anchorY, anchorSize;
    /**
     * True once the view has been handed to the window manager; it selects addView versus
     * updateViewLayout and guards removal in dismiss.
     */
    private boolean attached;

    private int screenWidth, screenHeight;
    /**
     * Bubble last made current, read by reportEvent for the event payload; reset and dismiss do
     * not clear it, so later events still describe the last bubble.
     */
    private PendingFab current;

    private final HideTimer hideTimer = new HideTimer();

    /**
     * Uses a default-built FabBaseView style and takes the initial screen size from FabLayout;
     * later changes arrive through setScreenSize.
     */
    FabPopup(Context context) {
        super(context, FabBaseView.newBuilder(context).build());
        layoutParams = FabLayout.createParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> size = FabLayout.screenSize(context);
        screenWidth = size.first;
        screenHeight = size.second;
    }

    @Override
    int pendingCount() {
        // Counts by walking the list, so the result equals pending.size().
        int count = 0;
        for (PendingFab fab : pending) {
            ++count;
        }
        return count;
    }

    @Override
    void showNext(boolean refreshAfterSwitched) {
        super.showNext(refreshAfterSwitched);

        // The head is removed only after current is set and the event is reported, so event 193
        // names the bubble being shown. The countdown is stopped before it restarts, so the new
        // bubble gets a full five seconds.
        if (!pending.isEmpty()) {
            // Show a fab again.
            PendingFab fab = pending.get(0);
            current = fab;
            reportEvent(193);
            pending.remove(0);
            currentItem = fab.item;
            applyState(fab.config);
            placeAt(anchorX, anchorY, anchorSize);
            hideTimer.stopCountdown();
            hideTimer.startCountdown();
            invalidate();
        } else {
            dismiss();
        }
    }

    @Override
    public void setScreenSize(int x, int y) {
        screenWidth = x;
        screenHeight = y;
    }

    @Override
    boolean canHide() {
        // An important bubble may hide only when nothing is queued behind it; any other bubble may
        // always hide.
        return !currentItem.important || !hasPending();
    }

    @Override
    void onDismiss() {
        super.onDismiss();
        reportEvent(194);
    }

    /**
     * Clears the current bubble, the countdown and the queue, but unlike dismiss it leaves the
     * window attached.
     */
    void reset() {
        currentItem = null;
        hideTimer.stopCountdown();
        pending.clear();
    }

    void dismiss() {
        currentItem = null;
        hideTimer.stopCountdown();
        pending.clear();
        // The flag is cleared before removal, so a failing removeViewImmediate is logged once and
        // not retried on the next call.
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                FabController.logger.e("remove pop view failed {0}", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    void refreshPending(boolean myself) {
        super.refreshPending(myself);
        reportEvent(195);

        // A non-important bubble is simply replaced by the next in the queue. While an important
        // bubble is current, non-important pending bubbles are dropped first, so only important
        // ones can follow it.
        if (!currentItem.important) {
            showNext(false);
        } else {
            Iterator<PendingFab> iterator = pending.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().item.important) {
                    iterator.remove();
                }
            }

            showNext(false);
        }
    }

    @Override
    boolean hasPending() {
        return pendingCount() > 0;
    }

    /**
     * Classifies the ball's corner against the screen edges within offset: 3 top, 4 bottom, 2
     * right, otherwise 1 left. Top and bottom win over right, so a ball at y = 40 with offset 105
     * gets 3 even at the right edge.
     */
    private int regionOf(int x, int y, int offset) {
        return y <= offset ? 3
                : (y >= screenHeight - offset ? 4 : (x >= screenWidth - offset ? 2 : 1));
    }

    void placeAt(int x, int y, int fabSize) {
        if (currentItem == null) return;

        // offset takes the notch offset only when the device reports a notch width and the game
        // runs in landscape; otherwise it stays 0.
        int margin = DeviceMetrics.notchWidth();
        int offset = 0;
        if (margin != 0 && !OperateCenter.getInstance().getConfig().isPortrait()) {
            offset = DeviceMetrics.notchOffset((Context) SdkProvider.getInstance().getActivity());
        }
        anchorX = x;
        anchorY = y;
        anchorSize = fabSize;

        // width is the popup width. For the left and right regions the popup sits beside the ball,
        // vertically centred on its middle, and shifts by one layout margin when a navigation bar
        // is shown.
        int width = layout.sizes.width;
        int region = regionOf(x, y, fabSize + MARGIN);
        if (region == 2) { /// region_right
            pointer.setAnchor(0.5f, 0.5f);
            layoutParams.x = x - width - (layout.flags.navBar ? layout.sizes.margin : 0);
            layoutParams.y = y + fabSize / 2 - bubbleHeight() / 2;
        } else if (region == 1) { /// region_left
            pointer.setAnchor(0.5f, 0.5f);
            layoutParams.x = x + fabSize
                    + (layout.flags.navBar ? layout.sizes.margin : 0);
            layoutParams.y = y + fabSize / 2 - bubbleHeight() / 2;
        } else if (region == 3) { /// region_top
            // Top region: the popup hangs below the ball, centred on the ball's middle unless that
            // would cross a screen side.
            int center = x + fabSize / 2;
            layoutParams.y = y + fabSize;
            // Near the left edge the popup is pinned at x = 0 and the pointer anchor moves toward the
            // fab instead. The anchor is kept no lower than 1.5 margins so the pointer stays
            // inside the popup.
            if (center < width / 2 + offset) {
                // For example, with offset 0, width 400 and center 150, the anchor is 150/400 =
                // 0.375 and the popup starts at x = 0.
                float realX = center - offset;
                float cap3 = 3 * layout.sizes.margin * 1f / 2;
                pointer.setAnchor(realX < cap3 ? cap3 / width : realX * 1f / width, 0f);
                layoutParams.x = 0;
            } else if (center > screenWidth - width / 2) {
                float realX = 1f - (screenWidth - center) * 1f / width;
                pointer.setAnchor(realX, realX);
                layoutParams.x = screenWidth - width;
            } else {
                pointer.setAnchor(0.5f, 0.5f);
                layoutParams.x = center - width / 2;
            }
        } else { /// region_bottom
            // Bottom region: the popup sits above the ball, raised by its own height and by one
            // margin when a navigation bar is shown. Horizontal placement follows the same three
            // cases as the top region.
            int center = x + fabSize / 2;
            int margin2 = layout.flags.navBar ? layout.sizes.margin : 0;
            layoutParams.y = y - margin2;
            if (center < width / 2 + offset) {
                float realX = center - offset;
                float cap3 = 3 * layout.sizes.margin * 1f / 2;
                pointer.setAnchor(realX < cap3 ? cap3 / width : realX * 1f / width, 0f);
                layoutParams.x = 0;
                layoutParams.y -= bubbleHeight();
            } else if (center > screenWidth - width / 2) {
                float realX = 1f - (screenWidth - center) * 1f / width;
                pointer.setAnchor(realX, realX);
                layoutParams.x = screenWidth - width;
                layoutParams.y -= bubbleHeight();
            } else {
                pointer.setAnchor(0.5f, 0.5f);
                layoutParams.x = center - width / 2;
                layoutParams.y -= bubbleHeight();
            }
        }

        pointer.setRegion(region, layout.sizes.margin);
        // Keep the popup clear of the left offset.
        if (layoutParams.x < offset) {
            layoutParams.x = offset;
        }
        requestLayout();

        // The first placement attaches the view with these params; later ones only update its
        // layout. A failure of either call is printed and ignored.
        if (!attached) {
            attached = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void enqueue(FabConfig.Bubble item, FabConfig.BubbleColors colors) {
        if (item == null) {
            return;
        }

        // Sizes are applied and the layout refreshed before the style defaults are applied,
        // whether or not the bubble is shown now.
        PendingFab fab = new PendingFab(item, colors);

        resetPointer();

        // Prepare and do the layout for ball.
        FabBaseView.applyItem(item, layout.sizes);
        refreshLayout();

        FabBaseView.applyItem(item, defaults, layout.sizes);
        // The timer counts as finished when no bubble is on show, so this bubble becomes current
        // at once and its countdown starts. Otherwise it waits in the queue for showNext.
        if (hideTimer.isFinished()) {
            applyState(colors);
            currentItem = item;
            hideTimer.startCountdown();

            current = fab;
            reportEvent(193);
        } else {
            pending.add(fab);
        }
    }

    /**
     * Builds the payload from current, using the name when the title is empty. Nothing is sent
     * when current is null; a JSON failure still sends the event, with a null payload.
     */
    private void reportEvent(int eventId) {
        JSONObject data = null;
        try {
            if (current == null) {
                return;
            }
            data = new JSONObject()
                    .put("fab_title", TextUtils.isEmpty(current.item.title) ? current.item.name : current.item.title)
                    .put("fab_type", current.item.type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StatsReporter.report(eventId, data == null ? null : data.toString());
    }

    /**
     * Pairs a queued bubble with the colours applied when it is shown.
     */
    final class PendingFab {
        FabConfig.Bubble item;
        FabConfig.BubbleColors config;

        PendingFab(FabConfig.Bubble item, FabConfig.BubbleColors config) {
            this.item = item;
            this.config = config;
        }
    }

    /**
     * Five-second countdown whose one-second ticks are ignored. finished tracks whether a
     * countdown is running; it starts true so the first enqueued bubble shows at once.
     */
    private class HideTimer extends CountDownTimer {
        private boolean finished = true;

        HideTimer() {
            super(5000, 1000);
        }

        void startCountdown() {
            finished = false;
            start();
        }

        void stopCountdown() {
            finished = true;
            cancel();
        }

        boolean isFinished() {
            return finished;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // finished is set before showNext so isFinished is true if showNext dismisses;
            // showNext restarts the countdown when another bubble follows.
            finished = true;
            showNext(false);
        }
    }

}
