/*
 * Bridges the game's JavaScript layer to native Android features and to the OperateCenter,
 * OperateAction and CrashReport SDKs. regist indexes this object's public methods by name and
 * hooks "runtime_asyncCall": each incoming JSON message names a type, the method "jscall_" + type
 * runs by reflection, and its return value or error goes back on "runtime_asyncCallBack" with the
 * caller's callbackId. Results that arrive later from SDK listeners are sent either to a callback
 * id carried in the request (jsCallbackInvoke, callJsCbdata) or broadcast as a typed event on
 * "runtime_dispathEvent". Every outgoing call is dropped with a warning until enabled is true. The
 * object also keeps a buffer for chunked image data and a flag that makes SDK initialisation run
 * once.
 */
package org.egret.launcher.king4399;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateAction;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.launcher.king4399.yeer.cfg.AppCfg;
import org.egret.runtime.launcherInterface.INativePlayer;

import yeer.share.ShareMgr;
import yeer.utils.DataCleanManager;
import yeer.utils.SqliteHelper;

/**
 * Any public method named "jscall_<type>" can be called from JavaScript by sending that type, so
 * adding or renaming such a method changes the JS-facing API directly.
 */
public class JsProxy {
    public EgretNativeAndroid launcher;
    public Activity activity;
    /**
     * Gates every callExternalInterface in this class; while false, replies and events are logged
     * as warnings and lost, so other code must set it before JavaScript expects answers.
     */
    public boolean enabled = false;

    JsProxy(Activity activity, EgretNativeAndroid launcher) {
        this.activity = activity;
        this.launcher = launcher;
    }
    /**
     * Must run before JavaScript sends calls, since it registers the only handler; the method map
     * is built once here and captured by the handler.
     */
    public void regist() {
        // getMethods returns public methods only, including inherited ones, so package-private
        // helpers such as log and dispathEvent cannot be reached from JavaScript.
        Method[] methods = getClass().getMethods();
        final Map<String, Method> methodMap = new HashMap<String, Method>();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            // Keyed by bare name, so with overloads the later entry replaces the earlier one; each
            // jscall_ method therefore needs a unique name.
            methodMap.put(m.getName(), m);
        }
        // The anonymous handler's own this is the listener object, so the proxy is captured here
        // as the reflective invoke target.
        final JsProxy that = this;
        launcher.setExternalInterface("runtime_asyncCall", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                JsCallParams bean = JSON.parseObject(message, JsCallParams.class);
                // Example: a message {"type":"toast","data":{...},"callbackId":"7"} selects
                // jscall_toast.
                String methodName = "jscall_" + bean.getType();
                Method m = methodMap.get(methodName);
                String err = "";
                Object data = null;
                if (m != null) {
                    try {
                        // A method with no parameters ignores any data sent; otherwise the raw
                        // data object is passed as the single argument, and if its runtime type
                        // does not fit the parameter, invoke throws and the generic catch below
                        // reports it in err.
                        if (m.getParameterTypes().length == 0) {
                            data = m.invoke(that);
                        } else {
                            data = m.invoke(that, bean.getData());
                        }

                    } catch (IllegalAccessException e) {
                        err = "调用方法" + methodName + "错误:" + e.getMessage();
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        // Exceptions thrown inside the called method arrive wrapped, so the
                        // wrapped target is reported rather than the wrapper's message; for
                        // example a NumberFormatException from jscall_pt_showGameCircleDetail ends
                        // up here.
                        err = "调用方法" + methodName + "错误:" + e.getTargetException();
                        e.printStackTrace();
                    } catch (Exception e) {
                        err = "调用方法" + methodName + "错误:" + e.getMessage();
                        e.printStackTrace();
                    }
                } else {
                    // An unknown type still produces a reply, so the JavaScript caller's pending
                    // callback is always answered, here with null data and an error string.
                    err = "不存在方法:" + methodName;
                }
                // err stays "" on success and data is the method's return value (null for void
                // methods); type and callbackId are echoed so the JavaScript side can match the
                // reply to its request.
                JsCallParams result = new JsCallParams();
                result.setErr(err);
                result.setData(data);
                result.setType(bean.getType());
                result.setCallbackId(bean.getCallbackId());
                String json = JSON.toJSONString(result);
                Log.d("hd", "runtime_asyncCallBack:" + json);
                log("runtime_asyncCallBack:" + json);
                if (enabled) {
                    launcher.callExternalInterface("runtime_asyncCallBack", json);
                } else {
                    Log.w("egret JsProxy", "要先启用enable 才能调用callExternalInterface");
                }
            }
        });
    }

    void log(String msg) {
        Log.i("egret 4399 pt sdk log:", "pt sdk: " + msg);
    }


    /**
     * Sends a late reply for an asynchronous SDK result to a callback id the JavaScript side
     * supplied earlier; unlike the reply in regist it carries no type field.
     */
    void jsCallbackInvoke(String id, Object data, String err) {
        JsCallParams result = new JsCallParams();
        result.setErr(err);
        result.setData(data);
        result.setCallbackId(id);
        String json = JSON.toJSONString(result);
        if (enabled) {
            launcher.callExternalInterface("runtime_asyncCallBack", json);
        } else {
            Log.w("egret JsProxy", "要先启用enable 才能调用callExternalInterface");
        }
    }

    /**
     * cbData maps listener names to callback ids; when the name is absent nothing is sent, so
     * JavaScript registers only the callbacks it wants. cbData itself must not be null.
     */
    public void callJsCbdata(JSONObject cbData, String name, Object data, String err) {
        if (cbData.containsKey(name)) {
            jsCallbackInvoke(cbData.getString(name), data, err);
        }
    }

    //回调js
    void dispathEvent(String type) {
        dispathEvent(type, null);
    }

    /**
     * Broadcasts an event rather than answering one request, so any JavaScript listener for type
     * receives it; with fastjson's default settings a null data entry is left out of the JSON.
     */
    void dispathEvent(String type, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        result.put("type", type);
        String json = JSON.toJSONString(result);
        if (enabled) {
            launcher.callExternalInterface("runtime_dispathEvent", json);
        } else {
            Log.w("egret JsProxy", "要先启用enable 才能调用callExternalInterface");
        }
    }

    /**
     * duration is passed straight to Toast as its length constant; getIntValue yields 0 when the
     * key is missing, which is the short length.
     */
    public boolean jscall_toast(JSONObject data) {
        Toast.makeText(activity, data.getString("content"), data.getIntValue("duration")).show();
        return true;
    }


    /**
     * Only the exact string "on" enables the flag; any other value disables it. The cast requires
     * the hosting activity to be MainActivity.
     */
    public String jscall_switchAutoRotate(String data) {
        if (data.equals("on")) {
            ((MainActivity) activity).orientoinListener.enabled = true;
        } else {
            ((MainActivity) activity).orientoinListener.enabled = false;
        }
        return "";
    }

    /**
     * The URL is opened with ACTION_VIEW and no exception handling here, so a failure to start the
     * activity surfaces as an error in the reply; jscall_openIntentUrl instead returns false.
     */
    public String jscall_openWeb(String data) { //打开网页
        Uri uri = Uri.parse(data);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(it);
        return "";
    }

    /**
     * Returned as a JSON object; the constant true entries let JavaScript check which optional
     * native features this build provides before calling them.
     */
    public Map jscall_getSystemInfo() { //拿系统参数
        Map m = new HashMap();
        m.put("os_version", Build.VERSION.RELEASE);
        m.put("phone_model", Build.MODEL);
        m.put("phone_brand", Build.BRAND);
        m.put("phone_product", Build.PRODUCT);
        m.put("apk_pkgname", jscall_getApkPkgName());
        m.put("apk_version_name", BuildConfig.VERSION_NAME);
        m.put("apk_version_code", BuildConfig.VERSION_CODE);
        m.put("yeer_func_share", true);
        m.put("isSurpportOpenWeb", true);
        m.put("isSurpportSwitchAutoRotate", true);
        m.put("isSurpport4399NameAuth", true);


        return m;
    }

    /**
     * Reads the package info of this app's own package; any exception is printed and "" is
     * returned instead.
     */
    public String jscall_getApkPkgName() {
        try {
            PackageManager manager = activity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    activity.getPackageName(), 0);
            return info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The parameter shadows the enabled field, so this changes only the shared orientation
     * listener, never the bridge flag; when Utils.curOrientoinListener is null the call does
     * nothing.
     */
    public String jscall_setAutoRotation(boolean enabled) {
        if (Utils.curOrientoinListener != null) {
            if (enabled) {
                Utils.curOrientoinListener.enable();
            } else {
                Utils.curOrientoinListener.disable();
            }
        }
        return "";

    }

    /**
     * Shares only when "data" is present and non-null; packageName and className stay null when
     * absent and are passed as the optional share target.
     */
    public String jscall_yeer_shareIamgeBase64(JSONObject msg) {
        if (msg.containsKey("data")) {
            if (msg.getString("data") != null) {
                String pkg = null;
                if (msg.containsKey("packageName")) {
                    pkg = msg.getString("packageName");
                }
                String className = null;
                if (msg.containsKey("className")) {
                    className = msg.getString("className");
                }

                ShareMgr.ins.showSystemShareImageBase64(
                        msg.getString("data"),
                        msg.getString("content"),
                        msg.getString("title"),
                        msg.getString("dialogTitle"),
                        msg.getString("imgEncode"),
                        pkg,
                        className);
            }
        }
        return "";
    }

    /**
     * Accumulates image data sent in pieces by jscall_yeer_shareIamgeBitmapAsync; it lives on the
     * proxy, so pieces from separate calls join in arrival order.
     */
    StringBuilder _yeer_share_temp_string = new StringBuilder();

    /**
     * Chunked protocol driven by "state": "reset" starts the buffer with the first chunk, "push"
     * appends, "show" shares the whole buffer. Example: reset "AB", push "CD", show shares "ABCD".
     * The buffer is not cleared after show, so each new image should begin with reset; any other
     * state does nothing.
     */
    public String jscall_yeer_shareIamgeBitmapAsync(JSONObject msg) {

        String state = msg.getString("state");
        if (state.equals("push")) {
            _yeer_share_temp_string.append(msg.getString("data"));
        } else if (state.equals("show")) {
            String pkg = null;
            if (msg.containsKey("packageName")) {
                pkg = msg.getString("packageName");
            }
            String className = null;
            if (msg.containsKey("className")) {
                className = msg.getString("className");
            }

            ShareMgr.ins.showSystemShareImageBitmap(
                    _yeer_share_temp_string.toString(),
                    msg.getIntValue("width"),
                    msg.getIntValue("height"),
                    msg.getString("imgEncode"),
                    msg.getString("content"),
                    msg.getString("title"),
                    msg.getString("dialogTitle"),
                    pkg,
                    className);
        } else if (state.equals("reset")) {
            // Replaces rather than clears the buffer, so the reset message itself carries the
            // first chunk.
            _yeer_share_temp_string = new StringBuilder(msg.getString("data"));
        }
        return "";
    }

    /**
     * Same as the base64 share but passes width and height with the data, for raw bitmap data;
     * getIntValue gives 0 for a missing width or height.
     */
    public String jscall_yeer_shareIamgeBitmap(JSONObject msg) {
        if (msg.containsKey("data")) {
            if (msg.getString("data") != null) {
                String pkg = null;
                if (msg.containsKey("packageName")) {
                    pkg = msg.getString("packageName");
                }
                String className = null;
                if (msg.containsKey("className")) {
                    className = msg.getString("className");
                }

                ShareMgr.ins.showSystemShareImageBitmap(
                        msg.getString("data"),
                        msg.getIntValue("width"),
                        msg.getIntValue("height"),
                        msg.getString("imgEncode"),
                        msg.getString("content"),
                        msg.getString("title"),
                        msg.getString("dialogTitle"),
                        pkg,
                        className);
            }
        }
        return "";
    }

    /**
     * Text-only share: null is passed where the image goes, and packageName and className are
     * optional target hints.
     */
    public String jscall_yeer_shareText(JSONObject msg) {
        String pkg = null;
        if (msg.containsKey("packageName")) {
            pkg = msg.getString("packageName");
        }
        String className = null;
        if (msg.containsKey("className")) {
            className = msg.getString("className");
        }


        ShareMgr.ins.showSystemShare(null,
                msg.getString("content"),
                msg.getString("title"),
                msg.getString("dialogTitle"),
                pkg,
                className);

        return "";
    }

    /**
     * Returns the saved file's absolute path, or "" when ShareMgr returns no file.
     */
    public String jscall_yeer_saveBitmpToFile(JSONObject msg) {
        String fname = msg.getString("fileName");
        File path = ShareMgr.ins.saveBitmapStringToFile(
                msg.getString("data"),
                msg.getIntValue("width"),
                msg.getIntValue("height"),
                msg.getString("dirName"),
                fname,
                msg.getString("picEncode")
        );
        // Only the key's presence matters: {"dontToast": false} still suppresses the toasts.
        boolean toast = msg.containsKey("dontToast");
        if (path != null) {
            if (!toast) {
                Toast.makeText(activity, "保存到 " + path.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }

            return path.getAbsolutePath();
        }

        return "";
    }

    /**
     * Writes the image to a file first, then inserts that file into the gallery; the file path is
     * returned whenever the file was written, even if the gallery step fails or the file is later
     * deleted.
     */
    public String jscall_yeer_saveImageFileToGallery(JSONObject msg) {
        String fname = msg.getString("fileName");
        File path = ShareMgr.ins.saveBitmapStringToFile(
                msg.getString("data"),
                msg.getIntValue("width"),
                msg.getIntValue("height"),
                msg.getString("dirName"),
                fname,
                msg.getString("picEncode")
        );
        boolean toast = msg.containsKey("dontToast");
        if (path != null) {
            // Only after a successful gallery insert can the intermediate file be deleted; on
            // failure the file is kept and its path is shown in a toast.
            boolean ret = ShareMgr.ins.saveImageFileToGallery(path, fname, msg.getString("desc"));
            if (ret) {
                if (!toast) {
                    Toast.makeText(activity, "保存成到相册 " + fname, Toast.LENGTH_SHORT).show();
                }
                // deleteSrc true removes the written file once the gallery holds it; false or
                // missing keeps it and toasts its path.
                if (msg.containsKey("deleteSrc")) {
                    if (msg.getBoolean("deleteSrc")) {
                        if (path.exists()) {
                            path.delete();
                        }
                    } else {
                        if (!toast) {
                            Toast.makeText(activity, "保存到 " + path.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (!toast) {
                        Toast.makeText(activity, "保存到 " + path.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                if (!toast) {
                    Toast.makeText(activity, "保存到 " + path.getAbsolutePath(), Toast.LENGTH_LONG).show();
                }
            }

            return path.getAbsolutePath();
        }
        return "";
    }


    /**
     * Clears the "games" directory under the app's internal files directory.
     */
    public String jscall_deleteEgretGameCache() {
        File dir = new File(activity.getFilesDir(), "/games/");
        DataCleanManager.deleteFilesByDirectory(dir);
        return "";
    }

    public String jscall_deleteAppFileDir(String dirName) {
        File base = activity.getFilesDir();
        // File(parent, child) joins the two even with the leading slash, so "cfg" becomes
        // <filesDir>/cfg; a name containing ".." can still point elsewhere, which isWithinDir
        // checks next.
        File dir = new File(base, "/" + dirName);
        // Nothing is deleted unless the resolved path stays under the files directory; for example
        // "../shared_prefs" resolves beside it and is skipped. An empty name resolves to the base
        // itself, which the check accepts.
        if (isWithinDir(base, dir)) {
            DataCleanManager.deleteFilesByDirectory(dir);
        }
        return "";
    }

    /**
     * Same rules as jscall_deleteAppFileDir, but under the app's cache directory.
     */
    public String jscall_deleteAppCacheDir(String dirName) {
        File base = activity.getCacheDir();
        File dir = new File(base, "/" + dirName);
        if (isWithinDir(base, dir)) {
            DataCleanManager.deleteFilesByDirectory(dir);
        }
        return "";
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before comparing; if
     * resolution fails with an IOException it answers false and no deletion happens.
     */
    private static boolean isWithinDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Appending the separator stops a sibling with a longer name from matching: base
            // /x/files does not contain /x/files2.
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

////////////////////////////pt

    private boolean sdk_inied = false;

    /**
     * Runs the SDK setup only once per proxy, using the sdk_inied flag. A repeat call does not
     * re-register listeners; it answers that call's onInitFinished callback at once with the
     * current login state and user, without a "sdk_init" event.
     */
    public String jscall_pt_init(final JSONObject msg) {
        final JSONObject cbData = msg.getJSONObject("cbData");
        if (sdk_inied) {
            callJsCbdata(
                    cbData,
                    "onInitFinished",
                    Utils.createMap(
                            "isLogin",
                            OperateCenter.getInstance().isLogin(),
                            "user",
                            PT.ins.userToMap(OperateCenter.getInstance().getCurrentAccount())
                    ),
                    ""
            );
            return "";
        } else {
            // Set before init starts, so a second call arriving while the first initialisation is
            // still pending takes the replay path above.
            sdk_inied = true;
        }

        // Maps names JavaScript can send for popLogoStyle and popWinPosition to SDK enum
        // constants; a name not listed here yields null for that setting.
        Map enums = Utils.createMap(
                "POPLOGOSTYLE_ONE",
                OperateConfig.PopLogoStyle.POPLOGOSTYLE_ONE,
                "POPLOGOSTYLE_TWO",
                OperateConfig.PopLogoStyle.POPLOGOSTYLE_TWO,
                "POPLOGOSTYLE_THREE",
                OperateConfig.PopLogoStyle.POPLOGOSTYLE_THREE,
                "POS_LEFT",
                OperateConfig.PopWinPosition.POS_LEFT,
                "POS_RIGHT",
                OperateConfig.PopWinPosition.POS_RIGHT,
                "POS_TOP",
                OperateConfig.PopWinPosition.POS_TOP,
                "POS_BOTTOM",
                OperateConfig.PopWinPosition.POS_BOTTOM
        );

        // 1. 声明配置类对象。
        final OperateCenter mOpeCenter = OperateCenter.getInstance();
        // Keys missing from msg fall back to defaults: the game key from AppCfg, debug off, logo
        // style ONE and position LEFT; orientation is always 0.
        OperateConfig config = new OperateConfig.Builder(activity)
                .setGameKey(
                        (msg.containsKey("game_key")) ? (msg.getString("game_key")) : (AppCfg.ptsdk_game_key)
                )
                .setDebugEnabled((msg.containsKey("debugEnabled")) ? (msg.getBoolean("debugEnabled")) : (false))
                .setOrientation(
                        0
                )
                .setSupportExcess(true)
                .setPopLogoStyle(
                        (msg.containsKey("popLogoStyle")) ?
                                ((OperateConfig.PopLogoStyle) enums.get(msg.getString("popLogoStyle")))
                                :
                                (OperateConfig.PopLogoStyle.POPLOGOSTYLE_ONE)
                )
                .setPopWinPosition(
                        (msg.containsKey("popWinPosition")) ?
                                ((OperateConfig.PopWinPosition) enums.get(msg.getString("popWinPosition"))) :
                                (OperateConfig.PopWinPosition.POS_LEFT)
                )
                .compatNotch(true) //开启刘海屏全面屏适配
                .build();
        // The configuration is set before init, so init starts with these settings.
        mOpeCenter.setConfig(config);
// 2. 初始化 SDK
        mOpeCenter.init(activity, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogin, User user) {
                // The listener below is registered once and keeps the first call's cbData, so each
                // SDK event answers those callback ids and also broadcasts an event for any other
                // JavaScript listeners.
                callJsCbdata(
                        cbData,
                        "onInitFinished",
                        Utils.createMap("isLogin", isLogin, "user", PT.ins.userToMap(user)),
                        ""
                );
                dispathEvent(
                        "sdk_init",
                        Utils.createMap(
                                "isLogin",
                                isLogin,
                                "user",
                                PT.ins.userToMap(user)
                        )

                );
            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter) {
                // Logout always reports code 0, with fromUserCenter as given by the SDK.
                Hashtable kv = Utils.createMap(
                        "code",
                        0,
                        "fromUserCenter",
                        fromUserCenter
                );
                callJsCbdata(
                        cbData,
                        "onUserAccountLogout",
                        kv,
                        ""
                );
                dispathEvent(
                        JSEvent.PT_LOGOUT,
                        kv
                );

            }

            @Override
            public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
                // Switches reported through this init listener are always marked success true with
                // code 0, unlike jscall_pt_switchAccount, which forwards the SDK's own values.
                Hashtable kv = Utils.createMap(
                        "user",
                        PT.ins.userToMap(user),
                        "fromUserCenter",
                        fromUserCenter,
                        "success",
                        true,
                        "code",
                        0
                );

                callJsCbdata(
                        cbData,
                        "onSwitchUserAccountFinished",
                        kv,
                        ""
                );
                dispathEvent(
                        JSEvent.PT_SWITCH_USER,
                        kv
                );
            }
        });

        return "";
    }

    /**
     * Reports the SDK version from OperateCenter.getVersion() as {"version": ...}.
     */
    public Object jscall_pt_getInfo() {

        return Utils.createMap(
                "version",
                OperateCenter.getVersion()
        );

    }

    /**
     * Leaves SDK shutdown and process exit to PT.ins.destoySDKandExitGame.
     */
    public String jscall_quitGame() {
        PT.ins.destoySDKandExitGame(activity);
        return "";
    }

    /**
     * Returns true as soon as the dialog is requested; the game exits only when the player
     * confirms, through the listener.
     */
    public boolean jscall_pt_showExitDialog() {

        OperateCenter.getInstance().shouldQuitGame(activity, new OperateCenter.OnQuitGameListener() {
            @Override
            public void onQuitGame(boolean isExit) {
                if (isExit) {
                    PT.ins.destoySDKandExitGame(activity);
                }
            }
        });
        return true;
    }

    /**
     * Asks the SDK synchronously, so the reply reflects the current login state.
     */
    public boolean jscall_pt_isLogin() {

        return OperateCenter.getInstance().isLogin();
    }

    public String jscall_pt_logout() {
        OperateCenter.getInstance().logout();
        return "";
    }

    /**
     * The request carries the callback id directly under "onLoginFinished", not inside cbData.
     * Both paths answer that callback when given and broadcast PT_LOGIN_FINISHED.
     */
    public String jscall_pt_login(final JSONObject msg) {

        // Already logged in: the SDK login UI is skipped and an immediate result with success
        // true, code 16 and the current user is sent.
        if (OperateCenter.getInstance().isLogin()) {
            User user = OperateCenter.getInstance().getCurrentAccount();
            Hashtable kv = Utils.createMap(
                    "success",
                    true,
                    "code",
                    16,
                    "user",
                    PT.ins.userToMap(user)
            );

            if (msg.containsKey("onLoginFinished")) {
                jsCallbackInvoke(
                        msg.getString("onLoginFinished"),
                        kv,
                        ""
                );

            }
            dispathEvent(
                    JSEvent.PT_LOGIN_FINISHED, kv

            );
            return "";
        }

        // Otherwise the result comes later from the SDK with its own success flag and code.
        OperateCenter.getInstance().login(activity, new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean success, int code, User user) {

                Hashtable kv = Utils.createMap(
                        "success",
                        success,
                        "code",
                        code,
                        "user",
                        PT.ins.userToMap(user)
                );

                if (msg.containsKey("onLoginFinished")) {
                    jsCallbackInvoke(
                            msg.getString("onLoginFinished"),
                            kv,
                            ""
                    );

                }
                dispathEvent(
                        JSEvent.PT_LOGIN_FINISHED, kv

                );
            }
        });
        return "";
    }

    /**
     * Reports only through the PT_SWITCH_USER event; no callback id is read from the request.
     */
    public String jscall_pt_switchAccount() {
        OperateCenter.getInstance().switchAccount(activity, new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean success, int code, User user) {
                Hashtable kv = Utils.createMap(
                        "success",
                        success,
                        "code",
                        code,
                        "user",
                        PT.ins.userToMap(user)
                );
                dispathEvent(
                        JSEvent.PT_SWITCH_USER, kv
                );
            }

        });
        return "";
    }

    /**
     * With no current account the reply's data is null, which JavaScript can treat as logged out.
     */
    public Object jscall_pt_getCurrentAccount() {

        User user = OperateCenter.getInstance().getCurrentAccount();
        if (user != null) {
            return PT.ins.userToMap(user);
        } else {
            return null;
        }

    }

    /**
     * Answers false when no account is present; otherwise it returns the value of
     * user.isIdCheckedReal().
     */
    public Object jscall_pt_get_user_isIdChecked() {

        User user = OperateCenter.getInstance().getCurrentAccount();
        if (user != null) {
            return user.isIdCheckedReal();
        } else {
            return false;
        }
    }

    public Object jscall_pt_get_user_isIdCheckedReal() {

        User user = OperateCenter.getInstance().getCurrentAccount();
        if (user != null) {
            return user.isIdCheckedReal();
        } else {
            return false;
        }
    }

    /**
     * Returns the account's ID card state, or 0 when no account is present.
     */
    public Object jscall_pt_get_user_IdCardState() {

        User user = OperateCenter.getInstance().getCurrentAccount();
        if (user != null) {
            return user.getIdCardState();
        } else {
            return 0;
        }
    }

    /**
     * The id arrives as a string and is parsed to an int; a non-numeric id makes the call fail and
     * the error is reported in the reply.
     */
    public String jscall_pt_showGameCircleDetail(String gameId) {
        OperateCenter.getInstance().showGameForumDetail(activity, Integer.parseInt(gameId));
        return "";
    }

    public String jscall_pt_setServer(String name) {
        OperateCenter.getInstance().setServer(name);
        return "";
    }

    /**
     * price is read with getIntValue, so a missing price becomes 0. The result goes to the
     * optional "onRechargeFinished" callback id and is always broadcast as PT_PAY_FINISHED.
     */
    public String jscall_pt_recharge(final JSONObject msg) {
        OperateCenter.getInstance().recharge(
                activity,
                msg.getIntValue("price"),
                msg.getString("mark"),
                msg.getString("productName"),
                new OperateCenter.OnRechargeFinishedListener() {

                    @Override
                    public void onRechargeFinished(boolean success, int code, String message) {
                        Hashtable kv = Utils.createMap(
                                "success",
                                success,
                                "code",
                                code,
                                "msg",
                                message
                        );
                        if (msg.containsKey("onRechargeFinished")) {
                            jsCallbackInvoke(
                                    msg.getString("onRechargeFinished"),
                                    kv,
                                    ""
                            );
                        }


                        dispathEvent(
                                JSEvent.PT_PAY_FINISHED,
                                kv

                        );
                    }
                });

        return "";
    }


    /**
     * Code 0 from the SDK maps to the cbData "onSucceed" callback and every other code to
     * "onFailed"; both are sent with null data and null err.
     */
    public String jscall_pt_startWeChat(final JSONObject msg) {
        final JSONObject cbData = msg.getJSONObject("cbData");
        String groupName = msg.getString("groupName");
        OperateAction.startWechat(
                activity,
                groupName,
                new OpeResultListener() {
                    @Override
                    public void onResult(int code, String message) {
                        if (code == 0) {
                            callJsCbdata(cbData, "onSucceed", null, null);
                        } else {
                            callJsCbdata(cbData, "onFailed", null, null);
                        }
                    }
                }
        );
        return "";
    }

    /**
     * Same success and failure mapping as jscall_pt_startWeChat, using a uid instead of a group
     * name.
     */
    public String jscall_pt_startWeiBo(final JSONObject msg) {
        final JSONObject cbData = msg.getJSONObject("cbData");
        String uid = msg.getString("uid");
        OperateAction.startWeibo(
                activity, uid, new OpeResultListener() {
                    @Override
                    public void onResult(int code, String message) {
                        if (code == 0) {
                            callJsCbdata(cbData, "onSucceed", null, null);
                        } else {
                            callJsCbdata(cbData, "onFailed", null, null);
                        }
                    }

                });

        return "";
    }

    ////////////////////
    public String jscall_bugly_putUserData(JSONObject msg) {
        // Adds one key/value pair to CrashReport's custom user data for crash reports.
        CrashReport.putUserData(activity, msg.getString("key"), msg.getString("value"));
        return "";
    }

    /**
     * Every top-level key in msg becomes a user-data entry, with its value converted by getString,
     * so nested objects are stored as their JSON text.
     */
    public String jscall_bugly_setUserData(JSONObject msg) {
        for (String key : msg.keySet()) {
            CrashReport.putUserData(activity, key, msg.getString(key));
        }
        return "";
    }


    /**
     * JavaScript numbers arrive as float here and are truncated toward zero: 3.9 becomes tag 3.
     */
    public String jscall_bugly_setUserSceneTag(float msg) {
        CrashReport.setUserSceneTag(activity, (int) msg);
        return "";
    }

    public String jscall_bugly_setUserId(String msg) {
        // 设置全局用户标识，Crash发生时，将会在Crash信息中标识每个不同标识的影响用户数
        CrashReport.setUserId(msg);

        return "";
    }

    /**
     * CrashReport.testJavaCrash() deliberately crashes the app, so calling this ends the session;
     * the argument is ignored.
     */
    public String jscall_bugly_test(String msg) {
        CrashReport.testJavaCrash();
        return "";
    }
////////

    public boolean jscall_openIntentUrl(String msg) {
        // Unlike jscall_openWeb, failures such as no app handling the URI are caught and reported
        // as false.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg));
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * getPackageInfo throws NameNotFoundException for packages that are not installed, which is
     * mapped to false.
     */
    public boolean jscall_isApkInstalled(String msg) {
        PackageManager manager = activity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(msg, 0);
            if (info != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }


    /**
     * Starts the package's launch activity in a new task. It returns true whenever no exception
     * occurs, including when the package has no launch intent and nothing is started.
     */
    public boolean jscall_open4399YXH() {
        try {
            PackageManager packageManager = activity.getPackageManager();
            final String pkgname = "com.m4399.gamecenter";
            Intent intent = packageManager.getLaunchIntentForPackage(pkgname);
            if (intent != null) {
                // The package restriction is cleared from the launch intent before it is started.
                intent.setPackage(null);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                activity.startActivity(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same check as jscall_isApkInstalled with the package name fixed to the one below.
     */
    public boolean jscall_is4399YXHInstalled() {
        Log.e("ContentValues", "检查游戏盒");
        PackageManager manager = activity.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo("com.m4399.gamecenter", 0);
            if (info != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }

    /**
     * Shows the SDK's message as a toast, then sends the code and message to the optional
     * "onCheckPhoneBindState" callback id and broadcasts PT_PHONE_BIND_RESULT.
     */
    public String jscall_pt_checkBindPhoneState(final JSONObject msg) {
        OperateCenter.getInstance().checkBindPhoneState(new OpeResultListener() {
            @Override
            public void onResult(int stateCode, String msgt) {
                Log.v("4399ptSdk", "bindPhone resultCode=" + stateCode + ",msg=" + msgt);
                Toast.makeText(activity, msgt, Toast.LENGTH_SHORT).show();
                Hashtable kv = Utils.createMap(
                        "code",
                        stateCode,
                        "msg",
                        msgt
                );
                if (msg.containsKey("onCheckPhoneBindState")) {
                    jsCallbackInvoke(
                            msg.getString("onCheckPhoneBindState"),
                            kv,
                            ""
                    );
                }
                dispathEvent(
                        JSEvent.PT_PHONE_BIND_RESULT,
                        kv
                );
            }
        });
        return "";
    }

    /**
     * Returns the current account's state string and expects a logged-in account.
     */
    public String jscall_pt_get4399hzState() {

        return OperateCenter.getInstance().getCurrentAccount().getState();

    }

    /**
     * Callback ids come from the "onPhoneBindResult" object. The listener's msg parameter shadows
     * the request, so msg inside it is the SDK's message text.
     */
    public String jscall_pt_bindPhone(JSONObject msg) {
        // 构建和处理回调
        final JSONObject cbData = msg.getJSONObject("onPhoneBindResult");
        OperateCenter.getInstance().bindPhone(activity, new OpeResultListener() {
            @Override
            public void onResult(int stateCode, String msg) {
                Log.v("PTSdk", "bindPhone resultCode=" + stateCode + ",msg=" + msg);
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                // Codes -1 and -2 go to "onCancel"; codes 1 and 2 both go to "onSucceed"; any
                // other code shows the toast but sends no callback.
                if (stateCode != -2 && stateCode != -1) {
                    if (stateCode == 1) {
                        jsCallbackInvoke(
                                cbData.getString("onSucceed"),
                                msg,
                                ""
                        );
                    } else if (stateCode == 2) {
                        jsCallbackInvoke(
                                cbData.getString("onSucceed"),
                                msg,
                                ""
                        );
                    }
                } else {
                    jsCallbackInvoke(
                            cbData.getString("onCancel"),
                            msg,
                            ""
                    );
                }
            }
        });

        return "";
    }


    /////////////
    public int jscall_updateBattery(JSONObject msg) {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering a null receiver registers
        // nothing and just returns the last battery intent.
        Context c = activity.getApplicationContext();
        Intent batteryInfoIntent = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Returns the raw "level" extra without dividing by "scale"; with the common scale of 100,
        // level 57 means 57 percent.
        return batteryInfoIntent.getIntExtra("level", 0);
    }

    /**
     * Maps the active network's type: Wi-Fi gives "wifi", mobile gives "data", and no active
     * network (status stays -1) or any other type gives "".
     */
    public String jscall_updateConnectType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        int status = -1;
        if (networkInfo != null) {
            status = networkInfo.getType();
        }
        if (status == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        } else if (status == ConnectivityManager.TYPE_MOBILE) {
            return "data";
        }
        return "";
    }


    // {  "reportUserId":'',
    //"reportName":'',
    //content:''}
    public void jscall_pt_reportViolation(JSONObject msg) {
        // Nothing is reported when no account is logged in; the map below fills the SDK's report
        // form, leaving the unused fields as "".
        User user = OperateCenter.getInstance().getCurrentAccount();
        if (user != null) {
            JSONObject rd = msg.getJSONObject("reportDetail");
            Map<String, String> userInfo = new HashMap<>();
            userInfo.put("g_uid", "");
            userInfo.put("g_tid", "");
            userInfo.put("g_sid", "");
            // g_rid and g_role are both filled only when reportUserId is non-empty; g_role then
            // takes its text from reportName.
            userInfo.put("g_rid", !"".equals(rd.getString("reportUserId")) ? ("被举报人角色ID:" + rd.getString("reportUserId")) : (""));
            // An empty content is replaced by a fixed default text, so g_content is never "".
            userInfo.put("g_content", (!"".equals(rd.getString("content"))) ? ("聊天内容:" + rd.getString("content")) : ("内容"));
            userInfo.put("g_role", !"".equals(rd.getString("reportUserId")) ? ("被举报角色名称:" + rd.getString("reportName")) : (""));
            userInfo.put("g_gname", "");
            userInfo.put("g_cname", "");
            // The contact field uses the logged-in account's phone number when the SDK has one.
            userInfo.put("contact", user.getPhone() != null ? "联系方式:" + user.getPhone() : "");
            OperateCenter.getInstance().reportViolation(activity, userInfo);

        }
    }

    /**
     * Opens the SDK's own share UI; the request data is ignored.
     */
    public void jscall_pt_shareTo(JSONObject msg) {
        OperateCenter.getInstance().share(activity);


    }


    ///////////////////////
    //access Mainactivity
    public void jscall_open4399bbs(String msg) {
        // Goes through the static MainActivity.main instance instead of this proxy's activity
        // field, so that instance must already be set.
        MainActivity.main.open4399bbs(msg);
    }

    //////////sqlite

    public void jscall_updateData(JSONObject msg) {
        // Each SQLite call names its database, table and schema version, all passed through to the
        // activity's sqliteHelper.
        String dbName = msg.getString("dbName");
        String tableName = msg.getString("tableName");
        // getInteger returns a boxed value that is unboxed here, so version must be present in the
        // request.
        int version = msg.getInteger("version");
        String id = msg.getString("id");
        String value = msg.getString("value");
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.sqliteHelper.updateData(id, value, dbName, tableName, version);

    }

    /**
     * Returns whatever count deleteDataByKey reports for the given id.
     */
    public int jscall_deleteDataByKey(JSONObject msg) {
        String dbName = msg.getString("dbName");
        String tableName = msg.getString("tableName");
        int version = msg.getInteger("version");
        String id = msg.getString("id");
        MainActivity mainActivity = (MainActivity) activity;
        return mainActivity.sqliteHelper.deleteDataByKey(id, dbName, tableName, version);

    }

    /**
     * Returns all rows already serialised as a JSON string, so JavaScript must parse it again.
     */
    public String jscall_getAllData(JSONObject msg) {
        String dbName = msg.getString("dbName");
        String tableName = msg.getString("tableName");
        int version = msg.getInteger("version");
        MainActivity mainActivity = (MainActivity) activity;
        SqliteHelper sqliteHelper = mainActivity.sqliteHelper;
        return sqliteHelper.getAllData(dbName, tableName, version).toJSONString();
    }

    /**
     * Returns the stored value for id as produced by findDataByKey.
     */
    public String jscall_findDataByKey(JSONObject msg) {
        String dbName = msg.getString("dbName");
        String tableName = msg.getString("tableName");
        String id = msg.getString("id");
        int version = msg.getInteger("version");
        MainActivity mainActivity = (MainActivity) activity;
        return mainActivity.sqliteHelper.findDataByKey(id, dbName, tableName, version);

    }

    ///////////
    public void jscall_scanQRCode() {
        // Starts scanning through the static MainActivity.main; any result is delivered by that
        // activity, not by this call's reply.
        MainActivity.main.goScan();
    }

    public void jscall_copyText(String text){
        ClipboardManager myClipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is given an empty label; the text replaces the current primary clip and a
        // confirmation toast follows.
        ClipData myClip = ClipData.newPlainText("", text);
        myClipboard.setPrimaryClip(myClip);
        Toast.makeText(activity,"已复制内容到剪贴板",Toast.LENGTH_SHORT).show();
    }
}
