/*
 * Stand-in for the China Mobile one-key login SDK: its auth page. The app's layout comes first,
 * then the masked number, the login button and the privacy line with its box, as the theme says.
 */
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmic.gen.sdk.auth.GenAuthnHelper;

import org.json.JSONObject;

public class GenLoginAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final GenAuthnHelper helper = GenAuthnHelper.getInstance(this);
        final GenAuthThemeConfig theme = helper.getAuthThemeConfig();
        if (theme.themeId != 0) {
            setTheme(theme.themeId);
        }
        super.onCreate(savedInstanceState);
        helper.attach(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (theme.authLayoutResID != 0) {
            getLayoutInflater().inflate(theme.authLayoutResID, root, true);
        }
        TextView number = new TextView(this);
        number.setText(helper.maskedNumber());
        number.setTextSize(theme.numberSize);
        number.setTextColor(theme.numberColor);
        root.addView(number);
        Button login = new Button(this);
        login.setText(theme.logBtnText);
        login.setTextColor(theme.logBtnTextColor);
        root.addView(login);
        final CheckBox box = new CheckBox(this);
        box.setChecked(theme.privacyState);
        box.setText(theme.privacyText);
        root.addView(box);
        setContentView(root);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!box.isChecked()) {
                    Toast.makeText(GenLoginAuthActivity.this, theme.checkTipText, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (theme.logBtnClickListener != null) {
                    theme.logBtnClickListener.onLoginClickStart(GenLoginAuthActivity.this, new JSONObject());
                    theme.logBtnClickListener.onLoginClickComplete(GenLoginAuthActivity.this, new JSONObject());
                }
                helper.finish("103000", "success");
            }
        });
    }

    @Override
    public void onBackPressed() {
        GenAuthnHelper.getInstance(this).finish("200020", "user cancelled");
    }
}
