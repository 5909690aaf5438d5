/*
 * Robolectric tests of one-key login, one per carrier page. signInWith sets a SIM operator code
 * and a phone number on the shadow TelephonyManager, boots the SDK and calls pt_login, waits for
 * the expected authorization activity and builds it. It then ticks the first checkbox, presses the
 * login control and expects code 16 for user "tester". Each test only pairs an operator code with
 * the page class it should bring.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.com.chinatelecom.account.sdk.AuthActivity;
import cn.m4399.operate.account.onekey.cu.CuLoginActivity;
import cn.m4399.operate.support.Res;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import org.egret.launcher.king4399.AppRun;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** pt_login on a SIM whose carrier offers one-key login: the carrier's page, its token, the user with that phone. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyLoginTest {
    /**
     * Depth-first, pre-order search: the view itself is returned if it matches, otherwise the
     * first match among its children in order; null comes back when nothing matches or a leaf does
     * not match.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void signInWith(String operator, Class<? extends Activity> pageType) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800000001");
        AppRun run = AppRun.start();
        run.call("pt_init", JSON.parseObject("{cbData:{}}"));
        run.event("sdk_init");
        run.call("pt_login", new JSONObject());
        // Polls the application's started activities, not the game's activity; intents for other
        // components are consumed and skipped until one targets pageType.
        Intent[] next = new Intent[1];
        run.waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(pageType.getName()));
        Activity page = Robolectric.buildActivity(pageType, next[0]).setup().get();
        View root = page.findViewById(android.R.id.content);
        // The first checkbox in the tree is ticked before the button is pressed.
        first(root, CheckBox.class).setChecked(true);
        // Pages that have a view with the ct_account_login_btn resource id use it; any other page
        // falls back to the first Button found in the tree.
        View login = page.findViewById(Res.id("ct_account_login_btn"));
        (login != null ? login : first(root, Button.class)).performClick();
        JSONObject answer = run.event("pt_login_finished").getJSONObject("data");
        assertEquals(16, answer.getIntValue("code"));
        assertEquals("tester", answer.getJSONObject("user").getString("name"));
    }

    @Test
    public void telecomPage() throws Exception {
        signInWith("46003", AuthActivity.class);
    }

    @Test
    public void mobilePage() throws Exception {
        signInWith("46000", GenLoginAuthActivity.class);
    }

    @Test
    public void unicomPage() throws Exception {
        signInWith("46001", CuLoginActivity.class);
    }
}
