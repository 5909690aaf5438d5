/*
 * Parses the pay-info response into three parts, all read from the same top-level body: a coupon
 * set with best and delayed coupons and tip strings, VIP level and retention-prompt data, and at
 * most one gift. A body passes only if JSONLint's checks find code equal to 200 and a non-empty
 * result. parse then fills each part through its own load method, and missing keys leave the empty
 * strings, zeros or nulls that org.json's opt methods return.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayInfo implements ResponseModel {
    VipInfo vip;
    GiftInfo gift;
    CouponSet coupons;

    @Override
    public boolean isSuccess(int statusCode, JSONObject body) {
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(body);
    }

    @Override
    public void parse(JSONObject body) {
        // The parts are read from the body itself, not from its result field, which only decides
        // success.
        coupons = new CouponSet();
        coupons.load(body);

        vip = new VipInfo();
        vip.load(body);

        gift = new GiftInfo();
        gift.load(body);
    }

    public static class GiftInfo {
        boolean hasGift;
        String name;
        String intro;
        String activityId;
        String activityName;
        String activityType;
        String activityTypeName;
        int giftId;

        /**
         * Only the first gift entry is used; an absent or empty gift array leaves hasGift false
         * and every field at its default.
         */
        public void load(JSONObject body) {
            JSONArray gifts = body.optJSONArray("gift");
            if (gifts == null || gifts.length() == 0) {
                return;
            }

            JSONObject gift = gifts.optJSONObject(0);
            hasGift = true;
            name = gift.optString("name");
            intro = gift.optString("intro");
            giftId = gift.optInt("id");

            // The activity fields stay null when the gift has no activity object.
            JSONObject activity = gift.optJSONObject("activity");
            if (activity != null) {
                activityId = activity.optString("id");
                activityName = activity.optString("name");
                activityType = activity.optString("type");
                activityTypeName = activity.optString("type_name");
            }
        }
    }

    public static class VipInfo {
        public String vipLevel;

        int nextLevel;
        public int level;

        boolean show;
        int needScore, score, rate;
        String levelText, text, upgradeText;
        String maxText;
        String noVipText;
        JSONObject levels;
        boolean highest;

        String interruptTitle, interruptText;
        String firstButton, secondButton;
        String linkName, linkUrl;

        JSONArray vipChannels;

        String contentNone, titleNone;
        String titleCoupon;

        JSONArray upgradeFields;
        boolean noInterrupt = true;

        cn.m4399.operate.recharge.status.RechargeStatus.VipInfo interruptContent;

        /**
         * Each section is optional: without vipInfo the level fields keep their defaults, and
         * vip_channels is read whether or not either object exists.
         */
        public void load(JSONObject body) {
            vipLevel = body.optString("vipLevel");

            JSONObject vip = body.optJSONObject("vipInfo");
            if (vip != null) {
                level = vip.optInt("level");
                // A level above 0 is passed to the level text formatter, and 0 or below passes an
                // empty string: level 3 formats with 3, level 0 with "".
                levelText = Res.getString(Res.string("m4399_ope_pay_vip_info_level"),
                        level > 0 ? level : "");
                text = vip.optString("text");
                nextLevel = vip.optInt("nextLevel");
                needScore = vip.optInt("needScore");
                score = vip.optInt("score");
                rate = vip.optInt("rate");
                // show and highest become true only when the value is exactly 1; any other number,
                // or no value, gives false.
                show = vip.optInt("show") == 1;

                noVipText = vip.optString("noVipText");
                maxText = vip.optString("maxText");
                upgradeText = vip.optString("upgradeText");
                upgradeFields = vip.optJSONArray("upgradeField");
                levels = vip.optJSONObject("levels");

                highest = vip.optInt("highest", 0) == 1;
            }

            JSONObject interrupt = body.optJSONObject("interrupt");
            if (interrupt != null) {
                // noInterrupt starts true and flips only when an interrupt object is present, even
                // an empty one.
                noInterrupt = false;
                interruptTitle = interrupt.optString("title");
                // content may be text or an object. An object is also parsed into
                // interruptContent, while interruptText holds whatever optString returns for it.
                interruptText = interrupt.optString("content");
                if (interrupt.optJSONObject("content") != null) {
                    interruptContent = new cn.m4399.operate.recharge.status.RechargeStatus.VipInfo();
                    interruptContent.parseVip(interrupt.optJSONObject("content"));
                }

                // Only the first two button entries are read, by name; a missing or non-object
                // entry leaves that button text null.
                JSONArray buttons = interrupt.optJSONArray("buttons");
                if (buttons != null) {
                    JSONObject first = buttons.optJSONObject(0);
                    if (first != null) {
                        firstButton = first.optString("name");
                    }
                    JSONObject second = buttons.optJSONObject(1);
                    if (second != null) {
                        secondButton = second.optString("name");
                    }
                }

                JSONObject link = interrupt.optJSONObject("link");
                if (link != null) {
                    linkName = link.optString("name");
                    linkUrl = link.optString("url");
                }

                contentNone = interrupt.optString("content_none");
                titleNone = interrupt.optString("title_none");
                titleCoupon = interrupt.optString("title_coupon");
            }

            vipChannels = body.optJSONArray("vip_channels");
        }
    }

    public static class CouponSet {
        public String quotaTips;
        public String moneyTips;
        public String overflowTips;

        public Coupon best;
        public Coupon delayed;

        /**
         * best and delayed are always new Coupon objects after load, even when their key is
         * missing, so callers can read their fields without checking the coupon for null.
         */
        public void load(JSONObject body) {
            best = new Coupon();
            best.load(body.optJSONObject("best"));

            delayed = new Coupon();
            delayed.load(body.optJSONObject("delayed"));

            moneyTips = body.optString("moneyTips");
            quotaTips = body.optString("quotaTips");
            overflowTips = body.optString("overflowTips");
        }

        public static class Coupon {
            public String id;
            public String quota;

            String name;
            String minRecharge;
            String expireTime, expire;
            String useTime;
            String limitGames;
            String status;
            String iconTitle;
            int useable;
            int type;
            int iconType;

            public void load(JSONObject body) {
                // A null body returns early and leaves every field null or zero, so an absent
                // coupon shows as empty fields rather than a null object.
                if (body == null) {
                    return;
                }

                id = body.optString("id");
                name = body.optString("name");
                quota = body.optString("quota");
                minRecharge = body.optString("min_recharge");
                expireTime = body.optString("expire_time");
                expire = body.optString("expire");
                useTime = body.optString("use_time");
                limitGames = body.optString("limit_games");
                status = body.optString("status");
                iconTitle = body.optString("icon_title");
                useable = body.optInt("useable");
                type = body.optInt("type");
                iconType = body.optInt("icon_type");
            }
        }
    }
}
