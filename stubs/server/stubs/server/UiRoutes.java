/*
 * Stand-in for the SDK server's user-centre endpoints (see StubServer): the user-centre pages, the
 * newest message module and the password change. Answers come from the request: no login state, no
 * answer for the user.
 */
package stubs.server;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UiRoutes {
    /** Passwords by uid; a test sets the one a user starts with. */
    public static final Map<String, String> passwords = new ConcurrentHashMap<>();

    private static String answer(int code, String message, Object result) {
        JSONObject json = new JSONObject().fluentPut("code", code).fluentPut("message", message);
        return (result == null ? json : json.fluentPut("result", result)).toJSONString();
    }

    private static boolean signedIn(StubServer.Call call) {
        String uid = call.param("uid"), state = call.param("state");
        return uid != null && !uid.isEmpty() && state != null && !state.isEmpty();
    }

    private static String page(String title, StubServer.Call call) {
        return "<html><head><title>" + title + "</title></head><body>" + call.params + "</body></html>";
    }

    static void register() {
        StubServer.route("uc-index.html", call -> page("user centre", call));
        StubServer.route("user-cancelAccount.html", call -> call.param("order_id") == null ? null : page("cancel account", call));
        StubServer.route("user-bindIdCard.html", call -> page("id card", call));
        StubServer.route("message-module.html", call -> signedIn(call)
                ? answer(200, "", new JSONObject().fluentPut("id", "msg-" + call.param("uid")))
                : answer(401, "未登录", null));
        StubServer.route("user-changePassword.html", call -> {
            String uid = call.param("uid"), oldPassword = call.param("old_password"), newPassword = call.param("new_password");
            if (!signedIn(call)) {
                return answer(401, "未登录", null);
            }
            if (oldPassword == null || !oldPassword.equals(passwords.get(uid))) {
                return answer(403, "原密码错误", null);
            }
            if (newPassword == null || newPassword.length() < 6 || newPassword.equals(oldPassword)) {
                return answer(400, "新密码不可用", null);
            }
            passwords.put(uid, newPassword);
            return answer(200, "密码已修改", null);
        });
    }
}
