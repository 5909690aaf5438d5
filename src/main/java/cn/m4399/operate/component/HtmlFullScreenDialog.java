package cn.m4399.operate.component;

import android.app.Activity;
import android.widget.TextView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.app.Navigation;

/**
 * A web page in a dialog covering the screen, under a navigation bar carrying the title; the bar's
 * back closes it through {@link #onCloseClicked()}.
 */
public class HtmlFullScreenDialog extends HtmlDialog {

    public HtmlFullScreenDialog(Activity activity, String url, AbsDialog.Builder builder) {
        // Any layout the builder carried is replaced by the page layout that holds the navigation
        // bar.
        super(activity, url, 0, builder.layout(Res.layout("m4399_ope_support_html_page")).width(-1));
    }

    @Override
    protected void initView() {
        super.initView();
        // Back goes through onCloseClicked, so a subclass can change what closing does.
        new Navigation(getWindow().getDecorView()).backAction(v -> onCloseClicked());
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title goes on the navigation bar, not the window. A layout without that view drops
        // it.
        TextView view = findViewById(Res.id("m4399_navigation_title"));
        if (view != null) {
            view.setText(title);
        }
    }

    protected void onCloseClicked() {
        dismiss();
    }
}
