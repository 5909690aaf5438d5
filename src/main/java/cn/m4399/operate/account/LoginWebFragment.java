package cn.m4399.operate.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The web login page. The page hands the session of the user who signed in to the "opeLoginApi"
 * bridge; the session is exchanged for the user and the login flow ends with that answer. Closing
 * the page first cancels the login (code 18).
 */
public class LoginWebFragment extends HtmlFragment {
    /**
     * Ensures a single answer per page. It is set when the bridge delivers a session, so finishing
     * during the exchange reports no cancel.
     */
    private boolean answered;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registered before the base setup runs, because a bridge added to a WebView only reaches
        // pages loaded after it.
        webView.addJsInterface(new LoginJsInterface(), "opeLoginApi");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        if (!answered) {
            answered = true;
            LoginManager.getInstance().handleOauthResult(new AlResult<OauthModel>(
                    18, false, Res.string("m4399_ope_account_login_user_cancelled")));
        }
    }

    private void onLogin(String state) {
        answered = true;
        UserModel who = new UserModel();
        who.state = state;
        new OauthRequester().requestOauth(who, new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                LoginManager.getInstance().handleOauthResult(result);
                // Closed after answering. answered is already true, so finishing here sends no
                // cancel.
                close();
            }
        });
    }

    private class LoginJsInterface {
        @JavascriptInterface
        public void onLogin(final String state) {
            final Activity activity = getActivity();
            // A detached fragment has no activity, and the call is dropped.
            if (activity != null) {
                // Bridge calls arrive off the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoginWebFragment.this.onLogin(state);
                    }
                });
            }
        }
    }
}
