/*
 * Web page shown after a successful payment. `onViewCreated()` registers the `paySuccessNativeApi`
 * bridge and marks the session paid for result code 0 or 41. It then subscribes to the provider's
 * observable and shows coupon popups. Any `UserModel` notification closes the page. Finishing the
 * activity clears the session and unsubscribes. The bridge lets page scripts close the page, force
 * an exit, open a tab or another web page, and read the order details as JSON.
 */
package cn.m4399.operate.recharge.status;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.PaySession;
import cn.m4399.operate.ChannelRequest;
import cn.m4399.operate.ChannelResult;
import cn.m4399.operate.account.AccountExit;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.web.BasicJsProvider;
import cn.m4399.operate.coupon.CouponPopups;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SuccessFragment extends HtmlFragment implements Observer {
    /**
     * Captured when the fragment is constructed; the other methods use this reference, while
     * onActivityFinish looks the instance up again.
     */
    PaySession operateSession = PaySession.instance();

    @Override
    public void onActivityFinish() {
        PaySession.instance().clearSession();
        // Matches the addObserver in onViewCreated; without it the provider would keep notifying,
        // and referencing, this fragment after its activity is gone.
        SdkProvider.getInstance().deleteObserver(this);
    }

    @Override
    public boolean onBackPressed() {
        close();
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        webView.addJsInterface(new PaySuccessJsInterfaces(), PaySuccessJsInterfaces.exposedName);
        super.onViewCreated(view, savedInstanceState);

        int code = operateSession.result().code;
        // Codes 0 and 41 both count as paid; any other code leaves the paid flag as it was.
        if (code == 41 || code == 0) {
            operateSession.markPaid(true);
        }

        SdkProvider.getInstance().addObserver(this);
        new CouponPopups().show(getActivity());
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only a UserModel payload closes the page; every other notification is ignored.
        if (data instanceof UserModel) {
            close();
        }
    }

    private class PaySuccessJsInterfaces extends BasicJsProvider {
        private static final String exposedName = "paySuccessNativeApi";

        @Override
        @JavascriptInterface
        public void dismiss() {
            // Bridge calls come on a background thread, so each method checks for a detached
            // fragment and then posts its work to the UI thread.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SuccessFragment.this.close();
                }
            });
        }

        @Override
        protected Activity getActivity() {
            return SuccessFragment.this.getActivity();
        }

        @JavascriptInterface
        public void kickOut(final String json) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page closes first; the app then exits with code 606 and the JSON's toast
                    // text. Malformed JSON is caught and only printed, and the page stays closed.
                    SuccessFragment.this.close();
                    try {
                        JSONObject data = new JSONObject(json);
                        AccountExit.exitApp(
                                SdkProvider.getInstance().getActivity(),
                                606,
                                data.optString("toast")
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void openFabTab(final String tab) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SuccessFragment.this.close();
                    // The page closes before the tab is opened, the same order kickOut uses.
                    SdkProvider.getInstance().fab().open(tab, false);
                }
            });
        }

        @JavascriptInterface
        public void openHtmlPage(final String title, final String url) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Starts CommonHtmlFragment in an OperateActivity; unlike the other bridge
                    // actions, this page is not closed.
                    HtmlFragment.Creator()
                            .clazz(CommonHtmlFragment.class)
                            .navigation(2)
                            .title(title)
                            .url(url)
                            .start(activity, OperateActivity.class);
                }
            });
        }

        /**
         * 获取订单状态
         *
         * @return 订单状态信息，json string：{
         * "order_id": "",
         * "pay_money": "",
         * "commodity": "",
         * "subject": "",
         * "details": "",
         * "mark": "",
         * "vip_level": int
         * }
         * @throws JSONException 构建 JSON 失败时
         */
        @JavascriptInterface
        public String orderStatus() throws JSONException {
            // Runs directly on the bridge thread and reads session state without posting to the UI
            // thread.
            ChannelRequest request = operateSession.getOrder();
            ChannelResult result = operateSession.result();
            // The returned user is discarded.
            SdkProvider.getInstance().getUser();

            // The keys match the documented JSON above; vip_level is written as a number, and the
            // other values as request and result return them.
            return new JSONStringer()
                    .object()
                    .key("order_id").value(request.getOrderId())
                    .key("pay_money").value(request.money())
                    .key("commodity").value(request.order.commodity())
                    .key("subject").value(result.subject)
                    .key("details").value(result.details)
                    .key("mark").value(request.order.mark())
                    .key("vip_level").value(operateSession.user().vipLevel().level)
                    .endObject()
                    .toString();
        }
    }
}
