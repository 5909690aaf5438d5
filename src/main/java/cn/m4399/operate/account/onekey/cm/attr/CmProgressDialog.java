/*
 * Non-cancellable loading dialog that shows a caller-supplied icon spinning inside the
 * umcsdk_loading_alert layout.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.m4399.operate.support.Res;

public class CmProgressDialog extends AlertDialog {
    private final int iconResId;

    public CmProgressDialog(Context context, int iconResId) {
        super(context);
        this.iconResId = iconResId;
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // Releasing any key dismisses the dialog despite setCancelable(false). Returning true only
        // for the back key consumes its down and up events, while other keys still pass on.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Res.layout("umcsdk_loading_alert"));

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImageView imageView = findViewById(Res.id("ct_account_login_loading"));
        imageView.setImageResource(iconResId);
        Animation animation = AnimationUtils.loadAnimation(getContext(), Res.anim("ct_account_rotate_anim_iv"));
        imageView.startAnimation(animation);
    }

}
