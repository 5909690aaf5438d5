/*
 * Wraps a WebView inflated from a layout resource, adding a line or circle progress indicator,
 * default settings and an AlWebClient. Each loadUrl variant runs the URL through
 * NetworkContext.recovery().lookup and records the result as entryUrl. All but the one-argument
 * form also install the error handler and interceptors, recreating the client through client() if
 * destruct dropped it. AlWebClient and BaseWebChromeClient read the package-visible fields
 * errorHandler, entryUrl, downloader and progressStyle directly to report failures, reset history
 * and show progress. destruct, which also runs on detach, swaps in plain clients and releases the
 * AlWebClient.
 */
package cn.m4399.operate.support.component.webview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.component.progress.SmoothProgressBar;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.NetworkContext;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebView normally follow these life cycle steps:
 * <pre>
 * - Create the AlWebView's instance.
 * - {@link #loadUrl(String, UrlErrorHandler, UrlInterceptor...)}
 * - Display the error page when load errors.
 * - {@link #loadUrl(String, UrlErrorHandler, UrlInterceptor...)} again, when tap "Retry" button.
 * - {@link #reloadUrl(String)} for retry action when error page is already displayed.
 * - {@link #destruct()}
 * </pre>
 */
public class AlWebView extends RelativeLayout {

    /**
     * Tells to display a circle progress view.
     */
    public final static int PROGRESS_CIRCLE = 1;

    /**
     * Tells to display a line progress view.
     */
    public final static int PROGRESS_BAR = 0;

    /**
     * Key of the progress style.
     */
    public static final String KEY_PROGRESS_STYLE =
            "HtmlFragment.kEY_PROGRESS_STYLE";

    /**
     * The clients load this in place of a failed page, and allowGoBack allows no back step from
     * it.
     */
    public static final String URL_BLANK = "about:blank";

    /**
     * AlWebClient uses this for .apk links; setDownloader also registers it as the WebView's
     * download listener.
     */
    WebkitDownloader downloader;

    /**
     * Receives load, HTTP, timeout and error-title failures; when null, errors are only logged and
     * reported.
     */
    UrlErrorHandler errorHandler;

    /**
     * Address after lookup from the last loadUrl; onPageFinished clears history when this page
     * finishes, and allowGoBack refuses to go back from it.
     */
    String entryUrl;

    // Content WebView.
    private WebView webView;

    /**
     * Null after destruct until client() creates a new one.
     */
    private AlWebClient webClient;

    // PROGRESS_BAR or PROGRESS_CIRCLE.
    private int progressStyle = PROGRESS_BAR;

    public AlWebView(Context context) {
        super(context);
        initLayout(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public void addJsInterface(Object jsConnector, String jsTag) {
        webView.addJavascriptInterface(jsConnector, jsTag);
    }

    /**
     * After the entry page links to a second page, allowGoBack returns true for the second URL and
     * false for the entry URL or about:blank; the WebView must also have history.
     */
    public boolean allowGoBack(String curUrl) {
        return !curUrl.equals(AlWebView.URL_BLANK)
                && !curUrl.equals(entryUrl)
                && webView.canGoBack();
    }

    /**
     * Adds the text after a single space; an empty or null addition leaves the agent unchanged.
     */
    public void appendUserAgent(String append) {
        if (!TextUtils.isEmpty(append)) {
            String ua = webView.getSettings().getUserAgentString();
            ua = TextUtils.isEmpty(ua) ? append : ua + " " + append;
            webView.getSettings().setUserAgentString(ua);
        }
    }

    /**
     * Also clears history, form data and the cache including disk files before removing session
     * and persistent cookies.
     */
    public void clearCookie() {
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }

    /**
     * Plain clients replace the custom ones so later callbacks no longer reach this view; the
     * WebView itself is not destroyed here.
     */
    public void destruct() {
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        if (webClient != null) {
            webClient.release();
            webClient = null;
        }
        errorHandler = null;
    }

    public void evaluateJavascript(String script, ValueCallback<String> result) {
        webView.evaluateJavascript(script, result);
    }

    public String getEntryUrl() {
        return entryUrl;
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * Builds a javascript: URL that calls window.<jsFun>. Null becomes undefined; strings are
     * single-quoted with backslash, quote, newline and carriage return escaped; other objects use
     * their string form. Example: ("f", "it's", 3, null) loads
     * javascript:window.f('it\'s',3,undefined);
     */
    public void invokeJsMethod(String jsFun, Object... parms) {
        StringBuilder param = new StringBuilder();
        String js;

        if (parms != null && parms.length > 0) {
            for (Object obj : parms) {
                if (obj == null) {
                    obj = "undefined";
                } else if (obj instanceof String) {
                    obj = "'" + ((String) obj).replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r") + "'";
                }
                if (param.length() > 0) {
                    param.append(",").append(obj);
                } else {
                    param.append(obj);
                }
            }
            js = String.format("javascript:window.%s(%s);", jsFun, param);
        } else {
            js = String.format("javascript:window.%s();", jsFun);
        }

        AlContext.supportLog.v("invoke js method: {0}", js);

        webView.loadUrl(js);
    }

    /**
     * Keeps the current error handler and interceptors, unlike the other overloads.
     */
    public void loadUrl(String url) {
        String newUrl = NetworkContext.recovery().lookup(url);
        entryUrl = newUrl;
        webView.loadUrl(newUrl);
    }

    public void loadUrl(String url, UrlErrorHandler handler, UrlInterceptor... interceptors) {
        errorHandler = handler;
        client().setInterceptors(interceptors);
        String newUrl = NetworkContext.recovery().lookup(url);
        entryUrl = newUrl;
        webView.loadUrl(newUrl, new HashMap<String, String>());
    }

    public void loadUrl(String url, Map<String, String> headers, UrlErrorHandler handler,
                        UrlInterceptor... interceptors) {
        entryUrl = NetworkContext.recovery().lookup(url);
        errorHandler = handler;
        client().setInterceptors(interceptors);
        webView.loadUrl(entryUrl, headers);
    }

    public void loadUrl(String url, Map<String, String> headers, boolean ignoreCommonErrors,
                        UrlErrorHandler handler, UrlInterceptor... interceptors) {
        entryUrl = NetworkContext.recovery().lookup(url);
        errorHandler = handler;
        client().setInterceptors(interceptors);
        // webClient is non-null here because client() has just run; the flag stays for later loads
        // until it is set again.
        webClient.ignoreCommonErrors = ignoreCommonErrors;
        webView.loadUrl(entryUrl, headers);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destruct();
    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    /**
     * Loads the URL as given, without lookup and without changing entryUrl; history is cleared
     * about one second later so pages before the retry cannot be reached by going back.
     */
    public void reloadUrl(String url) {
        webView.loadUrl(url);
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        }, 1000);
    }

    public void setDownloader(WebkitDownloader downloader) {
        webView.setDownloadListener(downloader);
        this.downloader = downloader;
    }

    /**
     * Turns the gesture requirement off, and only on API 17 and later.
     */
    public void setMediaPlaybackRequiresUserGesture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    public void setProgressStyle(int progressStyle) {
        this.progressStyle = progressStyle;
    }

    public void setTranslate() {
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    /**
     * A caller-supplied client replaces the default; client() creates one only when none is set.
     */
    public void setWebViewClient(AlWebClient client) {
        webClient = client;
        webView.setWebViewClient(client);
    }

    // destruct() drops the client when the view leaves its window; a view shown again gets a new one.
    private AlWebClient client() {
        // The chrome client is replaced as well, so progress and title checks point at this view
        // again.
        if (webClient == null) {
            setWebViewClient(new AlWebClient(getContext(), this));
            webView.setWebChromeClient(new BaseWebChromeClient(this));
        }
        return webClient;
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    private void initLayout(Context context) {
        LayoutInflater.from(context).inflate(Res.layout("m4399_ope_support_webview_layout"), this);
        bindWebView();
    }

    private void bindWebView() {
        // The inflated layout must contain this id; every other method here uses webView without a
        // null check.
        webView = findViewById(Res.id("m4399_native_webview"));

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key walks history only while the network is usable; otherwise it passes
                // on to the host.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_BACK)
                        && webView.canGoBack()
                        && AlChecker.isNetworkValid()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webClient = new AlWebClient(getContext(), this);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new BaseWebChromeClient(this));
        setDownloader(new WebkitDownloader());

        configureWebSettings();
    }

    private void configureWebSettings() {
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        // Pages are always fetched from the network, never from cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Off below KitKat until AlWebClient.onPageFinished turns it on after the first page.
        settings.setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        appendUserAgent(AlContext.options().userAgent());
    }

    public static class BaseWebChromeClient extends WebChromeClient {

        private final AlWebView mAlWebView;
        /**
         * Loaded from resources on the first title check and kept for later ones.
         */
        private String[] mErrorTitle;

        public BaseWebChromeClient(AlWebView mAlWebView) {
            this.mAlWebView = mAlWebView;
        }

        private String[] getErrorTitles() {
            if (mErrorTitle == null) {
                mErrorTitle = Res.resource().getStringArray(
                        Res.array("m4399_webview_error_titles"));
            }
            return mErrorTitle;
        }

        /**
         * Finds the progress views on every call and reads progressStyle each time, so
         * setProgressStyle takes effect on the next update.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            SmoothProgressBar progressBar =
                    mAlWebView.findViewById(
                            Res.id("m4399_smooth_progress_bar"));

            if (mAlWebView.progressStyle == AlWebView.PROGRESS_CIRCLE) {
                // Display circled progress view.
                progressBar.setVisibility(View.GONE);

                ImageView circleView = mAlWebView
                        .findViewById(Res.id("m4399_id_iv_cpb"));
                if (circleView != null) {
                    // The circle starts on the first update below 100 while it is hidden and stops
                    // at 100; values in between leave it unchanged.
                    if (newProgress < 100 && circleView.getVisibility() == View.GONE) {
                        circleView.setVisibility(View.VISIBLE);
                        int progressColor = Res.getColor(Res.color("m4399_color_progress"));
                        CircleProgressController.apply(circleView, progressColor, 0);
                    } else if (newProgress == 100) {
                        CircleProgressController.stop(circleView);
                        circleView.setVisibility(View.GONE);
                    }
                }
            } else {
                // Display progressbar.
                progressBar.changeProgress(newProgress, true);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            AlContext.supportLog.v("onReceivedTitle: {0}, {1}", title, mAlWebView.entryUrl);

            UrlErrorHandler handler = mAlWebView.errorHandler;
            // Reports entryUrl rather than the URL of the page whose title matched, and only the
            // first matching error title triggers the report.
            if (handler != null && title != null) {
                // A title matching a known error title is treated as a load error.
                for (String error : getErrorTitles()) {
                    if (title.contains(error)) {
                        view.loadUrl(URL_BLANK);
                        handler.onUrlError(mAlWebView.entryUrl, title);
                        break;
                    }
                }
            }
        }

    }

}
