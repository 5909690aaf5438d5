/*
 * Posts the user's uid, state and a scene ("login" or "refresh"), along with the common params, to
 * the check server. It keeps the last successful LoginResponse, whose flags the getters read. On
 * success it stores the server's interval and the passed flag, then resume reschedules the recheck
 * on the main looper every interval seconds while passed is true. When popups are allowed and the
 * result is intercepted, showPopups runs first: type 3 shows the exit popup, any other type shows
 * the server's popup config, and a popup that ends OK marks the check passed. The listener may be
 * null, as it is for the timed recheck.
 */
package cn.m4399.operate.account;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.ExitPopup;
import cn.m4399.operate.LoginResponse;
import cn.m4399.operate.PopupDialogManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;

/**
 * The account (anti-addiction) check of the signed-in user: after each login, on refresh and,
 * while a passed user plays, again after the interval the server gives. An interception shows the
 * server's popups; the caller hears the check once they are resolved.
 */
public class AccountChecker {
    private static final String CHECK_URL = "https://m.4399api.com/openapiv2/oauth-check.html";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper after interval seconds. If the stored user is no longer valid it
     * skips the check, and since resume is never reached, the chain of rechecks stops.
     */
    private final Runnable recheck = new Runnable() {
        @Override
        public void run() {
            UserModel user = SdkProvider.getInstance().getUser();
            if (user.isValid()) {
                check(user, "refresh", true, null);
            }
        }
    };
    /**
     * Starts as an empty response so the getters have values before any check succeeds; clear
     * resets it the same way.
     */
    private LoginResponse last = new LoginResponse();
    private boolean passed;
    /**
     * Seconds between rechecks as last given by the server; with 0 or less, none is scheduled.
     */
    private int interval;

    public void checkOnLogin(UserModel user, AlListener<LoginResponse> listener) {
        check(user, "login", true, listener);
    }

    /**
     * @param popups whether an interception shows the server's popups; callers that already show
     *               one handle the answer themselves.
     */
    public void checkUser(UserModel user, boolean refresh, boolean popups, AlListener<LoginResponse> listener) {
        check(user, refresh ? "refresh" : "login", popups, listener);
    }

    public void markPassed(boolean passed) {
        this.passed = passed;
    }

    public boolean isPhoneBound() {
        return last.phoneBound;
    }

    public boolean needsActivation() {
        return last.activation;
    }

    public int antiStatusCode() {
        return last.antiCode;
    }

    public void clear() {
        last = new LoginResponse();
    }

    /**
     * Ends the playing session: no more checks until one passes again.
     */
    public void end() {
        handler.removeCallbacks(recheck);
        passed = false;
    }

    public void resume() {
        // Removing first keeps at most one recheck pending; e.g. interval 300 posts it 300000 ms
        // later.
        handler.removeCallbacks(recheck);
        if (passed && interval > 0) {
            handler.postDelayed(recheck, interval * 1000L);
        }
    }

    private void check(UserModel user, String scene, final boolean popups, final AlListener<LoginResponse> listener) {
        HashMap<String, String> params = SdkProvider.getInstance().commonParams();
        params.put("uid", user.uid);
        params.put("state", user.state);
        params.put("scene", scene);
        Request.post().api(CHECK_URL).body(params).execute(LoginResponse.class, new AlListener<LoginResponse>() {
            @Override
            public void onFinished(AlResult<LoginResponse> result) {
                // A failed request leaves the previous response, interval and passed flag as they
                // were.
                if (result.success()) {
                    last = result.data();
                    interval = last.interval;
                    markPassed(ResultChecker.isSuccess(result));
                    resume();
                }
                // Intercepted results go to showPopups, which answers the listener itself; all
                // other results go straight to the listener.
                if (popups && ResultChecker.isIntercepted(result)) {
                    showPopups(result, listener);
                } else if (listener != null) {
                    listener.onFinished(result);
                }
            }
        });
    }

    private void showPopups(final AlResult<LoginResponse> result, final AlListener<LoginResponse> listener) {
        final LoginResponse response = result.data();
        // Type 3 shows the exit popup and passes the intercepted result on at once, without
        // waiting for the popup.
        if (response.type == 3) {
            ExitPopup.showExitPopup(response.body);
            if (listener != null) {
                listener.onFinished(result);
            }
            return;
        }
        new PopupDialogManager().showFvPopups(SdkProvider.getInstance().getActivity(), response.config,
                new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> done) {
                        // A popup that ends with OK resolved the interception: the check counts as passed.
                        if (done.success()) {
                            markPassed(true);
                            resume();
                        }
                        if (listener != null) {
                            // A popup ending OK is reported as code 200 with the popup's message
                            // and the intercepted response; otherwise the original intercepted
                            // result goes on.
                            listener.onFinished(done.success() ? new AlResult<>(200, true, done.message(), response) : result);
                        }
                    }
                });
    }
}
