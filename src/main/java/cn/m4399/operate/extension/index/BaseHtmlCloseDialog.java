/*
 * Shows a web page in a dialog built from the html close layout with the user-centre dialog theme,
 * cancelable as the caller asks. Back first steps through the web view's history where it allows,
 * then dismisses; the tools button dismisses at once.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * A full-screen page with a navigation bar: back walks the page's history, then closes; the tool
 * closes at once.
 */
public class BaseHtmlCloseDialog extends HtmlDialog {

    public BaseHtmlCloseDialog(Activity activity, boolean cancelable, String url, int openType) {
        super(activity, url, openType, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_html_close_dialog"))
                .width(-1)
                .theme(Res.style("m4399.Operate.UserCenterDialog.Theme"))
                .cancelable(cancelable));
    }

    protected void onToolsClick() {
        dismiss();
    }

    @Override
    public void onBackPressed() {
        String url = alWebView.getUrl();
        // Without a url there is no history to walk, so the dialog closes.
        if (url != null && alWebView.allowGoBack(url)) {
            alWebView.goBack();
        } else {
            dismiss();
        }
    }
}
