/*
 * Ends an account session in three ways built from the same steps. The steps are a logout post to
 * the oauth-out endpoint with the user's state, clearing the provider cache, wiping stored account
 * data through AccountCleaner, and reporting to the global init listener. logoutAndClear is the
 * shared core, and LoginManager also calls it for a replaced or rejected user. logout adds a
 * listener report with false. logoutRemote posts with common params instead of user params, ends
 * initialization with an empty User and clears the account checker before reporting. All state
 * lives in SdkProvider and OperateCenter, so the class needs no instance.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.initilize.OperateInitializer;

import java.util.Map;

class AccountLogout {
    /**
     * One endpoint serves both logout posts; notifyServerLogout sends the user params for a uid,
     * while logoutRemote sends the common params.
     */
    private static final String logoutUrl =
            "https://m.4399api.com/openapiv2/oauth-out.html";

    /**
     * Core of each local logout: the cache is cleared whenever it exists, and the cloud extension
     * preference is always reset. removedInAccountManager decides whether stored account data is
     * wiped too; LoginManager passes false when it drops a user during a switch or after an
     * invalid oauth reply.
     */
    static void logoutAndClear(UserModel user, boolean removedInAccountManager) {
        // 仅在已经登录的状态下才去调用服务端接口登出
        if (user.isValid()) {
            notifyServerLogout(user);
        }
        // The cache may not exist yet, so the clear is guarded by a null check.
        if (SdkProvider.getInstance().cache() != null) {
            SdkProvider.getInstance().cache().clear();
        }

        if (removedInAccountManager) {
            AccountCleaner.clean(SdkProvider.getInstance().getAppContext());
        }

        // An empty value makes OauthRequester.requestOauth leave out cloud_ext on the next login.
        SdkPreference.set("key_cloud_ext", "");
    }

    /**
     * Local logout that also clears the account manager, then reports the logout as not asked for
     * by the user centre.
     */
    static void logout() {
        logoutAndClear(SdkProvider.getInstance().getUser(), true);
        OperateCenter.OnInitGlobalListener listener = OperateCenter.getInstance().getOnInitGlobalListener();
        if (listener != null) {
            listener.onUserAccountLogout(false);
        }
    }

    /**
     * Full logout: it ends initialization with an empty user, resets the checker and account data,
     * and tells the listener whether the user centre asked for it.
     */
    static void logoutRemote(boolean fromUserCenter) {
        final UserModel user = SdkProvider.getInstance().getUser();
        // 仅在已经登录的状态下才去调用服务端接口登出
        if (user.isValid()) {
            // Unlike logoutAndClear, here the cache is cleared only when the user was valid.
            if (SdkProvider.getInstance().cache() != null) {
                SdkProvider.getInstance().cache().clear();
            }

            Map params = SdkProvider.getInstance().commonParams();
            params.put("state", user.state);

            Request.post().api(logoutUrl).body(params).commit();
        }
        // Stored accounts are wiped and initialization ends with an empty User whether or not a
        // server post was made.
        AccountCleaner.clean(SdkProvider.getInstance().getAppContext());
        OperateInitializer.finishInitialize(false, new User());

        SdkProvider.getInstance().getAccountChecker().clear();
        // 调用接口
        OperateCenter.OnInitGlobalListener listener = OperateCenter.getInstance().getOnInitGlobalListener();
        if (listener != null) {
            listener.onUserAccountLogout(fromUserCenter);
        }
    }

    // 注销后通知服务器
    private static void notifyServerLogout(UserModel user) {
        Map params = SdkProvider.getInstance().userParams(user.uid);
        params.put("state", user.state);

        // commit takes no listener, so the reply is never checked and local clearing in
        // logoutAndClear goes on regardless of it.
        Request.post().api(logoutUrl).body(params).commit();
    }
}
