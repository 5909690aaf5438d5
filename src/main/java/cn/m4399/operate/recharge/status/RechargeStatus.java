/*
 * Models the follow-up response after a recharge: VIP info, an activity entry, a coupon box and up
 * to two titled coupon groups. `isSuccess()` gates the response on its code and result fields,
 * then `parse()` fills each nested model, and each model tolerates a missing node. `hasCoupons()`
 * and `hasVisibleContent()` let callers decide whether anything is worth showing. All fields start
 * non-null, so callers can read them before or without a parse.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeStatus implements ResponseModel {
    public VipInfo vip = new VipInfo();
    public CouponBox couponBox = new CouponBox();
    public ActivityInfo activity = new ActivityInfo();
    public ArrayList<Coupon> primaryCoupons = new ArrayList<>();
    public ArrayList<Coupon> secondaryCoupons = new ArrayList<>();
    public String primaryTitle = "", secondaryTitle = "";

    /**
     * A coupon box counts only through its button name; a box with a title or quota but no button
     * does not make this true.
     */
    public boolean hasCoupons() {
        return !TextUtils.isEmpty(couponBox.buttonName)
                || primaryCoupons.size() > 0
                || secondaryCoupons.size() > 0;
    }

    /**
     * 是否有有效内容
     */
    boolean hasVisibleContent() {
        // Extends hasCoupons() with the activity and VIP nodes; absent is set only when a node is
        // missing, so an empty {} node still counts as visible.
        return !TextUtils.isEmpty(couponBox.buttonName)
                || primaryCoupons.size() > 0
                || secondaryCoupons.size() > 0
                || !activity.absent
                || !vip.absent;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject orgJson) {
        // The response must carry code 200 and a non-empty result field; otherwise parse is not
        // relied on.
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(orgJson);
    }

    @Override
    public void parse(JSONObject orgJson) {
        vip.parseVip(orgJson.optJSONObject("vip"));
        activity.parseActivity(orgJson.optJSONObject("activity"));
        couponBox.parseCouponBox(orgJson.optJSONObject("coupon_box"));

        // The coupon lists are appended to and never cleared, so parsing twice into one object
        // would duplicate entries.
        JSONArray coupons = orgJson.optJSONArray("coupons");
        if (coupons == null) {
            return;
        }
        // Only the first two groups are used: index 0 fills the primary list and title, index 1
        // the secondary ones, and any later groups are ignored.
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject group = coupons.optJSONObject(i);
            if (group == null) {
                // A non-object entry ends the whole parse, so for [null, groupB] both lists stay
                // empty and both titles stay "".
                return;
            }
            if (i == 0) {
                primaryTitle = group.optString("title");
                JSONArray coupon = group.optJSONArray("coupons");
                if (coupon != null) {
                    for (int j = 0; j < coupon.length(); j++) {
                        Coupon item = new Coupon();
                        // A non-object coupon entry still adds a Coupon; parseCoupon returns early
                        // and leaves every field null or 0, including button.
                        item.parseCoupon(coupon.optJSONObject(j));
                        primaryCoupons.add(item);
                    }
                }
            } else if (i == 1) {
                secondaryTitle = group.optString("title");
                JSONArray coupon = group.optJSONArray("coupons");
                if (coupon != null) {
                    for (int j = 0; j < coupon.length(); j++) {
                        Coupon item = new Coupon();
                        item.parseCoupon(coupon.optJSONObject(j));
                        secondaryCoupons.add(item);
                    }
                }
            }
        }

    }

    public static class VipInfo {
        public String title;
        public String content;
        public String text;
        public int score;
        public int nextScore;
        public int type;

        // 响应中缺少该节点时为 true
        boolean absent;

        /**
         * org.json optString gives "" and optInt gives 0 for missing keys, so a present but empty
         * node yields empty strings and zeros while absent stays false.
         */
        public void parseVip(JSONObject orgJson) {
            if (orgJson == null) {
                absent = true;
                return;
            }

            title = orgJson.optString("title");
            content = orgJson.optString("content");
            text = orgJson.optString("text");
            score = orgJson.optInt("score");
            nextScore = orgJson.optInt("nextScore");
            type = orgJson.optInt("type");
        }
    }

    static class CouponBox {
        /**
         * Only title has a default; buttonName stays null until a button object is parsed, which
         * keeps hasCoupons() false.
         */
        String title = "";
        String quota;
        String minRecharge;
        String buttonName;

        private void parseCouponBox(JSONObject orgJson) {
            if (orgJson == null) {
                return;
            }

            title = orgJson.optString("title");
            quota = orgJson.optString("quota");
            minRecharge = orgJson.optString("min_recharge");
            JSONObject button = orgJson.optJSONObject("button");
            if (button != null) {
                // Set only when the box has a button object; this is the field hasCoupons() and
                // hasVisibleContent() test.
                buttonName = button.optString("name");
            }
        }
    }

    public static class ActivityInfo {
        public String title;
        public String url;
        /**
         * Kept as the raw enter object, or null when that key is missing or not an object.
         */
        JSONObject enterObject;

        // 响应中缺少该节点时为 true
        boolean absent;

        public void parseActivity(JSONObject orgJson) {
            if (orgJson == null) {
                absent = true;
                return;
            }

            title = orgJson.optString("title");
            url = orgJson.optString("url");
            enterObject = orgJson.optJSONObject("enter");
        }
    }

    static class Coupon {
        String id;
        String name;
        String quota;
        String minRecharge;
        String expireTime;
        String useTime;
        String limitGames;
        String status;
        String iconTitle;
        int type;
        int iconType;
        CouponButton button;

        private void parseCoupon(JSONObject orgJson) {
            if (orgJson == null) {
                return;
            }

            id = orgJson.optString("id");
            name = orgJson.optString("name");
            quota = orgJson.optString("quota");
            minRecharge = orgJson.optString("min_recharge");
            expireTime = orgJson.optString("expire_time");
            useTime = orgJson.optString("use_time");
            limitGames = orgJson.optString("limit_games");
            status = orgJson.optString("status");
            iconTitle = orgJson.optString("icon_title");
            type = orgJson.optInt("type");
            iconType = orgJson.optInt("icon_type");
            // Each parsed coupon gets a button object; without a button node its name and func
            // stay null and primary stays false.
            button = new CouponButton();
            button.parseButton(orgJson.optJSONObject("button"));
        }
    }

    static class CouponButton {
        String name;
        String func;
        boolean primary;

        private void parseButton(JSONObject orgJson) {
            if (orgJson == null) {
                return;
            }

            name = orgJson.optString("name");
            func = orgJson.optString("func");
            // A style of 0, or no style key, means primary; any other value means not primary.
            primary = orgJson.optInt("style", 0) == 0;
        }

        void resetToDefault() {
            // Label comes from a string resource; func is set to "exit" and the style to
            // non-primary.
            name = Res.getString(Res.string("m4399_ope_coupon_use"));
            func = "exit";
            primary = false;
        }
    }
}
