/*
 * Retry button of the network dialog: closes it and runs checkUpdate again with the original
 * activity and listener, so the switch check and the statistic also run again.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final VersionResultCallback callback;

    RetryClickListener(VersionResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // "重试"
        GameBoxUpgrader.checkUpdate(callback.runnable.activity, callback.runnable.listener);
    }
}
