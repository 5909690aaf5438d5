/*
 * Builds and sends a single Volley image request for one ImageView. The chained setters only fill
 * fields; into() reads them, shows the placeholder, and sends the request through the shared
 * queue. Later, the Volley callbacks set either the decoded bitmap or the error image, with the
 * bitmap passed through the transformer when one is set.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads one image into an ImageView: placeholder first, then the (transformed) image or the error
 * image.
 */
public class NetworkImageLoader {
    /**
     * Retry count for the retry policy; 0 means a single attempt.
     */
    private final int retries;
    /**
     * Extra request headers, set through extraHeaders and copied into each request by getHeaders.
     */
    private final Map<String, String> headers = new HashMap<>();
    private String url;
    private int defaultImageResId;
    private int errorImageResId;
    private Transformer transformer;

    private NetworkImageLoader(int retries) {
        this.retries = retries;
    }

    /**
     * @param retries how often a failed load is tried again
     */
    public static NetworkImageLoader newInstance(int retries) {
        return new NetworkImageLoader(retries);
    }

    public NetworkImageLoader url(String url) {
        this.url = url;
        return this;
    }

    public NetworkImageLoader extraHeaders(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public NetworkImageLoader defaultImageResId(int resId) {
        defaultImageResId = resId;
        return this;
    }

    public NetworkImageLoader errorImageResId(int resId) {
        errorImageResId = resId;
        return this;
    }

    public NetworkImageLoader transformer(Transformer transformer) {
        this.transformer = transformer;
        return this;
    }

    public void into(final ImageView view) {
        // The placeholder is set before the url check, so when there is no url the view keeps the
        // placeholder, or its current image when no placeholder is set.
        if (defaultImageResId != 0) view.setImageResource(defaultImageResId);
        if (url == null || url.isEmpty()) return;
        // The url is built through Request, so domain recovery and the remote.host override apply
        // to images too. Max width and height of 0 ask Volley for the full-size bitmap, decoded as
        // ARGB_8888.
        ImageRequest request = new ImageRequest(Request.get().api(url).url(), new Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);
                // The transformer field is read when the reply arrives, not when into() is called.
                view.setImageDrawable(transformer != null ? transformer.transform(drawable) : drawable);
            }
        }, 0, 0, view.getScaleType(), Bitmap.Config.ARGB_8888, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageResId != 0) view.setImageResource(errorImageResId);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // A fresh copy is made on each call, and the SDK user agent is put last, so it
                // replaces any User-Agent given through extraHeaders.
                Map<String, String> all = new HashMap<>(headers);
                all.put("User-Agent", Headers.userAgent());
                return all;
            }
        };
        // With a backoff multiplier of 1, Volley doubles the timeout on each retry: retries 2
        // gives up to three attempts, at 2.5 s, 5 s and 10 s.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, retries, 1f));
        NetworkContext.requestQueue.add(request);
    }

    public interface Transformer {
        Drawable transform(BitmapDrawable src);
    }
}
