/*
 * Shows a dialog with name and id card fields and passes them to AuthManager on confirm. Cancel
 * closes the page and reports -1 with the cancelled text. Only an authenticate answer of 200
 * closes the page and is passed on; the caller never hears any other answer.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import cn.m4399.operate.AuthManager;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * The real-name page: the user's name and id card go to the server; the listener hears the
 * accepted answer (200), or -1 when the page is closed.
 */
public class AuthenticateFlow {
    public void start(Activity activity, final OpeResultListener listener) {
        new AbsDialog(activity, new AbsDialog.Builder()
                .title(Res.string("m4399_ope_auth_title"))
                .layout(Res.layout("m4399_ope_authenticate_dialog"))
                .negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The page is dismissed first, so it is already gone when the caller hears
                        // -1.
                        dialog.dismiss();
                        listener.onResult(-1, Res.getString(Res.string("m4399_ope_auth_cancelled")));
                    }
                })
                .positiveButton(Res.string("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // The DialogInterface here is the AbsDialog itself, which lets its input
                        // fields be found.
                        AbsDialog page = (AbsDialog) dialog;
                        String name = ((EditText) page.findViewById(Res.id("m4399_ope_id_et_real_name"))).getText().toString();
                        // The fields are read on each confirm; authenticate below takes the id
                        // card before the name.
                        String idCard = ((EditText) page.findViewById(Res.id("m4399_ope_id_et_id_card"))).getText().toString();
                        // A refused name keeps the page open; the toast tells why.
                        AuthManager.getInstance().authenticate(idCard, name, new OpeResultListener() {
                            @Override
                            public void onResult(int code, String message) {
                                // Any other code leaves the page open and the caller unnotified,
                                // so the user can edit the fields and confirm again.
                                if (code == 200) {
                                    dialog.dismiss();
                                    listener.onResult(code, message);
                                }
                            }
                        });
                    }
                })).show();
    }
}
