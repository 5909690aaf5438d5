/* Stand-in for the game's config server and game host (see StubServer). */
package stubs.server;

public final class LauncherRoutes {
    /** Settings the config answer carries; a test may change them before the app starts. */
    public static boolean autoRotate = true;
    public static int autoRotateMaxCount = 2;
    public static boolean useShowExitDialog = true;

    static void register() {
        StubServer.route("getConfig_v2.php", call -> call.param("apk_pkgname") == null ? null
                : "{\"gameUrl\":\"" + System.getProperty("remote.host") + "/game/index.html\",\"auto_rotate\":" + autoRotate
                + ",\"auto_rotate_max_count\":" + autoRotateMaxCount + ",\"useShowExitDialog\":" + useShowExitDialog + "}");
        StubServer.route("index.html", call -> call.path.startsWith("/game/") ? "<html><body>game</body></html>" : null);
    }
}
