/*
 * Manages two views that fill the given frame layout: a black loading box with image, label and
 * version text, and a center-cropped splash removed after a delay. init must run first. Views
 * drawn later lie on top, so a splash shown after the loading view covers it. changeParentView
 * moves both to a new layout, and hideLoadingView removes the box on the UI thread.
 */
package yeer.egret;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The loading view (image, label, version) and the splash shown over the game until it is ready. */
public class LoadingViewHelper {
    private Activity activity;
    private FrameLayout parent;
    private View loadingView;
    private View splashView;

    public void init(Activity activity, FrameLayout parent) {
        this.activity = activity;
        this.parent = parent;
    }

    public void showLoadingView(int drawableRes, String label, String versionText) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.BLACK);
        ImageView image = new ImageView(activity);
        image.setImageResource(drawableRes);
        box.addView(image);
        box.addView(text(label));
        box.addView(text(versionText));
        loadingView = box;
        parent.addView(box, fill());
    }

    public void showSplash(int drawableRes, double seconds) {
        ImageView splash = new ImageView(activity);
        splash.setImageResource(drawableRes);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashView = splash;
        parent.addView(splash, fill());
        // Runs on the UI thread after the delay; 2.5 seconds gives 2500 ms.
        splash.postDelayed(new Runnable() {
            @Override
            public void run() {
                remove(splashView);
                splashView = null;
            }
        }, (long) (seconds * 1000));
    }

    public void changeParentView(FrameLayout newParent) {
        // Moving the loading view first keeps the splash above it in the new layout.
        for (View v : new View[]{loadingView, splashView}) {
            if (v != null) {
                remove(v);
                newParent.addView(v, fill());
            }
        }
        parent = newParent;
    }

    public void hideLoadingView() {
        // Posting to the UI thread lets callers on other threads hide the box.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                remove(loadingView);
                loadingView = null;
            }
        });
    }

    private TextView text(String s) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private static FrameLayout.LayoutParams fill() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private static void remove(View v) {
        // A view that has no parent is left alone.
        if (v != null && v.getParent() != null)
            ((ViewGroup) v.getParent()).removeView(v);
    }
}
