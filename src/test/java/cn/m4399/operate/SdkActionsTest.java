package cn.m4399.operate;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.m4399.operate.component.web.BasicJsProvider;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.egret.launcher.king4399.AppRun;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import stubs.server.CoreRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK jobs the script calls outside login and pay, and the server-driven actions and popups. */
@RunWith(RobolectricTestRunner.class)
public class SdkActionsTest {
    private AppRun run;

    @After
    public void reset() {
        CoreRoutes.maintain = false;
        CoreRoutes.stoppedUids.clear();
        run.close();
    }

    private AppRun start() throws Exception {
        return run = AppRun.start();
    }

    private AppRun started() throws Exception {
        start().call("pt_init", JSON.parseObject("{cbData:{onUserAccountLogout:'logout'}}"));
        run.event("sdk_init");
        return run;
    }

    private static String string(String name) {
        return Res.getString(Res.string(name));
    }

    private static String corePage(String name) {
        return System.getProperty("remote.host") + "/core/page.html?name=" + name;
    }

    private static Intent next(AppRun run) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so each call of next takes a
        // later start; the wait ends when the first such start is recorded.
        run.waitUntil(() -> (next[0] = shadowOf(run.activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String pageUrl(AppRun run) {
        // Reads the last URL loaded into the SDK web view found in what run.open() returns.
        return shadowOf((WebView) run.open().findViewById(Res.id("m4399_native_webview"))).getLastLoadedUrl();
    }

    private static void install(String pkg, String action) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Version 7.1.0 is above the 7.0 minimum that the box action asks for.
        info.versionName = "7.1.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        if (action != null) {
            ComponentName component = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(action);
            // An implicit intent started from an activity matches the filter only when the filter
            // has the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    @Test
    public void exitConfirmLetsTheGameQuit() throws Exception {
        AppRun run = started();
        AtomicReference<Boolean> quit = new AtomicReference<>();
        OperateCenter.getInstance().shouldQuitGame(run.activity, quit::set);
        // shouldQuitGame shows its dialog at once, so it is already the newest dialog without
        // waiting.
        TextView confirm = ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_positive"));
        assertEquals("Quit", confirm.getText().toString());
        confirm.performClick();
        assertEquals(true, quit.get());
    }

    @Test
    public void exitCancelKeepsTheGame() throws Exception {
        AppRun run = started();
        // Back shows the same exit dialog; after cancel the activity stays, and pt_showExitDialog
        // can still show a fresh dialog and answer true.
        run.back();
        Dialog exit = ShadowDialog.getLatestDialog();
        TextView cancel = exit.findViewById(Res.id("m4399_id_tv_negative"));
        assertEquals("Keep playing", cancel.getText().toString());
        cancel.performClick();
        assertFalse(exit.isShowing());
        assertFalse(run.activity.isFinishing());
        assertEquals(true, run.ask("pt_showExitDialog", null).get("data"));
        assertTrue(ShadowDialog.getLatestDialog() != exit && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void weChatOpensWhenInstalledWithTheGroupToSearch() throws Exception {
        AppRun run = start();
        run.login("tester", "123456");
        JSONObject ask = JSON.parseObject("{groupName:'game-group',cbData:{onSucceed:'opened',onFailed:'absent'}}");
        run.call("pt_startWeChat", ask);
        // Before the package is installed, the failure callback fires and a toast asks the user to
        // install it.
        run.answer("absent");
        assertEquals(string("m4399_ope_action_toast_wechat_install"), ShadowToast.getTextOfLatestToast());
        install("com.tencent.mm", null);
        run.call("pt_startWeChat", ask);
        assertEquals("com.tencent.mm.ui.LauncherUI", next(run).getComponent().getClassName());
        ClipboardManager clip = (ClipboardManager) run.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The group name is placed on the clipboard for the user to search.
        assertEquals("game-group", clip.getPrimaryClip().getItemAt(0).getText().toString());
        run.waitUntil(() -> CoreRoutes.reports.stream().anyMatch(r -> "203".equals(r.get("event"))
                && r.get("data").contains("\"jumpResult\":\"success\"")));
        // The success callback is held back until the game activity pauses, as it does when the
        // other app comes to the front.
        assertNull(run.find("runtime_asyncCallBack", "callbackId", "opened"));
        run.controller.pause(); // WeChat comes to the front
        run.answer("opened");
    }

    @Test
    public void weiboOpensTheUsersPageWhenInstalled() throws Exception {
        AppRun run = start();
        run.login("tester", "123456");
        JSONObject ask = JSON.parseObject("{uid:'5001',cbData:{onSucceed:'opened',onFailed:'absent'}}");
        run.call("pt_startWeiBo", ask);
        run.answer("absent");
        install("com.sina.weibo", null);
        run.call("pt_startWeiBo", ask);
        // The target app is opened on the user's page through its own URI scheme, with the uid
        // from the call.
        assertEquals(Uri.parse("sinaweibo://userinfo?uid=5001"), next(run).getData());
        run.controller.pause();
        run.answer("opened");
    }

    @Test
    public void shareOffersTheConfiguredTextOnceSignedIn() throws Exception {
        AppRun run = started();
        run.ask("pt_shareTo", new JSONObject());
        // Before login the call starts nothing, even after 300 ms of idle time.
        run.idle(300);
        assertNull(shadowOf(run.activity).getNextStartedActivity());
        run.login("tester", "123456");
        run.ask("pt_shareTo", new JSONObject());
        Intent chooser = next(run);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String key = SdkProvider.getInstance().getConfig().gameKey;
        // The shared text is built from the game key and the share page URL.
        assertEquals("Play Game " + key + " " + corePage("share"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void forumDetailOpensTheGamesPageInTheGameBox() throws Exception {
        AppRun run = started();
        run.ask("pt_showGameCircleDetail", "12");
        // With no game box installed, a toast is shown instead.
        assertEquals(string("m4399_ope_game_box_unavailable"), ShadowToast.getTextOfLatestToast());
        install("com.m4399.gamecenter", "com.m4399.gamecenter.action.ROUTER");
        run.ask("pt_showGameCircleDetail", "12");
        Intent jump = next(run);
        assertEquals("com.m4399.gamecenter", jump.getPackage());
        // The jump carries the route and the forum id from the call as extras.
        assertEquals("target", jump.getStringExtra("router"));
        assertEquals("12", jump.getStringExtra("route_id"));
    }

    @Test
    public void forumDetailBeforeInitDoesNothing() throws Exception {
        AppRun run = start();
        // Before init the call still returns, and no toast or activity follows.
        assertEquals("", run.ask("pt_showGameCircleDetail", "12").getString("err"));
        run.idle(300);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(run.activity).getNextStartedActivity());
    }

    @Test
    public void violationReportOpensCustomerServiceForTheSignedInUser() throws Exception {
        AppRun run = started();
        JSONObject report = JSON.parseObject("{reportDetail:{reportUserId:'r9',reportName:'Bad',content:'spam'}}");
        run.ask("pt_reportViolation", report);
        run.idle(300);
        assertNull(shadowOf(run.activity).getNextStartedActivity());
        run.login("tester", "123456");
        run.ask("pt_reportViolation", report);
        // 10001 is tester's uid; the report fields and the account's phone are passed to the
        // customer service page as query parameters.
        Uri page = Uri.parse(pageUrl(run));
        assertEquals("10001", page.getQueryParameter("uid"));
        assertEquals("被举报人角色ID:r9", page.getQueryParameter("g_rid"));
        assertEquals("聊天内容:spam", page.getQueryParameter("g_content"));
        assertEquals("联系方式:13800000001", page.getQueryParameter("contact"));
    }

    @Test
    public void serverPageActionsRunEachKind() throws Exception {
        // With maintenance on, init shows a server page in a dialog, and that page's JavaScript
        // bridge is then used to run each action kind.
        CoreRoutes.maintain = true;
        AppRun run = start();
        run.call("pt_init", JSON.parseObject("{cbData:{}}"));
        run.waitUntil(() -> ShadowDialog.getLatestDialog() != null); // the maintenance notice, a server page
        WebView page = ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_native_webview"));
        BasicJsProvider bridge = (BasicJsProvider) shadowOf(page).getJavascriptInterface("opeNativeApi");
        String url = corePage("news");
        act(bridge, "toast", "{prompt:'hello'}");
        run.waitUntil(() -> "hello".equals(ShadowToast.getTextOfLatestToast()));
        act(bridge, "outer_link", "{url:'" + url + "'}");
        assertEquals(Uri.parse(url), next(run).getData());
        act(bridge, "inner_link", "{url:'" + url + "',title:'News'}");
        assertEquals(url, pageUrl(run));
        act(bridge, "popup", "{title:'Box',prompt:'Get the box?',positive_text:'Yes',negative_text:'No'}");
        run.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        TextView prompt = ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_ope_id_tv_message"));
        assertEquals("Get the box?", prompt.getText().toString());
        act(bridge, "download", "{title:'Box',prompt:'Download the box?',positive_text:'Get',negative_text:'No',url:'"
                + System.getProperty("remote.host") + "/download/gamebox.apk'}");
        run.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        // No such package is installed, so the action's toast fallback runs and shows 'fallback'.
        act(bridge, "app", "{action:'com.example.OPEN',package:'com.example.app'}"); // absent: the fallback runs
        run.waitUntil(() -> "fallback".equals(ShadowToast.getTextOfLatestToast()));
        install("com.m4399.gamecenter", "com.m4399.gamecenter.action.ROUTER");
        act(bridge, "box", "{action:'com.m4399.gamecenter.action.ROUTER',min_box_version:'7.0',extra:{router:'gift'}}");
        Intent box = next(run);
        assertEquals("gift", box.getStringExtra("router"));
        // client_id is the game key prefixed with c-.
        assertEquals("c-" + SdkProvider.getInstance().getConfig().gameKey, box.getStringExtra("client_id"));
    }

    @Test
    public void pageOpenedFromAPageGetsTheBridgeOnlyOnTheSdkHosts() throws Exception {
        CoreRoutes.maintain = true;
        AppRun run = start();
        run.call("pt_init", JSON.parseObject("{cbData:{}}"));
        run.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        WebView notice = ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_native_webview"));
        BasicJsProvider bridge = (BasicJsProvider) shadowOf(notice).getJavascriptInterface("opeNativeApi");
        // A page outside the SDK hosts loads but gets no bridge; a core page URL gets a
        // BasicJsProvider.
        bridge.openHtmlPage("{url:'https://elsewhere.example/page.html'}");
        WebView other = run.open().findViewById(Res.id("m4399_native_webview"));
        assertEquals("https://elsewhere.example/page.html", shadowOf(other).getLastLoadedUrl());
        assertNull(shadowOf(other).getJavascriptInterface(BasicJsProvider.exposedName));
        bridge.openHtmlPage("{url:'" + corePage("news") + "'}");
        WebView own = run.open().findViewById(Res.id("m4399_native_webview"));
        assertTrue(shadowOf(own).getJavascriptInterface(BasicJsProvider.exposedName) instanceof BasicJsProvider);
    }

    private static void act(BasicJsProvider bridge, String type, String args) {
        // key and action_type both take type, and every action falls back to a toast reading
        // 'fallback'. For example, act(bridge, "toast", "{prompt:'hello'}") sends {key:'toast',
        // action_type:'toast', fallback_type:'toast', fallback_args:{prompt:'fallback'},
        // action_args:{prompt:'hello'}}.
        bridge.performAction(JSON.parseObject("{key:'" + type + "',action_type:'" + type + "',fallback_type:'toast',"
                + "fallback_args:{prompt:'fallback'}}").fluentPut("action_args", JSON.parseObject(args)).toJSONString());
    }

    @Test
    public void stoppedPlayShowsTheExitPopupAndLogsOut() throws Exception {
        // Marking uid 10002 as stopped makes the popup appear for player, who signs in below.
        CoreRoutes.stoppedUids.add("10002");
        AppRun run = started();
        run.call("pt_login", new JSONObject()); // the login stays open under the popup: not run.login
        run.waitUntil(() -> run.page("player", "654321"));
        run.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Your play is stopped for today",
                ((TextView) popup.findViewById(Res.id("m4399_ope_id_tv_message"))).getText().toString());
        ((TextView) popup.findViewById(Res.id("m4399_id_tv_positive"))).performClick();
        // Confirming closes the popup and logs out, which the script learns through the 'logout'
        // callback set in started.
        assertFalse(popup.isShowing());
        run.answer("logout");
        assertFalse(OperateCenter.getInstance().isLogin());
    }
}
