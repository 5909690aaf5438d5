/*
 * Hosts the Egret native player as the game's activity. onCreate builds the player, shows a
 * loading view on a plain FrameLayout and registers the JavaScript bridge interfaces. It then
 * fetches a remote config whose callback passes the game URL to startNativeLauncher, which swaps
 * the content view to the player's layout and moves the loading view onto it. Key presses, stop
 * events and scan results go to the script side through JsProxy. Lifecycle callbacks pause and
 * resume the player, open and close the SQLite link, and tear down the orientation listener.
 */
package org.egret.launcher.king4399;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.Hashtable;
import java.util.Map;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.launcher.king4399.zxing.android.CaptureActivity;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

import yeer.egret.ComCallBack;
import yeer.egret.ConfigHelper;
import yeer.egret.LoadingViewHelper;
import yeer.share.ShareMgr;
import yeer.utils.SqliteHelper;

public class MainActivity extends Activity {
    private final String TAG = "MainActivity";
    /**
     * Assigned first in onCreate, so code reached during setup can already find the activity
     * through this static field.
     */
    public static MainActivity main;
    private EgretNativeAndroid nativeAndroid;
    FrameLayout rootView;
    private JsProxy jsproxy;
    LoadingViewHelper lh;
    /**
     * Created already enabled by Utils.createAutoRotaion in onCreate. The config callback later
     * sets whether it is enabled and its maximum rotation count.
     */
    public MyOrientoinListener orientoinListener;
    public SqliteHelper sqliteHelper;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        //使用系统MultiDex的时候，需要在该方法里调用，否则需要配置proguard.
        MultiDex.install(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        main = this;
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The player must exist before the GL check, the config fields and setExternalInterfaces,
        // because all of them use it.
        nativeAndroid = new EgretNativeAndroid(this);

        // Without OpenGL ES 2.0, setup stops here: no content view, bridge or config fetch
        // happens, so lh, jsproxy and orientoinListener stay unset.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        String apk_pkgname;
        // This lookup only gates share setup. If it throws, ShareMgr is not initialised. The file
        // provider authority is the package name plus ".fileProvider".
        try {
            apk_pkgname = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
        } catch (Exception e) {
            e.printStackTrace();
            apk_pkgname = null;
        }

        if (apk_pkgname != null) {
            ShareMgr.ins.init(this, getPackageName() + ".fileProvider");
        }
        // These player settings are made here, before startNativeLauncher calls initialize from
        // the config callback.
        nativeAndroid.config.showFPS = true;//加载层面显示Fps
        nativeAndroid.config.fpsLogTime = 30; //30秒统计一次平均fps
        nativeAndroid.config.disableNativeRender = true;
        nativeAndroid.config.clearCache = true;
        nativeAndroid.config.loadingTimeout = 0;//加载超时,0表示禁用,单位毫秒
        nativeAndroid.config.useCutout = true;
        nativeAndroid.config.immersiveMode = true;
        // The loading view first lives on this FrameLayout. startNativeLauncher later replaces the
        // content view and moves the loading view over to the player's root layout.
        rootView = new FrameLayout(this);
        setContentView(rootView);
        initLoadingView();
        // The bridge is registered before the config fetch. startNativeLauncher sets
        // jsproxy.enabled only after initialize succeeds.
        setExternalInterfaces();

        CrashReport.setIsDevelopmentDevice(getApplicationContext(), BuildConfig.DEBUG);
        // BuildConfig.DEBUG parses "false", so the crash reporter starts with the
        // development-device and debug flags off.
        CrashReport.initCrashReport(getApplicationContext(), "BUGLY_APP_ID", BuildConfig.DEBUG);
        //拉取config配置信息
        orientoinListener=Utils.createAutoRotaion(this);
        final ConfigHelper configure = new ConfigHelper();
        configure.init("game_config", this, nativeAndroid);
        // The query comes from Utils.getConfigUrlParams, which merges device info, os, a random
        // rand_ and the entries given here. With SDK_TYPE "pt" and CLIENT_MODE "0", it contains
        // channelSdk=pt and mode=0, in hash-map order.
        String gameUrl = "https://game-config.example/game_h5/server/ctlcenter/appConfig/getConfig_v2.php";
        String params = Utils.getConfigUrlParams(this, Utils.createMap(new Object[] {"channelSdk", BuildConfig.SDK_TYPE,"mode",BuildConfig.CLIENT_MODE}));
        configure.start(gameUrl + "?" + params,
                new ComCallBack<ConfigHelper>() {
                    @Override
                    public void CallBack(ConfigHelper result) {
                        // Launches the game with the fetched URL, then applies rotation settings.
                        // A negative cfg_auto_rotate_max_count keeps the listener's current
                        // maxCountToRotate: for example, -1 is ignored, while 0 or 3 replaces it.
                        startNativeLauncher(result.cfg_gameUrl);
                        orientoinListener.enabled=result.cfg_auto_rotate;
                        if(result.cfg_auto_rotate_max_count>=0)
                        {
                            orientoinListener.maxCountToRotate=result.cfg_auto_rotate_max_count;
                        }
                    }
                });
        //软键盘始终隐藏
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The version label joins VERSION_NAME and VERSION_CODE, giving "2.2.3:25091001". The splash
     * is added only when the package name contains "hdczjh2.m4399", as APPLICATION_ID does.
     */
    void initLoadingView() {
        lh = new LoadingViewHelper();
        lh.init(this, rootView);
        String vstr = BuildConfig.VERSION_NAME + ":" + BuildConfig.VERSION_CODE;
        lh.showLoadingView(R.drawable.loading, "\u52a0\u8f7d\u4e2d...", vstr);
        //只有该包名显示闪屏
        if (this.getPackageName() != null && this.getPackageName().contains("hdczjh2.m4399"))
            lh.showSplash(R.drawable.splash, 3d);
    }

    /**
     * Called from the config callback. On success it enables the JS proxy, makes the player's root
     * layout the content view and reparents the loading view onto that layout, so the loading view
     * can still be hidden after the switch.
     */
    void startNativeLauncher(String url) {
        if (url.isEmpty())
            Toast.makeText(this, "\u5fc5\u987b\u6709\u6e38\u620f\u8def\u5f84.", Toast.LENGTH_LONG).show();
        boolean initialized = nativeAndroid.initialize(url);

        if (!initialized) {
            Toast.makeText(this, "Initialize native failed.",
                    Toast.LENGTH_LONG).show();

            return;
        } else {
            jsproxy.enabled = true;
            setContentView(nativeAndroid.getRootFrameLayout());
            // 切换内容视图后，更新lh的父视图
            lh.changeParentView(nativeAndroid.getRootFrameLayout());
        }
    }

    /**
     * Lets other classes dismiss the loading view. The script side does the same through
     * hideLoadingView2.
     */
    public void hideLoadingView() {
        lh.hideLoadingView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses and resumes the player together with the activity.
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }


    /**
     * Every key is first reported to the script as key_down with its keyCode. Back is always
     * consumed by returning true, so the system does not handle it. Back shows the SDK quit dialog
     * when GameCfg.ins.useShowExitDialog is set, and in every case it also sends back_keydown with
     * an empty map.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.jsproxy != null) {
            Map<String, Object> qdata = new Hashtable<>();
            qdata.put("keyCode", keyCode);
            this.jsproxy.dispathEvent("key_down", qdata);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                //是否使用SDK自定义的退出界面
                if (GameCfg.ins.useShowExitDialog) {
                    final Activity activity=this;
                    // The app exits only when the user confirms in the SDK dialog.
                    // destoySDKandExitGame finishes the task and ends the process.
                    OperateCenter.getInstance().shouldQuitGame(this, new OperateCenter.OnQuitGameListener() {
                        @Override
                        public void onQuitGame(boolean isExit) {
                            if (isExit) {
                                PT.ins.destoySDKandExitGame(activity);
                            }
                        }
                    });
                }
                if (this.jsproxy != null) {
                    Map<String, Object> qdata = new Hashtable<>();
                    this.jsproxy.dispathEvent("back_keydown", qdata);
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Null-checked wrappers, so other classes can send events before setExternalInterfaces has
     * created the proxy.
     */
    void jsproxy_dispathEvent(String eventName) {
        if (this.jsproxy != null)
            this.jsproxy.dispathEvent(eventName);
    }

    void jsproxy_dispathEvent(String eventName, Object data) {
        if (this.jsproxy != null)
            this.jsproxy.dispathEvent(eventName, data);
    }

    private void setExternalInterfaces() {
        // JsProxy gets the player so that regist can attach its own interfaces to it.
        this.jsproxy = new JsProxy(this, nativeAndroid);
        this.jsproxy.regist();

        // Lets the script dismiss the loading view. The message body is ignored.
        this.nativeAndroid.setExternalInterface("hideLoadingView2", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                MainActivity.this.lh.hideLoadingView();
                Log.d(TAG, "hideLoadingView2");
            }
        });

        // Echoes script messages back: "hi" is logged and then returned through sendToJS as
        // "Native get message: hi".
        this.nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String result = "Native get message: " + message;
                Log.d(TAG, result);
                nativeAndroid.callExternalInterface("sendToJS", result);
            }
        });


        // Expects JSON such as {"state":"running"}. Text that is not JSON, or that has no state
        // key, is logged as an error and dropped. The raw message is logged either way.
        this.nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    JSONObject jso = new JSONObject(message);
                    String event = jso.getString("state");
                    handleStateEvent(event);
                } catch (JSONException e) {
                    Log.e(TAG, " onState message failed to analyze");
                }

                Log.e(TAG, "Native get onState message: " + message);
            }
        });
    }

    /**
     * Only "starting" and "running" are recognised, and both are only logged. Any other state
     * matches no case and does nothing.
     */
    private void handleStateEvent(String event) {
        switch (event) {
            case "starting":
                Log.e(TAG, "stateEngineStarted");
                break;
            case "running":
                Log.e(TAG, "stateEngineRunning");
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Version 1 is passed to SqliteHelper.getInstance. The write link opened here on each
        // start is closed again in onStop.
        sqliteHelper = SqliteHelper.getInstance(this, 1);
        sqliteHelper.openWriteLink();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        // app_stop is dispatched before super.onStop and before the database link closes.
        if (this.jsproxy != null) {
            Map<String, Object> data = new Hashtable<>();
            this.jsproxy.dispathEvent("app_stop", data);
        }
        super.onStop();
        sqliteHelper.closeLink();
    }

    @Override
    protected void onDestroy() {
        // PT.ins.destroy runs first, then Utils.onDestroy disables and clears the orientation
        // listener created in onCreate.
        super.onDestroy();
        PT.ins.destroy();
        Utils.onDestroy();
    }

    /**
     * Request code matched in onActivityResult to pick out CaptureActivity results. The two keys
     * name the decoded text and bitmap extras.
     */
    private static final int REQUEST_CODE_SCAN = 0x0000;
    private static final String DECODED_CONTENT_KEY = "codedContent";
    private static final String DECODED_BITMAP_KEY = "codedBitmap";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan that returns data is handled. Its decoded text goes to the script
        // through showScanResult. Cancellations and other request codes are ignored.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String content = data.getStringExtra(DECODED_CONTENT_KEY);
                Bitmap bitmap = data.getParcelableExtra(DECODED_BITMAP_KEY);
                Utils.createMap(new Object[] {"code",0,"content",content});
                jsproxy.launcher.callExternalInterface("showScanResult", content);
            }
        }
    }

    /**
     * Opens WebViewActivity on the given URL with no transition animation.
     */
    public void open4399bbs(String url) {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("url", url);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }

    /***
     * 开始扫描
     */
    public void goScan() {
        // Permission request code 1 is matched in onRequestPermissionsResult, which starts the
        // scanner once access is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 如果没有获取相机权限，将执行以下代码来请求权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            // 已经获得权限
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SCAN);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-checks the permission directly rather than reading grantResults. It then either
        // starts the scanner or shows a toast.
        if (requestCode == 1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // 用户授予了相机权限
                Intent intent = new Intent(this, CaptureActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SCAN);
            } else {
                Toast.makeText(this, "'\u626b\u4e00\u626b' \u65e0\u6cd5\u83b7\u53d6\u7167\u76f8\u673a\u6743\u9650", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
