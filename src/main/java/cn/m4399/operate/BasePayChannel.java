/*
 * forChannel maps a channel id to its subclass, and request runs the shared flow: precheck, post
 * the order with common, order, extra and subclass params, then launch with the answer. PaySession
 * holds the state the flow shares: the pending flag while the order request is out, the current
 * order that wrap and checkPayResult read, and the last ChannelResult. Subclasses hook in through
 * extraParams, precheck, validate and launch.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Pays the current order through one channel: checks the channel can be used, creates the order on
 * the pay server, then the channel launches the payment with the server's answer. Every result
 * reaches the listener as a ChannelResult, which also becomes the session's result.
 */
public abstract class BasePayChannel {
    private static final String ORDER_URL = "https://pay.example/openapiv2/pay-order.html";
    private static final String STATUS_URL = "https://pay.example/openapiv2/pay-status.html";
    /** The channel paid through the QQ wallet app. */
    private static final String QQ_CHANNEL = "136";
    /**
     * The last stage a subclass set; it only appears in log lines.
     */
    private int status;

    /**
     * Id "0" is the Youbi exchange, the QQ id the QQ wallet, card ids a card payment; any other
     * id, null included, goes to the web pay.
     */
    public static BasePayChannel forChannel(String channelId) {
        if ("0".equals(channelId)) {
            return new YoubiExchangePay();
        }
        if (QQ_CHANNEL.equals(channelId)) {
            return new QqPayChannel();
        }
        return ChannelUtils.isCardChannel(channelId) ? new CardPay() : new WebPayAction();
    }

    public void request(final AbsActivity activity, ChannelRequest request, final AlListener<ChannelResult> listener) {
        AlResult<Void> usable = precheck(request.getChannelId());
        if (!usable.success()) {
            // A failed precheck ends the flow before any network call, carrying the precheck's
            // code and message.
            listener.onFinished(wrap(usable));
            return;
        }
        Map<String, String> params = SdkProvider.getInstance().commonParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("order_id", request.getOrderId());
        params.put("pay_channel", request.getChannelId());
        params.put("money", String.valueOf(request.money()));
        params.put("mark", request.order.mark());
        params.put("subject", request.order.commodity());
        // Added after the fixed fields, so request extras and then the subclass's params replace
        // any field of the same name set above.
        params.putAll(request.extras);
        params.putAll(extraParams());
        // Pending stays true from here until the order answer arrives, whatever that answer is.
        PaySession.instance().setPending(true);
        Request.post().api(ORDER_URL).loggable(PaySession.logger).body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        PaySession.instance().setPending(false);
                        // Either 200 or CreatedModel.CODE_CREATED counts as created; a failed
                        // request or any other code is passed on as it came.
                        boolean created = result.success() && (result.code() == 200 || result.code() == CreatedModel.CODE_CREATED);
                        if (created && validate(result.data().json())) {
                            launch(activity, result.data().json(), listener);
                        } else {
                            // A created order that validate rejects becomes code 3 with the create
                            // error text.
                            listener.onFinished(wrap(created ? new AlResult<Void>(3, false,
                                    Res.string("m4399_ope_pay_channel_create_error")) : result));
                        }
                    }
                });
    }

    /**
     * Defaults for subclasses: no extra params, every channel usable, every answer valid.
     */
    protected Map<String, String> extraParams() {
        return new HashMap<>();
    }

    protected AlResult<Void> precheck(String channelId) {
        return AlResult.OK;
    }

    protected boolean validate(JSONObject response) {
        return true;
    }

    /**
     * Starts the payment with the order server's answer.
     */
    protected abstract void launch(FragmentActivity activity, JSONObject response, AlListener<ChannelResult> listener);

    /**
     * May return null; wrap allows for that, while checkPayResult needs an order in the session.
     */
    protected ChannelRequest channelRequest() {
        return PaySession.instance().getOrder();
    }

    /**
     * Also stores the result in PaySession, so each wrapped result becomes the session's last
     * result; the subject is the order's commodity, or empty without an order.
     */
    public AlResult<ChannelResult> wrap(AlResult<?> result) {
        ChannelRequest request = channelRequest();
        ChannelResult data = new ChannelResult(result.code(),
                request == null ? "" : request.order.commodity(), result.message());
        PaySession.instance().setResult(data);
        return new AlResult<>(result, data);
    }

    /**
     * Each stage change is logged at verbose level under the subclass's name.
     */
    protected void setStatus(int status) {
        this.status = status;
        PaySession.logger.v("pay {0} stage {1}", getClass().getSimpleName(), status);
    }

    /**
     * Logs the last stage set, so a launch failure shows how far the payment got.
     */
    protected void reportLaunchError(Exception e, Intent intent, String key) {
        PaySession.logger.e("{0}: {1} at stage {2}, {3}", key, intent, status, e);
    }

    /**
     * Asks the pay server whether the current order is paid.
     */
    public void checkPayResult(AlListener<Void> listener) {
        // The order id travels in the status URL's query string.
        new PayStatusTask(STATUS_URL + "?order_id=" + channelRequest().getOrderId(),
                new PayStatusParser(), listener).start();
    }

    /**
     * Card payments are settled by the server later: the order is processing.
     */
    private static class CardPay extends BasePayChannel {
        @Override
        protected void launch(FragmentActivity activity, JSONObject response, AlListener<ChannelResult> listener) {
            // Code 2 with success true: the order is accepted but counts as unpaid, since a
            // ChannelResult is paid only with code 0.
            listener.onFinished(wrap(new AlResult<Void>(2, true,
                    Res.string("m4399_ope_pay_status_processing_details"))));
        }
    }
}
