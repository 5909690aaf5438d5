package cn.m4399.operate.support.network.toolbox;

import android.webkit.WebViewClient;

import cn.m4399.operate.support.network.Method;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.network.Request;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Domain fail-over: when a primary host fails and none of the check urls answers either, urls of
 * that host are looked up on its fallback host from then on.
 */
public class DomainRecovery {
    /**
     * Written only in the constructor; check threads only read it.
     */
    private final Map<String, String> fallbacks = new HashMap<>();
    /**
     * Concurrent sets because check threads change them while callers read them.
     */
    private final Set<String> switched = ConcurrentHashMap.newKeySet();
    private final Set<String> checking = ConcurrentHashMap.newKeySet();
    private final String[] checkUrls;
    private final Listener listener;

    public DomainRecovery(String[][] pairs, String[] checkUrls, Listener listener) {
        for (String[] pair : pairs) {
            fallbacks.put(pair[0], pair[1]);
        }
        this.checkUrls = checkUrls;
        this.listener = listener;
    }

    /**
     * The url on the fallback host when its host has been switched; other urls (javascript:,
     * about:blank, hosts without fallback) unchanged.
     */
    public String lookup(String url) {
        // Bare hosts without "://" are returned unchanged here, although hostOf accepts them.
        String host = url == null || !url.contains("://") ? null : hostOf(url);
        if (host == null || !switched.contains(host)) {
            return url;
        }
        int start = url.indexOf("://") + 3;
        return url.substring(0, start) + fallbacks.get(host) + url.substring(start + host.length());
    }

    /**
     * An HTTP status seen for a host (or url); transport failures (code <= 0) and server errors
     * count as failures.
     */
    public void reportHttp(String hostOrUrl, int code) {
        // 4xx replies mean the host answered, so they do not count as failures.
        if (code <= 0 || code >= 500) {
            onFailure(hostOf(hostOrUrl));
        }
    }

    /**
     * A WebView load error; host lookup, connect, io and timeout errors count as failures.
     */
    public void reportWebView(String url, int webViewErrorCode) {
        if (webViewErrorCode == WebViewClient.ERROR_HOST_LOOKUP || webViewErrorCode == WebViewClient.ERROR_CONNECT
                || webViewErrorCode == WebViewClient.ERROR_IO || webViewErrorCode == WebViewClient.ERROR_TIMEOUT) {
            onFailure(hostOf(url));
        }
    }

    private void onFailure(final String host) {
        // Hosts without a fallback and hosts already switched are never checked. checking.add
        // comes last, so a host is claimed only when its check will run, and only one check per
        // host runs at a time.
        if (host == null || !fallbacks.containsKey(host) || switched.contains(host)
                || !checking.add(host)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The switch happens only when no check url answers. It is permanent for this
                // instance, since nothing removes a host from switched.
                if (!anyCheckUrlAnswers()) {
                    switched.add(host);
                    NetworkContext.networkLog.v("Domain recovery: {0} -> {1}", host, fallbacks.get(host));
                    if (listener != null) listener.onChanged(host, fallbacks.get(host));
                }
                // Released after the outcome, so a later failure can start a new check.
                checking.remove(host);
            }
        }).start();
    }

    private boolean anyCheckUrlAnswers() {
        // Urls are tried in order; the first reply in 200..399 ends the loop.
        for (String url : checkUrls) {
            try {
                HttpURLConnection connection = Method.HEAD.openConnection(Request.head().api(url));
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code >= 200 && code < 400) return true;
            } catch (Exception e) {
                NetworkContext.networkLog.v("Check {0} failed: {1}", url, e.getMessage());
            }
        }
        return false;
    }

    /**
     * The host of an http(s) url, or the value itself when it is a bare host; null for other urls.
     */
    public static String hostOf(String hostOrUrl) {
        if (hostOrUrl == null) return null;
        String rest = hostOrUrl;
        int scheme = hostOrUrl.indexOf("://");
        if (scheme >= 0) {
            if (!hostOrUrl.regionMatches(true, 0, "http", 0, 4)) return null;
            rest = hostOrUrl.substring(scheme + 3);
        }
        int end = rest.length();
        for (char c : new char[]{'/', '?', '#', ':'}) {
            int at = rest.indexOf(c);
            if (at >= 0 && at < end) end = at;
        }
        return rest.substring(0, end);
    }

    public interface Listener {
        void onChanged(String from, String to);
    }
}
