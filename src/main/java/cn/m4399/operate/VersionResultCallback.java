/*
 * Decides what follows a version fetch, holding the runnable so the next steps can use its
 * activity and listener.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class VersionResultCallback implements OpeResultListener {
    final UpdateCheckRunnable runnable;

    VersionResultCallback(UpdateCheckRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onResult(int resultCode, String msg) {
        // Code 0 hands over to the game box update.
        if (resultCode == 0) {
            GameBoxUpgrader.openUpdateBox(runnable.activity, runnable.listener);
        } else {
            // A failure with no network shows a dialog to cancel or retry; when a network is
            // available, the caller instead gets code 3 and a no-new-version message.
            if (Device.noAvailableNetwork()) {
                new ConfirmDialog(SdkProvider.getInstance().getActivity(),
                        // Callbacks.
                        new AbsDialog
                                .Builder()
                                .title(Res.string("m4399_ope_warning"))
                                .negativeButton(Res.string("m4399_action_cancel"),
                                        new CancelClickListener(this))
                                .positiveButton(Res.string("m4399_action_retry"),
                                        new RetryClickListener(this)),
                        Res.string("m4399_ope_game_box_net_error_tip")).show();
            } else {
                runnable.listener.onResult(3,
                        Res.getString(Res.string("m4399_ope_game_box_not_new_version_game")));
            }
        }
    }
}
