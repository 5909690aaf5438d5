package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the cashier: the channels of one group, usable when one of them is open to the
 * user's age.
 */
class PayChannel {
    final int groupId;
    final String iconUrl;
    final String name;
    final String label;
    private final int age;
    private final List<ChannelInfo> members = new ArrayList<>();

    PayChannel(ChannelInfo info, String age) {
        // Display fields come from the first channel; merged channels only add members.
        groupId = info.groupId;
        iconUrl = info.iconUrl;
        name = info.name;
        label = info.label;
        int value;
        try {
            // A non-numeric age, null included, counts as 0, so only channels with minAge 0 or
            // less qualify; "16" gives 16.
            value = Integer.parseInt(age);
        } catch (NumberFormatException e) {
            value = 0;
        }
        this.age = value;
        members.add(info);
    }

    void merge(ChannelInfo info) {
        members.add(info);
    }

    /**
     * First member, in merge order, that is enabled and open to the age.
     */
    private ChannelInfo usable() {
        for (ChannelInfo info : members) {
            if (info.enabled && age >= info.minAge) {
                return info;
            }
        }
        return null;
    }

    boolean isEnabled() {
        return usable() != null;
    }

    /**
     * The first usable channel of the group, else the first one.
     */
    String getId() {
        ChannelInfo info = usable();
        // members always holds the constructor's channel, so get(0) has an element.
        return (info != null ? info : members.get(0)).id;
    }
}
