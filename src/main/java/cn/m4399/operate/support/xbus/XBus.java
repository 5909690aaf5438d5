package cn.m4399.operate.support.xbus;

import cn.m4399.operate.support.AlContext;

/**
 * Process-wide event bus; nothing in the SDK subscribes, so a posted event is only logged.
 */
public final class XBus {
    private static final XBus INSTANCE = new XBus();

    public static XBus singleton() {
        return INSTANCE;
    }

    public void post(Object event) {
        // Logging is the only effect; the event goes nowhere else.
        AlContext.supportLog.v("XBus post: {0}", event);
    }
}
