/*
 * Verifies the user's face in two server rounds around the face SDK. The first post sends app key,
 * uid and data and gets the session args; a failure, or result code 201, ends there with the
 * server's code and message. Otherwise the face SDK runs with those args and default FaceInput
 * settings, and the sign it returns is posted back together with uid and data. The second answer
 * gives the code, message and, on success, the order number passed to the callback.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;

import java.util.HashMap;

/**
 * Face verification of the user for an anti-addiction popup: the server opens a session (or, with
 * code 201, answers at once), the face SDK runs it, and the server's verdict goes to the callback.
 */
public class FaceVerifier {
    private static final String ARGS_URL = "https://m.4399api.com/openapiv2/fv-faceArgs.html";
    private static final String RESULT_URL = "https://m.4399api.com/openapiv2/fv-faceResult.html";

    public static void submit(final Activity activity, String appKey, final String uid, final String data,
                              final FaceVerifyCallback callback) {
        // Common params come first, so the three keys below override any of the same name.
        HashMap<String, String> params = SdkProvider.getInstance().commonParams();
        params.put("app_key", appKey);
        params.put("uid", uid);
        params.put("data", data);
        Request.post().api(ARGS_URL).body(params).execute(FaceVerifyArgs.class, new AlListener<FaceVerifyArgs>() {
            @Override
            public void onFinished(AlResult<FaceVerifyArgs> result) {
                final FaceVerifyArgs args = result.data();
                // The || tests success first, so args is only read after a successful answer; in
                // both cases the orderNo passed on is empty.
                if (!result.success() || args.resultCode == 201) {
                    callback.onResult(result.code(), result.message(), "");
                    return;
                }
                // Uses FaceInput's defaults: Chinese language, white color mode, voice on and no
                // video upload.
                WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(activity, args.toBundle(new FaceInput()),
                        new WbCloudFaceVerifySdk.ResultListener() {
                            @Override
                            public void onFinish(boolean success, String sign, String message) {
                                // The SDK's success flag is not read; the sign is posted either
                                // way and the server's answer decides.
                                Request.post().api(RESULT_URL)
                                        .body(args.toChainedParams().chain("uid", uid).chain("data", data).chain("sign", sign))
                                        .execute(OrderResponse.class, new AlListener<OrderResponse>() {
                                            @Override
                                            public void onFinished(AlResult<OrderResponse> verdict) {
                                                // The orderNo is empty unless the server reports
                                                // success.
                                                callback.onResult(verdict.code(), verdict.message(),
                                                        verdict.success() ? verdict.data().getOrderNo() : "");
                                            }
                                        });
                            }
                        });
            }
        });
    }
}
