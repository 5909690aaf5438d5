/*
 * Hosts a web page as a fragment. Creator packs title, url, navigation mode and progress style
 * into an argument Bundle, then either launches a host activity with this fragment class or builds
 * the fragment directly. onCreateView inflates the page layout through the base class and finds
 * the web view. onViewCreated reads the arguments, sets up the navigation bar, the error view and
 * the chrome client, and loads the url. A load failure swaps the web view for the error view,
 * where a tap reloads and a close button finishes the host; back presses walk the page history
 * while the web view allows it.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;

/**
 * A web page in an {@link AbsActivity}, opened through {@link #Creator()}. Its layout holds an
 * {@link AlWebView} (id m4399_ope_id_webview), an error view (id m4399_webview_error_view_container)
 * and may hold a navigation bar. The web view exists before {@link #onViewCreated} loads the url.
 */
public class HtmlFragment extends AbsFragment implements UrlErrorHandler {
    static final String KEY_TITLE = "HtmlFragment.KEY_TITLE";
    static final String KEY_URL = "HtmlFragment.KEY_URL";
    static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";

    protected AlWebView webView;
    /**
     * Kept so onActivityResult can pass activity results on to it; it stays null until
     * onViewCreated runs.
     */
    private FileChooseWebChromeClient chromeClient;

    public static Creator Creator() {
        return new Creator();
    }

    @Override
    protected int layoutId() {
        return Res.layout("m4399_ope_support_html_page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class returns null when prepare() refuses and the host is closing; the web view
        // is looked up only when a view exists, so webView stays null in that case.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            webView = findView(Res.id("m4399_ope_id_webview"));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments fall back to an empty Bundle, so every key reads as its default:
        // navigation 0 and progress style 0, with title and url null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        View bar = findView(Res.id("m4399_navigation_bar"));
        if (bar != null) {
            // 0 outside, 1 inside: both show the bar; 2: none.
            bar.setVisibility(args.getInt(KEY_NAVIGATION) == 2 ? View.GONE : View.VISIBLE);
            // Navigation looks the bar up again from the fragment's view; the back button routes
            // to the activity's onBackPressed rather than closing the activity directly.
            new Navigation(view).title(args.getString(KEY_TITLE))
                    .backAction(v -> getActivity().onBackPressed());
        }
        final String url = args.getString(KEY_URL);
        final View errorView = findView(Res.id("m4399_webview_error_view_container"));
        errorView.setVisibility(View.GONE);
        // The retry restores the visibility that onUrlError swapped and loads the same url
        // captured above.
        errorView.setOnClickListener(v -> {
            errorView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url, this);
        });

        webView.setProgressStyle(args.getInt(AlWebView.KEY_PROGRESS_STYLE));
        // The client is set before the first load, so the page runs with it from the start.
        chromeClient = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(chromeClient);
        webView.loadUrl(url, this);
    }

    @Override
    public void onUrlError(String url, String reason) {
        // Hides the page and shows the error view; the close button inside it is made visible only
        // here, and it finishes the host activity through close().
        webView.setVisibility(View.GONE);
        findView(Res.id("m4399_webview_error_view_container")).setVisibility(View.VISIBLE);
        View close = findView(Res.id("m4399_ope_webview_error_view_close"));
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(v -> close());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // chromeClient is null if onViewCreated never ran, for example when prepare() refused the
        // page.
        if (chromeClient != null) {
            chromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Goes back in the page's history while there is one.
     */
    @Override
    public boolean onBackPressed() {
        // webView is null when the view was never created; in that case, or when the web view does
        // not allow going back from the current url, the press is left to the host.
        String url = webView != null ? webView.getUrl() : null;
        if (url != null && webView.allowGoBack(url)) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Builds the argument Bundle with chained calls; clazz lets a subclass of HtmlFragment be
     * opened with the same arguments.
     */
    public static class Creator {
        private Class<? extends HtmlFragment> clazz = HtmlFragment.class;
        private final Bundle args = new Bundle();

        public Creator clazz(Class<? extends HtmlFragment> clazz) {
            this.clazz = clazz;
            return this;
        }

        public Creator title(int titleRes) {
            return title(Res.getString(titleRes));
        }

        public Creator title(String title) {
            args.putString(KEY_TITLE, title);
            return this;
        }

        public Creator url(String url) {
            args.putString(KEY_URL, url);
            return this;
        }

        /**
         * @param navigation 0 bar outside the page, 1 inside, 2 none.
         */
        public Creator navigation(int navigation) {
            args.putInt(KEY_NAVIGATION, navigation);
            return this;
        }

        /**
         * @param progress {@link AlWebView#PROGRESS_BAR} or {@link AlWebView#PROGRESS_CIRCLE}.
         */
        public Creator progress(int progress) {
            // Stored under AlWebView's own key, which onViewCreated reads back and passes to
            // setProgressStyle.
            args.putInt(AlWebView.KEY_PROGRESS_STYLE, progress);
            return this;
        }

        public void start(Activity activity, Class<? extends Activity> host) {
            // Theme 0 is passed on to the launcher unchanged.
            start(activity, 0, host);
        }

        public void start(Activity activity, int theme, Class<? extends Activity> host) {
            AbsActivity.Launcher(activity, host).theme(theme).fragment(clazz).args(args).start();
        }

        public AbsFragment create() {
            // Returns null if the chosen class can't be instantiated, so callers must check the
            // result before using it.
            return AbsFragment.create(clazz, args);
        }
    }
}
