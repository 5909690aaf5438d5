/*
 * Cancel button of the mobile-data warning: it only closes the warning, leaves the download dialog
 * open and starts nothing.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

class TrafficCancelListener implements DialogInterface.OnClickListener {
    final TrafficWarningListener outer;

    TrafficCancelListener(TrafficWarningListener outer) {
        this.outer = outer;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
