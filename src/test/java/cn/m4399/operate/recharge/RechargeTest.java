package cn.m4399.operate.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.egret.launcher.king4399.AppRun;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.PayRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recharge jobs, each played from the game script's pt_recharge against the stand-in pay server. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    private static final List<ActivityController<Activity>> STARTED = new ArrayList<>();

    /** Tests share one process: the activities a test opened are gone before the next one (as on leaving the app). */
    @After
    public void closeActivities() {
        for (ActivityController<Activity> c : STARTED)
            c.pause().stop().destroy();
        STARTED.clear();
    }

    public static AppRun loggedIn() throws Exception {
        AppRun run = AppRun.start();
        assertTrue(run.login("tester", "123456").getBooleanValue("success"));
        return run;
    }

    /** Builds the activity the given one started last, as the system would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ActivityController<Activity> started(AppRun run, Activity from) throws Exception {
        Intent[] intent = new Intent[1];
        run.waitUntil(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        ActivityController<Activity> c = Robolectric.buildActivity((Class) Class.forName(intent[0].getComponent().getClassName()), intent[0]).setup();
        STARTED.add(c);
        return c;
    }

    /** The system's part once an activity finished: it is destroyed. */
    static void destroyIfFinishing(AppRun run, ActivityController<Activity> c) {
        if (c.get().isFinishing() && STARTED.remove(c))
            c.pause().stop().destroy();
        run.idle(100);
    }

    /** Plays what a web page does: calls its script bridge. */
    public static void page(AppRun run, Object where, String bridge, String method, Object... args) throws Exception {
        Object[] api = new Object[1];
        run.waitUntil(() -> (api[0] = shadowOf(find(root(where), WebView.class)).getJavascriptInterface(bridge)) != null);
        for (Method m : api[0].getClass().getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(api[0], args);
                run.idle(300);
                return;
            }
        throw new AssertionError("no " + bridge + "." + method);
    }

    static View root(Object where) {
        return (where instanceof Activity ? ((Activity) where).getWindow() : ((Dialog) where).getWindow()).getDecorView();
    }

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null)
                return t;
        }
        return null;
    }

    public static View view(Object where, String id) {
        View root = root(where);
        return root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
    }

    public static String text(Object where, String id) {
        return ((TextView) view(where, id)).getText().toString();
    }

    /** Clicks and lets the UI thread and the stand-in server answer. */
    public static void tap(AppRun run, Object where, String id) {
        assertTrue(id, view(where, id).performClick());
        run.idle(300);
    }

    public static Dialog newDialog(AppRun run, Dialog before) {
        Dialog[] d = new Dialog[1];
        run.waitUntil(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0] != before && d[0].isShowing());
        return d[0];
    }

    public static ActivityController<Activity> cashier(AppRun run, int price) throws Exception {
        run.call("pt_recharge", JSON.parseObject("{price:" + price + ",mark:'m-" + price + "',productName:'gems',onRechargeFinished:'paid'}"));
        ActivityController<Activity> cashier = started(run, run.activity);
        run.waitUntil(() -> view(cashier.get(), "m4399_ope_pay_view_channels") != null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // the confirm button takes no taps within 2 s
        return cashier;
    }

    static void choose(AppRun run, Activity cashier, int row) {
        ListView list = (ListView) view(cashier, "m4399_ope_pay_view_channels");
        list.performItemClick(list.getChildAt(row), row, row);
        run.idle(100);
    }

    /** The status page a not (yet) paid result shows, with its details. */
    static String statusDetails(AppRun run, Activity cashier) {
        run.waitUntil(() -> view(cashier, "m4399_ope_pay_status_details") != null);
        return text(cashier, "m4399_ope_pay_status_details");
    }

    public static JSONObject finished(AppRun run) {
        JSONObject event = run.event("pt_pay_finished").getJSONObject("data");
        assertEquals(event, run.answer("paid").getJSONObject("data"));
        return event;
    }

    static String string(String name) {
        android.content.Context c = RuntimeEnvironment.getApplication();
        return c.getString(c.getResources().getIdentifier(name, "string", c.getPackageName()));
    }

    @Test
    public void rechargeOpensTheCashierWithTheChannels() throws Exception {
        AppRun run = loggedIn();
        Activity cashier = cashier(run, 6).get();
        assertEquals("gems", text(cashier, "m4399_ope_pay_view_goods"));
        ListView list = (ListView) view(cashier, "m4399_ope_pay_view_channels");
        assertEquals(3, list.getCount()); // the pay index puts three on top
        tap(run, cashier, "m4399_ope_pay_view_more");
        assertEquals(4, list.getCount());
        assertEquals(View.GONE, view(cashier, "m4399_ope_pay_view_more").getVisibility());
    }

    @Test
    public void rechargeBeforeLoginIsRefusedWithoutAsking() throws Exception {
        AppRun run = AppRun.start();
        run.ask("pt_init", JSON.parseObject("{cbData:{}}"));
        run.event("sdk_init");
        run.call("pt_recharge", JSON.parseObject("{price:6,mark:'m',productName:'gems',onRechargeFinished:'paid'}"));
        JSONObject result = finished(run);
        assertFalse(result.getBooleanValue("success"));
        assertEquals(string("m4399_ope_pay_error_not_login"), result.getString("msg"));
        assertNull(shadowOf(run.activity).getNextStartedActivity());
    }

    @Test
    public void webCashierCreatesTheOrderOpensItsPageAndEndsUnpaidWhenLeft() throws Exception {
        AppRun run = loggedIn();
        ActivityController<Activity> c = cashier(run, 6);
        Activity cashier = c.get();
        Dialog before = ShadowDialog.getLatestDialog();
        tap(run, cashier, "m4399_ope_pay_view_confirm_text");
        Dialog web = newDialog(run, before);
        Map<String, String> order = PayRoutes.orders.get(PayRoutes.lastOrderId());
        assertEquals("77 m-6 6", order.get("pay_channel") + " " + order.get("mark") + " " + order.get("money"));
        assertTrue(shadowOf(find(root(web), WebView.class)).getLastLoadedUrl().endsWith("order_id=" + PayRoutes.lastOrderId()));
        tap(run, web, "m4399_navigation_back"); // leaving asks first
        tap(run, newDialog(run, web), "m4399_id_tv_negative");
        assertFalse(web.isShowing());
        assertEquals(string("m4399_ope_pay_status_cancelled_details"), statusDetails(run, cashier));
        tap(run, cashier, "m4399_ope_pay_status_close");
        destroyIfFinishing(run, c);
        JSONObject result = finished(run);
        assertEquals(1, result.getIntValue("code"));
        assertFalse(result.getBooleanValue("success"));
    }

    @Test
    public void webCashierFailurePageClosesTheCashierPage() throws Exception {
        AppRun run = loggedIn();
        Activity cashier = cashier(run, 6).get();
        Dialog before = ShadowDialog.getLatestDialog();
        tap(run, cashier, "m4399_ope_pay_view_confirm_text");
        Dialog web = newDialog(run, before);
        WebView page = find(root(web), WebView.class);
        shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl() + "&pay_info_display=1", null);
        run.idle(100);
        assertFalse(web.isShowing());
        assertEquals(string("m4399_ope_pay_impl_web_pay_failed"), statusDetails(run, cashier));
    }

    @Test
    public void qqWalletWithoutTheAppGivesItsErrorBeforeAnyOrder() throws Exception {
        AppRun run = loggedIn();
        Activity cashier = cashier(run, 6).get();
        int orders = PayRoutes.orders.size();
        choose(run, cashier, 1);
        tap(run, cashier, "m4399_ope_pay_view_confirm_text");
        assertEquals(string("m4399_ope_pay_impl_qq_not_installed"), statusDetails(run, cashier));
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
        AppRun run = loggedIn();
        ActivityController<Activity> c = cashier(run, 6);
        Activity cashier = c.get();
        String last = PayRoutes.lastOrderId();
        choose(run, cashier, 1);
        tap(run, cashier, "m4399_ope_pay_view_confirm_text");
        run.waitUntil(() -> PayRoutes.lastOrderId() != last);
        Intent wallet = shadowOf(cashier).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", wallet.getPackage());
        PayRoutes.markPaid(PayRoutes.lastOrderId()); // paid in the wallet
        Dialog before = ShadowDialog.getLatestDialog();
        run.waitUntil(() -> find(root(cashier), WebView.class) != null); // the success page
        assertEquals(string("m4399_ope_pay_status"), text(cashier, "m4399_navigation_title"));
        Dialog coupons = newDialog(run, before); // the coupon popup after a payment
        assertTrue(view(coupons, "m4399_ope_id_btn_coupon_get").isShown());
        cashier.onBackPressed();
        destroyIfFinishing(run, c);
        JSONObject result = finished(run);
        assertTrue(result.getBooleanValue("success"));
        assertEquals(0, result.getIntValue("code"));
    }

    @Test
    public void youbiShortOfBalanceIsRefusedBeforeAnyOrder() throws Exception {
        AppRun run = loggedIn();
        PayRoutes.youbiBalance = 5;
        try {
            Activity cashier = cashier(run, 6).get();
            int orders = PayRoutes.orders.size();
            choose(run, cashier, 2);
            tap(run, cashier, "m4399_ope_pay_view_confirm_text");
            assertEquals(string("m4399_ope_pay_impl_youbi_not_affordable"), statusDetails(run, cashier));
            assertEquals(orders, PayRoutes.orders.size());
        } finally {
            PayRoutes.youbiBalance = 10;
        }
    }

    @Test
    public void backOnTheCashierShowsTheRetainDialog() throws Exception {
        AppRun run = loggedIn();
        ActivityController<Activity> c = cashier(run, 6);
        Activity cashier = c.get();
        Dialog before = ShadowDialog.getLatestDialog();
        cashier.onBackPressed();
        Dialog retain = newDialog(run, before);
        tap(run, retain, "m4399_id_tv_positive"); // stay
        assertFalse(cashier.isFinishing());
        cashier.onBackPressed();
        tap(run, newDialog(run, retain), "m4399_id_tv_negative"); // leave
        assertTrue(cashier.isFinishing());
        destroyIfFinishing(run, c);
        assertEquals(1, finished(run).getIntValue("code"));
    }
}
