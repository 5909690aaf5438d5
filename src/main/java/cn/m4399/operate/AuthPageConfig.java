/*
 * Builds the theme for the operator login authorization page from loaded style settings and then
 * binds the page's own views. configure must run first: it fills the style holders through
 * AuthStyleLoader and then applies number, button, click, privacy and nav settings to a single
 * shared builder. bindExtendView is called with the shown activity; it places the extend container
 * below the login button using the same button style values and returns that same builder.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginClickListener;

import org.json.JSONObject;

public class AuthPageConfig {
    /**
     * Written by styleLoader.load in configure; every apply method reads them, so they hold real
     * values only after load.
     */
    final NumberStyle numberStyle = new NumberStyle();
    final LogBtnStyle logBtnStyle = new LogBtnStyle();
    final LogBtnTextStyle textStyle = new LogBtnTextStyle();
    final CheckBoxStyle checkBoxStyle = new CheckBoxStyle();

    final PrivacyStyle privacyStyle = new PrivacyStyle();
    final NavStyle navStyle = new NavStyle();
    final ExtraStyle extraStyle = new ExtraStyle();

    private final AuthStyleLoader styleLoader = new AuthStyleLoader();
    /**
     * One builder is kept for the object's lifetime; calling configure again applies new settings
     * on top of the old ones.
     */
    private final GenAuthThemeConfig.Builder themeBuilder = new GenAuthThemeConfig.Builder();

    public void configure(UiConfig uiConfig) {
        styleLoader.load(uiConfig.styleConfig(), numberStyle, logBtnStyle, textStyle, extraStyle, checkBoxStyle,
                privacyStyle);
        // Fixed settings applied before the loaded styles, with a 0x333333 status bar.
        themeBuilder.setWebDomStorage(true)
                .setFitsSystemWindows(true)
                .setThemeId(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                .setAuthLayoutResID(Res.layout("umcsdk_auth_layout_4399"))
                .setStatusBar(0x333333, true);

        applyNumberStyle(themeBuilder);
        applyLogBtnStyle(themeBuilder);
        setLoginClickListener(themeBuilder);
        applyPrivacyStyle(themeBuilder, uiConfig.isPrivacyChecked(), uiConfig.protocolLink());
        applyNavStyle(themeBuilder, uiConfig.navMode());
    }

    void setLoginClickListener(GenAuthThemeConfig.Builder themeBuilder) {
        themeBuilder.setLogBtnClickListener(new GenLoginClickListener() {

            // Holds the dialog between the start and complete callbacks; it is cleared once
            // dismissed.
            ProgressDialog progressDialog;

            @Override
            public void onLoginClickComplete(Context context, JSONObject jsonObject) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            @Override
            public void onLoginClickStart(Context context, JSONObject jsonObject) {
                // Assumes the context passed in is an Activity, since it is cast directly.
                progressDialog = ProgressDialog.show(((Activity) context),
                        Res.string("m4399_ope_loading"));
            }
        });
    }

    void applyNumberStyle(GenAuthThemeConfig.Builder builder) {
        // The same offsetY feeds both the top-based and bottom-based number offsets.
        builder.setNumberSize(numberStyle.size, true)
                .setNumberColor(numberStyle.color)
                .setNumFieldOffsetY_B(numberStyle.offsetY)
                .setNumFieldOffsetY(numberStyle.offsetY);
    }

    void applyLogBtnStyle(GenAuthThemeConfig.Builder builder) {
        // Margins add the button and text values, e.g. button left 20 plus text left 4 gives 24;
        // -1 is passed as the button width.
        builder.setLogBtnTextColor(textStyle.color)
                .setLogBtnImgPath(logBtnStyle.imgPath)
                .setLogBtnText(textStyle.text, textStyle.color, textStyle.size, false)

                .setLogBtnOffsetY_B(logBtnStyle.offsetY)
                .setLogBtnOffsetY(logBtnStyle.offsetY)
                .setLogBtn(-1, logBtnStyle.height)
                .setLogBtnMargin(logBtnStyle.marginLeft + textStyle.marginLeft,
                        logBtnStyle.marginRight + textStyle.marginRight);
    }

    public GenAuthThemeConfig.Builder bindExtendView(Activity activity, UiConfig uiConfig) {
        // Runs against the activity's current layout, so the auth page must already be inflated.
        ViewGroup extendView = activity.findViewById(Res.id("ct_account_extend_view_container"));
        if (extendView != null) {
            ViewGroup.LayoutParams params = extendView.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                // With offsetY 200 and height 44, the top margin is 268 dp converted by
                // Res.dip2px, which puts the container 24 dp below the button.
                marginParams.topMargin = Res.dip2px(logBtnStyle.offsetY + logBtnStyle.height + 24);
                extendView.setLayoutParams(marginParams);
            }
        }


        View returnView = activity.findViewById(Res.id("ct_account_nav_return"));
        if (returnView != null) {
            // Made clickable explicitly so the listener takes effect, then routed to AuthHelper to
            // leave the auth activity.
            returnView.setClickable(true);
            returnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AuthHelper.instance().quitAuthActivity();
                }
            });
        }

        ThemeUtils.apply(extendView, uiConfig.themeColor());

        return themeBuilder;
    }

    void applyPrivacyStyle(
            GenAuthThemeConfig.Builder builder, boolean isChecked,
            ProtocolLink protocolLink
    ) {
        builder.setCheckedImgPath(checkBoxStyle.checkedImg)
                .setUncheckedImgPath(checkBoxStyle.uncheckedImg)
                .setCheckBoxImgPath(checkBoxStyle.checkedImg, checkBoxStyle.uncheckedImg, 16, 16)
                .setPrivacyState(isChecked);

        // Must run before the clause reads below, since they take names and URLs from the protocol
        // link applied here.
        privacyStyle.apply(protocolLink);

        // Passes exactly four clause slots, indexes 0 to 3.
        builder.setPrivacyAlignment(privacyStyle.text,
                privacyStyle.clauseName(0), privacyStyle.clauseUrl(0),
                privacyStyle.clauseName(1), privacyStyle.clauseUrl(1),
                privacyStyle.clauseName(2), privacyStyle.clauseUrl(2),
                privacyStyle.clauseName(3), privacyStyle.clauseUrl(3)
        )
                .setPrivacyText(privacyStyle.textSize, privacyStyle.textColor, privacyStyle.clauseColor(), false, false)
                .setClauseColor(privacyStyle.textColor, privacyStyle.linkColor());

        // Fixed layout values: 16 side margins and a 24 bottom offset.
        builder.setPrivacyMargin(16, 16)
                .setPrivacyOffsetY_B(24)
                .setCheckBoxLocation(0)
                .setCheckTipText(Res.getString(Res.string("cmsdk_privacy_unchecked_toast")))
                .setPrivacyBookSymbol(false);
    }

    void applyNavStyle(GenAuthThemeConfig.Builder builder, int mode) {
        // Sets the mode before textSize and textColor are read, as those are read from navStyle
        // after it.
        navStyle.setMode(mode);

        builder.setClauseTheme(Res.style("cm_privacy_dialog_theme"))
                .setClauseStatusColor(0xFFFFFF)
                .setClauseLayoutResID(Res.layout("umcsdk_title_layout"),
                        "ct_account_webview_return")
                .setNavTextSize(navStyle.textSize)
                .setNavTextColor(navStyle.textColor);
    }
}
