/*
 * Draws the strip near the bottom of the screen that a dragged floating ball can be dropped onto
 * to close it, as a separate window that does not take touches. The window is added lazily by
 * show, moved by updateScreenSize when the screen size changes, hidden by hide and taken away by
 * removeView. The attached, shown and needsLayout flags record which of these steps has run.
 * checkHighlight tests a ball position against the strip, and onDraw picks the normal or
 * highlighted text, icon and colour from the resulting flag.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.support.Res;

class CloseAreaView extends View {
    private final WindowManager.LayoutParams layoutParams;
    private final CloseAreaStyle style;
    private final Paint paint;
    private final RectF rect;
    private final WindowManager windowManager;
    /**
     * Starts true so the first hide runs even when nothing was shown; hide clears it and nothing
     * sets it again.
     */
    private boolean needsLayout;
    /**
     * Set once addOrUpdateView has asked the WindowManager to add this view, and cleared by
     * removeView.
     */
    private boolean attached;
    private boolean shown;
    private boolean highlighted;
    /**
     * Screen size in pixels; it drives the window width, the window y position and the highlight
     * bounds.
     */
    private int screenWidth;
    private int screenHeight;

    CloseAreaView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        rect = new RectF();
        style = new CloseAreaStyle();
        initStyle();
        needsLayout = true;
        layoutParams = FabLayout.createParams(context);
        // Touches pass through this window to whatever lies beneath it.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> screen = FabLayout.screenSize(context);
        screenWidth = screen.first;
        screenHeight = screen.second;
        paint.setTextAlign(Paint.Align.CENTER);
        // Must follow initStyle, which is where style.sizes.textSize gets its value.
        paint.setTextSize(style.sizes.textSize);
    }

    private void initStyle() {
        // density is pixels per dp and scale is pixels per sp, so at density 3 the strip is 60 * 3
        // = 180 px high and 840 px wide.
        float density = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                1, getResources().getDisplayMetrics());
        float scale = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                1, getResources().getDisplayMetrics());
        style.colors.windowColor = Color.WHITE;
        style.colors.accentColor = Res.getColor(Res.color("m4399_color_primary"));
        style.sizes.height = (int) (60.f * density);
        style.sizes.width = (int) (280.f * density);
        style.sizes.closeIconSize = (int) (23.f * density);
        style.sizes.textSize = (int) (14.f * scale);
        style.sizes.margin = (int) (30.f * density);
        style.texts.text = Res.getString(Res.string("m4399_ope_fab_close_area_content"));
        style.texts.textIn = Res.getString(Res.string("m4399_ope_fab_close_area_content_in"));
        style.texts.icon = Res.getDrawable(Res.drawable("m4399_ope_ball_rubbish"));
        style.texts.iconIn = Res.getDrawable(Res.drawable("m4399_ope_ball_rubbish_in"));
    }

    void show() {
        // On a detached view the first call only adds the window and returns without marking it
        // shown, so it becomes visible on a later call. While already shown,
        // addOrUpdateView(false) returns at once, so repeated calls during a drag do nothing.
        if (!attached || shown) {
            addOrUpdateView(false);
            return;
        }

        shown = true;
        setVisibility(VISIBLE);
        layoutParams.alpha = 1.f;
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            FabController.logger.e("update visible gc view failed {0}", e.getMessage());
            e.printStackTrace();
        }
    }

    void updateScreenSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // An added window is laid out again for the new size, shown or not.
        if (attached) {
            addOrUpdateView(true);
        }
    }

    void hide() {
        // After the first call, which always runs because needsLayout starts true, this returns
        // early whenever the strip is not shown.
        if (!shown && !needsLayout) {
            return;
        }

        needsLayout = false;
        shown = false;
        setVisibility(GONE);
        layoutParams.alpha = 0.f;
        try {
            // updateViewLayout applies only to a window that has been added.
            if (attached) {
                windowManager.updateViewLayout(this, layoutParams);
            }
        } catch (Exception e) {
            FabController.logger.e("update invisible gc view failed {0}", e.getMessage());
            e.printStackTrace();
        }
    }

    boolean isHighlighted() {
        return highlighted;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Res.getColor(Res.color("m4399_ope_color_fab_gc_black")));
        paint.setAlpha(0xb3);

        CloseAreaStyle.Sizes sizes = style.sizes;
        // The corner radius is an eighth of the strip height by integer shift, e.g. 180 >> 3 = 22
        // px.
        float r = sizes.height >> 3;
        float w2 = sizes.width / 2.f;
        // The strip is sizes.width wide, centred in a view that onMeasure makes screen-wide, and
        // fills the view's full height.
        rect.set(getWidth() / 2.f - w2, 0.f, getWidth() / 2.f + w2, getHeight());
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setAlpha(0xff);

        Paint.FontMetrics metrics = paint.getFontMetrics();
        int center = getHeight() / 2;
        int textSize = style.sizes.textSize;
        // Ascent is negative, so subtracting the mean of descent and ascent centres the glyphs on
        // center, e.g. ascent -40, descent 10, center 90 gives baseline 105.
        int y = (int) (center - (metrics.descent + metrics.ascent) / 2);
        Drawable icon = highlighted ? style.texts.iconIn : style.texts.icon;
        String text = highlighted ? style.texts.textIn : style.texts.text;
        int color = highlighted ? style.colors.accentColor : style.colors.windowColor;
        paint.setColor(color);
        // With centre alignment this places the text half a text size right of the middle, which
        // leaves room for the icon on its left.
        canvas.drawText(text, (getWidth() + textSize) >> 1, y, paint);
        int length = (int) paint.measureText(text);
        // x is where the text would start if centred on the middle, and the icon is a 20 dp box
        // that ends there, spanning 10 dp above and below center.
        int x = getWidth() / 2 - length / 2;
        icon.setBounds(x - Res.dip2px(20), center - Res.dip2px(10),
                x , center + Res.dip2px(10));
        icon.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs take the width spec's mode, and the view is sized to the full screen width
        // and the strip height.
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(screenWidth, mode),
                MeasureSpec.makeMeasureSpec(style.sizes.height, mode));
    }

    void removeView() {
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                FabController.logger.e("remove gc view failed {0}", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    void checkHighlight(int x, int y) {
        CloseAreaStyle.Sizes sizes = style.sizes;
        x += sizes.margin;
        y += sizes.margin;
        // The position is shifted by margin before the test, and the vertical band matches the
        // window's y from addOrUpdateView. For example, with a 1080 px screen and an 840 px strip,
        // x must lie between 120 and 960.
        boolean found = x > (screenWidth - sizes.width) / 2
                && x < (screenWidth + sizes.width) / 2
                && y > screenHeight - getHeight() - style.sizes.closeIconSize
                && y < screenHeight - style.sizes.closeIconSize;
        // The view is redrawn only when the highlight flips.
        if (found != highlighted) {
            highlighted = found;
            invalidate();
        }
    }

    /**
     * force false only adds a missing window, while force true also lays out one that is already
     * added. y puts the strip's bottom closeIconSize above the screen's bottom, e.g. 2400 - 180 -
     * 69 = 2151.
     */
    private void addOrUpdateView(boolean force) {
        if (attached && !force) {
            return;
        }

        layoutParams.x = 0;
        layoutParams.y = this.screenHeight - style.sizes.height - style.sizes.closeIconSize;
        if (!attached) {
            attached = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                FabController.logger.e("add gc view failed {0}", e.getMessage());
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                FabController.logger.e("update gc view failed {0}", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the colours, pixel sizes, strings and drawables that initStyle fills once.
     */
    private static class CloseAreaStyle {
        final Colors colors;
        final Sizes sizes;
        final Texts texts;

        CloseAreaStyle() {
            colors = new Colors();
            sizes = new Sizes();
            texts = new Texts();
        }

        class Colors {
            int windowColor;
            int accentColor;
        }

        class Sizes {
            int width;
            int height;
            int closeIconSize;
            int textSize;
            int margin;
        }

        class Texts {
            String text;
            String textIn;
            Drawable icon;
            Drawable iconIn;
        }
    }
}
