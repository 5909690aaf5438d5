package cn.m4399.operate.support;

import java.lang.reflect.Constructor;

public final class Reflect {

    /**
     * A new instance from the no-arg constructor, private ones included; null on failure.
     */
    public static <T> T newInstance(Class<T> cls) {
        if (cls == null) return null;
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            // Needed so that private and package-private constructors can be called.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            AlLog.e(e, "new instance of %s failed", cls);
            return null;
        }
    }
}
