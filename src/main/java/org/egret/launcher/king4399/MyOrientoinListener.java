package org.egret.launcher.king4399;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

/**
 * Turns the game over when the device is held the other way up. The screen stays in its family
 * (landscape or portrait) and flips between the two sides of it.
 */
public class MyOrientoinListener extends OrientationEventListener {
    private final Activity activity;
    /** The game's switch; the sensor itself is turned on and off with enable() and disable(). */
    public boolean enabled = true;
    /** How many readings in a row must show the other side before the screen turns. */
    public int maxCountToRotate = 3;
    /**
     * -1 means no side is pending.
     */
    private int target = -1;
    private int count;

    public MyOrientoinListener(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        int wanted = sideOf(degrees);
        // Any reading that is disabled, unknown, between bands or already shown clears the pending
        // side, so only unbroken runs count.
        if (!enabled || wanted == -1 || wanted == activity.getRequestedOrientation()) {
            target = -1;
            count = 0;
            return;
        }
        // A reading for the other side of the pair restarts the count from zero.
        if (wanted != target) {
            target = wanted;
            count = 0;
        }
        // With maxCountToRotate 3, the third matching reading in a row turns the screen; 1 or less
        // turns it on the first.
        if (++count >= maxCountToRotate) {
            activity.setRequestedOrientation(wanted);
            target = -1;
            count = 0;
        }
    }

    private int sideOf(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN)
            return -1;
        // Bands are 60 degrees wide around each side, e.g. portrait is 330..30; readings in the
        // gaps return -1.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (degrees >= 330 || degrees <= 30)
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            if (degrees >= 150 && degrees <= 210)
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else {
            if (degrees >= 240 && degrees <= 300)
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            if (degrees >= 60 && degrees <= 120)
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        return -1;
    }
}
