/*
 * Shows a one-button confirm dialog, built from a server response, on the provider's current
 * activity. It acts only when the response code equals POPUP_CODE and result.type is 3; any other
 * response returns quietly. The first entry of config.buttons labels the positive button, and
 * config.content becomes the message.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONObject;

public class ExitPopup {

    private static final int POPUP_CODE = 10225;

    public static void showExitPopup(JSONObject response) {
        int code = response.optInt("code");
        // 接口返回
        if (POPUP_CODE != code) return;
        JSONObject body = response.optJSONObject("result");
        if (body == null) return;
        int type = body.optInt("type");
        if (type != 3) return;
        // 弹框配置
        final JSONObject config = body.optJSONObject("config");


        JSONObject button = config.optJSONArray("buttons").optJSONObject(0);

        final AbsDialog dialog = new ConfirmDialog(SdkProvider.getInstance().getActivity(), new AbsDialog.Builder()
                .positiveButton(button.optString("name"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String func = button.optString("func");
                        // Only a button whose func is exit_popup does anything here: it dismisses
                        // the dialog and, if a user is still valid, logs out.
                        if (func.equals("exit_popup")) {
                            dialog.dismiss();
                            if (SdkProvider.getInstance().isValid()) {
                                OperateCenter.getInstance().logout();
                            }
                        }
                    }
                }), config.optString("content"));
        dialog.show();
    }
}
