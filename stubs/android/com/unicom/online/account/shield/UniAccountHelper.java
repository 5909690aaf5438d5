/*
 * Stand-in for the China Unicom one-key login SDK (not available from any registry). Its gateway
 * knows the number of a unicom SIM; here the SIM's line number stands for it. The pre-login answers
 * the masked number and the access code the app's own page hands on.
 */
package com.unicom.online.account.shield;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONObject;

public class UniAccountHelper {
    private static UniAccountHelper instance;
    private final Context context;

    private UniAccountHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UniAccountHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UniAccountHelper(context);
        }
        return instance;
    }

    public void cuPreGetToken(int timeoutMs, final ResultListener listener) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String number = manager == null || manager.getLine1Number() == null ? "" : manager.getLine1Number();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    if (TextUtils.isEmpty(number)) {
                        json.put("resultCode", 101).put("resultMsg", "no unicom number");
                    } else {
                        String masked = number.length() < 11 ? number : number.substring(0, 3) + "****" + number.substring(7);
                        json.put("resultCode", 100).put("resultMsg", "success").put("resultData",
                                new JSONObject().put("fakeMobile", masked).put("accessCode", "cu-" + number));
                    }
                } catch (Exception ignored) {
                    // Keys are never null.
                }
                listener.onResult(json.toString());
            }
        });
    }

    public interface ResultListener {
        void onResult(String response);
    }
}
