/*
 * Robolectric tests of the coupon popups that come after a login's notice, and of the game mall
 * listener. The helpers newDialog, tap, text, view and string come from RechargeTest, and each
 * newDialog call is passed the dialog shown before it. One test walks the chain of popups from the
 * login answer, checking titles, coupon counts and what each button does. The other registers the
 * game mall listener and checks what a popup button sends it.
 */
package cn.m4399.operate.coupon;

import android.app.Dialog;
import android.view.ViewGroup;

import org.egret.launcher.king4399.AppRun;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.recharge.RechargeTest;
import cn.m4399.operate.support.app.HtmlDialog;

import static cn.m4399.operate.recharge.RechargeTest.newDialog;
import static cn.m4399.operate.recharge.RechargeTest.string;
import static cn.m4399.operate.recharge.RechargeTest.tap;
import static cn.m4399.operate.recharge.RechargeTest.text;
import static cn.m4399.operate.recharge.RechargeTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The coupon popups a login brings (after its notice), with their buttons, and the game mall listener. */
@RunWith(RobolectricTestRunner.class)
public class CouponPopupTest {
    /**
     * openGameMall sets a listener on the CouponManager singleton, and clearing it here keeps that
     * listener from outliving the test.
     */
    @After
    public void noGameMall() {
        CouponManager.getInstance().setResultListener(null);
    }

    /** Signs in and closes the login notice; returns the first coupon popup. */
    private static Dialog popupAfterLogin(AppRun run) throws Exception {
        assertTrue(run.login("tester", "123456").getBooleanValue("success"));
        Dialog notice = newDialog(null);
        tap("m4399_ope_id_base_dialog_iv_close");
        return newDialog(notice);
    }

    @Test
    public void popupsAfterLoginShowTheirCouponsAndButtons() throws Exception {
        Dialog banner = popupAfterLogin(RechargeTest.start());
        assertEquals("新人礼包", text(banner, "m4399_ope_id_tv_coupon_dialog_title"));
        assertEquals(3, ((ViewGroup) view(banner, "m4399_ope_id_ll_coupon_list")).getChildCount());
        // Each popup lists three coupons; the get button shows the success toast and brings the
        // follow popup.
        tap("m4399_ope_id_iv_coupon_close"); // close: the next popup of the answer comes
        Dialog popup = newDialog(banner);
        assertEquals("领取", text(popup, "m4399_ope_id_btn_coupon_get"));
        assertEquals(3, ((ViewGroup) view(popup, "m4399_ope_id_ll_coupon_list")).getChildCount());
        tap("m4399_ope_id_btn_coupon_get");
        assertEquals(string("m4399_ope_account_coupon_dialog_get_success"), ShadowToast.getTextOfLatestToast());
        Dialog follow = newDialog(popup);
        assertEquals("关注领券", text(follow, "m4399_ope_id_tv_coupon_dialog_title"));
        tap("m4399_ope_id_btn_coupon_get"); // to the user centre's coupon page
        Dialog centre = newDialog(follow);
        assertTrue(centre instanceof UserCenterDialog);
        // pageUrl is a private field of HtmlDialog, so it is read by reflection.
        Field entry = HtmlDialog.class.getDeclaredField("pageUrl");
        entry.setAccessible(true);
        assertTrue(entry.get(centre).toString().endsWith("name=coupon"));
        // Once the user centre opens, neither earlier popup is still showing.
        assertFalse(popup.isShowing() || follow.isShowing());
    }

    @Test
    public void gameMallListenerHearsACouponUsed() throws Exception {
        List<String> used = new ArrayList<>();
        AppRun run = RechargeTest.start();
        run.ask("pt_init", com.alibaba.fastjson.JSON.parseObject("{cbData:{}}"));
        run.event("sdk_init");
        // The listener appends code + message; code 0 with an empty message gives "0", so the list
        // prints "[0]".
        OperateFacade.openGameMall((code, message) -> used.add(code + message));
        Dialog banner = popupAfterLogin(run);
        // With the listener set, the banner's button reads "去使用", and a tap on it reaches the
        // listener once.
        assertEquals("去使用", text(banner, "m4399_ope_id_btn_coupon_get"));
        tap("m4399_ope_id_btn_coupon_get");
        assertEquals("[0]", used.toString());
    }
}
