package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

/**
 * Takes over a url loaded in an {@link AlWebView}: the first interceptor whose {@link #test} is
 * true gets {@link #intercept}.
 */
public interface UrlInterceptor {
    /**
     * Only selects the interceptor; intercept does the work.
     */
    boolean test(String url);

    boolean intercept(WebView view, String url);
}
