package cn.m4399.operate.api;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;

/**
 * What an implementation apk offers in place of the built-in code.
 */
public interface IOperate {
    /**
     * The decision goes to the listener rather than being returned.
     */
    void shouldQuitGame(Activity activity, OperateCenter.OnQuitGameListener listener);
}
