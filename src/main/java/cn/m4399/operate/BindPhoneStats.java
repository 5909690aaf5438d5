/*
 * Reports two phone-binding analytics events, exposure and success, through StatsReporter. Each
 * builds a JSON extras object with source and function_state strings read through Res from
 * BindPhoneKeys, then sends its text with a fixed numeric event id and event name. A JSONException
 * is printed, and that event is not sent.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneStats {

    public static void reportBindPhoneExposure() {
        try {
            JSONObject extras = new JSONObject();
            extras.put("source", Res.getString(BindPhoneKeys.source));
            extras.put("function_state", Res.getString(BindPhoneKeys.functionState));
            StatsReporter.report(241,
                    "bind_phonenumber_exposure", extras.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportBindPhoneSuccess() {
        try {
            JSONObject extras = new JSONObject();
            extras.put("source", Res.getString(BindPhoneKeys.source));
            extras.put("function_state", Res.getString(BindPhoneKeys.functionState));
            StatsReporter.report(242,
                    "bind_phonenumber_success", extras.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
