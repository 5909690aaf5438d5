/*
 * Turns an ImageView into a spinner by giving it a self-animating drawable. apply builds a Spinner
 * with a colour and a stroke width and starts it. The Spinner draws a 270-degree arc and
 * reschedules itself every 60 ms, turning 30 degrees each step. stop clears the running flag and
 * cancels the pending step; the static stop works on any Animatable drawable in the view, not only
 * a Spinner.
 */
package cn.m4399.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

import cn.m4399.operate.support.Res;

/**
 * Puts a spinning arc into an ImageView. The spin lives in the drawable, so clearing the drawable
 * stops it too.
 */
public final class CircleProgressController {

    public static void apply(ImageView view) {
        apply(view, Res.getColor(Res.color("m4399_color_progress")), 0);
    }

    /**
     * @param style 0 draws a thick arc, 1 a thin one.
     */
    public static void apply(ImageView view, int color, int style) {
        if (view == null) {
            return;
        }
        // The stroke is 3 dp for style 0 and 2 dp for every other value, converted to pixels.
        Spinner spinner = new Spinner(color, Res.dip2px(style == 0 ? 3 : 2));
        view.setImageDrawable(spinner);
        spinner.start();
    }

    public static void stop(ImageView view) {
        if (view != null && view.getDrawable() instanceof Animatable) {
            ((Animatable) view.getDrawable()).stop();
        }
    }

    private static class Spinner extends Drawable implements Animatable, Runnable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        private int angle;
        private boolean running;

        Spinner(int color, int stroke) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            // A stroke extends half its width on each side of the path, so insetting by the full
            // width keeps the round-capped arc inside the bounds.
            float inset = paint.getStrokeWidth();
            arc.set(getBounds());
            arc.inset(inset, inset);
            canvas.drawArc(arc, angle, 270, false, paint);
        }

        @Override
        public void run() {
            // Each step adds 30 degrees modulo 360, so twelve steps at 60 ms make one full turn in
            // 720 ms.
            angle = (angle + 30) % 360;
            invalidateSelf();
            // scheduleSelf posts through the drawable's callback, so once the drawable is no
            // longer attached to a view, no further steps run.
            if (running) {
                scheduleSelf(this, SystemClock.uptimeMillis() + 60);
            }
        }

        @Override
        public void start() {
            // The guard stops a second start from queueing a parallel chain of steps, which would
            // double the speed.
            if (!running) {
                running = true;
                run();
            }
        }

        @Override
        public void stop() {
            running = false;
            unscheduleSelf(this);
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
