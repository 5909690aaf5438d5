package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class WebPayDialogWrapper extends WebPayAction.WebPayDialog {

    final AlListener listener;
    final WebPayAction action;

    WebPayDialogWrapper(WebPayAction action, Activity activity, String title, String url, AlListener cb) {
        // A qualified super call is needed because WebPayDialog is an inner class of WebPayAction.
        action.super(activity, title, url);
        this.action = action;
        listener = cb;
    }

    @Override
    void onFinished(AlResult<Void> result) {
        // Each result is passed through the action's wrap before it reaches the callback.
        listener.onFinished(action.wrap(result));
    }
}
