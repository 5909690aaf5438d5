package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;

/**
 * One server request, handing its result to the listener.
 */
public interface RequestAction<T> {
    /**
     * The listener must be called, or the launcher's progress dialog never closes.
     */
    void perform(AlListener<T> listener);
}
