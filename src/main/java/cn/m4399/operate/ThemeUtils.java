package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

/**
 * Paints the theme colour on the login button and the other-way link of a carrier page.
 */
public class ThemeUtils {
    public static void apply(ViewGroup group, int color) {
        // A null group or a missing view is skipped, so pages without these ids are left
        // unchanged.
        if (group == null) {
            return;
        }
        View button = group.findViewById(Res.id("ct_account_login_btn"));
        if (button != null) {
            button.setBackgroundColor(color);
        }
        View other = group.findViewById(Res.id("ct_account_other_login_way"));
        // The link gets a text colour only when it is a TextView.
        if (other instanceof TextView) {
            ((TextView) other).setTextColor(color);
        }
    }
}
