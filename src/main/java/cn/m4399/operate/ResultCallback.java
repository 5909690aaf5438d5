/*
 * Callback interface that reports an operation's outcome as a success flag plus message.
 */
package cn.m4399.operate;

public interface ResultCallback {
    void onResult(boolean success, String message);
}
