/*
 * Models the coupon popup API reply. isSuccess first saves any connects object as text under a
 * per-user key, then accepts only code 200 with a non-empty result. parse then sorts the numbered
 * entries into banner, popup, connect and setting slots by their type, and reads the hidden-coupon
 * summary. Each CouponData reads its first button, its use button and its tips, and flattens the
 * coupon ids of its items. Every slot filled raises CouponManager's popup count.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class CouponResponse implements ResponseModel {
    /**
     * Values of an entry's type field; entries of other types are ignored and not counted.
     */
    static final int TYPE_BANNER = 2;
    static final int TYPE_POPUP = 3;
    static final int TYPE_CONNECT = 4;
    static final int TYPE_SETTING = 5;

    CouponData bannerInfo;
    CouponData firstPopup;
    /**
     * secondPopup holds the latest popup entry after the first.
     */
    CouponData secondPopup;

    CouponData connectInfo;
    HiddenCoupons hiddenCoupons;
    CouponData couponSetting;

    static String connectsKey() {
        // The uid in the key keeps each user's connects text apart.
        return "key_coupon_connects_" + SdkProvider.getInstance().getUser().uid;
    }

    @Override
    public boolean isSuccess(int state, JSONObject result) {
        JSONObject connects = result.optJSONObject("connects");
        // The text is saved before the code check, so connects in a rejected reply are stored too.
        if (connects != null) {
            SdkPreference.set(connectsKey(), connects + "");
        }
        return new JSONLint().same(200, "code").notEmpty("result").on(result);
    }

    @Override
    public void parse(JSONObject result) {
        // Keys "0" to length-1 are tried, so the numbering must run from 0 with no gaps: keys "0"
        // and "2" give a length of 2, and "2" is never read. Entries that are not objects are
        // skipped.
        for (int i = 0; i < result.length(); i++) {
            JSONObject content = result.optJSONObject(String.valueOf(i));
            if (content == null) continue;

            int type = content.optInt("type");
            switch (type) {
                case TYPE_BANNER:
                    bannerInfo = new CouponData();
                    bannerInfo.readFrom(content);
                    CouponManager.getInstance().incrementPopupCount();
                    break;
                case TYPE_POPUP:
                    // Third and later popup entries replace secondPopup, but each one still raises
                    // the popup count.
                    if (firstPopup == null) {
                        firstPopup = new CouponData();
                        firstPopup.readFrom(content);
                        CouponManager.getInstance().incrementPopupCount();
                    } else {
                        secondPopup = new CouponData();

                        secondPopup.readFrom(content);
                        CouponManager.getInstance().incrementPopupCount();
                    }
                    break;
                case TYPE_CONNECT:
                    connectInfo = new CouponData();

                    connectInfo.readFrom(content);
                    CouponManager.getInstance().incrementPopupCount();
                    break;
                case TYPE_SETTING:
                    couponSetting = new CouponData();
                    couponSetting.readFrom(content);
                    CouponManager.getInstance().incrementPopupCount();
                    break;
                default:
                    break;
            }
        }

        JSONObject hidden = result.optJSONObject("hidden");
        if (hidden != null) {
            hiddenCoupons = new HiddenCoupons();
            hiddenCoupons.readFrom(hidden);
        }
    }

    static class CouponData {
        int getType;
        String title;
        String buttonName;
        String buttonFunc = "";
        String buttonUrl;
        boolean hasCloseBtn;
        int btnType;
        String useButtonName;

        String tipsName;
        String tipsFunc = "";
        String tipsUrl;
        String tipsMoney;
        JSONObject config;
        ArrayList<CouponItem> coupons = new ArrayList<>();
        List<String> couponIds = new ArrayList<>();

        static class CouponItem {
            int type;
            int quota;
            String name;
            String expireTime;
            JSONArray couponIds;
            int iconType;
            String iconTitle;
            String iconNum;
            String button;
            int status;
            String checkFalseMsg;

            public void readFrom(JSONObject item) {
                // coupon_ids stays null when absent; missing numbers read as 0 and missing strings
                // as empty.
                this.couponIds = item.optJSONArray("coupon_ids");
                this.type = item.optInt("type");
                this.quota = item.optInt("quota");
                this.name = item.optString("name");
                this.expireTime = item.optString("expire_time");
                this.iconType = item.optInt("icon_type");
                this.iconTitle = item.optString("icon_title");
                this.iconNum = item.optString("icon_num");
                this.button = item.optString("button");
                this.status = item.optInt("status");
                this.checkFalseMsg = item.optString("check_false_msg");
            }
        }

        void readFrom(JSONObject data) {
            this.config = data.optJSONObject("config");
            // Only the parity of get_type is kept: 3 gives 1 and 4 gives 0, while a negative odd
            // value gives -1 in Java.
            this.getType = data.optInt("get_type") % 2;
            // Without config, the text fields stay null, while buttonFunc and tipsFunc keep their
            // empty defaults.
            if (config != null) {
                this.title = config.optString("title");
                JSONArray buttons = config.optJSONArray("buttons");
                JSONObject button = buttons != null ? buttons.optJSONObject(0) : null;
                if (button != null) {
                    // Only the first button is used.
                    this.buttonName = button.optString("name");
                    this.buttonFunc = button.optString("func");
                    this.buttonUrl = button.optString("url");
                }
                // True only when btn_x is a JSON object.
                this.hasCloseBtn = null != config.optJSONObject("btn_x");

                this.btnType = config.optInt("btn_type");
                JSONArray useButtons = config.optJSONArray("buttons_use");
                JSONObject useButton = useButtons != null ? useButtons.optJSONObject(0) : null;
                if (useButton != null) {
                    this.useButtonName = useButton.optString("name");
                }
                JSONObject tips = config.optJSONObject("tips");
                if (tips != null) {
                    tipsName = tips.optString("name");
                    tipsFunc = tips.optString("func");
                    tipsUrl = tips.optString("url");
                }
                // optString yields an empty string when the key is absent, which makes
                // CouponDialog hide its bottom icon.
                tipsMoney = config.optString("tips_coupon_money");
            }

            JSONArray coupons = data.optJSONArray("coupons");
            if (coupons != null) {
                for (int i = 0; i < coupons.length(); i++) {
                    CouponItem couponItem = new CouponItem();
                    couponItem.readFrom(coupons.optJSONObject(i));
                    this.coupons.add(couponItem);
                    // An item without coupon_ids is added but adds no ids; later items are still
                    // read.
                    if (this.coupons.get(i).couponIds == null) {
                        continue;
                    }
                    // get(i) is the item just added, since the list starts empty and gains one
                    // item per pass. Ids are flattened in order, e.g. items with ["a","b"] and
                    // ["c"] give couponIds a, b, c.
                    for (int j = 0; j < this.coupons.get(i).couponIds.length(); j++) {
                        this.couponIds.add(this.coupons.get(i).couponIds.optString(j));
                    }
                }
            }
        }
    }

    static class HiddenCoupons {
        int popupNum;
        int couponNum;
        JSONArray couponIds;
        JSONArray couponNames;

        void readFrom(JSONObject json) {
            this.popupNum = json.optInt("popup_num");
            this.couponNum = json.optInt("coupon_num");
            // Absent arrays stay null; CouponManager substitutes "[]" only when the whole hidden
            // block is missing.
            this.couponIds = json.optJSONArray("coupon_ids");
            this.couponNames = json.optJSONArray("coupon_names");
        }
    }
}
