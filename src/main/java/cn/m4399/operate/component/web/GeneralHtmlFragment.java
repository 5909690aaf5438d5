/*
 * Full-screen web page fragment that is opened from a JSON description. It applies an optional
 * forced orientation and attaches BasicJsProvider only when the entry URL's host is in
 * BRIDGE_HOSTS or equals the host of the remote.host system property. launch stores the
 * orientation in a static field and starts the fragment through HtmlFragment.Creator.
 * onViewCreated reads that field, registers the fragment as an SdkProvider observer and sets up
 * back handling, and onActivityFinish removes the observer. On a back press, a visible error view
 * closes the page; otherwise the page's e_back_pressed callback is tried first. Any SdkProvider
 * notification also closes the page.
 */
package cn.m4399.operate.component.web;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.WebHelper;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONObject;

public class GeneralHtmlFragment extends HtmlFullScreenFragment implements Observer {
    private WebHelper webHelper;
    private BasicJsProvider jsProvider;
    /**
     * Static and set by launch before the fragment starts, so the most recent launch decides the
     * orientation of whichever instance next runs onViewCreated.
     */
    private static String forcedOrientation;
    // The SDK's own page hosts (or the remote.host standing in for them): only their pages get the
    // bridge, which hands out the user's token.
    private static final Set<String> BRIDGE_HOSTS = new HashSet<>(Arrays.asList(
            "m.sdkapi.example", "m.sdk-api.example", "sdk-api.example"));

    @Override
    protected int layoutId() {
        return Res.layout("m4399_ope_pay_status_common_fragment");
    }

    /**
     * True only when the error container exists in the view and is visible.
     */
    protected final boolean isErrorViewShown() {
        final View errView = findView(Res.id("m4399_webview_error_view_container"));
        return errView != null && errView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        SdkProvider.getInstance().getAccountChecker().resume();

        if (webHelper != null) {
            webHelper.release();
            webHelper = null;
        }

        // Removes the observer that onViewCreated added, so SdkProvider stops calling update on a
        // finished fragment.
        SdkProvider.getInstance().deleteObserver(GeneralHtmlFragment.this);
    }

    @Override
    public boolean onBackPressed() {
        AlLog.v("[FAB] #### onBackPressed");
        // With the error view showing there is no page to handle back, so the fragment closes
        // directly.
        if (isErrorViewShown()) {
            close();
            return true;
        }
        // Gives webpage one chance to handle events
        if (jsProvider != null) {
            // handleEvent is false when the page has no e_back_pressed callback, and default back
            // handling then runs; true means the page took the event.
            return jsProvider.handleEvent(BasicJsProvider.E_BACK_PRESSED)
                    || super.onBackPressed();
        }
        return super.onBackPressed();
    }

    @Override
    public void onUrlError(String webUrl, String errCode) {
        super.onUrlError(webUrl, errCode);

        // The error view's close button is bound after the superclass has handled the error, so a
        // tap on it closes the fragment.
        rootView.findViewById(Res.id("m4399_ope_webview_error_view_close"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        close();
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        int orientation = OperateCenter.getInstance().getConfig().getOrientation();
        // Only "landscape" and "portrait" override the configured orientation; any other value,
        // including the empty string from a missing key, keeps it.
        if ("landscape".equals(forcedOrientation)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if ("portrait".equals(forcedOrientation)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        setOrientation(orientation);

        // Paired with deleteObserver in onActivityFinish; while registered, any SdkProvider
        // notification reaches update, which closes the page.
        SdkProvider.getInstance().addObserver(this);

        // Handle key event
        webView.findViewById(Res.id("m4399_native_webview")).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one physical back press triggers onBackPressed
                // once and not again for the up event.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    return onBackPressed();
                }

                return false;
            }
        });
        super.onViewCreated(view, savedInstanceState);

        // This anonymous provider maps dismiss to close and supplies this fragment's activity and
        // webView, so callbacks that the page registers run in this web view.
        jsProvider = new BasicJsProvider() {

            @Override
            @JavascriptInterface
            public void dismiss() {
                AlLog.v("[FAB] #### onBackPressed");
                GeneralHtmlFragment.this.close();
            }

            @Override
            protected Activity getActivity() {
                return GeneralHtmlFragment.this.getActivity();
            }

            @Override
            protected AlWebView getWebView() {
                return webView;
            }
        };
        // A null entry URL or a missing remote.host property becomes the text "null", which parses
        // to a null host. The host != null guard keeps equals from being called on null, so the
        // bridge is added only on a real host match.
        String host = Uri.parse(String.valueOf(webView.getEntryUrl())).getHost();
        if (BRIDGE_HOSTS.contains(host) || host != null
                && host.equals(Uri.parse(String.valueOf(System.getProperty("remote.host"))).getHost())) {
            webView.addJsInterface(jsProvider, BasicJsProvider.exposedName);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        close();
    }

    public static void launch(Activity activity, JSONObject json) {
        AlLog.v("[FAB] open general html fragment: %s", json);

        // title defaults to an empty string, and a missing url also yields an empty string from
        // optString.
        String title = json.optString("title", "");
        String url = json.optString("url");

        forcedOrientation = json.optString("orientation");

        String navigation = json.optString("navigation", "none");
        // navigation "inside" maps to style 1 and "outside" to 0; any other value, including the
        // default "none", maps to 2.
        int style = 0;
        if ("inside".equals(navigation)) {
            style = 1;
        } else if ("outside".equals(navigation)) {
            style = 0;
        } else {
            style = 2;
        }

        String progress = json.optString("progress");
        // progress "circle" gives type 1; every other value gives 0.
        int type = 0;
        if ("circle".equals(progress)) {
            type = 1;
        }

        HtmlFragment.Creator()
                .clazz(GeneralHtmlFragment.class)
                .title(title)
                .url(url)
                .navigation(style)
                .progress(type)
                .start(activity, OperateActivity.class);
    }
}
