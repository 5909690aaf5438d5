package cn.m4399.operate;

import android.text.TextUtils;

public class ChannelUtils {
    /**
     * Null and empty both count as no channel.
     */
    public static boolean isEmpty(String channelId) {
        return TextUtils.isEmpty(channelId);
    }

    /**
     * Card channels pay on a second screen with the card's number and password.
     */
    public static boolean isCardChannel(String channelId) {
        return "222".equals(channelId) || "160".equals(channelId);
    }
}
