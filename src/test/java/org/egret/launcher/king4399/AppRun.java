package org.egret.launcher.king4399;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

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
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        AppRun run = new AppRun(Robolectric.buildActivity(MainActivity.class).setup());
        run.waitUntil(() -> run.engine.getRootFrameLayout() != null);
        return run;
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
