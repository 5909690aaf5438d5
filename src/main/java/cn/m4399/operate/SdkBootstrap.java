package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.component.ActivityLifecycle;

/**
 * Readies the SDK before it talks to its server: from now on the provider follows the activity
 * the player sees.
 */
public class SdkBootstrap {
    private static boolean prepared;

    /**
     * The flag lets the callback be registered once, so each resume is not handled twice.
     */
    public static void prepare() {
        if (prepared) {
            return;
        }
        prepared = true;
        ((Application) AlContext.appContext()).registerActivityLifecycleCallbacks(new ActivityLifecycle() {
            @Override
            public void onActivityResumed(Activity activity) {
                SdkProvider.getInstance().attachActivity(activity);
            }
        });
    }
}
