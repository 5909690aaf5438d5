/*
 * Plays each pay flow from the script. cashier() sends pt_recharge, waits for the cashier
 * activity's channel list, and moves the clock past the confirm button's guard. Taps and row
 * choices go through AppRun, dialogs are followed with newDialog, and finished() reads the
 * pt_pay_finished event and checks it matches the callback named paid. PayRoutes holds the
 * server's orders and the youbi balance, so tests can count orders, read an order's fields, mark
 * one paid or lower the balance. The AppRun lives in a static field shared by the helpers and is
 * closed after each test.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.egret.launcher.king4399.AppRun;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;

import cn.m4399.operate.support.Res;
import stubs.server.PayRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recharge jobs, each played from the game script's pt_recharge against the stand-in pay server. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    /**
     * Static so the public static helpers can reach the run; each test sets it through start().
     */
    private static AppRun run;

    @After
    public void close() {
        run.close();
    }

    public static AppRun start() throws Exception {
        // Assigns and returns in one step, so both start() and loggedIn() leave run set for the
        // helpers.
        return run = AppRun.start();
    }

    public static AppRun loggedIn() throws Exception {
        assertTrue(start().login("tester", "123456").getBooleanValue("success"));
        return run;
    }

    /** The game asks for a recharge of this price; the cashier comes up. */
    public static Activity cashier(int price) {
        // The mark is m- plus the price, for example m-6 for a price of 6, which the order test
        // reads back. onRechargeFinished names the callback that finished() checks.
        run.call("pt_recharge", JSON.parseObject("{price:" + price + ",mark:'m-" + price + "',productName:'gems',onRechargeFinished:'paid'}"));
        Activity cashier = run.open();
        run.waitUntil(() -> view(cashier, "m4399_ope_pay_view_channels") != null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // the confirm button takes no taps within 2 s
        return cashier;
    }

    public static View view(Object where, String id) {
        // Anything that is not an Activity is cast to Dialog, so any other object throws
        // ClassCastException.
        return where instanceof Activity ? ((Activity) where).findViewById(Res.id(id)) : ((Dialog) where).findViewById(Res.id(id));
    }

    public static String text(Object where, String id) {
        return ((TextView) view(where, id)).getText().toString();
    }

    public static void tap(String id) {
        run.tap(id);
        // The 300 ms idle lets the tap's effects run before the next check.
        run.idle(300);
    }

    /** The dialog shown after the given one. */
    public static Dialog newDialog(Dialog before) {
        Dialog[] d = new Dialog[1];
        // Waits for a latest dialog that differs from the given one and is showing, so a dialog
        // still on top from before is not taken.
        run.waitUntil(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0] != before && d[0].isShowing());
        return d[0];
    }

    /** The status page a not (yet) paid result shows, with its details. */
    static String statusDetails(Activity cashier) {
        run.waitUntil(() -> view(cashier, "m4399_ope_pay_status_details") != null);
        return text(cashier, "m4399_ope_pay_status_details");
    }

    static JSONObject finished() {
        JSONObject event = run.event("pt_pay_finished").getJSONObject("data");
        // The script callback gets the same data as the event.
        assertEquals(event, run.answer("paid").getJSONObject("data"));
        return event;
    }

    public static String string(String name) {
        Context c = RuntimeEnvironment.getApplication();
        return c.getString(Res.string(name));
    }

    @Test
    public void rechargeOpensTheCashierWithTheChannels() throws Exception {
        loggedIn();
        Activity cashier = cashier(6);
        assertEquals("gems", text(cashier, "m4399_ope_pay_view_goods"));
        ListView list = (ListView) view(cashier, "m4399_ope_pay_view_channels");
        // Three channels show before More is tapped and four after, and the More view then hides
        // itself.
        assertEquals(3, list.getCount()); // the pay index puts three on top
        tap("m4399_ope_pay_view_more");
        assertEquals(4, list.getCount());
        assertEquals(View.GONE, view(cashier, "m4399_ope_pay_view_more").getVisibility());
    }

    @Test
    public void rechargeBeforeLoginIsRefusedWithoutAsking() throws Exception {
        start();
        run.ask("pt_init", JSON.parseObject("{cbData:{}}"));
        run.event("sdk_init");
        run.call("pt_recharge", JSON.parseObject("{price:6,mark:'m',productName:'gems',onRechargeFinished:'paid'}"));
        JSONObject result = finished();
        assertFalse(result.getBooleanValue("success"));
        assertEquals(string("m4399_ope_pay_error_not_login"), result.getString("msg"));
        // The refusal comes without a cashier, since no activity was started.
        assertNull(shadowOf(run.activity).getNextStartedActivity());
    }

    @Test
    public void webCashierCreatesTheOrderOpensItsPageAndEndsUnpaidWhenLeft() throws Exception {
        loggedIn();
        Activity cashier = cashier(6);
        Dialog before = ShadowDialog.getLatestDialog();
        tap("m4399_ope_pay_view_confirm_text");
        Dialog web = newDialog(before);
        Map<String, String> order = PayRoutes.orders.get(PayRoutes.lastOrderId());
        // The order's channel, mark and money are joined with spaces for one comparison: channel
        // 77, mark m-6, money 6.
        assertEquals("77 m-6 6", order.get("pay_channel") + " " + order.get("mark") + " " + order.get("money"));
        // The pay page's URL ends with the new order's id.
        assertTrue(shadowOf((WebView) view(web, "m4399_native_webview")).getLastLoadedUrl().endsWith("order_id=" + PayRoutes.lastOrderId()));
        tap("m4399_navigation_back"); // leaving asks first
        newDialog(web);
        tap("m4399_id_tv_negative");
        assertFalse(web.isShowing());
        // Leaving without paying shows the cancelled status; closing it then reports code 1 with
        // success false.
        assertEquals(string("m4399_ope_pay_status_cancelled_details"), statusDetails(cashier));
        tap("m4399_ope_pay_status_close");
        JSONObject result = finished();
        assertEquals(1, result.getIntValue("code"));
        assertFalse(result.getBooleanValue("success"));
    }

    @Test
    public void webCashierFailurePageClosesTheCashierPage() throws Exception {
        loggedIn();
        Activity cashier = cashier(6);
        Dialog before = ShadowDialog.getLatestDialog();
        tap("m4399_ope_pay_view_confirm_text");
        Dialog web = newDialog(before);
        run.link("fail");
        run.idle(100);
        assertFalse(web.isShowing());
        // The failure link closes the pay page, and the cashier shows the web-pay failure details.
        assertEquals(string("m4399_ope_pay_impl_web_pay_failed"), statusDetails(cashier));
    }

    @Test
    public void qqWalletWithoutTheAppGivesItsErrorBeforeAnyOrder() throws Exception {
        loggedIn();
        Activity cashier = cashier(6);
        int orders = PayRoutes.orders.size();
        // Row 1 is the second channel in the list, the wallet channel.
        run.row("m4399_ope_pay_view_channels", 1);
        tap("m4399_ope_pay_view_confirm_text");
        assertEquals(string("m4399_ope_pay_impl_qq_not_installed"), statusDetails(cashier));
        // No order is created while the wallet app is missing.
        assertEquals(orders, PayRoutes.orders.size());
    }

    @Test
    public void orderPaidInTheQqWalletShowsSuccessAndTellsTheScript() throws Exception {
        ResolveInfo qq = new ResolveInfo();
        qq.activityInfo = new ActivityInfo();
        qq.activityInfo.packageName = "com.tencent.mobileqq";
        qq.activityInfo.name = "com.tencent.mobileqq.PayActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent().setData(Uri.parse("mqqapi://")).setPackage("com.tencent.mobileqq"), qq);
        loggedIn();
        Activity cashier = cashier(6);
        run.row("m4399_ope_pay_view_channels", 1);
        tap("m4399_ope_pay_view_confirm_text");
        Intent[] wallet = new Intent[1];
        run.waitUntil(() -> (wallet[0] = shadowOf(cashier).getNextStartedActivity()) != null);
        // The wallet intent goes to that package and carries the new order's id as its order_id
        // query parameter.
        assertEquals("com.tencent.mobileqq " + PayRoutes.lastOrderId(), wallet[0].getPackage() + " " + wallet[0].getData().getQueryParameter("order_id"));
        // Marking the order paid on the server is what lets the cashier find it paid.
        PayRoutes.markPaid(PayRoutes.lastOrderId()); // paid in the wallet
        Dialog before = ShadowDialog.getLatestDialog();
        run.waitUntil(() -> view(cashier, "m4399_native_webview") != null); // the success page
        assertEquals(string("m4399_ope_pay_status"), text(cashier, "m4399_navigation_title"));
        // A coupon dialog follows a payment; newDialog skips the one that was on top before.
        Dialog coupons = newDialog(before); // the coupon popup after a payment
        assertTrue(view(coupons, "m4399_ope_id_btn_coupon_get").isShown());
        cashier.onBackPressed();
        JSONObject result = finished();
        assertTrue(result.getBooleanValue("success"));
        // A paid run reports code 0, where the cancelled runs report 1.
        assertEquals(0, result.getIntValue("code"));
    }

    @Test
    public void youbiShortOfBalanceIsRefusedBeforeAnyOrder() throws Exception {
        loggedIn();
        // A balance of 5 against a price of 6 falls short, so the channel refuses before ordering;
        // finally restores the balance of 10 that other tests expect.
        PayRoutes.youbiBalance = 5;
        try {
            Activity cashier = cashier(6);
            int orders = PayRoutes.orders.size();
            // Row 2 is the third channel in the list.
            run.row("m4399_ope_pay_view_channels", 2);
            tap("m4399_ope_pay_view_confirm_text");
            assertEquals(string("m4399_ope_pay_impl_youbi_not_affordable"), statusDetails(cashier));
            assertEquals(orders, PayRoutes.orders.size());
        } finally {
            PayRoutes.youbiBalance = 10;
        }
    }

    @Test
    public void backOnTheCashierShowsTheRetainDialog() throws Exception {
        loggedIn();
        Activity cashier = cashier(6);
        Dialog before = ShadowDialog.getLatestDialog();
        run.back();
        Dialog retain = newDialog(before);
        tap("m4399_id_tv_positive"); // stay
        assertFalse(cashier.isFinishing());
        run.back();
        newDialog(retain);
        tap("m4399_id_tv_negative"); // leave
        // Leaving finishes the cashier and ends the recharge with code 1.
        assertTrue(cashier.isFinishing());
        assertEquals(1, finished().getIntValue("code"));
        run.call("pt_logout", null); // the game is back in front: the SDK follows it
        run.event("pt_logout");
        // After the logout the SDK reports no signed-in user.
        assertEquals(false, run.ask("pt_isLogin", null).get("data"));
    }
}
