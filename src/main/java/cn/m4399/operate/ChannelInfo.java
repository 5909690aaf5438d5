package cn.m4399.operate;

import org.json.JSONObject;

/**
 * One pay channel as the pay index lists it; neighbours of one group show as one row.
 */
public class ChannelInfo {
    final String id;
    final String name;
    final String iconUrl;
    final String label;
    final int groupId;
    final int minAge;
    final boolean enabled;

    ChannelInfo(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        iconUrl = json.optString("icon");
        label = json.optString("label");
        // A missing group or min_age reads as 0.
        groupId = json.optInt("group");
        minAge = json.optInt("min_age");
        // A missing status counts as enabled. Any value but 1 disables the channel.
        enabled = json.optInt("status", 1) == 1;
    }
}
