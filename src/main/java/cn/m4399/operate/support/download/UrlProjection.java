/*
 * Tracks one downloadable APK by its URL: a local path under the main directory, an optional
 * package name and a numeric status. download starts the transfer through the system
 * DownloadManager and falls back to an ACTION_VIEW intent. Both download and addDownloadByCustom
 * register the instance in WebkitDownloader.projections, keyed by url. The status methods
 * recompute the state from the device: an installed package, an APK whose signing-certificate
 * digest can be read, a plain file, or nothing. The static helpers hash an archive's first signing
 * certificate with SHA-256.
 */
package cn.m4399.operate.support.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

public class UrlProjection {
    /**
     * Stored as requestId when the intent path is used, since no DownloadManager id exists then.
     */
    private static final long INVALID_ID = -1L;

    final String url;

    /**
     * DownloadManager id from enqueue, or INVALID_ID after the intent fallback.
     */
    long requestId;
    /**
     * Size in megabytes of the local file, set only when a status check finds a readable signed
     * APK.
     */
    public float totalSize;

    String filepath;
    String pkgName;
    /**
     * Codes set here: 1 nothing present, 2 download started, 4 file present, 8 signed APK present.
     * The status methods return 0 for an installed package without storing it.
     */
    int status = 1;

    String fileName;

    public UrlProjection(String url) {

        this.url = url;
        // Takes everything after the last slash, so a URL ending in /a/game.apk gives game.apk; a
        // URL with no slash keeps the whole string because lastIndexOf returns -1.
        fileName = url.substring(url.lastIndexOf('/') + 1);

        // The local path is mainDir/GameBox/apk/fileName, which is where the status methods look
        // for the file.
        filepath = AlContext.options().mainDir() + File.separator
                + "GameBox" + File.separator
                + "apk" + File.separator
                + fileName;
    }

    /**
     * Enqueues a visible request over mobile or Wi-Fi, with its destination under the app's
     * external files dir at /sdkProgramName/GameBox/apk/ plus the given name. A null manager or
     * any Throwable from enqueue falls back to downloadByIntent, which returns INVALID_ID.
     */
    private static long downloadWithManager(String url, String filepath) {
        DownloadManager manager = (DownloadManager) AlContext.appContext().
                getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));

        req.setDestinationInExternalFilesDir(AlContext.appContext(), File.separator +
                AlContext.options().sdkProgramName + File.separator +
                "GameBox" + File.separator +
                "apk" + File.separator, filepath);

        req.setDescription(Res.getString(Res.string("m4399_download_message_download_dir")));
        req.addRequestHeader("User-Agent", Headers.userAgent());
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                | DownloadManager.Request.NETWORK_WIFI);
        req.setVisibleInDownloadsUi(true);

        try {
            if (manager != null) {
                return manager.enqueue(req);
            }
            AlContext.supportLog.v("DownloadManager invalid, use system intent instead");
            return downloadByIntent(url);
        } catch (Throwable e) {
            AlContext.supportLog.v("Downloading by DownloadManager failed, use system intent instead");
            return downloadByIntent(url);
        }
    }


    /**
     * Returns the lowercase hex SHA-256 of the archive's first signing certificate. It returns
     * null when the archive cannot be parsed, has no signatures, or hashing throws. Each byte
     * becomes two digits, so 0x0a gives 0a and a digest is always 64 characters.
     */
    public static String extractApkFileSignature(Context context, String originApk){
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageArchiveInfo(originApk, PackageManager.GET_SIGNATURES);

                if (pi != null && pi.signatures != null && pi.signatures.length > 0) {
                    byte cert[] = pi.signatures[0].toByteArray();
                    byte digest[] = MessageDigest.getInstance("SHA-256").digest(cert);

                    StringBuilder sb = new StringBuilder();
                    for (byte value : digest) {
                        // Masking with 0xff keeps a byte such as -1 from becoming ffffffff.
                        String hex = Integer.toHexString(value & 0xff).toLowerCase(Locale.ROOT);
                        if (hex.length() == 1) sb.append('0');
                        sb.append(hex);
                    }

                    return sb.toString();
                }
            }catch (Throwable t){
                AlLog.e(t, " exception: %s",
                        t.getMessage());
            }

        return null;
    }

    /**
     * Computes the same certificate digest inline, then compares it case-insensitively with
     * extractApkFileSignature on the same path. It returns true only when a signature could be
     * read, and false when none exists or any Throwable occurs.
     */
    public static boolean verifyApkFileSignature(Context context, String originApk){

            try {

                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageArchiveInfo(originApk, PackageManager.GET_SIGNATURES);

                if (pi != null && pi.signatures != null && pi.signatures.length > 0) {
                    byte cert[] = pi.signatures[0].toByteArray();
                    byte digest[] = MessageDigest.getInstance("SHA-256").digest(cert);

                    StringBuilder sb = new StringBuilder();
                    for (byte value : digest) {
                        String hex = Integer.toHexString(value & 0xff);
                        if (hex.length() == 1) sb.append('0');
                        sb.append(hex);
                    }

                    String fileSignature = UrlProjection.extractApkFileSignature(context, originApk);
                    String selfSignature = sb.toString();

                    return fileSignature.equalsIgnoreCase(selfSignature);
                }

            }catch (Throwable t){
                AlLog.e(t, " exception: %s",
                        t.getMessage());
            }

        return false;
    }

    /**
     * Lets whichever app handles the URL open it. FLAG_ACTIVITY_NEW_TASK is required because the
     * application context, not an activity, starts the intent.
     */
    private static long downloadByIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AlContext.appContext().startActivity(intent);
        return INVALID_ID;
    }

    /**
     * Only registers the instance; it starts nothing and leaves requestId and status unchanged.
     */
    public void addDownloadByCustom() {
        // Register for a download handled elsewhere.
        WebkitDownloader.projections.put(url, this);
        AlContext.supportLog.v("Download start: %s, %s, %s", url, requestId, fileName);
    }

    /**
     * Uses DownloadManager only when the main directory exists or can be created, otherwise the
     * intent. It passes fileName, which downloadWithManager appends to its own directory path.
     */
    public void download() {
        // Start download.
        requestId = SdkFileIO.mkdirsIfNeed(AlContext.options().mainDir()) ?
                (downloadWithManager(url, fileName)) :
                (downloadByIntent(url));
        // Marks the projection as started before registering it.
        status = 2;
        WebkitDownloader.projections.put(url, this);
        AlContext.supportLog.v("Download start: {0}, {1}, {2}", url, requestId, fileName);
    }

    public String filepath() {
        return filepath;
    }


    public void pkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Check the download status of the url.
     *
     * @return 0 if the package is installed, 8 if a signed apk is present,
     * 4 if only a file is present, 1 otherwise
     */
    public int status() {
        // An installed package takes precedence; a null or empty pkgName skips that check.
        if (!TextUtils.isEmpty(pkgName) && AlChecker.isAppInstalled(pkgName)) {
            return 0;
        } else if (verifyApkFileSignature(AlContext.appContext(), filepath)){
            status = 8;
            // Converts bytes to megabytes: 5,242,880 bytes gives 5.0.
            totalSize = new File(filepath).length() / (1024F * 1024F);
        } else if (new File(filepath).exists()){
            status = 4;
        } else {
            status = 1;
        }
        return status;
    }

    @Override
    public String toString() {
        return "UrlProjection{" +
                "url='" + url + '\'' +
                ", requestId=" + requestId +
                ", filepath='" + filepath + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", status=" + status +
                '}';
    }

    public String url() {
        return url;
    }

    /**
     * Runs the same checks as status(), except that isSelected true skips the installed-package
     * check, so the file state is reported even for an installed app.
     */
    public int status(boolean isSelected) {

        if(isSelected || TextUtils.isEmpty(pkgName) || !AlChecker.isAppInstalled(pkgName)){
            if(verifyApkFileSignature(AlContext.appContext(), filepath)){
                status = 8;
                totalSize = new File(filepath).length() / (1024F * 1024F);
            }else {
                status = new File(filepath).exists() ? 4 : 1;
            }
        } else {
            return 0;
        }
        return status;
    }
}
