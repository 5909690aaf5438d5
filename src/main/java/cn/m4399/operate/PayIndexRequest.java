/*
 * Posts a payment request for an order to a fixed pay-index URL, with a form built from the SDK's
 * common params plus user, order and game fields. buildPayParams also adds sdk_sign, which
 * signPayParams derives from the game key and several order and user fields.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.security.Encode;
import cn.m4399.operate.support.security.Sign;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

class PayIndexRequest {
    private static final String PAY_INDEX_URL = "https://pay.example/openapiv2/pay-index.html";

    void requestPayIndex(Order order, AlListener<JSONModel> listener) {
        Request.post().api(PAY_INDEX_URL)
            .loggable(PaySession.logger)
            .body(buildPayParams(order))
            .execute(JSONModel.class, listener);
    }

    static Map<String, String> buildPayParams(Order order) {
        UserModel user = SdkProvider.getInstance().getUser();
        ProviderConfig config = SdkProvider.getInstance().getConfig();
        // Basic params.
        Map<String, String> params = SdkProvider.getInstance().commonParams();
        params.put("state", user.state);
        // Order params.
        params.put("mark", order.mark());
        // The same literal 77 is part of the signed string, so changing one value means changing
        // the other as well.
        params.put("pay_type", "77");
        params.put("token", user.accessToken);
        // subject is left out, not sent empty, when the order has no commodity.
        if (order.hasCommodity()) {
            params.put("subject", order.commodity());
        }
        params.put("pay_money", String.valueOf(order.money()));
        // Sent as 1 or 0 from the order's supportExcess flag.
        params.put("jelock", order.supportExcess() ? "1" : "0");
        // Calculate sdk_sign for server side verifying.
        params.put("sdk_sign", signPayParams(user, order, OperateCenter.getInstance().getConfig().getGameKey()));
        params.put("rtnType", "info");
        params.put("server", user.server);
        params.put("body", config.gameInfo.name);

        return params;
    }

    /**
     * The third parameter receives the game key, not a URL, and that key heads the signed string.
     */
    private static String signPayParams(UserModel user, Order order, String orderUrl) {
        String nickname = user.name;
        try {
            // If the encoding fails, the raw nickname is signed instead.
            nickname = URLEncoder.encode(nickname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder builder = new StringBuilder();
        // Order matters: game key, 77, money, mark, uid, encoded nickname and token are
        // concatenated before base64 and MD5.
        builder.append(orderUrl).append("77").append(order.money()).append(order.mark())
            .append(user.uid)
            .append(nickname)
            .append(user.accessToken);
        String source = Encode.base64(builder);

        // Needs a digest of at least 24 characters, or substring throws.
        return Sign.md5(source).substring(8, 24); // middle 16.
    }
}
