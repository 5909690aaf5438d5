package cn.m4399.operate;

/**
 * Outcome of a face verification: 200 passed, 201 the limit is reached, 184 no network, else
 * failed; orderNo names the verification.
 */
public interface FaceVerifyCallback {
    /**
     * As FaceVerifier calls it, orderNo is empty unless the server confirmed the verification.
     */
    void onResult(int code, String message, String orderNo);
}
