package cn.m4399.operate;

/**
 * What a general web page holds on to while it is open; let go when the page finishes.
 */
public class WebHelper {
    /**
     * Frees nothing, since this class keeps no state, so repeated calls are harmless no-ops.
     */
    public void release() {
    }
}
