/*
 * Handles the positive button of the first DownloadDialog constructor and keeps its arguments for
 * later calls. Each click reports the button's label. Off mobile data it calls startDownload at
 * once. On mobile data it opens a confirmation whose continue button makes the same call through
 * TrafficGoOnListener, passing along the download dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.download.UrlProjection;

class TrafficWarningListener implements DialogInterface.OnClickListener {
    final String trace;
    final boolean useSecond;
    final UrlProjection projection;
    final Activity activity;
    final AlListener listener;
    final DialogInterface.OnDismissListener dismissListener;

    TrafficWarningListener(String trace, boolean useSecond, UrlProjection projection, Activity activity, AlListener listener, DialogInterface.OnDismissListener dismissListener) {
        this.trace = trace;
        this.useSecond = useSecond;
        this.projection = projection;
        this.activity = activity;
        this.listener = listener;
        this.dismissListener = dismissListener;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Rebuilds the label shown on the button so the report matches it; status 4 or 8 selected
        // the continue text. projection must not be null when useSecond is false.
        DownloadDialog.reportDownloadClick(this.trace, this.useSecond ? GameBoxDownloader.getGameBoxInfo().secondary.positiveText : (this.projection.status() != 4 && this.projection.status() != 8 ? GameBoxDownloader.getGameBoxInfo().primary.positiveText : Res.getString(Res.string("m4399_ope_game_box_download_action_continue"))));
        if (!Device.networkTypeIsMobile()) {
            // The download dialog stays open when startDownload returns false, which happens when
            // there is no available network.
            if (DownloadDialog.startDownload(this.activity, this.projection, this.trace, this.listener, this.dismissListener)) {
                dialog.dismiss();
            }
        } else {
            // on mobile data, ask for confirmation before downloading
            (new ConfirmDialog(this.activity, (new AbsDialog.Builder()).title(Res.string("m4399_ope_warning")).negativeButton(Res.string("m4399_action_cancel"), new TrafficCancelListener(this)).positiveButton(Res.string("m4399_action_goon"), new TrafficGoOnListener(this, dialog)), Res.string("m4399_ope_box_upgrade_traffic_tip"))).show();
        }

    }
}
