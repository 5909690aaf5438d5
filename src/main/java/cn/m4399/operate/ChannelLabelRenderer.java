/*
 * Shows a channel's label as a small styled text view in its row, or hides the container when
 * there is none.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

/**
 * Shows a channel's label (e.g. a discount) in the row's label container, or hides the container.
 */
class ChannelLabelRenderer {
    void render(FrameLayout container, PayChannel channel) {
        // Cleared first so a reused row never keeps the previous channel's label; a null or empty
        // label hides the container.
        container.removeAllViews();
        if (TextUtils.isEmpty(channel.label)) {
            container.setVisibility(View.GONE);
            return;
        }
        TextView label = new TextView(container.getContext());
        label.setText(channel.label);
        label.setTextSize(10);
        label.setTextColor(Res.getColor(Res.color("m4399_ope_pay_label_text")));
        label.setBackgroundResource(Res.drawable("m4399_ope_pay_label_bg"));
        container.addView(label);
        container.setVisibility(View.VISIBLE);
    }
}
