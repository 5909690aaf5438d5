package cn.m4399.operate;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a util class for telecommunication sdk to create authViewConfig and authPageConfig.
 */
class AuthConfigFactory {
    // Layout inflater of current app.
    private final LayoutInflater inflater;
    /**
     * Resolved lazily by getCarrier and then kept for the life of this factory.
     */
    private MNC carrier;

    /**
     * Set to true once any built layout shows the other-login view. Nothing here resets it to
     * false.
     */
    boolean otherLoginShown;

    AuthConfigFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Creates {@link AuthViewConfig} of the telecommunication account sdk.
     *
     * @return the {@link AuthViewConfig} of the telecommunication account sdk.
     * @see AuthViewConfig
     */
    public AuthViewConfig buildViewConfig(final UiConfig uiConfig) {
        // Inflate a view for auth.
        ViewGroup layout = (ViewGroup) inflater.inflate(uiConfig.authLayout(), null);
        // Builder for the views of the auth page.
        AuthViewConfig.Builder builder = new AuthViewConfig.Builder();

        // Set up the logo of host app.
        setupLogo(builder, uiConfig, layout);
        // Set up the spanned text.
        setupPrivacy(builder, uiConfig);
        // Listen the click events of the custom views.
        setupClickListeners(builder, uiConfig);

        // Remember whether the layout shows other login ways.
        View otherLoginWay = layout.findViewById(Res.id("ct_account_other_login_way"));
        // The inflated layout is only read, for the logo and this view. It is never passed to the
        // builder.
        if (otherLoginWay != null && otherLoginWay.getVisibility() == View.VISIBLE) {
            otherLoginShown = true;
        }

        return builder.build();
    }

    /**
     * Creates {@link AuthPageConfig} of the telecommunication account sdk.
     *
     * @return the {@link AuthPageConfig} of the telecommunication account sdk.
     * @see AuthPageConfig
     */
    AuthPageConfig buildPageConfig(final UiConfig uiConfig) {
        // Ids are looked up by resource name, so renaming a view in a layout means changing its
        // name here too.
        AuthPageConfig.Builder builder = new AuthPageConfig.Builder()
                // Main activity's layout id and ids of all views which will be modified.
                .setAuthActivityLayoutId(uiConfig.authLayout())
                .setAuthActivityViewIds(
                        // Return button
                        Res.id("ct_account_nav_return"),
                        // Insensitive phone
                        Res.id("ct_account_insensitive_phone"),
                        // Brand view
                        Res.id("ct_account_brand_view"),
                        // Login button
                        Res.id("ct_account_login_btn"),
                        // Loading view
                        Res.id("ct_account_login_loading"),
                        // Login text
                        Res.id("ct_account_login_text"),
                        // Other login way
                        Res.id("ct_account_other_login_way"),
                        // Privacy checkbox
                        Res.id("ct_auth_privacy_checkbox"),
                        // Privacy text view
                        Res.id("ct_auth_privacy_text"))
                // Set up the alert to show clauses.
                .setPrivacyDialogLayoutId(uiConfig.privacyDialogLayout())
                .setPrivacyDialogViewIds(
                        // Privacy text.
                        Res.id("ct_account_dialog_privacy"),
                        // Cancel button.
                        Res.id("ct_account_dialog_cancel"),
                        // Confirm button.
                        Res.id("ct_account_dialog_confirm"))
                // Set up the custom activity to show clauses.
                .setWebviewActivityLayoutId(uiConfig.webviewLayout())
                .setWebviewActivityViewIds(
                        // Return button.
                        Res.id("ct_account_webview_return"),
                        // Progress-bar
                        Res.id("ct_account_progressbar_gradient"),
                        // Web view.
                        Res.id("ct_account_webview"));

        // Set up the popup animation for main activity.
        builder.setStartActivityTransition(uiConfig.startEnterAnim(), uiConfig.startExitAnim())
                // Set up the return animation for main activity.
                .setFinishActivityTransition(uiConfig.finishEnterAnim(), uiConfig.finishExitAnim());

        return builder.build();
    }

    // Set up the spanned text.
    private void setupPrivacy(AuthViewConfig.Builder builder, final UiConfig uiConfig) {
        // findActivity yields null when the widget's context is not an Activity.
        PrivacyClickSpan clickSpan = new PrivacyClickSpan() {
            @Override
            public Activity findActivity(View widget) {
                return widget.getContext() instanceof Activity ? (Activity) widget.getContext() : null;
            }

            @Override
            protected void onProtocolClick(Activity context, ProtocolLink.ProtocolItem privacy) {
                openWebPage(context, privacy);
            }
        };
        SpannableStringBuilder spanned = clickSpan.build(uiConfig);
        // Set up the spanned text.
        builder.setPrivacyTextView(Res.id("ct_auth_privacy_text"), spanned)
                // Title bar of the web view activity.
                .setPrivacyWebviewActivity(
                        Res.id("ct_account_webview_nav_layout"),
                        Res.id("ct_account_webview_title"));
    }

    // Set up the logo of host app.
    private void setupLogo(AuthViewConfig.Builder builder, UiConfig uiConfig, ViewGroup layout) {
        // Precondition: the auth layout has a ct_account_app_logo view. Its layout width and
        // height size the logo.
        ImageView logoView = layout.findViewById(Res.id("ct_account_app_logo"));
        ViewGroup.LayoutParams layoutParams = logoView.getLayoutParams();
        // The logo from the UI config.
        if (uiConfig.logo() != 0) {
            // View ID, logo, layout width and height.
            builder.setLogoView(Res.id("ct_account_app_logo"), uiConfig.logo(),
                    layoutParams.width, layoutParams.height, false, 0);
        }
        // If the layout has no logo, use the carrier's default one.
        else if (logoView.getDrawable() == null) {
            // The carrier logo is used only when the config logo is 0 and the layout image has no
            // drawable. Otherwise the layout's own image stays.
            builder.setLogoView(Res.id("ct_account_app_logo"), getCarrier().defaultAppLogo(),
                    layoutParams.width, layoutParams.height, false, 0);
        }
    }

    /**
     * MNC.current() runs at most once per factory.
     */
    private MNC getCarrier() {
        if (carrier == null) {
            carrier = MNC.current();
        }
        return carrier;
    }

    /**
     * Opens the protocol page full screen in OperateActivity, with a light theme and no title bar.
     */
    private void openWebPage(Activity activity, ProtocolLink.ProtocolItem link) {
        HtmlFragment.Creator()
                .url(link.url())
                .title(link.title())
                .start(activity,
                        android.R.style.Theme_Light_NoTitleBar_Fullscreen,
                        OperateActivity.class);
    }

    /**
     * Registers the login button plus at most three custom views. Null entries and bindings past
     * index 2 are not registered.
     */
    private void setupClickListeners(AuthViewConfig.Builder builder, final UiConfig uiConfig) {
        // Listeners for custom views.
        final UiConfig.ViewClickBinding[] listeners = uiConfig.clickBindings();

        // Ids of the views to listen to.
        List<Integer> ids = new ArrayList<>();
        // Login button.
        ids.add(Res.id("ct_account_login_btn"));
        // Custom views, at most three.
        if (listeners != null) {
            for (int index = 0; index < 3 && index < listeners.length; ++index) {
                if (listeners[index] != null) {
                    ids.add(listeners[index].viewId);
                }
            }
        }

        // One listener serves every registered id. The login button is gated on the privacy
        // checkbox; other ids go to the first binding with a matching view id.
        builder.setViewClickListener(ids, new OnViewClickListener() {
            @Override
            public void onClick(View view, final UiHandler handler) {
                // Custom listeners.
                int id = view.getId();

                if (id == Res.id("ct_account_login_btn")) {
                    // Assumes the checkbox is in the page. Login proceeds only when
                    // handler.continueExecution is called.
                    final CheckBox privacyCheckBox = (CheckBox) handler.findViewById(Res.id("ct_auth_privacy_checkbox"));
                    // If the privacy checkbox has not been checked, ask the user to agree first.
                    if (!privacyCheckBox.isChecked()) {
                        Activity activity = (Activity) view.getContext();
                        // If the activity is no longer valid, the tap is dropped and login does
                        // not continue.
                        if (!AlChecker.isActivityValid(activity)) {
                            return;
                        }

                        // Agreeing continues the login and ticks the checkbox, so a later tap
                        // skips this dialog.
                        new PrivacyPromptDialog(activity, uiConfig) {
                            @Override
                            public void onAgree() {
                                // Continue to authenticate.
                                handler.continueExecution();
                                // Check the privacy checkbox.
                                privacyCheckBox.setChecked(true);
                            }

                            @Override
                            public void onProtocolClick(Activity activity, ProtocolLink.ProtocolItem protocol) {
                                openWebPage(activity, protocol);
                            }
                        }.show();
                    } else {
                        handler.continueExecution();
                    }
                } else if (listeners != null) {
                    // Only the first binding with a matching id runs; null entries are skipped.
                    for (UiConfig.ViewClickBinding listener : listeners) {
                        if (listener != null && id == listener.viewId) {
                            listener.clickListener.onClick(view);
                            return;
                        }
                    }
                }
            }
        });
    }
}
