package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * The order on its way through the cashier: the chosen channel, the order id sent to the server
 * and extra order fields (coupon, card).
 */
public class ChannelRequest {
    public final Order order;
    /**
     * Screens and channels add fields here. They travel with the order request and win over its
     * common fields.
     */
    final Map<String, String> extras = new HashMap<>();
    private String channelId;
    private String orderId;

    ChannelRequest(Order order) {
        this.order = order;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int money() {
        return order.money();
    }

    /**
     * A null or empty channel id means no channel has been chosen.
     */
    boolean hasChannel() {
        return !ChannelUtils.isEmpty(channelId);
    }
}
