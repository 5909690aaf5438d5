/*
 * Robolectric tests of the launcher's start and its script bridge. Starting fetches the game
 * config, which sets the rotation threshold and the exit dialog, and runs the engine, with the
 * loading view and splash moved onto the engine's root. That root is emptied once the script hides
 * loading and the splash times out. The bridge answers known calls with data and unknown ones with
 * an error naming the method.
 */
package org.egret.launcher.king4399;

import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startFetchesConfigAndStartsTheEngineUnderTheLoadingView() throws Exception {
        AppRun run = AppRun.start();
        ViewGroup root = run.engine.getRootFrameLayout();
        assertTrue(root.getParent() != null);
        assertEquals(2, root.getChildCount()); // loading view and splash moved onto the engine's root
        // The fetched config asks for two readings in a row before the screen rotates.
        assertEquals(2, run.activity.orientoinListener.maxCountToRotate);
        assertTrue(GameCfg.ins.useShowExitDialog);
        run.engine.play("hideLoadingView2", "", 0);
        run.idle(3100); // the splash hides itself after 3 s
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void bridgeAnswersKnownAndUnknownCalls() throws Exception {
        AppRun run = AppRun.start();
        JSONObject info = run.ask("getSystemInfo", null);
        assertEquals("", info.getString("err"));
        assertEquals("com.xm4399.hdczjh2.m4399", info.getJSONObject("data").getString("apk_pkgname"));
        // An unknown call reports its handler name, which carries the jscall_ prefix, as the
        // error.
        assertEquals("不存在方法:jscall_noSuchCall", run.ask("noSuchCall", null).getString("err"));
        run.engine.play("sendToNative", "hi", 0);
        run.waitUntil(() -> org.egret.egretnativeandroid.EgretNativeAndroid.SENT.contains("sendToJS: Native get message: hi"));
    }
}
