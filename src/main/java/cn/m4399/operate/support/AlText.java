/*
 * Text helpers: spanFormat fills a string resource's %s and %n$s placeholders with styled parts,
 * nonEmpty checks several strings at once, and writeClipboard puts plain text on the system
 * clipboard.
 */
package cn.m4399.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlText {
    /**
     * Matches %s and captures n for a positional %n$s; other format specifiers stay as literal
     * text.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?s");

    /**
     * The format string with each %s (or %n$s) replaced by the text of a pair, styled with its
     * styles.
     */
    @SafeVarargs
    public static CharSequence spanFormat(int fmtResId, Pair<String, CharacterStyle[]>... parts) {
        String fmt = Res.getString(fmtResId);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Matcher matcher = PLACEHOLDER.matcher(fmt);
        int last = 0;
        int next = 0;
        while (matcher.find()) {
            builder.append(fmt, last, matcher.start());
            // %2$s picks parts[1], while plain %s takes the next part in order, counted separately
            // from positional ones. So "%s and %1$s" with part A gives "A and A".
            Pair<String, CharacterStyle[]> part = parts[matcher.group(1) != null
                    ? Integer.parseInt(matcher.group(1)) - 1 : next++];
            int start = builder.length();
            builder.append(part.first);
            for (CharacterStyle style : part.second) {
                // Each style spans only the inserted text, and EXCLUSIVE_EXCLUSIVE keeps it from
                // growing onto text appended next.
                builder.setSpan(style, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            last = matcher.end();
        }
        return builder.append(fmt, last, fmt.length());
    }

    public static boolean nonEmpty(String... texts) {
        for (String text : texts) {
            if (TextUtils.isEmpty(text)) return false;
        }
        return true;
    }

    public static void writeClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) AlContext.appContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
