/*
 * Wraps the oauth endpoint and the login URL checks that LoginManager uses. requestOauth posts a
 * silent login for a given user, adding the login source, any stored cloud extension and a
 * one-time refresh flag. requestOauthTopBar posts the history account names with a top-bar flag
 * and, optionally, the current state. It reports failures that are not network errors and shields
 * the SDK from exceptions thrown by its listener. validateUrls chains two checkUrlReachable HEAD
 * requests, main then backup, and returns the first URL that answers.
 */
package cn.m4399.operate.account;

import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.ErrorEvent;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Map;

class OauthRequester {
    private static final String oauthUrl = "https://m.4399api.com/openapiv2/oauth.html";
    /**
     * Shares the account manager's logger, passed to each request through loggable.
     */
    private final JULLogger logger = AccountManager.logger;

    /**
     * The user's state identifies the session; the source is the stored login type, which also
     * drives LoginManager.useQuickLogin.
     */
    void requestOauth(
            UserModel who, final AlListener<OauthModel> listener
    ) {
        Map param = SdkProvider.getInstance().commonParams();
        param.put("state", who.state);
        param.put(
                "source", SdkPreference.get("key_login_type", "4399")
        );
        String ext = SdkPreference.get("key_cloud_ext", "");
        if (!TextUtils.isEmpty(ext)) {
            param.put("cloud_ext", ext);
        }
        // The bind-phone flag is consumed: it is set back to false as soon as it adds refresh=1,
        // so only the next oauth request carries it.
        if (SdkPreference.get("key_open_bind_phone", false)) {
            param.put("refresh", "1");
            SdkPreference.set("key_open_bind_phone", false);
        }

        Request.post()
                .api(oauthUrl)
                .loggable(logger)
                .body(param)
                .execute(OauthModel.class, listener);
    }

    /**
     * Answers OK with the main URL if it is reachable, else OK with the backup URL, else code 23
     * with an error message. Each failed check reports its own error event first, so both URLs
     * failing yields two events.
     */
    void validateUrls(
            final String url,
            final String backUrl,
            final AlListener<String> alListener
    ) {
        checkUrlReachable(
                "login.web.validate_main",
                url,
                new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> alResult) {
                        if (alResult.success()) {
                            // 登录 URL 正常，返回
                            alListener.onFinished(new AlResult<>(AlResult.OK, url));
                            return;
                        }

                        // 根 URL 无法连接时，尝试连备份 URL
                        checkUrlReachable(
                                "login.web.validate_backup",
                                backUrl,
                                new AlListener<Void>() {
                                    @Override
                                    public void onFinished(AlResult<Void> alResult) {
                                        if (alResult.success()) {
                                            // 登录 URL 正常，返回
                                            alListener.onFinished(
                                                    new AlResult<>(AlResult.OK, backUrl));
                                        } else {
                                            // 登录 URL 无法连接
                                            alListener.onFinished(
                                                    new AlResult<String>(
                                                            23,
                                                            false,
                                                            Res.string(
                                                                    "m4399_ope_account_url_error")
                                                    )
                                            );
                                        }
                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * The history account names and the top-bar flag are sent on every call; loginWeb only adds
     * the current state.
     */
    void requestOauthTopBar(
            boolean loginWeb,
            final AlListener<OauthModel> listener
    ) {
        final SdkProvider provider = SdkProvider.getInstance();
        final Map param = provider.commonParams();
        param.put("usernames", HistoryAccounts.getHistoryAccounts());
        if (loginWeb) {
            param.put("state", provider.getUser().state);
        }
        param.put("top_bar", "1");

        Request.post()
                .api(oauthUrl).body(param).loggable(logger)
                .execute(OauthModel.class, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> alResult) {
                        // Network errors are left out; other failures are reported with the
                        // request params as extras.
                        if (!alResult.success() && !alResult.isNetworkError()) {
                            new ErrorEvent()
                                    .type("login.web.request_url")
                                    .code(alResult.code())
                                    .message(alResult.message())
                                    .extras(param).report();
                        }

                        try {
                            listener.onFinished(alResult);
                        } catch (Throwable ignored) {
                            // 只要回调代码出现异常，不能影响到 SDK 的正常运行
                        }
                    }
                });
    }

    /**
     * Sends a HEAD request to the URL: success answers OK, and failure reports an error event
     * tagged with checkPoint and the URL, then answers BAD. Only levels above 19 are checked;
     * level 21 sends the request, level 19 does not.
     */
    void checkUrlReachable(
            final String checkPoint, final String url, final AlListener<Void> alListener
    ) {
        // 低版本直接当作可连接
        if (Build.VERSION.SDK_INT > 19) {
            Request.head()
                    .api(url)
                    .loggable(logger)
                    .execute(
                            JSONModel.class,
                            new AlListener<JSONModel>() {
                                @Override
                                public void onFinished(AlResult<JSONModel> alResult) {
                                    if (alResult.success()) {
                                        alListener.onFinished(AlResult.OK);
                                    } else {
                                        new ErrorEvent()
                                                .type(checkPoint)
                                                .put("url", url)
                                                .code(alResult.code())
                                                .message(alResult.message())
                                                .report();

                                        alListener.onFinished(AlResult.BAD);
                                    }
                                }
                            }
                    );
        } else {
            // The listener is answered right away here, without any request.
            alListener.onFinished(AlResult.OK);
        }
    }
}
