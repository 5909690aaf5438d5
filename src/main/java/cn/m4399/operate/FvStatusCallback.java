package cn.m4399.operate;

import cn.m4399.operate.fv.FvDialogInfo;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * Shows the dialog returned by the status lookup; only a verification code of 200 sets
 * faceVerified, so a later refresh reports OK.
 */
class FvStatusCallback implements AlListener<FvDialogInfo> {
    final FaceVerifyResultHandler handler;
    final int code;

    FvStatusCallback(FaceVerifyResultHandler handler, int code) {
        this.handler = handler;
        this.code = code;
    }

    @Override
    public void onFinished(AlResult<FvDialogInfo> result) {
        // The lookup's data is passed on even when the lookup failed.
        handler.manager.showFvDialog(handler.activity,
            result.data(), handler.narrativeInfo, code == 200, handler.listener);
    }
}
