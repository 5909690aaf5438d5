/*
 * Holds process-wide coupon popup state behind one static instance: the last response, its
 * tracker, the enable and shown flags, the row limit, the popup count and the game's result
 * listener. requestPopup posts the common SDK parameters plus the user state and the stored
 * connects text. On success it starts a new tracker, stores the response, calls
 * CouponPopups.onResponse and then reports hidden popups. On failure it stores an empty response
 * and hands the error to ErrorHandler. popupCount is raised by CouponResponse.parse while the
 * reply is parsed, before the success callback reads it.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.ErrorHandler;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.HashMap;

import org.json.JSONObject;

public class CouponManager {
    private static final CouponManager INSTANCE = new CouponManager();
    private static final String POPUP_URL = "https://coupon.example/openapiv2/gbcoupon-popup.html";

    private CouponTracker tracker;
    private CouponResponse response;

    /**
     * Popups start enabled; setEnabled can turn them off, and onNoticeClosed turns them back on.
     */
    private boolean enabled = true;
    private boolean shown;

    private int limit;
    private int popupCount;

    private OpeResultListener resultListener;

    public static CouponManager getInstance() {
        return INSTANCE;
    }

    private void reportHiddenPopups() {
        // popupCount accumulates across parses and is cleared only after a report is sent; if
        // building the JSON throws, the count is kept for the next call.
        if (popupCount <= 0) return;

        try {
            JSONObject extra = new JSONObject();
            extra.put("pop_num", popupCount);

            CouponResponse.HiddenCoupons hidden = getResponse().hiddenCoupons;
            // A response without a hidden block reports zero counts and "[]" lists.
            extra.put("hidden_popup_num", hidden == null ? 0 : hidden.popupNum);
            extra.put("hidden_coupon_num", hidden == null ? 0 : hidden.couponNum);
            extra.put("hidden_coupon_ids", hidden == null ? "[]" : hidden.couponIds);
            extra.put("hidden_coupon_names", hidden == null ? "[]" : hidden.couponNames);
            StatsReporter.report(180, extra.toString());

            popupCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isShown() {
        return shown;
    }

    public OpeResultListener getResultListener() {
        return resultListener;
    }

    CouponResponse getResponse() {
        return response;
    }

    boolean canShow() {
        return enabled && SdkProvider.getInstance().isValid();
    }

    void requestPopup() {
        HashMap params = SdkProvider.getInstance().commonParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        // The connects text is what CouponResponse.isSuccess saved under this user's key, or an
        // empty string when nothing was saved.
        params.put("connects", SdkPreference.get(CouponResponse.connectsKey(), ""));
        Request.post().api(POPUP_URL)
                .body(params)
                .execute(CouponResponse.class, new AlListener<CouponResponse>() {
                    @Override
                    public void onFinished(AlResult<CouponResponse> result) {
                        if (result.success()) {
                            tracker = new CouponTracker();
                            tracker.start();

                            // The response is stored before CouponPopups.onResponse runs and
                            // before reportHiddenPopups, which reads it through getResponse.
                            response = result.data();
                            CouponPopups.onResponse();
                            reportHiddenPopups();
                        } else {
                            // A failed request leaves an empty response, with every slot null, in
                            // place of the previous one.
                            response = new CouponResponse();
                            ErrorHandler.handle(SdkProvider.getInstance().getAppContext());
                        }
                    }
                });
    }

    int getLimit() {
        return limit;
    }

    CouponTracker getTracker() {
        return tracker;
    }

    /**
     * Coupon popups are allowed again once the login notice has closed.
     */
    public void onNoticeClosed() {
        enabled = true;
    }

    void resetTracker() {
        tracker.reset();
    }

    public String getConnectsKey() {
        return CouponResponse.connectsKey();
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setResultListener(OpeResultListener listener) {
        resultListener = listener;
    }

    public void incrementPopupCount() {
        popupCount++;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    void setLimit(int limit) {
        this.limit = limit;
    }
}
