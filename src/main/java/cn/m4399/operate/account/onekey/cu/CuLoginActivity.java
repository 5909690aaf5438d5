/*
 * Carrier one-key login screen that shows the masked phone number, the carrier brand and the
 * privacy terms. It reports the outcome to the callback held by the current login config.
 * readIntent must run before setContentView, because the layout itself comes from the UiConfig it
 * loads. The login button needs the privacy box checked, either directly or through a
 * PrivacyPromptDialog. startLogin then debounces and shows loading, and onLoginResult restores the
 * button, passes on the access code or an error code, and decides whether the screen closes.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.ThemeUtils;
import cn.m4399.operate.UiConfig;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.AuthResult;
import cn.m4399.operate.ProtocolLink;
import cn.m4399.operate.PrivacyClickSpan;

public class CuLoginActivity extends FragmentActivity {
    /**
     * Intent keys for the masked number and for the access code handed to the callback on success.
     */
    static final String PHONE_NO_EXTRA = "UcLoginActivity.KEY_DESENSITISED_PHONE_NO";
    static final String ACCESS_CODE_EXTRA = "UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE";

    private static final int CODE_NONE = 0;
    /**
     * Code reported when the user leaves with back; 80201 is used for choosing another login way.
     */
    private static final int CODE_BACK_PRESSED = 80200;

    private AlListener<String> callback;
    private AuthResult carrierResult;
    private UiConfig uiConfig;
    /**
     * Time of the last accepted login tap in milliseconds, used by startLogin's two-second
     * debounce.
     */
    private long lastClickTime;

    private String phoneNo;
    private String accessCode;

    private void setupPrivacyText() {
        TextView privacyTextView = findViewById(Res.id("ct_auth_privacy_text"));
        // The span uses this activity as its host and routes every protocol link to
        // openPrivacyPage.
        CharSequence privacy = new PrivacyClickSpan() {
            @Override
            public Activity findActivity(View widget) {
                return CuLoginActivity.this;
            }

            @Override
            protected void onProtocolClick(Activity activity, ProtocolLink.ProtocolItem protocol) {
                openPrivacyPage(protocol);
            }
        }.build(uiConfig);
        privacyTextView.setText(privacy);
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the default tap background on the clickable protocol
        // links.
        privacyTextView.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private void setupBrand() {
        int logoResId;
        MNC mnc;
        // Operator types 0, 1 and 2 map to Mobile, Unicom and Telecom. Any other value shows
        // MNC.Other with the Unicom logo; for example, type 3 gives the Other label beside the
        // Unicom mark.
        switch (carrierResult.getOperatorType()) {
            case 0:
                mnc = MNC.Mobile;
                logoResId = Res.drawable("mobile_account_brand_logo");
                break;
            case 1:
                mnc = MNC.Unicom;
                logoResId = Res.drawable("unicom_account_brand_logo");
                break;
            case 2:
                mnc = MNC.Telecom;
                logoResId = Res.drawable("ct_account_brand_logo");
                break;
            default:
                mnc = MNC.Other;
                logoResId = Res.drawable("unicom_account_brand_logo");
        }

        TextView brandView = findViewById(Res.id("ct_account_brand_view"));
        // The formatter string receives the carrier's display name as its argument.
        brandView.setText(getString(Res.string("unicom_label_service_provider_formatter"),
                getString(mnc.displayName())));
        brandView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(logoResId), null
                , null, null);
    }

    private void initViews() {
        bindClick(Res.id("ct_account_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        bindClick(Res.id("ct_account_other_login_way"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user chose another login way
                onLoginResult(new AlResult<Void>(80201, false,
                        Res.string("unicom_message_80201")));
            }
        });

        ImageView logoView = findViewById(Res.id("ct_account_app_logo"));
        // A configured logo wins; otherwise the layout's own drawable is kept, and only an empty
        // image view gets the current carrier's default app logo.
        if (uiConfig.logo() != 0) {
            logoView.setImageResource(uiConfig.logo());
        } else if (logoView.getDrawable() == null) {
            logoView.setImageResource(MNC.current().defaultAppLogo());
        }

        TextView insensitiveNoView = findViewById(Res.id("ct_account_insensitive_phone"));
        // phoneNo is never empty here, since readIntent substitutes the default label.
        insensitiveNoView.setText(phoneNo);

        setupBrand();

        bindClick(Res.id("ct_account_login_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox box = findViewById(Res.id("ct_auth_privacy_checkbox"));
                if (box.isChecked()) {
                    startLogin();
                } else {
                    // Agreeing in the prompt starts login and also ticks the box to match.
                    new PrivacyPromptDialog(CuLoginActivity.this, uiConfig) {
                        @Override
                        public void onAgree() {
                            startLogin();
                            box.setChecked(true);
                        }

                        @Override
                        public void onProtocolClick(Activity context, ProtocolLink.ProtocolItem protocol) {
                            openPrivacyPage(protocol);
                        }
                    }.show();
                }
            }
        });

        setupPrivacyText();

        // The theme colour is applied to the whole decor view after the views above are set up.
        ThemeUtils.apply((ViewGroup) getWindow().getDecorView(), uiConfig.themeColor());

        CheckBox box = findViewById(Res.id("ct_auth_privacy_checkbox"));
        // The initial checkbox state comes from the configuration, so a pre-checked config skips
        // the prompt.
        box.setChecked(uiConfig.isPrivacyChecked());

        OneKeyLoginManager.getInstance().getPageRegistry().register(this);
    }

    private void showLoading() {
        // Disables the button while the spinner replaces its label; onLoginResult undoes all three
        // changes.
        findViewById(Res.id("ct_account_login_btn")).setEnabled(false);
        findViewById(Res.id("ct_account_login_text")).setVisibility(View.GONE);
        final ImageView loading = findViewById(Res.id("ct_account_login_loading"));
        loading.setVisibility(View.VISIBLE);
        final Animation animation = AnimationUtils.loadAnimation(this,
                Res.anim("ct_account_rotate_anim_iv"));
        loading.startAnimation(animation);
    }

    private boolean isOtherLoginVisible() {
        final View otherView = findViewById(Res.id("ct_account_other_login_way"));
        // A layout without the other-login view counts as not visible.
        return otherView != null && otherView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void finish() {
        super.finish();
        // The exit transition comes from the UI config and is applied right after finish.
        overridePendingTransition(uiConfig.finishEnterAnim(), uiConfig.finishExitAnim());
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first; then the callback receives 80200, and onLoginResult
        // calls finish as well.
        super.onBackPressed();
        onLoginResult(new AlResult<Void>(CODE_BACK_PRESSED, false,
                Res.string("unicom_message_80200")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because uiConfig is set only by readIntent.
        readIntent();
        setContentView(uiConfig.authLayout());
        initViews();
    }

    private void readIntent() {
        final Intent intent = getIntent();
        if (intent != null) {
            phoneNo = intent.getStringExtra(PHONE_NO_EXTRA);
            accessCode = intent.getStringExtra(ACCESS_CODE_EXTRA);
        }

        if (TextUtils.isEmpty(phoneNo)) {
            phoneNo = getString(Res.string("ct_account_label_desensitise_phone_no_default"));
        }

        // The manager's config must be a CuLoginConfig while this screen is open, or the cast
        // fails.
        final CuLoginConfig config = (CuLoginConfig) OneKeyLoginManager.getInstance().getLoginConfig();
        carrierResult = config.getAuthResult();
        uiConfig = config.getUiConfig();
        callback = config.getCallback();
    }

    private void openPrivacyPage(ProtocolLink.ProtocolItem protocol) {
        HtmlFragment.Creator()
                .url(protocol.url())
                .title(protocol.title())
                .start(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen,
                        OperateActivity.class);
    }

    private void startLogin() {
        long now = System.currentTimeMillis();
        // Taps within two seconds of the last accepted one are ignored. For example, with taps at
        // 1000 and 2500 ms only the first runs, and a third at 3100 ms runs again.
        if (now - lastClickTime <= 2000) {
            return;
        }
        lastClickTime = now;

        showLoading();
        // The result is delivered straight away, since the access code already came in through the
        // intent.
        onLoginResult(AlResult.OK);
    }

    private void onLoginResult(AlResult<Void> authResult) {
        final View btnLayout = findViewById(Res.id("ct_account_login_btn"));
        btnLayout.setEnabled(true);
        final View textLayout = findViewById(Res.id("ct_account_login_text"));
        textLayout.setVisibility(View.VISIBLE);
        final ImageView loading = findViewById(Res.id("ct_account_login_loading"));
        loading.clearAnimation();
        loading.setVisibility(View.GONE);

        final long code = authResult.code();
        // Without a callback the user only sees a toast, but the close rules below still apply.
        if (callback == null) {
            Toast.makeText(this, Res.string("m4399_login_error_no_login_listener"),
                    Toast.LENGTH_SHORT).show();
        } else if (code == CODE_NONE) {
            // Success passes the access code from the intent; failures pass an empty string with
            // the result's own code and message.
            callback.onFinished(new AlResult<>(authResult.code(), true, "success", accessCode));
        } else {
            callback.onFinished(new AlResult<>(authResult.code(), false, authResult.message(), ""));
        }

        // Success, choosing another login way and back always close the screen. Other failures
        // close it only when the config asks to finish while no other-login entry is visible.
        if (code == CODE_NONE) {
            finish();
        } else if (code == 80201 || code == CODE_BACK_PRESSED
                || (uiConfig.isFinishOnNoOther() && !isOtherLoginVisible())) {
            finish();
        }
    }

    private void bindClick(int viewId, View.OnClickListener listener) {
        // Views absent from a custom layout are skipped, so layouts may omit the return and
        // other-login entries.
        final View view = findViewById(viewId);
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(listener);
        }
    }
}
