package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.Pair;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Window parameters and screen size shared by the ball, its popup and the close area.
 */
final class FabLayout {

    /**
     * An application window placed by absolute x/y from the top left; it takes no focus, so touches
     * outside it reach the activity.
     */
    static WindowManager.LayoutParams createParams(Context context) {
        // TYPE_APPLICATION ties the window to an activity's token. NO_LIMITS lets the ball sit
        // partly off screen, and LAYOUT_IN_SCREEN measures from the screen's corner.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // With this gravity, lp.x and lp.y are absolute pixels from the top left.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        return lp;
    }

    /**
     * (width, height) of the whole display in its current rotation.
     */
    static Pair<Integer, Integer> screenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return new Pair<>(size.x, size.y);
    }
}
