package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.graphics.Color;

/**
 * What a ball is built from, and who hears its taps. The bubble types are FabConfig's own.
 */
class ConfigManager extends FabConfig {

    static class FabParams {
        Activity activity;
        int iconType;
        /**
         * White unless the caller sets another shadow color.
         */
        int shadowColor = Color.WHITE;
    }

    interface FabListener {
        void onFabClick();
    }
}
