package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

/**
 * Loads the download action the server configures for server actions that carry none (the game
 * box download: url, title, prompt, button texts). The last config loaded stays in {@link #config}.
 */
public class ActionConfigLoader {
    private static final String CONFIG_URL = "https://api.example/openapiv2/enter-config.html";
    public static JSONObject config = new JSONObject();

    /**
     * The listener always gets a config: the new one, or the last one when loading failed.
     */
    public static void load(final AlListener<JSONObject> listener) {
        Request.post().api(CONFIG_URL).body(SdkProvider.getInstance().commonParams())
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // Only a successful answer with code 200 replaces the config. Any other
                        // answer keeps the one before, which starts as an empty object.
                        if (result.success() && result.code() == 200) {
                            config = result.data().json();
                        }
                        if (listener != null) {
                            // The listener gets the request's own code and message, with whichever
                            // config is current.
                            listener.onFinished(new AlResult<>(result, config));
                        }
                    }
                });
    }
}
