/*
 * Checks for a newer release, shows the upgrade dialog, downloads the package and opens the
 * installer. The check posts the common request params plus the app's version code. The
 * UpgradeProgress overloads adapt the lower-level listeners. checkUpgrade(progress) calls onStart
 * and then exactly one onFinished. download forwards TaskDownload's start, progress and finish
 * events. applyUpgrade reports all of its events before it returns, and stops with code 3 when
 * info.havePreparedFile() is false.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.download.TaskDownload;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.util.Map;

/**
 * Checks for the game's new release, downloads its package and hands it to the installer.
 */
public class UpgradeLauncher {
    /**
     * Endpoint of the release check; its answer is parsed into GameUpgradeInfo by the request.
     */
    private static final String CHECK_URL = "https://m.sdk-api.example/openapiv2/upgrade-check.html";

    public static final JULLogger logger = JUL.getLogger("Upgrade");

    /**
     * Code 200 carries the release; 10501 and 610 mean there is nothing to upgrade to.
     */
    public static void checkUpgrade(AlListener<GameUpgradeInfo> listener) {
        // commonParams builds a new map on every call, so adding versioncode here leaves other
        // requests' params untouched.
        Map<String, String> params = SdkProvider.getInstance().commonParams();
        params.put("versioncode", String.valueOf(App.versionCode()));
        Request.post().api(CHECK_URL).body(params).loggable(logger).execute(GameUpgradeInfo.class, listener);
    }

    public static void checkUpgrade(final UpgradeProgress<UpgradeInfo> progress) {
        // onStart fires before the request, so the caller sees the start even though the result
        // arrives later through the listener.
        progress.onStart();
        checkUpgrade(new AlListener<GameUpgradeInfo>() {
            @Override
            public void onFinished(AlResult<GameUpgradeInfo> result) {
                // A failed check still hands the caller a non-null info, an empty GameUpgradeInfo,
                // stamped with the result's code and message.
                GameUpgradeInfo info = result.success() ? result.data() : new GameUpgradeInfo();
                progress.onFinished(result.code(), result.message(),
                        info.setCode(result.code()).setDesc(result.message()));
            }
        });
    }

    /**
     * Without a usable activity no dialog can show, and the caller goes on as if it was closed.
     */
    public static void showDialog(GameUpgradeInfo info, DialogInterface.OnDismissListener listener) {
        Activity activity = SdkProvider.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            // The listener is called with a null dialog, so dismiss handlers must not use their
            // argument here.
            listener.onDismiss(null);
            return;
        }
        UpgradeDialog dialog = new UpgradeDialog(activity, info);
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    /**
     * Codes 0 (downloaded) and -1 (already complete) are success.
     */
    public static void download(GameUpgradeInfo info, final UpgradeProgress<Void> progress) {
        String path = info.apkFile().getPath();
        // The target file must exist or be creatable first. If it is not, the caller gets code 3
        // with the I/O error text and onStart is never called.
        if (!SdkFileIO.touchIfNeed(path)) {
            progress.onFinished(3, Res.getString(Res.string("m4399_download_error_io")), null);
            return;
        }
        // The thread-pool executor lets the download run alongside other AsyncTasks. The md5 is
        // passed as a third argument only when the info carries one, otherwise just the URL and
        // path.
        new TaskDownload(new AlProgress<Void>() {
            @Override
            public void onStart() {
                progress.onStart();
            }

            @Override
            public void onProgress(long... values) {
                progress.onProgress(values);
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                progress.onFinished(result.code(), result.message(), null);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TextUtils.isEmpty(info.apkMd5)
                ? new String[]{info.apkUrl, path} : new String[]{info.apkUrl, path, info.apkMd5});
    }

    /**
     * Reports state 5 once the package is ready, then opens the installer: 0 when it opened.
     */
    public static void applyUpgrade(GameUpgradeInfo info, UpgradeProgress<Void> progress) {
        progress.onStart();
        if (!info.havePreparedFile()) {
            progress.onFinished(3, Res.getString(Res.string("m4399_ope_upd_install_error_file")), null);
            return;
        }
        progress.onProgress(5);
        // App.install reports whether the installer opened, and that picks both the code (0 or 3)
        // and the message.
        boolean opened = App.install(info.apkFile().getPath());
        progress.onFinished(opened ? 0 : 3, Res.getString(Res.string(
                opened ? "m4399_download_toast_success" : "m4399_download_toast_open_file")), null);
    }
}
