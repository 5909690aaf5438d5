package cn.m4399.operate;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

/**
 * Asks the server how the current user and another user stand.
 */
public class FriendshipQuery {
    private static final String API = "https://m.sdk-api.example/openapiv2/";

    public void query(String uid, OpeDataListener<FriendshipModel> listener) {
        send("friendship-query.html", new ChainedMap<String, Object>().chain("target_uid", uid), listener, true);
    }

    /**
     * Posts the current user's params with the given ones. The listener gets the server's code and
     * message, and the model when withData is set.
     */
    static <T> void send(String api, Map<String, ?> params, final OpeDataListener<T> listener, final boolean withData) {
        // The caller's params go in after uid and state, so a key of the same name overrides them
        // or the common params.
        UserModel user = SdkProvider.getInstance().getUser();
        Map<String, String> body = SdkProvider.getInstance().commonParams();
        body.put("uid", user.uid);
        body.put("state", user.state);
        for (Map.Entry<String, ?> param : params.entrySet()) {
            // Values become strings; null becomes "null".
            body.put(param.getKey(), String.valueOf(param.getValue()));
        }
        Request.post().api(API + api).body(body).execute(FriendshipModel.class, new AlListener<FriendshipModel>() {
            @Override
            @SuppressWarnings("unchecked")
            public void onFinished(AlResult<FriendshipModel> result) {
                // T is erased, so this cast never fails here; without withData the data is null
                // even on success.
                listener.onResult(result.code(), result.message(), withData ? (T) result.data() : null);
            }
        });
    }
}
