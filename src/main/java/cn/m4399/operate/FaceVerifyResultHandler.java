/*
 * Receives the outcome of a face verification, closes the progress dialog and turns the result
 * code into a status key: 200 gives success, 201 gives limit, and any other code except 184 gives
 * fail. The key is looked up through FVStatusProvider against the covered interception popup.
 * FvStatusCallback then reopens a status dialog through the stored manager, carrying the code so
 * that only 200 counts as verified. Code 184 shows the message as a toast and opens no further
 * dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.fv.FvNarrativeInfo;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;

class FaceVerifyResultHandler implements FaceVerifyCallback {
    final PopupDialogManager manager;
    final Dialog dialog;
    final DialogInterface fvDialog;
    final Activity activity;
    final FvNarrativeInfo narrativeInfo;
    final AlListener listener;

    /**
     * The second argument is the progress dialog from startFaceVerify, and fvDialog is the
     * interception popup it covered.
     */
    FaceVerifyResultHandler(PopupDialogManager manager, Dialog dialog, DialogInterface fvDialog,
                     Activity activity, FvNarrativeInfo narrativeInfo, AlListener listener) {
        this.manager = manager;
        this.dialog = dialog;
        this.fvDialog = fvDialog;
        this.activity = activity;
        this.narrativeInfo = narrativeInfo;
        this.listener = listener;
    }

    @Override
    public void onResult(int code, String message, String ignore) {
        // The progress dialog is dismissed first for every code, including 184.
        dialog.dismiss();
        if (code == 184) {
            ActivityExt.toast(message);
        } else {
            FVStatusProvider.Key key = null;
            switch (code) {
                case 200:
                    key = FVStatusProvider.Key.success;
                    break;
                case 201:
                    key = FVStatusProvider.Key.limit;
                    break;
                default:
                    key = FVStatusProvider.Key.fail;
            }
            FVStatusProvider.fetch(fvDialog, key.name(), FVStatusProvider.Type.pay.type, new FvStatusCallback(this, code));
        }
    }
}
