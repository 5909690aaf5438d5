/*
 * Shows a dialog that downloads an app package, installs it, and then offers to open it, switching
 * its title, progress area and two buttons through three step objects. initView and show pick a
 * DownloadAction or an InstallAction from the projection's status. DownloadAction starts
 * GameBoxDownloader, asking first on mobile data, and progressCallback then updates the bar and
 * runs InstallAction on completion. InstallAction sets started to true and registers a
 * package-added receiver; when the expected package is added, the receiver runs JumpAction and
 * deletes the download's folder. The shared started flag decides whether dismissing cancels the
 * download and whether show resumes it, and each step and button click sends a StatsReporter
 * event.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.coupon.CouponEvent;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.compat.ReceiverCompat;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.xbus.XBus;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The steps look up the positive and negative buttons created from the stubs in initButtons, and
 * the jump and confirm dialogs read the owner activity set in the constructor.
 */
class UpgradeDialog extends AbsDialog {
    /**
     * Download descriptor handed to GameBoxDownloader; its status, file path and totalSize decide
     * which step runs and what the size line shows.
     */
    private final UrlProjection projection;
    /**
     * Caller-supplied tag, added as "source" to every stats event this dialog sends.
     */
    private final String source;
    /**
     * Set true when an InstallAction is constructed and false again when DownloadAction runs.
     * While false, resetButtons (and so dismiss) cancels the download; while true, show re-runs
     * DownloadAction unless status is 8, and the package receiver runs JumpAction.
     */
    private boolean started;
    private ProgressBar progressBar;
    private ImageView iconView;
    /**
     * Created lazily by registerReceiver and reused on later calls; dismiss unregisters it but
     * keeps the reference.
     */
    private BroadcastReceiver receiver;
    /**
     * Installed on both buttons by JumpAction and branches on the clicked view's id: positive
     * launches the router with the owner activity, negative dismisses, and either click then sends
     * event 262.
     */
    private final View.OnClickListener jumpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == Res.id("m4399_id_tv_positive")) {
                if (getOwnerActivity() != null) {
                    new GameBoxRouter().from(Res.string("m4399_ope_game_box_from_use_update"))
                            .prepare()
                            .start(getOwnerActivity(), new AlListener<Void>() {
                                @Override
                                public void onFinished(AlResult<Void> result) {
                                    String msg = result.message();
                                    // A failed launch is forwarded to the caller's listener as
                                    // code 3 with the router's message; a success, or a failure
                                    // when no listener was given, sends event 279 instead.
                                    if (!result.success() && listener != null) {
                                        listener.onFinished(new AlResult<Void>(3, false, msg));
                                    } else {
                                        StatsReporter.report(279);
                                    }
                                }
                            });
                }
            } else if (v.getId() == Res.id("m4399_id_tv_negative")) {
                dismiss();
            }
            // The clicked view is cast to TextView to report its label; an exception from the cast
            // or from building the JSON is logged, not thrown.
            try {
                StatsReporter.report(262, new JSONObject()
                        .put("source", source)
                        .put("elements_name", ((TextView) v).getText())
                        .put("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_jump2box"))).toString());
            } catch (Throwable t) {
                AlLog.e(t, " exception: %s", t.getMessage());
            }
        }
    };
    /**
     * Positive installs the file directly when status is 8 and otherwise goes back to the download
     * step; negative only dismisses.
     */
    private final View.OnClickListener installListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == Res.id("m4399_id_tv_positive")) {
                if (projection.status() == 8) {
                    App.install(projection.filepath());
                } else {
                    runStep(new DownloadAction());
                }
            } else if (v.getId() == Res.id("m4399_id_tv_negative")) {
                dismiss();
            }
            try {
                StatsReporter.report(262, new JSONObject()
                        .put("source", source)
                        .put("elements_name", ((TextView) v).getText())
                        .put("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_install"))).toString());
            } catch (Throwable t) {
                AlLog.e(t, " exception: %s", t.getMessage());
            }
        }
    };
    /**
     * Caller's result listener; only jumpListener uses it, to report a failed launch.
     */
    private AlListener<Void> listener;
    /**
     * Used by both buttons in the downloading and failed states. Positive checks the network
     * first: with none it sets an error title and toast and starts nothing, on mobile data it asks
     * for confirmation, and on other networks it starts the download at once.
     */
    private final View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == Res.id("m4399_id_tv_positive")) {
                if (!Device.noAvailableNetwork()) {
                    if (Device.networkTypeIsMobile()) {
                        new ConfirmDialog(getOwnerActivity(),
                                new Builder()
                                        .title(Res.string("m4399_ope_warning"))
                                        .negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .positiveButton(Res.string("m4399_action_goon"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The built-in title is used only when
                                                // GameBoxDownloader has no info object.
                                                setTitle(currentInfo() != null
                                                        ? currentInfo().downloadTexts.title
                                                        : Res.getString(Res.string("m4399_ope_box_upgrade_downloading")));
                                                startDownload();
                                            }
                                        }),
                                Res.string("m4399_ope_box_upgrade_traffic_tip"))
                                .show();
                    } else {
                        setTitle(currentInfo() != null
                                ? currentInfo().downloadTexts.title
                                : Res.getString(Res.string("m4399_ope_box_upgrade_downloading")));
                        startDownload();
                    }
                } else {
                    setTitle(Res.string("m4399_ope_network_error"));
                    ActivityExt.toast(Res.string("m4399_ope_game_box_net_error_tip2"));
                }
            } else if (v.getId() == Res.id("m4399_id_tv_negative")) {
                resetButtons();
                dismiss();
            }
            try {
                StatsReporter.report(262, new JSONObject()
                        .put("source", source)
                        .put("elements_name", ((TextView) v).getText())
                        .put("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_downloading"))).toString());
            } catch (Throwable t) {
                AlLog.e(t, " exception: %s", t.getMessage());
            }
        }
    };
    /**
     * Receives download events from GameBoxDownloader. Its ProgressView is created once and kept
     * for the life of this callback, so later attempts keep the total from the first report.
     */
    private final UpgradeProgress<Void> progressCallback = new UpgradeProgress<Void>() {
        private ProgressView progressView;

        @Override
        public void onProgress(long... values) {
            // The first progress report fixes the total size. values[0] is the completed byte
            // count and values[1] is the total; later reports only update the completed count.
            if (progressView == null) {
                progressView = new ProgressView(values[0], values[1]);
            }
            progressView.updateProgress(values[0]);
        }

        // Shows the size line; if the bar still holds progress from an earlier attempt, the size
        // text is replaced by the request-info message until the next progress report overwrites
        // it.
        @Override
        public void onStart() {
            super.onStart();
            TextView state = findViewById(Res.id("m4399_ope_bd_tv_completed_size"));

            if (state != null) {
                state.setVisibility(View.VISIBLE);

                if (progressBar.getProgress() != 0) {
                    state.setText(Res.string("m4399_ope_box_upgrade_box_request_apk_info"));
                }
            }
        }

        // Hides the pause-only button and brings back the two-button row whatever the code is.
        @Override
        public void onFinished(int code, String message, Void data) {
            findViewById(Res.id("m4399_id_tv_negative_only")).setVisibility(View.GONE);
            setViewVisible(Res.id("m4399_id_btn_container"), true);
            // Codes 0 and -1 both go on to InstallAction with auto-install; any other code is
            // handled as a failure.
            if (code == 0
                    || code == -1) {
                runStep(new InstallAction(true));
            } else {
                setActionButtonRes(Res.string("m4399_action_retry"), retryListener);
                // startDownload enables the icon again on the next attempt.
                iconView.setEnabled(false);

                // The downloader's message is toasted only when a network exists; without one the
                // title alone reports the failure.
                if (Device.noAvailableNetwork()) {
                    setTitle(Res.string("m4399_ope_network_error"));
                } else {
                    ActivityExt.toast(message);
                    setTitle(Res.string("m4399_ope_box_upgrade_download_failed"));
                }
                TextView state = findViewById(Res.id("m4399_ope_bd_tv_completed_size"));
                // The size line is hidden only if no progress was ever made, so a partial size
                // stays visible after a failure.
                if (state != null && progressBar.getProgress() == 0) {
                    state.setVisibility(View.GONE);
                }
            }
        }
    };

    public UpgradeDialog(Activity activity, UrlProjection projection,
                         String source, AlListener<Void> listener,
                         DialogInterface.OnDismissListener dismissListener) {
        super(activity, new Builder()
                .width(Res.dimen("m4399_dialog_width_304"))
                .layout(Res.layout("m4399_ope_box_download_dialog_native")));
        // Set explicitly because the button handlers and confirm dialogs read the activity back
        // through getOwnerActivity.
        setOwnerActivity(activity);
        this.projection = projection;
        this.source = source;
        this.listener = listener;
        setOnDismissListener(dismissListener);
    }


    /**
     * Besides closing, cancels an unfinished download through resetButtons, posts coupon event 3
     * on XBus and unregisters the package receiver. An exception from unregistering is only
     * logged, so it does not escape dismiss.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        resetButtons();

        XBus.singleton().post(CouponEvent.obtain(3));
        if (receiver != null) {
            try {
                ReceiverCompat.unRegisterReceiver(receiver);
            } catch (Throwable e) {
                AlLog.d("exception: %s", e.getMessage());
            }
        }
    }

    /**
     * Listens for package-added broadcasts; the "package" data scheme is needed for the filter to
     * match them. Each InstallAction constructor calls this, and it registers the same receiver
     * object again on every call.
     */
    public void registerReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                        // getDataString yields a "package:<name>" URI, so the prefix is stripped
                        // before comparing with the expected package name.
                        final String packageName = intent.getDataString();
                        if (!TextUtils.isEmpty(packageName) && "com.m4399.gamecenter".equals(packageName.replace("package:", ""))) {
                            // JumpAction runs only once the install step has been reached, but the
                            // cleanup below runs for any matching add event. The removed directory
                            // is the parent of the download path, for example "/a/b" for
                            // "/a/b/app.apk".
                            if (started) {
                                runStep(new JumpAction());
                            }
                            // 安装完成删除下载的安装包
                            SdkFileIO.rmR(new File(projection.filepath().substring(0, projection.filepath().lastIndexOf(File.separator))));
                        }
                    }
                }
            };
        }
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        ReceiverCompat.registerReceiver(receiver,packageFilter);
    }

    /**
     * dismiss is called explicitly so its cancel, event and unregister cleanup also run on back
     * press.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * If the install step was reached, re-runs the download step unless status is 8. Otherwise it
     * starts the download only when the pause-only button is not yet visible, which startDownload
     * makes visible and onFinished and resetButtons hide again.
     */
    @Override
    public void show() {
        if (started) {
            if (projection.status() != 8) {
                runStep(new DownloadAction());
            }
        } else {
            TextView stopView = findViewById(Res.id("m4399_id_tv_negative_only"));
            if (stopView != null && stopView.getVisibility() != View.VISIBLE) {
                if (Device.networkTypeIsMobile()) {
                    new ConfirmDialog(getOwnerActivity(),
                            new Builder()
                                    .title(Res.string("m4399_ope_warning"))
                                    .negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .positiveButton(Res.string("m4399_action_goon"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            setTitle(currentInfo() != null
                                                    ? currentInfo().downloadTexts.title
                                                    : Res.getString(Res.string("m4399_ope_box_upgrade_downloading")));
                                            startDownload();
                                        }
                                    })
                            , Res.string("m4399_ope_box_upgrade_traffic_tip")).show();
                } else {
                    setTitle(currentInfo() != null
                            ? currentInfo().downloadTexts.title
                            : Res.getString(Res.string("m4399_ope_box_upgrade_downloading")));
                    startDownload();
                }
            }
        }
        // The dialog is shown in every branch, including when a mobile-data confirmation is still
        // open.
        super.show();
    }

    /**
     * Hides the action buttons and shows only the pause button while the download runs.
     * GameBoxDownloader reports back through progressCallback.
     */
    private void startDownload() {
        // Re-enables the icon that onFinished disables after a failure.
        iconView.setEnabled(true);
        GameBoxDownloader.startTaskDownload(projection, progressCallback);

        setViewVisible(Res.id("m4399_ope_bd_ll_container_progress"), true);
        findViewById(Res.id("m4399_id_btn_container")).setVisibility(View.GONE);
        // The pause-only button's click handler was set by DownloadAction; only its label is set
        // here.
        String text = currentInfo() != null
                ? currentInfo().downloadTexts.pauseText
                : Res.getString(Res.string("m4399_ope_game_box_download_action_pause"));
        setViewText(Res.id("m4399_id_tv_negative_only"), text);
        setViewVisible(Res.id("m4399_id_tv_negative_only"), true);
    }

    /**
     * Read again on each call, so the texts follow the downloader's current info object. Callers
     * without a null check (initButtons, initView, DownloadAction) need it to be non-null.
     */
    private GameBoxInfo currentInfo() {
        return GameBoxDownloader.getGameBoxInfo();
    }

    /**
     * Does something only before the install step: it cancels the download, restores the
     * two-button row with a retry label and hides the pause-only button. Once started is true it
     * does nothing, so closing the dialog in the install or jump state leaves the download alone.
     */
    private void resetButtons() {
        if (!started) {
            GameBoxDownloader.cancelDownload();
            setViewTextRes(Res.id("m4399_id_tv_positive"), Res.string("m4399_action_retry"));
            findViewById(Res.id("m4399_id_btn_container")).setVisibility(View.VISIBLE);
            findViewById(Res.id("m4399_id_tv_negative_only")).setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the positive, negative and divider stubs that the steps later find by id. The
     * cancel handler set here is replaced once a step calls setActionButtonRes or setActionButton,
     * and touches outside the dialog do not close it.
     */
    @Override
    protected void initButtons() {
        setCanceledOnTouchOutside(false);
        inflateStub(Res.id("m4399_id_stub_positive_container"));
        inflateStub(Res.id("m4399_id_stub_negative_container"));
        inflateStub(Res.id("m4399_id_stub_vertical_divider"));
        TextView cancel = findViewById(Res.id("m4399_id_tv_negative"));
        cancel.setTextColor(Res.getColor(Res.color("m4399_ope_color_66000000")));
        cancel.setText(currentInfo().startTexts.negativeText);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (!started) {
                    resetButtons();
                }
            }
        });

        ((TextView) findViewById(Res.id("m4399_id_tv_negative_only")))
                .setTextColor(Res.getColor(Res.color("m4399_ope_color_66000000")));
    }

    /**
     * Paints the window root with a translucent color, caches the progress bar and icon views, and
     * loads the remote icon, falling back to a bundled drawable.
     */
    @Override
    protected void initView() {
        Window window = getWindow();
        if (window != null) {
            window.getDecorView().getRootView()
                    .setBackgroundColor(Res.getColor(Res.color("wbcf_translucent_background")));
        }

        progressBar = findViewById(Res.id("m4399_ope_bd_progress"));
        iconView = findViewById(Res.id("m4399_ope_box_download_dialog_iv_rtc"));
        NetworkImageView iconNiv = findViewById(Res.id("m4399_ope_bd_native_dialog_NetIv"));
        NetworkImageLoader
                .newInstance(3)
                .url(currentInfo().iconUrl)
                .extraHeaders("referer", "4399")
                .defaultImageResId(Res.drawable("m4399_pad_game_box_logo"))
                .into(iconNiv);

        // Status 8 is the only value the dialog treats as an already downloaded file, here, in
        // show and in installListener.
        runStep(projection.status() == 8
                ? new InstallAction(true) : new DownloadAction());
    }

    /**
     * Both buttons get the same listener, which then branches on the clicked view's id; the label
     * is given as a string resource id.
     */
    private void setActionButtonRes(int actionResId, View.OnClickListener listener) {
        TextView positive = findViewById(Res.id("m4399_id_tv_positive"));
        positive.setEnabled(true);
        positive.setText(actionResId);
        positive.setOnClickListener(listener);

        TextView negative = findViewById(Res.id("m4399_id_tv_negative"));
        negative.setEnabled(true);
        negative.setOnClickListener(listener);

    }

    /**
     * Same as setActionButtonRes, but takes a ready string as the label.
     */
    private void setActionButton(String actionMsg, View.OnClickListener listener) {
        TextView positive = findViewById(Res.id("m4399_id_tv_positive"));
        positive.setEnabled(true);
        positive.setText(actionMsg);
        positive.setOnClickListener(listener);

        TextView negative = findViewById(Res.id("m4399_id_tv_negative"));
        negative.setEnabled(true);
        negative.setOnClickListener(listener);
    }

    /**
     * Runs a step at once on the calling thread. A step's constructor side effects, as in
     * InstallAction, have already happened when the object was created.
     */
    private void runStep(Action action) {
        action.run();
    }

    /**
     * Expects exactly two numbers and prints each with two decimals followed by M, using the
     * default locale's decimal separator; for example, 1.5f and 20f give "1.50M / 20.00M".
     */
    private String formatSize(Object... sizes) {
        return String.format(Locale.getDefault(), "%.2fM / %.2fM", sizes);
    }

    /**
     * One UI state of the dialog; each implementation sets the title, texts and button listeners
     * for that state and sends event 261.
     */
    private interface Action {
        void run();
    }

    private class InstallAction implements Action {
        boolean autoInstall;

        /**
         * Creating this step already sets started and registers the package receiver, before run
         * is called.
         */
        public InstallAction(boolean autoInstall) {
            started = true;
            this.autoInstall = autoInstall;
            registerReceiver();
        }

        @Override
        public void run() {
            try {
                StatsReporter.report(261, new JSONObject()
                        .put("source", source)
                        .put("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_install"))).toString());
            } catch (Throwable t) {
                AlLog.e(t, " exception: %s", t.getMessage());
            }

            setTitle(currentInfo() != null
                    ? currentInfo().installTexts.title
                    : Res.getString(Res.string("m4399_ope_box_upgrade_download_complete")));

            TextView processState = findViewById(Res.id("m4399_ope_bd_tv_completed_size"));
            // total/total is written only when the size line is still empty and totalSize is
            // non-zero, so any text already on the size line is kept.
            if (processState != null
                    && TextUtils.isEmpty(processState.getText())
                    && projection.totalSize != 0) {
                processState.setText(formatSize(projection.totalSize, projection.totalSize));
            }
            // The bar is forced to 100 whatever progress was reported.
            progressBar.setProgress(100);

            setViewText(Res.id("m4399_id_tv_negative"), currentInfo() != null
                    ? currentInfo().installTexts.negativeText
                    : Res.getString(Res.string("m4399_ope_game_box_install_action_pause")));
            setActionButton(currentInfo() != null
                    ? currentInfo().installTexts.positiveText
                    : Res.getString(Res.string("m4399_ope_upd_install_now")), installListener);

            // Every construction shown passes true, so the installer is launched each time this
            // step runs.
            if (autoInstall) {
                App.install(projection.filepath());
            }
        }
    }

    /**
     * Returns to the downloading state: clears started, zeroes the bar, hides the progress area
     * until startDownload shows it, and points both buttons at retryListener.
     */
    private class DownloadAction implements Action {
        @Override
        public void run() {
            try {
                StatsReporter.report(261, new JSONObject()
                        .put("source", source)
                        .put("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_downloading"))).toString());
            } catch (Throwable t) {
                AlLog.e(t, " exception: %s", t.getMessage());
            }

            started = false;
            setTitle(currentInfo() != null
                    ? currentInfo().downloadTexts.title
                    : Res.getString(Res.string("m4399_ope_box_upgrade_downloading")));

            progressBar.setProgress(0);
            setViewVisible(Res.id("m4399_ope_bd_ll_container_progress"), false);
            setViewText(Res.id("m4399_id_tv_negative"), currentInfo().downloadTexts.pauseText);
            setActionButtonRes(Res.string("m4399_action_retry"), retryListener);
            // The pause-only button cancels and closes; resetButtons cancels here because started
            // was just set to false.
            TextView stopView = findViewById(Res.id("m4399_id_tv_negative_only"));
            stopView.setEnabled(true);
            stopView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetButtons();
                    dismiss();
                    try {
                        StatsReporter.report(262, new JSONObject()
                                .put("source", source)
                                .put("elements_name", ((TextView) v).getText())
                                .put("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_downloading"))).toString());
                    } catch (Throwable t) {
                        AlLog.e(t, " exception: %s", t.getMessage());
                    }
                }
            });
            // On mobile data the download waits for confirmation, and cancelling that dialog
            // starts nothing.
            if (Device.networkTypeIsMobile()) {
                new ConfirmDialog(getOwnerActivity(),
                        new Builder()
                                .title(Res.string("m4399_ope_warning"))
                                .negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .positiveButton(Res.string("m4399_action_goon"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startDownload();
                                    }
                                })
                        , Res.string("m4399_ope_box_upgrade_traffic_tip")).show();
            } else {
                startDownload();
            }
        }
    }

    /**
     * Turns byte counts into the size text and the bar percentage. For example, 5,242,880 of
     * 20,971,520 bytes shows "5.00M / 20.00M" and sets the bar to 25.
     */
    private class ProgressView {
        private final TextView sizeView;
        private final float totalSize;
        private long completedSize;

        public ProgressView(long completedSize, float totalSize) {
            this.totalSize = totalSize;
            sizeView = findViewById(Res.id("m4399_ope_bd_tv_completed_size"));
            this.completedSize = completedSize;
        }

        void updateProgress(long completedSize) {
            this.completedSize = completedSize;
            refreshText();
        }

        private void refreshText() {
            sizeView.setText(formatSize((completedSize / 1024f / 1024f), (totalSize / 1024f / 1024f)));
            // totalSize is a float, so this is float division; the cast truncates, so 99.9 percent
            // shows as 99.
            progressBar.setProgress((int) (completedSize / totalSize * 100));
        }
    }

    /**
     * Final state after the package has been added: the size line reports the app as installed,
     * and both buttons use jumpListener.
     */
    private class JumpAction implements Action {
        @Override
        public void run() {
            try {
                StatsReporter.report(261, new JSONObject()
                        .put("source", source)
                        .put("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_jump2box"))).toString());
            } catch (Throwable t) {
                AlLog.e(t, " exception: %s", t.getMessage());
            }
            // Unlike the other steps, the texts come from the SdkProvider config, not from
            // GameBoxDownloader's info; each empty text falls back to a built-in string.
            ProviderConfig.UpgradeSetting.Texts jumpSettings = SdkProvider.getInstance()
                    .getConfig().upgradeSetting.jumpTexts;
            setTitle(!TextUtils.isEmpty(jumpSettings.title)
                    ? jumpSettings.title
                    : Res.getString(Res.string("m4399_ope_box_upgrade_jump_to_box")));

            TextView state = findViewById(Res.id("m4399_ope_bd_tv_completed_size"));
            if (state != null) {
                state.setText(Res.string("m4399_ope_box_upgrade_box_installed"));
            }
            progressBar.setProgress(100);
            setViewText(Res.id("m4399_id_tv_negative"),
                    !TextUtils.isEmpty(jumpSettings.cancelText)
                            ? jumpSettings.cancelText
                            : Res.getString(Res.string("m4399_ope_box_upgrade_update_pause")));
            setActionButton(!TextUtils.isEmpty(jumpSettings.confirmText)
                    ? jumpSettings.confirmText
                    : Res.getString(Res.string("m4399_ope_box_upgrade_jump_to_immediately")), jumpListener);
        }
    }
}
