package cn.m4399.operate.dll;

/**
 * The implementation apk the SDK may load; none is ever loaded in this build, so there is no
 * implementation object and its version is 0.
 */
public class DLLImplApk {
    private static final DLLImplApk instance = new DLLImplApk();

    public static DLLImplApk singleton() {
        return instance;
    }

    /**
     * Always null, whatever the type.
     */
    public <T> T getImplObject(Class<T> type) {
        return null;
    }

    public int getVersionSymbol() {
        return 0;
    }
}
