/*
 * Checks off the UI thread whether a download url redirects to an apk, then returns control to the
 * UI thread. It sends a HEAD request without following redirects. If the Location header contains
 * ".apk", that location is written into args' "url"; otherwise the original url is written back.
 * The finally block always disconnects and posts a DownloadStarter, so the progress dialog closes
 * and downloadApk runs even after a failure.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Method;
import cn.m4399.operate.support.network.Request;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class ApkUrlResolver implements Runnable {
    final String url;
    final JSONObject args;
    final Activity activity;
    final ProgressDialog dialog;
    final boolean manual;

    ApkUrlResolver(String url, JSONObject args, Activity activity, ProgressDialog dialog, boolean manual) {
        this.url = url;
        this.args = args;
        this.activity = activity;
        this.dialog = dialog;
        this.manual = manual;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = Method.HEAD.openConnection(Request.head().api(url));
            connection.setInstanceFollowRedirects(false);

            final String location = connection.getHeaderField("Location");
            args.put("url", TextUtils.isEmpty(location) || !location.contains(".apk") ?
                    url : location);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            activity.runOnUiThread(new DownloadStarter(this));
        }
    }

}
