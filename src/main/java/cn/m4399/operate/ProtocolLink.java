/*
 * Builds the ordered protocol list for one-key login: a carrier entry when the network is known,
 * then the user agreement, then the privacy policy. Each entry pairs a title with a URL, both read
 * from string resources.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.Res;

import java.util.ArrayList;
import java.util.List;

/**
 * The protocols a one-key login agrees to: the carrier's, then the SDK's user agreement and
 * privacy policy.
 */
public class ProtocolLink {
    final List<ProtocolItem> items = new ArrayList<>();

    ProtocolLink(MNC mnc) {
        if (mnc != MNC.Other) {
            // Resource names come from the enum name in lower case, so each carrier constant needs
            // matching title and protocol strings, while Other adds no carrier entry.
            String name = mnc.name().toLowerCase();
            items.add(new ProtocolItem(Res.getString(Res.string("m4399_login_privacy_title_" + name)),
                    Res.getString(Res.string("m4399_login_privacy_protocol_" + name))));
        }
        items.add(new ProtocolItem(Res.getString(Res.string("m4399_login_privacy_title_user")),
                Res.getString(Res.string("m4399_login_privacy_protocol_user"))));
        items.add(new ProtocolItem(Res.getString(Res.string("m4399_login_privacy_title_policy")),
                Res.getString(Res.string("m4399_login_privacy_protocol_policy"))));
    }

    public static class ProtocolItem {
        private final String title;
        private final String url;

        ProtocolItem(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String title() {
            return title;
        }

        public String url() {
            return url;
        }
    }
}
