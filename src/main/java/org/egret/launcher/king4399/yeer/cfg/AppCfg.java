package org.egret.launcher.king4399.yeer.cfg;

import org.egret.launcher.king4399.BuildConfig;

/**
 * Not final: any code can swap the key at run time.
 */
public class AppCfg {
    /** The game key the SDK is started with when the script gives none. */
    public static String ptsdk_game_key = BuildConfig.PTSDK_GAME_KEY;
}
