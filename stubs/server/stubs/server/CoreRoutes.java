/*
 * Stand-in for the SDK's start-up and action APIs and its statistics host (see StubServer): the
 * game's server config, the server-configured actions, and the pages they name. Every answer is
 * built from the request; the settings below are what a test turns on before the SDK starts.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CoreRoutes {
    /** Game keys the config server does not know: their config request is refused. */
    public static final List<String> unknownKeys = new CopyOnWriteArrayList<>();
    /** The maintenance notice is active; cancelable lets the player close it. */
    public static volatile boolean maintain;
    public static volatile boolean maintainCancelable = true;
    /** Manifest entries the config's integration check asks for. */
    public static volatile String[] checkPermissions = {"android.permission.INTERNET"};
    public static volatile String[] checkActivities = {};
    /** The config carries the exit confirmation. */
    public static volatile boolean exitPopup = true;
    public static volatile boolean upgradeCheck;
    public static volatile boolean hasForum = true;
    /** Uids whose play the server stops: their account check answers with the exit popup (10225, type 3). */
    public static final List<String> stoppedUids = new CopyOnWriteArrayList<>();
    /** Statistics and error reports received, each as its params. */
    public static final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    static void register() {
        StubServer.route("sdk-init.html", call -> {
            String key = call.param("game_key");
            if (key == null || key.isEmpty() || unknownKeys.contains(key))
                return new JSONObject().put("code", 403).put("message", "unknown game key").toString();
            return ok(config(key));
        });
        // The download action config; the box apk comes from the upgrade stand-in.
        StubServer.route("enter-config.html", call -> ok(new JSONObject().put("url", host() + "/download/gamebox.apk")
                .put("title", "Game box").put("prompt", "Download the game box?")
                .put("positive_text", "Download").put("negative_text", "Later").put("package", "com.m4399.gamecenter")));
        // A fetched action is named by its key: the key is the action type, its args point back here.
        StubServer.route("enter-index.html", call -> {
            String key = call.param("key");
            JSONObject args = new JSONObject().put("url", page(key)).put("title", key)
                    .put("prompt", "action " + key).put("positive_text", "OK").put("negative_text", "Cancel");
            if (!List.of("outer_link", "inner_link", "sdk", "box", "app", "download", "popup", "toast").contains(key))
                return new JSONObject().put("code", 404).put("message", "no action " + key).toString();
            return ok(new JSONObject().put("key", key).put("action_type", key).put("action_args", args)
                    .put("fallback_type", "toast").put("fallback_args", new JSONObject().put("prompt", "fallback " + key)));
        });
        StubServer.route("oauth-check.html", call -> !stoppedUids.contains(call.param("uid")) ? null
                : new JSONObject().put("code", 10225).put("message", "play stopped").put("result", new JSONObject()
                        .put("type", 3).put("config", new JSONObject().put("content", "Your play is stopped for today")
                                .put("buttons", new JSONArray().put(new JSONObject().put("name", "Log out").put("func", "exit_popup")))))
                        .toString());
        StubServer.route("stats.html", call -> {
            reports.add(call.params);
            return "{\"code\":200}";
        });
        StubServer.route("error.html", call -> {
            reports.add(call.params);
            return "{\"code\":200}";
        });
        StubServer.route("page.html", call -> "<html><body>" + call.param("name") + " " + call.params + "</body></html>");
    }

    /** The pages the config and the actions name. */
    static String page(String name) {
        return host() + "/core/page.html?name=" + name;
    }

    private static JSONObject config(String key) throws Exception {
        JSONObject popup = new JSONObject().put("content", "Quit the game?").put("tips", "")
                .put("negative", new JSONObject().put("text", "Keep playing").put("value", "exit_popup"))
                .put("positive", new JSONObject().put("text", "Quit").put("value", "kill_process"));
        return new JSONObject()
                .put("gameKey", key).put("gameId", "g-" + key).put("appKey", "app-" + key)
                .put("serviceUrl", page("ics"))
                .put("exitPopup", exitPopup ? popup : null)
                .put("checkSetting", new JSONObject().put("title", "Integration issues")
                        .put("message", "Declare these in the manifest:").put("helpUrl", page("help"))
                        .put("permissions", new JSONArray(checkPermissions)).put("activities", new JSONArray(checkActivities)))
                .put("appInfo", new JSONObject().put("boxCount", 1).put("forumTopic", "topic-" + key).put("hasForum", hasForum))
                .put("loginSetting", new JSONObject().put("enabled", true))
                .put("upgradeSetting", new JSONObject().put("enabled", upgradeCheck).put("skipCheck", false))
                .put("maintainSetting", new JSONObject().put("enabled", maintain).put("active", maintain)
                        .put("url", page("maintain")).put("title", "Maintenance").put("cancelable", maintainCancelable))
                .put("gameBox", new JSONObject().put("title", "Game box").put("buttonText", "Open")
                        .put("updateEnabled", true).put("required", UpgradeRoutes.boxRequired).put("preferred", AccountRoutes.boxPreferred))
                .put("agreement", new JSONObject().put("protocol", AccountRoutes.protocol))
                .put("gameInfo", new JSONObject().put("name", "Game " + key).put("clientId", "c-" + key).put("team", "team"))
                .put("boxInfo", new JSONObject().put("id", "b-" + key).put("forumId", "f-" + key).put("circleId", "c-" + key)
                        .put("giftId", "gift-" + key).put("enabled", true))
                .put("userCenter", new JSONObject().put("enabled", true).put("couponEntry", page("coupon"))
                        .put("myCouponEntry", page("my-coupon")))
                .put("coupon", new JSONObject().put("listUrl", host() + "/pay/coupon-list.html"))
                .put("fab", new JSONObject().put("closeEnabled", true))
                .put("share", new JSONObject().put("title", "Share").put("content", "Play Game " + key).put("url", page("share")))
                .put("gameBoxInfo", new JSONObject().put("downloadUrl", host() + "/download/gamebox.apk")
                        .put("primary", new JSONObject().put("title", "Game box").put("message", "Get the game box")
                                .put("negativeText", "Later").put("positiveText", "Download")));
    }

    private static String ok(JSONObject result) throws Exception {
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result).toString();
    }

    private static String host() {
        return System.getProperty("remote.host");
    }
}
