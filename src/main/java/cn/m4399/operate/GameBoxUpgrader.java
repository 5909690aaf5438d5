/*
 * Checks for a newer game version and sends the player to the game box to update. checkUpdate
 * tests the config switch, then on the UI thread UpdateCheckRunnable calls fetchVersionInfo, whose
 * outcome goes to VersionResultCallback. Code 0 leads to openUpdateBox; other codes lead to a
 * retry dialog or a final failure. The caller's listener hears failures, while a successful
 * hand-off to the game box is only reported as a statistic.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

public class GameBoxUpgrader {
    private static final String CHECK_VERSION_URL = "https://m.4399api.com/openapiv2/check-version.html";

    public static void checkUpdate(Activity context, final OpeResultListener listener) {
        StatsReporter.report(278);
        // With updates switched off, the listener gets code 5 at once and no request is made.
        if (!SdkProvider.getInstance().getConfig().gameBox.updateEnabled) {
            listener.onResult(5, Res.getString(Res.string("m4399_ope_upd_jump_box_switch_close")));
            return;
        }

        // Posted to the UI thread because the steps that follow show dialogs.
        context.runOnUiThread(new UpdateCheckRunnable(context, listener));
    }

    static void openUpdateBox(Activity context, final OpeResultListener listener) {
        // Open the game box to update the game.
        new GameBoxRouter()
                .from(Res.string("m4399_ope_game_box_from_use_update"))
                .update()
                .prepare()
                .start(context, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        String message = result.message();
                        // On success the listener is not called; only the statistic is reported.
                        if (!result.success()) {
                            listener.onResult(result.code(), message);
                        } else {
                            StatsReporter.report(279);
                        }
                    }
                });
    }

    static void fetchVersionInfo(final OpeResultListener listener) {
        // The loading dialog stays up until the response arrives, and is dismissed before the
        // listener runs.
        final Dialog dialog = ProgressDialog.show(SdkProvider.getInstance().getActivity(), Res.string("m4399_ope_loading"));

        Map<String, String> params = SdkProvider.getInstance().commonParams();
        // Adds the installed version code to the common request parameters.
        params.put("versioncode", String.valueOf(App.versionCode()));

        Request.post()
                .api(CHECK_VERSION_URL)
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        dialog.dismiss();

                        // Code 0 needs both a successful request and a response code of 200;
                        // anything else becomes code 3 with the result message.
                        if (result.success() && result.code() == 200) {
                            listener.onResult(0, result.message());
                        } else {
                            listener.onResult(3, result.message());
                        }
                    }
                });
    }
}
