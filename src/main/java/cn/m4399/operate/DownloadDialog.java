/*
 * Shows a download prompt whose title, button labels and message come from the primary or
 * secondary entry of the game box info, chosen by useSecond. In the first constructor the positive
 * button goes through TrafficWarningListener, which may ask for confirmation on mobile data and
 * then calls startDownload to open an UpgradeDialog. The second constructor starts the
 * projection's download directly. initView fills in the message and an optional card, and label
 * clicks inside them come back through onFinished to UrlRouter. Button clicks and initView post
 * CouponEvent codes on XBus, and clicks are reported to StatsReporter.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.coupon.CouponEvent;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.xbus.XBus;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadDialog extends ActionDialog implements AlListener<String> {
    private final String message;

    /**
     * Reports the clicked button's text, with the trace as source and a state string read from
     * resources. Any Throwable, including a missing resource, is logged rather than thrown, so
     * reporting never breaks a click handler.
     */
    static void reportDownloadClick(String name, String text) {
        try {
            StatsReporter.report(262, new JSONObject().put("source", name).put("elements_name", text).put("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_download_did_not"))).toString());
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }

    /**
     * Read again on each call, so every use sees what GameBoxDownloader holds at that moment.
     */
    private GameBoxInfo dialogConfig() {
        return GameBoxDownloader.getGameBoxInfo();
    }

    /**
     * Positive label: the secondary text when useSecond is set. Otherwise it is the continue
     * string when the projection status is 4 or 8, else the primary text. projection.status() is
     * called only on the primary path, so projection must not be null there.
     */
    DownloadDialog(final Activity activity, final UrlProjection projection, final boolean useSecond, final String trace, final AlListener<Void> listener, final DialogInterface.OnDismissListener dismissListener) {
        super(activity, new AbsDialog.Builder().layout(Res.layout("m4399_ope_box_download_dialog_layout")).width(Res.dimen("m4399_dialog_width_medium")).cancelable(false).title((useSecond ? GameBoxDownloader.getGameBoxInfo().secondary : GameBoxDownloader.getGameBoxInfo().primary).title).negativeButton((useSecond ? GameBoxDownloader.getGameBoxInfo().secondary : GameBoxDownloader.getGameBoxInfo().primary).negativeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The caller's dismiss listener is called directly from this click, before the
                // dialog dismisses, not through setOnDismissListener.
                dismissListener.onDismiss(dialog);
                dialog.dismiss();
                // The reported text is the same negative label that the builder put on the button.
                DownloadDialog.reportDownloadClick(trace, (useSecond ? GameBoxDownloader.getGameBoxInfo().secondary : GameBoxDownloader.getGameBoxInfo().primary).negativeText);
                XBus.singleton().post(CouponEvent.obtain(3));
            }
        }).positiveButton(useSecond ? GameBoxDownloader.getGameBoxInfo().secondary.positiveText : projection.status() == 4 || projection.status() == 8 ? Res.getString(Res.string("m4399_ope_game_box_download_action_continue")) : GameBoxDownloader.getGameBoxInfo().primary.positiveText, new TrafficWarningListener(trace, useSecond, projection, activity, listener, dismissListener)));

        // Set after super returns, so the builder chain above cannot use it; initView reads it
        // later.
        this.message = (useSecond ? dialogConfig().secondary : dialogConfig().primary).message;
        // The owner activity is the one onFinished passes to UrlRouter.
        setOwnerActivity(activity);
    }

    /**
     * This variant skips the traffic check and UpgradeDialog. Only status 4 selects the continue
     * label here, and the positive click starts the download straight away.
     */
    DownloadDialog(Activity activity, final UrlProjection projection, final boolean useSecond, final String trace) {
        super(activity, new AbsDialog.Builder().layout(Res.layout("m4399_ope_box_download_dialog_layout")).width(Res.dimen("m4399_dialog_width_medium")).cancelable(false).title((useSecond ? GameBoxDownloader.getGameBoxInfo().secondary : GameBoxDownloader.getGameBoxInfo().primary).title).negativeButton((useSecond ? GameBoxDownloader.getGameBoxInfo().secondary : GameBoxDownloader.getGameBoxInfo().primary).negativeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DownloadDialog.reportEvent(197, trace);
                XBus.singleton().post(CouponEvent.obtain(3));
            }
        }).positiveButton(useSecond ? GameBoxDownloader.getGameBoxInfo().secondary.positiveText : projection.status() == 4 ? Res.getString(Res.string("m4399_ope_game_box_download_action_continue")) : GameBoxDownloader.getGameBoxInfo().primary.positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A null projection can only reach this point when useSecond is set, because
                // otherwise the label choice above already called projection.status().
                if (projection != null) {
                    projection.download();
                    ActivityExt.toast(Res.string("m4399_download_toast_running"));
                }
                // Secondary and primary clicks report different event codes, while both post the
                // same coupon event.
                DownloadDialog.reportEvent(useSecond ? 198 : 196, trace);
                XBus.singleton().post(CouponEvent.obtain(3));
            }
        }));
        this.message = (useSecond ? dialogConfig().secondary : dialogConfig().primary).message;
        setOwnerActivity(activity);
    }

    /**
     * The caller's builder supplies the title and buttons. Here only the layout, the width and
     * non-cancelable are forced, and an empty message falls back in initView.
     */
    public DownloadDialog(Activity activity, AbsDialog.Builder builder, String message) {
        super(activity, builder.layout(Res.layout("m4399_ope_box_download_dialog_layout")).width(Res.dimen("m4399_dialog_width_medium")).cancelable(false));
        this.message = message;
        setOwnerActivity(activity);
    }

    @Override
    protected void initView() {
        // getWindow may return null, so the translucent root background is applied only when a
        // window exists.
        if (this.getWindow() != null) {
            this.getWindow().getDecorView().getRootView().setBackgroundColor(Res.getColor(Res.color("wbcf_translucent_background")));
        }

        AlignTextView content = this.findViewById(Res.id("m4399_ope_box_download_dialog_content"));
        // fall back to the default message when none was configured
        String newMessage = TextUtils.isEmpty(this.message) ? dialogConfig().primary.message : this.message;
        content.setContent(newMessage, Res.color("m4399_ope_color_de000000"), 2.0F, 14);
        // Registers this dialog as the label click listener, so tapped labels arrive in onFinished
        // with their data.
        content.setOnALabelClick(this);
        // The card shows only when both its image URL and its content are non-empty; otherwise it
        // keeps the visibility set in the layout.
        if (AlText.nonEmpty(dialogConfig().cardImageUrl, dialogConfig().cardContent)) {
            this.setViewVisible(Res.id("m4399_ope_box_download_dialog_card_ll"), true);
            ((NetworkImageView) this.findViewById(Res.id("m4399_ope_box_download_dialog_NetIv"))).setImageUrl(dialogConfig().cardImageUrl);
            AlignTextView cardContent = this.findViewById(Res.id("m4399_ope_box_download_dialog_card_content"));
            cardContent.setContent(dialogConfig().cardContent, Res.color("m4399_ope_color_bind_skip"), 2.0F, 11);
            cardContent.setOnALabelClick(this);
        }

        // Posted at the end of every initView run, after both texts are filled.
        XBus.singleton().post(CouponEvent.obtain(4));
    }

    public void onFinished(AlResult<String> result) {
        // Hands the clicked label's data to UrlRouter, together with the owner activity that each
        // constructor sets.
        UrlRouter.route(this.getOwnerActivity(), this, result.data());
    }

    // returns false only when the download cannot start for lack of network
    public static boolean startDownload(Activity activity, UrlProjection projection, String trace, AlListener<Void> callback, DialogInterface.OnDismissListener dismissListener) {
        if (projection != null) {
            // Status 8 skips the network check. For that status the user gets an install tip, and
            // the UpgradeDialog still opens.
            if (projection.status() != 8 && Device.noAvailableNetwork()) {
                ActivityExt.toast(Res.string("m4399_ope_game_box_net_error_tip2"));
                return false;
            } else {
                if (projection.status() == 8) {
                    ActivityExt.toast(Res.string("m4399_ope_box_upgrade_download_please_install_tip"));
                }

                (new UpgradeDialog(activity, projection, trace, callback, dismissListener)).show();
                return true;
            }
        } else {
            // A null projection shows an error toast but returns true, so callers still dismiss
            // their dialog.
            ActivityExt.toast(Res.string("m4399_ope_game_box_upgrade_invalid_parameter"));
            return true;
        }
    }

    public static void reportEvent(int event, String trace) {
        try {
            // A JSONException is printed, not rethrown, so the event is silently dropped.
            StatsReporter.report(event, (new JSONObject()).put("intent_external_trace", trace).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
