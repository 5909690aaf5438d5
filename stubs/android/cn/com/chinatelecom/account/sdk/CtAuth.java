/*
 * Stand-in for the China Telecom one-key login SDK (not available from any registry). Its gateway
 * knows the number of a telecom SIM; here the SIM's line number stands for it. The pre-login
 * answers the masked number, the auth page hands back an access code for that number.
 */
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.CtSetting;

import org.json.JSONObject;

public final class CtAuth {
    private static final CtAuth instance = new CtAuth();
    private Context context;
    AuthPageConfig pageConfig;
    AuthViewConfig viewConfig;
    ResultListener listener;
    Activity page;

    public static CtAuth getInstance() {
        return instance;
    }

    public void init(Context context, String appId, String appKey) {
        this.context = context.getApplicationContext();
    }

    public void requestPreLogin(CtSetting setting, final ResultListener listener) {
        final String number = number();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(TextUtils.isEmpty(number) ? answer(80103, "no telecom number", null)
                        : answer(0, "success", "number", mask(number), "operatorType", "CT"));
            }
        });
    }

    public void openAuthActivity(Context from, AuthPageConfig pageConfig, AuthViewConfig viewConfig, ResultListener listener) {
        this.pageConfig = pageConfig;
        this.viewConfig = viewConfig;
        this.listener = listener;
        from.startActivity(new Intent(from, AuthActivity.class));
        if (from instanceof Activity) {
            ((Activity) from).overridePendingTransition(pageConfig.enterAnim, pageConfig.exitAnim);
        }
    }

    public void finishAuthActivity() {
        if (page != null) {
            page.finish();
            page = null;
        }
    }

    /** The masked number the page shows. */
    public String maskedNumber() {
        return mask(number());
    }

    /** Ends the page's login: an access code on success, else the code of what happened. */
    public void finish(int result, String msg) {
        String number = number();
        ResultListener l = listener;
        listener = null;
        if (l != null) {
            l.onResult(result == 0 ? answer(0, msg, "accessCode", "ct-" + number) : answer(result, msg, null));
        }
        finishAuthActivity();
    }

    private String number() {
        TelephonyManager manager = context == null ? null
                : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = manager == null ? null : manager.getLine1Number();
        return number == null ? "" : number;
    }

    private static String mask(String number) {
        return number.length() < 11 ? number : number.substring(0, 3) + "****" + number.substring(7);
    }

    private static String answer(int result, String msg, String... data) {
        try {
            JSONObject json = new JSONObject().put("result", result).put("msg", msg);
            if (data != null) {
                JSONObject values = new JSONObject();
                for (int i = 0; i + 1 < data.length; i += 2) {
                    values.put(data[i], data[i + 1]);
                }
                json.put("data", values);
            }
            return json.toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
