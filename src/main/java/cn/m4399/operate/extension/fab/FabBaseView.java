/*
 * Draws a pill-shaped message bubble with a dot pointing at the ball and the current item's text,
 * sized from a Layout shared with whoever built it. Builder fills in default sizes, and the static
 * applyItem methods size and colour a Layout for an item. onMeasure and onDraw read those sizes,
 * so after they change refreshLayout must run for the view to re-measure and redraw. A tap is
 * routed through canHide, onDismiss, showNext and refreshPending, which subclasses override along
 * with pendingCount.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.NavBarHelper;
import cn.m4399.operate.support.Res;

/**
 * A message bubble beside the ball: a rounded box with the item's text and a dot on the side
 * facing the ball. A tap dismisses the item, or, for an important one with others waiting, makes
 * room for them.
 */
abstract class FabBaseView extends View {
    /**
     * Static and shared; it only measures text for the static applyItem, apart from the drawing
     * paint.
     */
    private static final Paint measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Layout layout;
    final Pointer pointer = new Pointer();
    final FabConfig.BubbleColors defaults = new FabConfig.BubbleColors();
    FabConfig.Bubble currentItem;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    FabBaseView(Context context, Layout layout) {
        super(context);
        this.layout = layout;
        // Centred alignment makes the x given to drawText the middle of the text, so onDraw can
        // pass w / 2.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(layout.sizes.text);
    }

    static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    abstract int pendingCount();

    void showNext(boolean refreshAfterSwitched) {
        if (refreshAfterSwitched) {
            refreshLayout();
        }
    }

    boolean canHide() {
        return true;
    }

    boolean hasPending() {
        return pendingCount() > 0;
    }

    void onDismiss() {
        invalidate();
    }

    void refreshPending(boolean myself) {
        invalidate();
    }

    /**
     * A null state keeps the current colours and only redraws.
     */
    void applyState(FabConfig.BubbleColors state) {
        if (state != null) {
            layout.sizes.color = state.color;
            layout.sizes.textColor = state.textColor;
        }
        invalidate();
    }

    int bubbleHeight() {
        return layout.sizes.height;
    }

    /**
     * Region 0 with margin 0 puts the dot at the bubble's centre with radius 0.
     */
    void resetPointer() {
        pointer.setAnchor(0.5f, 0.5f);
        pointer.setRegion(0, 0);
    }

    void refreshLayout() {
        requestLayout();
        invalidate();
    }

    /**
     * Sizes the bubble to the item's text.
     */
    static void applyItem(FabConfig.Bubble item, Layout.Sizes sizes) {
        measurePaint.setTextSize(sizes.text);
        float w = measurePaint.measureText(textOf(item));
        // The text width plus one height of padding, but never narrower than two heights. With
        // height 64, a 40-pixel text gives max(104, 128) = 128 and a 100-pixel text gives 164.
        sizes.width = Math.max((int) w + sizes.height, sizes.height * 2);
    }

    /**
     * Resets the colours to the defaults; the item's own state is applied when it shows.
     */
    static void applyItem(FabConfig.Bubble item, FabConfig.BubbleColors defaults, Layout.Sizes sizes) {
        sizes.color = defaults.color;
        sizes.textColor = defaults.textColor;
    }

    private static String textOf(FabConfig.Bubble item) {
        // With no title the name is shown; a null item gives empty text.
        return item == null ? "" : TextUtils.isEmpty(item.title) ? String.valueOf(item.name) : item.title;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes only from layout.sizes; the measure specs are ignored.
        setMeasuredDimension(layout.sizes.width, layout.sizes.height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (currentItem == null) {
            return;
        }
        int w = getWidth(), h = getHeight();
        paint.setColor(layout.sizes.color);
        rect.set(0, 0, w, h);
        // A corner radius of half the height gives fully rounded ends.
        canvas.drawRoundRect(rect, h / 2f, h / 2f, paint);
        // The dot sits on the edge facing the ball: 1 left, 2 right, 3 top, 4 bottom.
        int region = pointer.region;
        float px = region == 1 ? 0 : region == 2 ? w : w * pointer.anchorX;
        float py = region == 3 ? 0 : region == 4 ? h : h * pointer.anchorY;
        canvas.drawCircle(px, py, pointer.margin / 2f, paint);
        paint.setColor(layout.sizes.textColor);
        // ascent is negative, so subtracting half the sum of descent and ascent moves the baseline
        // down to centre the glyphs. With ascent -28 and descent 7, the baseline sits 10.5 pixels
        // below h / 2.
        canvas.drawText(textOf(currentItem), w / 2f, h / 2f - (paint.descent() + paint.ascent()) / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && currentItem != null) {
            if (canHide()) {
                onDismiss();
                showNext(false);
            } else {
                refreshPending(true);
            }
        }
        // Every touch is consumed, so the view also receives the ACTION_UP that follows the down;
        // only an up while an item is shown acts.
        return true;
    }

    static class Pointer {
        float anchorX = 0.5f, anchorY = 0.5f;
        int region;
        int margin;

        void setAnchor(float x, float y) {
            anchorX = x;
            anchorY = y;
        }

        void setRegion(int region, int margin) {
            this.region = region;
            this.margin = margin;
        }
    }

    static class Layout {
        final Sizes sizes = new Sizes();
        final Flags flags = new Flags();

        static class Sizes {
            int width;
            int height;
            int margin;
            int text;
            int color;
            int textColor;
        }

        static class Flags {
            boolean navBar;
        }
    }

    static class Builder {
        private final Layout layout = new Layout();

        private Builder(Context context) {
            // The width stays 0 until applyItem sizes it for an item.
            layout.sizes.height = Res.dip2px(32);
            layout.sizes.margin = Res.dip2px(6);
            layout.sizes.text = Res.dip2px(12);
            layout.flags.navBar = NavBarHelper.navBarShown;
        }

        Layout build() {
            return layout;
        }
    }
}
