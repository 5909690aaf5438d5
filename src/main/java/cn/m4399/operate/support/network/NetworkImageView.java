/*
 * Lets Volley's network image view load SDK urls. Each url is rewritten through Request, and every
 * view shares one ImageLoader, made on first use and bound to the SDK request queue and a memory
 * cache of 4 MiB.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's NetworkImageView loading through the SDK's queue and a shared memory cache.
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {
    /**
     * Shared by all instances and created on the first call to loader().
     */
    private static ImageLoader imageLoader;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        // A null or empty url passes through unchanged so the base view handles it; any other url
        // gets domain recovery and the remote.host override.
        setImageUrl(url == null || url.isEmpty() ? url : Request.get().api(url).url(), loader());
    }

    private static ImageLoader loader() {
        if (imageLoader == null) {
            // The cache is sized in bytes through sizeOf: one 512 x 512 ARGB_8888 bitmap takes 1
            // MiB, so four fit before the least recently used one is evicted.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
            imageLoader = new ImageLoader(NetworkContext.requestQueue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
