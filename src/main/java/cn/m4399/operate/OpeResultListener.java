/*
 * Callback that receives a numeric result code and a message.
 */
package cn.m4399.operate;

public interface OpeResultListener {
    void onResult(int code, String message);
}
