/*
 * Downloads a file over HTTP or HTTPS in the background and resumes from any bytes already at the
 * destination path. doInBackground first calls checkFileAvailable. That method sends HEAD
 * requests, follows 301 and 302 redirects itself, and leaves the final address and Content-Length
 * in the url and contentLength fields. The GET that follows reads both fields. Progress is
 * published after each buffer: onProgressUpdate turns the first report into listener.onStart and
 * later ones into onProgress, and onPostExecute passes the AlResult to onFinished.
 */
package cn.m4399.operate.support.download;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.security.Sign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class TaskDownload extends AsyncTask<String, Long, AlResult<Void>> {
    /**
     * Result codes carried by the AlResult: SUCCESS after a completed transfer, SUCCESS_ALREADY
     * when the cached file already has the server's length, and FAILED for every error path.
     */
    public static final int SUCCESS = 0;
    public static final int SUCCESS_ALREADY = -1;
    public static final int FAILED = 3;

    /**
     * Cached length used when no file exists yet, so the Range request starts at byte 0.
     */
    private static final int ZERO_CODE = 0;

    /**
     * 16,384-byte read buffer; each read, full or partial, triggers one progress report.
     */
    private static final int BUFFER_SIZE = 8 * 2048;
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    /**
     * May be null; both callbacks that run on the UI thread check it before use.
     */
    private final AlProgress<Void> listener;
    /**
     * Extra headers applied only to the GET, after the defaults from openConnection, so they can
     * replace those; Range is set afterwards and cannot be replaced. Null means none.
     */
    private final Map<String, String> headers;

    private String url;
    private long contentLength = 0;

    public TaskDownload(AlProgress<Void> listener) {
        this(listener, null);
    }

    public TaskDownload(AlProgress<Void> listener, Map<String, String> headers) {
        this.listener = listener;
        this.headers = headers;
    }

    /**
     * Gives the connection a 30 s connect timeout and turns redirects off, so callers see 301 and
     * 302 replies themselves.
     */
    private HttpURLConnection openConnection(String fileUrl) throws IOException {

        HttpURLConnection http;
        URL url = new URL(fileUrl);
        if (url.getProtocol().equalsIgnoreCase("https")) {
            HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
            https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            http = https;
        } else {
            http = (HttpURLConnection) url.openConnection();
        }

        http.setConnectTimeout(CONNECT_TIMEOUT);
        http.setRequestProperty("Charset", "UTF-8");
        // Disable transparent gzip
        http.setRequestProperty("Accept-Encoding", "");
        http.setRequestProperty("User-Agent", Headers.userAgent());
        // Redirects are followed in checkFileAvailable, which keeps the final address in the url
        // field for the GET.
        http.setInstanceFollowRedirects(false);
        return http;
    }

    /**
     * Returns true once a 200 reply is reached, and recurses with the Location header on a 301 or
     * 302. this.url therefore ends as the last address tried. A missing or non-numeric
     * Content-Length makes parseLong throw, which is logged and yields false. Any other status
     * also yields false.
     */
    private boolean checkFileAvailable(String url) {
        boolean available = false;
        HttpURLConnection http = null;

        try {
            http = openConnection(url);
            http.setRequestMethod("HEAD");
            int code = http.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK) {
                this.url = url;

                String length = http.getHeaderField("Content-Length");
                contentLength = Long.parseLong(length);
                available = true;
            } else if ((code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM)) {
                this.url = http.getHeaderField("Location");
                if (!TextUtils.isEmpty(this.url)) {
                    available = checkFileAvailable(this.url);
                }
            }
            http.disconnect();
        } catch (Exception e) {
            AlContext.supportLog.e("Get file content length failed: {0}, {1}", url, e.getMessage());
            if (http != null) {
                http.disconnect();
            }
        }

        return available;
    }

    /**
     * params[0] is the source URL, params[1] the destination path and the optional params[2] an
     * expected MD5. A failed HEAD check or a zero length returns FAILED at once. A cached file of
     * exactly contentLength returns SUCCESS_ALREADY without any GET.
     */
    @Override
    protected AlResult<Void> doInBackground(String... params) {
        InputStream is = null;
        FileOutputStream os = null;

        File temp = new File(params[1]);
        // Files that may have been downloaded already
        long cacheLength = temp.exists() ? temp.length() : ZERO_CODE;

        boolean checked = checkFileAvailable(params[0]);

        AlContext.supportLog.v("+++++++++: {0}, {1}, {2}, {3}",
                temp, cacheLength, url, contentLength);

        if (!checked || contentLength == 0) {
            return new AlResult<>(FAILED, false, Res.string("m4399_download_error_head"));
        } else if (contentLength == cacheLength) {
            return new AlResult<>(SUCCESS_ALREADY, true,
                    Res.string("m4399_download_success_already"));
        }

        try {
            HttpURLConnection conn = openConnection(this.url);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("GET");

            if (headers != null) {
                for (Map.Entry<String, String> head : headers.entrySet()) {
                    conn.setRequestProperty(head.getKey(), head.getValue());
                }
            }
            // Example: with 1,000 bytes on the server and 400 cached, this sends bytes=400-1000
            // and asks only for the rest.
            conn.setRequestProperty("Range", "bytes=" + cacheLength + "-" + this.contentLength);

            is = conn.getInputStream();
            // A server that ignores the range sends the whole file: write it over the cached bytes
            boolean partial = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!partial) {
                // Resetting the count makes progress restart from zero when the whole file is
                // rewritten.
                cacheLength = 0;
            }
            // Appends only on a 206 reply; otherwise the file is truncated first.
            os = new FileOutputStream(temp, partial);

            byte[] buffer = new byte[BUFFER_SIZE];
            int readByte;

            // onProgressUpdate maps this 0 report to listener.onStart.
            publishProgress(0L, contentLength);
            while ((readByte = is.read(buffer)) != -1) {
                os.write(buffer, 0, readByte);
                cacheLength += readByte;
                // Reports the running total, including bytes cached before this run: 400 cached
                // plus a 300-byte read reports 700.
                publishProgress(cacheLength, this.contentLength);
            }

            if (AlContext.supportLog.debuggable()) {
                AlContext.supportLog.v("+++++++++: md5sum: {0}", Sign.md5(temp));
            }

            // The MD5 check runs only when exactly three params are given. On a mismatch the file
            // is deleted, so the next run starts from zero and does not resume a bad file.
            if (params.length == 3 && !Sign.equalMd5(params[1], params[2])) {
                if (!temp.delete()) {
                    AlContext.supportLog.e("Delete file failed: {0}", temp);
                }
                return new AlResult<>(FAILED, false, Res.string("m4399_download_error_md5"));
            }
            return new AlResult<>(SUCCESS, true, Res.string("m4399_download_toast_success"));
        } catch (Exception e) {
            e.printStackTrace();
            AlContext.supportLog.e("Download file failed: {0}, {1}", this.url, e.getMessage());
            // An IOException maps to the io message and any other exception to the net message;
            // both carry FAILED.
            return e instanceof IOException
                    ? new AlResult<>(FAILED, false, Res.string("m4399_download_error_io"))
                    : new AlResult<>(FAILED, false, Res.string("m4399_download_error_net"));
        } finally {
            // Streams are closed whatever the outcome; a failure to close is only logged and
            // leaves the returned result unchanged.
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                AlContext.supportLog.e("Close stream failed: {0}, {1}", this.url, e.getMessage());
            }
        }
    }

    @Override
    protected void onPostExecute(AlResult<Void> result) {
        if (listener != null) {
            listener.onFinished(result);
        } else {
            AlContext.supportLog.v("Download finished, but Downloader listener is null!");
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // values holds bytes done and the total. A value of 0 marks the start and every other
        // value goes to onProgress. Log lines appear only when supportLog is debuggable and the
        // count is a multiple of 100.
        long progress = values[0];
        if (AlContext.supportLog.debuggable() && (progress % 100 == 0)) {
            AlContext.supportLog.v("Downloading: {0}, {1}", progress, values[1]);
        }
        if (listener != null) {
            if (progress == 0) {
                listener.onStart();
            } else {
                listener.onProgress(values[0], values[1]);
            }
        }
    }
}
