package cn.m4399.operate;

/**
 * Carrier result codes in the SDK's terms: the carriers' success code becomes 0, a missing or
 * negative code the fallback.
 */
public class ResultCodes {
    private static final int CM_SUCCESS = 103000;

    public static int normalize(int code, int fallback) {
        // E.g. 103000 gives 0, -1 with fallback 7 gives 7, and 80104 stays 80104.
        return code == CM_SUCCESS ? 0 : code < 0 ? fallback : code;
    }
}
