/*
 * Static entry points through which the host game reaches the SDK: each method checks its
 * preconditions, then hands the work to an account, payment, upgrade, share or game-box component.
 * The private checks log an error and return a boolean, and they are chained with ||, so
 * evaluation stops at the first failing check and only that one is logged. UI work is mostly
 * posted through the activity's runOnUiThread, while game-box routing, WeChat and Weibo opening,
 * and upgrades run on the caller's thread. On a failed check most methods return silently, while
 * the login, recharge and authenticate methods answer their listener with a fixed failure code.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.coupon.CouponPopups;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.dll.DLL;
import cn.m4399.operate.dll.DLLImplApk;
import cn.m4399.operate.dll.DLLTrack;
import cn.m4399.operate.extension.ics.IcsExtension;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.main.QuitGame;
import cn.m4399.operate.main.authenticate.AuthenticateFlow;
import cn.m4399.operate.main.share.ShareManager;
import cn.m4399.operate.main.upgrade.GameUpgradeInfo;
import cn.m4399.operate.main.upgrade.UpgradeLauncher;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.util.Map;

public class OperateFacade {
    /**
     * A null listener only logs and returns. An invalid activity or an uninitialized SDK answers
     * false with code 21 and a blank User. Otherwise the dialog login runs on the UI thread with
     * the value 20, and its success flag and code pass straight to the listener.
     */
    public static void loginWithDialog(final Activity activity, final OperateCenter.OnLoginFinishedListener listener) {
        if (!checkNotNull(listener, "OperateCenter.OnLoginFinishedListener")) {
            return;
        }
        if (isActivityValid(activity) && isSdkInited()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AccountManager.loginWithDialog(activity, 20, new AlListener<UserModel>() {
                        @Override
                        public void onFinished(AlResult<UserModel> result) {
                            // A result without data still yields a blank User, so the listener
                            // never gets a null user from this path.
                            User u = (result.data() == null) ? new User() : result.data().toUser();
                            listener.onLoginFinished(result.success(), result.code(), u);
                        }
                    });
                }
            });
        } else {
            listener.onLoginFinished(false, 21, new User());
        }
    }

    /**
     * Same failure contract as loginWithDialog, plus a shortcut: a valid user whose last login is
     * under 3000 ms old is reported as success with code 16, without a new login. For example, a
     * login at 10,000 ms checked at 12,500 ms gives 2,500 and takes the shortcut; checked at
     * 13,000 ms it gives exactly 3000, which is not less, so the cached login runs.
     */
    public static void loginWithCache(final Activity activity, final OperateCenter.OnLoginFinishedListener listener) {
        if (!checkNotNull(listener, "OperateCenter.OnLoginFinishedListener")) {
            return;
        }
        if (!isActivityValid(activity) || !isSdkInited()) {
            // Sdk unavailable
            listener.onLoginFinished(false, 21, new User());
        } else if (isUserValid() && System.currentTimeMillis() - provider().getLastLoginTime() < 3000) {
            // Already logged in within the last three seconds
            listener.onLoginFinished(true, 16, getUser());
        } else {
            // Only this login path attaches the activity to the provider, and it does so on the
            // calling thread before the work is posted.
            provider().attachActivity(activity);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AccountManager.loginWithCache(activity, 10, new AlListener<UserModel>() {
                        @Override
                        public void onFinished(AlResult<UserModel> result) {
                            User u = (result.data() == null) ? new User() : result.data().toUser();
                            listener.onLoginFinished(result.success(), result.code(), u);
                        }
                    });
                }
            });
        }
    }

    /**
     * Any failed check returns with no callback. The listener is checked last, so a null listener
     * is only logged when init and user are both valid.
     */
    public static void bindPhoneState(OpeResultListener listener) {
        if (isSdkInited() && isUserValid() && checkNotNull(listener, "bindPhoneState OpeResultListener listener")) {
            PhoneBindManager.bindState(listener);
        }
    }

    public static void bindPhone(final Activity activity, final OpeResultListener listener) {
        if (!isActivityValid(activity) || !isSdkInited() || !isUserValid()
                || !checkNotNull(listener, "bindPhone OpeResultListener listener")) {
            return;
        }

        // The listener is registered on the provider synchronously, before the bind flow is
        // posted, and is also handed to the flow itself.
        provider().setResultListener(listener);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PhoneBindManager.bind(activity, listener);
            }
        });
    }

    public static boolean isLoggedIn() {
        // Before init this returns false and, through isSdkInited, also logs an error on every
        // call.
        return isSdkInited() && SdkProvider.getInstance().isValid();
    }

    public static void logout() {
        // Uses the provider's current activity, so logout does nothing when that activity fails
        // the activity check.
        final Activity activity = provider().getActivity();
        if (!isActivityValid(activity) || !isSdkInited()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Logging out here only clears the logged-in flag through AccountManager, on the
                // UI thread.
                AccountManager.setLoggedIn(false);

            }
        });
    }

    /**
     * Before init, a new blank User is returned instead of reaching AccountManager.
     */
    public static User getUser() {
        if (isSdkInited()) {
            return AccountManager.getUser();
        }
        return new User();
    }

    public static void startWechatAction(String action, OpeResultListener listener) {
        // The activity comes from the provider and the listener is not null-checked; the action is
        // fetched on the UI thread.
        Activity activity = SdkProvider.getInstance().getActivity();
        if (!isSdkInited() || !isActivityValid(activity)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionDispatcher.fetchAction(action, listener);
            }
        });
    }

    public static int handleWechatIntent(String packageName, Intent intent) {
        // No precondition is checked; the dispatcher's code is returned as is.
        return ActionDispatcher.dispatchAction(packageName, intent);
    }


    public static void share(final Activity activity) {
        // Sharing also needs a valid user, unlike the game-box methods.
        if (!isActivityValid(activity) || !isSdkInited() || !isUserValid()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShareManager.share(activity);
            }
        });
    }

    public static void openGameBox(final Activity activity) {
        if (!isActivityValid(activity) || !isSdkInited()) {
            return;
        }

        // With no boxes configured, a toast is shown instead; it is posted through runOnUiThread
        // so that callers on other threads can still show it.
        if (SdkProvider.getInstance().getConfig().appInfo.boxCount <= 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,
                            Res.getString(Res.string("m4399_ope_main_empty_no_inited")),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // prepare() is called only on this path; the other GameBoxRouter paths start without
            // it.
            new GameBoxRouter()
                    .from(Res.string("m4399_ope_game_box_from_out"))
                    .prepare()
                    .start(activity);
        }
    }

    public static void openGameBoxHome(final Activity activity) {
        if (!isActivityValid(activity) || !isSdkInited()) {
            return;
        }

        // The router is started directly on the calling thread, as in every game-box method here.
        new GameBoxRouter()
                .home()
                .from(Res.string("m4399_ope_game_box_from_out"))
                .start(activity);
    }

    public static void openGameBoxEmptyTag(final Activity activity) {
        if (!isActivityValid(activity) || !isSdkInited()) {
            return;
        }

        new GameBoxRouter()
                .from(Res.string("m4399_ope_game_box_from_out"))
                .withTag("")
                .start(activity);
    }

    public static void openForum(final Activity activity) {
        if (!isActivityValid(activity) || !isSdkInited()) {
            return;
        }

        // Without a forum, a toast replaces the route and is posted to the UI thread, as in the
        // empty-box case.
        if (!SdkProvider.getInstance().getConfig().appInfo.hasForum) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,
                            Res.getString(Res.string("m4399_ope_main_game_have_no_forum")),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            new GameBoxRouter()
                    .from(Res.string("m4399_ope_game_box_from_out"))
                    .forum()
                    .start(activity);
        }
    }

    public static void openForumTopic(final Activity activity) {
        if (!isActivityValid(activity) || !isSdkInited()) {
            return;
        }

        // Unlike openForum, hasForum is not consulted; the configured topic is passed to the
        // router unchecked.
        String topic = SdkProvider.getInstance().getConfig().appInfo.forumTopic;
        new GameBoxRouter()
                .from(Res.string("m4399_ope_game_box_from_out"))
                .forumTopic(topic)
                .start(activity);
    }

    /**
     * Has no activity or init checks.
     */
    public static void openGameBoxDirectly(final Activity activity) {
        new GameBoxRouter()
                .from(Res.string("m4399_ope_game_box_from_out"))
                .start(activity);
    }

    public static void openGameBoxTab(final Activity activity, int tab, String extra) {
        if (!isActivityValid(activity) || !isSdkInited()) {
            return;
        }

        // tab and extra reach the router without validation.
        new GameBoxRouter()
                .from(Res.string("m4399_ope_game_box_from_out"))
                .withTab(tab, extra)
                .start(activity);
    }

    /**
     * Opens a page of the game box.
     *
     * @param activity Target activity
     * @param openTab  The page which will be opened.
     */
    public static void openGameBoxPage(final Activity activity, int openTab) {
        if (!isActivityValid(activity) || !isSdkInited()) {
            return;
        }

        // The forum flag gates this page route whatever openTab is, with the same toast as
        // openForum.
        if (!SdkProvider.getInstance().getConfig().appInfo.hasForum) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,
                            Res.getString(Res.string("m4399_ope_main_game_have_no_forum")),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // The page target combines openTab with the configured gameId and the fixed source key
            // extra_main_api.
            new GameBoxRouter()
                    .from(Res.string("m4399_ope_game_box_from_out"))
                    .target(openTab, SdkProvider.getInstance().getConfig().gameId, "extra_main_api")
                    .start(activity);
        }
    }

    private static SdkProvider provider() {
        return SdkProvider.getInstance();
    }

    /**
     * Logs on every false result, so repeated calls before init log repeatedly.
     */
    public static boolean isSdkInited() {
        boolean yes = OperateInitializer.isInitialized();
        if (!yes) {
            Log.e(SdkProvider.TAG, SdkProvider.TAG + " not inited");
        }
        return yes;
    }

    private static boolean isUserValid() {
        boolean yes = provider().isValid();
        if (!yes) {
            Log.e(SdkProvider.TAG, SdkProvider.TAG + " User not Valid");
        }
        return yes;
    }

    private static boolean isActivityValid(Activity activity) {
        boolean yes = AlChecker.isActivityValid(activity);
        if (!yes) {
            Log.e(SdkProvider.TAG, "Activity cannot be null or isFinishing");
        }
        return yes;
    }

    private static boolean checkNotNull(Object arg, String desc) {
        boolean valid = (arg != null);
        if (!valid) {
            Log.e(SdkProvider.TAG, desc + " cannot be null");
        }
        return valid;
    }

    /**
     * Through TextUtils.isEmpty, null and a zero-length string both fail; the description only
     * shapes the log message.
     */
    private static boolean checkNotEmpty(String arg, String desc) {
        boolean valid = !TextUtils.isEmpty(arg);
        if (!valid) {
            Log.e(SdkProvider.TAG, desc + " cannot be empty");
        }
        return valid;
    }

    /**
     * The group name must be non-empty and the listener non-null; otherwise it returns without any
     * callback.
     */
    public static void startWechat(final Activity activity, String groupName, OpeResultListener listener) {
        if (!isSdkInited() || !isUserValid()
                || !isActivityValid(activity)
                || !checkNotEmpty(groupName, "startWechat name")
                || !checkNotNull(listener, "startWechat OpeResultListener")) {
            return;
        }

        // Opening WeChat runs on the calling thread; nothing is posted to the UI thread.
        ActionDispatcher.openWechat(activity, groupName, listener);
    }

    /**
     * Mirrors startWechat with a Weibo uid: the same checks in the same order, a silent return on
     * failure, and the call made on the calling thread.
     */
    public static void startWeibo(final Activity activity, String uid, OpeResultListener listener) {
        if (!isSdkInited() || !isUserValid()
                || !isActivityValid(activity)
                || !checkNotEmpty(uid, "startWeibo uid")
                || !checkNotNull(listener, "startWeibo OpeResultListener")) {
            return;
        }

        ActionDispatcher.openWeibo(activity, uid, listener);
    }

    public static void refreshCoupon() {
        // No checks are made; this goes straight to the provider's game box.
        SdkProvider.getInstance().gameBox.refreshCouponView();
    }

    public static void showCoupon(final Activity activity) {
        if (!isSdkInited() || !isUserValid() || !isActivityValid(activity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fresh CouponPopups is created for each call.
                new CouponPopups().show(activity);
            }
        });
    }

    public static void recharge(final Activity activity, final Map<String, String> browserParams,
                                final OperateCenter.OnRechargeFinishedListener listener) {
        // A null listener is accepted: a failure is reported with code 49 only when a listener
        // exists, and the listener is passed on as is to RechargeCenter.
        if (!isActivityValid(activity) || !isSdkInited()) {
            if (null != listener)
                listener.onRechargeFinished(false, 49,
                        "Cloud pay failed: SDK had not init!");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RechargeCenter.getInstance().recharge(activity, browserParams, listener);
            }
        });
    }

    public static void openGameMall(OpeResultListener listener) {
        if (!isSdkInited() || !checkNotNull(listener, "useGameMall OpeResultListener listener")) {
            return;
        }
        // Nothing is opened here; the listener is only registered with CouponManager.
        CouponManager.getInstance().setResultListener(listener);
    }

    public static void startExtension(final Activity activity, final Map<String, String> params) {
        if (!isActivityValid(activity) || !isSdkInited() || !isUserValid()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IcsExtension.start(activity, params);
            }
        });
    }

    public static void authenticate(String idCard, final String userName, final OpeResultListener listener) {
        // Traced cases: initialized with a listener, it authenticates; not initialized with a
        // listener, it gets code 5 with the not-init message; a null listener gets nothing beyond
        // the log. Code 5 is therefore sent only when the SDK is not initialized.
        if (isSdkInited() && checkNotNull(listener, "authenticate OpeResultListener listener")) {
            // Do authenticating
            AuthManager.getInstance().authenticate(idCard, userName, listener);
        } else if (listener != null) {
            listener.onResult(5, Res.getString(Res.string("m4399_login_error_not_init")));
        }
    }

    /**
     * Same contract as authenticate, routed to the silent variant on AuthManager.
     */
    public static void authenticateSilently(String idCard, final String userName, final OpeResultListener listener) {
        if (isSdkInited() && checkNotNull(listener, "authenticate OpeResultListener listener")) {
            // Do authenticating
            AuthManager.getInstance().authenticateSilently(idCard, userName, listener);
        } else if (listener != null) {
            listener.onResult(5, Res.getString(Res.string("m4399_login_error_not_init")));
        }
    }

    public static void authenticateWithUi(Activity activity, final OpeResultListener listener) {
        if (!isActivityValid(activity) || !isSdkInited() || !isUserValid()
                || !checkNotNull(listener, "authenticate OpeResultListener listener")) {
            return;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A new AuthenticateFlow is built for each call and started on the UI thread.
                new AuthenticateFlow().start(activity, listener);
            }
        });
    }

    /**
     *  Initialize operate with global config.
     *
     * @param activity Host activity
     * @param config Configuration of global params
     * @param listener Result callback
     */
    public static void initGlobal(Activity activity, OperateConfig config,
            OperateCenter.OnInitGlobalListener listener) {
        // The game key must be non-empty. The listener is stored on OperateCenter, where the
        // initializer reads it back.
        if (!isActivityValid(activity) || !checkNotNull(config, "OpeConfig config")
                || !checkNotEmpty(config.getGameKey(), "String OpeConfig.mGameKey")
                || !checkNotNull(listener, "OperateCenter.OnInitGlobalListener listener")) {
            // Every failed check returns without calling the listener. config is null-checked
            // before getGameKey is read, so a null config is rejected instead of dereferenced.
            return;
        }
        OperateCenter.getInstance().initListener = listener;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Initialization itself runs on the UI thread after the listener is in place.
                OperateInitializer.initialize(activity, config);
            }
        });
    }

    /**
     * 初始化配置，接入方初始化调
     *
     * @param activity 环境
     * @param config   配置
     * @param listener 回调
     */
    public static void initWithConfig(final Activity activity, final OperateConfig config,
            OpeResultListener listener) {
        // Unlike the other entry points, this does not require isSdkInited; it only needs a config
        // and a valid activity, and the listener is not checked.
        if (config == null || !isActivityValid(activity)) {
            Log.e(SdkProvider.TAG, "OperateConfig cannot be null");
            return;
        }

        // The config is stored on OperateCenter synchronously, so it is in place before the posted
        // initializer runs.
        OperateCenter.getInstance().setConfig(config);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConfigInitializer.init(activity, config, listener);
            }
        });
    }

    /**
     * 退出游戏接口
     *
     * @param activity 游戏界面
     * @param listener 退出回调
     */
    public static void quitGame(final Activity activity,
            final OperateCenter.OnQuitGameListener listener) {
        if (!OperateFacade.isActivityValid(activity)
                || !OperateFacade.isSdkInited()
                || !OperateFacade.checkNotNull(listener, "OperateCenter.OnQuitGameListener")) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A loaded IOperate implementation, if any, gets the first chance to handle
                // quitting; without one, the built-in QuitGame exit is used.
                final IOperate operator = DLLImplApk.singleton().getImplObject(IOperate.class);
                if (operator != null) {
                    DLLTrack track = DLL.onInvokeStart("quitGame");
                    try {
                        operator.shouldQuitGame(activity, listener);
                        // The track is closed with OK only when shouldQuitGame returns normally.
                        DLL.onInvokeEnd(track, AlResult.OK);
                    } catch (Throwable e) {
                        QuitGame.exit(activity, listener);
                        DLL.onInvokeEnd(track, "quitGame", e);
                    }
                } else {
                    QuitGame.exit(activity, listener);
                }
            }
        });
    }

    public static void upgradeGame(UpgradeInfo gui, UpgradeProgress<Void> progress) {
        // The activity checked is the provider's current one, not a parameter; gui must be a
        // GameUpgradeInfo, since it is cast below.
        if (!isActivityValid(provider().getActivity())
                || !checkNotNull(gui, "GameUpgradeInfo gui")
                || !checkNotNull(progress, "UpgradeProgress<Void> progress")
                || !isSdkInited()) {
            return;
        }

        UpgradeLauncher.applyUpgrade((GameUpgradeInfo) gui, progress);
    }

    public static void upgradeGameAsync(UpgradeInfo gui, UpgradeProgress<Void> progress) {
        if (!isActivityValid(provider().getActivity())
                || !checkNotNull(gui, "GameUpgradeInfo gui")
                || !checkNotNull(progress, "AlProgress<Void> progress")
                || !isSdkInited()) {
            return;
        }

        // Same checks as upgradeGame, but this starts a download through UpgradeLauncher instead
        // of applying the upgrade.
        UpgradeLauncher.download((GameUpgradeInfo) gui, progress);
    }

    // 更新
    public static void checkUpgrade(final Activity activity,
            final UpgradeProgress<UpgradeInfo> progress) {
        if (!isActivityValid(activity)
                || !checkNotNull(progress, "UpgradeProgress<UpgradeInfo> progress")
                || !isSdkInited()) {
            return;
        }

        // 配置为自定义更新且不更新时提前拦截
        if (provider().getConfig().upgradeSetting.disabled) {
            String desc = Res.getString(Res.string("m4399_ope_upd_check_error_customized_disabled"));
            // The disabled setting short-circuits with code 199, which is set both as the callback
            // code and on the returned info, so the launcher is never asked.
            progress.onFinished(
                    199,
                    desc,
                    new GameUpgradeInfo()
                            .setCode(199)
                            .setDesc(desc));
            return;
        }

        UpgradeLauncher.checkUpgrade(progress);
    }

    public static void upgradeInGameBox(final Activity activity, final OpeResultListener l) {
        if (!isActivityValid(activity) || !checkNotNull(l, "OperateCenter.upgradeInGameBox listener")
                || !isSdkInited()) {
            return;
        }

        // The game-box upgrade check runs on the calling thread.
        GameBoxUpgrader.checkUpdate(activity, l);
    }

    public static void showMenu(final Activity activity) {
        // Needs a valid user as well; the page is opened on the UI thread.
        if (!isActivityValid(activity) || !isSdkInited() || !isUserValid()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserCenterPage.open(activity, "", false);
            }
        });
    }

    public static View getGameBoxView(final Activity activity, String boxToken, OpeResultListener kickOutListener, OpeResultListener verifyListener) {
        // Returns null when any check fails; boxToken is only checked for null, so an empty token
        // still reaches the game box.
        if (!isActivityValid(activity) || !isSdkInited()
                || !checkNotNull(boxToken, "authenticate gameBoxToken")
                || !checkNotNull(kickOutListener, "authenticate OpeResultListener kickOutListener")
                || !checkNotNull(verifyListener, "authenticate OpeResultListener verifyListener")) {
            return null;
        }
        return SdkProvider.getInstance().gameBox.getView(activity, boxToken, kickOutListener, verifyListener);
    }

}
