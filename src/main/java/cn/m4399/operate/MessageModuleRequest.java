package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

/**
 * Asks the server for the user's newest message module; its "id" tells whether there is something
 * unread.
 */
public class MessageModuleRequest {
    private static final String URL = "https://m.sdkapi.example/openapiv2/message-module.html";

    public void fetch(AlListener<JSONModel> listener) {
        // The current user is read at call time; the answer reaches the listener as a JSONModel.
        UserModel user = SdkProvider.getInstance().getUser();
        Map<String, String> params = SdkProvider.getInstance().commonParams();
        // uid and state say whose messages to fetch.
        params.put("uid", user.uid);
        params.put("state", user.state);
        Request.post().api(URL).body(params).execute(JSONModel.class, listener);
    }
}
