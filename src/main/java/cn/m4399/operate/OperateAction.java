package cn.m4399.operate;

import android.app.Activity;

/**
 * Jumps to other apps on the game's behalf; the result reaches the listener with code 0 on success.
 */
public class OperateAction {
    public static void startWechat(Activity activity, String groupName, OpeResultListener listener) {
    }

    public static void startWeibo(Activity activity, String uid, OpeResultListener listener) {
    }
}
