/*
 * Acts on download urls that come from web views (as their DownloadListener) or from direct calls.
 * Each url maps to a UrlProjection, and its status picks between a toast, installing the file, or
 * starting a download. Subclasses can override onResolved to handle the projection themselves.
 */
package cn.m4399.operate.support.download;

import android.webkit.DownloadListener;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;

import java.util.HashMap;
import java.util.Map;

/**
 * Downloads started from web pages and SDK actions, one projection per url.
 */
public class WebkitDownloader implements DownloadListener {
    static final Map<String, UrlProjection> projections = new HashMap<>();

    public static UrlProjection getProjection(String url) {
        UrlProjection projection = projections.get(url);
        // A url without a stored projection gets a new one, which is not put into the map here.
        return projection != null ? projection : new UrlProjection(url);
    }

    public void startDownload(String url) {
        onResolved(getProjection(url));
    }

    /**
     * Called with the url's projection; by default installs a downloaded apk or starts the
     * download.
     */
    protected void onResolved(UrlProjection projection) {
        // Status 0 only shows a toast and status 8 installs the file at the projection's path; any
        // other status starts the download and then shows a toast.
        switch (projection.status()) {
            case 0:
                ActivityExt.toast(Res.string("m4399_download_toast_install_already"));
                break;
            case 8:
                App.install(projection.filepath());
                break;
            default:
                projection.download();
                ActivityExt.toast(Res.string("m4399_download_message_download_dir"));
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        startDownload(url);
    }
}
