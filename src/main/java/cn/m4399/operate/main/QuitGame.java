package cn.m4399.operate.main;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PopupDialogManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

/**
 * The built-in answer to the game's "may I quit?". With an exit confirmation in the server config
 * it is shown: its "exit_popup" button keeps the game (onQuitGame(false)), its "kill_process"
 * button ends the session and lets the game quit (onQuitGame(true)). Without one the game may quit at once.
 */
public class QuitGame {

    public static void exit(Activity activity, final OperateCenter.OnQuitGameListener listener) {
        JSONObject popup = SdkProvider.getInstance().getConfig().exitPopup;
        // No exit popup in the config means quit at once, with no dialog.
        if (popup == null) {
            listener.onQuitGame(true);
            return;
        }
        new PopupDialogManager().showExitConfirm(activity, popup, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                // Only a successful result lets the game quit; any other keeps it running.
                listener.onQuitGame(result.success());
            }
        });
    }
}
