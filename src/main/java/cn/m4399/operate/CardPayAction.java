/*
 * inflate only looks up the card number and password fields; onConfirm reads them trimmed and
 * hands the request to the subclass's pay once both are filled. inflate must therefore run before
 * onConfirm.
 */
package cn.m4399.operate;

import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The card screen: its form and its confirm, which pays once number and password are filled in.
 */
public abstract class CardPayAction implements ChannelLayout, ChannelModel.ConfirmAction {
    private EditText number, password;

    @Override
    public void inflate(AbsActivity activity, View rootView, boolean needCardAuth, boolean fallbackMode,
                        StateListener stateListener, ResultCallback resultCallback) {
        number = rootView.findViewById(Res.id("m4399_ope_pay_card_number"));
        password = rootView.findViewById(Res.id("m4399_ope_pay_card_password"));
    }

    @Override
    public void onConfirm(AbsActivity activity, ChannelRequest request, AlListener<ChannelResult> listener) {
        String cardNo = number.getText().toString().trim();
        String cardPassword = password.getText().toString().trim();
        // Either field empty after trimming shows a toast and stops; the listener is not called.
        if (cardNo.isEmpty() || cardPassword.isEmpty()) {
            PaySession.instance().showToast(activity, Res.string("m4399_ope_pay_card_incomplete"));
            return;
        }
        // Kept in the request's extras, which BasePayChannel.request copies into the order params.
        request.extras.put("card_no", cardNo);
        request.extras.put("card_pwd", cardPassword);
        pay(activity, request, listener);
    }

    public abstract void pay(AbsActivity activity, ChannelRequest request, AlListener<ChannelResult> listener);
}
