package cn.m4399.operate.flavor.pad;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * The start-up step of the pad flavor. This build is the phone flavor, so there is nothing to set
 * up and the flow goes on at once.
 */
public class PadFlavor {

    public static void init(Activity activity, AlListener<Void> listener) {
        // Answers at once, on the caller's thread. The activity is not used.
        listener.onFinished(AlResult.OK);
    }
}
