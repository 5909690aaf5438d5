package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * A dialog showing a web page: its layout holds an {@link AlWebView} (id m4399_ope_id_webview) and
 * an error view (id m4399_webview_error_view_container) shown instead of the page when loading
 * fails; a tap on the error view reloads.
 */
public class HtmlDialog extends AbsDialog implements UrlErrorHandler {
    protected AlWebView alWebView;
    protected View errorView;
    protected String pageUrl;

    public HtmlDialog(Activity activity, String url, int openType, AbsDialog.Builder builder) {
        super(activity, builder);
        this.pageUrl = url;
    }

    @Override
    protected void initView() {
        alWebView = findViewById(Res.id("m4399_ope_id_webview"));
        errorView = findViewById(Res.id("m4399_webview_error_view_container"));
        // The error view starts hidden; only onUrlError shows it.
        errorView.setVisibility(View.GONE);
        errorView.setOnClickListener(v -> reloadPage());
        onPrepareWebView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // alWebView is assigned in initView, so the load must come after super.onCreate, by which
        // time initView has to have run.
        alWebView.loadUrl(pageUrl, this, createUrlInterceptors());
    }

    /**
     * Called before the page is loaded, once the web view is found.
     */
    protected void onPrepareWebView() {
    }

    /**
     * Null means no interceptors. It is called again for every load, so each load gets the
     * interceptors returned at that time.
     */
    protected UrlInterceptor[] createUrlInterceptors() {
        return null;
    }

    /**
     * Undoes onUrlError and loads the same url again.
     */
    protected void reloadPage() {
        alWebView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        alWebView.loadUrl(pageUrl, this, createUrlInterceptors());
    }

    @Override
    public void onUrlError(String url, String reason) {
        alWebView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }
}
