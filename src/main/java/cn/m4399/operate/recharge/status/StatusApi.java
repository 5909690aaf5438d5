/*
 * Client for two POST requests made after a payment. `fetchStatus()` sends the common parameters
 * plus user state, VIP level, order money and mark. It caches the parsed `RechargeStatus` in
 * `status` and then passes the result on. `fetchCoupon()` posts a coupon id and hands the raw
 * `JSONModel` result straight to the caller without caching. `hasVisibleStatus()` and
 * `getStatus()` read the cache, and `clearStatus()` drops it.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.PaySession;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

public class StatusApi {
    private static final String FOLLOW_UP_URL = "https://m.sdkapi.example/openapiv2/pay-followUp.html";
    private static final String COUPON_GET_URL = "https://m.sdkapi.example/openapiv2/gbcoupon-get.html";

    /**
     * Null until a fetchStatus call completes and again after clearStatus(); it holds whatever
     * result.data() returns, including on failure.
     */
    private RechargeStatus status;

    public RechargeStatus getStatus() {
        return status;
    }

    public void clearStatus() {
        status = null;
    }

    public void fetchStatus(final AlListener<RechargeStatus> listener) {
        HashMap params = SdkProvider.getInstance().commonParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("vip_level", PaySession.instance().user().vipLevel().level);
        // Concatenation with "" turns the numeric amount into a string parameter.
        params.put("money", "" + PaySession.instance().getOrder().money());
        params.put("mark", PaySession.instance().getOrder().order.mark());
        Request
                .post()
                .api(FOLLOW_UP_URL)
                .loggable(PaySession.logger)
                .body(params)
                .execute(RechargeStatus.class, new AlListener<RechargeStatus>() {
                    @Override
                    public void onFinished(AlResult<RechargeStatus> result) {
                        // The cache is set before the listener runs, so the listener can already
                        // read it through getStatus().
                        status = result.data();
                        listener.onFinished(result);
                    }
                });
    }

    public void fetchCoupon(final String cid, final AlListener<JSONModel> listener) {
        HashMap params = SdkProvider.getInstance().commonParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("cid", cid);
        Request
                .post()
                .api(COUPON_GET_URL)
                .loggable(PaySession.logger)
                .body(params)
                .execute(JSONModel.class, listener);
    }

    public boolean hasVisibleStatus() {
        // False when nothing has been fetched, or when the fetched status has nothing visible.
        return status != null && status.hasVisibleContent();
    }
}
