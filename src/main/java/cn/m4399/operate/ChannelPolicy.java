package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

/**
 * Whether the game's channel checks its users itself; while it does not, a login is checked once
 * more before it finishes. Fetched once, again when forced; a failure keeps the last answer.
 */
public class ChannelPolicy {
    private static final String POLICY_URL = "https://m.4399api.com/openapiv2/channel-policy.html";
    /**
     * This stays false until a fetch succeeds.
     */
    private static boolean enabled;
    private static boolean fetched;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void refresh(boolean force, final AlListener<Boolean> listener) {
        // A cached answer comes back with OK and no request.
        if (fetched && !force) {
            listener.onFinished(new AlResult<>(AlResult.OK, enabled));
            return;
        }
        Request.post().api(POLICY_URL).body(SdkProvider.getInstance().commonParams())
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // Only code 200 marks the policy as fetched. A failure keeps the old value
                        // and leaves fetched as it was, so the next call asks again.
                        if (result.success() && result.code() == 200) {
                            fetched = true;
                            enabled = result.data().json().optBoolean("enabled");
                        }
                        // The listener gets the request's code with the current value.
                        listener.onFinished(new AlResult<>(result, enabled));
                    }
                });
    }
}
