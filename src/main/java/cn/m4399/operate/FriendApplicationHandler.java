/*
 * Shows a confirm dialog for another user's friend request, its message formatted with that uid.
 * Each button carries an Answer with its action, "refuse" or "accept", which closes the dialog and
 * posts the choice through FriendshipQuery. The listener gets only the server's code and message,
 * never data.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Lets the user accept or refuse another user's request to be friends.
 */
public class FriendApplicationHandler {
    public void handle(Activity activity, final String uid, final OpeDataListener<Void> listener) {
        // Refuse is the negative and accept the positive button; both report to the same listener.
        new ConfirmDialog(activity, new AbsDialog.Builder()
                .title(Res.string("m4399_ope_friend_application_title"))
                .negativeButton(Res.string("m4399_ope_friend_application_refuse"), new Answer(uid, "refuse", listener))
                .positiveButton(Res.string("m4399_ope_friend_application_accept"), new Answer(uid, "accept", listener)),
                Res.getString(Res.string("m4399_ope_friend_application_message"), uid)).show();
    }

    /**
     * Binds one button to the uid and action it sends.
     */
    private static class Answer implements DialogInterface.OnClickListener {
        final String uid;
        final String action;
        final OpeDataListener<Void> listener;

        Answer(String uid, String action, OpeDataListener<Void> listener) {
            this.uid = uid;
            this.action = action;
            this.listener = listener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closed before the request starts, so the dialog is gone while the answer is awaited.
            dialog.dismiss();
            FriendshipQuery.send("friendship-handle.html",
                    new ChainedMap<String, Object>().chain("target_uid", uid).chain("action", action), listener, false);
        }
    }
}
