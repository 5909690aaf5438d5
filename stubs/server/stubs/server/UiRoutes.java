/*
 * Stand-in for the SDK server's user-centre endpoints (see StubServer): the user-centre pages, the
 * newest message module and the password change. Answers come from the request: only a session the
 * sign-in stand-in (AccountRoutes) gave out gets an answer for its user.
 */
package stubs.server;

import com.alibaba.fastjson.JSONObject;

public final class UiRoutes {
    private static String answer(int code, String message, Object result) {
        JSONObject json = new JSONObject().fluentPut("code", code).fluentPut("message", message);
        return (result == null ? json : json.fluentPut("result", result)).toJSONString();
    }

    /** The account (AccountRoutes.accounts) whose session the request carries, or null. */
    private static String[] user(StubServer.Call call) {
        String name = call.param("state") == null ? null : AccountRoutes.sessions.get(call.param("state"));
        String[] a = name == null ? null : AccountRoutes.accounts.get(name);
        return a != null && a[0].equals(call.param("uid")) ? a : null;
    }

    private static String page(String title, StubServer.Call call) {
        return "<html><head><title>" + title + "</title></head><body>" + call.params + "</body></html>";
    }

    static void register() {
        StubServer.route("uc-index.html", call -> page("user centre", call));
        StubServer.route("user-cancelAccount.html", call -> call.param("order_id") == null ? null : page("cancel account", call));
        StubServer.route("user-bindIdCard.html", call -> page("id card", call));
        StubServer.route("message-module.html", call -> user(call) != null
                ? answer(200, "", new JSONObject().fluentPut("id", "msg-" + call.param("uid")))
                : answer(401, "未登录", null));
        StubServer.route("user-changePassword.html", call -> {
            String[] a = user(call);
            String oldPassword = call.param("old_password"), newPassword = call.param("new_password");
            if (a == null) {
                return answer(401, "未登录", null);
            }
            if (oldPassword == null || !oldPassword.equals(a[1])) {
                return answer(403, "原密码错误", null);
            }
            if (newPassword == null || newPassword.length() < 6 || newPassword.equals(oldPassword)) {
                return answer(400, "新密码不可用", null);
            }
            a[1] = newPassword;
            return answer(200, "密码已修改", null);
        });
    }
}
