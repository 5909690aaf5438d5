/*
 * Sends crash files left in the crash folder to the report URL on a background thread, one HTTPS
 * POST per file. params[0] is the folder and params[1] the URL. A file counts as sent only on HTTP
 * 200. It is then passed through publishProgress so onProgressUpdate deletes it on the main
 * thread, while failed files stay for the next run.
 */
package cn.m4399.operate.support.crash;

import android.os.AsyncTask;

import cn.m4399.operate.support.AlContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class CrashUploadTask extends AsyncTask<String, File, Void> {
    /**
     * Copy buffer of 16 KiB (16384 bytes) for streaming each file into the request body.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Streams the raw file as the request body. Reading the input stream sends the request and
     * reads the response. HttpURLConnection throws IOException there for error statuses, which
     * ends in the catch and returns false. The finally block closes everything on both paths.
     */
    private boolean uploadFile(String url, File file) {
        HttpsURLConnection conn = null;
        OutputStream dos = null;
        DataInputStream inStream = null;
        try {
            conn = openConnection(url);
            dos = conn.getOutputStream();
            inStream = new DataInputStream(new FileInputStream(file));

            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            while ((length = inStream.read(buffer)) != -1) {
                dos.write(buffer, 0, length);
            }

            conn.getInputStream();

            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            AlContext.supportLog.v("Upload exception failed: {0}, {1}", url, e.getMessage());
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (dos != null) {
                    dos.flush();
                    dos.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                AlContext.supportLog.e("Close stream failed: {0}, {1}", url, e.getMessage());
            }
        }
        return false;
    }

    /**
     * The cast requires an https URL. Both timeouts are 45 seconds, and setDoOutput(true) is
     * needed before writing the body.
     */
    private HttpsURLConnection openConnection(String url) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(45000);
        conn.setReadTimeout(45000);
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/html");
        conn.setRequestProperty("Cache-Control", "no-cache");
        return conn;
    }

    @Override
    protected Void doInBackground(String... params) {
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // sent.
        File[] crashes = listCrashFiles(params[0]);
        if (crashes == null) {
            return null;
        }
        for (File file : crashes) {
            if (uploadFile(params[1], file)) {
                publishProgress(file);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(File... values) {
        // The deletion result is only logged; a file that fails to delete is uploaded again on the
        // next run.
        boolean deleted = values[0].delete();
        AlContext.supportLog.v("Delete exception record file {0} {1}",
                values[0].getAbsoluteFile(), deleted ? "success" : "failed");
    }

    private File[] listCrashFiles(String crashDir) {
        File dir = new File(crashDir);
        if (!dir.exists()) {
            AlContext.supportLog.v("Parent of exception files not exists: {0}", crashDir);
            // A missing folder yields an empty array, so the loop does nothing.
            return new File[0];
        }
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(CrashInterceptor.CRASH_EXTENSION);
            }
        });
    }
}
