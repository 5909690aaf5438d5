/*
 * Cancel button of the network retry dialog: closes the dialog and ends the update check by giving
 * the caller's original listener code 3 and the network error tip.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

import cn.m4399.operate.support.Res;

class CancelClickListener implements DialogInterface.OnClickListener {
    final VersionResultCallback callback;

    CancelClickListener(VersionResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        callback.runnable.listener.onResult(3,
                Res.getString(Res.string("m4399_ope_game_box_net_error_tip")));
    }
}
