/*
 * Records uncaught exceptions whose stack trace mentions the SDK package, one file per crash in a
 * crash folder under the main directory, then hands the throwable to the handler installed before.
 * Each file holds device, app, SDK and user fields plus the trace. In non-debug builds, init also
 * starts CrashUploadTask on the shared thread pool with the folder and report URL, in that order,
 * to send files from earlier runs.
 */
package cn.m4399.operate.support.crash;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

/**
 * For SDK. Collect and upload the exception info. The related report files will be uploaded
 * asynchronously at start of next session.
 */
public class CrashInterceptor implements Thread.UncaughtExceptionHandler {
    /**
     * Shared with CrashUploadTask, which uploads only files ending in this suffix.
     */
    static final String CRASH_EXTENSION = ".crash";

    /**
     * Matched as a plain substring of the whole printed trace, so any frame or message containing
     * it qualifies.
     */
    private static final String SDK_PACKAGE = "cn.m4399";
    private static final String REPORT_URL =
            "https://api.example/openapiv2/report-index.html";
    /**
     * Static cache of the joined ABI names; an empty result is not cached and is rebuilt on the
     * next call.
     */
    private static String abiList;
    private final String crashDir;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private CrashInterceptor(String crashDir, Thread.UncaughtExceptionHandler defaultHandler) {
        this.crashDir = crashDir;
        this.defaultHandler = defaultHandler;
    }

    /**
     * Joins the ABI names with single spaces. Before Lollipop, the two legacy fields surround a
     * literal plus, for example armeabi-v7a + armeabi.
     */
    private String getAbiList() {
        if (!TextUtils.isEmpty(abiList)) {
            return abiList;
        }

        final String[] abis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS;
        } else {
            abis = new String[]{Build.CPU_ABI, "+", Build.CPU_ABI2};
        }
        final StringBuilder abiListStr = new StringBuilder();
        for (int i = 0; i < abis.length; i++) {
            if (i > 0) {
                abiListStr.append(" ").append(abis[i]);
            } else {
                abiListStr.append(abis[i]);
            }
        }
        return abiList = abiListStr.toString();
    }

    public static void init() {
        String crashDir = AlContext.options().mainDir() + File.separator + "crash";
        // If the folder cannot be created, no handler is installed and no upload starts.
        if (!SdkFileIO.mkdirsIfNeed(crashDir)) {
            return;
        }

        // The current default is read before it is replaced, so this interceptor wraps it rather
        // than discarding it.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashInterceptor(crashDir, Thread.getDefaultUncaughtExceptionHandler()));

        if (!AlContext.isDebugBuildType()) {
            new CrashUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    crashDir, REPORT_URL);
        }
    }

    /**
     * The file is written before delegating, because the platform's default handler usually ends
     * the process.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String stackTrace = stackTraceOf(ex);
        if (shouldReport(stackTrace)) {
            writeCrashFile(stackTrace);
        }

        if (defaultHandler != null) {
            // Handle the exception by system
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Files are named <millis>.crash and opened for overwrite, so a second crash in the same
     * millisecond replaces the first. Write failures are only logged, so delegation still happens.
     */
    private void writeCrashFile(String message) {
        try {
            long now = System.currentTimeMillis();

            final AlContext.UserContainer user = AlContext.user();
            final AlContext.Options options = AlContext.options();
            final ChainedMap traceBody = new ChainedMap<>()
                    .chain("device_id", AlContext.properties().deviceId())
                    .chain("device_model", Build.MODEL)
                    .chain("device_model_version", Build.VERSION.RELEASE)
                    .chain("device_plateform_type", "Android")
                    .chain("device_network_type", Device.networkType())
                    .chain("device_abi_list", getAbiList())

                    .chain("app_game_key", options.appId)
                    .chain("app_version",
                            App.versionName() + "+" + App.versionCode())
                    .chain("app_pkg_name", AlContext.appContext().getPackageName())
                    .chain("app_runtime", App.runtime())

                    .chain("sdk_name", options.sdkDisplayName)
                    .chain("sdk_version", options.sdkVersion)

                    .chain("user_id", user.id())
                    .chain("user_name", user.name())
                    .chain("user_state", user.state())

                    .chain("error_time", String.valueOf(now))
                    .chain("error_msg", message);

            Writer writer = new FileWriter(crashFilePath(now), false);
            try {
                // ChainedMap is given a key=value pattern and a newline separator for the entries.
                writer.write(traceBody.string("%s=%s", "\n"));
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            AlContext.supportLog.e("Write trace message failed, {0}", e.getMessage());
        }
    }

    private boolean shouldReport(String stackTrace) {
        // The folder is checked again because it may have been removed after init.
        return stackTrace.contains(SDK_PACKAGE) && SdkFileIO.mkdirsIfNeed(crashDir);
    }

    private String crashFilePath(long now) {
        return crashDir + File.separator + now + CRASH_EXTENSION;
    }

    /**
     * Captures the full printed trace, causes included, as text through an in-memory stream.
     */
    private String stackTraceOf(Throwable throwable) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            throwable.printStackTrace(new PrintStream(stream));
        } finally {
            SdkIO.close(stream);
        }
        return stream.toString();
    }
}
