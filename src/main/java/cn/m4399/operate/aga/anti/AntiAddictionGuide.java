/*
 * Posts the common params with the current user's state to the age-tip endpoint. When the answer
 * arrives and the activity is still valid, it shows the tip in a confirm dialog whose positive
 * button starts the real-name flow, or starts the flow at once if the request failed. The flow's
 * answer is only shown as a toast.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.AgeTipModel;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.main.authenticate.AuthenticateFlow;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;

/**
 * Leads a user without a complete real name there: the server's tip on the age rules, then the
 * real-name page; without the tip the page opens at once.
 */
public class AntiAddictionGuide {
    private static final String TIP_URL = "https://m.4399api.com/openapiv2/anti-ageTip.html";

    public static void show(final Activity activity) {
        HashMap<String, String> params = SdkProvider.getInstance().commonParams();
        // The signed-in user's state goes with the request.
        params.put("state", SdkProvider.getInstance().getUser().state);
        Request.post().api(TIP_URL).body(params).execute(AgeTipModel.class, new AlListener<AgeTipModel>() {
            @Override
            public void onFinished(AlResult<AgeTipModel> result) {
                // The answer comes back later and the activity may have finished by then; in that
                // case nothing is shown.
                if (!AlChecker.isActivityValid(activity)) {
                    return;
                }
                // A failed tip request does not block the user; the real-name page opens directly.
                if (!result.success()) {
                    authenticate(activity);
                    return;
                }
                AgeTipModel tip = result.data();
                // The negative button has no listener, so it only closes the dialog and no flow
                // starts; the under-age tip is the dialog's message.
                new ConfirmDialog(activity, new AbsDialog.Builder()
                        .title(tip.getTitle())
                        .negativeButton(tip.getCancelButton().name, null)
                        .positiveButton(tip.getOkButton().name, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                authenticate(activity);
                            }
                        }), tip.getUnderAgeTip()).show();
            }
        });
    }

    private static void authenticate(Activity activity) {
        new AuthenticateFlow().start(activity, new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
                // Whatever the code, only the message reaches the user.
                ActivityExt.toast(message);
            }
        });
    }
}
