package cn.m4399.operate.account;

import android.view.View;

import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;

/**
 * A link on the carrier page to another way of login: the page closes and the web login opens at
 * the link.
 */
class ClickListener implements View.OnClickListener {
    private final LoginVerifyCallback owner;
    private final String url;

    ClickListener(LoginVerifyCallback owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        // Every registered carrier page is closed before the web login opens, so none stays open
        // behind it.
        OneKeyLoginManager.getInstance().getPageRegistry().finishAll();
        owner.manager.openWebLogin(owner.activity, url);
    }
}
