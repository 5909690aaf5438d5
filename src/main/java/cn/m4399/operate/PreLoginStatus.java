/*
 * Parses a pre-login JSON result into a code, descriptions, a token and an absolute expiry time.
 * The expiry adds tokenExpiresIn seconds (120 if absent) to the current clock, so a value of 300
 * gives now plus 300000 ms.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The status and info of a pre-login result.
 */
public class PreLoginStatus {

    private static final int CODE_SUCCESS_PRIMARY = 102101;
    private static final int CODE_SUCCESS_SECONDARY = 102102;
    private static final int DEFAULT_EXPIRES_SECONDS = 120;
    int resultCode;
    String resultDesc;
    String authType;
    String authTypeDesc;
    String token;
    String traceId;
    long expiresAt;

    static PreLoginStatus fromJson(JSONObject json) {
        PreLoginStatus status = new PreLoginStatus();
        // A missing resultCode defaults to 3 before ResultCodes.normalize, which is also given 3
        // as its fallback.
        status.resultCode = ResultCodes.normalize(json.optInt("resultCode", 3), 3);
        status.resultDesc = json.optString("desc", "");
        status.authType = json.optString("authType");
        status.authTypeDesc = json.optString("authTypeDes");
        status.token = json.optString("token");
        status.traceId = json.optString("traceId");
        // Get valid timestamp from valid time.
        status.expiresAt = System.currentTimeMillis()
                + json.optLong("tokenExpiresIn", DEFAULT_EXPIRES_SECONDS) * 1000;
        return status;
    }

    /**
     * Success means the normalized code is exactly 0.
     */
    public boolean isSuccess() {
        return resultCode == 0;
    }

    @Override
    public String toString() {
        return "CmPreLoginStatus{"
                + "resultCode=" + resultCode
                + ", resultDesc='" + resultDesc + '\''
                + ", authType='" + authType + '\''
                + ", authTypeDes='" + authTypeDesc + '\''
                + ", token='" + token + '\''
                + ", traceId='" + traceId + '\''
                + ", expiredAt=" + expiresAt
                + '}';
    }

    /**
     * True only for the two listed codes; both differ from 0, so isSuccess and isAuthAvailable are
     * never both true.
     */
    public boolean isAuthAvailable() {
        return resultCode == CODE_SUCCESS_SECONDARY || resultCode == CODE_SUCCESS_PRIMARY;
    }
}
