/*
 * Stand-in for the China Mobile one-key login SDK (not available from any registry). Its gateway
 * knows the number of a mobile SIM; here the SIM's line number stands for it. getPhoneInfo is the
 * pre-login, loginAuth opens the auth page, whose login hands back a token for that number.
 */
package com.cmic.gen.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import org.json.JSONObject;

public class GenAuthnHelper {
    private static GenAuthnHelper instance;
    private final Context context;
    private GenAuthThemeConfig theme = new GenAuthThemeConfig.Builder().build();
    private GenTokenListener listener;
    private Activity page;

    private GenAuthnHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GenAuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GenAuthnHelper(context);
        }
        return instance;
    }

    public void setAuthThemeConfig(GenAuthThemeConfig theme) {
        this.theme = theme;
    }

    public GenAuthThemeConfig getAuthThemeConfig() {
        return theme;
    }

    public void getPhoneInfo(String appId, String appKey, final GenTokenListener listener) {
        final String number = number();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGetTokenComplete(0, TextUtils.isEmpty(number) ? answer("200010", "no mobile number", null)
                        : answer("103000", "success", null));
            }
        });
    }

    public void loginAuth(String appId, String appKey, GenTokenListener listener) {
        this.listener = listener;
        context.startActivity(new Intent(context, GenLoginAuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void quitAuthActivity() {
        if (page != null) {
            page.finish();
            page = null;
        }
    }

    /** Called by the auth page. */
    public void attach(Activity page) {
        this.page = page;
    }

    public String maskedNumber() {
        String number = number();
        return number.length() < 11 ? number : number.substring(0, 3) + "****" + number.substring(7);
    }

    /** Ends the page's login: a token on success ("103000"), else the code of what happened. */
    public void finish(String resultCode, String desc) {
        GenTokenListener l = listener;
        listener = null;
        if (l != null) {
            l.onGetTokenComplete(0, answer(resultCode, desc, "103000".equals(resultCode) ? "cm-" + number() : null));
        }
        quitAuthActivity();
    }

    private String number() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = manager == null ? null : manager.getLine1Number();
        return number == null ? "" : number;
    }

    private static JSONObject answer(String resultCode, String desc, String token) {
        JSONObject json = new JSONObject();
        try {
            json.put("resultCode", resultCode).put("desc", desc);
            if (token != null) {
                json.put("token", token);
            }
        } catch (Exception ignored) {
            // Keys are never null.
        }
        return json;
    }
}
