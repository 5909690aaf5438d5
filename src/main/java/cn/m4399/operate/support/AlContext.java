/*
 * Holds process-wide SDK state in static fields that are filled in order. Constructing Options
 * stores the application context, initLog sets the log build type, and init stores the options and
 * starts the network layer, plus crash capture when asked. withUser and withProperty attach the
 * current user and device properties. Other support classes read all of this through the static
 * getters, which return null until the matching setter has run.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.support.crash.CrashInterceptor;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.network.UserAgent;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;

import java.io.File;

/**
 * Process-wide state of the SDK: application context, options, current user and properties.
 */
public final class AlContext {
    public static final JULLogger supportLog = JUL.getLogger("Support");

    private static Context appContext;
    private static Options options;
    private static UserContainer user;
    private static Properties properties;
    /**
     * Build type set by initLog; isDebugBuildType falls back to it only until init stores options.
     */
    private static String buildType = "release";

    public static void initLog(String programName, String buildType) {
        AlContext.buildType = buildType;
        JUL.prepare(programName, buildType);
    }

    /**
     * Builds the network context (Volley queue, retry policy, domain recovery) and, when asked
     * for, the crash interceptor.
     */
    public static void init(Options options) {
        AlContext.options = options;
        // appContext was already stored by the Options constructor, so Options must be built
        // before init. recovery is null when recoveryDomainGroup was never called.
        NetworkContext.init(appContext, options.recovery);
        if (options.uploadCrash) {
            CrashInterceptor.init();
        }
    }

    public static Context appContext() {
        return appContext;
    }

    public static Options options() {
        return options;
    }

    public static View inflate(int layoutRes) {
        // Inflates with no parent, so the layout_ attributes of the root view are ignored.
        return LayoutInflater.from(appContext).inflate(layoutRes, null);
    }

    public static boolean isDebugBuildType() {
        // Once options exist, their sdkBuildType (default "release") decides and initLog's value
        // is ignored. The check is case-insensitive, so "Debug" also counts.
        return "debug".equalsIgnoreCase(options != null ? options.sdkBuildType : buildType);
    }

    public static void withUser(UserContainer container) {
        user = container;
    }

    public static UserContainer user() {
        return user;
    }

    public static void withProperty(Properties props) {
        properties = props;
    }

    public static Properties properties() {
        return properties;
    }

    public interface UserContainer {
        String id();

        String name();

        String state();
    }

    /**
     * Facts about this installation that the SDK provider supplies.
     */
    public interface Properties {
        String deviceId();
    }

    /**
     * Chained setters fill the fields, and each returns this so calls can be strung together
     * before the object is passed to init.
     */
    public static class Options {
        public String appId;
        public String sdkProgramName;
        public String sdkDisplayName;
        public String sdkVersion;
        public String sdkBuildType = "release";
        public String authority;
        public int theme;
        public int startInAnim;
        public int startOutAnim;
        public int finishInAnim;
        public int finishOutAnim;
        public int dialogAnim;
        public boolean compatNotchScreen;
        public boolean uploadCrash;
        /**
         * Starts empty so the first userAgent part is taken as is.
         */
        private String userAgent = "";
        private DomainRecovery recovery;

        public Options(Context appContext) {
            // Side effect: the constructor sets the static AlContext.appContext, preferring the
            // application context over a short-lived one. A context whose getApplicationContext
            // returns null is kept as given.
            AlContext.appContext = appContext.getApplicationContext() != null
                    ? appContext.getApplicationContext() : appContext;
        }

        public Options appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Options sdkProgramName(String name) {
            sdkProgramName = name;
            return this;
        }

        public Options sdkDisplayName(String name) {
            sdkDisplayName = name;
            return this;
        }

        public Options sdkVersion(String version) {
            sdkVersion = version;
            return this;
        }

        public Options sdkBuildType(String type) {
            sdkBuildType = type;
            return this;
        }

        public Options authority(String authority) {
            this.authority = authority;
            return this;
        }

        /**
         * Each call appends its part to the user agent.
         */
        public Options userAgent(UserAgent ua) {
            if (ua != null && ua.toString().length() > 0) {
                // Parts are joined by one space: adding "A/1" then "B/2" gives "A/1 B/2". A null
                // or empty part is skipped so no stray space appears.
                userAgent = userAgent.isEmpty() ? ua.toString() : userAgent + " " + ua;
            }
            return this;
        }

        public Options theme(int theme) {
            this.theme = theme;
            return this;
        }

        public Options startInAnim(int anim) {
            startInAnim = anim;
            return this;
        }

        public Options startOutAnim(int anim) {
            startOutAnim = anim;
            return this;
        }

        public Options finishInAnim(int anim) {
            finishInAnim = anim;
            return this;
        }

        public Options finishOutAnim(int anim) {
            finishOutAnim = anim;
            return this;
        }

        public Options dialogAnim(int style) {
            dialogAnim = style;
            return this;
        }

        public Options compatNotchScreen(boolean compat) {
            compatNotchScreen = compat;
            return this;
        }

        public Options uploadCrash(boolean upload) {
            uploadCrash = upload;
            return this;
        }

        public Options recoveryDomainGroup(String[][] pairs, String[] checkUrls,
                                           DomainRecovery.Listener listener) {
            recovery = new DomainRecovery(pairs, checkUrls, listener);
            return this;
        }

        public String userAgent() {
            return userAgent;
        }

        /**
         * The SDK's own folder in the app's external files dir.
         */
        public String mainDir() {
            // appContext here is AlContext's static field set by the constructor. A null from
            // getExternalFilesDir is concatenated as the text "null".
            return appContext.getExternalFilesDir(null) + File.separator + sdkProgramName;
        }
    }
}
