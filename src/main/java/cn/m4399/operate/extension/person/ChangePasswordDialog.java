/*
 * Builds a confirm dialog whose positive button calls submit, which checks both password fields
 * and posts them with the user's uid and state. When both fields are filled, a toast shows the
 * reply's message, and only a success with code 200 closes the dialog. When a field is empty,
 * nothing is sent. The eye checkbox switches both fields between masked and visible input, and
 * mask sets how much the screen behind is dimmed.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

/**
 * Changes the password of the signed-in account: old and new password, an eye to show them, and
 * the screen behind dimmed when masked.
 */
public class ChangePasswordDialog extends AbsDialog {
    private static final String URL = "https://m.sdkapi.example/openapiv2/user-changePassword.html";
    private final String userName;
    private final boolean eyeOpen;
    private final boolean mask;

    public ChangePasswordDialog(Activity activity, String eye, String userName, boolean mask) {
        // The positive button receives this dialog as its DialogInterface, hence the cast to reach
        // submit.
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_change_password_dialog"))
                .width(Res.dimen("m4399_ope_dialog_width_304"))
                .title(Res.string("m4399_ope_uc_change_password_title"))
                .negativeButton(Res.string("m4399_action_cancel"), null)
                .positiveButton(Res.string("m4399_action_confirm"), (d, which) -> ((ChangePasswordDialog) d).submit()));
        this.userName = userName;
        // Boolean.parseBoolean ignores case, so "true", "TRUE" and "1" all open the eye; null or
        // any other value keeps it closed.
        this.eyeOpen = Boolean.parseBoolean(eye) || "1".equals(eye);
        this.mask = mask;
    }

    @Override
    protected void initView() {
        setViewText(Res.id("m4399_ope_id_tv_user_name"), userName);
        CheckBox eye = findViewById(Res.id("m4399_ope_id_cb_eye"));
        // TYPE_CLASS_TEXT is combined with a variation, visible password when shown and password
        // otherwise, and the result is applied to both fields.
        eye.setOnCheckedChangeListener((v, shown) -> {
            int type = InputType.TYPE_CLASS_TEXT | (shown ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ((EditText) findViewById(Res.id("m4399_ope_id_et_old_password"))).setInputType(type);
            ((EditText) findViewById(Res.id("m4399_ope_id_et_new_password"))).setInputType(type);
        });
        // This is set after the listener, so an open eye unmasks the fields at once. A false value
        // fires no change and leaves the layout's input types in place.
        eye.setChecked(eyeOpen);
        if (getWindow() != null) {
            // A value of 0.6 dims the screen behind when masking; 0 leaves it undimmed.
            getWindow().setDimAmount(mask ? 0.6f : 0f);
        }
    }

    private String text(String id) {
        return ((EditText) findViewById(Res.id(id))).getText().toString();
    }

    void submit() {
        String oldPassword = text("m4399_ope_id_et_old_password");
        String newPassword = text("m4399_ope_id_et_new_password");
        if (oldPassword.isEmpty() || newPassword.isEmpty()) {
            ActivityExt.toast(Res.string("m4399_ope_uc_change_password_empty"));
            return;
        }
        UserModel user = SdkProvider.getInstance().getUser();
        Map<String, String> params = SdkProvider.getInstance().commonParams();
        params.put("uid", user.uid);
        params.put("state", user.state);
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        Request.post().api(URL).body(params).execute(JSONModel.class, result -> {
            ActivityExt.toast(result.message());
            if (result.success() && result.code() == 200) {
                dismiss();
            }
        });
    }
}
