/*
 * Hosts the user-center web page in a full-width dialog and passes native events into it by
 * calling opeApi JavaScript methods on the embedded web view. show() sets up an SDK observer, a
 * close receiver, a network watcher, a rotation-vector sensor and a video broadcast receiver, and
 * dismiss() releases each of them, so the two must stay paired. initView() installs a JavaScript
 * bridge whose hidePlaceholder callback marks the page ready. isAtEntryPage() combines that flag
 * with a URL comparison to choose the back-key behaviour and to decide when to send first-open
 * notifications. An inner chrome client drives fullscreen video, and it mutes, plays or pauses the
 * page's thread_video element depending on the network type.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.PaySession;
import cn.m4399.operate.MediaLifecycle;
import cn.m4399.operate.MessageModuleRequest;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.extension.fab.FabRedDotChecker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog extends HtmlDialog implements SensorEventListener, Observer {
    /**
     * Action string suffixed with the configured game key, so the video receiver reacts only to
     * broadcasts that carry this exact action. It is computed once, at class initialisation, from
     * OperateCenter's config.
     */
    public static final String recoverVideoAction =
            "VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE"
                    + OperateCenter.getInstance().getConfig().getGameKey();
    private final String extraParam;
    /**
     * Gate used by isAtEntryPage. It becomes true when the page's hidePlaceholder callback runs
     * and false again when a load error occurs.
     */
    private volatile boolean pageReady;
    private BroadcastReceiver userCenterReceiver;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    private MediaLifecycle mediaLifecycle;
    private VideoActionBroadcastReceiver videoReceiver;

    /**
     * Last display rotation handled by onSensorChanged. The initial -1 differs from any real
     * rotation, so the first rotation sensor event always applies notch visibility.
     */
    private int lastRotation = -1;
    /**
     * When false, show() and the hidePlaceholder callback send the page its first-open and visible
     * notifications. It can be changed later through setFromCache.
     */
    private boolean fromCache;
    private final boolean changeScreen;

    public UserCenterDialog(Activity activity, String entry, String extraParam,
                            boolean fromCache, boolean changeScreen) {
        super(activity, entry, 2,
                new AbsDialog.Builder().layout(Res.layout("m4399_ope_uc_dialog"))
                        .width(-1)
                        .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog"))
                        .theme(Res.style("m4399.Operate.UserCenterDialog.Theme"))
                        .cancelable(true));
        // The owner activity is set at once because the receivers, the network watcher, the sensor
        // rotation lookup and UI-thread posting all go through getOwnerActivity().
        setOwnerActivity(activity);
        this.extraParam = extraParam;
        this.fromCache = fromCache;
        this.changeScreen = changeScreen;
    }

    /**
     * Fetches the message module. When the request succeeds and FabRedDotChecker does not report
     * the returned id as read, it tells the page to show the message red dot. Failed results are
     * dropped silently.
     */
    private void checkMessageRedDot() {
        new MessageModuleRequest().fetch(new AlListener<JSONModel>() {
            @Override
            public void onFinished(final AlResult<JSONModel> result) {
                if (!result.success()) return;
                String moduleId =
                        result.data().json().optString("id");
                if (new FabRedDotChecker().isRead(moduleId)) return;
                alWebView.invokeJsMethod("opeApi.onMSGRedDotVisible");
            }
        });
    }

    /**
     * Sends touches near the dialog's edge to the floating button's outside-touch handler. Both
     * offsets are read from the window once, when the listener is bound. In portrait, a press
     * inside the bottom heightOffset pixels counts. In landscape, a press left of width minus
     * widthOffset counts; for example, with width 1000 and widthOffset 300, x=650 triggers and
     * x=750 does not.
     */
    private void bindTouchListener() {
        final int widthOffset =
                WindowLayoutHelper.getWindowMetric(getWindow(), "right");
        final int heightOffset =
                WindowLayoutHelper.getWindowMetric(getWindow(), "height");
        findViewById(Res.id("m4399_native_webview")).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            int x = (int) event.getX();
                            int y = (int) event.getY();
                            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                                if (y > v.getHeight() - heightOffset) {
                                    SdkProvider.getInstance().fab().onOutsideTouch();
                                }
                            } else {
                                if (x < v.getWidth() - widthOffset) {
                                    SdkProvider.getInstance().fab().onOutsideTouch();
                                }
                            }
                        }
                        // Returning false leaves every touch to the web view, so the page still
                        // scrolls and receives clicks.
                        return false;
                    }
                });
    }

    /**
     * Both scripts look up the page element with id thread_video. The outer braces give each
     * script its own block scope.
     */
    private void pauseVideo() {
        evaluateJs("{document.getElementById('thread_video').pause();}");
    }

    private void playVideo() {
        evaluateJs("{document.getElementById('thread_video').play();}");
    }

    // 根据网络情况播放或暂停当前视频
    private void applyNetworkMediaPolicy() {
        // The video is always muted first. It is then paused on mobile data and played on Wi-Fi;
        // any other network type leaves the play state as it was.
        muteVideo(true);
        String networkType = Device.networkType();
        if (Device.networkTypeIsMobile(networkType)) {
            pauseVideo();
        } else if (Device.networkTypeIsWifi(networkType)) {
            playVideo();
        }
    }

    @Override
    public void dismiss() {
        // Teardown mirrors show(). Fields are reset to null after release, so the next show()
        // registers the close receiver, the sensor listener and the video receiver again.
        SdkProvider.getInstance().deleteObserver(this);
        if (userCenterReceiver != null) {
            WindowLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), userCenterReceiver);
            userCenterReceiver = null;
        }
        super.dismiss();

        NetworkWatcher.unregister(getOwnerActivity());

        if (sensorManager != null) {
            sensorManager.unregisterListener(UserCenterDialog.this, rotationSensor);
            sensorManager = null;
        }

        unregisterVideoReceiver(getOwnerActivity());
    }

    public void loadBlankPage() {
        if (alWebView != null) alWebView.loadUrl("about:blank");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Hardware acceleration is forced on the dialog's own window, whatever the owner activity
        // uses.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        WindowLayoutHelper.setTransparentSystemBars(window);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the entry page, Back is handed to the page through opeApi.onBackPressed. On any other
        // page, or before the page is ready, the whole dialog is cancelled. In both cases the key
        // is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isAtEntryPage()) {
                alWebView.invokeJsMethod("opeApi.onBackPressed");
            } else {
                cancel();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The rotation-vector sensor only serves as a frequent trigger. The rotation actually
        // applied comes from the owner activity's display, and notch handling reruns only when
        // that value changes.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            int rotation = getOwnerActivity().getWindowManager().getDefaultDisplay().getRotation();
            if (lastRotation != rotation) {
                lastRotation = rotation;
                WindowLayoutHelper.applyNotchVisibility(getWindow(), rotation);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mediaLifecycle is created in initView, so initView must have run before onStart. onStop
        // undoes these steps in reverse order.
        mediaLifecycle.resume();
        mediaLifecycle.register(getOwnerActivity());
        alWebView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mediaLifecycle.unregister(getOwnerActivity());
        mediaLifecycle.pause();
        alWebView.onPause();
    }

    @Override
    public void onUrlError(String url, String description) {
        super.onUrlError(url, description);
        // On a load failure, the error container replaces the web view, secondary windows are told
        // to close, the placeholder hides, and pageReady drops so that Back cancels the dialog
        // instead of reaching the page. Clicking the error view retries only when the network is
        // valid; the retry restores the views and reloads pageUrl.
        final View container = findViewById(Res.id("m4399_ope_id_container"));
        container.setVisibility(View.VISIBLE);
        alWebView.setVisibility(View.GONE);
        WindowLayoutHelper.sendViceCloseBroadcast(getOwnerActivity());
        WindowLayoutHelper.setPlaceholderVisibility(this, View.GONE);
        setPageReady(false);
        errorView.findViewById(Res.id("m4399_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AlChecker.isNetworkValid()) return;
                WindowLayoutHelper.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                alWebView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
                alWebView.reloadUrl(pageUrl);
            }
        });
    }

    public boolean isAtEntryPage() {
        if (alWebView == null) return false;
        // The dialog is at the entry page only when the web view's entry URL equals the recovery
        // lookup for pageUrl and the page has reported ready. Without a web view the answer is
        // false.
        String bkUrl = NetworkContext.recovery().lookup(pageUrl);
        String prevUrl = alWebView.getEntryUrl();
        AlContext.supportLog.v("******: bkUrl: {0}, prevUrl: {1}", bkUrl, prevUrl);
        return prevUrl.equals(bkUrl) && pageReady;
    }

    @Override
    public void show() {
        // The page hears onShowVisible (when not cached) and onChangeScreen (when requested)
        // before any listener is registered.
        super.show();

        if (!fromCache && alWebView != null) {
            alWebView.invokeJsMethod("opeApi.onShowVisible");
        }
        WindowLayoutHelper.setScreenDirty(true);

        if (changeScreen && alWebView != null) {
            alWebView.invokeJsMethod("opeApi.onChangeScreen");
        }
        WindowLayoutHelper.adjustDialogButtons(this);

        SdkProvider.getInstance().addObserver(this);

        // Registered only when no close receiver is held. dismiss() nulls the field, so a later
        // show registers a new one.
        if (userCenterReceiver == null) {
            userCenterReceiver =
                    WindowLayoutHelper.registerCloseReceiver(getOwnerActivity(), this, "userCenter");
        }

        // Each network change is forwarded to the page as its state string, as long as the web
        // view exists.
        NetworkWatcher.register(getOwnerActivity(), new NetworkWatcher.Callback() {
            @Override
            public void onNetworkChanged(String state) {
                if (alWebView != null) {
                    alWebView.invokeJsMethod("opeApi.networkChange", state);
                }
            }
        });

        // Notch visibility is applied at once for the current rotation, without waiting for a
        // sensor event.
        WindowLayoutHelper.applyNotchVisibility(getWindow(), WindowLayoutHelper.getDisplayRotation());

        // This covers a page that is already ready at its entry URL. For a fresh page, the
        // hidePlaceholder callback sends onFirstOpenWindow instead.
        if (!fromCache && isAtEntryPage() && alWebView != null) {
            alWebView.invokeJsMethod("opeApi.onFirstOpenWindow");
        }

        // The sensor service comes from the application context. The field is nulled in dismiss(),
        // so each show after a dismiss registers the listener exactly once.
        if (sensorManager == null) {
            sensorManager =
                    (SensorManager) AlContext.appContext().getSystemService(
                            Context.SENSOR_SERVICE);
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(UserCenterDialog.this, rotationSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        // 刷新页面
        if (PaySession.instance().isRechargeChanged() && alWebView != null) {
            // The recharge flag and the coupon flag each fire once: a flag is cleared right after
            // the page is notified, and only while the web view exists.
            alWebView.invokeJsMethod("opeApi.onRecharge");
            PaySession.instance().setRechargeChanged(false);
        }

        if (CouponManager.getInstance().isShown() && alWebView != null) {
            alWebView.invokeJsMethod("opeApi.onCouponReceive");
            CouponManager.getInstance().setShown(false);
        }

        registerVideoReceiver(getOwnerActivity());
    }

    /**
     * This empty override means the superclass implementation is never called when the dialog
     * window detaches.
     */
    @Override
    public void onDetachedFromWindow() {
        // do nothing
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Serialises the SDK cache JSON and removes every occurrence of the current uid followed
        // by a hyphen, so uid-prefixed keys reach the page without the prefix. For example, with
        // uid 42, {"42-c1":1} becomes {"c1":1}. The pattern is treated as a regular expression by
        // replaceAll.
        String couponStatus =
                SdkProvider.getInstance().cache().json().toString()
                        .replaceAll(SdkProvider.getInstance().getUser().uid + "-", "");
        if (alWebView != null) {
            alWebView.invokeJsMethod("opeApi.couponRenderStatus", couponStatus);
        }
        // Same one-time coupon notification as in show(), checked again on every focus change.
        if (CouponManager.getInstance().isShown()) {
            alWebView.invokeJsMethod("opeApi.onCouponReceive");
            CouponManager.getInstance().setShown(false);
        }
        // The page is notified before the superclass handles the focus change.
        super.onWindowFocusChanged(hasFocus);
    }
    @Override
    public void update(Observable o, Object data) {
        // Only notifications whose payload is a UserModel matter. They make the page refresh its
        // user data and close secondary windows; other payloads are ignored.
        if (data instanceof UserModel) {
            if (alWebView != null) {
                alWebView.invokeJsMethod("opeApi.onUserRefresh");
            }
            WindowLayoutHelper.sendViceCloseBroadcast(getOwnerActivity());
        }
    }

    private void registerVideoReceiver(Activity activity) {
        // The null check prevents double registration across repeated shows. The receiver is
        // registered on the application rather than the activity. API 33 and later take an
        // explicit export flag, and RECEIVER_EXPORTED lets broadcasts from outside the app reach
        // it.
        if (videoReceiver != null) return;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(recoverVideoAction);
        videoReceiver = new VideoActionBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getApplication().registerReceiver(videoReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            activity.getApplication().registerReceiver(videoReceiver, intentFilter);
        }
    }

    private void unregisterVideoReceiver(Activity activity) {
        if (videoReceiver != null) {
            // Unregistering goes through the same activity's application that was used for
            // registration. Nulling the field allows a later registration.
            activity.getApplication().unregisterReceiver(videoReceiver);
            videoReceiver = null;
        }
    }

    private void muteVideo(boolean isMute) {
        // %b writes the boolean into the script as the literal true or false.
        evaluateJs(String.format("{document.getElementById('thread_video').muted = %b;}", isMute));
    }

    private void evaluateJs(String js) {
        // evaluateJavascript is available from KitKat onward, and its result is discarded. Older
        // versions fall back to loading a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alWebView.evaluateJavascript(js, null);
        } else {
            alWebView.loadUrl("javascript:" + js);
        }

    }

    public void setPageReady(boolean ready) {
        this.pageReady = ready;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    @Override
    protected void initView() {
        super.initView();
        // The media lifecycle is bound to the web view here, which is why onStart and onStop rely
        // on initView having run first.
        mediaLifecycle = new MediaLifecycle(getOwnerActivity().getApplication(), alWebView);

        alWebView.setTranslate();
        // The bridge is exposed to the page as opeNativeApi. JavascriptInterface methods are
        // called on a background thread, so the follow-up work is posted to the owner activity's
        // UI thread.
        alWebView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), alWebView, this, extraParam) {
            @Override
            @JavascriptInterface
            public void hidePlaceholder() {
                super.hidePlaceholder();
                UserCenterDialog.this.getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // pageReady is set only after this check. For a fresh, uncached page,
                        // isAtEntryPage is still false here, so onFirstOpenWindow is sent.
                        if (!UserCenterDialog.this.fromCache) {
                            if (!UserCenterDialog.this.isAtEntryPage()) {
                                UserCenterDialog.this.alWebView.invokeJsMethod("opeApi.onFirstOpenWindow");
                            }
                        }
                        UserCenterDialog.this.setPageReady(true);
                    }
                });
            }
        }, "opeNativeApi");
        alWebView.setWebChromeClient(new VideoChromeClient(alWebView));
        alWebView.setMediaPlaybackRequiresUserGesture();

        bindTouchListener();
    }

    /**
     * Chrome client that handles fullscreen video, the single message red-dot check and the
     * first-progress placeholder. Its private pauseVideo, playVideo and evaluateJs shadow the
     * dialog's methods of the same names.
     */
    private class VideoChromeClient extends AlWebView.BaseWebChromeClient {
        /**
         * Each flag lets its action run only once per client. A client is created only in
         * initView.
         */
        private boolean firstLoad = true;
        private boolean needsMsgCheck = true;

        public VideoChromeClient(AlWebView webView) {
            super(webView);
        }

        private void setVideoMuted(boolean isMuted) {
            evaluateJs(String.format("{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.muted = %b;\n" +
                    "}\n", isMuted));
        }

        private void pauseVideo() {
            String js =
                    "{\n" +
                            "    let videoEle = document.getElementById('thread_video');\n" +
                            "    videoEle.pause();\n" +
                            "}";
            evaluateJs(js);
        }

        private void playVideo() {
            String js =
                    "{\n" +
                            "    let videoEle = document.getElementById('thread_video');\n" +
                            "    videoEle.play();\n" +
                            "}";
            evaluateJs(js);
        }

        @Override
        public void onHideCustomView() {
            // Leaving fullscreen closes the fullscreen host and then re-applies the muted,
            // network-dependent policy: paused on mobile data, playing on Wi-Fi.
            FullscreenVideo.hide();
            UserCenterDialog.this.applyNetworkMediaPolicy();
            setVideoMuted(true);

            String networkType = Device.networkType();
            if (Device.networkTypeIsMobile(networkType)) {
                pauseVideo();
            } else if (Device.networkTypeIsWifi(networkType)) {
                playVideo();
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The red-dot request waits until progress reaches 100, meaning the page has fully
            // loaded.
            if (newProgress > 99 && needsMsgCheck) {
                UserCenterDialog.this.checkMessageRedDot();
                needsMsgCheck = false;
            }
            // The placeholder is shown on the first progress callback, whatever its value. It is
            // removed later through the page's hidePlaceholder call.
            if (firstLoad) {
                WindowLayoutHelper.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                firstLoad = false;
            }
        }

        @Override
        public void onShowCustomView(View view, final WebChromeClient.CustomViewCallback callback) {
            // The page's video view moves into FullscreenVideo. When that host finishes, WebView's
            // callback is told the custom view is hidden. In fullscreen the video is unmuted and
            // played whatever the network type.
            FullscreenVideo.show(UserCenterDialog.this.getOwnerActivity(), UserCenterDialog.this.mediaLifecycle,
                    view, new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> result) {
                            callback.onCustomViewHidden();
                        }

                    });
            setVideoMuted(false);
            playVideo();
        }

        private void evaluateJs(String js) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                UserCenterDialog.this.alWebView.evaluateJavascript(js, null);
            } else {
                UserCenterDialog.this.alWebView.loadUrl("javascript:" + js);
            }
        }
    }

    /**
     * Re-applies the muted, network-dependent play state whenever the game-specific recover action
     * arrives. It is registered in show() and removed in dismiss().
     */
    public class VideoActionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (recoverVideoAction.equals(action)) {
                applyNetworkMediaPolicy();
            }
        }
    }
}
