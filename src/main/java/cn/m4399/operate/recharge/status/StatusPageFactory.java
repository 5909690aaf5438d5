package cn.m4399.operate.recharge.status;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.PaySession;
import cn.m4399.operate.BasePayChannel;
import cn.m4399.operate.ChannelRequest;
import cn.m4399.operate.StatusHost;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

public class StatusPageFactory {
    public static StatusPage create(boolean needRefresh) {
        return needRefresh ? new RefreshablePage() : new StatusPage();
    }

    /**
     * A page whose result may still turn into paid: refreshing asks the pay server again and has
     * the host show the page for the new result.
     */
    public static class RefreshablePage extends StatusPage {
        public void refresh(FragmentActivity activity, final StatusHost host) {
            ChannelRequest order = PaySession.instance().getOrder();
            // Does nothing without an order; otherwise the order's own channel checks again.
            if (order == null) {
                return;
            }
            final BasePayChannel channel = BasePayChannel.forChannel(order.getChannelId());
            channel.checkPayResult(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    // Wrap runs before showStatusPage so the redrawn page follows this check; the
                    // host redraws whether it succeeded or not.
                    channel.wrap(result);
                    host.showStatusPage();
                }
            });
        }
    }
}
