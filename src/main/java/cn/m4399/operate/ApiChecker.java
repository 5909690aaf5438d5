/*
 * Posts a signed form to the api-check endpoint and hands the parsed OrderResponse to the
 * listener. The platform, group, app id, the request number (as validity) and the action (as uid)
 * are chained into one map, which is then signed with the app secret and a millisecond timestamp.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;

class ApiChecker {
    private static final String API_CHECK_PATH = "/api-check.html";

    public void check(AppInfo appInfo, String action, int request,
            final AlListener<OrderResponse> listener) {
        // Build the post entity
        String time = String.valueOf(System.currentTimeMillis());
        ChainedMap<String, String> postEntity = new ChainedMap<>();
        postEntity
                .chain("platform", String.valueOf(appInfo.platform))
                .chain("group", appInfo.group)
                .chain("appid", appInfo.appId)
                .chain("validity", String.valueOf(request))
                .chain("uid", action);
        // Signing happens before sign and time are added, so neither is a signed entry; time
        // reaches SignHelper as its own argument and is appended afterwards.
        postEntity.chain("sign",
                SignHelper.sign(API_CHECK_PATH, postEntity, appInfo.secret, time));
        postEntity.chain("time", time);

        Request.post()
                .api("https://service.sdk.example/facedetector" + API_CHECK_PATH)
                .body(postEntity)
                .execute(OrderResponse.class, listener);
    }

}
