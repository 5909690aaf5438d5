/*
 * Shared setup for pay fragments. prepare reads the session order and a level argument, then
 * builds the channel model for that order's channel and level. A false result means there is no
 * order, no arguments, or no model for that channel and level.
 */
package cn.m4399.operate.recharge.channel;

import cn.m4399.operate.PaySession;
import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.ChannelRequest;
import cn.m4399.operate.component.AbsFullScreenFragment;

public abstract class AbsPayFragment extends AbsFullScreenFragment {
    public static final String KEY_FRAGMENT_LEVEL = "AbsPayFragment." + "KEY_FRAGMENT_LEVEL";

    ChannelRequest payOrder;
    ChannelModel channelModel;
    int fragmentLevel;

    @Override
    protected boolean prepare() {
        payOrder = PaySession.instance().getOrder();
        if (payOrder == null || getArguments() == null) {
            return false;
        }
        // A missing key falls back to LEVEL_FIRST, so only fragments opened with LEVEL_SECOND use
        // the card table.
        fragmentLevel = getArguments().getInt(KEY_FRAGMENT_LEVEL, ChmodFactory.LEVEL_FIRST);
        channelModel = new ChmodFactory().createModel(payOrder.getChannelId(), fragmentLevel);
        return channelModel != null;

    }
}
