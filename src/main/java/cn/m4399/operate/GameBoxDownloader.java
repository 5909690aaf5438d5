/*
 * Caches a game box descriptor parsed from a JSON result and starts downloads of its package
 * through dialogs. loadGameBoxInfo must run first: until it stores a non-null info, each download
 * entry and resolveDownloadUrl returns without doing anything. The tip entries resolve the URL
 * through a WebkitDownloader and choose on its status: a finished download installs or opens the
 * existing file, a running one only toasts, and other statuses show a DownloadDialog.
 * startTaskDownload drives one shared TaskDownload in the background and records its status on the
 * projection.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.download.TaskDownload;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.Method;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * 下载管理
 */
public class GameBoxDownloader {
  /**
   * Shared by all callers: startTaskDownload skips a new start while this task is RUNNING, and
   * cancelDownload cancels it and clears it.
   */
  static TaskDownload downloadTask;
  /**
   * This stays null until loadGameBoxInfo receives a non-null result; the methods that read it
   * return at once until then.
   */
  private static GameBoxInfo cachedInfo;

  public static DialogInterface.OnDismissListener dismissListener;

  /**
   * Cancels with interruption allowed and drops the reference, so the next startTaskDownload
   * creates a fresh task; does nothing when no task exists.
   */
  public static void cancelDownload() {
    if (null != downloadTask) {
      downloadTask.cancel(true);
      downloadTask = null;
    }
  }

  public static GameBoxInfo getGameBoxInfo() {
    return cachedInfo;
  }

  /**
   * Runs a HEAD request off the main thread and, when it finishes, replaces cachedInfo.downloadUrl
   * with the redirect target; skipped when no info or an empty URL is cached.
   */
  public void resolveDownloadUrl() {
    if (null != cachedInfo && !TextUtils.isEmpty(cachedInfo.downloadUrl)) {
      new RedirectUrlResolver()
          .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cachedInfo.downloadUrl);
    }
  }

  /**
   * A null result leaves any earlier cached info in place; a non-null one replaces it with a
   * freshly parsed instance.
   */
  public void loadGameBoxInfo(JSONObject attachedResult) {
    if (null != attachedResult) {
      cachedInfo = new GameBoxInfo();
      cachedInfo.parse(attachedResult);
    }
  }

  /**
   * Uses the cached default tip and builds the report source from the string resource sourceId
   * before delegating to downloadWithTipText.
   */
  public void downloadWithTip(final Activity activity, final boolean cancelable, int sourceId) {
    if (null == cachedInfo) {
      return;
    }

    final String source = new ReportBuilder().appendSegment(Res.getString(sourceId))
        .build();

    downloadWithTipText(activity, cachedInfo.defaultTip, cancelable, source);
  }

  /**
   * Same flow as downloadWithTip, but the tip string comes from the caller and goes straight to
   * startDownloadDialog.
   */
  public void downloadWithTipId(final Activity activity, String tip, final boolean cancelable, int sourceId) {
    if (null == cachedInfo) {
      return;
    }

    final String source = new ReportBuilder().appendSegment(Res.getString(sourceId))
        .build();

    final UrlProjection projection = WebkitDownloader.getProjection(cachedInfo.downloadUrl);
    // The projection is tagged with a fixed package name before the dialog flow starts; the other
    // entries do the same.
    projection.pkgName("com.m4399.gamecenter");
    startDownloadDialog(activity, projection, tip, cancelable, source);
  }

  public void downloadWithTipText(final Activity activity, String tip,
                                  final boolean cancelable, String source) {
    if (cachedInfo == null) {
      return;
    }
    final UrlProjection projection = WebkitDownloader.getProjection(cachedInfo.downloadUrl);
    projection.pkgName("com.m4399.gamecenter");
    startDownloadDialog(activity, projection, tip, cancelable, source);
  }

  /**
   * Unlike the tip entries, this path skips the status check, always opens a dialog carrying both
   * callbacks, and then sends a report.
   */
  public void downloadWithCallback(final Activity activity, String tip,
                                   final boolean cancelable, String source,
                                   AlListener<Void> listener,
                                   DialogInterface.OnDismissListener closedListener) {
    if (cachedInfo == null) {
      return;
    }
    final UrlProjection projection = WebkitDownloader.getProjection(cachedInfo.downloadUrl);
    projection.pkgName("com.m4399.gamecenter");
    startDownloadWithReport(activity, projection, tip, cancelable, source, listener, closedListener);
  }

  private void startDownloadDialog(final Activity activity, final UrlProjection url,
                                   String tip, final boolean cancelable, final String source) {
    // The tip overwrites the cached info's primary message, so it stays in place for later readers
    // of that shared info.
    cachedInfo.primary.message = tip;

    new WebkitDownloader() {
      @Override
      protected void onResolved(UrlProjection projection) {
        // The status is read from a new projection for the resolved URL; 8 and 2 are the same
        // values startTaskDownload stores on success and at start.
        int downloadStatus = WebkitDownloader.getProjection(projection.url())
            .status(cancelable);
        switch (downloadStatus) {
          case 8:
            // With status 8 and the file gone from disk the dialog is shown again; when the file
            // exists, App.install's boolean picks which toast text is shown.
            boolean fileExists = new File(projection.filepath()).exists();
            if (!fileExists) {
              new DownloadDialog(activity, projection, cancelable, source).show();
            } else {
              boolean isInstalled = App.install(projection.filepath());
              int toastText = isInstalled
                  ? Res.string("m4399_download_toast_success")
                  : Res.string("m4399_download_toast_open_file");
              ActivityExt.toast(toastText);
            }
            break;
          case 2:
            ActivityExt.toast(Res.string("m4399_download_toast_running"));
            break;
          default:
            new DownloadDialog(activity, projection, cancelable, source).show();
        }
      }
    }.startDownload(url.url());
  }

  private void startDownloadWithReport(final Activity activity, final UrlProjection url,
                                       String tip, final boolean cancelable,
                                       final String source, AlListener<Void> listener,
                                       DialogInterface.OnDismissListener closedListener) {
    cachedInfo.primary.message = tip;

    new WebkitDownloader() {
      @Override
      protected void onResolved(UrlProjection projection) {
        new DownloadDialog(activity, projection, cancelable, source, listener, closedListener)
            .show();
        // A failing report is caught and logged, so it cannot undo the dialog already shown.
        try {
          StatsReporter.report(261,
              new JSONObject()
                  .put("source", source)
                  .put("function_state",
                      Res.getString(Res.string("m4399_ope_report_gbd_dialog_download_did_not")))
                  .toString()
              );
        } catch (Throwable e) {
          AlLog.e(e, " exception: %s", e.getMessage());
        }
      }
    }.startDownload(url.url());
  }

  /**
   * Returns without calling progress when a task is RUNNING, so a second call cannot start a
   * parallel download; a finished or cancelled task is replaced.
   */
  public static void startTaskDownload(
      final UrlProjection projection,
      final UpgradeProgress<Void> progress) {
    final String filepath = projection.filepath();

    if (null != downloadTask) {
      if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
        return;
      }
    }

    downloadTask = new TaskDownload(new AlProgress<Void>() {
      @Override
      public void onFinished(AlResult<Void> result) {
        int code = result.code();
        progress.onFinished(code, result.message(), result.data());
        // Both SUCCESS and SUCCESS_ALREADY set status 8, which the dialog flow treats as finished;
        // progress hears the result before the status changes.
        if (TaskDownload.SUCCESS == code || TaskDownload.SUCCESS_ALREADY == code) {
          projection.setStatus(8);
        }
      }

      @Override
      public void onProgress(long... values) {
        progress.onProgress(values);
      }

      @Override
      public void onStart() {
        progress.onStart();
      }
    });

    // The target file must exist or be creatable; otherwise progress gets code 3 with an IO error
    // message and the task is never executed.
    if (SdkFileIO.touchIfNeed(filepath)) {
      SdkFileIO.chmod(filepath);
      downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, projection.url(), filepath);
      projection.addDownloadByCustom();
      // Status 2 makes the dialog flow toast that a download is running instead of opening a
      // second dialog.
      projection.setStatus(2); // hold status.
    } else {
      progress.onFinished(3,
          Res.getString(Res.string("m4399_download_error_io")),
          null);
    }
  }

  /**
   * Redirects are not followed, so a 3xx Location header is read directly; with no header, or on
   * any exception, the input URL is returned unchanged.
   */
  private class RedirectUrlResolver extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... strings) {
      HttpURLConnection httpConn = null;
      try {
        Request request = Request.head().api(strings[0]);
        httpConn = Method.HEAD.openConnection(request);
        httpConn.setInstanceFollowRedirects(false);

        String url = httpConn.getHeaderField("Location");
        if (TextUtils.isEmpty(url)) {
          url = strings[0];
        }
        strings[0] = url;
        return url;
      } catch (Exception e) {
        ActionDispatcher.logger.e("get gamebox download url failed {0}", e.getMessage());
        e.printStackTrace();
        return strings[0];
      } finally {
        if (httpConn != null) {
          httpConn.disconnect();
        }
      }
    }

    @Override
    protected void onPostExecute(String url) {
      if (!(url.startsWith("http://") || url.startsWith("https://"))) {
        url = "https://" + url;
      }
      cachedInfo.downloadUrl = url;
    }
  }
}
