package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;

/**
 * One activation check of the current user: started, ended early, and reporting to a listener.
 */
public interface ActivationController {
    void startCheck();

    void cancel();

    /**
     * The listener carries Void, so only its code and message tell the outcome.
     */
    void setListener(AlListener<Void> listener);
}
