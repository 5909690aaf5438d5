/*
 * Stand-in for the pay and coupon servers (see StubServer): pay index, pay info, order creation and
 * status, follow-up data, coupon lists, popups and claims, and the web cashier and coupon pages.
 * Answers come from the request; every order stays unpaid until a test calls markPaid.
 */
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves pay requests only for sessions that AccountRoutes has issued, so a user must sign in
 * there first. pay-order creates or updates an entry in orders and records it as the last order.
 * pay-index hands back the id of an unpaid order with the same session, mark and money, so a
 * retried payment reuses that order. pay-status reports "1" for an order until markPaid sets its
 * paid flag, and "0" after that.
 */
public final class PayRoutes {
    /** The Youbi balance every user has; a test may change it. */
    public static int youbiBalance = 10;
    /** Orders by order id: state, mark, money, pay_channel, coupon_id, paid. */
    public static final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private static volatile String lastOrderId;

    /** Channels of the pay index: id, group, name; "0" Youbi, "136" QQ wallet, "222" card, others web. */
    private static final String[][] CHANNELS = {
            {"77", "1", "网银支付"}, {"136", "2", "QQ钱包"}, {"0", "3", "优币"}, {"222", "4", "充值卡"}};
    /** Coupons every user holds: id, quota, min recharge. */
    private static final String[][] COUPONS = {{"C2", "2", "6"}, {"C5", "5", "30"}, {"C10", "10", "100"}};

    public static void markPaid(String orderId) {
        orders.get(orderId).put("paid", "1");
    }

    public static String lastOrderId() {
        return lastOrderId;
    }

    private static String page(String path) {
        return System.getProperty("remote.host") + "/pay/" + path;
    }

    private static String answer(int code, String message, Object result) {
        JSONObject json = new JSONObject().fluentPut("code", code).fluentPut("message", message);
        return (result == null ? json : json.fluentPut("result", result)).toJSONString();
    }

    private static boolean unknownUser(StubServer.Call call) {
        return !AccountRoutes.sessions.containsKey(String.valueOf(call.param("state")));
    }

    /** The pay index's sdk_sign as the pay server checks it: md5(base64(game key, "77", money, mark, uid, name, token)), chars 8-24. */
    private static boolean signed(StubServer.Call call) throws Exception {
        String name = AccountRoutes.sessions.get(call.param("state"));
        String source = call.param("game_key") + "77" + call.param("pay_money") + call.param("mark") + AccountRoutes.accounts.get(name)[0]
                + URLEncoder.encode(name, "UTF-8") + "at-" + call.param("state");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Base64.getEncoder().encode(source.getBytes(StandardCharsets.UTF_8)));
        return String.format("%032x", new BigInteger(1, md5)).substring(8, 24).equals(call.param("sdk_sign"));
    }

    private static int number(StubServer.Call call, String key) {
        try {
            return Integer.parseInt(call.param(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject coupon(String[] c) {
        return new JSONObject().fluentPut("id", c[0]).fluentPut("quota", c[1]).fluentPut("min_recharge", c[2])
                .fluentPut("name", "满" + c[2] + "减" + c[1]).fluentPut("expire_time", "2099-12-31");
    }

    static void register() {
        StubServer.route("pay-index.html", call -> {
            if (unknownUser(call) || !signed(call))
                return answer(403, "unknown user or bad sign", null);
            JSONArray channels = new JSONArray();
            for (String[] c : CHANNELS)
                channels.add(new JSONObject().fluentPut("id", c[0]).fluentPut("group", c[1]).fluentPut("name", c[2]));
            String reused = "";
            for (Map.Entry<String, Map<String, String>> order : orders.entrySet()) {
                Map<String, String> o = order.getValue();
                if (call.param("state").equals(o.get("state")) && String.valueOf(call.param("mark")).equals(o.get("mark"))
                        && o.get("paid") == null && String.valueOf(number(call, "pay_money")).equals(o.get("money")))
                    reused = order.getKey();
            }
            return answer(200, "", new JSONObject().fluentPut("channels", channels).fluentPut("top", 3)
                    .fluentPut("balance", youbiBalance).fluentPut("age", "18").fluentPut("order_id", reused)
                    .fluentPut("union_id", "union-" + call.param("state"))
                    .fluentPut("result_url", page("pay-result.html")).fluentPut("coupon_url", page("pay-coupon.html")));
        });
        StubServer.route("pay-order.html", call -> {
            String id = call.param("order_id"), channel = call.param("pay_channel");
            if (unknownUser(call) || id == null || id.isEmpty() || channel == null)
                return answer(400, "bad order", null);
            boolean card = "222".equals(channel) || "160".equals(channel);
            if ("0".equals(channel) && (!"exchange".equals(call.param("ac")) || number(call, "money") > youbiBalance))
                return answer(403, "优币余额不足", null);
            if (card && call.param("card_no") == null)
                return answer(400, "card missing", null);
            Map<String, String> order = orders.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
            for (String key : new String[]{"state", "mark", "money", "pay_channel", "coupon_id"})
                if (call.param(key) != null)
                    order.put(key, call.param(key));
            lastOrderId = id;
            if ("0".equals(channel))
                return answer(200, "", new JSONObject().fluentPut("ordernum", id).fluentPut("status", status(id)));
            if (card)
                return answer(200, "", new JSONObject().fluentPut("order_id", id));
            return answer(200, "", new JSONObject().fluentPut("url", "136".equals(channel)
                    ? "mqqapi://forward/pay?order_id=" + id : page("pay-cashier.html?order_id=" + id)));
        });
        StubServer.route("pay-status.html", call -> orders.containsKey(String.valueOf(call.param("order_id")))
                ? answer(200, "", new JSONObject().fluentPut("status", status(call.param("order_id"))))
                : answer(404, "no such order", null));
        StubServer.route("pay-cashier.html", call -> "<html><body><a id=\"done\" href=\"" + page("pay-cashier.html?order_id="
                + call.param("order_id") + "&ac=display") + "\">done</a> <a id=\"fail\" href=\""
                + page("pay-cashier.html?order_id=" + call.param("order_id") + "&pay_info_display=1") + "\">fail</a></body></html>");
        StubServer.route("pay-result.html", call -> "<html><body>paid</body></html>");
        StubServer.route("pay-info.html", call -> unknownUser(call) ? answer(403, "unknown user", null)
                : answer(200, "", new JSONObject().fluentPut("vipLevel", "1")
                .fluentPut("vipInfo", new JSONObject().fluentPut("level", 1).fluentPut("score", number(call, "money") * 10))
                .fluentPut("best", best(number(call, "money")))));
        StubServer.route("pay-couponList.html", call -> {
            if (unknownUser(call))
                return answer(403, "unknown user", null);
            JSONArray usable = new JSONArray(), unusable = new JSONArray();
            for (String[] c : COUPONS)
                (number(call, "money") >= Integer.parseInt(c[2]) ? usable : unusable).add(coupon(c));
            JSONObject best = best(number(call, "money"));
            if (best != null)
                usable.removeIf(c -> ((JSONObject) c).getString("id").equals(best.getString("id")));
            return answer(200, "", new JSONObject().fluentPut("best", best).fluentPut("useAbleList", usable)
                    .fluentPut("unUseAbleList", unusable));
        });
        StubServer.route("pay-coupon.html", call -> "<html><body>coupons</body></html>");
        StubServer.route("coupon-list.html", call -> "<html><body>my coupons</body></html>");
        StubServer.route("pay-followUp.html", call -> unknownUser(call) ? answer(403, "unknown user", null)
                : answer(200, "", new JSONObject()
                .fluentPut("vip", new JSONObject().fluentPut("title", "VIP").fluentPut("content", "VIP" + call.param("vip_level")))
                .fluentPut("coupons", new JSONArray().fluentAdd(new JSONObject().fluentPut("title", "coupons")
                        .fluentPut("coupons", new JSONArray().fluentAdd(coupon(COUPONS[1])))))));
        StubServer.route("gbcoupon-get.html", call -> {
            for (String[] c : COUPONS)
                if (c[0].equals(call.param("cid")) && !unknownUser(call))
                    return answer(200, "ok", null);
            return answer(404, "no such coupon", null);
        });
        StubServer.route("gbcoupon-popup.html", call -> {
            if (unknownUser(call))
                return answer(403, "unknown user", null);
            int shown = 0;
            try {
                shown = JSONObject.parseObject(call.param("connects")).getIntValue("shown");
            } catch (Exception ignored) {
            }
            // A banner (type 2) with a close button, a popup (3) with tips to the user's coupons, a follow popup (4).
            JSONObject result = new JSONObject();
            String[][] popups = {{"2", "新人礼包", "close_get"}, {"3", "充值返券", "close_get"}, {"4", "关注领券", "close_to_coupon"}};
            for (int i = 0; i < popups.length; i++) {
                JSONArray coupons = new JSONArray();
                for (String[] c : COUPONS)
                    coupons.add(coupon(c).fluentPut("coupon_ids", new JSONArray().fluentAdd(c[0])).fluentPut("quota", Integer.parseInt(c[1])));
                JSONObject config = new JSONObject().fluentPut("title", popups[i][1])
                        .fluentPut("buttons", new JSONArray().fluentAdd(new JSONObject().fluentPut("name", "领取").fluentPut("func", popups[i][2])))
                        .fluentPut("buttons_use", new JSONArray().fluentAdd(new JSONObject().fluentPut("name", "去使用")))
                        .fluentPut("tips", new JSONObject().fluentPut("name", "我的优惠券").fluentPut("func", "close_to_mycoupon"));
                if (i == 0)
                    config.put("btn_x", new JSONObject());
                result.put(String.valueOf(i), new JSONObject().fluentPut("type", Integer.parseInt(popups[i][0]))
                        .fluentPut("config", config).fluentPut("coupons", coupons));
            }
            return new JSONObject().fluentPut("code", 200).fluentPut("message", "")
                    .fluentPut("connects", new JSONObject().fluentPut("shown", shown + 1)).fluentPut("result", result).toJSONString();
        });
    }

    private static String status(String orderId) {
        return "1".equals(orders.get(orderId).get("paid")) ? "0" : "1";
    }

    private static JSONObject best(int money) {
        JSONObject best = null;
        for (String[] c : COUPONS)
            if (money >= Integer.parseInt(c[2]))
                best = coupon(c);
        return best;
    }
}
