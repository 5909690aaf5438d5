/*
 * Ties a web view's media to a single activity. Once registered, the object receives the
 * application's activity callbacks and calls the web view's onResume or onPause only when the held
 * activity resumes or pauses. Registering again first drops the earlier registration, and
 * unregister acts only for the activity currently held.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;

import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * Pauses and resumes the media of a web page with the activity that shows it.
 */
public class MediaLifecycle extends ActivityLifecycle {
    private final Application application;
    private final AlWebView webView;
    private Activity activity;

    public MediaLifecycle(Application application, AlWebView webView) {
        this.application = application;
        this.webView = webView;
    }

    public void resume() {
        webView.onResume();
    }

    public void pause() {
        webView.onPause();
    }

    public void register(Activity activity) {
        // Removes the callbacks held for the previous activity so they are not registered twice;
        // on the first call the field is null and unregister does nothing.
        unregister(this.activity);
        this.activity = activity;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void unregister(Activity activity) {
        if (activity != null && activity == this.activity) {
            application.unregisterActivityLifecycleCallbacks(this);
            this.activity = null;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // Callbacks arrive for every activity of the application, so identity with the held
        // activity filters them.
        if (activity == this.activity) {
            resume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        if (activity == this.activity) {
            pause();
        }
    }
}
