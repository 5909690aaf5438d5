package cn.m4399.operate.coupon;

/**
 * Walks the popups of one popup answer, one after another; a reset (user change) ends the walk.
 */
class CouponTracker {
    private int position;
    private boolean stopped;

    void start() {
        position = 0;
        stopped = false;
    }

    void reset() {
        // Only start() lets the walk go on; position is left where it was.
        stopped = true;
    }

    CouponResponse.CouponData next(CouponResponse response) {
        // The order of this array is the order the popups show in; null slots are skipped.
        CouponResponse.CouponData[] popups = {response.bannerInfo, response.firstPopup,
                response.secondPopup, response.connectInfo, response.couponSetting};
        while (!stopped && position < popups.length) {
            // position moves past the returned popup, so each popup shows at most once per
            // start().
            CouponResponse.CouponData popup = popups[position++];
            if (popup != null) {
                return popup;
            }
        }
        return null;
    }
}
