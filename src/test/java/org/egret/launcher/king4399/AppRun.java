package org.egret.launcher.king4399;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.server.AccountRoutes;
import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test harness: starts the stand-in server and MainActivity on a device with OpenGL ES 2, plays the game
 * script's calls through the engine stand-in and waits for what the app sends back.
 */
public final class AppRun {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final EgretNativeAndroid engine;
    private int callbackId;

    private AppRun(ActivityController<MainActivity> controller) throws Exception {
        this.controller = controller;
        this.activity = controller.get();
        Field f = MainActivity.class.getDeclaredField("nativeAndroid");
        f.setAccessible(true);
        this.engine = (EgretNativeAndroid) f.get(activity);
    }

    /** Starts the app and waits until the engine is up with the game URL from the config. */
    public static AppRun start() throws Exception {
        StubServer.start();
        EgretNativeAndroid.SENT.clear();
        freshSdk();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        AppRun run = new AppRun(Robolectric.buildActivity(MainActivity.class).setup());
        run.waitUntil(() -> run.engine.getRootFrameLayout() != null);
        return run;
    }

    /** Tests share one process: the SDK's init starts anew (state idle, context set up for this test's app). */
    private static void freshSdk() throws Exception {
        for (String name : new String[]{"initState", "initialized"}) {
            Field f = cn.m4399.operate.initilize.OperateInitializer.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("initState") ? (Object) 0 : (Object) false);
        }
        Field follower = cn.m4399.operate.SdkBootstrap.class.getDeclaredField("prepared"); // follows this app's activities
        follower.setAccessible(true);
        follower.set(null, false);
    }

    /** Plays runtime_asyncCall {type, data, callbackId} and returns the callback id. */
    public String call(String type, Object data) {
        JSONObject message = new JSONObject();
        message.put("type", type);
        message.put("data", data);
        message.put("callbackId", String.valueOf(++callbackId));
        engine.play("runtime_asyncCall", message.toJSONString(), 0);
        return String.valueOf(callbackId);
    }

    /** Waits for the runtime_asyncCallBack answering the call with this id. */
    public JSONObject answer(String id) {
        return waitFor("runtime_asyncCallBack", "callbackId", id);
    }

    /** Waits for the runtime_dispathEvent of this type. */
    public JSONObject event(String type) {
        return waitFor("runtime_dispathEvent", "type", type);
    }

    /** Plays a call and waits for its answer. */
    public JSONObject ask(String type, Object data) {
        return answer(call(type, data));
    }

    /**
     * Signs in from the script (account): pt_init if not yet done, pt_login, and the web login page answered as
     * it does for these credentials (it hands the new session to its opeLoginApi bridge; wrong ones: the player
     * closes it). Returns the data of pt_login_finished.
     */
    public JSONObject login(String name, String password) throws Exception {
        if (find("runtime_dispathEvent", "type", "sdk_init") == null) {
            call("pt_init", JSON.parseObject("{cbData:{}}"));
            event("sdk_init");
        }
        int from = EgretNativeAndroid.SENT.size();
        call("pt_login", new JSONObject());
        Intent[] page = new Intent[1];
        JSONObject[] answer = new JSONObject[1];
        BooleanSupplier done = () -> {
            ArrayList<String> sent = new ArrayList<>(EgretNativeAndroid.SENT);
            for (String s : sent.subList(from, sent.size()))
                if (s.startsWith("runtime_dispathEvent: ") && s.contains("\"pt_login_finished\""))
                    answer[0] = JSON.parseObject(s.substring(22)).getJSONObject("data");
            return answer[0] != null;
        };
        waitUntil(() -> done.getAsBoolean() || (page[0] = shadowOf(activity).getNextStartedActivity()) != null
                && page[0].getComponent().getClassName().endsWith("OperateActivity"));
        if (!done.getAsBoolean()) {
            Activity web = Robolectric.buildActivity(OperateActivity.class, page[0]).setup().get();
            String state = AccountRoutes.signIn(name, password);
            if (state == null)
                web.finish();
            else {
                Object bridge = shadowOf((WebView) web.findViewById(Res.id("m4399_native_webview"))).getJavascriptInterface("opeLoginApi");
                Method onLogin = bridge.getClass().getMethod("onLogin", String.class);
                onLogin.setAccessible(true);
                onLogin.invoke(bridge, state);
            }
            waitUntil(done);
        }
        return answer[0];
    }

    public JSONObject waitFor(String name, String key, String value) {
        JSONObject[] found = new JSONObject[1];
        waitUntil(() -> (found[0] = find(name, key, value)) != null);
        return found[0];
    }

    public JSONObject find(String name, String key, String value) {
        for (String sent : new ArrayList<>(EgretNativeAndroid.SENT)) {
            if (sent.startsWith(name + ": ")) {
                JSONObject json = JSON.parseObject(sent.substring(name.length() + 2));
                if (value.equals(json.getString(key)))
                    return json;
            }
        }
        return null;
    }

    /** Runs the UI thread in step with real time until the condition holds (at most 10 s). */
    public void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; sent: " + EgretNativeAndroid.SENT);
            idle(20);
        }
    }

    public void idle(long ms) {
        // Tasks run one at a time and the clock moves on 1 ms every 50 of them, as on a device: a frame loop that
        // posts itself until some time has passed (a scroller) ends instead of holding the clock still.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        for (int n = 1; !looper.isIdle() || looper.getNextScheduledTaskTime().toMillis() != 0
                && looper.getNextScheduledTaskTime().toMillis() <= end; n++) {
            looper.runOneTask();
            if (n % 50 == 0)
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
        if (SystemClock.uptimeMillis() < end)
            ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
