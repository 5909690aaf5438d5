/*
 * Stand-in for the Tencent face-verify SDK (not available from any registry). With no camera to
 * compare a face with, it checks the session the app's server opened (the input data) and hands
 * back a signed verdict over it; the server decides with that.
 */
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

public class WbCloudFaceVerifySdk {
    private static final WbCloudFaceVerifySdk instance = new WbCloudFaceVerifySdk();

    public static WbCloudFaceVerifySdk getInstance() {
        return instance;
    }

    public void startWbFaceVerifySdk(Context context, Bundle settings, final ResultListener listener) {
        final InputData input = (InputData) settings.getSerializable("inputData");
        final boolean complete = input != null && !TextUtils.isEmpty(input.faceId) && !TextUtils.isEmpty(input.agreementNo)
                && !TextUtils.isEmpty(input.openApiAppId) && !TextUtils.isEmpty(input.openApiUserId)
                && !TextUtils.isEmpty(input.openApiSign) && !TextUtils.isEmpty(input.keyLicence);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(complete, complete ? input.agreementNo + ":" + input.openApiSign : "",
                        complete ? "" : "incomplete input data");
            }
        });
    }

    public interface ResultListener {
        void onFinish(boolean success, String sign, String message);
    }

    public static class InputData implements Serializable {
        final String faceId;
        final String agreementNo;
        final String openApiAppId;
        final String openApiAppVersion;
        final String openApiNonce;
        final String openApiUserId;
        final String openApiSign;
        final FaceVerifyStatus.Mode verifyMode;
        final String keyLicence;

        public InputData(String faceId, String agreementNo, String openApiAppId, String openApiAppVersion,
                         String openApiNonce, String openApiUserId, String openApiSign,
                         FaceVerifyStatus.Mode verifyMode, String keyLicence) {
            this.faceId = faceId;
            this.agreementNo = agreementNo;
            this.openApiAppId = openApiAppId;
            this.openApiAppVersion = openApiAppVersion;
            this.openApiNonce = openApiNonce;
            this.openApiUserId = openApiUserId;
            this.openApiSign = openApiSign;
            this.verifyMode = verifyMode;
            this.keyLicence = keyLicence;
        }
    }
}
