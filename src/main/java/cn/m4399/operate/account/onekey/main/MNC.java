/*
 * Maps the SIM operator code to a carrier by exact match against each constant's code list,
 * falling back to Other, and names each carrier's resources. current reads the code again on each
 * call, so nothing is cached.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;

import java.util.Arrays;

/**
 * The carrier of the SIM (by its MCC+MNC), which decides the one-key login page.
 */
public enum MNC {
    Mobile("46000", "46002", "46004", "46007", "46008"),
    Unicom("46001", "46006", "46009"),
    Telecom("46003", "46005", "46011"),
    Other;

    private final String[] codes;

    MNC(String... codes) {
        this.codes = codes;
    }

    public int displayName() {
        // The resource name comes from the lowercased constant, e.g. Unicom gives
        // "m4399_onekey_mnc_unicom".
        return Res.string("m4399_onekey_mnc_" + name().toLowerCase());
    }

    public int defaultAppLogo() {
        return Res.drawable("m4399_ope_onekey_app_logo");
    }

    public static MNC current() {
        String value = value();
        for (MNC mnc : values()) {
            // Other has no codes and never matches here, so an empty code (no SIM) or an unknown
            // one such as "46099" reaches the Other fallback.
            if (Arrays.asList(mnc.codes).contains(value)) {
                return mnc;
            }
        }
        return Other;
    }

    /** The SIM's operator code, empty without a SIM. */
    public static String value() {
        TelephonyManager manager = (TelephonyManager) AlContext.appContext().getSystemService(Context.TELEPHONY_SERVICE);
        String value = manager == null ? null : manager.getSimOperator();
        return value == null ? "" : value;
    }
}
