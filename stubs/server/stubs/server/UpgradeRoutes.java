/*
 * Stand-in for the SDK's upgrade, game box and friendship APIs and their file host (see StubServer).
 * The game's latest release is what a test publishes; the friendships live in memory.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class UpgradeRoutes {
    /** The game's latest release: 0 means none is published. */
    public static volatile int versionCode;
    public static volatile boolean compel;
    /** The upgrade check fails with a server error. */
    public static volatile boolean checkFails;
    /** The config makes the game box required for login (CoreRoutes' gameBox.required). */
    public static volatile boolean boxRequired;
    /** Pairs "a|b" (a < b) that are friends, and requests "from>to". */
    public static final Set<String> friends = ConcurrentHashMap.newKeySet();
    public static final Set<String> requests = ConcurrentHashMap.newKeySet();

    static void register() {
        // A start run may publish a release and require the game box: -Dupgrade.version=N -Dupgrade.boxRequired=true
        versionCode = Integer.getInteger("upgrade.version", versionCode);
        CoreRoutes.upgradeCheck |= versionCode > 0;
        boxRequired |= Boolean.getBoolean("upgrade.boxRequired");
        StubServer.route("upgrade-check.html", call -> {
            int current = number(call.param("versioncode"));
            if (checkFails)
                return answer(500, "server error", null);
            if (versionCode <= current)
                return answer(10501, "already the latest version", null);
            byte[] apk = file("game", versionCode);
            return answer(200, "ok", "{\"version_code\":" + versionCode + ",\"version_name\":\"" + versionCode / 1000 + "." + versionCode % 1000
                    + "\",\"message\":\"Release " + versionCode + "\\r\\nFixes\",\"dateline\":" + System.currentTimeMillis() / 1000
                    + ",\"compel\":" + (compel ? 1 : 0) + ",\"box_upgrade\":1,\"apk_url\":\"" + host() + "/download/game.apk?v=" + versionCode
                    + "\",\"apk_size\":" + apk.length + ",\"apk_md5\":\"" + md5(apk) + "\"}");
        });
        StubServer.route("game.apk", call -> file("game", number(call.param("v"))));
        StubServer.route("gamebox.apk", call -> file("gamebox", 1));
        // Whether the game box offers a newer version of this game than the one asking.
        StubServer.route("check-version.html", call -> versionCode > number(call.param("versioncode"))
                ? answer(200, "ok", null) : answer(10501, "no newer version", null));

        StubServer.route("friendship-query.html", call -> user(call) == null ? refused()
                : answer(200, "ok", friend(call.param("target_uid"), state(user(call), call.param("target_uid")))));
        StubServer.route("friendship-request.html", call -> {
            String uid = user(call), target = call.param("target_uid");
            if (uid == null) return refused();
            if (target == null || target.isEmpty() || target.equals(uid)) return answer(400, "invalid user", null);
            if (state(uid, target) == 0) requests.add(uid + ">" + target);
            return answer(200, "ok", null);
        });
        StubServer.route("friendship-remove.html", call -> {
            String uid = user(call);
            if (uid == null) return refused();
            return friends.remove(pair(uid, call.param("target_uid"))) ? answer(200, "ok", null) : answer(404, "not friends", null);
        });
        StubServer.route("friendship-handle.html", call -> {
            String uid = user(call), target = call.param("target_uid");
            if (uid == null) return refused();
            if (!requests.remove(target + ">" + uid)) return answer(404, "no such request", null);
            if ("accept".equals(call.param("action"))) friends.add(pair(uid, target));
            return answer(200, "ok", null);
        });
        // type 0: friends, 1: requests to the user; pages of 10 from 1.
        StubServer.route("friendship-list.html", call -> {
            String uid = user(call);
            if (uid == null) return refused();
            List<String> all = new ArrayList<>();
            if ("1".equals(call.param("type"))) {
                for (String r : requests) if (r.endsWith(">" + uid)) all.add(r.substring(0, r.indexOf('>')));
            } else {
                for (String p : friends) {
                    String[] two = p.split("\\|");
                    if (two[0].equals(uid) || two[1].equals(uid)) all.add(two[0].equals(uid) ? two[1] : two[0]);
                }
            }
            all.sort(null);
            int page = Math.max(1, number(call.param("page"))), from = Math.min(all.size(), (page - 1) * 10), to = Math.min(all.size(), from + 10);
            StringBuilder list = new StringBuilder();
            for (String other : all.subList(from, to))
                list.append(list.length() == 0 ? "" : ",").append(friend(other, state(uid, other)));
            return answer(200, "ok", "{\"list\":[" + list + "],\"more\":" + (to < all.size()) + "}");
        });
    }

    private static String user(StubServer.Call call) {
        String uid = call.param("uid"), state = call.param("state");
        return uid == null || uid.isEmpty() || state == null || state.isEmpty() ? null : uid;
    }

    private static int state(String uid, String other) {
        return friends.contains(pair(uid, other)) ? 2 : requests.contains(uid + ">" + other) || requests.contains(other + ">" + uid) ? 1 : 0;
    }

    private static String pair(String a, String b) {
        return a.compareTo(String.valueOf(b)) < 0 ? a + "|" + b : b + "|" + a;
    }

    private static String friend(String uid, int state) {
        return "{\"uid\":\"" + uid + "\",\"nick\":\"player" + uid + "\",\"avatar\":\"" + host() + "/avatar/" + uid + ".png\",\"state\":" + state + "}";
    }

    private static String refused() {
        return answer(401, "not logged in", null);
    }

    private static String answer(int code, String message, String result) {
        return "{\"code\":" + code + ",\"message\":\"" + message + "\"" + (result == null ? "" : ",\"result\":" + result) + "}";
    }

    /** A small package standing for the named app's release. */
    private static byte[] file(String name, int version) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 256; i++) body.append(name).append(" release ").append(version).append(' ').append(i).append('\n');
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String host() {
        return System.getProperty("remote.host");
    }
}
