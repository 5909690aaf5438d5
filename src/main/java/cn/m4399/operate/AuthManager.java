package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.JsonFields;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

/**
 * The user's real name and the checks a login passes before it finishes. The listener of a real
 * name gets the server's code (200 accepted) and message.
 */
public class AuthManager {
    private static final String REAL_NAME_URL = "https://m.4399api.com/openapiv2/user-realName.html";
    private static final AuthManager instance = new AuthManager();

    public static AuthManager getInstance() {
        return instance;
    }

    /**
     * The exclusive activation of the user, when the account check asks for it; only the
     * activation server's allow lets the login go on.
     */
    public void check(Activity activity, AlListener<Void> listener) {
        // When no activation is needed, the login goes on at once with OK.
        if (SdkProvider.getInstance().getAccountChecker().needsActivation()) {
            ActivationController controller = new ActivationPresenter(activity, listener);
            controller.startCheck();
        } else {
            listener.onFinished(AlResult.OK);
        }
    }

    /**
     * This shows the server's message as a toast. The silent variant only reports it.
     */
    public void authenticate(String idCard, String userName, OpeResultListener listener) {
        request(idCard, userName, true, listener);
    }

    public void authenticateSilently(String idCard, String userName, OpeResultListener listener) {
        request(idCard, userName, false, listener);
    }

    /**
     * Sends the current user's uid and state with the id card and name. The user is updated in
     * place, and only on code 200.
     */
    private void request(String idCard, String userName, final boolean toast, final OpeResultListener listener) {
        final UserModel user = SdkProvider.getInstance().getUser();
        HashMap<String, String> params = SdkProvider.getInstance().commonParams();
        params.put("uid", user.uid);
        params.put("state", user.state);
        params.put("id_card", idCard);
        params.put("real_name", userName);
        Request.post().api(REAL_NAME_URL).body(params).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (result.success() && result.code() == 200) {
                    // The answer carries the user's new id card state.
                    JsonFields.fill(user, result.data().json());
                }
                if (toast) {
                    ActivityExt.toast(result.message());
                }
                // This is reached on failure too, so the listener always gets exactly one call
                // with the request's code and message.
                listener.onResult(result.code(), result.message());
            }
        });
    }
}
