/*
 * Starts the SDK from the script's pt_init and checks how the start ends: through the sdk_init
 * event, through the script callback named in cbData, and, for the facade, through the Java
 * listener. Static switches on CoreRoutes make the server report maintenance, ask for extra
 * permissions or refuse a game key. reset() puts them back after each test because static state
 * outlives the test. Messages sent to the script are counted in SENT to show how many times an
 * event or callback went out.
 */
package cn.m4399.operate.initilize;

import android.app.Dialog;
import android.net.Uri;
import android.os.Process;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.m4399.operate.InitGlobalListenerAdapter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.User;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.launcher.king4399.AppRun;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.server.CoreRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's start from the script's pt_init, and the account calls the script makes with no user. */
@RunWith(RobolectricTestRunner.class)
public class OperateInitializerTest {
    @After
    public void reset() {
        CoreRoutes.maintain = false;
        // INTERNET alone is the default permission list; the integration test adds one the
        // manifest lacks.
        CoreRoutes.checkPermissions = new String[]{"android.permission.INTERNET"};
        CoreRoutes.unknownKeys.clear();
    }

    static void init(AppRun run, String key, boolean debug) {
        // cbData names the script callbacks: init for the finished start and logout for sign-outs,
        // which run.answer then looks up by name.
        run.ask("pt_init", JSON.parseObject("{game_key:'" + key + "',debugEnabled:" + debug
                + ",cbData:{onInitFinished:'init',onUserAccountLogout:'logout'}}"));
    }

    private static long sent(String part) {
        // Counts every sent message that contains the fragment, so a fragment appearing in two
        // messages counts twice.
        return EgretNativeAndroid.SENT.stream().filter(s -> s.contains(part)).count();
    }

    private static Object data(AppRun run, String type, Object data) {
        JSONObject answer = run.ask(type, data);
        // An empty err means the call went through; anything else fails the test before data is
        // read.
        assertEquals("", answer.getString("err"));
        return answer.get("data");
    }

    @Test
    public void initEndsOnceThenAnswersFromTheCache() throws Exception {
        AppRun run = AppRun.start();
        init(run, "k1", false);
        JSONObject done = run.event("sdk_init").getJSONObject("data");
        assertFalse(done.getBooleanValue("isLogin"));
        assertEquals("", done.getJSONObject("user").getString("uid"));
        // The callback the script named gets the same data as the event.
        assertEquals(done, run.answer("init").getJSONObject("data"));
        run.idle(500);
        assertEquals(1, sent("\"callbackId\":\"init\""));
        // A second pt_init answers the init callback again, bringing the count to 2. sdk_init is
        // still dispatched only once because the result is reused.
        init(run, "k1", false);
        run.waitUntil(() -> sent("\"callbackId\":\"init\"") == 2);
        assertEquals(1, sent("\"type\":\"sdk_init\""));
    }

    @Test
    public void initFromTheFacadeAnswersItsListener() throws Exception {
        AppRun run = AppRun.start();
        OperateConfig config = new OperateConfig.Builder(run.activity).setGameKey("k1").build();
        OperateCenter.getInstance().setConfig(config);
        // The array carries the listener's value out of the anonymous class; null means the
        // listener has not been called yet.
        Boolean[] login = new Boolean[1];
        OperateFacade.initGlobal(run.activity, config, new InitGlobalListenerAdapter() {
            @Override
            public void onInitFinished(boolean isLogin, User user) {
                login[0] = isLogin;
            }
        });
        run.waitUntil(() -> login[0] != null);
        assertFalse(login[0]);
    }

    @Test
    public void initSignsTheLastUserInAgain() throws Exception {
        // The sign-in from a first run is kept, so the next start reports the same user.
        AppRun.start().login("tester", "123456");
        AppRun run = AppRun.start(); // the game starts again
        init(run, "k1", false);
        JSONObject done = run.event("sdk_init").getJSONObject("data");
        assertTrue(done.getBooleanValue("isLogin"));
        // The restored user is expected to be the tester's uid 10001.
        assertEquals("10001", done.getJSONObject("user").getString("uid"));
        run.idle(1000);
        assertEquals(1, sent("\"callbackId\":\"init\""));
        assertEquals(1, sent("\"type\":\"sdk_init\""));
        run.close();
    }

    @Test
    public void accountCallsWithoutAUser() throws Exception {
        AppRun run = AppRun.start();
        init(run, "k1", false);
        run.event("sdk_init");
        // With no user, each query still answers: the SDK version, not logged in, an empty uid,
        // not real-name checked, and id card state 0.
        assertEquals(SdkProvider.version(), ((JSONObject) data(run, "pt_getInfo", null)).getString("version"));
        assertEquals(false, data(run, "pt_isLogin", null));
        assertEquals("", ((JSONObject) data(run, "pt_getCurrentAccount", null)).getString("uid"));
        assertEquals(false, data(run, "pt_get_user_isIdCheckedReal", null));
        assertEquals(0, data(run, "pt_get_user_IdCardState", null));
        data(run, "pt_setServer", "s2");
        // pt_setServer stores the server on the SDK's user object even before anyone signs in.
        assertEquals("s2", SdkProvider.getInstance().getUser().server);
        data(run, "pt_logout", null);
        // A logout made from the script reports fromUserCenter as false.
        assertFalse(run.answer("logout").getJSONObject("data").getBooleanValue("fromUserCenter"));
    }

    @Test
    public void maintenanceNoticeHoldsTheStartUntilClosed() throws Exception {
        CoreRoutes.maintain = true;
        AppRun run = AppRun.start();
        init(run, "k1", false);
        run.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaintainDialog);
        Dialog notice = ShadowDialog.getLatestDialog();
        WebView page = notice.findViewById(Res.id("m4399_native_webview"));
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("name=maintain"));
        run.idle(500);
        // After half a second sdk_init has still not been dispatched; it goes out only once the
        // notice is closed.
        assertNull(run.find("runtime_dispathEvent", "type", "sdk_init"));
        notice.findViewById(Res.id("m4399_ope_id_iv_close")).performClick();
        run.event("sdk_init");
    }

    @Test
    public void integrationCheckListsWhatTheManifestLacks() throws Exception {
        // NFC is added to the permissions the server checks for; the issues list shows one line,
        // NFC, while INTERNET passes.
        CoreRoutes.checkPermissions = new String[]{"android.permission.INTERNET", "android.permission.NFC"};
        AppRun run = AppRun.start();
        // debugEnabled is true here, and the issues dialog follows sdk_init.
        init(run, "k1", true);
        run.event("sdk_init");
        Dialog issues = ShadowDialog.getLatestDialog();
        assertTrue(issues instanceof InitIssuesDialog);
        LinearLayout lines = issues.findViewById(Res.id("m4399_ope_init_issues_container"));
        assertEquals(1, lines.getChildCount());
        TextView line = (TextView) lines.getChildAt(0);
        assertEquals("android.permission.NFC", line.getText().toString());
        line.performClick();
        // The help page starts from the application context, so the intent is taken from the
        // application's shadow, not the activity's.
        Uri help = shadowOf(run.activity.getApplication()).getNextStartedActivity().getData();
        assertEquals("android.permission.NFC", help.getQueryParameter("permission"));
    }

    @Test
    public void refusedConfigEndsTheStartAndQuits() throws Exception {
        CoreRoutes.unknownKeys.add("nokey");
        AppRun run = AppRun.start();
        init(run, "nokey", false);
        assertFalse(run.event("sdk_init").getJSONObject("data").getBooleanValue("isLogin"));
        // A refused key ends init with isLogin false, shows a config error toast, kills the
        // process and finishes the activity.
        assertEquals(Res.getString(Res.string("m4399_ope_init_config_error")), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(run.activity.isFinishing());
    }
}
