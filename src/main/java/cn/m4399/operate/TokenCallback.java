package cn.m4399.operate;

/** The outcome of a carrier pre-login: code 0 when it succeeded. */
public interface TokenCallback {
    /**
     * Code 0 means success; any other code is a failure.
     */
    void onResult(int code, String message);
}
