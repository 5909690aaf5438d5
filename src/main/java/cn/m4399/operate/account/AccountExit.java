package cn.m4399.operate.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Kick-out of the current user (code 606): the server's toast, a local logout, and the game is
 * told. Callers on JS bridge threads are served on the UI thread.
 */
public class AccountExit {
    public static void exitApp(final Context context, final int code, final String toast) {
        // Posted to the main looper because the Toast needs a looper thread. The code is only
        // logged, and every code gets the same local logout.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccountManager.logger.v("Kicked out, code {0}", code);
                if (!TextUtils.isEmpty(toast)) {
                    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                }
                AccountLogout.logout();
            }
        });
    }
}
