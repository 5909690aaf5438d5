/*
 * Holds the process-wide Volley request queue, the default retry policy and the current domain
 * recovery. init creates and starts the queue only once, caching under the app cache directory,
 * and swaps in a domain recovery when one is given. Later calls keep the existing queue.
 */
package cn.m4399.operate.support.network;

import android.content.Context;

import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The Volley queue, retry policy and domain recovery shared by all SDK requests.
 */
public final class NetworkContext {
    public static final JULLogger networkLog = JUL.getLogger("Network");
    public static RequestQueue requestQueue;
    /**
     * A 15-second timeout, zero retries and a backoff multiplier of 1, so a failed request is not
     * repeated.
     */
    public static RetryPolicy retryPolicy = new DefaultRetryPolicy(15 * 1000, 0, 1f);
    /**
     * Starts with no domains; init replaces it only with a non-null argument, so recovery() does
     * not return null.
     */
    private static DomainRecovery recovery = new DomainRecovery(new String[0][], new String[0], null);

    public static void init(Context context, DomainRecovery domainRecovery) {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        if (domainRecovery != null) {
            recovery = domainRecovery;
        }
    }

    public static DomainRecovery recovery() {
        return recovery;
    }
}
