/*
 * Holds the arguments of a face verification session fetched from the server, and turns them into
 * the forms the face SDK and later requests need. isSuccess runs first and stores the body code;
 * parse then reads the session fields for code 200, or only the verification outcome for code 201.
 * toBundle and toInputData feed the face SDK, while toChainedParams packs the same values plus the
 * outcome into request parameters.
 */
package cn.m4399.operate;

import android.os.Bundle;
import android.text.TextUtils;

import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import org.json.JSONObject;

public class FaceVerifyArgs implements ResponseModel {
    /**
     * Starting mode for each new instance; parse replaces it with the response's verifyMode, or
     * GRADE when that is absent.
     */
    public static FaceVerifyStatus.Mode DEFAULT_VERIFY_MODE = FaceVerifyStatus.Mode.GRADE;
    public String faceId;
    public String agreementNo;
    public String openApiAppId;
    public String openApiAppVersion;
    public String openApiNonce;
    public String openApiUserId;
    public String openApiSign;
    public String keyLicence;
    private FaceVerifyStatus.Mode verifyMode = DEFAULT_VERIFY_MODE;
    /**
     * Body code saved by isSuccess; parse branches on it, so isSuccess must be called first.
     */
    public int resultCode;
    /**
     * Outcome read from a code 201 response; it stays 0 otherwise and is sent as "isSuccess" by
     * toChainedParams.
     */
    public int verifySuccess;

    /**
     * Builds the option Bundle for the face SDK from the session input plus FaceInput's language,
     * color mode, video upload and voice settings, with the SDK's own result pages and logging
     * turned off and ID card comparison selected.
     */
    public Bundle toBundle(FaceInput input) {
        Bundle setting = new Bundle();

        // Input data of the face verify SDK.
        setting.putSerializable("inputData", toInputData());

        // Language of the SDK.
        setting.putString("WBFaceVerifyLanguage", input.language);

        // The SDK's own success and fail pages are not shown.
        setting.putBoolean("showSuccessPage", false);
        setting.putBoolean("showFailPage", false);

        setting.putString("colorMode", input.colorMode);

        setting.putBoolean("videoUpload", input.videoUpload);

        setting.putBoolean("playVoice", input.playVoice);

        String tipForUser = "本demo提供的appId仅用于体验，实际生产请使用控制台给您分配的appId！";
        setting.putString("customerLongTip", tipForUser);

        setting.putString("compareType", "idCard");

        setting.putBoolean("isEnableLog", false);
        return setting;
    }

    public WbCloudFaceVerifySdk.InputData toInputData() {
        return new WbCloudFaceVerifySdk.InputData(
                faceId,
                agreementNo,
                openApiAppId,
                openApiAppVersion,
                openApiNonce,
                openApiUserId,
                openApiSign,
                verifyMode,
                keyLicence);
    }

    public ChainedMap<String, String> toChainedParams() {
        // verifyMode is sent by its enum name and verifySuccess as a decimal string, so an outcome
        // of 1 becomes "1".
        return new ChainedMap<String, String>()
                .chain("faceId", faceId)
                .chain("agreementNo", agreementNo)
                .chain("openApiAppId", openApiAppId)
                .chain("openApiAppVersion", openApiAppVersion)
                .chain("openApiNonce", openApiNonce)
                .chain("openApiUserId", openApiUserId)
                .chain("openApiSign", openApiSign)
                .chain("verifyMode", String.valueOf(verifyMode))
                .chain("keyLicence", keyLicence)
                .chain("isSuccess", String.valueOf(verifySuccess));
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        resultCode = json.optInt("code");
        // Code 201 carries only the outcome, so no field checks apply to it.
        if (resultCode == 201) {
            return true;
        }

        if (resultCode == 200) {
            // Code 200 must carry a non-empty result holding faceId and agreementNo; any code
            // other than 200 or 201 fails.
            return new JSONLint()
                    .notEmpty("result")
                    .notEmpty("result", "faceId")
                    .notEmpty("result", "agreementNo")
                    .on(json);
        }

        return false;
    }

    @Override
    public void parse(JSONObject data) {
        // Only the branch for the code stored by isSuccess runs; with any other code, parse
        // changes nothing.
        if (resultCode == 200) {
            faceId = data.optString("faceId");
            agreementNo = data.optString("agreementNo");
            openApiAppId = data.optString("openApiAppId");
            openApiAppVersion = data.optString("openApiAppVersion");
            openApiNonce = data.optString("openApiNonce");
            openApiUserId = data.optString("openApiUserId");
            openApiSign = data.optString("openApiSign");
            // A name that is not a Mode constant makes valueOf throw IllegalArgumentException.
            verifyMode = FaceVerifyStatus.Mode.valueOf(data.optString("verifyMode", "GRADE"));
            keyLicence = data.optString("keyLicence");
        } else if (resultCode == 201) {
            verifySuccess = data.optInt("isSuccess");
        }
    }

    @Override
    public String toString() {
        return "FvArgs{" +
                "faceId='" + faceId + '\'' +
                ", agreementNo='" + agreementNo + '\'' +
                ", openApiAppId='" + openApiAppId + '\'' +
                ", openApiAppVersion='" + openApiAppVersion + '\'' +
                ", openApiNonce='" + openApiNonce + '\'' +
                ", openApiUserId='" + openApiUserId + '\'' +
                ", openApiSign='" + openApiSign + '\'' +
                ", verifyMode=" + verifyMode +
                ", keyLicence='" + keyLicence + '\'' +
                ", code=" + resultCode +
                ", isSuccess=" + verifySuccess +
                '}';
    }

    public boolean hasRequiredFields() {
        // Only these six fields are required; openApiAppVersion and openApiNonce may be empty.
        return !(TextUtils.isEmpty(faceId)
                || TextUtils.isEmpty(agreementNo)
                || TextUtils.isEmpty(openApiAppId)
                || TextUtils.isEmpty(openApiUserId)
                || TextUtils.isEmpty(openApiSign)
                || TextUtils.isEmpty(keyLicence));
    }
}
