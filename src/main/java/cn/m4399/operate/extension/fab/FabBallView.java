/*
 * Draws the floating ball as a View: the ball drawable, an optional red badge dot, and a rotation
 * and shift toward the edge the ball is tucked against, scaled by a progress fraction. Builder
 * converts dp and sp sizes to pixels for the display, picks the ball drawables by icon type and
 * passes the FabStyle to build. setBallAlpha, setProgress, setTouchPressed and setBadgeVisible
 * redraw only when their value changes. The package-visible edge field, which this class never
 * sets, chooses the drawing branch.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.support.Res;

class FabBallView extends View {
    static final float NO_ROTATION = 0;
    static final int EDGE_LEFT = 1;
    static final int EDGE_RIGHT = 2;
    static final int EDGE_TOP = 3;
    static final int EDGE_BOTTOM = 4;
    /**
     * Places the badge at 45 degrees from the ball's centre.
     */
    private static final float COS_45 = 0.70710677f; // cos(45)
    /**
     * Any value other than EDGE_TOP, EDGE_LEFT or EDGE_RIGHT takes the final, bottom branch in
     * onDraw.
     */
    int edge = EDGE_LEFT;
    private final FabStyle style;
    private final Paint paint;
    private int alpha = 0xff;
    /**
     * Fraction of the tuck-away shift; onDraw applies the rotation and shift only when it is above
     * zero.
     */
    private float progress;
    private int angle;
    private boolean pressed;
    /**
     * Set in setProgress to whether the ball alpha equals 0xb2 at that moment. It changes the
     * badge position.
     */
    private boolean flipped;
    private boolean showBadge;

    FabBallView(Context context, FabStyle style) {
        super(context);
        this.style = style;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(this.style.sizes.textSize);
    }

    static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    void setBallAlpha(int alpha) {
        if (this.alpha == alpha) {
            return;
        }
        this.alpha = alpha;
        invalidate();
    }

    void setBadgeVisible(boolean shown) {
        if (showBadge != shown) {
            showBadge = shown;
            invalidate();
        }
    }

    /**
     * Returns the unpressed drawing size, which is smaller than the measured size from onMeasure.
     */
    public int getBallSize() {
        return style.sizes.ballSizeLarge;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A pressed ball is drawn at shadowSize instead of the larger size; cx is half of
        // whichever size is used.
        int ballSize = pressed ? style.sizes.shadowSize : style.sizes.ballSizeLarge;
        int cx = ballSize / 2;

        int iconType = style.icons.iconType;
        boolean isClassic = iconType == 0;


        // rotate
        float datumScale = style.icons.isLgeDevice ? 1.4f : (isClassic ? 1.15f : 1.3f);
        float rotateScale = isClassic ? 1.35f : 1.24f;
        if (progress > 0) {
            // Each edge rotates about a point moved toward that edge and shifts by cx * progress.
            // Example on the left edge: cx 78 and progress 0.5 give pivot (39, 78) and a shift of
            // -39 px.
            if (edge == EDGE_TOP) {
                canvas.rotate(angle, cx, cx * (1 - progress));
                canvas.translate(0, -cx * progress);

            } else if (edge == EDGE_LEFT) {
                canvas.rotate(angle, cx * (1 - progress), cx);
                canvas.translate(-cx * progress, 0);

            } else if (edge == EDGE_RIGHT) {
                // The right edge first moves the canvas down by iconOffset.
                canvas.translate(0, style.sizes.iconOffset);
                canvas.rotate(angle, cx * (1 + progress) * datumScale, cx);
                canvas.translate(cx * progress * datumScale, 0);

            } else {
                // For the classic icon the bottom edge only shifts the canvas and does not rotate
                // it.
                if (!isClassic) {
                    canvas.rotate(angle, cx, cx * (1 + progress) * rotateScale);
                }

                canvas.translate(0, cx * progress * rotateScale);
            }
        }

        // Draw ball
        Drawable ball = style.icons.iconDrawables[pressed ? 1 : 0];
        ball.setBounds(0, 0, ballSize, ballSize);
        ball.setAlpha(alpha);
        ball.draw(canvas);

        // Draw badge
        if (showBadge) {
            // Pressed mode uses the smaller badge ring and radius.
            int badgeSize = pressed ? style.sizes.badgeSizeSmall : style.sizes.ballSizeSmall;
            int b = badgeSize / 2;
            int r = pressed ? style.sizes.iconSize : style.sizes.badgeRadius;

            // Badge color
            paint.setColor(Res.getColor(Res.color("m4399_ope_color_fab_red_color")));

            // Default badge position
            float x = cx + (b - r) * COS_45;
            float y = cx - (b + r) * COS_45;

            // This branch covers every case except a flipped ball on the left edge. Inside it,
            // only flipped top, or flipped bottom or right with a non-classic icon, move the dot.
            if (!flipped || edge != EDGE_LEFT) {
                if (flipped && edge == EDGE_TOP) {
                    if (isClassic) {
                        x = cx - (b - r) * COS_45;
                    } else {
                        float f = (float) Math.toRadians(160.f);
                        x = (float) (cx + b * Math.cos(f));
                        y = (float) (cx + (b + r) * Math.sin(f));
                    }
                } else if (flipped && edge == EDGE_BOTTOM && !isClassic) {
                    x = cx - (b - r * 2) * COS_45;

                } else if (flipped && edge == EDGE_RIGHT && !isClassic) {
                    float f = (float) Math.toRadians(260.f);
                    x = (float) (cx + b * Math.cos(f));
                    y = (float) (cx + b * Math.sin(f));
                }

            } else if (!isClassic) {
                // For a flipped, non-classic ball on the left edge, y follows progress, so the dot
                // moves while the ball tucks in.
                if (style.icons.iconType == 1) {
                    x = cx + (b + r) * COS_45;
                    y = cx - (r - b + (b - r) * 2 * progress) * COS_45;

                } else {
                    x = (float) (cx - (b / 2.0 - 4 * r) * COS_45);
                    y = (float) (cx - (r - b + (b - r * 1.8) * 3.0 * progress) * COS_45);

                }
            } else {
                // A flipped, classic ball on the left edge mirrors the dot to the left of centre.
                x = cx - (b - r) * COS_45;
            }

            canvas.drawCircle(x, y, r, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is always measured as a 56 dp square regardless of the specs, so the 52 dp ball
        // fits inside it.
        int size = style.sizes.ballSize;
        setMeasuredDimension(size, size);
    }

    void setProgress(int angle, float percentage) {
        // An unchanged percentage returns before flipped or angle is updated.
        if (percentage == progress) {
            return;
        }
        flipped = this.alpha == 0xb2;
        progress = percentage;

        if (angle != this.angle) {
            this.angle = angle;
        }

        // A negative percentage is stored without a redraw, and onDraw then skips the transform.
        if (percentage >= 0) {
            invalidate();
        }
    }

    void setTouchPressed(boolean pressed) {
        if (pressed != this.pressed) {
            this.pressed = pressed;
            invalidate();
        }
    }

    /**
     * Pixel sizes and icon choices filled by Builder and read when drawing.
     */
    static class FabStyle {
        final Sizes sizes = new Sizes();
        final Icons icons = new Icons();

        class Sizes {
            int ballSize;
            int ballSizeLarge;
            int ballSizeSmall;
            int shadowSize;
            int badgeSizeSmall;
            int textSize;
            int badgeRadius;
            int iconSize;
            int shadowColor;
            int iconOffset;
        }

        class Icons {
            Drawable[] iconDrawables;
            int iconType;
            boolean isLgeDevice;
        }
    }


    static class Builder {
        private final Context context;
        private final FabStyle style;

        private Builder(Context context) {
            this.context = context;
            style = new FabStyle();
            initDefaults();
        }

        private void initDefaults() {
            // At density 3 this gives ballSize 168, ballSizeLarge 156, ballSizeSmall 132 and
            // badgeRadius 10 px.
            float density = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    1, context.getResources().getDisplayMetrics());
            float scale = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    1, context.getResources().getDisplayMetrics());

            style.sizes.ballSize = (int) (56.f * density);
            style.sizes.ballSizeLarge = (int) (52.f * density);
            style.sizes.ballSizeSmall = (int) (44.f * density);
            style.sizes.shadowSize = (int) (45.f * density);
            style.sizes.badgeSizeSmall = (int) (38.f * density);
            style.sizes.textSize = (int) (9.f * scale);
            style.sizes.badgeRadius = (int) (3.5 * density);
            style.sizes.iconSize = (int) (2.8 * density);

            style.sizes.shadowColor = Color.WHITE;
            style.sizes.iconOffset = (int) (5.5 * density);

            Drawable[] iconDrawables = new Drawable[]{
                    Res.getDrawable(Res.drawable("m4399_ope_pop_logo_one_normal")),
                    Res.getDrawable(Res.drawable("m4399_ope_pop_logo_one_normal"))};
            style.icons.iconDrawables = iconDrawables;
            // isLgeDevice comes from an exact match on Build.MODEL and raises datumScale in
            // onDraw.
            style.icons.isLgeDevice = Build.MODEL.equals("LGE-AN00");
        }

        Builder setShadowColor(int shadowColor) {
            style.sizes.shadowColor = shadowColor;
            return this;
        }

        public FabView build() {
            // The builder's own FabStyle instance is passed on.
            return new FabView(context, style);
        }

        Builder setIconType(int iconType) {
            Drawable[] drawables;
            // Types 0 to 2 load their own drawable pair, and any other type keeps the current
            // pair. In onDraw only type 0 counts as classic.
            if (iconType == 0) {
                drawables = new Drawable[]{
                        Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_one")),
                        Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_one"))};
            } else if (iconType == 1) {
                drawables = new Drawable[]{
                        Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_two")),
                        Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_two"))};
            } else if (iconType == 2) {
                drawables = new Drawable[]{
                        Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_three")),
                        Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_three"))};
            } else {
                drawables = style.icons.iconDrawables;
            }
            style.icons.iconDrawables = drawables;
            style.icons.iconType = iconType;
            return this;
        }
    }
}
