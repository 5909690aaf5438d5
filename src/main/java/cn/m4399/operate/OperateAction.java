package cn.m4399.operate;

import android.app.Activity;

/**
 * Jumps to other apps on the game's behalf; the result reaches the listener with code 0 on success.
 */
public class OperateAction {
    /**
     * Static entry points that only forward to OperateFacade.
     */
    public static void startWechat(Activity activity, String groupName, OpeResultListener listener) {
        OperateFacade.startWechat(activity, groupName, listener);
    }

    public static void startWeibo(Activity activity, String uid, OpeResultListener listener) {
        OperateFacade.startWeibo(activity, uid, listener);
    }
}
