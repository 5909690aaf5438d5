/*
 * Opens the user centre as a player would: it signs in through FabTest.login, taps the ball, then
 * keeps the newest UserCenterDialog and the object its web view registered as the opeNativeApi
 * JavaScript bridge. Each test calls bridge methods directly, as the page's script would. It then
 * checks the dialog, toast, started intent or loaded URL that results. Account changes are checked
 * against the AccountRoutes account table, and page reloads are checked by comparing the last
 * loaded URL with REFRESH. View lookups go through Res.id by resource name, so each id must exist
 * in the SDK's resources.
 */
package cn.m4399.operate.extension.index;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.WebView;
import android.widget.EditText;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabTest;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.ChangePasswordDialog;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

import org.egret.launcher.king4399.AppRun;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AccountRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user centre a tap on the ball opens, and what its page's calls into opeNativeApi do. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    /**
     * The script URL a page is loaded with after a phone bind or real-name change; tests compare
     * it with the web view's last loaded URL.
     */
    private static final String REFRESH = "javascript:window.opeApi.personalSettingLayoutRefresh();";
    private AppRun run;
    private UserCenterDialog uc;
    private UserCenterJsInterface page;

    private void open() throws Exception {
        open("tester", "123456");
    }

    /** Signs in from the script and taps the ball; keeps the user centre and its page bridge. */
    private void open(String name, String password) throws Exception {
        run = FabTest.login("POPLOGOSTYLE_ONE", "POS_LEFT", name, password);
        // Two identical points make a touch with no movement, which the ball takes as a tap.
        run.ball(new int[]{10, 230}, new int[]{10, 230});
        run.idle(300);
        uc = shown(UserCenterDialog.class);
        // The bridge is read back from the web view's shadow under the name the page script uses.
        page = (UserCenterJsInterface) shadowOf(web(uc)).getJavascriptInterface("opeNativeApi");
    }

    /** The newest dialog of this kind shown (the server's post-login popups come in between). */
    private static <T extends Dialog> T shown(Class<T> kind) {
        // Walks the whole list so the last match wins. For example, after [UserCenterDialog,
        // popup, UserCenterDialog] the second user centre is returned. Returns null when no dialog
        // of that kind was shown.
        T found = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (kind.isInstance(d))
                found = kind.cast(d);
        return found;
    }

    private static WebView web(Dialog d) {
        return d.findViewById(Res.id("m4399_native_webview"));
    }

    private static void type(Dialog d, String id, String text) {
        ((EditText) d.findViewById(Res.id(id))).setText(text);
    }

    private static void click(Dialog d, String id) {
        d.findViewById(Res.id(id)).performClick();
    }

    private Intent started() {
        // Robolectric's getNextStartedActivity takes the intent off the queue, so each call
        // returns the next start, or null once none are left.
        return shadowOf(run.activity).getNextStartedActivity();
    }

    @Test
    public void tapOnBallOpensUserCentreAndItsCloseBringsBallBack() throws Exception {
        open();
        assertTrue(uc.isShowing());
        assertTrue(((AlWebView) uc.findViewById(Res.id("m4399_ope_id_webview"))).getEntryUrl().endsWith("/uc-index.html"));
        // While the user centre shows, the ball window is gone; hideWindow closes the dialog and
        // brings the ball back.
        assertNull(FabTest.ball());
        page.hideWindow();
        run.idle(100);
        assertFalse(uc.isShowing());
        assertNotNull(FabTest.ball());
    }

    @Test
    public void ballTurnedOffThenOnAgainListensForTheShake() throws Exception {
        // An accelerometer is added to the shadow sensor manager before login, so that turning the
        // ball back on has a sensor to register with.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        open();
        page.setShowSphere(false, "off now", "");
        run.idle(100);
        page.setShowSphere(true, "shake to call it back", "on now");
        run.idle(100);
        // The toast shows the second argument of the turn-on call.
        assertEquals("shake to call it back", ShadowToast.getTextOfLatestToast());
        assertTrue(SdkProvider.getInstance().fab().isSensorEnabled());
    }

    @Test
    public void logoutFromUserCentreEndsSessionAndHidesBall() throws Exception {
        open();
        page.logoutClick();
        Dialog confirm = shown(ConfirmDialog.class);
        // Logging out needs the positive button of the confirm dialog.
        click(confirm, "m4399_id_tv_positive");
        run.idle(100);
        // The pt_logout event tells the script that the logout came from the user centre.
        assertEquals(true, run.event("pt_logout").getJSONObject("data").getBoolean("fromUserCenter"));
        assertFalse(OperateCenter.getInstance().isLogin());
        assertFalse(uc.isShowing());
        assertNull(FabTest.ball());
    }

    @Test
    public void switchAccountSignsInAgainOnlyWhereTheGameBoxAllows() throws Exception {
        open();
        // The config has the game box on and it is not installed: its download is offered instead.
        page.switchAccount();
        // The download dialog is matched by its simple class name.
        run.waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.getClass().getSimpleName().equals("DownloadDialog")));
        // No login screen is started while the game box is missing.
        assertNull(started());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(
                new android.content.pm.PackageInfo() {{ packageName = "com.m4399.gamecenter"; }});
        page.switchAccount();
        Intent[] login = new Intent[1];
        // A one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals. Each poll takes one started intent off the queue.
        run.waitUntil(() -> (login[0] = started()) != null);
        assertEquals(OperateActivity.class.getName(), login[0].getComponent().getClassName());
    }

    @Test
    public void bindPhoneBindsWithSmsCodeAndRefreshesPage() throws Exception {
        // A separate account is registered so that its phone binding leaves the shared tester
        // account as it was.
        AccountRoutes.account("binder", "10101", "135790", "13800000101", "");
        open("binder", "135790");
        page.bindPhoneClick("13800000101", "", true);
        BindPhoneDialog bind = shown(BindPhoneDialog.class);
        type(bind, "m4399_ope_id_et_phone", "13912345678");
        click(bind, "m4399_ope_id_tv_send_code");
        // Each sent code is recorded in smsCodes under its phone number; the test waits for it and
        // types it in as a user would.
        run.waitUntil(() -> AccountRoutes.smsCodes.containsKey("13912345678"));
        type(bind, "m4399_ope_id_et_code", AccountRoutes.smsCodes.get("13912345678"));
        click(bind, "m4399_ope_id_btn_bind");
        run.waitUntil(() -> !bind.isShowing());
        // A successful bind is expected to leave resultCode 2 and the new number at index 3 of the
        // account's entry.
        assertEquals(2, bind.resultCode);
        assertEquals("13912345678", AccountRoutes.accounts.get("binder")[3]);
        assertEquals(REFRESH, shadowOf(web(uc)).getLastLoadedUrl());
    }

    @Test
    public void couponVerifyPromptShowsWhenItsButtonHasNoPage() throws Exception {
        open();
        // The only button has an empty url array, so there is no page to open and the verify
        // prompt shows instead.
        page.bindPhone("{\"title\":\"验证\",\"content\":\"请先绑定手机\",\"buttons\":[{\"name\":\"好的\",\"url\":[]}]}");
        CouponVerifyDialog verify = shown(CouponVerifyDialog.class);
        assertTrue(verify.isShowing());
    }

    @Test
    public void realNameOpensIdCardPageAndRefreshesPageWhenItCloses() throws Exception {
        open();
        page.bindIdCardClick("张三", "110101199001011234");
        Intent intent = started();
        assertTrue(intent.getStringExtra("HtmlFragment.KEY_URL").contains("/user-bindIdCard.html?name="));
        // Starting the real-name activity from that intent and finishing it is what makes the user
        // centre reload.
        Robolectric.buildActivity(OperateActivity.class, intent).setup().get().finish();
        assertEquals(REFRESH, shadowOf(web(uc)).getLastLoadedUrl());
    }

    @Test
    public void changePasswordNeedsTheOldOne() throws Exception {
        AccountRoutes.account("changer", "10102", "123456", "13800000102", "");
        open("changer", "123456");
        page.changePasswordClick("changer", "0", true);
        ChangePasswordDialog change = shown(ChangePasswordDialog.class);
        type(change, "m4399_ope_id_et_old_password", "wrong1");
        type(change, "m4399_ope_id_et_new_password", "abcdef");
        click(change, "m4399_id_tv_positive");
        // A wrong old password gives the error toast and leaves the dialog open for another try.
        run.waitUntil(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(change.isShowing());
        type(change, "m4399_ope_id_et_old_password", "123456");
        click(change, "m4399_id_tv_positive");
        run.waitUntil(() -> !change.isShowing());
        // After the change, index 1 of the account's entry holds the new password.
        assertEquals("abcdef", AccountRoutes.accounts.get("changer")[1]);
    }

    @Test
    public void cancelAccountOpensItsPageForTheOrder() throws Exception {
        open();
        page.cancelAccountClick("o-7", "d-7", true);
        CancelAccountHtmlDialog cancel = shown(CancelAccountHtmlDialog.class);
        assertTrue(cancel.isShowing());
        // The order and device ids go into the page URL as query parameters, and the page gets the
        // same opeNativeApi bridge.
        assertTrue(shadowOf(web(cancel)).getLastLoadedUrl().contains("/user-cancelAccount.html?order_id=o-7&device_id=d-7"));
        assertNotNull(shadowOf(web(cancel)).getJavascriptInterface("opeNativeApi"));
    }

    @Test
    public void couponPageOpensBesideUserCentreAndClosesAlone() throws Exception {
        open();
        // The coupon URL comes from the loaded config, so the test follows whatever the server
        // sends.
        String coupons = SdkProvider.getInstance().getConfig().userCenter.myCouponEntry;
        page.openNewWindow("{\"title\":\"我的优惠券\",\"url\":\"" + coupons + "\",\"showNavigationBar\":true,\"closeVisibility\":true}");
        ViceDialog vice = shown(ViceDialog.class);
        assertEquals(coupons, shadowOf(web(vice)).getLastLoadedUrl());
        page.closeNewWindow();
        run.idle(100);
        // Closing the new window leaves the user centre beneath it showing.
        assertFalse(vice.isShowing());
        assertTrue(uc.isShowing());
    }

    @Test
    public void customerServiceOpensServicePage() throws Exception {
        open();
        String service = SdkProvider.getInstance().getConfig().serviceUrl;
        page.serviceClick("{\"serviceUrl\":\"" + service + "\",\"config\":{\"title\":\"客服\"}}");
        Intent intent = started();
        // The service URL and the config title from the JSON become the HtmlFragment URL and title
        // extras of the started intent.
        assertEquals(service, intent.getStringExtra("HtmlFragment.KEY_URL"));
        assertEquals("客服", intent.getStringExtra("HtmlFragment.KEY_TITLE"));
    }
}
