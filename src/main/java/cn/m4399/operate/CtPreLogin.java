/*
 * Wraps the CtAuth pre-login and keeps the latest pre-login result for later calls. preLogin must
 * run first: it stores appId and appKey, initialises CtAuth with them and requests a pre-login.
 * Every request goes through requestPreLogin, which replaces preLoginResult with the parsed
 * response before any callback runs and records an event for the attempt. fetchPreLogin reuses a
 * successful result without a new request, and resetPreLogin discards the result and requests
 * again. getAuthResult turns the current result into an AuthResult.
 */
package cn.m4399.operate;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

class CtPreLogin {
    private final CtSetting settings;
    private String appId;
    private String appKey;
    private PreLoginResult preLoginResult;

    CtPreLogin() {
        preLoginResult = new PreLoginResult();
        // The three values are passed to CtAuth with every pre-login request.
        settings = new CtSetting(5000, 5000, 10000);
    }

    private boolean isPreLoginReady() {
        return preLoginResult.isSuccess();
    }

    void resetPreLogin() {
        preLoginResult = new PreLoginResult(); // reset Ct SDK pre-login state.
        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String response) {
                AlLog.d("====== 3.4: reset Ct SDK pre-login status: %s", preLoginResult.isSuccess());
                AlLog.v("====== 3.4: reset Ct SDK pre-login status: %s", preLoginResult);
            }
        });
    }

    // Pre-login the Ct SDK and pass the result to the callback
    void preLogin(String appId, String appKey, final TokenCallback callback) {
        this.appId = appId;
        this.appKey = appKey;
        CtAuth.getInstance().init(AlContext.appContext(), appId, appKey);

        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String response) {
                AlLog.d("====== 1.2 Pre-Login Ct SDK: %s", isPreLoginReady());
                AlLog.v("****** 1.2 Pre-Login Ct SDK: %s", response);

                callback.onResult(preLoginResult.code, preLoginResult.message());
            }
        });
    }

    // Reuse the current pre-login state if it succeeded, otherwise request it again.
    void fetchPreLogin(final AlListener<PreLoginResult> listener) {
        if (isPreLoginReady()) {
            AlLog.d("====== 2.1.0 Ct SDK use current preLogin state");
            // The fast path reports AlResult.OK without the stored code or message.
            listener.onFinished(new AlResult<PreLoginResult>(AlResult.OK));
            return;
        }

        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String response) {
                AlLog.d("====== 2.1.1 Ct SDK preLogin: %s", isPreLoginReady());
                AlLog.v("****** 2.1.1 Ct SDK preLogin: %s", response);
                listener.onFinished(new AlResult<>(
                        preLoginResult.code, isPreLoginReady(), preLoginResult.message()));
            }
        });
    }

    void requestPreLogin(final ResultListener callback) {
        final String mnc = MNC.value();
        // The started event is marked successful on success. On failure a separate event carries
        // the raw response under "p3rdErr", and the started one is left as is.
        final EventBuilder event = new EventBuilder().action("pre_login")
                .vendor("tianyi", "4.5.9", mnc, appId).start();

        CtAuth.getInstance().requestPreLogin(settings, new ResultListener() {
            @Override
            public void onResult(String response) {
                // Replaced before the callback, so every caller reads the new result.
                preLoginResult = PreLoginResult.parse(response);

                if (preLoginResult.isSuccess()) {
                    event.succeed();
                } else {
                    new EventBuilder().action("pre_login")
                            .put("p3rdErr", response).vendor("tianyi", "4.5.9", mnc, appId)
                            .report();
                }

                callback.onResult(response);
            }
        });
    }

    public AuthResult getAuthResult() {
        // preLoginResult is set in the constructor and by each response; the fixed values apply
        // only if it is null.
        return null == preLoginResult ? new AuthResult(80104L, 3, 3, "") :
                new AuthResult(preLoginResult.code, preLoginResult.status, 2, "");
    }
}
