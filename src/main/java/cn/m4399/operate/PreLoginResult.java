package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The pre-login answer of the CT SDK ({"result", "msg", "data"}); result 0 means this SIM can log
 * in with one key. Status is 0 then, 3 otherwise.
 */
public class PreLoginResult {
    /**
     * These defaults stand when the answer can't be parsed or has no "result", so such an answer
     * is never a success.
     */
    int code = 80104;
    int status = 3;
    private String message = "";

    static PreLoginResult parse(String response) {
        PreLoginResult result = new PreLoginResult();
        try {
            JSONObject json = new JSONObject(response);
            result.code = json.optInt("result", result.code);
            result.message = json.optString("msg");
            result.status = result.isSuccess() ? 0 : 3;
        } catch (Exception e) {
            // Keeps the raw answer as the message. A null response throws above and is kept here
            // as "null".
            result.message = String.valueOf(response);
        }
        return result;
    }

    boolean isSuccess() {
        return code == 0;
    }

    String message() {
        return message;
    }

    @Override
    public String toString() {
        return "PreLoginResult{code=" + code + ", status=" + status + ", message=" + message + '}';
    }
}
