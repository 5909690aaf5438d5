package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;

import cn.m4399.operate.support.component.ActivityLifecycle;

import org.json.JSONObject;

/**
 * Follows a jump into another app: the report data is marked a success, and once the game's
 * activity gives way to it, the listener gets code 0.
 */
public class ThirdPartyJump {

    public static void attach(final Activity activity, final OpeResultListener listener, final JSONObject data) {
        try {
            // Marked before the other app is seen, so the data says success even if that app never
            // opens.
            data.put("jumpResult", "success");
        } catch (Exception ignored) {
            // The key is never null.
        }
        final Application app = activity.getApplication();
        app.registerActivityLifecycleCallbacks(new ActivityLifecycle() {
            @Override
            public void onActivityPaused(Activity paused) {
                // Pauses of other activities are ignored; the first pause of this activity counts
                // as the jump.
                if (paused != activity) {
                    return;
                }
                // Unregistered first, so the listener hears the result only once.
                app.unregisterActivityLifecycleCallbacks(this);
                listener.onResult(0, "success");
            }
        });
    }
}
