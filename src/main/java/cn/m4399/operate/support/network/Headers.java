package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;

public final class Headers {

    /**
     * The system HTTP agent followed by the SDK's own parts.
     */
    public static String userAgent() {
        String system = System.getProperty("http.agent");
        String sdk = AlContext.options() != null ? AlContext.options().userAgent() : "";
        // Either part may be empty; the space is added only when both are present.
        return TextUtils.isEmpty(system) ? sdk : TextUtils.isEmpty(sdk) ? system : system + " " + sdk;
    }
}
