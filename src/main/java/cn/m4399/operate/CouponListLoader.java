/*
 * Fetches the coupon list for a payment amount from a remote endpoint and keeps the last
 * successful result for lookups. requestCoupons posts the common SDK parameters plus the user
 * state and the amount. The reply is parsed into CouponList, which replaces the stored list only
 * on success. findCoupon and hasCoupons read the stored list, which starts empty, so they work
 * before any request finishes.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.PayInfo.CouponSet.Coupon;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponListLoader {
    private static final String COUPON_LIST_URL = "https://m.4399api.com/openapiv2/pay-couponList.html";
    /**
     * Starts empty so lookups never see null. Each successful request replaces the whole list;
     * results are never merged.
     */
    public CouponList couponList = new CouponList();

    public CouponListLoader() {
    }

    public void requestCoupons(int money, final AlListener<Void> listener) {
        Map body = SdkProvider.getInstance().commonParams();
        body.put("state", SdkProvider.getInstance().getUser().state);
        body.put("money", String.valueOf(money));
        // The reply is parsed into CouponList. The caller's listener is called on failure too, and
        // in that case the stored list is left unchanged.
        Request.post().api(COUPON_LIST_URL).loggable(PaySession.logger).body(body).execute(CouponList.class, new AlListener<CouponList>() {
            public void onFinished(AlResult<CouponList> result) {
                if(result.success()) {
                    CouponListLoader.this.couponList = result.data();
                }

                // The result is rewrapped as AlResult<Void>, so the caller learns only success or
                // failure and reads the coupons through getCouponList or findCoupon.
                listener.onFinished(new AlResult<>(result));
            }
        });
    }

    public CouponList getCouponList() {
        return this.couponList;
    }

    /**
     * Scans only the usable list, in parse order, and returns the first id match or null.
     * TextUtils.equals also treats two null ids as equal.
     */
    public Coupon findCoupon(String couponId) {
        for (Coupon coupon : this.couponList.usable) {
            if (TextUtils.equals(couponId, coupon.id)) {
                return coupon;
            }
        }

        return null;
    }

    public boolean hasCoupons() {
        return this.couponList.usable.size() > 0;
    }

    public static class CouponList implements ResponseModel {
        public Coupon best;
        public List<Coupon> usable = new ArrayList<>();
        public List<Coupon> unusable = new ArrayList<>();

        public CouponList() {
        }

        /**
         * Success depends only on the JSON code field being 200; the HTTP status code is not
         * looked at.
         */
        public boolean isSuccess(int statusCode, JSONObject json) {
            return json.optInt("code") == 200;
        }

        public void parse(JSONObject json) {
            if(null != json) {
                JSONObject item;
                JSONArray array;
                int i;
                Coupon coupon;
                // The best coupon goes first in usable and is also kept in best. Nothing removes
                // duplicates, so a best coupon that is also listed in useAbleList appears twice in
                // usable.
                JSONObject bestJson = json.optJSONObject("best");
                if(bestJson != null) {
                    Coupon bestCoupon = new Coupon();
                    bestCoupon.load(bestJson);
                    this.best = bestCoupon;
                    this.usable.add(bestCoupon);
                }

                // Usable order is best, then this list, then the VIP list. A missing or empty
                // array is skipped.
                array = json.optJSONArray("useAbleList");
                if(null != array && array.length() > 0) {
                    for(i = 0; i < array.length(); ++i) {
                        // optJSONObject gives null for an entry that is not an object, and that
                        // null is passed to load as is.
                        item = array.optJSONObject(i);
                        coupon = new Coupon();
                        coupon.load(item);
                        this.usable.add(coupon);
                    }
                }

                array = json.optJSONArray("vipUseAbleList");
                if(null != array && array.length() > 0) {
                    for(i = 0; i < array.length(); ++i) {
                        item = array.optJSONObject(i);
                        coupon = new Coupon();
                        coupon.load(item);
                        this.usable.add(coupon);
                    }
                }

                array = json.optJSONArray("unUseAbleList");
                if(null != array && array.length() > 0) {
                    for(i = 0; i < array.length(); ++i) {
                        item = array.optJSONObject(i);
                        coupon = new Coupon();
                        coupon.load(item);
                        this.unusable.add(coupon);
                    }
                }
            }

        }
    }
}
