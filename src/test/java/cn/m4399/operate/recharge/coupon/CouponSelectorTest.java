/*
 * Drives the cashier's coupon selector through AppRun. Each test logs in, opens the cashier for an
 * amount of 30 and taps the coupon row to get the selector dialog. It then plays the page's calls
 * into the native bridge by hand, because the web view runs no script. The first test checks that
 * the coupon the page picks replaces the best one on the cashier and goes with the order. The
 * second checks that closing the list opened from the selector makes the selector page refresh.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;

import org.egret.launcher.king4399.AppRun;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import cn.m4399.operate.support.app.HtmlDialog;
import stubs.server.PayRoutes;

import static cn.m4399.operate.recharge.RechargeTest.cashier;
import static cn.m4399.operate.recharge.RechargeTest.loggedIn;
import static cn.m4399.operate.recharge.RechargeTest.newDialog;
import static cn.m4399.operate.recharge.RechargeTest.tap;
import static cn.m4399.operate.recharge.RechargeTest.text;
import static cn.m4399.operate.recharge.RechargeTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cashier's coupon selector (a page of the pay server) and the user's coupon list it opens. */
@RunWith(RobolectricTestRunner.class)
public class CouponSelectorTest {
    /**
     * Assigned first thing in every test, because close() runs after each one and calls it.
     */
    private AppRun run;

    @After
    public void close() {
        // Destroys the activities the test opened and dismisses dialogs still showing, so the next
        // test in this process starts without them.
        run.close();
    }

    private Dialog selector(Activity cashier) {
        // The latest dialog before the tap is the reference point newDialog gets for picking out
        // the one the tap opens.
        Dialog before = ShadowDialog.getLatestDialog();
        tap("m4399_ope_pay_view_coupon");
        Dialog selector = newDialog(before);
        assertEquals(View.VISIBLE, view(selector, "m4399_navigation_bar").getVisibility());
        return selector;
    }

    private void page(String method, String arg) {
        // Builds {name:'opeNativeApi', method, args:[arg]} for the newest showing dialog's bridge.
        // AppRun.bridge matches the method by name and argument count, so each call here reaches a
        // one-argument method, with arg converted to its parameter type.
        run.bridge(JSON.parseObject("{name:'opeNativeApi',method:'" + method + "'}").fluentPut("args", new Object[]{arg}));
        // Gives the UI thread 300 ms to act on the call, such as dismissing the selector or
        // opening a dialog, before the asserts.
        run.idle(300);
    }

    @Test
    public void chosenCouponGoesWithTheOrder() throws Exception {
        run = loggedIn();
        Activity cashier = cashier(30);
        assertTrue(text(cashier, "m4399_ope_pay_view_coupon").contains("5")); // the best one until one is chosen
        Dialog selector = selector(cashier);
        // The page reports C2 as chosen while C5 is the best, so the selector closes and the
        // cashier switches from quota 5 to quota 2.
        page("couponSelector", "{useAbleList:[{id:'C2',quota:'2'},{id:'C5',quota:'5'}],coupon_id:'C2',best_coupon_id:'C5'}");
        assertFalse(selector.isShowing());
        assertTrue(text(cashier, "m4399_ope_pay_view_coupon").contains("2"));
        // Confirming opens a further dialog, and the order stored for the last order id must carry
        // C2.
        tap("m4399_ope_pay_view_confirm_text");
        newDialog(selector);
        assertEquals("C2", PayRoutes.orders.get(PayRoutes.lastOrderId()).get("coupon_id"));
    }

    @Test
    public void myCouponsOpensTheListAndRefreshesTheSelectorOnClose() throws Exception {
        run = loggedIn();
        Dialog selector = selector(cashier(30));
        // The page asks to open the user's coupon list, with one string argument.
        page("couponObtain", "10001");
        Dialog list = newDialog(selector);
        assertTrue(list instanceof CouponListDialog);
        // pageUrl is read by reflection from HtmlDialog, the class that declares it, to see which
        // page the list loads.
        Field url = HtmlDialog.class.getDeclaredField("pageUrl");
        url.setAccessible(true);
        assertTrue(url.get(list).toString().endsWith("/pay/coupon-list.html"));
        // Closing the list must reload the selector's page with a javascript call to
        // opeApi.onRefresh, which shows up as the web view's last loaded URL once the UI thread
        // has run.
        list.dismiss();
        run.idle(300);
        assertTrue(shadowOf((WebView) view(selector, "m4399_native_webview")).getLastLoadedUrl().contains("opeApi.onRefresh"));
    }
}
