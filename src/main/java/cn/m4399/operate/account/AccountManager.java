package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.User;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

/**
 * The login face the facade, the user centre and the popups call. Flows are posted to the UI
 * thread here, since the user centre calls from its JS bridge thread.
 */
public class AccountManager {
    /**
     * Shared by the package for account logs, such as the kick-out and quick-login exchange.
     */
    static final JULLogger logger = JUL.getLogger("Account");

    /**
     * runOnUiThread runs at once when already on the UI thread and posts otherwise, so the flow
     * may start before this returns.
     */
    public static void loginWithDialog(final Activity activity, final int code, final AlListener<UserModel> listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().login(activity, code, listener);
            }
        });
    }

    /**
     * Signs the stored user in again without UI; with none stored the listener fails at once.
     */
    public static void loginWithCache(final Activity activity, final int code, final AlListener<UserModel> listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().reloginWithUser(activity, SdkProvider.getInstance().getUser(), code, listener);
            }
        });
    }

    /**
     * Goes through LoginManager's switchAccount flow without a close listener.
     */
    public static void requestLogin(final Activity activity, final int code, final AlListener<UserModel> listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().switchAccount(activity, code, listener);
            }
        });
    }

    public static void switchAccount(final Activity activity, final int code, final AlListener<UserModel> listener,
                                     final AlListener<Void> closeListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().switchAccountWithCallback(activity, code, listener, closeListener);
            }
        });
    }

    /**
     * True does nothing here; only false triggers the local logout.
     */
    public static void setLoggedIn(boolean loggedIn) {
        if (!loggedIn) {
            AccountLogout.logout();
        }
    }

    /**
     * The full logout of the user centre's button; the game learns it came from there.
     */
    public static void logout(boolean fromUserCenter) {
        AccountLogout.logoutRemote(fromUserCenter);
    }

    /**
     * Converted from the current user at each call; with nobody signed in it comes from an empty
     * model.
     */
    public static User getUser() {
        return SdkProvider.getInstance().getUser().toUser();
    }
}
