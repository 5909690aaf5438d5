/*
 * Runs one recharge from the game's request to the cashier screen. recharge stores the game's
 * listener, rejects a user who is not logged in, builds an Order, starts a pay-info fetch and asks
 * for the pay index. On a good answer it opens a PaySession, picks the first channel of the list
 * and launches the cashier activity. onFinished delivers the outcome to the stored listener and
 * then forgets it, so a later call without a new recharge does nothing.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.List;
import java.util.Map;

/**
 * Starts a recharge: asks the pay index for the order's channels, opens the cashier on the first
 * usable one and tells the game how the recharge ended.
 * <p>
 * The map {@link OperateFacade#recharge} hands over carries "money" (yuan), "mark" and "commodity".
 */
public class RechargeCenter {
    private static final RechargeCenter INSTANCE = new RechargeCenter();
    private OperateCenter.OnRechargeFinishedListener listener;

    public static RechargeCenter getInstance() {
        return INSTANCE;
    }

    public GameSession getSession() {
        return PaySession.instance().session();
    }

    public void recharge(final Activity activity, Map<String, String> params,
                         OperateCenter.OnRechargeFinishedListener l) {
        // Replaces any earlier listener, so only the latest recharge call is answered.
        listener = l;
        if (!SdkProvider.getInstance().isValid()) {
            onFinished(false, 3, Res.getString(Res.string("m4399_ope_pay_error_not_login")));
            return;
        }
        int money;
        try {
            // A missing or non-integer amount becomes 0 instead of failing; for example "6.5" or
            // null gives 0.
            money = Integer.parseInt(params.get("money"));
        } catch (NumberFormatException e) {
            money = 0;
        }
        final Order order = new Order(money, params.get("mark"), params.get("commodity"),
                OperateCenter.getInstance().getConfig().isSupportExcess());
        // The pay-info fetch for this amount runs alongside the index request, and its result is
        // not used here.
        PaySession.instance().user().fetchPayInfo(money, new AlListener<PayInfo>() {
            @Override
            public void onFinished(AlResult<PayInfo> result) {
            }
        });
        new PayIndexRequest().requestPayIndex(order, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // A transport failure or a server code other than 200 ends the recharge with that
                // code and message.
                if (!result.success() || result.code() != 200) {
                    RechargeCenter.this.onFinished(false, result.code(), result.message());
                    return;
                }
                PaySession manager = PaySession.instance();
                GameSession session = new GameSession(result.data().json());
                ChannelRequest request = new ChannelRequest(order);
                // begin clears the previous result, paid flag and coupons before the channels are
                // read.
                manager.begin(session, request);
                List<PayChannel> channels = new ChannelList(session.age).getChannels(false);
                // With no channel, or an activity that is no longer valid, the recharge ends
                // through clearSession with code 3 and the cashier does not open.
                if (channels.isEmpty() || !AlChecker.isActivityValid(activity)) {
                    manager.setResult(new ChannelResult(3, order.commodity(),
                            Res.getString(Res.string("m4399_error_broken_state"))));
                    manager.clearSession();
                    return;
                }
                request.setChannelId(channels.get(0).getId());
                // A reused order id from the server takes priority; otherwise a new id is built
                // from the channel id, the current time and a counter.
                request.setOrderId(ChannelUtils.isEmpty(session.reusedOrderId)
                        ? manager.newOrderId(request.getChannelId()) : session.reusedOrderId);
                AbsActivity.Launcher(activity, RechargeActivity.class)
                        .fragment(ChannelFragment.class)
                        .start();
            }
        });
    }

    /**
     * Tells the game once how the recharge ended; msg is never null.
     */
    void onFinished(boolean success, int code, String msg) {
        OperateCenter.OnRechargeFinishedListener l = listener;
        // The field is cleared before the call, so each stored listener hears at most one outcome.
        listener = null;
        if (l != null) {
            l.onRechargeFinished(success, code, msg == null ? "" : msg);
        }
    }
}
