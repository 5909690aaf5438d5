package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Builder of an SDK server call; its terminals run it through Volley (model or raw reply),
 * synchronously through HttpExecutor, or fire and forget.
 */
public class Request {
    /**
     * When this System property is set (e.g. "http://127.0.0.1:8080"), it replaces scheme, host
     * and port of every request url.
     */
    static final String REMOTE_HOST = "remote.host";

    final Method httpMethod;
    String host;
    boolean verbose;
    private String api;
    private JULLogger logger = NetworkContext.networkLog;
    /**
     * Values are kept as strings; a null value is stored as "", so encoding and logging never see
     * null.
     */
    private final Map<String, String> body = new HashMap<>();

    private Request(Method method) {
        httpMethod = method;
    }

    public static Request get() {
        return new Request(Method.GET);
    }

    public static Request post() {
        return new Request(Method.POST);
    }

    public static Request head() {
        return new Request(Method.HEAD);
    }

    /**
     * host comes from the url as given, before url() applies any fallback lookup.
     */
    public Request api(String url) {
        api = url;
        host = DomainRecovery.hostOf(url);
        return this;
    }

    /**
     * A key given again overwrites the earlier value.
     */
    public Request body(Map<String, ?> params) {
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            body.put(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        return this;
    }

    /**
     * Logs the request and its reply in detail through the logger while it is debuggable.
     */
    public Request loggable(JULLogger logger) {
        // A null logger keeps the current logger and verbose flag.
        if (logger != null) {
            this.logger = logger;
            verbose = logger.debuggable();
        }
        return this;
    }

    public <T extends ResponseModel> void execute(Class<T> cls, AlListener<T> listener) {
        new VolleyModelRequest().request(this, cls, listener);
    }

    public void execute(AlListener<Response> listener) {
        new VolleyRawRequest().request(this, listener);
    }

    /**
     * Runs on the calling thread, which must not be the main thread.
     */
    public Response execute() {
        return new HttpExecutor().execute(this);
    }

    /**
     * Fire and forget: the reply and any failure are dropped.
     */
    public void commit() {
        execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
            }
        });
    }

    int method() {
        return httpMethod.value();
    }

    /**
     * The url after domain recovery, with the parameters in the query unless it is a POST, and
     * pointed at the remote.host property when that is set.
     */
    public String url() {
        // The lookup runs on every call, so a host switched after this request was built still
        // applies.
        String url = NetworkContext.recovery().lookup(api);
        // GET and HEAD carry the body in the query, joined to any existing query: "a?x=1" with {y:
        // 2} gives "a?x=1&y=2".
        if (httpMethod != Method.POST && !body.isEmpty()) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + encode(body);
        }
        String remote = System.getProperty(REMOTE_HOST);
        if (remote == null || remote.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^(?i)https?://[^/?#]*",
                Matcher.quoteReplacement(remote.replaceAll("/+$", "")));
    }

    Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", Headers.userAgent());
        return headers;
    }

    Map<String, String> body() {
        return body;
    }

    void print() {
        // Logs the url from url(), so it is the one after lookup and remote host.
        if (verbose) logger.v("Request: {0} {1}, body: {2}", httpMethod, url(), body);
    }

    /**
     * Form-encodes keys and values as UTF-8, so a space becomes "+". Pair order follows the
     * HashMap and is not fixed. An empty map gives "".
     */
    static String encode(Map<String, String> params) {
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (encoded.length() > 0) encoded.append('&');
                encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
        return encoded.toString();
    }
}
