/*
 * Fluent holder of init settings, a Context and an enabled flag; each setter returns this, so
 * calls chain, as in new InitOptions().setContext(ctx).setEnabled(true).
 */
package cn.m4399.operate;

import android.content.Context;

public final class InitOptions {

    private boolean enabled;

    private Context context;

    // 设置 Context 对象
    public InitOptions setContext(Context context) {
        this.context = context;
        return this;
    }

    // 获取 Context 对象
    public Context getContext() {
        return context;
    }

    public InitOptions setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
