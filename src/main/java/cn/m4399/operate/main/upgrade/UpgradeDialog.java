/*
 * Drives an in-app upgrade dialog through a chain of steps that all reuse the same views.
 * CheckStep asks UpgradeLauncher for the latest release, then either SizeStep offers a download or
 * InstallStep offers to install a file that is already prepared. A download runs through
 * downloadClickListener, startDownload and downloadProgress, whose finish builds
 * InstallStep(true); that step applies the upgrade after a delay and reports back through
 * installProgress. Each step rewrites the title, the state text and the one positive button, and
 * setProgressVisible swaps that button for a spinner while work runs. A compulsory release drops
 * the negative button, blocks cancelling and turns back presses into a two-press quit.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.GameBoxRouter;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.UpgradeSource;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The main pop dialog of update.
 */
class UpgradeDialog extends AbsDialog {
    // Two clicks to exit in compel updating within 2 seconds.
    private static final long BACK_PRESS_INTERVAL = 2000;
    // Flag for entering the installing state.
    private boolean installing = false;

    /**
     * One counter serves the whole dialog, so the download path and the install path share the
     * same retry budget.
     */
    private final RetryCounter retryCounter = new RetryCounter();
    /**
     * Starts as the info handed to the constructor and is replaced by the result of a successful
     * check in CheckStep, so later steps read the checked release's sizes, version and
     * prepared-file state.
     */
    private GameUpgradeInfo upgradeInfo;
    /**
     * Zero means no earlier press, so the first back press in compulsory mode always takes the
     * hint branch, because now minus zero is far above the two-second interval.
     */
    private long lastBackPressTime = 0;

    /**
     * Initiate a dialog instance for updating with the given activity context and the information
     * of the latest release of game.
     *
     * @param context current activity for updating.
     * @param upgradeInfo info of the latest release
     */
    public UpgradeDialog(Activity context, GameUpgradeInfo upgradeInfo) {
        // Cancelling is allowed only when the release is not compulsory; the width comes from a
        // dimension resource and the content from the native upgrade layout.
        super(context, new Builder()
                .cancelable(!upgradeInfo.isCompel())
                .width(Res.dimen("m4399_dialog_width_medium"))
                .layout(Res.layout("m4399_ope_upgrade_dialog_native")));
        // The owner activity is kept so the GameBox router and the mobile-data ConfirmDialog can
        // be started from it later.
        setOwnerActivity(context);
        this.upgradeInfo = upgradeInfo;
    }

    @Override
    protected void initView() {
        // Upgrade box button
        View boxEntrance = findViewById(Res.id("m4399_ope_id_ll_box_upgrade"));
        // The GameBox entrance is shown only when the upgrade info asks for it; GONE also frees
        // its space in the layout.
        boxEntrance.setVisibility(upgradeInfo.gameBoxButtonVisibility() ? View.VISIBLE : View.GONE);
        boxEntrance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Try to use GameBox to update Game's version.
                UpgradeSource.set(1);

                // The source is recorded before the router is prepared and started on the owner
                // activity, and this dialog is left open while GameBox handles the update.
                new GameBoxRouter()
                        .from(Res.string("m4399_ope_upd_check_external_update_trace"))
                        .prepare()
                        .start(getOwnerActivity());
                // Each report builds a JSON object of pop type, function state (chosen by whether
                // the release is compulsory) and element name; any failure, including a
                // JSONException, is only logged, so reporting can never break the click.
                try {
                    StatsReporter.report(265, new JSONObject()
                            .put("pop_type", Res
                                    .getString(Res.string("m4399_ope_report_udp_type_inner")))
                            .put("function_state", Res.getString(Res
                                    .string(upgradeInfo.isCompel() ? "m4399_ope_report_udp_function_update"
                                            : "m4399_ope_report_udp_function_not_update")))
                            .put("elements_name", Res
                                    .getString(Res.string("m4399_ope_report_udp_element_use_box")))
                            .toString());
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
            }
        });

        // The desc for new features
        TextView message = findViewById(Res.id("m4399_ope_upd_tv_message"));
        // HTML rendering collapses raw line breaks, so each CRLF pair is turned into a br tag
        // first; a bare LF is not matched and would be collapsed.
        message.setText(
                Html.fromHtml(upgradeInfo.upgradeMsg().replaceAll("\r\n", "<br/>")));

        // The release time of the package
        TextView releaseTime = findViewById(Res.id("m4399_ope_upd_tv_time"));
        // dateline() is handed to Date as epoch milliseconds and printed as year-month-day in the
        // device's default locale and time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(upgradeInfo.dateline()));
        releaseTime.setText(Res.getString(Res.string("m4399_ope_upd_time"), time));

        // Only the first step runs here; no network work starts until its button is pressed.
        runStep(new CheckStep());
    }

    /**
     * Steps for checking the upgrading state.
     */
    private class CheckStep implements UpgradeStep {
        @Override
        public void execute() {
            // The info container is shown, the progress container hidden and the state text
            // cleared, so text left by an earlier step does not linger.
            setViewVisible(Res.id("m4399_ope_upd_ll_container_info"), true);
            setViewText(Res.id("m4399_ope_upd_tv_state"), "");
            setViewVisible(Res.id("m4399_ope_upd_ll_container_progress"), false);
            // The title format takes the version name of the release as its argument.
            setTitle(Res.getString(Res.string("m4399_ope_upd_title"), upgradeInfo.apkVersionName()));
            View.OnClickListener onCheckClickedListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCheck();

                    try {
                        StatsReporter.report(265, new JSONObject()
                                .put("pop_type", Res
                                        .getString(Res.string("m4399_ope_report_udp_type_inner")))
                                .put("function_state", Res.getString(Res
                                        .string(upgradeInfo.isCompel() ? "m4399_ope_report_udp_function_update"
                                                : "m4399_ope_report_udp_function_not_update")))
                                .put("elements_name", Res
                                        .getString(Res.string("m4399_ope_report_udp_element_update_now")))
                                .toString());
                    } catch (Throwable e) {
                        AlLog.e(e, " exception: %s", e.getMessage());
                    }
                }
            };
            // The same listener stays on the button after a failed check, so pressing the
            // relabelled Retry button simply runs startCheck again.
            setPositiveButton(Res.string("m4399_ope_upd_now"), onCheckClickedListener);
        }

        private void startCheck() {
            // onStart shows the spinner in place of the button; onFinished decides the next step
            // from the result code.
            UpgradeLauncher.checkUpgrade(new UpgradeProgress<UpgradeInfo>() {
                @Override
                public void onStart() {
                    setProgressVisible(true);
                    setViewTextRes(Res.id("m4399_ope_upd_tv_state"), Res.string("m4399_ope_upd_check_state"));
                }

                @Override
                public void onFinished(int code, String msg, UpgradeInfo result) {
                    // These two codes only log a warning and change nothing on screen, so the
                    // spinner from onStart stays visible and the button stays hidden.
                    if (code == 10501 || code == 610) {
                        UpgradeLauncher.logger.w(msg);
                    } else if (code != 200) {
                        // Any other non-200 code shows the message, relabels the button to Retry
                        // and brings it back by hiding the spinner.
                        ActivityExt.toast(msg);
                        // Here will change its button text to 'Retry'.
                        setViewTextRes(Res.id("m4399_id_tv_positive"), Res.string("m4399_action_retry"));
                        setProgressVisible(false);
                    } else {
                        // The cast requires the checked result to be a GameUpgradeInfo; the fresh
                        // info replaces the one from the constructor.
                        upgradeInfo = (GameUpgradeInfo) result;

                        // A file already on disk skips the download and goes straight to the
                        // install button; otherwise the sizes are shown with a download button.
                        runStep(upgradeInfo.havePreparedFile() ? new InstallStep(false) : new SizeStep());
                    }
                }
            });
        }
    }

    /**
     * Steps for idling to download.
     */
    private class SizeStep implements UpgradeStep {
        @Override
        public void execute() {
            // The title is set again because the version name may have changed after the check
            // replaced upgradeInfo.
            setTitle(Res.getString(Res.string("m4399_ope_upd_title"), upgradeInfo.apkVersionName()));
            setViewVisible(Res.id("m4399_ope_upd_ll_container_info"), true);
            setViewVisible(Res.id("m4399_ope_upd_ll_container_progress"), false);

            TextView sizeView = findViewById(Res.id("m4399_ope_upd_tv_state"));
            // The state view doubles as the size line in this step.
            sizeView.setText(buildSizeText());
            setProgressVisible(false);
            // Hiding the spinner brings the positive button back, now wired to the shared download
            // listener.
            setPositiveButton(Res.string("m4399_ope_upd_action_download"), downloadClickListener);
        }

        private CharSequence buildSizeText() {
            // Bytes are divided twice by 1024 in float and printed with one decimal; for example
            // 52428800 bytes gives "50.0M".
            final String apkSizeStr = formatText("%.1fM", upgradeInfo.apkSizeByte() / 1024f / 1024);
            final int colorPrimary = Res.getColor(Res.color("m4399_ope_color_primary"));

            // With a patch, the patch size is shown in the primary colour and the full APK size is
            // shown struck through beside it; for example a 5242880-byte patch and a 52428800-byte
            // APK read "5.0M" and a struck "50.0M".
            if (upgradeInfo.hasPatch()) {
                String patchSizeStr = formatText(
                        "%.1fM", upgradeInfo.patchSizeByte() / 1024f / 1024);
                return AlText.spanFormat(Res.string("m4399_ope_upd_fmt_patch_size"),
                        new Pair<String, CharacterStyle[]>(
                                patchSizeStr,
                                new CharacterStyle[] {new ForegroundColorSpan(colorPrimary)}
                        ),
                        new Pair<String, CharacterStyle[]>(
                                apkSizeStr,
                                new CharacterStyle[]{ new ForegroundColorSpan(colorPrimary), new StrikethroughSpan() }
                        ));
            } else {
                // Without a patch, only the full APK size is shown in the primary colour.
                return AlText.spanFormat(Res.string("m4399_ope_upd_fmt_apk_size"),
                        new Pair<String, CharacterStyle[]>(
                                apkSizeStr,
                                new CharacterStyle[]{ new ForegroundColorSpan(colorPrimary) }
                        ));
            }
        }
    }

    /**
     * Steps for installing the prepared package.
     */
    private class InstallStep implements UpgradeStep {
        /**
         * True when the step follows a download that just finished, so the upgrade is applied at
         * once instead of waiting for a click.
         */
        private final boolean patchReady;

        public InstallStep(boolean patchReady) {
            this.patchReady = patchReady;
            // This flag is set as soon as an install step is built, and
            // onWindowFocusChanged reads it to rewrite the state text.
            installing = true;
        }

        @Override
        public void execute() {
            // The state text is written here once and again in onWindowFocusChanged, using the
            // same size format.
            setTitle(Res.getString(Res.string("m4399_ope_upd_install_title"), upgradeInfo.apkVersionName()));
            setViewVisible(Res.id("m4399_ope_upd_ll_container_info"), true);
            setViewVisible(Res.id("m4399_ope_upd_ll_container_progress"), false);

            TextView stateView = findViewById(Res.id("m4399_ope_upd_tv_state"));
            // Hint for the downloaded size
            final String curStr = formatText("%.1fM", upgradeInfo.upgradeSize() / 1024f / 1024);
            final int colorPrimary = Res.getColor(Res.color("m4399_ope_color_primary"));
            stateView.setText(AlText.spanFormat(Res.string("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<String, CharacterStyle[]>(
                            curStr,
                            new CharacterStyle[]{new ForegroundColorSpan(colorPrimary)}
                    ),
                    new Pair<String, CharacterStyle[]>(
                            Res.getString(Res.string("m4399_ope_upd_fmt_downloaded")),
                            new CharacterStyle[]{new ForegroundColorSpan(colorPrimary)}
                    )
            ));

            // Just downloaded: apply the upgrade after a short delay.
            if (patchReady) {
                // The one-second delay is posted on the main looper, so applyUpgrade runs on the
                // UI thread; the spinner from startDownload stays shown meanwhile and
                // installProgress takes over the state text.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeLauncher.applyUpgrade(upgradeInfo, installProgress);
                    }
                }, 1000);
                // Returning here leaves the positive button hidden, so the user cannot start a
                // second install while the automatic one runs.
                return;
            }

            // The button for installing now
            setProgressVisible(false);
            // For a file that was already prepared, the user starts the install by clicking; the
            // report is sent before applyUpgrade.
            setPositiveButton(Res.string("m4399_ope_upd_install_now"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                StatsReporter.report(265, new JSONObject()
                                        .put("pop_type", Res
                                                .getString(Res.string("m4399_ope_report_udp_type_inner")))
                                        .put("function_state", Res.getString(Res
                                                .string(upgradeInfo.isCompel() ? "m4399_ope_report_udp_function_update"
                                                        : "m4399_ope_report_udp_function_not_update")))
                                        .put("elements_name", Res
                                                .getString(Res.string("m4399_ope_report_udp_element_install_now")))
                                        .toString());
                            } catch (Throwable e) {
                                AlLog.e(e, " exception: %s", e.getMessage());
                            }
                            UpgradeLauncher.applyUpgrade(upgradeInfo, installProgress);
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        // A non-compulsory release takes the normal back behaviour, which dismisses the dialog
        // since it was built as cancelable.
        if (!upgradeInfo.isCompel()) {
            super.onBackPressed();
            return;
        }

        long now = System.currentTimeMillis();
        // Two presses are needed within 2000 ms; for example presses at 0 and 1500 ms quit, while
        // presses at 0 and 2500 ms only show the hint again and restart the window.
        if (now - lastBackPressTime < BACK_PRESS_INTERVAL) {
            // Close the dialog and quit the game.
            dismiss();
            // The dialog is dismissed before the forced quit, which uses the SDK's application
            // context rather than the owner activity.
            App.forceQuit(SdkProvider.getInstance().getAppContext());
        } else {
            ActivityExt.toast(Res.string("m4399_ope_upd_force_hint"));
            // The time is stored only on the hint branch, so each hint opens a new two-second
            // window.
            lastBackPressTime = now;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The spinner animation is applied again only when the spinner is visible, since regaining
        // focus does not restart it.
        super.onWindowFocusChanged(hasFocus);
        // Restore progress animations.
        ImageView circleProgress = findViewById(Res.id("m4399_id_iv_cpb"));
        if (circleProgress != null && circleProgress.getVisibility() == View.VISIBLE) {
            CircleProgressController.apply(circleProgress);
        }
        // Reset the message for download size after resuming
        if (installing) {
            final String curStr = formatText("%.1fM", upgradeInfo.upgradeSize() / 1024f / 1024);
            final int colorPrimary = Res.getColor(Res.color("m4399_ope_color_primary"));
            setViewText(Res.id("m4399_ope_upd_tv_state"), AlText.spanFormat(
                    Res.string("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<String, CharacterStyle[]>(
                            curStr,
                            new CharacterStyle[]{new ForegroundColorSpan(colorPrimary)}
                    ),
                    new Pair<String, CharacterStyle[]>(
                            Res.getString(Res.string("m4399_ope_upd_fmt_downloaded")),
                            new CharacterStyle[] { new ForegroundColorSpan(colorPrimary) }
                    )
            ));
        }
    }

    @Override
    public void show() {
        // The show report (code 264) is sent after the dialog is shown and carries no element
        // name; a failure is only logged.
        super.show();
        try {
            StatsReporter.report(264, new JSONObject()
                    .put("pop_type",
                            Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                    .put("function_state", Res
                            .getString(Res.string(upgradeInfo.isCompel() ? "m4399_ope_report_udp_function_update"
                                    : "m4399_ope_report_udp_function_not_update")))
                    .toString());
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }

    @Override
    protected void initButtons() {
        // Touches outside never close the dialog, even when it is cancelable; only back or the
        // negative button can close it.
        setCanceledOnTouchOutside(false);

        // Positive button as default.
        inflateStub(Res.id("m4399_id_stub_positive_container"));

        // A non-compulsory release gets a negative button and a divider inflated from stubs; a
        // compulsory one keeps only the positive button.
        if (!upgradeInfo.isCompel()) {
            inflateStub(Res.id("m4399_id_stub_negative_container"));
            inflateStub(Res.id("m4399_id_stub_vertical_divider"));
            TextView negative = findViewById(Res.id("m4399_id_tv_negative"));
            negative.setText(Res.string("m4399_ope_upd_action_next_time"));
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the report, so a reporting failure cannot
                    // keep it open.
                    dismiss();
                    try {
                        StatsReporter.report(265, new JSONObject()
                                .put("pop_type", Res
                                        .getString(Res.string("m4399_ope_report_udp_type_inner")))
                                .put("function_state", Res.getString(Res
                                        .string(upgradeInfo.isCompel() ? "m4399_ope_report_udp_function_update"
                                                : "m4399_ope_report_udp_function_not_update")))
                                .put("elements_name", Res
                                        .getString(Res.string("m4399_ope_report_udp_element_next_time")))
                                .toString());
                    } catch (Throwable e) {
                        AlLog.e(e, " exception: %s", e.getMessage());
                    }
                }
            });
        } else {
            // With only one button, a single-button background replaces the default positive one.
            findViewById(Res.id("m4399_id_tv_positive"))
                    .setBackgroundResource(Res.drawable("m4399_ope_support_dialog_btn_single_bg"));
        }
    }

    /**
     * Progress of preparing the new package for installing.
     */
    private final UpgradeProgress<Void> installProgress = new UpgradeProgress<Void>() {
        @Override
        public void onStart() {
            // The state text moves to the preparing message as soon as applying begins.
            setViewTextRes(Res.id("m4399_ope_upd_tv_state"),
                    Res.string("m4399_ope_upd_install_state_preparing"));
        }

        @Override
        public void onProgress(long... progress) {
            long state = progress[0];

            // Only the first value is read; 4 switches the text to the merge message, 5 ends with
            // an empty text and the install button back, and any other value changes nothing.
            if (state == 4L) {
                setViewTextRes(Res.id("m4399_ope_upd_tv_state"), Res.string("m4399_ope_upd_state_merge"));
            } else if (state == 5L) {
                // The new package is ready to install.
                setProgressVisible(false);
                setViewText(Res.id("m4399_ope_upd_tv_state"), "");

                // The button now uses installClickListener, so a click applies the upgrade again
                // with the same progress callbacks.
                setPositiveButton(Res.string("m4399_ope_upd_install_now"), installClickListener);
            }
        }

        @Override
        public void onFinished(int ret, String message, Void result) {
            // Zero counts as success and leaves the screen as onProgress last set it.
            if (ret != 0) {
                ActivityExt.toast(message);

                // The install button returns only while the shared counter still allows retries;
                // otherwise only the message is shown and the spinner remains.
                if (retryCounter.canRetry()) {
                    setProgressVisible(false);

                    setPositiveButton(Res.string("m4399_ope_upd_install_now"), installClickListener);
                }
            }
        }
    };

    /**
     * When the new package is ready, user could click to install.
     */
    private final View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                StatsReporter.report(265, new JSONObject()
                        .put("pop_type", Res
                                .getString(Res.string("m4399_ope_report_udp_type_inner")))
                        .put("function_state", Res.getString(
                                Res.string(upgradeInfo.isCompel()
                                        ? "m4399_ope_report_udp_function_update"
                                        : "m4399_ope_report_udp_function_not_update")))
                        .put("elements_name", Res
                                .getString(Res.string("m4399_ope_report_udp_element_install_now")))
                        .toString());
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }

            // The same installProgress instance is reused, so each new attempt updates the same
            // state view and button.
            UpgradeLauncher.applyUpgrade(upgradeInfo, installProgress);
        }
    };

    /**
     * Counts retries after failures.
     */
    private static class RetryCounter {
        private static final int MAX_RETRIES = 5;
        private int retries;

        public boolean canRetry() {
            // The check is inclusive, so canRetry stays true for counts 0 to 5 and turns false
            // only after the sixth increment.
            return retries <= MAX_RETRIES;
        }

        public void increment() {
            ++retries;
        }
    }

    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The element name is the current text of the clicked button, so a click on the
                // relabelled Retry button is reported under that text.
                StatsReporter.report(265, new JSONObject()
                        .put("pop_type", Res
                                .getString(Res.string("m4399_ope_report_udp_type_inner")))
                        .put("function_state", Res
                                .getString(Res.string(upgradeInfo.isCompel() ? "m4399_ope_report_udp_function_update"
                                        : "m4399_ope_report_udp_function_not_update")))
                        .put("elements_name", ((TextView) v).getText())
                        .toString());
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }

            // On mobile data a confirm dialog warns about traffic and the download starts only
            // through its continue button; cancel just closes that dialog.
            if (Device.networkTypeIsMobile()) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // confirmed to download now.
                        startDownload();
                    }
                };

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                // The confirm dialog is built on the owner activity, so it appears over the game
                // rather than being tied to this dialog's window.
                new ConfirmDialog(getOwnerActivity(), new Builder()
                        .title(Res.string("m4399_ope_warning"))
                        .negativeButton(Res.string("m4399_action_cancel"), cancelListener)
                        .positiveButton(Res.string("m4399_action_goon"), listener),
                        Res.string("m4399_ope_upd_traffic_tip")).show();
            } else {
                // Not on mobile data, download now.
                startDownload();
            }
        }
    };

    private void startDownload() {
        // The download is started first, then the progress container and spinner are shown;
        // downloadProgress.onStart then hides the info container.
        UpgradeLauncher.download(upgradeInfo, downloadProgress);

        setViewVisible(Res.id("m4399_ope_upd_ll_container_progress"), true);
        setProgressVisible(true);
    }

    /**
     * Update the progress views.
     */
    private final UpgradeProgress<Void> downloadProgress = new UpgradeProgress<Void>() {
        // Created on the first progress callback and reused for the rest of the dialog's life, so
        // one refresh loop runs per dialog.
        private ProgressRefresher refresher;

        @Override
        public void onStart() {
            // Hide the info views
            setViewVisible(Res.id("m4399_ope_upd_ll_container_info"), false);
        }

        @Override
        public void onProgress(long... details) {
            // The first callback sets the starting position and the total; details[0] is read as
            // downloaded bytes and details[1] as total bytes.
            if (refresher == null) {
                refresher = new ProgressRefresher(details[0], details[1]);
                refresher.startRefreshing();
            }
            // Each callback only stores the latest count; the views are redrawn on the refresher's
            // own 600 ms schedule, not on every callback.
            refresher.setDownloadedBytes(details[0]);
        }

        @Override
        public void onFinished(int ret, String message, Void result) {
            // Only codes other than 0 and -1 are failures; both 0 and -1 move on to the install
            // step.
            if (ret != 0 && ret != -1) {
                setProgressVisible(false);
                ActivityExt.toast(message);

                // While retries remain, the counter is raised and the button restarts the full
                // download flow, mobile-data check included.
                if (retryCounter.canRetry()) {
                    retryCounter.increment();
                    setPositiveButton(Res.string("m4399_action_retry"), downloadClickListener);
                } else {
                    // After the limit is reached the Retry button only shows the limit message and
                    // reports the click; no download starts.
                    setPositiveButton(Res.string("m4399_action_retry"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityExt.toast(Res.string("m4399_ope_upd_retry_exceed"));

                            try {
                                StatsReporter.report(265, new JSONObject()
                                        .put("pop_type", Res
                                                .getString(Res.string("m4399_ope_report_udp_type_inner")))
                                        .put("function_state", Res.getString(Res
                                                .string(upgradeInfo.isCompel() ? "m4399_ope_report_udp_function_update"
                                                        : "m4399_ope_report_udp_function_not_update")))
                                        .put("elements_name", ((TextView) v).getText())
                                        .toString());
                            } catch (Throwable e) {
                                AlLog.e(e, " exception: %s", e.getMessage());
                            }
                        }
                    });
                }
            } else {
                // patchReady true makes the install step apply the upgrade by itself after its
                // delay.
                runStep(new InstallStep(true));
            }
        }
    };

    /**
     * Redraws speed, size and the progress bar on a fixed 600 ms loop posted to the speed view,
     * which runs it on the UI thread.
     */
    private class ProgressRefresher {
        public static final int REFRESH_INTERVAL_MS = 600;

        private final float totalBytes;
        private final TextView speedView;
        private final TextView sizeView;
        private final ProgressBar progressBar;
        private long downloadedBytes;
        private long lastBytes;

        /**
         * The total arrives as a long and is stored as a float, so later divisions are done in
         * floating point.
         */
        public ProgressRefresher(long position, float total) {
            this.totalBytes = total;

            speedView = findViewById(Res.id("m4399_ope_upd_tv_speed"));
            sizeView = findViewById(Res.id("m4399_ope_upd_tv_completed_size"));
            progressBar = findViewById(Res.id("m4399_ope_upd_progress"));
            // lastBytes starts equal to the position, so the first refresh reports a speed of 0.0
            // KB/S.
            downloadedBytes = this.lastBytes = position;
        }

        private void refreshViews() {
            // Download speed.
            this.speedView.setText(formatSpeed());
            // Progress for downloaded bytes.
            this.sizeView.setText(
                    formatText("%.1fM / %.1fM",
                            downloadedBytes / 1024f / 1024f,
                            totalBytes / 1024f / 1024f));
            // Because totalBytes is a float the ratio is not cut to zero; for example 5242880 of
            // 20971520 bytes gives 25.
            this.progressBar.setProgress((int) (downloadedBytes / totalBytes * 100));
        }

        void startRefreshing() {
            // The first refresh is posted with no delay, and each run reposts itself while bytes
            // remain.
            this.speedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                    // lastBytes is set after drawing, so the next speed is measured over the next
                    // interval only.
                    lastBytes = downloadedBytes;
                    // Reschedule this task until completed
                    if (downloadedBytes < totalBytes) {
                        // The loop stops once the downloaded count reaches the total; if the count
                        // never gets there, the loop keeps running.
                        speedView.postDelayed(this, REFRESH_INTERVAL_MS);
                    }
                }
            }, 0);
        }

        void setDownloadedBytes(long bytes) {
            this.downloadedBytes = bytes;
        }

        private String formatSpeed() {
            // The byte difference is divided by 614.4 (1024 times 0.6 s); for example 307200 bytes
            // give "500.0 KB/S" and 1228800 bytes give 2000 KB/s, shown as "2.0 M/S".
            float speedKb = (downloadedBytes - lastBytes) / (1024f * REFRESH_INTERVAL_MS / 1000);
            return speedKb < 1024
                    ? formatText("%.1f KB/S", speedKb)
                    : formatText("%.1f M/S", speedKb / 1024);
        }
    }

    private void setProgressVisible(boolean visible) {
        // The spinner and the positive button are never shown at once: showing one hides the
        // other.
        setViewVisible(Res.id("m4399_id_tv_positive"), !visible);

        ImageView circleProgress = findViewById(Res.id("m4399_id_iv_cpb"));
        if (visible) {
            // The animation is applied before the view is made visible, so it is already running
            // when it appears.
            CircleProgressController.apply(circleProgress);

            setViewVisible(Res.id("m4399_id_iv_cpb"), true);
        } else {
            setViewVisible(Res.id("m4399_id_iv_cpb"), false);
            // Clearing the drawable on hide stops the spinner's animated image from staying
            // attached to the view.
            circleProgress.setImageDrawable(null);
        }
    }

    private void setPositiveButton(int textResId, View.OnClickListener listener) {
        TextView positive = findViewById(Res.id("m4399_id_tv_positive"));
        // Every step and callback sets the button through here, so it is always enabled again,
        // relabelled, and its earlier listener replaced.
        positive.setEnabled(true);
        positive.setText(textResId);
        positive.setOnClickListener(listener);
    }

    private interface UpgradeStep {
        void execute();
    }

    /**
     * A step runs at once on the calling thread; steps keep no state in the dialog apart from the
     * flag set by InstallStep.
     */
    private void runStep(UpgradeStep step) {
        step.execute();
    }

    private String formatText(String fmt, Object... args) {
        // Uses the default locale, so the decimal separator in sizes and speeds follows the device
        // settings.
        return String.format(Locale.getDefault(), fmt, args);
    }
}
