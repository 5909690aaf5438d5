package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.AuthResult;
import cn.m4399.operate.UiConfig;
import cn.m4399.operate.support.AlListener;

/**
 * The CU login page's setup: the carrier's answer, the look, and who gets the access code.
 */
public class CuLoginConfig {
    private final AuthResult authResult;
    private final UiConfig uiConfig;
    private final AlListener<String> callback;

    public CuLoginConfig(AuthResult authResult, UiConfig uiConfig, AlListener<String> callback) {
        this.authResult = authResult;
        this.uiConfig = uiConfig;
        this.callback = callback;
    }

    AuthResult getAuthResult() {
        return authResult;
    }

    UiConfig getUiConfig() {
        return uiConfig;
    }

    AlListener<String> getCallback() {
        return callback;
    }

    /** Shows the masked number of the SIM; a login tap hands back the access code. */
    public void open(Activity activity, String phoneNo, String accessCode) {
        // The page gets only the number and code as extras. This config is reached through
        // OneKeyLoginManager.getLoginConfig, which is set before open is called.
        activity.startActivity(new Intent(activity, CuLoginActivity.class)
                .putExtra(CuLoginActivity.PHONE_NO_EXTRA, phoneNo)
                .putExtra(CuLoginActivity.ACCESS_CODE_EXTRA, accessCode));
        // Must follow startActivity to apply the configured enter and exit animations.
        activity.overridePendingTransition(uiConfig.startEnterAnim(), uiConfig.startExitAnim());
    }
}
