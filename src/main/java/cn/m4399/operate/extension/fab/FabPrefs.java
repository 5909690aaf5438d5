package cn.m4399.operate.extension.fab;

import android.content.Context;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.persist.SdkPreference;

/**
 * The ball's remembered switches.
 */
final class FabPrefs {
    private static final String KEY_CLOSED = "fab_closed";

    /**
     * The ball was dropped on the close area: it stays away until the user centre turns it on.
     */
    static void close(Context context) {
        setClosed(true);
        // The ball hides at once instead of waiting for the next refresh.
        SdkProvider.getInstance().fab().refresh();
    }

    static void setClosed(boolean closed) {
        SdkPreference.set(KEY_CLOSED, closed);
    }

    static boolean isClosed() {
        // Defaults to false, so the ball shows until it is first closed.
        return SdkPreference.get(KEY_CLOSED, false);
    }

    static boolean isTouchEnabled() {
        return SdkPreference.get("fab_touch_enabled", true);
    }

    static boolean isInfoShown() {
        return SdkPreference.get("fab_info_shown", false);
    }
}
