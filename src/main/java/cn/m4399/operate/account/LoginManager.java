/*
 * Drives login, account switch and silent relogin through one singleton whose fields hold the flow
 * in progress: callback, action code, activity, title and an optional close listener. Each entry
 * point resets that state and requests oauth data. It then hands off to the game box, opens web
 * login on a reachable URL, or starts quick verification through LoginVerifier and
 * LoginVerifyCallback. A valid user goes through onOauthSuccess, account checks, an optional phone
 * bind and the auth check before finishLogin ends initialization. deliverResult maps codes, fires
 * the callback at most once per flow, then notifies observers.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.AuthManager;
import cn.m4399.operate.ConfigInitializer;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.BannerPopup;
import cn.m4399.operate.LoginResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.ChannelPolicy;
import cn.m4399.operate.account.notice.ExpireNotice;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;

class LoginManager extends Observable {
    /**
     * Preference key for the stored quick-login choice, read with true as its default.
     */
    private static final String quickLoginKey = "Login.KEY_USE_QUICK_LOGIN";
    /**
     * Eager singleton, so every flow shares the fields below and a new flow overwrites the
     * previous one's state.
     */
    private static final LoginManager instance = new LoginManager();
    /**
     * Listener for the flow in progress; deliverResult nulls it before calling, so each flow
     * reports to it once.
     */
    private AlListener<UserModel> callback;
    /**
     * OK result built by onOauthSuccess and held back until finishLogin, after checks, binding and
     * the auth check have passed.
     */
    private AlResult<UserModel> loginResult;
    /**
     * Held weakly so the singleton does not keep a finished activity alive; get() can then return
     * null.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Code passed in by the caller; finishLogin treats each value from 21 to 25 as an account
     * switch.
     */
    private int actionCode;
    /**
     * String resource id used as the web login title; LoginVerifyCallback also passes it to the
     * verifier.
     */
    int titleRes;
    /**
     * Set once a result is delivered for this flow; startBindPhoneFlow then only refreshes fab()
     * instead of showing the bind.
     */
    private boolean handled;
    /**
     * Set only by switchAccountWithCallback; told OK when the login account check succeeds or is
     * intercepted.
     */
    private AlListener<Void> closeListener;
    /**
     * User that was current before onOauthSuccess saved the new one; finishLogin logs it out on a
     * switch.
     */
    private UserModel previousUser;

    static LoginManager getInstance() {
        return instance;
    }

    /**
     * A phone or quick login type forces quick login; any other type, including the default, falls
     * back to the stored choice, which stays true until disableQuickLogin runs.
     */
    boolean useQuickLogin() {
        String value = SdkPreference.get("key_login_type", "4399");
        if ("phone".equals(value) || "quick".equals(value)) {
            return true;
        }
        return SdkPreference.get(quickLoginKey, true);
    }

    /**
     * Goes on with the login after the phone bind, when one is needed. If a result was already
     * delivered, only the UI is refreshed and no bind dialog is shown.
     */
    void startBindPhoneFlow(boolean bind) {
        if (handled) {
            SdkProvider.getInstance().fab().refresh();
            return;
        }

        // Continuation used after a bind or directly: only a successful result with code 0 goes on
        // to the auth check, and only a successful auth check reaches finishLogin.
        AlListener<Void> afterBind =
                new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> bindingResult) {
                        if (bindingResult.success() && bindingResult.code() == 0) {
                            runAfterLogin(new AlListener<Void>() {
                                @Override
                                public void onFinished(AlResult<Void> result) {
                                    if (!result.success()) {
                                        return;
                                    }
                                    // With the channel policy off, the current user is checked
                                    // once more; an intercepted result skips finishLogin.
                                    if (!ChannelPolicy.isEnabled()) {
                                        SdkProvider.getInstance().getAccountChecker().checkUser(
                                                SdkProvider.getInstance().getUser(),
                                                true,
                                                false,
                                                new AlListener<LoginResponse>() {
                                                    @Override
                                                    public void onFinished(AlResult<LoginResponse> alResult) {
                                                        if (!ResultChecker.isIntercepted(alResult)) {
                                                            finishLogin();
                                                        }
                                                    }
                                                }
                                        );
                                    } else {
                                        finishLogin();
                                    }
                                }
                            });
                        }
                    }
                };
        if (bind) {
            LoginBindPhone.show(activityRef.get(), afterBind);
        } else {
            // No bind needed, so OK is fed straight into the same continuation and both paths
            // share it.
            afterBind.onFinished(AlResult.OK);
        }
    }

    /**
     * Starts a switch: resets the flow state, then the game box wins when it is required (launched
     * if installed, else offered for download) or installed and preferred. Otherwise a progress
     * dialog covers an oauth top-bar request, and its reply picks web login or quick verification.
     */
    void switchAccount(
            final Activity activity, int code, AlListener<UserModel> callback
    ) {
        // Reset so a result left from an earlier flow does not make startBindPhoneFlow skip this
        // one.
        handled = false;
        activityRef = new WeakReference<>(activity);
        this.actionCode = code;
        this.titleRes = Res.string("m4399_ope_account_switch");
        this.callback = callback;
        // Drops any close listener left over from switchAccountWithCallback.
        this.closeListener = null;

        // 要求使用游戏盒子时，未安装则引导安装
        if (SdkProvider.getInstance().getConfig().gameBox.required) {
            if (AlChecker.isGameBoxInstalled()) {
                launchGameBoxAction(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                new GameBoxDownloader().downloadWithTipId(
                        activity, GameBoxDownloader.getGameBoxInfo().switchEntry, false,
                        Res.string("m4399_ope_game_box_from_switch")
                );
            }
            // On the required game box path this method returns without delivering anything to the
            // callback.
            return;
        }

        if (AlChecker.isGameBoxInstalled() && SdkProvider.getInstance().getConfig().gameBox.preferred) {
            launchGameBoxAction(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        } else {
            final Dialog dialog = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));
            final OauthRequester requester = new OauthRequester();
            requester.requestOauthTopBar(
                    false, new AlListener<OauthModel>() {
                        @Override
                        public void onFinished(AlResult<OauthModel> alResult) {
                            if (!alResult.success()) {
                                // A failed request goes through deliverResult's code mapping, and
                                // the dialog is closed on this path as on the others.
                                deliverResult(new AlResult<UserModel>(alResult));
                                dismissDialog(activity, dialog);
                                return;
                            }

                            OauthModel result = alResult.data();
                            if (!useQuickLogin()) {
                                loginWithUrls(activity, dialog, result.webMainUrl, result.webBackupUrl, requester);
                            } else {
                                startVerification(activity, dialog, requester, result);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Opens GameBoxFragment in a translucent OperateActivity, passing the action string as its
     * ACTION_OAUTH argument.
     */
    private void launchGameBoxAction(Activity activity, String action) {
        AbsActivity.Launcher(activity, OperateActivity.class)
                .fragment(GameBoxFragment.class)
                .arg(GameBoxLogin.ACTION_OAUTH, action)
                .theme(Res.style("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    /**
     * Posts common params with the current state and a fixed login-window key, and parses the
     * reply as a LabelModel for the caller; no flow state is changed.
     */
    void requestLoginLabel(AlListener<LabelModel> callback) {
        HashMap param = SdkProvider.getInstance().commonParams();
        param.put("state", SdkProvider.getInstance().getUser().state);
        param.put("key", "sdk_login_window");

        Request.post()
                .api("https://m.4399api.com/openapiv2/label-index.html")
                .body(param)
                .execute(LabelModel.class, callback);
    }

    /**
     * Starts a login: resets the flow state like the switch methods, but first asks whether the
     * current state still yields a valid user before any game box, web or quick path.
     */
    void login(
            final Activity activity, int code, final AlListener<UserModel> callback
    ) {
        handled = false;
        activityRef = new WeakReference<>(activity);
        this.actionCode = code;
        this.titleRes = Res.string("m4399_ope_account_login");
        this.callback = callback;
        this.closeListener = null;

        final Dialog dialog = ProgressDialog.show(
                activity, Res.string("m4399_ope_loading")
        );
        final OauthRequester requester = new OauthRequester();
        // true adds the current state, so the reply may already hold a valid user; that case is
        // checked first below.
        requester.requestOauthTopBar(
                true,
                new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> alResult) {
                        if (!alResult.success()) {
                            deliverResult(new AlResult<UserModel>(alResult));
                            dismissDialog(activity, dialog);
                            return;
                        }

                        final OauthModel result = alResult.data();
                        // The code 20 wrapper reaches the caller only if handleOauthResult ends in
                        // failure; onOauthSuccess builds its own OK result for success.
                        if (result.userValid()) {
                            handleOauthResult(
                                    new AlResult<OauthModel>(
                                            20, alResult.success(),
                                            alResult.message(), alResult.data()
                                    )
                            );
                            dismissDialog(activity, dialog);
                            return;
                        }

                        // Game box handling comes after a valid user has been ruled out, so an
                        // existing session logs in without the game box.
                        if (SdkProvider.getInstance().getConfig().gameBox.required) {
                            if (AlChecker.isGameBoxInstalled()) {
                                launchGameBoxAction(activity, "com.m4399.gamecenter.action.OAUTH");
                            } else {
                                new GameBoxDownloader().downloadWithTipId(
                                        activity, GameBoxDownloader.getGameBoxInfo().loginEntry, false,
                                        Res.string("m4399_ope_game_box_from_login")
                                );
                            }
                            dismissDialog(activity, dialog);
                            return;
                        }

                        if (AlChecker.isGameBoxInstalled() && SdkProvider.getInstance().getConfig().gameBox.preferred) {
                            launchGameBoxAction(activity, "com.m4399.gamecenter.action.OAUTH");
                            dismissDialog(activity, dialog);
                            return;
                        }

                        if (!useQuickLogin()) {
                            loginWithUrls(activity, dialog, result.webMainUrl, result.webBackupUrl, requester);
                        } else {
                            startVerification(activity, dialog, requester, result);
                        }
                    }
                }
        );
    }

    /**
     * Three outcomes: no data delivers the incoming code with an empty user, and a valid user goes
     * on to onOauthSuccess. Data with an invalid user first ends the current session without
     * wiping stored accounts, then delivers an empty user. For example, LoginVerifyCallback passes
     * code 26 with no data, so the caller sees 26 and success false.
     */
    void handleOauthResult(AlResult<OauthModel> alResult) {
        OauthModel oauth = alResult.data();
        if (oauth == null) {
            deliverResult(new AlResult<>(alResult, new UserModel()));
        } else if (oauth.userModel.isValid()) {
            onOauthSuccess(oauth);
        } else {
            AccountLogout.logoutAndClear(SdkProvider.getInstance().getUser(), false);
            deliverResult(new AlResult<>(alResult, new UserModel()));
        }
    }

    /**
     * Resets handled again and prepares a fresh verifier; if preparation fails,
     * LoginVerifyCallback falls back to web login with the same oauth URLs.
     */
    private void startVerification(
            final Activity activity,
            final Dialog dialog,
            OauthRequester requester,
            final OauthModel result
    ) {
        handled = false;
        final LoginVerifier verifier = new LoginVerifier();
        verifier.prepare(
                new LoginVerifyCallback(this, verifier, activity, dialog, result, requester)
        );
    }

    private void finishLogin() {
        UserModel user = SdkProvider.getInstance().getUser();
        // Finishes initialization with whatever SdkProvider now holds, which saveUser set in
        // onOauthSuccess.
        OperateInitializer.finishInitialize(user.isValid(), user.toUser());

        // These action codes mark a switch: the previous account is logged out without clearing
        // the current one, and only code 22 is reported to the listener as true.
        if (actionCode == 24
                || actionCode == 22
                || actionCode == 21
                || actionCode == 23
                || actionCode == 25) {
            AccountLogout.logoutAndClear(previousUser, false);
            // 调用接口
            OperateCenter.OnInitGlobalListener listener = OperateCenter.getInstance().getOnInitGlobalListener();
            if (listener != null) {
                listener.onSwitchUserAccountFinished(
                        actionCode == 22, user.toUser());
            }
        }
        // The result goes to the caller only after initialization and any switch report; the
        // greeting banner and expiry notice follow it.
        SdkProvider.getInstance().fab().refresh();
        deliverResult(loginResult);

        showGreetingBanner(user);
        ExpireNotice.getInstance().showIfNeeded();
    }

    /**
     * Stores false for the choice only; a phone or quick login type still forces quick login in
     * useQuickLogin.
     */
    void disableQuickLogin() {
        SdkPreference.set(quickLoginKey, false);
    }

    /**
     * Same path as switchAccount, but also keeps a close listener that onOauthSuccess calls when
     * the account check succeeds or is intercepted.
     */
    void switchAccountWithCallback(
            final Activity activity,
            int code,
            AlListener<UserModel> callback,
            AlListener<Void> closeListener
    ) {
        handled = false;
        activityRef = new WeakReference<>(activity);
        this.actionCode = code;
        this.titleRes = Res.string("m4399_ope_account_switch");
        this.callback = callback;
        this.closeListener = closeListener;

        // 要求使用游戏盒子时，未安装则引导安装
        if (SdkProvider.getInstance().getConfig().gameBox.required) {
            if (AlChecker.isGameBoxInstalled()) {
                launchGameBoxAction(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                new GameBoxDownloader().downloadWithTipId(
                        activity, GameBoxDownloader.getGameBoxInfo().switchEntry, false,
                        Res.string("m4399_ope_game_box_from_switch")
                );
            }
            return;
        }

        if (AlChecker.isGameBoxInstalled() && SdkProvider.getInstance().getConfig().gameBox.preferred) {
            launchGameBoxAction(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        } else {
            final Dialog dialog = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));
            final OauthRequester requester = new OauthRequester();
            requester.requestOauthTopBar(
                    false, new AlListener<OauthModel>() {
                        @Override
                        public void onFinished(AlResult<OauthModel> alResult) {
                            if (!alResult.success()) {
                                deliverResult(new AlResult<UserModel>(alResult));
                                dismissDialog(activity, dialog);
                                return;
                            }

                            final OauthModel result = alResult.data();
                            if (!useQuickLogin()) {
                                loginWithUrls(activity, dialog, result.webMainUrl, result.webBackupUrl, requester);
                            } else {
                                startVerification(activity, dialog, requester, result);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Runs the auth check only while the flow's activity is still valid; otherwise the callback is
     * never called and finishLogin is not reached from here.
     */
    private void runAfterLogin(AlListener<Void> callback) {
        final Activity activity = activityRef.get();
        if (AlChecker.isActivityValid(activity)) {
            AuthManager.getInstance().check(activity, callback);
        }
    }

    /**
     * Opens LoginWebFragment full screen in OperateActivity with the URL chosen by validateUrls
     * and the title stored by the current flow.
     */
    final void openWebLogin(Activity activity, String url) {
        HtmlFragment.Creator()
                .clazz(LoginWebFragment.class)
                .title(titleRes)
                .url(url)
                .start(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen, OperateActivity.class);
    }

    /**
     * Silent relogin for a stored user. An invalid user gets BAD at once through alListener,
     * before callback and actionCode are replaced. Otherwise an oauth request with that user's
     * state decides between logout and the agreement check.
     */
    void reloginWithUser(
            final Activity activity,
            UserModel user,
            int code,
            AlListener<UserModel> alListener
    ) {
        handled = false;
        activityRef = new WeakReference<>(activity);
        if (!user.isValid()) {
            alListener.onFinished(new AlResult<UserModel>(AlResult.BAD, user));
            return;
        }
        this.actionCode = code;
        this.callback = alListener;
        this.closeListener = null;

        // 静默登录
        new OauthRequester().requestOauth(
                user, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(final AlResult<OauthModel> alResult) {
                        final OauthModel oauth = alResult.data();
                        // A missing or invalid reply ends the session and wipes stored accounts
                        // before delivering an empty user.
                        if (oauth == null || !oauth.userModel.isValid()) {
                            AccountLogout.logoutAndClear(SdkProvider.getInstance().getUser(), true);
                            deliverResult(new AlResult<>(alResult, new UserModel()));
                            return;
                        }

                        ProtocolAgreement.checkAgreement(
                                activity, new AlListener<Void>() {
                                    @Override
                                    public void onFinished(AlResult<Void> protocolResult) {
                                        if (protocolResult.success()) {
                                            onOauthSuccess(oauth);
                                        } else if (protocolResult.code() == 5) {
                                            // 退出应用
                                            App.forceQuit(SdkProvider.getInstance().getAppContext());
                                        } else {
                                            // Any other refusal ends initialization with an empty
                                            // user and logs out and wipes the returned user; no
                                            // result goes to the callback on this path.
                                            OperateInitializer.finishInitialize(
                                                    false, new User()
                                            );
                                            AccountLogout.logoutAndClear(oauth.userModel, true);
                                            AccountCleaner.clean(SdkProvider.getInstance().getAppContext());
                                        }
                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * Shows the user's greeting in a top banner shortly after login; any failure here, including
     * the inflate or cast, is swallowed so it cannot affect the login result.
     */
    private void showGreetingBanner(UserModel user) {
        try {
            final TextView textView = (TextView)
                    AlContext.inflate(Res.layout("m4399_ope_banner_login_greeting"));
            if (TextUtils.isEmpty(user.greeting)) {
                return;
            }
            textView.setText(user.greeting);
            textView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself so the gravity is set once; returning
                            // false cancels this frame so the text is drawn again with the new
                            // gravity.
                            textView.getViewTreeObserver().removeOnPreDrawListener(this);
                            // Multi-line greetings are left aligned, while a single line keeps the
                            // layout's gravity.
                            if (textView.getLineCount() > 1) {
                                textView.setGravity(Gravity.LEFT);
                            }
                            return false;
                        }
                    }
            );

            final BannerPopup banner = BannerPopup.create()
                    .view(textView)
                    .gravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .animation(android.R.style.Animation_Toast)
                    .width(Res.getDimen(Res.dimen("m4399_ope_login_banner_width"))).delay(1000L);

            // Posted 1000 ms later on top of the banner's own delay(1000L) setting, and shown for
            // 3000 ms.
            textView.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            banner.show(3000L);
                        }
                    },
                    1000
            );
        } catch (Throwable ignored) {
            // Do nothing.
        }
    }

    /**
     * Saves the new user, keeps the replaced one for finishLogin and stores an OK result to
     * deliver later. For a non-cloud config it then resets the config and refreshes the channel
     * policy; whatever that returns, the login account check runs next.
     */
    private void onOauthSuccess(final OauthModel result) {
        final UserModel user = result.userModel;
        loginResult = new AlResult<>(AlResult.OK, result.userModel);
        previousUser = SdkProvider.getInstance().getUser();
        saveUser(user);
        // Cloud configs stop after saving: no check runs and nothing is delivered from here.
        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            return;
        }

        ProtocolAgreement.retryAgree();

        ConfigInitializer.reset();
        ChannelPolicy.refresh(false, new AlListener<Boolean>() {
            @Override
            public void onFinished(AlResult<Boolean> alResult) {
                // Clears the checker's passed flag before checking the new user.
                SdkProvider.getInstance().getAccountChecker().markPassed(false);
                SdkProvider.getInstance().getAccountChecker().checkOnLogin(
                        user,
                        new AlListener<LoginResponse>() {
                            @Override
                            public void onFinished(AlResult<LoginResponse> alResult) {
                                // An error shows a toast and delivers the error result; an
                                // intercepted result delivers nothing and only tells the close
                                // listener, if there is one.
                                if (ResultChecker.isError(alResult)) {
                                    ActivityExt.toast(alResult.message());
                                    deliverResult(new AlResult<UserModel>(alResult));
                                } else if (ResultChecker.isSuccess(alResult)) {
                                    boolean unbound =
                                            !SdkProvider.getInstance().getAccountChecker().isPhoneBound();
                                    // Phone binding starts only for an unbound phone when the
                                    // server did not allow skipping it; the login goes on after it.
                                    startBindPhoneFlow(!ResultChecker.isBindSkipped(alResult) && unbound);

                                    if (closeListener != null) {
                                        closeListener.onFinished(AlResult.OK);
                                    }
                                } else if (closeListener != null
                                        && ResultChecker.isIntercepted(alResult)) {
                                    closeListener.onFinished(AlResult.OK);
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * Makes the user current and adds its name to the history that requestOauthTopBar sends as
     * usernames.
     */
    private void saveUser(UserModel user) {
        SdkProvider.getInstance().setCurrentUser(user);
        HistoryAccounts.addHistoryAccount(user.name);
    }

    /**
     * Code mapping: 0, 200 and 100 become 16; 18, 20, 22, 23, 26, 607 and 608 pass through; any
     * other code becomes 25. 607 and 608 always report failure. For example, a validateUrls
     * failure with code 23 reaches the caller as 23, success false; code 404 becomes 25.
     */
    private void deliverResult(AlResult<UserModel> alResult) {
        boolean callbackAlive = callback != null;
        if (callbackAlive) {
            handled = true;
            UserModel user = alResult.data();
            int resultCode = (alResult.code() == 0
                    || alResult.code() == 200
                    || alResult.code() == 100) ? 16
                    : ((alResult.code() == 22)
                            || (alResult.code() == 18)
                            || (alResult.code() == 20)
                            || (alResult.code() == 23)
                            || (alResult.code() == 26)
                            || (alResult.code() == 607)
                            || (alResult.code() == 608)
                    ) ? alResult.code()
                            : 25;

            // 先设置，否则在回调里触发登录会出错
            final AlListener<UserModel> listener = callback;
            callback = null;
            listener.onFinished(
                    new AlResult<UserModel>(
                            resultCode,
                            resultCode != 607
                                    && resultCode != 608
                                    && alResult.success(),
                            alResult.message(),
                            user
                    )
            );

            // Observers are notified after the callback on every delivery, failures included, with
            // the user taken from the incoming result.
            setChanged();
            notifyObservers(user);
        } else {
            JUL.sLog.w("Login callback is NULL!");
        }
    }

    /**
     * Checks the main URL, then the backup, and opens the first reachable one in web login; if
     * neither answers, code 23 reaches the caller. The dialog is dismissed after either outcome.
     */
    final void loginWithUrls(
            final Activity activity,
            final Dialog dialog,
            final String url,
            final String backUrl,
            final OauthRequester requester
    ) {
        requester.validateUrls(
                url,
                backUrl,
                new AlListener<String>() {
                    @Override
                    public void onFinished(AlResult<String> alResult) {
                        if (alResult.success()) {
                            openWebLogin(activity, alResult.data());
                        } else {
                            deliverResult(new AlResult<UserModel>(alResult));
                        }
                        dismissDialog(activity, dialog);
                    }
                }
        );
    }

    /**
     * Dismisses only while the activity is valid and the dialog is showing; an exception from
     * dismissing is printed and swallowed.
     */
    void dismissDialog(Activity activity, Dialog dialog) {
        if (AlChecker.isActivityValid(activity) && dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
