package cn.m4399.operate;

/**
 * A callback for state changes.
 */
public interface StateListener {
    /**
     * key names what changed; running is its new state.
     */
    void onStateChanged(String key, boolean running);
}
