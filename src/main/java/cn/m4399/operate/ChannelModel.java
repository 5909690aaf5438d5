/*
 * Describes one payment channel for the recharge screen. Its protected fields hold the layout
 * resource id, the layout helper, the confirm text id and the confirm action. setChannelId binds
 * the id and looks up the matching ChannelInfo from the recharge session. The pay implementation
 * is created from the channel id on first request and reused afterwards.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.app.AbsActivity;

public abstract class ChannelModel {
    protected String channelId;
    protected int layoutId;
    protected ChannelLayout layoutInflater;
    protected int confirmTextId;
    protected ConfirmAction confirmAction;
    private BasePayChannel payImpl;
    protected ChannelInfo channelInfo;

    public void setChannelId(String id) {
        this.channelId = id;
        // channelInfo is looked up once here, so it reflects the session as it was when the id was
        // set.
        channelInfo = RechargeCenter.getInstance().getSession().getChannel(channelId);
    }

    public int getConfirmTextId() {
        return confirmTextId;
    }



    /**
     * 获取充值界面的控件布局
     */
    public ChannelLayout getLayoutInflater() {
        return layoutInflater;
    }

    /**
     * 获取支付渠道Xml
     */
    public int getLayoutId() {
        return layoutId;
    }



    public BasePayChannel getPayImpl() {
        // Created on the first call from whatever channelId holds then; a later setChannelId does
        // not replace an instance already cached.
        if (null == payImpl) {
            payImpl = BasePayChannel.forChannel(channelId);
        }
        return payImpl;
    }



    @Override
    public String toString() {
        // layoutInflater and confirmAction must be non-null here, since their class names are
        // read; payImpl prints as null until getPayImpl has run.
        StringBuilder sb = new StringBuilder();
        sb.append("ChannelModel{");
        sb.append("id='").append(channelId).append('\'');
        sb.append(", layoutId=").append(layoutId);
        sb.append(", inflator=").append(layoutInflater.getClass().getName());
        sb.append(", confirmText=").append(confirmTextId);
        sb.append(", confirmAction=").append(confirmAction.getClass().getName());
        sb.append(", payImpl=").append(payImpl);
        sb.append('}');
        return sb.toString();
    }

    /**
     * 获取支付时的充值回调
     */
    public ConfirmAction getConfirmAction() {
        return confirmAction;
    }

    public interface ConfirmAction {
        /**
         * Implementations get the hosting activity and the channel request, and report the outcome
         * through the listener.
         */
        public void onConfirm(AbsActivity activity, ChannelRequest request,
                AlListener<ChannelResult> listener);
    }
}
