/*
 * Fetches pay info for an amount and caches the whole PayInfo, plus its coupon and VIP parts, for
 * later getters. The cache changes only on a successful response; after a failure the previous
 * values stay and the caller gets a new BAD result instead.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;

public class PayInfoManager {
    private static final String PAY_INFO_URL = "https://m.gameapi.example/openapiv2/pay-info.html";

    PayInfo payInfo;
    PayInfo.CouponSet couponInfo;
    PayInfo.VipInfo vipInfo;

    public PayInfoManager() {

    }

    /**
     * True only after a successful fetch whose delayed coupon has a non-empty quota; delayed is
     * never null once CouponSet.load has run.
     */
    public boolean hasCouponInfo() {
        return couponInfo != null && !TextUtils.isEmpty(couponInfo.delayed.quota);
    }

    public PayInfo getPayInfo() {
        return payInfo;
    }

    public PayInfo.CouponSet getCouponInfo() {
        return couponInfo;
    }

    public PayInfo.VipInfo getVipInfo() {
        return vipInfo;
    }

    /**
     * The VIP info of the last pay info, or an empty one (level 0, no retain texts) before any.
     */
    public PayInfo.VipInfo vipLevel() {
        // The fallback is a new object on each call and is not cached.
        return vipInfo != null ? vipInfo : new PayInfo.VipInfo();
    }

    public void fetchPayInfo(final int cash, final AlListener<PayInfo> listener) {
        // The request body is the SDK's common parameters plus the user's state and the amount as
        // a decimal string, so 600 becomes "600".
        HashMap<String, String> params = SdkProvider.getInstance().commonParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("money", String.valueOf(cash));

        Request.post()
                .api(PAY_INFO_URL)
                .loggable(PaySession.logger)
                .body(params)
                .execute(PayInfo.class, new AlListener<PayInfo>() {
                    @Override
                    public void onFinished(AlResult<PayInfo> result) {
                        if (result.success()) {
                            payInfo = result.data();
                            couponInfo = result.data().coupons;
                            vipInfo = result.data().vip;
                            listener.onFinished(result);
                        } else {
                            listener.onFinished(new AlResult<PayInfo>(AlResult.BAD));
                        }
                    }
                });
    }
}
