/*
 * Keeps one shared logger per module name, plus the global switches those loggers read: whether
 * all modules log verbosely, which modules are switched on, the tag prefix and the log directory.
 * prepare sets the tag and an early switch from the build type. init then overrides that switch
 * and the directory, and rebuilds the enabled set from an optional JSON file that maps module
 * names to booleans. Each switched-on module also enables its declared dependencies.
 */
package cn.m4399.operate.support.log;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * Named log modules. A module logs verbosely when dev logs are on, or when the json file given
 * to {@link Options#misc(String)} switches it (or a module that depends on it) on.
 */
public final class JUL {
    private static final Map<String, JULLogger> loggers = new HashMap<>();
    static final Set<String> enabled = new HashSet<>();
    static boolean allEnabled;
    static String logDir;
    static String tag = "JUL";

    /**
     * Created during class initialisation through getLogger, which needs the loggers map declared
     * above; moving this field above loggers would hit a null map.
     */
    public static final JULLogger sLog = getLogger("Default");

    public static synchronized JULLogger getLogger(String module) {
        JULLogger logger = loggers.get(module);
        if (logger == null) {
            loggers.put(module, logger = new JULLogger(module));
        }
        return logger;
    }

    /**
     * Sets the log tag and turns all modules on for a non-release build.
     */
    public static void prepare(String programName, String buildType) {
        tag = programName;
        // Any build type other than release, compared ignoring case, turns all modules on; a null
        // build type does too, since the comparison is called on the literal.
        allEnabled = !"release".equalsIgnoreCase(buildType);
    }

    public static void init(Options options) {
        allEnabled = options.devLogEnabled || !"release".equalsIgnoreCase(options.buildType);
        logDir = options.logDir;
        enabled.clear();
        try {
            File misc = new File(options.misc);
            if (misc.isFile()) {
                // The \A delimiter makes next() return the whole file as one token; an empty file
                // has no token and reads as an empty object.
                Scanner scanner = new Scanner(misc, "UTF-8").useDelimiter("\\A");
                JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
                scanner.close();
                for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String module = it.next();
                    // optBoolean is true only for a true value or the string "true". With
                    // {"Network": true} and depends mapping Network to [Http], both modules are
                    // enabled; the dependencies' own dependencies are not followed.
                    if (json.optBoolean(module)) {
                        enabled.add(module);
                        String[] deps = options.depends.get(module);
                        if (deps != null) java.util.Collections.addAll(enabled, deps);
                    }
                }
            }
        } catch (Exception e) {
            // A missing file, or the empty default path, is skipped silently, while an unreadable
            // file or malformed JSON is logged; modules added before the failure stay enabled.
            sLog.e("Read log config failed: {0}", e);
        }
    }

    public static class Options {
        String misc = "";
        final Map<String, String[]> depends = new HashMap<>();
        String logDir;
        String buildType = "release";
        boolean devLogEnabled;

        public Options misc(String jsonPath) {
            misc = jsonPath;
            return this;
        }

        public Options withDepends(String module, String[] deps) {
            depends.put(module, deps);
            return this;
        }

        public Options logDir(String dir) {
            logDir = dir;
            return this;
        }

        public Options buildType(String type) {
            buildType = type;
            return this;
        }

        public Options devLogEnabled(boolean on) {
            devLogEnabled = on;
            return this;
        }
    }
}
