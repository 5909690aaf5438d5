/*
 * Parses the pay index answer once in the constructor into fixed fields and a channel list. Absent
 * keys fall back to optString's empty value, -1 for balance and Integer.MAX_VALUE for the top
 * channel count.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the pay index answers for the game and the order: pay channels, pages, Youbi balance, and an
 * unpaid order of the same mark to reuse.
 */
public class GameSession {
    public final String unionId;
    public final String resultUrl;
    public final String couponUrl;
    final String age;
    final String reusedOrderId;
    final int balance;
    private final int topChannelCount;
    private final List<ChannelInfo> channels = new ArrayList<>();

    GameSession(JSONObject json) {
        unionId = json.optString("union_id");
        resultUrl = json.optString("result_url");
        couponUrl = json.optString("coupon_url");
        age = json.optString("age");
        reusedOrderId = json.optString("order_id");
        // -1 when the answer has no balance.
        balance = json.optInt("balance", -1);
        // Integer.MAX_VALUE when absent, so no channel count ever exceeds it.
        topChannelCount = json.optInt("top", Integer.MAX_VALUE);
        JSONArray array = json.optJSONArray("channels");
        // A missing array leaves the list empty, and entries that are not objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                channels.add(new ChannelInfo(item));
            }
        }
    }

    int getTopChannelCount() {
        return topChannelCount;
    }

    List<ChannelInfo> getChannels() {
        // Returns the internal list itself, so callers see and share the same instance.
        return channels;
    }

    public ChannelInfo getChannel(String id) {
        // Returns the first channel with this id, or null when none matches.
        for (ChannelInfo info : channels) {
            if (TextUtils.equals(id, info.id)) {
                return info;
            }
        }
        return null;
    }
}
