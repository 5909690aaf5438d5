/*
 * Stand-in for the SDK's sign-in service (see StubServer): web login page, sessions, game-box
 * refresh tokens, carrier (one-key) tokens, protocol notices, post-login notices and checks, phone
 * bind, real name, face verification, and an activation server that always refuses. Accounts and
 * sessions live in memory; every answer is decided from what the request carries.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountRoutes {
    /** The known accounts by name: uid, password, nick, phone, and a role ("" plain, "minor" checked by the
     *  anti-addiction rules, "exclusive" needs the activation, "guarded" needs a captcha from the game box). */
    public static final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** Session state -> user name. */
    public static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Game-box refresh token -> user name; captcha id -> answer; phone -> SMS code; face session -> user name. */
    public static final Map<String, String> boxTokens = new ConcurrentHashMap<>();
    public static final Map<String, String> captchas = new ConcurrentHashMap<>();
    public static final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public static final Map<String, String> faceSessions = new ConcurrentHashMap<>();
    /** The protocol version in force; a login that accepted another one gets the notice. */
    public static volatile String protocol = "";
    /** What the notice's first button does: "cancel" or "kill_process". */
    public static volatile String protocolNegative = "cancel";
    /** The config prefers the game-box login when the box is installed. */
    public static volatile boolean boxPreferred;
    /** Post-login notices are published. */
    public static volatile boolean notices = true;
    /** The next activation check goes unanswered (HTTP 404), as when the server cannot be reached. */
    public static volatile boolean activationDown;
    /** Notice ids the users closed, and protocols they agreed to. */
    public static final Map<String, String> closed = new ConcurrentHashMap<>();
    public static final Map<String, String> agreed = new ConcurrentHashMap<>();
    private static final Random random = new Random();

    static {
        account("tester", "10001", "123456", "13800000001", "");
        account("player", "10002", "654321", "", "");
        account("minor", "10003", "111111", "18600000003", "minor");
        account("exclusive", "10004", "222222", "18900000004", "exclusive");
        account("guarded", "10005", "333333", "13900000005", "guarded");
    }

    public static void account(String name, String uid, String password, String phone, String role) {
        accounts.put(name, new String[]{uid, password, name + "-nick", phone, role, ""});
    }

    /** Signs in as the web login page does; null for an unknown name or a wrong password. */
    public static String signIn(String name, String password) {
        String[] a = accounts.get(name);
        return a == null || !a[1].equals(password) ? null : session(name);
    }

    /** The refresh token the game box holds for a signed-in user. */
    public static String boxToken(String name) {
        String token = "rt-" + Long.toHexString(random.nextLong());
        boxTokens.put(token, name);
        return token;
    }

    static void register() {
        StubServer.route("oauth.html", call -> {
            String name = user(call);
            if ("1".equals(call.param("top_bar"))) {
                // The login window: a still valid session signs in at once, else the web login pages.
                // The page offers the names signed in on this device before (the history the SDK sends).
                String history = "?usernames=" + java.net.URLEncoder.encode(String.valueOf(call.param("usernames")), "UTF-8");
                JSONObject result = new JSONObject().put("web_main", host() + "/account/oauth-web.html" + history)
                        .put("web_backup", host() + "/account/oauth-web.html" + history + "&backup=1");
                return ok(name == null ? result : result.put("user", userJson(name, call.param("state"))));
            }
            return name == null ? refused() : ok(new JSONObject().put("user", userJson(name, call.param("state"))));
        });
        // The web login page; its form posts back here and the page hands the new session to the SDK.
        StubServer.route("oauth-web.html", call -> {
            String state = call.param("username") == null ? null : signIn(call.param("username"), call.param("password"));
            String error = call.param("username") == null || state != null ? "" : "<p>账号或密码错误</p>";
            if (state != null)
                return "<html><body><script>window.opeLoginApi.onLogin('" + state + "')</script></body></html>";
            return "<html><body>" + error + "<form method=\"post\"><input name=\"username\"><input name=\"password\" "
                    + "type=\"password\"><button>登录</button></form></body></html>";
        });
        StubServer.route("oauth-out.html", call -> {
            sessions.remove(String.valueOf(call.param("state")));
            return answer(200, "ok", null);
        });
        StubServer.route("oauth-refresh.html", call -> byRefreshToken(call, false));
        StubServer.route("oauth-getinfobyrefresh.html", call -> byRefreshToken(call, true));
        StubServer.route("oauth-quick-options.html", call -> ok(new JSONObject()
                .put("mainLink", host() + "/account/oauth-web.html").put("extraLink", host() + "/core/page.html?name=help")
                .put("style", new JSONObject())));
        // A carrier token names the SIM's number; the account with that phone signs in.
        StubServer.route("oauth-quick.html", call -> {
            String token = String.valueOf(call.param("token"));
            String phone = token.substring(token.indexOf('-') + 1);
            for (Map.Entry<String, String[]> a : accounts.entrySet())
                if (token.matches("(ct|cm|cu)-\\d{11}") && a.getValue()[3].equals(phone))
                    return ok(new JSONObject().put("user", userJson(a.getKey(), session(a.getKey()))));
            return refused();
        });
        StubServer.route("label-index.html", call -> ok(new JSONObject().put("label", "")));
        StubServer.route("protocol-notice.html", call -> protocol.equals(call.param("protocol")) ? answer(200, "ok", null)
                : ok(new JSONObject().put("title", "用户协议更新").put("content", "协议 " + protocol + " 已更新")
                .put("read", "请阅读并同意").put("buttons", new JSONArray()
                        .put(new JSONObject().put("name", "拒绝").put("func", protocolNegative))
                        .put(new JSONObject().put("name", "同意").put("func", "ok")))));
        StubServer.route("protocol-agree.html", call -> {
            agreed.put(String.valueOf(call.param("uid")), String.valueOf(call.param("protocol")));
            return answer(200, "ok", null);
        });
        StubServer.route("channel-policy.html", call -> ok(new JSONObject().put("enabled", true)));
        // The account check after a login and on refresh: a minor not yet verified is intercepted.
        StubServer.route("oauth-check.html", call -> {
            String name = user(call);
            if (name == null)
                return refused();
            String[] a = accounts.get(name);
            JSONObject result = new JSONObject().put("phoneBound", !a[3].isEmpty()).put("bindSkip", false)
                    .put("activation", "exclusive".equals(a[4])).put("antiCode", 0).put("interval", 0);
            if ("minor".equals(a[4]) && a[5].isEmpty())
                return new JSONObject().put("code", 10225).put("message", "未成年人游戏时间受限")
                        .put("result", result.put("type", 1).put("config", fvConfig())).toString();
            return ok(result);
        });
        StubServer.route("complaint-noticeList.html", call -> {
            if (user(call) == null || !notices)
                return answer(200, "no notice", null);
            return new JSONObject().put("code", 200).put("message", "ok").put("connects", new JSONObject())
                    .put("result", new JSONObject()
                            .put("config", new JSONObject().put("dark_mode", false).put("frequency",
                                    new JSONObject().put("switch", 2).put("text", "不再提醒").put("expire", 0)))
                            .put("list", new JSONArray().put(notice("n1", "更新公告")).put(notice("n2", "活动公告")))).toString();
        });
        StubServer.route("complaint-closeNoticeList.html", call -> {
            closed.put(String.valueOf(user(call)), String.valueOf(call.param("nid")));
            return answer(200, "ok", null);
        });
        StubServer.route("user-phoneState.html", call -> user(call) == null ? refused()
                : ok(new JSONObject().put("bound", !accounts.get(user(call))[3].isEmpty())));
        StubServer.route("user-sendCode.html", call -> {
            String phone = String.valueOf(call.param("phone"));
            if (user(call) == null || !phone.matches("1\\d{10}"))
                return answer(400, "手机号有误", null);
            smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
            return answer(200, "验证码已发送", null);
        });
        StubServer.route("user-bindPhone.html", call -> {
            String name = user(call), phone = String.valueOf(call.param("phone"));
            if (name == null || !String.valueOf(call.param("code")).equals(smsCodes.get(phone)))
                return answer(400, "验证码错误", null);
            smsCodes.remove(phone);
            accounts.get(name)[3] = phone;
            return answer(200, "绑定成功", null);
        });
        StubServer.route("user-realName.html", call -> {
            if (user(call) == null || String.valueOf(call.param("real_name")).trim().isEmpty()
                    || !idCard(String.valueOf(call.param("id_card"))))
                return answer(400, "身份信息有误", null);
            return new JSONObject().put("code", 200).put("message", "实名认证成功").put("result", new JSONObject()
                    .put("idCardState", 2).put("idCheckedReal", true).put("idCardEditable", false)).toString();
        });
        StubServer.route("anti-ageTip.html", call -> ok(new JSONObject().put("title", "实名提示")
                .put("under_age_tip", "根据规定，需完善实名信息后才能继续游戏")
                .put("btn_ok", new JSONObject().put("name", "去认证")).put("btn_cancel", new JSONObject().put("name", "取消"))));
        StubServer.route("fv-status.html", call -> ok(new JSONObject().put("title", "人脸验证")
                .put("content", "验证结果：" + call.param("key"))
                .put("positiveAction", new JSONObject().put("text", "知道了").put("value", "fv_exit_popup"))));
        // Face verification: a session for a known user, then the verdict over the SDK's signed answer.
        StubServer.route("fv-faceArgs.html", call -> {
            String name = null;
            for (Map.Entry<String, String[]> a : accounts.entrySet())
                if (a.getValue()[0].equals(call.param("uid")))
                    name = a.getKey();
            if (name == null)
                return refused();
            String agreement = "fv-" + Long.toHexString(random.nextLong());
            faceSessions.put(agreement, name);
            return ok(new JSONObject().put("faceId", "face-" + agreement).put("agreementNo", agreement)
                    .put("openApiAppId", "app").put("openApiAppVersion", "1.0.0").put("openApiNonce", "n" + random.nextInt())
                    .put("openApiUserId", call.param("uid")).put("openApiSign", sign(agreement))
                    .put("verifyMode", "GRADE").put("keyLicence", "licence"));
        });
        StubServer.route("fv-faceResult.html", call -> {
            String agreement = String.valueOf(call.param("agreementNo"));
            String name = faceSessions.remove(agreement);
            if (name == null || !(agreement + ":" + sign(agreement)).equals(call.param("sign")))
                return answer(400, "人脸验证未通过", null);
            accounts.get(name)[5] = "verified";
            return ok(new JSONObject().put("orderNo", agreement).put("isSuccess", 1).put("desc", "验证通过"));
        });
        // The activation server of exclusive games: it never lets anyone through (nor answers, once, while down).
        StubServer.route("dujia-check.html", call -> activationDown && !(activationDown = false) ? null
                : ok(new JSONObject().put("allow", false).put("need_check", false)
                .put("config", new JSONObject().put("content", "本游戏需要激活资格才能进入")
                        .put("buttons", new JSONArray().put(new JSONObject().put("name", "了解详情").put("func", "enter"))))));
    }

    private static String byRefreshToken(StubServer.Call call, boolean withCaptcha) throws Exception {
        String name = boxTokens.get(String.valueOf(call.param("refresh_token")));
        if (name == null)
            return refused();
        if ("guarded".equals(accounts.get(name)[4])) {
            String captcha = withCaptcha ? call.param("captcha") : null;
            JSONObject answered = captcha == null ? null : new JSONObject(captcha);
            if (answered == null || !answered.optString("value").equals(captchas.remove(answered.optString("id")))) {
                String id = "c" + random.nextInt(100000);
                captchas.put(id, String.format("%04d", random.nextInt(10000)));
                return ok(new JSONObject().put("verify", new JSONObject().put("id", id)
                        .put("url", host() + "/core/page.html?name=captcha-" + id)));
            }
        }
        boxTokens.remove(String.valueOf(call.param("refresh_token")));
        return ok(new JSONObject().put("user", userJson(name, session(name))));
    }

    private static JSONObject fvConfig() throws Exception {
        return new JSONObject().put("title", "防沉迷提示").put("content", "未成年人当前时段不可游戏，请完成人脸验证")
                .put("positiveAction", new JSONObject().put("text", "人脸验证").put("value", "face_detect").put("data", "anti"))
                .put("negativeAction", new JSONObject().put("text", "退出游戏").put("value", "exit_game"))
                .put("linkAction", new JSONObject().put("text", "完善实名信息").put("value", "wssfxx"))
                .put("customerService", new JSONObject().put("text", "联系客服").put("value", host() + "/core/page.html?name=ics"));
    }

    private static JSONObject notice(String id, String title) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("sub_title", title.substring(0, 2))
                .put("content", "<p>" + title + "</p>").put("banner", new JSONArray());
    }

    /** 18 characters whose last is the ISO 7064 MOD 11-2 check of the first 17 digits. */
    private static boolean idCard(String id) {
        if (!id.matches("\\d{17}[\\dXx]"))
            return false;
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++)
            sum += (id.charAt(i) - '0') * weights[i];
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private static String sign(String agreement) {
        return Integer.toHexString(("face" + agreement).hashCode());
    }

    private static String session(String name) {
        String state = "st-" + accounts.get(name)[0] + "-" + Long.toHexString(random.nextLong());
        sessions.put(state, name);
        return state;
    }

    /** The user the request's session stands for, or null. */
    private static String user(StubServer.Call call) {
        String state = call.param("state");
        return state == null ? null : sessions.get(state);
    }

    private static JSONObject userJson(String name, String state) throws Exception {
        String[] a = accounts.get(name);
        return new JSONObject().put("uid", a[0]).put("name", name).put("nick", a[2]).put("state", state)
                .put("accessToken", "at-" + state).put("greeting", "欢迎回来，" + a[2]).put("phone", a[3]);
    }

    private static String ok(JSONObject result) throws Exception {
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result).toString();
    }

    private static String refused() throws Exception {
        return answer(403, "账号未登录或已失效", null);
    }

    private static String answer(int code, String message, JSONObject result) throws Exception {
        JSONObject json = new JSONObject().put("code", code).put("message", message);
        return (result == null ? json : json.put("result", result)).toString();
    }

    private static String host() {
        return System.getProperty("remote.host");
    }
}
