/*
 * Stand-in for the China Telecom one-key login SDK: what the app puts on the auth page (logo,
 * privacy text, its own click handlers).
 */
package cn.com.chinatelecom.account.sdk;

import android.text.SpannableStringBuilder;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class AuthViewConfig {
    int logoViewId;
    int logoRes;
    int privacyTextViewId;
    SpannableStringBuilder privacyText;
    List<Integer> clickIds = new ArrayList<>();
    OnViewClickListener clickListener;

    public static class Builder {
        private final AuthViewConfig config = new AuthViewConfig();

        public Builder setLogoView(int viewId, int res, int width, int height, boolean hidden, int offsetY) {
            config.logoViewId = viewId;
            config.logoRes = res;
            return this;
        }

        public Builder setPrivacyTextView(int viewId, SpannableStringBuilder text) {
            config.privacyTextViewId = viewId;
            config.privacyText = text;
            return this;
        }

        public Builder setPrivacyWebviewActivity(int navLayoutId, int titleId) {
            return this;
        }

        public Builder setViewClickListener(List<Integer> ids, OnViewClickListener listener) {
            config.clickIds = ids;
            config.clickListener = listener;
            return this;
        }

        public AuthViewConfig build() {
            return config;
        }
    }
}
