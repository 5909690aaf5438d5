/*
 * Full-screen web page for a privacy protocol, opened with a title and URL in the intent and
 * styled by the UI config of the current CuLoginConfig. initViews wires the title, the return
 * button, a progress bar and visibility handling for the WebView. It then loads the entry URL, or
 * the default Unicom protocol address from resources. Back steps through the page history before
 * leaving, and onDestroy wipes the WebView's history, form data, cache and cookies.
 */
package cn.m4399.operate.account.onekey.cu;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.UiConfig;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;

public class CuPrivacyContentActivity extends FragmentActivity {
    public static final String TITLE_EXTRA = "UcPrivacyContentActivity.KEY_TITLE";
    public static final String ENTRY_EXTRA = "UcPrivacyContentActivity.KEY_ENTRY";

    private void initViews() {
        TextView titleTv = findViewById(Res.id("ct_account_webview_title"));
        // Without a title extra the layout's own text stays.
        if (getIntent() != null && getIntent().getStringExtra(TITLE_EXTRA) != null) {
            titleTv.setText(getIntent().getStringExtra(TITLE_EXTRA));
        }

        bindClick(Res.id("ct_account_webview_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final WebView webView = findViewById(Res.id("ct_account_webview"));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                final ProgressBar webProgress = findViewById(Res.id("ct_account_progressbar_gradient"));
                // At 100 the bar shows full for 400 ms before hiding; any lower value makes it
                // visible again, so a new navigation brings it back.
                if (newProgress == 100) {
                    webProgress.setProgress(newProgress);
                    webProgress.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webProgress.setVisibility(View.GONE);
                        }
                    }, 400);
                } else {
                    webProgress.setVisibility(View.VISIBLE);
                    webProgress.setProgress(newProgress);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                AlLog.v("++++++> onPageStarted: %s", url);
                // The WebView stays invisible from page start until the page finishes, so partly
                // rendered content is not shown.
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AlLog.v("======> onPageStarted: %s", url);
                webView.setVisibility(View.INVISIBLE);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                AlLog.v("------> shouldInterceptRequest: %s", request.getUrl());
                // Only logs; returning the default lets the WebView load each resource itself.
                return super.shouldInterceptRequest(view, request);
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Scripts and DOM storage are on for the protocol pages; file URLs are blocked while
        // content URLs stay allowed.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        // setMixedContentMode exists only from API 21, hence the guard; this mode lets HTTPS pages
        // load HTTP resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        String entry;
        if (getIntent() != null && getIntent().getStringExtra(ENTRY_EXTRA) != null) {
            entry = getIntent().getStringExtra(ENTRY_EXTRA);
        } else {
            // The fallback entry is a URL kept as a string resource.
            entry = getString(Res.string("m4399_login_privacy_protocol_unicom"));
        }
        webView.loadUrl(entry);
    }

    private UiConfig getUiConfig() {
        // Fetched on each call rather than cached; the manager's config must be a CuLoginConfig.
        final CuLoginConfig cfg = (CuLoginConfig) OneKeyLoginManager.getInstance().getLoginConfig();
        return cfg.getUiConfig();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(getUiConfig().finishEnterAnim(), getUiConfig().finishExitAnim());
    }

    @Override
    public void onBackPressed() {
        final WebView webView = findViewById(Res.id("ct_account_webview"));
        // Back first walks the WebView history and leaves the screen only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getUiConfig().webviewLayout());
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final WebView webView = findViewById(Res.id("ct_account_webview"));
        webView.clearHistory();
        webView.clearFormData();
        // Passing true also removes the disk cache files. CookieManager is shared across the
        // process, so removing all cookies here affects every WebView in the app.
        webView.clearCache(true);
        final CookieManager instance = CookieManager.getInstance();
        instance.setAcceptCookie(true);
        instance.removeSessionCookie();
        instance.removeAllCookie();
    }

    private void bindClick(int viewId, View.OnClickListener listener) {
        // Unlike the login screen's helper, this one requires the view to exist in the layout.
        final View view = findViewById(viewId);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(listener);
    }
}
