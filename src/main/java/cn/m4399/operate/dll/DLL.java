package cn.m4399.operate.dll;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

/**
 * Entry to the dynamically loaded implementation of the SDK. This build loads none: the built-in
 * code is preferred and every call is only logged.
 */
public class DLL {
    private static final JULLogger logger = JUL.getLogger("DLL");

    /**
     * Always true here, so callers stay on the built-in code.
     */
    public static boolean prefBuiltinImpl() {
        return true;
    }

    public static void initOperate(Activity activity) {
        // Only logs; nothing is loaded.
        logger.v("built-in implementation in use for {0}", activity.getClass().getName());
    }

    public static DLLTrack onInvokeStart(String name) {
        return new DLLTrack(name);
    }

    public static void onInvokeEnd(DLLTrack track, AlResult<?> result) {
        // Wall-clock milliseconds since the track was made, e.g. a start at 1000 and an end at
        // 1250 logs 250.
        logger.v("{0} took {1} ms: {2}", track.name, System.currentTimeMillis() - track.start, result);
    }

    public static void onInvokeEnd(DLLTrack track, String name, Throwable e) {
        // Logs the name passed in, not the track's own name.
        logger.e("{0} failed after {1} ms: {2}", name, System.currentTimeMillis() - track.start, e);
    }
}
