package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * Fills a cashier screen; a channel choice goes to the StateListener, the order state (new or
 * reused) to the ResultCallback.
 */
public interface ChannelLayout {
    /**
     * Implementations keep views found in rootView; later actions on the screen use them.
     */
    void inflate(AbsActivity activity, View rootView, boolean needCardAuth, boolean fallbackMode,
                 StateListener stateListener, ResultCallback resultCallback);
}
