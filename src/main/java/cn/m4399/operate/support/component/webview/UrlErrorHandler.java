package cn.m4399.operate.support.component.webview;

/**
 * Told when a page of an {@link AlWebView} fails to load.
 */
public interface UrlErrorHandler {
    /**
     * Handlers in this code ignore both arguments and only show an error view.
     */
    void onUrlError(String url, String reason);
}
