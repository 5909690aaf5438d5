package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.AuthHelper;
import cn.m4399.operate.AuthResult;
import cn.m4399.operate.UiConfig;
import cn.m4399.operate.account.onekey.cu.CuLoginConfig;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.UserAgent;

import com.unicom.online.account.shield.UniAccountHelper;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One-key login with the SIM's carrier: the pre-login that tells whether this SIM can, then the
 * carrier's page, which hands back a token (CT, CM) or access code (CU) for the sign-in service.
 */
public class OneKeyLoginManager {
    private static final OneKeyLoginManager instance = new OneKeyLoginManager();
    private final PageRegistry pages = new PageRegistry();
    /**
     * Set only by prepare; open and carrier() use it, while userAgent reads the SIM afresh.
     */
    private MNC carrier = MNC.Other;
    private String phoneNo;
    private String accessCode;
    /**
     * Holds only the config of the last CU page opened.
     */
    private Object loginConfig;

    public static OneKeyLoginManager getInstance() {
        return instance;
    }

    /** Tells the SDK's pages which carrier could sign this device in. */
    public UserAgent userAgent() {
        return new UserAgent("OneKey/" + MNC.current().name());
    }

    public PageRegistry getPageRegistry() {
        return pages;
    }

    public Object getLoginConfig() {
        return loginConfig;
    }

    /**
     * OK when the SIM's carrier offers one-key login for it; no carrier fails at once.
     */
    public void prepare(final AlListener<Void> listener) {
        carrier = MNC.current();
        // No SIM gives an empty operator code, which also lands here.
        if (carrier == MNC.Other) {
            listener.onFinished(new AlResult<Void>(80104, false, Res.string("m4399_onekey_mnc_other")));
        } else if (carrier != MNC.Unicom) {
            AuthHelper.instance().preLogin(carrier, listener);
        } else {
            UniAccountHelper.getInstance(AlContext.appContext()).cuPreGetToken(5000, new UniAccountHelper.ResultListener() {
                @Override
                public void onResult(String response) {
                    JSONObject json = parse(response);
                    JSONObject data = json.optJSONObject("resultData");
                    // Ready only with code 100 and resultData present. Otherwise the number and
                    // code become null, and the listener fails with the carrier's code and
                    // message.
                    boolean ready = json.optInt("resultCode") == 100 && data != null;
                    // Kept for open, which hands both to the CU page, so a prepare must succeed
                    // first.
                    phoneNo = ready ? data.optString("fakeMobile") : null;
                    accessCode = ready ? data.optString("accessCode") : null;
                    listener.onFinished(new AlResult<Void>(json.optInt("resultCode"), ready, json.optString("resultMsg")));
                }
            });
        }
    }

    /**
     * Opens the carrier's page; main and extra serve its other-way and extra links. The listener
     * gets the token, or the page's code (80200 closed, 80201 another way).
     */
    public void open(Activity activity, String title, JSONObject style, View.OnClickListener main,
                     View.OnClickListener extra, AlListener<String> listener) {
        pages.title = title;
        UiConfig uiConfig = new UiConfig(style,
                new UiConfig.ViewClickBinding(Res.id("ct_account_other_login_way"), main),
                new UiConfig.ViewClickBinding(Res.id("m4399_ope_id_onekey_extra"), extra));
        // CU uses its own page and config; the other carriers go through AuthHelper.
        if (carrier == MNC.Unicom) {
            CuLoginConfig config = new CuLoginConfig(new AuthResult(0, 0, 1, ""), uiConfig, listener);
            loginConfig = config;
            config.open(activity, phoneNo, accessCode);
        } else {
            AuthHelper.instance().login(activity, carrier, uiConfig, listener);
        }
    }

    /** The carrier name the sign-in service gets with a token. */
    public String carrier() {
        return carrier.name();
    }

    /**
     * An unparsable answer becomes an empty object, so resultCode reads 0 and the pre-login fails
     * instead of throwing.
     */
    private static JSONObject parse(String response) {
        try {
            return new JSONObject(response);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * The carrier pages open now, so that leaving for another login way closes them.
     */
    public static class PageRegistry {
        /**
         * Weak references keep finished pages collectable; finishAll skips those already gone.
         */
        private final List<WeakReference<Activity>> pages = new ArrayList<>();
        private String title;

        public void register(Activity page) {
            // Takes the title from the last open, so pages must register after open has run.
            page.setTitle(title);
            pages.add(new WeakReference<>(page));
        }

        public void finishAll() {
            for (WeakReference<Activity> page : pages) {
                if (page.get() != null) {
                    page.get().finish();
                }
            }
            // Cleared after finishing, then AuthHelper closes its own carrier page too.
            pages.clear();
            AuthHelper.instance().quitAuthActivity();
        }
    }
}
