/*
 * Runs carrier quick login in three calls that must come in order: prepare has the one-key manager
 * find the SIM's carrier and pre-login, request fetches the page options with the common params
 * and the carrier name, and show opens the carrier page in the style those options carry. A token
 * from the page is posted with the carrier name to the quick endpoint. Every outcome except the
 * other-way code ends in LoginManager's handleOauthResult.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.BindModel;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;

/**
 * Quick login with the SIM's carrier: prepare checks the carrier can, request asks the sign-in
 * service what the page offers, show opens the page; its token is exchanged for the user and the
 * login flow ends with that answer.
 */
class LoginVerifier {
    private static final String OPTIONS_URL = "https://m.4399api.com/openapiv2/oauth-quick-options.html";
    private static final String QUICK_URL = "https://m.4399api.com/openapiv2/oauth-quick.html";
    private final OneKeyLoginManager oneKey = OneKeyLoginManager.getInstance();
    private BindModel.Options options;
    private int titleRes;

    /**
     * Must run before request and exchange, since the carrier name they send is the one prepare
     * stores; before that it reads as "Other".
     */
    void prepare(AlListener<Void> listener) {
        oneKey.prepare(listener);
    }

    void request(final AlListener<BindModel.Options> listener, int titleRes) {
        this.titleRes = titleRes;
        // The carrier name goes along as "mnc", e.g. "Unicom", so the service can offer options
        // for that carrier.
        HashMap<String, String> params = SdkProvider.getInstance().commonParams();
        params.put("mnc", oneKey.carrier());
        Request.post().api(OPTIONS_URL).body(params).execute(BindModel.Options.class, new AlListener<BindModel.Options>() {
            @Override
            public void onFinished(AlResult<BindModel.Options> result) {
                // Kept for show, which reads options.style from it.
                options = result.data();
                listener.onFinished(result);
            }
        });
    }

    void show(Activity activity, final View.OnClickListener main, View.OnClickListener extra) {
        // Opening relies on request having stored options and the title resource first.
        oneKey.open(activity, Res.getString(titleRes), options.style, main, extra, new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                if (result.success()) {
                    exchange(result.data());
                } else if (result.code() == 80201) {
                    main.onClick(null);
                } else {
                    // 80200, the page being closed, becomes code 18 user cancelled, like closing
                    // the web login page; any other failure passes through with its own code.
                    LoginManager.getInstance().handleOauthResult(result.code() == 80200
                            ? new AlResult<OauthModel>(18, false, Res.string("m4399_ope_account_login_user_cancelled"))
                            : new AlResult<OauthModel>(result));
                }
            }
        });
    }

    private void exchange(String token) {
        HashMap<String, String> params = SdkProvider.getInstance().commonParams();
        params.put("token", token);
        params.put("mnc", oneKey.carrier());
        // The exchange is logged through the account logger, and its answer ends the login flow
        // whether it succeeded or not.
        Request.post().api(QUICK_URL).body(params).loggable(AccountManager.logger)
                .execute(OauthModel.class, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> result) {
                        LoginManager.getInstance().handleOauthResult(result);
                    }
                });
    }
}
