/*
 * Gives empty defaults for the logout and account-switch callbacks, so subclasses override only
 * what they need.
 */
package cn.m4399.operate;

public abstract class InitGlobalListenerAdapter
        implements OperateCenter.OnInitGlobalListener {
    @Override
    public void onUserAccountLogout(boolean succeed) {

    }

    @Override
    public void onSwitchUserAccountFinished(boolean succeed, User user) {

    }
}
