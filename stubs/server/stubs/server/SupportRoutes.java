/* Stand-in for an SDK API answering the support layer's own requests (see StubServer). */
package stubs.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SupportRoutes {
    /** Names the echo route has received, in order. */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    static void register() {
        // Echoes "name" in the "result" object; a request without a name is refused with code 400.
        StubServer.route("support-echo.html", call -> {
            String name = call.param("name");
            received.add(String.valueOf(name));
            boolean ok = name != null && !name.isEmpty();
            return "{\"code\":" + (ok ? 200 : 400) + ",\"message\":\"" + (ok ? "ok" : "name missing")
                    + "\"" + (ok ? ",\"result\":{\"name\":\"" + name + "\"}" : "") + "}";
        });
    }
}
