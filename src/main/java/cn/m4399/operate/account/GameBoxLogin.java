/*
 * Runs login through an external app. startGameBox sends an explicit intent carrying client, game,
 * device, channel and user ids, and onGameBoxResult takes the reply for the same request code. A
 * successful reply supplies a refresh token, which the SDK provider exchanges for an OauthModel.
 * If the server asks for verification, a captcha is collected and the exchange is repeated against
 * the refresh endpoint. Each completed path of a matching result hands an AlResult to
 * LoginManager.handleOauthResult and finishes the relay activity, and the error paths also report
 * an ErrorEvent.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.operate.ErrorEvent;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ReportBuilder;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.VerifyHandler;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

// Login through the GameBox app.
class GameBoxLogin {
    static final String ACTION_OAUTH = "LoginRelayFragment.KEY_ACTION_OAUTH";

    // Request Code for result from GameBox.
    private static final int REQUEST_CODE = 520;

    // Invoke the external activity to login, via game box.
    void startGameBox(Fragment relay, String action) {
        // The action comes from the caller, and setPackage makes the intent explicit to a single
        // app. If that app is missing or does not handle the action, startActivityForResult throws
        // and the catch below takes over.
        Intent intent = new Intent(action);
        intent.setPackage("com.m4399.gamecenter");

        final SdkProvider sdk = SdkProvider.getInstance();

        // Set data for game box.
        intent.putExtra("client_id", sdk.getConfig().gameInfo.clientId);
        intent.putExtra("game_id", sdk.getConfig().gameId);
        intent.putExtra("device_id", sdk.deviceId());
        intent.putExtra("game_key", OperateCenter.getInstance().getConfig()
                .getGameKey());
        intent.putExtra("channel", sdk.channel());
        intent.putExtra("uid", sdk.getUser().uid);

        // A trace segment built from a localized string tells the external app that the request
        // came from the login flow.
        intent.putExtra("intent_external_trace",
                new ReportBuilder()
                        .appendSegment(Res.getString(Res.string("m4399_ope_game_box_from_login")))
                        .build());

        // getActivity returns null for a detached fragment, so the validity check below decides
        // whether the launch happens at all.
        final Activity activity = relay.getActivity();
        AccountManager.logger.v("Use GameBox Intent, action=[{0}], extra=[{1}]",
                intent.getAction(), intent.getExtras());
        if (AlChecker.isActivityValid(activity)) {
            try {
                // The launch goes through the fragment rather than the activity, so the result
                // comes back to the fragment with REQUEST_CODE.
                relay.startActivityForResult(intent, REQUEST_CODE);
                AlContext.Options options = AlContext.options();
                // The start animations come from the shared AlContext options, and finishLogin
                // later changes the finish animations on those same options.
                activity.overridePendingTransition(
                        options.startInAnim, options.startOutAnim);
            } catch (Exception e) {
                // A launch failure is shown to the user and reported with the intent, but
                // LoginManager is not notified here, so the login is left unfinished.
                ActivityExt.toast(
                        Res.string("m4399_ope_game_box_start_error"));
                e.printStackTrace();
                AccountManager.logger.e("Start game box error", e);
                new ErrorEvent()
                        .type("operate.gamebox.launch_app")
                        .intent(intent)
                        .error(e)
                        .activity(activity)
                        .report();
            }
        } else {
            // No activity to finish, just output.
            AccountManager.logger.v("Use GameBox Intent, startGameBoxOauth activity invalid");
        }
    }

    // Callback when got result from others.
    void onGameBoxResult(final Activity activity, int requestCode,
                         int resultCode, Intent data) {
        AccountManager.logger.v("After GameBox Oauth: requestCode: {0}, resultCode: {1}, Intent: {2}",
                requestCode, resultCode,
                data == null ? "empty intent" : String.valueOf(data.getExtras()));

        // Results for other request codes pass through untouched, leaving them to whoever started
        // those requests.
        if (requestCode == REQUEST_CODE) {
            // Switch account normally, if data is valid.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The udid from the reply is stored on the provider before the exchange starts,
                // and a missing extra stores null.
                SdkProvider.getInstance().setUdid(data.getStringExtra("udid"));
                handleOauthIntent(activity, data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // User cancelled.
                finishLogin(activity, new AlResult<OauthModel>(
                        18, false,
                        Res.string("m4399_ope_account_login_user_cancelled")));
            } else {
                // Any other result, or an OK without data, is reported and ends the login as failed.
                new ErrorEvent()
                        .type("login.auth.refresh_token")
                        .intent(data)
                        .code(resultCode)
                        .put("game_box_version", App.gameBoxVersionName())
                        .put("stage", "parse")
                        .report();
                // This uses the generic failure result, while the report above records the real
                // resultCode.
                finishLogin(activity, new AlResult<OauthModel>(AlResult.BAD));
            }
        }
    }

    private void handleOauthIntent(final Activity activity, Intent data) {
        // uid and cloud default to empty strings when their extras are absent, so the exchange
        // never receives null for those two.
        String uid = "";
        if (data.hasExtra("uid")) {
            // GameBox may send uid as a long instead of a String; either is read as text.
            uid = String.valueOf(data.getExtras().get("uid"));
        }
        String cloud = "";
        if (data.hasExtra("cloud_ext")) {
            cloud = data.getStringExtra("cloud_ext");
        }

        // refresh_token and account_type have no defaults and are null if missing. The type is
        // persisted before the exchange, so it is kept even when the exchange fails.
        final String refresh = data.getStringExtra("refresh_token");
        final String type = data.getStringExtra("account_type");
        SdkPreference.set("key_login_type", type);
        SdkPreference.set("key_cloud_ext", cloud);
        requestOauth(activity, refresh, uid, type, cloud);
    }

    private void requestOauth(final Activity activity,
                              final String refreshToken,
                              final String uid, final String type,
                              final String cloud) {
        // A successful exchange goes to handleOauthResult, which may still require verification. A
        // failure is reported and ends the login.
        SdkProvider.getInstance().oauthByRefreshToken(refreshToken, uid, cloud, new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                if (result.success()) {
                    handleOauthResult(activity, result, refreshToken, uid, type);
                } else {
                    finishWithError(activity, result);
                }
            }
        });
    }

    /**
     * The first exchange and every captcha retry both come here, so verification can repeat until
     * the server returns a result without needVerify or an error occurs.
     */
    private void handleOauthResult(final Activity activity,
                                   final AlResult<OauthModel> result,
                                   final String refreshToken,
                                   final String uid, final String type) {
        OauthModel oauth = result.data();

        // needVerify means the exchange needs a captcha, and VerifyHandler collects one using
        // oauth.verifyModel and the uid.
        if (oauth.needVerify()) {
            // To verify.
            new VerifyHandler().verify(activity, oauth.verifyModel, uid, new AlListener
                    <RetValue>() {
                @Override
                public void onFinished(AlResult<RetValue> captcha) {
                    if (captcha.success()) {
                        refreshWithCaptcha(activity, refreshToken, uid, type, captcha.data());
                    } else {
                        // A failed or cancelled verification is rewrapped as an OauthModel result
                        // and ends the login without an error report.
                        finishLogin(activity, new AlResult<OauthModel>(captcha));
                    }
                }
            });
        } else {
            // The type is saved under this second key only when the login succeeds without further
            // verification.
            SdkPreference.set("key_abnormal_check_login_type", type);
            finishLogin(activity, result);
        }
    }

    private void refreshWithCaptcha(final Activity activity,
                                    final String refreshToken,
                                    final String uid, final String type,
                                    RetValue value) {
        // The body is the provider's user parameters for uid, plus the captcha as JSON and the
        // original refresh token, so the same token exchange is retried with the captcha attached.
        final ChainedMap<String, String> params =
                SdkProvider.getInstance().userParams(uid).chain("captcha", value.jsonfy())
                        .chain("refresh_token", refreshToken);
        Request.post().api("https://sdk-api.example/openapiv2/oauth-getinfobyrefresh.html")
                .body(params).execute(OauthModel.class, new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                if (result.success()) {
                    handleOauthResult(activity, result, refreshToken, uid, type);
                } else {
                    finishWithError(activity, result);
                }
            }
        });
    }

    /**
     * Unlike finishLogin, this path reports an error with stage "refresh" and leaves the finish
     * animations unchanged.
     */
    private void finishWithError(Activity activity, AlResult<OauthModel> result) {
        new ErrorEvent()
                .type("login.auth.refresh_token")
                .activity(activity)
                .code(result.code())
                .message(result.message())
                .put("game_box_version", App.gameBoxVersionName())
                .put("stage", "refresh")
                .report();
        // LoginManager gets the result before the activity finishes, so its handling sees the
        // outcome first.
        LoginManager.getInstance().handleOauthResult(result);
        activity.finish();
    }

    private void finishLogin(Activity activity, AlResult<OauthModel> result) {
        LoginManager.getInstance().handleOauthResult(result);
        activity.finish();
        // These set the slide animations on the shared options only after finish(); no transition
        // is overridden here directly.
        AlContext.options()
                .finishInAnim(Res.anim("m4399_ope_support_slide_in_left"))
                .finishOutAnim(Res.anim("m4399_ope_support_slide_out_right"));
    }
}
