/*
 * Turns resource names into ids with getIdentifier, then reads strings, colors, drawables,
 * dimensions and display metrics. Every call goes through the stored application context, so it
 * must be set first. A name with no match yields 0, and passing 0 to the getters throws
 * Resources.NotFoundException.
 */
package cn.m4399.operate.support;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Resources looked up by name in the application's package (the context stored by
 * {@code new AlContext.Options(context)}).
 */
public final class Res {

    private static int identifier(String name, String type) {
        // Only the app's own package is searched, so library resources are found once they are
        // merged into the app.
        return resource().getIdentifier(name, type, AlContext.appContext().getPackageName());
    }

    public static int string(String name) {
        return identifier(name, "string");
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static int color(String name) {
        return identifier(name, "color");
    }

    public static int dimen(String name) {
        return identifier(name, "dimen");
    }

    /**
     * Style names are given as written in the resources, with dots.
     */
    public static int style(String name) {
        return identifier(name, "style");
    }

    public static int anim(String name) {
        return identifier(name, "anim");
    }

    public static int array(String name) {
        return identifier(name, "array");
    }

    public static Resources resource() {
        return AlContext.appContext().getResources();
    }

    public static String getString(int id, Object... fmtArgs) {
        // With no args the raw string is returned without any formatting.
        return fmtArgs.length == 0 ? resource().getString(id) : resource().getString(id, fmtArgs);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int id) {
        return resource().getColor(id);
    }

    @SuppressWarnings("deprecation")
    public static ColorStateList getColorStateList(int id) {
        return resource().getColorStateList(id);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(int id) {
        return resource().getDrawable(id);
    }

    public static int getDimen(int id) {
        // Rounds the dimension to whole pixels, at least 1 for a nonzero size.
        return resource().getDimensionPixelSize(id);
    }

    public static int dip2px(float dip) {
        // Adding 0.5 before truncating rounds to nearest: 10dp at density 2.75 is 27.5 + 0.5,
        // which gives 28px.
        return (int) (dip * resource().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(int px) {
        // Same rounding the other way: 28px at density 2.75 is 10.18 + 0.5, truncated to 10dp.
        return (int) (px / resource().getDisplayMetrics().density + 0.5f);
    }

    public static int screenWidth() {
        return resource().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return resource().getDisplayMetrics().heightPixels;
    }
}
