/*
 * Builds the prompt from the layout the UI config names. The protocol text becomes tappable spans
 * that call the subclass's onProtocolClick, cancel only dismisses, and confirm dismisses and then
 * calls onAgree. Subclasses supply both callbacks; the dialog keeps no record of agreement itself.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.app.Dialog;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.PrivacyClickSpan;
import cn.m4399.operate.ProtocolLink;
import cn.m4399.operate.UiConfig;
import cn.m4399.operate.support.Res;

/**
 * Asks to agree to the protocols when login is tapped with the privacy box unticked.
 */
public abstract class PrivacyPromptDialog extends Dialog {
    public PrivacyPromptDialog(final Activity activity, UiConfig uiConfig) {
        super(activity, Res.style("m4399.Theme.Dialog.Base"));
        setContentView(uiConfig.privacyDialogLayout());
        TextView privacy = findViewById(Res.id("ct_account_dialog_privacy"));
        privacy.setText(new PrivacyClickSpan() {
            @Override
            public Activity findActivity(View widget) {
                return activity;
            }

            @Override
            protected void onProtocolClick(Activity activity, ProtocolLink.ProtocolItem protocol) {
                PrivacyPromptDialog.this.onProtocolClick(activity, protocol);
            }
        }.build(uiConfig));
        // Without a link movement method the spans would not receive taps.
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(Res.id("ct_account_dialog_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(Res.id("ct_account_dialog_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so onAgree runs after the prompt is gone.
                dismiss();
                onAgree();
            }
        });
    }

    public abstract void onAgree();

    public abstract void onProtocolClick(Activity activity, ProtocolLink.ProtocolItem protocol);
}
