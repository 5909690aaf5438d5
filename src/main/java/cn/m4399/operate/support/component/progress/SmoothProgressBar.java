package cn.m4399.operate.support.component.progress;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Line progress of a web page; it hides itself once the page is fully loaded.
 */
public class SmoothProgressBar extends ProgressBar {

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void changeProgress(int progress, boolean smooth) {
        // At 100 or more it hides; any lower value shows it again, such as when a new page starts
        // loading.
        setVisibility(progress >= 100 ? GONE : VISIBLE);
        // Animated setProgress exists only from API 24; older versions jump.
        if (smooth && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setProgress(progress, true);
        } else {
            setProgress(progress);
        }
    }
}
