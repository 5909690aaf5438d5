/*
 * Continue button of the mobile-data warning. It closes the warning, calls
 * DownloadDialog.startDownload with the outer listener's stored arguments, and dismisses the
 * stored download dialog only when that call returns true.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

class TrafficGoOnListener implements DialogInterface.OnClickListener {
    final TrafficWarningListener outer;
    final DialogInterface dialog;

    TrafficGoOnListener(TrafficWarningListener outer, DialogInterface dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (DownloadDialog.startDownload(this.outer.activity, this.outer.projection, this.outer.trace, this.outer.listener, this.outer.dismissListener)) {
            this.dialog.dismiss();
        }

    }
}
