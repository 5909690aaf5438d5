/*
 * Stand-in for the China Telecom one-key login SDK: its auth page, drawn from the app's layout and
 * view ids. Login goes on only through the app's click handler (UiHandler.continueExecution).
 */
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.inter.UiHandler;

public class AuthActivity extends Activity {
    private int[] ids;
    private final UiHandler handler = new UiHandler() {
        @Override
        public void continueExecution() {
            findViewById(ids[4]).setVisibility(View.VISIBLE);
            findViewById(ids[5]).setVisibility(View.GONE);
            CtAuth.getInstance().finish(0, "success");
        }

        @Override
        public View findViewById(int id) {
            return AuthActivity.this.findViewById(id);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CtAuth auth = CtAuth.getInstance();
        auth.page = this;
        ids = auth.pageConfig.authViewIds;
        setContentView(auth.pageConfig.authLayoutId);
        ((TextView) findViewById(ids[1])).setText(auth.maskedNumber());
        TextView privacy = findViewById(auth.viewConfig.privacyTextViewId);
        privacy.setText(auth.viewConfig.privacyText);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        if (auth.viewConfig.logoRes != 0) {
            ((ImageView) findViewById(auth.viewConfig.logoViewId)).setImageResource(auth.viewConfig.logoRes);
        }
        findViewById(ids[0]).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        View other = findViewById(ids[6]);
        if (other != null) {
            other.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    auth.finish(80201, "switch to another login way");
                }
            });
        }
        for (Integer id : auth.viewConfig.clickIds) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        auth.viewConfig.clickListener.onClick(v, handler);
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        CtAuth.getInstance().finish(80200, "user closed the page");
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(CtAuth.getInstance().pageConfig.finishEnterAnim, CtAuth.getInstance().pageConfig.finishExitAnim);
    }
}
