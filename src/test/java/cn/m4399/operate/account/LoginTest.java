/*
 * Robolectric tests of the login jobs the script calls, each driving AppRun with pt_* calls and
 * events while the AccountRoutes server answers. The statics of AccountRoutes (protocol version,
 * refusal action, box preference) and UpgradeRoutes.boxRequired shape what the server sends, and
 * reset restores them after each test. Many tests chain runs: AppRun.start().login leaves a stored
 * user behind, and a fresh init then shows what the next start does with it. As the assertions
 * show, code 16 marks a completed login and 18 a refused one.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.m4399.operate.account.notice.NoticeDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;

import org.egret.launcher.king4399.AppRun;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.server.AccountRoutes;
import stubs.server.UpgradeRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login jobs of the script (JsProxy → OperateCenter → account.AccountManager). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Defaults are no protocol version, the "cancel" refusal, no box preference and no required
     * box, so one test's protocol or box setting cannot reach the next.
     */
    @After
    public void reset() {
        AccountRoutes.protocol = "";
        AccountRoutes.protocolNegative = "cancel";
        AccountRoutes.boxPreferred = false;
        UpgradeRoutes.boxRequired = false;
    }

    /** The activity the SDK started last from the game's activity, created as Android would. */
    private static Activity started(AppRun run) {
        // getNextStartedActivity consumes the intent, so the one-element array keeps the intent
        // the lambda saw at the moment it became non-null.
        Intent[] next = new Intent[1];
        run.waitUntil(() -> (next[0] = shadowOf(run.activity).getNextStartedActivity()) != null);
        // The page is always built as OperateActivity from that intent.
        return Robolectric.buildActivity(OperateActivity.class, next[0]).setup().get();
    }

    /**
     * Stops before the sdk_init event so that callers can wait for dialogs or read the event's
     * data themselves; other tests in the package reuse it.
     */
    static AppRun init() throws Exception {
        AppRun run = AppRun.start();
        run.call("pt_init", JSON.parseObject("{cbData:{}}"));
        return run;
    }

    @Test
    public void loginSignsInOnTheWebPageAndTheScriptReadsTheUser() throws Exception {
        AppRun run = AppRun.start();
        JSONObject answer = run.login("tester", "123456");
        // The state the login returns is the same value that pt_get4399hzState reports afterwards.
        assertEquals(16, answer.getIntValue("code"));
        assertEquals("tester", answer.getJSONObject("user").getString("name"));
        assertEquals("tester", run.ask("pt_getCurrentAccount", null).getJSONObject("data").getString("name"));
        assertEquals(answer.getJSONObject("user").getString("state"), run.ask("pt_get4399hzState", null).getString("data"));
        // Logged in: answered at once, no page.
        assertEquals(16, run.login("tester", "123456").getIntValue("code"));
        // A null next activity proves that the second login opened no page.
        assertNull(shadowOf(run.activity).getNextStartedActivity());
    }

    @Test
    public void unknownAccountIsRefusedOnThePageAndClosingItCancels() throws Exception {
        AppRun run = AppRun.start();
        // The server has no such account, so the page refuses it: code 18, success false, and
        // isLogin false.
        assertNull(AccountRoutes.signIn("nobody", "x"));
        JSONObject answer = run.login("nobody", "x");
        assertEquals(18, answer.getIntValue("code"));
        assertFalse(answer.getBooleanValue("success"));
        assertEquals(false, run.ask("pt_isLogin", null).get("data"));
    }

    @Test
    public void initSignsTheStoredUserInAgainUntilTheServerForgetsTheSession() throws Exception {
        // The first run stores the user, so the next init signs it in again; once the server's
        // sessions are cleared, a further init reports no login.
        AppRun.start().login("tester", "123456");
        AppRun run = init();
        JSONObject init = run.event("sdk_init").getJSONObject("data");
        assertTrue(init.getBooleanValue("isLogin"));
        assertEquals("tester", init.getJSONObject("user").getString("name"));
        AccountRoutes.sessions.clear();
        run = init();
        assertFalse(run.event("sdk_init").getJSONObject("data").getBooleanValue("isLogin"));
    }

    /** The notice shown at the re-login of a user who accepted another protocol: 0 ok, 1 refuse, 2 refuse and quit. */
    private static AppRun protocolNotice(String version, String negative, String button) throws Exception {
        // The notice is recognised by the m4399_ope_id_atv_read view, which keeps other dialogs
        // that show first from being taken for it.
        AccountRoutes.protocol = version;
        AccountRoutes.protocolNegative = negative;
        AppRun run = init();
        run.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_ope_id_atv_read")) != null);
        ShadowDialog.getLatestDialog().findViewById(Res.id(button)).performClick();
        return run;
    }

    @Test
    public void protocolNoticeAgreesRefusesOrQuits() throws Exception {
        AppRun.start().login("tester", "123456");
        // Agreeing to v2 records the version for uid "10001" and login continues; the next init,
        // with v2 still set, shows no notice.
        AppRun run = protocolNotice("v2", "cancel", "m4399_id_tv_positive");
        assertTrue(run.event("sdk_init").getJSONObject("data").getBooleanValue("isLogin"));
        assertEquals("v2", AccountRoutes.agreed.get("10001"));
        run = init(); // agreed: no notice again
        assertTrue(run.event("sdk_init").getJSONObject("data").getBooleanValue("isLogin"));

        // Refusing v3 with the "cancel" action leaves the stored user signed out.
        run = protocolNotice("v3", "cancel", "m4399_id_tv_negative");
        assertFalse(run.event("sdk_init").getJSONObject("data").getBooleanValue("isLogin"));

        // The user signs in again so that a stored user exists; idle(200) gives the kill_process
        // refusal time to end the process before the check.
        AppRun.start().login("tester", "123456");
        protocolNotice("v4", "kill_process", "m4399_id_tv_negative").idle(200);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void switchAccountSignsInAnotherUser() throws Exception {
        AppRun run = AppRun.start();
        String before = run.login("tester", "123456").getJSONObject("user").getString("state");
        // After the switch the page signs in "guarded" and the pt_switch_user event carries that
        // user, while the old state's session is removed from the server.
        run.call("pt_switchAccount", null);
        run.waitUntil(() -> run.page("guarded", "333333"));
        JSONObject switched = run.event("pt_switch_user").getJSONObject("data");
        assertEquals("guarded", switched.getJSONObject("user").getString("name"));
        assertEquals("guarded", run.ask("pt_getCurrentAccount", null).getJSONObject("data").getString("name"));
        assertFalse(AccountRoutes.sessions.containsKey(before)); // the previous user was signed out
    }

    @Test
    public void logoutTellsTheScript() throws Exception {
        AppRun run = AppRun.start();
        run.login("tester", "123456");
        run.call("pt_logout", null);
        // A logout started by the script reports fromUserCenter false.
        assertFalse(run.event("pt_logout").getJSONObject("data").getBooleanValue("fromUserCenter"));
        assertEquals(false, run.ask("pt_isLogin", null).get("data"));
    }

    @Test
    public void theNextLoginPageGetsTheHistoryAccounts() throws Exception {
        AppRun run = AppRun.start();
        run.login("tester", "123456");
        run.call("pt_logout", null);
        run.event("pt_logout");
        // After logout the next login page's URL carries usernames=tester, which comes from the
        // stored history.
        run.call("pt_login", new JSONObject());
        Activity page = started(run);
        String url = shadowOf((WebView) page.findViewById(Res.id("m4399_native_webview"))).getLastLoadedUrl();
        assertTrue(url, url.contains("usernames=tester"));
    }

    @Test
    public void noticeAfterLoginCanBeClosedForGood() throws Exception {
        AppRun run = AppRun.start();
        run.login("tester", "123456");
        run.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog notice = ShadowDialog.getLatestDialog();
        // The checkbox container is ticked before closing so that the server records the closure
        // for "tester"; that request is async, hence the wait.
        notice.findViewById(Res.id("m4399_ope_id_cb_select_container")).performClick();
        notice.findViewById(Res.id("m4399_ope_id_base_dialog_iv_close")).performClick();
        run.waitUntil(() -> AccountRoutes.closed.containsKey("tester"));
        assertFalse(notice.isShowing());
    }

    /** pt_login with the box installed and preferred; the box answers the relay with the refresh token of this user. */
    private static AppRun boxAnswers(String name, Object uid) throws Exception {
        // With the box preferred and a package named com.m4399.gamecenter installed, pt_login
        // opens a relay page that asks the box, by the OAUTH action, for a result. The test
        // answers RESULT_OK with that user's refresh token from boxToken.
        AccountRoutes.boxPreferred = true;
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        AppRun run = init();
        run.event("sdk_init");
        run.call("pt_login", new JSONObject());
        Activity relay = started(run);
        ShadowActivity.IntentForResult asked = shadowOf(relay).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.OAUTH", asked.intent.getAction());
        Intent answer = new Intent().putExtra("refresh_token", AccountRoutes.boxToken(name));
        shadowOf(relay).receiveResult(asked.intent, Activity.RESULT_OK,
                uid instanceof Long ? answer.putExtra("uid", (Long) uid) : answer.putExtra("uid", (String) uid));
        return run;
    }

    @Test
    public void gameBoxSignsInWhenPreferredAndInstalled() throws Exception {
        AppRun run = boxAnswers("tester", 10001L); // the box may send the uid as a number
        JSONObject answer = run.event("pt_login_finished").getJSONObject("data");
        assertEquals(16, answer.getIntValue("code"));
        assertEquals("tester", answer.getJSONObject("user").getString("name"));
    }

    @Test
    public void gameBoxLoginAsksTheCaptchaUntilItIsRight() throws Exception {
        AppRun run = boxAnswers("guarded", "10005");
        // The first round types "wrong", so the server asks again; the second, null round types
        // the captcha the server stored. Each round waits for a showing dialog that holds the
        // captcha field.
        for (String typed : new String[]{"wrong", null}) {
            run.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_ope_id_et_captcha")) != null);
            Dialog captcha = ShadowDialog.getLatestDialog();
            ((EditText) captcha.findViewById(Res.id("m4399_ope_id_et_captcha")))
                    .setText(typed != null ? typed : AccountRoutes.captchas.values().iterator().next());
            captcha.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        }
        JSONObject answer = run.event("pt_login_finished").getJSONObject("data");
        assertEquals(16, answer.getIntValue("code"));
        assertEquals("guarded", answer.getJSONObject("user").getString("name"));
    }

    @Test
    public void requiredGameBoxNotInstalledIsOfferedForDownload() throws Exception {
        // A required box that is not installed shows the DownloadDialog, matched by simple class
        // name, and no login page is started.
        UpgradeRoutes.boxRequired = true;
        AppRun run = init();
        run.event("sdk_init");
        run.call("pt_login", new JSONObject());
        run.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().getClass().getSimpleName().equals("DownloadDialog"));
        assertNull(shadowOf(run.activity).getNextStartedActivity()); // no web or one-key login
    }
}
