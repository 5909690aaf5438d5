/*
 * Routes the page-load events of an AlWebView's content WebView. Navigations to sms, tel and
 * mailto links are handed to system activities, and .apk links go to a downloader. Registered
 * UrlInterceptor objects may take over a URL until one of them reports it handled. Load and HTTP
 * errors are filtered by shouldIgnoreError, reported to NetworkContext.recovery(), and passed to
 * the view's errorHandler with a localized message from describeError. Each onPageStarted
 * schedules a 30-second PageTimeoutTask on the main looper; it reports a timeout unless
 * onPageFinished, a newer page start or an interception clears it first. AlWebView.destruct calls
 * release, which drops the interceptors, the timer and both references.
 */
package cn.m4399.operate.support.component.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.NetworkContext;

import java.util.HashSet;
import java.util.Set;

public class AlWebClient extends WebViewClient {

    /**
     * Errors from these hosts are never reported; shouldIgnoreError looks up the host parsed from
     * the failing URL.
     */
    private static final Set<String> IGNORED_HOSTS = new HashSet<>();
    static {
        IGNORED_HOSTS.add("www.95516.com");
        IGNORED_HOSTS.add("mcashiermd.95516.com");
        IGNORED_HOSTS.add("analytics.95516.com");
        IGNORED_HOSTS.add("cn.unionpay.com");
        IGNORED_HOSTS.add("tj.img4399.com");
    }

    /**
     * Delay between a page start and the timeout check in PageTimeoutTask.run.
     */
    private static final long LOAD_TIMEOUT_MS = 30 * 1000L; // 30s

    private Context context;
    private AlWebView webView;
    /**
     * Set for each load by AlWebView and tried in array order by interceptUrl; the first matching
     * interceptor wins.
     */
    private UrlInterceptor[] interceptors;
    /**
     * Once an interceptor's intercept returns true, no interceptor is consulted again until
     * setInterceptors resets this flag.
     */
    private boolean interceptionHandled;
    /**
     * Latest URL passed to onPageStarted; the timeout only acts if it still equals the URL the
     * timer was scheduled for.
     */
    private String currentUrl;
    /**
     * Set to null by interceptUrl and release, after which this client schedules no further
     * timeouts.
     */
    private PageTimeoutTask timeoutTask;
    /**
     * When true, shouldIgnoreError drops four common net:: error descriptions; AlWebView's
     * five-argument loadUrl sets it.
     */
    boolean ignoreCommonErrors = true;

    protected AlWebClient(Context context, AlWebView webView) {
        this.webView = webView;
        this.context = context;
        this.timeoutTask = new PageTimeoutTask();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AlContext.supportLog.e("++++++  onPageFinished: {0}", url);

        // Below KitKat, configureWebSettings starts with automatic image loading off; the first
        // finished page turns it on so later loads fetch images.
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }

        // An empty pendingUrl makes the queued run return early, so a finished page never reports
        // a timeout even though its callback stays posted.
        if (timeoutTask != null) {
            timeoutTask.pendingUrl = "";
        }
        view.requestFocus();
        // entryUrl holds the address after the NetworkContext lookup, so only an exact match with
        // that form clears history.
        if (url.equals(webView.entryUrl)) {
            // The entry page starts a fresh history.
            view.clearHistory();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AlContext.supportLog.e(">>>>>>  onPageStarted : {0}", url);
        // Recorded before interception so PageTimeoutTask compares against the page that actually
        // started.
        currentUrl = url;
        // An intercepted URL gets no timeout, because interceptUrl has already stopped loading and
        // discarded the timer.
        if (interceptUrl(view, url)) {
            return;
        }

        if (timeoutTask != null) {
            timeoutTask.schedule(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        // The four-argument overload handles these older versions, so each error is processed by
        // only one of the two callbacks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        String url = request.getUrl().toString();
        String desc = error.getDescription().toString();
        int errCode = error.getErrorCode();
        // Interception is tried first so an interceptor can claim a failing URL; filtered errors
        // stop here before any report.
        if (interceptUrl(view, url)
                || shouldIgnoreError("====== onReceivedError", errCode, url, desc)) {
            return;
        }

        NetworkContext.recovery().reportWebView(url, errCode);

        // Loading about:blank replaces the failed page before the handler shows its message;
        // without a handler the failed page stays.
        if (webView.errorHandler != null) {
            view.loadUrl(AlWebView.URL_BLANK);
            webView.errorHandler.onUrlError(url, describeError(desc));
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse errorResponse) {
        // HTTP status errors are handled only on Lollipop and later; super is still called on
        // every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            int code = errorResponse.getStatusCode();
            // A response may carry no reason phrase (HTTP/2 has none).
            String reason = errorResponse.getReasonPhrase() == null ? "" : errorResponse.getReasonPhrase();
            // Unlike onReceivedError, no interceptor is consulted and about:blank is not loaded,
            // so the failed page stays while the handler is notified.
            if (shouldIgnoreError("===--- onReceivedHttpError",
                    code, url, reason)) {
                return;
            }
            NetworkContext.recovery().reportHttp(url, code);

            if (webView.errorHandler != null) {
                webView.errorHandler.onUrlError(url, describeError(reason));
            }
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // Only logs the error; the decision on the certificate error is left to the WebViewClient
        // default.
        AlContext.supportLog.e("###### onReceivedSslError: {0}", error);
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AlContext.supportLog.e("******  shouldOverrideUrlLoading: {0}", url);

        // Checks run in order and stop at the first that returns true, which keeps the WebView
        // from loading the URL itself; for example "tel:123" is taken by dialTel and never reaches
        // interceptUrl.
        return openSms(url)
                || dialTel(url)
                || openMailto(url)
                || downloadApkIfNeeded(view, url)
                || interceptUrl(view, url)
                || super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Stops the current load and uses the view's downloader when one is set, otherwise a new
     * WebkitDownloader.
     */
    private boolean downloadApkIfNeeded(WebView view, String url) {
        if (url.endsWith(".apk")) {
            view.stopLoading();
            if (webView.downloader != null) {
                webView.downloader.startDownload(url);
            } else {
                new WebkitDownloader().startDownload(url);
            }
            return true;
        }
        return false;
    }

    /**
     * Called by AlWebView.destruct; cancelling removes every pending callback on the timer's
     * handler before the references are dropped.
     */
    void release() {
        interceptors = null;
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        webView = null;
        context = null;
    }

    /**
     * A new interceptor array re-arms interception even if an earlier interceptor already handled
     * a URL.
     */
    void setInterceptors(UrlInterceptor... interceptors) {
        this.interceptors = interceptors;
        interceptionHandled = false;
    }

    /**
     * Runs from page start, both error callbacks and both shouldOverrideUrlLoading variants, so
     * one URL may be tested several times. The first match also discards the timer for good, so
     * later pages of this client get no timeout.
     */
    private boolean interceptUrl(WebView view, String url) {
        if (interceptors != null && interceptors.length > 0 && !interceptionHandled) {
            for (UrlInterceptor interceptor : interceptors) {
                if (interceptor != null && interceptor.test(url)) {
                    // The interceptor takes over; stop loading here.
                    view.stopLoading();
                    if (timeoutTask != null) {
                        timeoutTask.cancel();
                        timeoutTask = null;
                    }
                    interceptionHandled = interceptor.intercept(view, url);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One instance per client posts itself to a main-looper handler to check the page currently
     * loading.
     */
    private class PageTimeoutTask implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * An empty string means nothing is pending; onPageFinished and cancel set it so that run
         * returns early.
         */
        private String pendingUrl;

        /**
         * Removing earlier posts first keeps at most one pending check, and that check is for the
         * most recently started URL.
         */
        void schedule(String url) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask.pendingUrl = url;
            handler.postDelayed(timeoutTask, LOAD_TIMEOUT_MS);
        }

        void cancel() {
            pendingUrl = "";
            // A null token removes all callbacks and messages of this handler, not only this
            // runnable.
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public void run() {
            if (TextUtils.isEmpty(pendingUrl)) {
                return;
            }

            // Acts only if no later page has started and a handler exists; it then stops loading
            // and hands the handler the timeout message.
            if (pendingUrl.equals(currentUrl) && webView.errorHandler != null) {
                webView.stopLoading();
                webView.errorHandler.onUrlError(pendingUrl,
                        Res.getString(Res.string("m4399_network_error_timeout")));
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Below Lollipop the platform default applies here, and the sms, tel, mailto, apk and
        // interceptor handling is left to the String overload.
        if (Device.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        String url = request.getUrl().toString();
        AlContext.supportLog.e("++++++  shouldOverrideUrlLoading: {0}", url);

        return openSms(url)
                || dialTel(url)
                || openMailto(url)
                || downloadApkIfNeeded(view, url)
                || interceptUrl(view, url)
                || super.shouldOverrideUrlLoading(view, request);
    }

    private boolean openSms(String url) {
        String num;
        // For "sms:123" the split gives ["sms", "123"], and only the part between the first and
        // second colon is sent as smsto:. If ActivityExt.start returns false, the remaining checks
        // continue.
        if (url.startsWith("sms") && url.split(":").length >= 2) {
            num = url.split(":")[1];
            Uri uri = Uri.parse("smsto:" + num);
            Intent sendIt = new Intent(Intent.ACTION_SENDTO);
            sendIt.setData(uri);
            return ActivityExt.start(sendIt);
        }
        return false;
    }

    private boolean dialTel(String url) {
        // The whole tel URL goes to the dialer unchanged; "tel:" alone splits into one part and is
        // not handled.
        if (url.startsWith("tel") && url.split(":").length >= 2) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse(url);
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(data);
            return ActivityExt.start(intent);
        }
        return false;
    }

    private boolean openMailto(String url) {
        // Unlike sms and tel, a mailto link is always consumed: if no activity opens it, a toast
        // is shown instead of letting the WebView try it.
        if (url.startsWith("mailto") && url.split(":").length >= 2) {
            Uri uri = Uri.parse(url);
            Intent send = new Intent(Intent.ACTION_SENDTO, uri);
            if (!ActivityExt.start(send)) {
                ActivityExt.toast(Res.string("m4399_webview_unsupported_scheme"));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        // Only handled below API 23; newer platforms use the WebResourceRequest variant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Same order as the request-based overload: interception, filtering, report, then
            // about:blank and the handler.
            if (interceptUrl(view, failingUrl)
                    || shouldIgnoreError("---=== onReceivedError",
                    errorCode, failingUrl, description)) {
                return;
            }
            NetworkContext.recovery().reportWebView(failingUrl, errorCode);

            if (webView.errorHandler != null) {
                view.loadUrl(AlWebView.URL_BLANK);
                webView.errorHandler.onUrlError(failingUrl, describeError(description));
            }
        }
    }

    /**
     * Logs every error, then ignores it in three cases: ignoreCommonErrors is on and the
     * description exactly equals one of four net:: codes, the host is in IGNORED_HOSTS, or the URL
     * ends with favicon.ico. For example, a 404 on ".../favicon.ico" is dropped, while the same
     * code on ".../index.html" is reported.
     */
    private boolean shouldIgnoreError(String stage, int errCode, String url, String description) {
        // getHost returns null for a URL without a host, and the set then reports no match.
        String host = Uri.parse(url).getHost();
        boolean ignored = IGNORED_HOSTS.contains(host);
        AlContext.supportLog.e("{0}: {1}, {2}, {3}", stage, url, description, errCode);
        if (ignoreCommonErrors && (description.equals("net::ERR_FAILED")
                || description.equals("net::ERR_NAME_NOT_RESOLVED")
                || description.equals("net::ERR_CONNECTION_ABORTED")
                || description.equals("net::ERR_UNKNOWN_URL_SCHEME"))) {
            AlContext.supportLog.e("ignore received error: {0}", url);
            return true;
        }
        if (ignored) {
            AlContext.supportLog.e("ignore received error: {0}", url);
            return true;
        }
        if (url.endsWith("favicon.ico")) {
            AlContext.supportLog.e("ignore favicon.ico error: {0}", url);
            return true;
        }
        return false;
    }

    /**
     * Connectivity is checked first, so a device with no usable network always gets the
     * no-connection text. Otherwise "net::err_timed_out" upper-cases to contain TIMED_OUT and
     * yields the timeout text, and any unmatched description yields the generic text.
     */
    private String describeError(String desc) {
        if (!AlChecker.isNetworkValid()) {
            return Res.getString(Res.string("m4399_network_error_no_connection"));
        }

        desc = desc.toUpperCase();
        if (desc.contains("INTERNET_DISCONNECTED")) {
            return Res.getString(Res.string("m4399_network_error_no_connection"));
        } else if (desc.contains("TIMED_OUT")) {
            return Res.getString(Res.string("m4399_network_error_timeout"));
        } else {
            return Res.getString(Res.string("m4399_network_error_normal"));
        }
    }

}
