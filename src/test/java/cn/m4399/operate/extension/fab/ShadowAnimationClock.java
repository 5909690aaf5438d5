package cn.m4399.operate.extension.fab;

import android.os.SystemClock;
import android.view.animation.AnimationUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric's paused looper the clock stands still while queued messages run, so an animation that
 * posts itself again (the ball's snap, a Scroller driven by View.post) would never end. Here animation time
 * also counts the real time gone by, as on a device.
 */
@Implements(AnimationUtils.class)
public class ShadowAnimationClock {
    private static final long START = System.nanoTime();

    @Implementation
    protected static long currentAnimationTimeMillis() {
        // Looper time plus the real milliseconds since class load. With 250,000,000 ns gone, 250
        // ms is added, so an animation that reposts itself still reaches its end.
        return SystemClock.uptimeMillis() + (System.nanoTime() - START) / 1000000;
    }
}
