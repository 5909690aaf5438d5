/*
 * Stand-in for the China Telecom one-key login SDK: receives its JSON answers
 * ({"result": 0 | code, "msg", "data"}).
 */
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {
    void onResult(String response);
}
