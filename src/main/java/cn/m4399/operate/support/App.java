/*
 * Helpers about this app and its process: install hands an apk to the system installer, forceQuit
 * ends the process, and the version, runtime and foreground queries read package and process info
 * through the context stored in AlContext. Version lookups for this app and for the game-box
 * package go through packageInfo, which turns any lookup failure into null. The callers then turn
 * that null into "" or 0.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

public final class App {
    private static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";

    /**
     * Opens the system installer for the apk (through the FileProvider
     * "&lt;package&gt;.&lt;Options.authority&gt;" from Android 7); false when it cannot.
     */
    public static boolean install(String apkPath) {
        File apk = new File(apkPath);
        // A missing path or a directory fails before any intent is built.
        if (!apk.isFile()) return false;
        Context context = AlContext.appContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                uri = FileProvider.getUriForFile(context,
                        context.getPackageName() + "." + AlContext.options().authority, apk);
            } catch (Exception e) {
                AlLog.e(e, "no file provider for %s", apkPath);
                return false;
            }
            // The installer needs this grant to read the content uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return ActivityExt.start(intent);
    }

    /**
     * Finishes the activity's task (when given an activity) and ends the process.
     */
    public static void forceQuit(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        }
        // Kills the current process right after finishAffinity, without waiting for the activities
        // to finish.
        Process.killProcess(Process.myPid());
    }

    private static PackageInfo packageInfo(String pkg) {
        try {
            return AlContext.appContext().getPackageManager().getPackageInfo(pkg, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String versionName() {
        PackageInfo info = packageInfo(AlContext.appContext().getPackageName());
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public static int versionCode() {
        PackageInfo info = packageInfo(AlContext.appContext().getPackageName());
        // versionCode is deprecated from API 28 in favour of getLongVersionCode; 0 is returned
        // when the package info cannot be read.
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The virtual machine the app runs on, e.g. "Dalvik 2.1.0" (ART).
     */
    public static String runtime() {
        return System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version");
    }

    public static boolean isForeground() {
        ActivityManager manager = (ActivityManager) AlContext.appContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may return null, and from Android 5 it lists only the caller's
        // own processes. That is enough here, since only this pid is looked for.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    // Only IMPORTANCE_FOREGROUND counts, so a visible but unfocused state gives
                    // false.
                    return process.importance
                            == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static String gameBoxVersionName() {
        PackageInfo info = packageInfo(GAME_BOX_PACKAGE);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public static int gameBoxVersionCode() {
        PackageInfo info = packageInfo(GAME_BOX_PACKAGE);
        return info == null ? 0 : info.versionCode;
    }
}
