/*
 * Carries one quick-verification attempt from LoginManager.startVerification through
 * LoginVerifier's two stages. A successful prepare requests options with the manager's title,
 * while a failed one falls back to web login with the oauth URLs. The returned options drive the
 * verifier's display with click listeners for the main and extra links; a failed request reports
 * code 26 through handleOauthResult. The progress dialog is dismissed once the options step ends.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.m4399.operate.BindModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class LoginVerifyCallback implements AlListener<Void> {
    final LoginManager manager;
    final LoginVerifier verifier;
    final Activity activity;
    final Dialog dialog;
    final OauthModel model;
    final OauthRequester requester;

    LoginVerifyCallback(
            LoginManager manager, LoginVerifier verifier, Activity activity, Dialog dialog, OauthModel model, OauthRequester requester
    ) {
        this.manager = manager;
        this.verifier = verifier;
        this.activity = activity;
        this.dialog = dialog;
        this.model = model;
        this.requester = requester;
    }

    @Override
    public void onFinished(AlResult<Void> alResult) {
        if (alResult.success()) {
            verifier.request(new VerifyResultCallback(this), manager.titleRes);
        } else {
            manager.loginWithUrls(activity, dialog, model.webMainUrl, model.webBackupUrl, requester);
        }
    }

    /**
     * Builds a ClickListener bound to this callback and to one link URL.
     */
    final View.OnClickListener createClickListener(final String clickUrl) {
        return new ClickListener(this, clickUrl);
    }

    class VerifyResultCallback implements AlListener<BindModel.Options> {
        final LoginVerifyCallback owner;

        VerifyResultCallback(LoginVerifyCallback owner) {
            this.owner = owner;
        }

        @Override
        public void onFinished(AlResult<BindModel.Options> alResult) {
            if (alResult.success()) {
                final BindModel.Options data = alResult.data();
                owner.verifier.show(
                        owner.activity,
                        owner.createClickListener(data.mainLink),
                        owner.createClickListener(data.extraLink)
                );
            } else {
                owner.manager.handleOauthResult(
                        new AlResult<>(26, false, alResult.message())
                );
            }
            // Dismissal waits for the options step, so the dialog covers both prepare and request;
            // on the fallback path loginWithUrls closes it instead.
            owner.manager.dismissDialog(activity, dialog);
        }
    }
}
