/*
 * Splits the session's channels into a capped list shown on top and an overflow list. Consecutive
 * entries that share a groupId are folded into one PayChannel.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

class ChannelList{
    /**
     * Limit the maximum number of payment channels.
     */
    private final List<PayChannel> channelsOnTop = new ArrayList<>();
    final List<PayChannel> overflowChannels = new ArrayList<>();

    ChannelList(String age) {
        GameSession session = PaySession.instance().session();
        int topSize = session.getTopChannelCount();
        List<ChannelInfo> availableChannels = session.getChannels();

        PayChannel channel = null;
        for (int i = 0; i < availableChannels.size(); i++) {
            ChannelInfo info = availableChannels.get(i);
            // Merging only compares with the most recently created channel, so members of a group
            // must be adjacent: for groups A, A, B, A the last A becomes a separate channel.
            if (channel != null && info.groupId == channel.groupId) {
                channel.merge(info);
            } else {
                channel = new PayChannel(info, age);
                // Only enabled channels fill the top slots, in list order. With topSize 2 and
                // groups A (enabled), B (disabled), C (enabled), D (enabled), A and C go on top
                // while B and D overflow.
                if (channelsOnTop.size() < topSize && channel.isEnabled()) {
                    channelsOnTop.add(channel);
                } else {
                    overflowChannels.add(channel);
                }
            }
        }
    }

    List<PayChannel> getChannels(boolean needOverflow) {
        if (needOverflow) {
            channelsOnTop.addAll(overflowChannels);
        }

        return channelsOnTop;
    }
}
