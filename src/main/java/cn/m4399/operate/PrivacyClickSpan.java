/*
 * Builds the clickable privacy text: a localized prefix followed by the title of each protocol in
 * the config's ProtocolLink. Each title is covered by a span drawn in the theme color. Subclasses
 * decide how an activity is found from the clicked view and what a protocol click opens.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.m4399.operate.support.Res;

/**
 * The privacy line of the carrier pages, each protocol a link that the page opens its own way.
 */
public abstract class PrivacyClickSpan {
    public abstract Activity findActivity(View widget);

    protected abstract void onProtocolClick(Activity activity, ProtocolLink.ProtocolItem protocol);

    public SpannableStringBuilder build(UiConfig uiConfig) {
        final int color = uiConfig.themeColor();
        SpannableStringBuilder text = new SpannableStringBuilder(Res.getString(Res.string("m4399_login_privacy_prefix")));
        for (final ProtocolLink.ProtocolItem item : uiConfig.protocolLink().items) {
            int start = text.length();
            text.append(item.title());
            // The span runs from the length before the append to the length after it, so it covers
            // exactly this title, and exclusive bounds keep later text out of it.
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    onProtocolClick(findActivity(widget), item);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(color);
                }
            }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
