/*
 * Wraps the two carrier one-key SDKs behind one singleton: preLogin checks the SIM's carrier
 * service, and login opens the carrier's page and hands back its token. Both choose CT when the
 * MNC is Telecom and CM for every other value. Both report through AlListener results, so callers
 * see one code scheme whatever the carrier. The CM branch sets the SDK's theme before loginAuth
 * and binds extra views through a one-shot lifecycle callback, since its page is an activity the
 * SDK starts itself. quitAuthActivity closes either page.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.component.ActivityLifecycle;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.auth.GenTokenListener;

import org.json.JSONObject;

/**
 * The carrier SDKs of China Telecom (CT) and China Mobile (CM): their pre-login, their login page
 * and the token it gives. Tokens come as code 0 with the token; closing a page is 80200.
 */
public class AuthHelper {
    /** The SDK's registration with the carriers' one-key services. */
    private static final String CT_APP_ID = "operate-ct";
    private static final String CT_APP_KEY = "operate-ct-key";
    private static final String CM_APP_ID = "operate-cm";
    private static final String CM_APP_KEY = "operate-cm-key";
    /**
     * Eager singleton; the one CtPreLogin instance serves every Telecom pre-login.
     */
    private static final AuthHelper instance = new AuthHelper();
    private final CtPreLogin ctPreLogin = new CtPreLogin();

    public static AuthHelper instance() {
        return instance;
    }

    /**
     * The listener is called without a null check, so callers must pass one. Any MNC other than
     * Telecom, null included, goes to CM.
     */
    public void preLogin(MNC mnc, final AlListener<Void> listener) {
        if (mnc == MNC.Telecom) {
            ctPreLogin.preLogin(CT_APP_ID, CT_APP_KEY, new TokenCallback() {
                @Override
                public void onResult(int code, String message) {
                    // CT success is code 0, so the result is successful just when the code is 0;
                    // the message passes through unchanged.
                    listener.onFinished(new AlResult<Void>(code, code == 0, message));
                }
            });
        } else {
            GenAuthnHelper.getInstance(AlContext.appContext()).getPhoneInfo(CM_APP_ID, CM_APP_KEY, new GenTokenListener() {
                @Override
                public void onGetTokenComplete(int requestCode, JSONObject json) {
                    // PreLoginStatus decides success from the CM json; its resultCode and
                    // resultDesc become the result's code and message.
                    PreLoginStatus status = PreLoginStatus.fromJson(json);
                    listener.onFinished(new AlResult<Void>(status.resultCode, status.isSuccess(), status.resultDesc));
                }
            });
        }
    }

    public void login(Activity activity, MNC mnc, final UiConfig uiConfig, final AlListener<String> listener) {
        if (mnc == MNC.Telecom) {
            AuthConfigFactory factory = new AuthConfigFactory(activity.getLayoutInflater());
            CtAuth.getInstance().openAuthActivity(activity, factory.buildPageConfig(uiConfig),
                    factory.buildViewConfig(uiConfig), new ResultListener() {
                        @Override
                        public void onResult(String response) {
                            // A response that is not JSON becomes an empty object, so the code
                            // falls back to 80104 and the token to an empty string.
                            JSONObject json = parse(response);
                            JSONObject data = json.optJSONObject("data");
                            // Example: {"result":0,"data":{"accessCode":"x"}} gives code 0,
                            // success and token x; without data the token is empty.
                            listener.onFinished(new AlResult<>(json.optInt("result", 80104), json.optInt("result", 80104) == 0,
                                    json.optString("msg"), data == null ? "" : data.optString("accessCode")));
                        }
                    });
            // Returns here so a Telecom login never also starts the CM flow below.
            return;
        }

        final AuthPageConfig config = new AuthPageConfig();
        config.configure(uiConfig);
        // The CM page is the SDK's activity: its extension area and links are bound once it is created.
        final Application application = activity.getApplication();
        // Registered before loginAuth, so the callback is in place when the SDK creates its page;
        // the first activity created afterwards is taken as that page.
        application.registerActivityLifecycleCallbacks(new ActivityLifecycle() {
            @Override
            public void onActivityCreated(Activity page, Bundle savedInstanceState) {
                // Unregisters first so the binding runs once, for that one activity.
                application.unregisterActivityLifecycleCallbacks(this);
                config.bindExtendView(page, uiConfig);
                for (UiConfig.ViewClickBinding binding : uiConfig.clickBindings()) {
                    // Null bindings and ids the page does not contain are skipped instead of
                    // failing.
                    View view = binding == null ? null : page.findViewById(binding.viewId);
                    if (view != null) {
                        view.setOnClickListener(binding.clickListener);
                    }
                }
                OneKeyLoginManager.getInstance().getPageRegistry().register(page);
            }
        });
        GenAuthnHelper helper = GenAuthnHelper.getInstance(activity);
        // The theme is built against the calling activity before the page exists; the page gets
        // bindExtendView again once it is created.
        helper.setAuthThemeConfig(config.bindExtendView(activity, uiConfig).build());
        helper.loginAuth(CM_APP_ID, CM_APP_KEY, new GenTokenListener() {
            @Override
            public void onGetTokenComplete(int requestCode, JSONObject json) {
                // A missing resultCode reads as -1 before ResultCodes.normalize, which is given
                // 80104 as its fallback.
                int code = ResultCodes.normalize(json.optInt("resultCode", -1), 80104);
                // CM's "user cancelled" is the CT code for a closed page.
                listener.onFinished(new AlResult<>(code == 200020 ? 80200 : code, code == 0,
                        json.optString("desc"), json.optString("token")));
            }
        });
    }

    /**
     * Closes the pages of both carriers, whichever one is open.
     */
    public void quitAuthActivity() {
        CtAuth.getInstance().finishAuthActivity();
        GenAuthnHelper.getInstance(AlContext.appContext()).quitAuthActivity();
    }

    /**
     * Any exception while parsing yields an empty object, so callers read defaults instead of
     * handling a throw.
     */
    private static JSONObject parse(String response) {
        try {
            return new JSONObject(response);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
