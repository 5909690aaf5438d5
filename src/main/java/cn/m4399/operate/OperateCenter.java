/*
 * Singleton front door for games. It keeps the config passed to setConfig and the listener passed
 * to init, and forwards login, account, payment, phone-bind, forum, report and share calls to
 * OperateFacade. init hands the facade whatever config is stored at that moment, so a config set
 * afterwards does not reach initialization. switchAccount adds its own initialization check and
 * result conversion, and recharge packs its arguments into a map.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's public face: a singleton that holds the game's config and init listener and hands each call to
 * the static back end {@link OperateFacade}.
 */
public class OperateCenter {
    private static final OperateCenter INSTANCE = new OperateCenter();

    private OperateConfig config;
    OnInitGlobalListener initListener;

    public static OperateCenter getInstance() {
        return INSTANCE;
    }

    public static String getVersion() {
        return SdkProvider.version();
    }

    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    public OperateConfig getConfig() {
        return config;
    }

    public void init(Activity activity, OnInitGlobalListener listener) {
        // Stored first: the initializer reads the listener back from here.
        this.initListener = listener;
        OperateFacade.initGlobal(activity, getConfig(), listener);
    }

    public OnInitGlobalListener getOnInitGlobalListener() {
        return initListener;
    }

    public boolean isLogin() {
        return OperateFacade.isLoggedIn();
    }

    public User getCurrentAccount() {
        return OperateFacade.getUser();
    }

    public void login(Activity activity, OnLoginFinishedListener listener) {
        OperateFacade.loginWithDialog(activity, listener);
    }

    public void switchAccount(Activity activity, final OnLoginFinishedListener listener) {
        // Without an initialized SDK, the listener is answered at once with failure, code 21 and
        // an empty User, and no login request is made.
        if (!OperateFacade.isSdkInited()) {
            listener.onLoginFinished(false, 21, new User());
            return;
        }
        // The same code 21 goes to requestLogin, and the callback turns the UserModel result into
        // the game-facing User.
        AccountManager.requestLogin(activity, 21, new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                // A result without data still yields an empty, non-null User, so the listener
                // never receives null for the user.
                User u = (result.data() == null) ? new User() : result.data().toUser();
                listener.onLoginFinished(result.success(), result.code(), u);
            }
        });
    }

    public void logout() {
        OperateFacade.logout();
    }

    public void shouldQuitGame(Activity activity, OnQuitGameListener listener) {
        OperateFacade.quitGame(activity, listener);
    }

    public void showGameForumDetail(Activity activity, int gameId) {
        OperateFacade.openGameBoxPage(activity, gameId);
    }

    public void setServer(String server) {
        // Writes straight into the current user model, and null is stored as an empty string.
        SdkProvider.getInstance().getUser().server = server == null ? "" : server;
    }

    public void recharge(Activity activity, int price, String mark, String productName, OnRechargeFinishedListener listener) {
        // Builds the map RechargeCenter reads: the price becomes a decimal string under "money" (6
        // becomes "6"), and mark and commodity are stored as given.
        Map<String, String> order = new HashMap<>();
        order.put("money", String.valueOf(price));
        order.put("mark", mark);
        order.put("commodity", productName);
        OperateFacade.recharge(activity, order, listener);
    }

    public void checkBindPhoneState(OpeResultListener listener) {
        OperateFacade.bindPhoneState(listener);
    }

    public void bindPhone(Activity activity, OpeResultListener listener) {
        OperateFacade.bindPhone(activity, listener);
    }

    public void reportViolation(Activity activity, Map<String, String> detail) {
        OperateFacade.startExtension(activity, detail);
    }

    public void share(Activity activity) {
        OperateFacade.share(activity);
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
