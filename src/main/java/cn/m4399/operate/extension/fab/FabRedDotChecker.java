package cn.m4399.operate.extension.fab;

import android.text.TextUtils;

import cn.m4399.operate.support.persist.SdkPreference;

/**
 * Tells whether the message module the server names was read already; no module means nothing to
 * read.
 */
public class FabRedDotChecker {
    public boolean isRead(String moduleId) {
        // The key is per module id, so a new module id counts as unread until it is marked.
        return TextUtils.isEmpty(moduleId) || SdkPreference.get("fab_red_dot_read_" + moduleId, false);
    }
}
