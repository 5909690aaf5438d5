/*
 * setContent styles the text and parses the html, replacing each link span with a clickable span
 * over the same range that passes the link's url to the listener set by setOnALabelClick. The
 * listener is read at tap time, so it may be set before or after the content; with none set, taps
 * do nothing.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

/**
 * Shows html text whose &lt;a&gt; labels, when tapped, hand their href to a listener instead of
 * opening it.
 */
public class AlignTextView extends TextView {
    private AlListener<String> labelListener;

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContent(String html, int colorResId, float lineSpacing, int textSizeSp) {
        setTextColor(Res.getColor(colorResId));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        // Extra line spacing is given in dp and converted to px; the multiplier stays 1.
        setLineSpacing(Res.dip2px(lineSpacing), 1f);

        // Null html is shown as empty text.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html == null ? "" : html));
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            // The range is read before the span is removed, since a removed span no longer has a
            // start or end.
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // Removing the link span keeps its own click from opening the url as well.
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (labelListener != null) {
                        labelListener.onFinished(new AlResult<>(AlResult.OK, span.getURL()));
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
        // Without a link movement method the clickable spans would not receive taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setOnALabelClick(AlListener<String> listener) {
        labelListener = listener;
    }
}
