package cn.m4399.operate;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.egret.launcher.king4399.AppRun;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AccountRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone bind, real name, face verification and the activation gate, from the script or the login that starts them. */
@RunWith(RobolectricTestRunner.class)
public class AccountChecksTest {
    @After
    public void reset() {
        // activationDown is static and outlives the test, so it is cleared here to keep the next
        // test from starting with the check down.
        AccountRoutes.activationDown = false;
    }

    private static Dialog shown(AppRun run, Class<?> type) {
        // Polls until the newest dialog has the wanted type and is on screen; the dialog is read
        // again afterwards, so the one returned is the newest at that moment.
        run.waitUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, String id, String text) {
        ((EditText) dialog.findViewById(Res.id(id))).setText(text);
    }

    /** Plays the bind page: a code is sent to the number, then entered. */
    private static void bind(AppRun run, Dialog page, String phone) {
        type(page, "m4399_ope_id_et_phone", phone);
        page.findViewById(Res.id("m4399_ope_id_tv_send_code")).performClick();
        run.waitUntil(() -> AccountRoutes.smsCodes.containsKey(phone));
        type(page, "m4399_ope_id_et_code", AccountRoutes.smsCodes.get(phone));
        page.findViewById(Res.id("m4399_ope_id_btn_bind")).performClick();
    }

    /** pt_login, the web page answering for this user; the login is left to the checks that follow. */
    private static AppRun signIn(String name, String password) throws Exception {
        AppRun run = AppRun.start();
        run.call("pt_init", JSON.parseObject("{cbData:{}}"));
        run.event("sdk_init");
        run.call("pt_login", new JSONObject());
        // run.page is polled until it returns true; nothing here waits for the login to finish.
        run.waitUntil(() -> run.page(name, password));
        return run;
    }

    @Test
    public void bindPhoneSucceedsOrIsClosed() throws Exception {
        AppRun run = AppRun.start();
        run.login("tester", "123456");
        // The same callback ids serve both calls: 'bound' after a successful bind and 'closed'
        // when the page is shut.
        JSONObject callbacks = JSON.parseObject("{onPhoneBindResult:{onSucceed:'bound',onCancel:'closed'}}");
        run.call("pt_bindPhone", callbacks);
        bind(run, shown(run, BindPhoneDialog.class), "13800000011");
        run.answer("bound");
        assertEquals("13800000011", AccountRoutes.accounts.get("tester")[3]);
        run.call("pt_bindPhone", callbacks);
        shown(run, BindPhoneDialog.class).findViewById(Res.id("m4399_ope_id_iv_close")).performClick();
        run.answer("closed");
    }

    @Test
    public void checkBindPhoneStateAnswersTheScript() throws Exception {
        AppRun run = AppRun.start();
        run.login("tester", "123456");
        run.call("pt_checkBindPhoneState", JSON.parseObject("{onCheckPhoneBindState:'state'}"));
        // The same code 1 must reach the script twice: once as the answer to the call's callback
        // and once as a dispatched event that carries a message.
        assertEquals(1, run.answer("state").getJSONObject("data").getIntValue("code"));
        JSONObject event = run.event("pt_checkBindPhoneState").getJSONObject("data");
        assertEquals(1, event.getIntValue("code"));
        assertFalse(event.getString("msg").isEmpty());
    }

    @Test
    public void loginOfAUserWithoutPhoneFinishesOnlyOnceBound() throws Exception {
        AppRun run = signIn("player", "654321");
        Dialog page = shown(run, BindPhoneDialog.class);
        // While the bind page is up, the login must not be reported as finished; it finishes with
        // code 16 only after the bind.
        assertTrue(run.find("runtime_dispathEvent", "type", "pt_login_finished") == null);
        bind(run, page, "13800000012");
        assertEquals(16, run.event("pt_login_finished").getJSONObject("data").getIntValue("code"));
    }

    @Test
    public void realNameIsAcceptedOrRefused() throws Exception {
        AppRun run = AppRun.start();
        run.login("tester", "123456");
        // A one-element array lets the lambdas write the result; both callbacks share it, so
        // waiting for 200 after 400 shows that the second one ran.
        int[] code = new int[1];
        OperateFacade.authenticateSilently("110105194912310021", "张三", (c, m) -> code[0] = c);
        run.waitUntil(() -> code[0] == 400);
        OperateFacade.authenticateWithUi(run.activity, (c, m) -> code[0] = c);
        Dialog page = shown(run, cn.m4399.operate.support.app.AbsDialog.class);
        type(page, "m4399_ope_id_et_real_name", "张三");
        type(page, "m4399_ope_id_et_id_card", "11010519491231002X");
        page.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        run.waitUntil(() -> code[0] == 200);
        // After the form is accepted, the script's query reports the user as checked.
        assertEquals(true, run.ask("pt_get_user_isIdCheckedReal", null).get("data"));
    }

    @Test
    public void faceVerificationLiftsTheAntiAddictionStop() throws Exception {
        AppRun run = signIn("minor", "111111");
        Dialog stop = shown(run, FVBaseDialog.class);
        int watching = SdkProvider.getInstance().countObservers(); // the stop's own watch of the user included
        assertEquals("未成年人当前时段不可游戏，请完成人脸验证", ((TextView) stop.findViewById(Res.id("m4399_ope_id_tv_message"))).getText().toString());
        stop.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        // Waits for a second FVBaseDialog, the verdict, which is a different dialog from the stop.
        run.waitUntil(() -> ShadowDialog.getLatestDialog() != stop && ShadowDialog.getLatestDialog() instanceof FVBaseDialog);
        Dialog verdict = ShadowDialog.getLatestDialog();
        assertEquals(watching, SdkProvider.getInstance().countObservers()); // the closed stop no longer watches
        assertEquals("验证结果：success", ((TextView) verdict.findViewById(Res.id("m4399_ope_id_tv_message"))).getText().toString());
        verdict.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        assertEquals(16, run.event("pt_login_finished").getJSONObject("data").getIntValue("code"));
        assertEquals("verified", AccountRoutes.accounts.get("minor")[5]);
    }

    @Test
    public void realNameLinkOfTheStopShowsTheAgeTipThenTheRealNamePage() throws Exception {
        AppRun run = signIn("minor", "111111");
        // The link on the stop leads first to a ConfirmDialog tip; only that dialog's positive
        // button opens the page with the real-name field.
        shown(run, FVBaseDialog.class).findViewById(Res.id("m4399_ope_id_tv_fv_link")).performClick();
        shown(run, ConfirmDialog.class).findViewById(Res.id("m4399_id_tv_positive")).performClick();
        run.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_ope_id_et_real_name")) != null);
    }

    @Test
    public void activationGateRefusesAndKicksTheUserOut() throws Exception {
        AppRun run = signIn("exclusive", "222222");
        // The gate is recognised by its close button, since its class is not checked.
        run.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_ope_id_ib_close")) != null);
        Dialog gate = ShadowDialog.getLatestDialog();
        assertEquals("本游戏需要激活资格才能进入", ((TextView) gate.findViewById(Res.id("m4399_ope_id_tv_message"))).getText().toString());
        // Closing the gate logs the user out: the script gets pt_logout, pt_isLogin turns false,
        // and the login is never reported as finished.
        gate.findViewById(Res.id("m4399_ope_id_ib_close")).performClick();
        run.event("pt_logout");
        assertEquals(false, run.ask("pt_isLogin", null).get("data"));
        assertTrue(run.find("runtime_dispathEvent", "type", "pt_login_finished") == null);
    }

    @Test
    public void activationCheckWithNoAnswerDoesNotLetTheLoginThrough() throws Exception {
        AccountRoutes.activationDown = true;
        AppRun run = signIn("exclusive", "222222");
        // The wait ends once activationDown reads false again; the test itself does not clear the
        // flag before this point.
        run.waitUntil(() -> !AccountRoutes.activationDown);
        Dialog progress = ShadowDialog.getLatestDialog();
        run.waitUntil(() -> !progress.isShowing());
        // Extra idle time gives any late gate or finish event a chance to appear before the test
        // asserts that neither did.
        run.idle(200);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_ope_id_ib_close")) == null);
        assertTrue(run.find("runtime_dispathEvent", "type", "pt_login_finished") == null);
    }
}
