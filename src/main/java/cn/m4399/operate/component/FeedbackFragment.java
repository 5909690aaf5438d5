/*
 * Opens the service url from the SDK config as a FeedbackFragment page in OperateActivity, under
 * the customer-service title.
 */
package cn.m4399.operate.component;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The feedback page: the customer-service desk of the game's config.
 */
public class FeedbackFragment extends HtmlFullScreenFragment {

    public static void open(Activity activity, boolean fullscreen) {
        // When fullscreen is true the light full-screen no-title theme is used, otherwise the
        // light no-title theme.
        HtmlFragment.Creator()
                .clazz(FeedbackFragment.class)
                .title(Res.string("m4399_ope_index_customer_service_web_title"))
                .url(SdkProvider.getInstance().getConfig().serviceUrl)
                .start(activity, fullscreen ? android.R.style.Theme_Light_NoTitleBar_Fullscreen
                        : android.R.style.Theme_Light_NoTitleBar, OperateActivity.class);
    }
}
