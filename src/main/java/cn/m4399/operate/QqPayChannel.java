/*
 * Pay channel that hands the order to the QQ app: precheck confirms QQ can open its scheme,
 * extraParams adds the order subject, and launch opens the URL returned by the server inside QQ.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;

import java.util.Map;

import org.json.JSONObject;

class QqPayChannel extends BasePayChannel {
    private static final String QQ_SCHEME = "mqqapi://";

    @Override
    protected Map<String, String> extraParams() {
        // Every '+' is removed from the commodity name, so "Gold+Pack" becomes "GoldPack".
        String subject = channelRequest().order.commodity().replaceAll("\\+", "");
        return new ChainedMap<String, String>().chain("subject", subject);
    }

    @Override
    protected void launch(FragmentActivity activity, JSONObject ret, AlListener<ChannelResult> cb) {

        Uri qqUri = Uri.parse(ret.optString("url"));
        Intent intent = new Intent(Intent.ACTION_VIEW, qqUri);
        // Limiting the intent to the QQ package stops the URL from opening in another app.
        intent.setPackage("com.tencent.mobileqq");
        try {
            activity.startActivity(intent);
            AlContext.Options options = AlContext.options();
            // The transition uses the shared start animations from the AlContext options.
            activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
            // Set the sdk status.
            setStatus(2);
            // The final status is not known yet, just tell user the payment is processing.
            cb.onFinished(wrap(new AlResult<>(2,
                    true, Res.string("m4399_ope_pay_status_processing_details"))));
        } catch (Exception e) {
            // Any launch failure is reported together with the intent, and then the payment ends
            // with code 3.
            reportLaunchError(e, intent, "pay.third.qq.launch_app");
            cb.onFinished(wrap(new AlResult<>(3,
                    false, Res.string("m4399_ope_pay_impl_qq_not_launched"))));
        }
    }

    @Override
    protected AlResult<Void> precheck(String channel) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(QQ_SCHEME));
        intent.setPackage("com.tencent.mobileqq");
        // Fails with code 3 and a not-installed message when nothing in the QQ package handles the
        // scheme.
        return AlChecker.isIntentSupported(intent) ? AlResult.OK
                : new AlResult<>(3, false,
                Res.string("m4399_ope_pay_impl_qq_not_installed"));
    }
}
