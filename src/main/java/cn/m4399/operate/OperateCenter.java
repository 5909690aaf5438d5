package cn.m4399.operate;

import android.app.Activity;

import java.util.Map;

/**
 * The SDK's public face: a singleton that holds the game's config and init listener and hands each call to
 * the static back end {@link OperateFacade}.
 */
public class OperateCenter {
    private static final OperateCenter INSTANCE = new OperateCenter();

    private OperateConfig config;
    private OnInitGlobalListener initListener;

    public static OperateCenter getInstance() {
        return INSTANCE;
    }

    public static String getVersion() {
        return "";
    }

    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    public OperateConfig getConfig() {
        return config;
    }

    public void init(Activity activity, OnInitGlobalListener listener) {
        this.initListener = listener;
    }

    public OnInitGlobalListener getOnInitGlobalListener() {
        return initListener;
    }

    public boolean isLogin() {
        return false;
    }

    public User getCurrentAccount() {
        return new User();
    }

    public void login(Activity activity, OnLoginFinishedListener listener) {
    }

    public void switchAccount(Activity activity, OnLoginFinishedListener listener) {
    }

    public void logout() {
    }

    public void shouldQuitGame(Activity activity, OnQuitGameListener listener) {
    }

    public void showGameForumDetail(Activity activity, int gameId) {
    }

    public void setServer(String server) {
    }

    public void recharge(Activity activity, int price, String mark, String productName, OnRechargeFinishedListener listener) {
    }

    public void checkBindPhoneState(OpeResultListener listener) {
    }

    public void bindPhone(Activity activity, OpeResultListener listener) {
    }

    public void reportViolation(Activity activity, Map<String, String> detail) {
    }

    public void share(Activity activity) {
    }

    public interface OnInitGlobalListener {
        void onInitFinished(boolean isLogin, User userInfo);

        void onUserAccountLogout(boolean fromUserCenter);

        void onSwitchUserAccountFinished(boolean fromUserCenter, User userInfo);
    }

    public interface OnLoginFinishedListener {
        void onLoginFinished(boolean success, int resultCode, User userInfo);
    }

    public interface OnQuitGameListener {
        void onQuitGame(boolean shouldQuit);
    }

    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean success, int resultCode, String msg);
    }
}
