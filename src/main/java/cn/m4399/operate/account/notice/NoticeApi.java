/*
 * Network calls and the response model for the notices shown by ExpireNotice. fetchNotices posts
 * the SDK's common parameters plus the current user's state. The request layer then turns the
 * reply into a NoticeList, first through isSuccess and then through parse. Parsing fills a config
 * holding the frequency rules and one NoticeItem per list entry. Each item records its id in the
 * enclosing list's ids, so the ids can later be sent back through reportClosed, which posts them
 * on a background thread without reading the reply.
 */
package cn.m4399.operate.account.notice;

import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NoticeApi {
    private static final String NOTICE_LIST_URL = "https://api.notice-host.example/openapiv2/complaint-noticeList.html";
    private static final String CLOSE_NOTICE_LIST_URL = "https://api.notice-host.example/openapiv2/complaint-closeNoticeList.html";

    /**
     * Takes the string form of an ArrayList such as "[12, 34]". Stripping the brackets sends nid
     * as "12, 34", keeping the separator that ArrayList.toString inserts.
     */
    static void reportClosed(final String ids) {
        // A fresh thread is started for each call, and execute() is given no listener, so the
        // outcome is never observed.
        new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> paramsMap = SdkProvider.getInstance().commonParams();
                paramsMap.put("state", SdkProvider.getInstance().getUser().state);
                paramsMap.put("nid", ids
                        .replace("[", "")
                        .replace("]", ""));

                Request.post()
                        .api(CLOSE_NOTICE_LIST_URL)
                        .body(paramsMap)
                        .execute();
            }
        }).start();
    }


    static void fetchNotices(AlListener<NoticeList> listener) {
        Map<String, String> paramsMap = SdkProvider.getInstance().commonParams();
        // The same parameters as reportClosed, so both requests identify the user in the same way.
        paramsMap.put("state", SdkProvider.getInstance().getUser().state);

        Request.post()
                .api(NOTICE_LIST_URL)
                .body(paramsMap)
                .execute(NoticeList.class, listener);
    }


    /**
     * Response model filled by the request layer. ids grows as items are parsed and is never
     * cleared, so one instance is meant to be parsed only once.
     */
    static class NoticeList implements ResponseModel {

        NoticeConfig config;
        List<NoticeItem> notices;
        ArrayList<String> ids = new ArrayList<>();

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            // Side effect before the success check: any "connects" object in the reply is stored
            // as a string under CouponManager's key, even when the reply itself counts as failed.
            final JSONObject connects = json.optJSONObject("connects");
            if (connects != null) {
                SdkPreference.set(CouponManager.getInstance().getConnectsKey(),
                        String.valueOf(connects));
            }
            // Success needs code 200 and a non-null "result"; a missing code reads as 0 and fails.
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            // config is always created, but its frequency stays null when the "config" object is
            // absent, because NoticeConfig.parse ignores null.
            this.config = new NoticeConfig();
            JSONObject configJson = json.optJSONObject("config");
            this.config.parse(configJson);

            JSONArray noticeList = json.optJSONArray("list");
            this.notices = new ArrayList<>();
            if (noticeList != null) {
                for (int i = 0; i < noticeList.length(); i++) {
                    NoticeItem notice = new NoticeItem();
                    try {
                        // If get throws a JSONException, the blank item is still added, keeping
                        // notices the same length as the JSON array, but its id never reaches ids.
                        notice.parse((JSONObject) noticeList.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    this.notices.add(notice);
                }
            }
        }

        @Override
        public String toString() {
            // Builds a JSON-like debug string in which ids appears quoted in its bracketed
            // ArrayList form.
            return "{" +
                    "\"config\" : " + config.toString() +
                    ", \"list\" : " +  notices.toString() +
                    ", \"ids\" : \"" + ids.toString() +
                    "\"} ";
        }

        class NoticeConfig {

            boolean darkMode;
            Frequency frequency;

            public void parse(JSONObject json) {
                if (json != null) {
                    this.darkMode = json.optBoolean("dark_mode");
                    this.frequency = new Frequency();
                    JSONObject frequencyJson = json.optJSONObject("frequency");
                    this.frequency.parse(frequencyJson);
                }
            }

            @Override
            public String toString() {
                return "{" +
                        "\"darkMode\" : " + darkMode +
                        ", \"frequency\" : " + frequency +
                        "} ";
            }

            class Frequency {
                /**
                 * Read from "switch" and 0 when absent; ExpireNotice treats 2 as server-side
                 * suppression.
                 */
                int switched;
                String text;
                /**
                 * Epoch seconds after which the local opt-out lapses; 0 when absent, which makes
                 * the opt-out lapse at once.
                 */
                long expire;

                public void parse(JSONObject json) {
                    if (json != null) {
                        this.switched = json.optInt("switch");
                        this.text = json.optString("text", "");
                        this.expire = json.optLong("expire");
                    }
                }

                @Override
                public String toString() {
                    return "{" +
                            "\"switched\" : " + switched +
                            ", \"text\" : \"" + text +
                            "\", \"expire\" : " + expire +
                            "} ";
                }
            }
        }

        class NoticeItem {
            String id;
            String title;
            String subTitle;
            String content;
            JSONObject enter;
            Banner banner;

            public void parse(JSONObject json) {
                this.id = json.optString("id");
                // NoticeItem is an inner class, so this appends to the enclosing NoticeList's ids
                // in list order, before the other fields are read.
                ids.add(this.id);

                this.title = json.optString("title");
                this.subTitle = json.optString("sub_title");
                this.content = json.optString("content");
                this.enter = json.optJSONObject("enter");

                this.banner = new Banner();

                try {
                    // Only the first banner is used. An empty array or a non-object entry throws,
                    // the catch logs it, and banner is left with a null url.
                    JSONArray bannerArray = json.optJSONArray("banner");
                    if (bannerArray != null) {
                        JSONObject bannerJson = (JSONObject) bannerArray.get(0);
                        this.banner.parse(bannerJson);
                    }
                } catch (Throwable t) {
                    AlLog.e(t, " exception: %s", t.getMessage());
                }
            }

            @Override
            public String toString() {
                return "{" +
                        "\"id\" : \"" + id +
                        "\", \"title\" : \"" + title +
                        "\", \"sub_title\" : \"" + subTitle +
                        "\", \"content\" : \"" + content +
                        "\", \"banner\" : " + banner.toString() +
                        "} ";
            }

            class Banner {
                String url;

                public void parse(JSONObject json) {
                    // url falls back to an empty string when the key is absent.
                    this.url = json.optString("url", "");
                }

                @Override
                public String toString() {
                    return "{" +
                            "\"url\" : \"" + url +
                            "\"} ";
                }
            }
        }
    }
}
