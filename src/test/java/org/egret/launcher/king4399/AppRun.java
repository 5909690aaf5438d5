package org.egret.launcher.king4399;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    /**
     * Counts calls so each runtime_asyncCall gets a new id, starting at 1.
     */
    private int callbackId;
    /**
     * The web login page while it is up. idle destroys it and resumes the game once it finishes.
     */
    private ActivityController<OperateActivity> web;
    /**
     * Activities the game started, oldest first; the last one is the front.
     */
    private final ArrayList<ActivityController<Activity>> opened = new ArrayList<>();

    private AppRun(ActivityController<MainActivity> controller) throws Exception {
        this.controller = controller;
        this.activity = controller.get();
        // The engine is private to MainActivity, so it is read by reflection.
        Field f = MainActivity.class.getDeclaredField("nativeAndroid");
        f.setAccessible(true);
        this.engine = (EgretNativeAndroid) f.get(activity);
    }

    /** Starts the app and waits until the engine is up with the game URL from the config. */
    public static AppRun start() throws Exception {
        StubServer.start();
        // SENT keeps every message the engine was sent. Clearing it keeps find from matching an
        // earlier test's answers.
        EgretNativeAndroid.SENT.clear();
        freshSdk();
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is 2.0.
        gl.reqGlEsVersion = 0x20000;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        AppRun run = new AppRun(Robolectric.buildActivity(MainActivity.class).setup());
        // The player's actions are registered only once the engine has its root layout.
        run.waitUntil(() -> run.engine.getRootFrameLayout() != null);
        // What the player does, for calls files: answer the login page (see page), tap a view (by id name) of the last dialog.
        run.engine.setExternalInterface("@page", m -> run.page(JSON.parseObject(m).getString("name"), JSON.parseObject(m).getString("password")));
        run.engine.setExternalInterface("@tap", run::tap);
        run.engine.setExternalInterface("@open", m -> run.open());
        run.engine.setExternalInterface("@row", m -> run.row(JSON.parseObject(m).getString("id"), JSON.parseObject(m).getIntValue("index")));
        run.engine.setExternalInterface("@back", m -> run.back());
        run.engine.setExternalInterface("@link", run::link);
        run.engine.setExternalInterface("@ball", m -> run.ball(JSON.parseObject(m, int[][].class)));
        run.engine.setExternalInterface("@bridge", m -> run.bridge(JSON.parseObject(m)));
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
        Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache"); // roots of an earlier test's app
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        cn.m4399.operate.coupon.CouponManager.getInstance().onNoticeClosed(); // an earlier test's popups left on screen
    }

    /** Plays runtime_asyncCall {type, data, callbackId} and returns the callback id. */
    public String call(String type, Object data) {
        JSONObject message = new JSONObject();
        message.put("type", type);
        message.put("data", data);
        // Pre-increment: the first call carries id "1", and the id returned is the one just sent.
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
     * it does for these credentials (see page). Returns the data of pt_login_finished.
     */
    public JSONObject login(String name, String password) throws Exception {
        // pt_init is played only while no sdk_init has been sent, so a second login reuses the
        // first init.
        if (find("runtime_dispathEvent", "type", "sdk_init") == null) {
            call("pt_init", JSON.parseObject("{cbData:{}}"));
            event("sdk_init");
        }
        // Only messages after this pt_login count, so an earlier login's pt_login_finished is not
        // taken for this one.
        int from = EgretNativeAndroid.SENT.size();
        call("pt_login", new JSONObject());
        JSONObject[] answer = new JSONObject[1];
        BooleanSupplier done = () -> {
            ArrayList<String> sent = new ArrayList<>(EgretNativeAndroid.SENT);
            for (String s : sent.subList(from, sent.size()))
                if (s.startsWith("runtime_dispathEvent: ") && s.contains("\"pt_login_finished\""))
                    answer[0] = JSON.parseObject(s.substring(22)).getJSONObject("data");
            return answer[0] != null;
        };
        // Stops once the login finishes without a page or once a page is answered. The second wait
        // then covers a login that goes through the page.
        waitUntil(() -> done.getAsBoolean() || page(name, password));
        waitUntil(done);
        return answer[0];
    }

    /**
     * Answers the web login page if the SDK started one (false if not), as the page does: it hands the session
     * of the player who signed in with these credentials to its opeLoginApi bridge; with wrong ones the player
     * closes it. Calls files play it as {"name": "@page", "message": {"name": .., "password": ..}}.
     */
    public boolean page(String name, String password) {
        // getNextStartedActivity takes the intent off the queue, so a later call sees the next
        // one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(OperateActivity.class.getName()))
            return false;
        controller.pause(); // the game goes back to the front once the page finishes (see idle)
        web = Robolectric.buildActivity(OperateActivity.class, next).setup();
        String state = AccountRoutes.signIn(name, password);
        if (state == null)
            web.get().finish();
        else try {
            Object bridge = shadowOf((WebView) web.get().findViewById(Res.id("m4399_native_webview"))).getJavascriptInterface("opeLoginApi");
            Method onLogin = bridge.getClass().getMethod("onLogin", String.class);
            // The bridge's class need not be public, so its public method is made accessible
            // before the call.
            onLogin.setAccessible(true);
            onLogin.invoke(bridge, state);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return true;
    }

    /**
     * The finger on the floating ball (ui): down at the first point, moved through the others, up at the last, 30 ms
     * apart. Calls files play it as {"name": "@ball", "message": [[x, y], ..]}.
     */
    public void ball(int[]... points) {
        for (int i = 0; i < points.length; i++) {
            // With one point the only event is DOWN; two points give DOWN then UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int[] p = points[i];
            // Events are posted 30 ms apart rather than sent at once, so they run only as the main
            // looper is idled.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Every window-manager view whose class is named FabView gets the event.
                for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews())
                    if (v.getClass().getSimpleName().equals("FabView"))
                        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, p[0], p[1], 0));
            }, 30L * i);
        }
    }

    /**
     * A web page's call into its native bridge (ui; Robolectric's WebView runs no script), on the newest dialog
     * showing a page with that bridge. Calls files play it as {"name": "@bridge", "message": {"name": "opeNativeApi",
     * "method": .., "args": [..]}}; the answer is printed.
     */
    public void bridge(JSONObject call) {
        Object bridge = null;
        // Dialogs no longer showing are skipped. The last match in shown order wins, so the newest
        // dialog's bridge is used.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View web = d.isShowing() ? d.findViewById(Res.id("m4399_native_webview")) : null;
            if (web != null && shadowOf((WebView) web).getJavascriptInterface(call.getString("name")) != null)
                bridge = shadowOf((WebView) web).getJavascriptInterface(call.getString("name"));
        }
        JSONArray args = call.containsKey("args") ? call.getJSONArray("args") : new JSONArray();
        // A method matches by name and argument count, and the first such method in getMethods
        // order is invoked. fastjson converts each argument to the method's parameter type.
        for (Method m : bridge == null ? new Method[0] : bridge.getClass().getMethods())
            if (m.getName().equals(call.getString("method")) && m.getParameterCount() == args.size()) try {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++)
                    values[i] = args.getObject(i, m.getParameterTypes()[i]);
                m.setAccessible(true); // a page reaches the public methods of private bridge classes too
                System.out.println("[page->native] " + call + " -> " + m.invoke(bridge, values));
                return;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        // A missing bridge or unknown call is only printed; nothing fails here.
        System.out.println("[page->native] " + call + ": no such bridge call");
    }

    /**
     * The system's part when the game's activity started another of this app (pay: the cashier): it comes to the
     * front over the paused game, and is destroyed once it finished, the game resumed after the last one (see idle).
     * Calls files play it as {"name": "@open"}.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Activity open() {
        Intent[] next = new Intent[1];
        // Waits up to 10 s for the game to start an activity.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // Only the first activity opened pauses the game; later ones stack over the front.
        if (opened.isEmpty())
            controller.pause();
        try {
            opened.add(Robolectric.buildActivity((Class) Class.forName(next[0].getComponent().getClassName()), next[0]).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return front();
    }

    /** The activity on top: the last one opened that is still there, else the game's. */
    public Activity front() {
        return opened.isEmpty() ? activity : opened.get(opened.size() - 1).get();
    }

    /**
     * The player presses BACK, key down and up as on a device: to the newest dialog showing over the front activity,
     * else to that activity. Calls files play it as {"name": "@back"}.
     */
    public void back() {
        Window.Callback target = front();
        // Only showing dialogs owned by the front activity qualify, and the last of them in shown
        // order gets the key.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.getOwnerActivity() == front())
                target = d;
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            target.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    /** Tests share one process: what a test opened goes with it, as when the player leaves the app. */
    public void close() {
        for (ActivityController<Activity> c : opened)
            c.pause().stop().destroy();
        opened.clear();
        for (Dialog d : ShadowDialog.getShownDialogs()) // the SDK keeps some (a notice) for a later user change
            if (d.isShowing())
                d.dismiss();
    }

    /** Taps a view (by id name) of the newest dialog showing that has it, else of the front activity. */
    public void tap(String id) {
        // A showing dialog holding the id wins over the activity; among dialogs, the last in shown
        // order wins.
        View view = front().findViewById(Res.id(id));
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(Res.id(id)) != null)
                view = d.findViewById(Res.id(id));
        view.performClick();
    }

    /** Taps a row of a list (by id name) of the front activity. Calls files: {"name": "@row", "message": {"id": .., "index": ..}}. */
    public void row(String id, int index) {
        ListView list = front().findViewById(Res.id(id));
        // getChildAt counts laid-out rows, so index serves as both position and child only while
        // row 0 is at the top.
        list.performItemClick(list.getChildAt(index), index, index);
    }

    /**
     * The player follows the link with this element id on the page of the newest dialog showing one (pay: the web
     * cashier): the page, fetched from its server, names the address its web view starts loading. Calls files play
     * it as {"name": "@link", "message": "done"}.
     */
    public void link(String id) {
        WebView web = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(Res.id("m4399_native_webview")) != null)
                web = d.findViewById(Res.id("m4399_native_webview"));
        try (InputStream page = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            // The page must have id="..." and href="..." in that order with one space between
            // them. The first match is used, and without a match nothing happens.
            Matcher href = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(new String(page.readAllBytes(), "UTF-8"));
            if (href.find())
                shadowOf(web).getWebViewClient().onPageStarted(web, href.group(1), null);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public JSONObject waitFor(String name, String key, String value) {
        JSONObject[] found = new JSONObject[1];
        waitUntil(() -> (found[0] = find(name, key, value)) != null);
        return found[0];
    }

    public JSONObject find(String name, String key, String value) {
        // Iterates a copy so messages appended during the scan cannot disturb it. The earliest
        // match is returned, and entries read "name: json".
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
        // As on a device, time goes on while tasks run: a frame loop that posts itself until some time has passed (a
        // scroller) would otherwise hold idleFor's clock still for ever.
        Thread clock = new Thread(() -> {
            try {
                // After 100 ms of real time, the clock moves 1 ms for each real ms until the
                // interrupt from finally ends the thread.
                for (Thread.sleep(100); ; Thread.sleep(1))
                    ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            } catch (InterruptedException ignored) {
            }
        });
        clock.start();
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        } finally {
            clock.interrupt();
        }
        // Iterates a copy because finished entries are removed inside the loop. The game resumes
        // only when none is left.
        for (ActivityController<Activity> c : new ArrayList<>(opened))
            if (c.get().isFinishing() && opened.remove(c)) {
                c.pause().stop().destroy();
                if (opened.isEmpty())
                    controller.resume();
            }
        if (web != null && web.get().isFinishing()) {
            web.pause().stop().destroy();
            web = null;
            controller.resume();
        }
        try {
            // Real time passes as well, so threads off the main looper get the same span to make
            // progress.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
