/*
 * Stand-in for the Egret native runtime (a renderer and script engine that no registry serves). It draws
 * nothing and runs no game: it plays the game script's side of the bridge. It reads a JSON file of calls
 * (system property egret.calls: [{"name": interface, "message": string or object, "delay": ms}]) after
 * initialize, hands each message to the interface registered under that name on the UI thread, and prints
 * (and keeps in SENT) every callExternalInterface the app makes.
 */
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {
    /** Every "name: message" the app sent to the script, in order. */
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

    public final Config config = new Config();
    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private FrameLayout root;

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean useCutout;
        public boolean immersiveMode;
    }

    public EgretNativeAndroid(Context context) {
        this.context = context;
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public boolean initialize(String gameUrl) {
        root = new FrameLayout(context);
        System.out.println("[engine] initialize " + gameUrl);
        String calls = System.getProperty("egret.calls");
        if (calls != null && !calls.isEmpty())
            playFile(calls);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return root;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String message) {
        System.out.println("[native->script] " + name + ": " + message);
        SENT.add(name + ": " + message);
    }

    /** Plays one call of the script: the interface registered under name gets message on the UI thread. */
    public void play(final String name, final String message, long delay) {
        ui.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("[script->native] " + name + ": " + message);
                INativePlayer.INativeInterface callback = interfaces.get(name);
                if (callback == null)
                    System.out.println("[engine] no interface " + name);
                else
                    callback.callback(message);
            }
        }, delay);
    }

    private void playFile(String path) {
        try {
            JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            long at = 0;
            for (int i = 0; i < calls.size(); i++) {
                JSONObject call = calls.getJSONObject(i);
                at += call.getLongValue("delay");
                Object message = call.get("message");
                play(call.getString("name"), message instanceof String ? (String) message : JSON.toJSONString(message), at);
            }
        } catch (Exception e) {
            System.out.println("[engine] cannot play " + path + ": " + e);
        }
    }
}
