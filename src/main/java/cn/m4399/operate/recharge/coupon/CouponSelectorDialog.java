/*
 * Web dialog where the user picks a coupon for the current order. onPrepareWebView adds the
 * navigation bar and a JavaScript bridge named opeNativeApi. When the page calls couponSelector,
 * the session coupon list is refilled, the choice goes to selectListener and the dialog is
 * dismissed. Other bridge calls open the coupon list dialog and refresh the page when it closes,
 * forward stats, exit the account, look up or report URLs, run actions, and return session and
 * user JSON.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActionDispatcher;
import cn.m4399.operate.PaySession;
import cn.m4399.operate.PayInfo.CouponSet.Coupon;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.account.AccountExit;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CouponSelectorDialog extends CouponBaseDialog {
    private final String selectedCouponId;
    /**
     * Decides whether sdk() gives the page selectedCouponId or null.
     */
    private final boolean selectionChanged;
    private final AlListener<String> selectListener;
    private final AlListener<Void> refreshListener;

    public CouponSelectorDialog(Activity host,
                                String selectedCouponId, boolean couponSelectChanged,
                                AlListener<String> selectListener,
                                AlListener<Void> refreshListener) {
        // Open type 0 with the session's coupon URL; rotation tracking is on.
        super(host, PaySession.instance().session().couponUrl, 0,
                new AbsDialog.Builder()
                        .layout(Res.layout("m4399_ope_uc_vice_dialog"))
                        .width(-1)
                        .cancelable(true)
                        .theme(Res.style("m4399.Operate.Pay.ViceDialog.Theme"))
                        .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog"))
        );
        this.selectedCouponId = selectedCouponId;
        this.selectionChanged = couponSelectChanged;
        this.selectListener = selectListener;
        this.refreshListener = refreshListener;

        setRotatable(true);
    }

    private void setupNavigation() {
        new Navigation(getWindow().getDecorView())
                .title(Res.string("m4399_ope_coupon_title"))
                .toolsLayout(
                        Res.layout("m4399_ope_coupon_nav_tools_single_iv"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (alWebView != null) {
                                    // While the web view is visible the page is asked to refresh
                                    // itself; otherwise the page is reloaded.
                                    if (alWebView.getVisibility() == View.VISIBLE) {
                                        alWebView.invokeJsMethod("opeApi.onRefresh");
                                    } else {
                                        reloadPage();
                                    }
                                }
                                StatsReporter.report(54);
                            }
                        })
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CouponSelectorDialog.this.dismiss();
                    }
                });

        View navigationBar = findViewById(Res.id("m4399_navigation_bar"));
        if (navigationBar != null) {// Consume clicks on the navigation bar.
            navigationBar.setVisibility(View.VISIBLE);
            navigationBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    @Override
    protected void onPrepareWebView() {
        super.onPrepareWebView();

        setupNavigation();

        // The wrapped listener passes the selection on and then dismisses, so a choice made in the
        // page closes this dialog.
        alWebView.addJsInterface(new CouponSelectorJsInterface(
                getOwnerActivity(), alWebView, selectedCouponId, selectionChanged,
                new AlListener<String>() {
                    @Override
                    public void onFinished(AlResult<String> selected) {
                        selectListener.onFinished(selected);
                        CouponSelectorDialog.this.dismiss();
                    }
                }, refreshListener), "opeNativeApi");
    }

    private static class CouponSelectorJsInterface {
        private final String selectedCouponId;
        private final boolean couponSelectChanged;
        private final AlWebView alWebView;
        private final Activity activity;
        private final AlListener<String> listener;
        private final AlListener<Void> refreshListener;

        public CouponSelectorJsInterface(Activity activity, AlWebView alWebView,
                                         String selectedCouponId, boolean couponSelectChanged,
                                         AlListener<String> listener, AlListener<Void> refreshListener) {
            this.activity = activity;
            this.alWebView = alWebView;
            this.selectedCouponId = selectedCouponId;
            this.couponSelectChanged = couponSelectChanged;
            this.listener = listener;
            this.refreshListener = refreshListener;
        }

        @JavascriptInterface
        public void couponObtain(final String userId) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Opened with rotation off and the translucent theme. When it is dismissed,
                    // the selector page refreshes and refreshListener, if set, is told.
                    CouponListDialog couponDialog = new CouponListDialog(activity,
                            SdkProvider.getInstance().getConfig().coupon.listUrl, false, userId, true);
                    couponDialog.show();

                    couponDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (alWebView != null) {
                                alWebView.invokeJsMethod("opeApi.onRefresh");
                            }
                            if (refreshListener != null) {
                                refreshListener.onFinished(AlResult.OK);
                            }
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void couponSelector(final String extra) throws JSONException {
            // Malformed JSON throws before any state changes; a missing or empty useAbleList gives
            // zero coupons.
            final JSONObject root = new JSONObject(extra);
            List<Coupon> coupons = new ArrayList<>();
            JSONArray list = root.optJSONArray("useAbleList");
            if (list != null && list.length() > 0) {
                for (int i = 0; i < list.length(); i++) {
                    Coupon coupon = new Coupon();
                    coupon.load(list.optJSONObject(i));
                    coupons.add(coupon);
                }
            }

            // The session list is replaced, not merged: 3 stored coupons and 2 entries in
            // useAbleList leave 2.
            PaySession.instance().getCoupons().clear();
            PaySession.instance().getCoupons().addAll(coupons);

            // Posted to the UI thread because the listener dismisses the dialog; a missing
            // coupon_id gives an empty string.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished(new AlResult<>(
                            AlResult.OK, root.optString("coupon_id")));
                }
            });
            
            // Reported after the selection is posted, with the page's best_coupon_id and
            // coupon_pos (0 when absent) as JSON.
            JSONObject args = new JSONObject();
            args.put("coupon_id", root.optString("best_coupon_id"));
            args.put("coupon_pos", root.optInt("coupon_pos"));
            StatsReporter.report(108, String.valueOf(args));
        }

        @JavascriptInterface
        public void forwardEvent(int eventId, String eventData) {
            // The event id and data go to StatsReporter unchanged.
            StatsReporter.report(eventId, eventData);
        }

        @JavascriptInterface
        public void kickOut(String extra) throws JSONException {
            JSONObject params = new JSONObject(extra);
            // Exits through AccountExit with the page's toast text; a missing toast key gives an
            // empty string.
            AccountExit.exitApp(
                    SdkProvider.getInstance().getAppContext(),
                    606,
                    params.optString("toast"));
        }

        @JavascriptInterface
        public String lookupUrl(String url) {
            // Returns whatever the NetworkContext recovery lookup maps the url to.
            return NetworkContext.recovery().lookup(url);
        }

        @JavascriptInterface
        public void performAction(String extra) throws JSONException {
            JSONObject json = new JSONObject(extra);
            ActionDispatcher.ActionInfo action = new ActionDispatcher.ActionInfo();
            action.parse(json);
            ActionDispatcher.prepareAction(activity, action);
        }

        @JavascriptInterface
        public void reportDomain(String domain, int ret) {
            NetworkContext.recovery().reportHttp(domain, ret);
        }

        @JavascriptInterface
        public String sdk() throws JSONException {
            // couponId is JSON null unless the selection changed; money comes from the current
            // session order.
            JSONStringer session = new JSONStringer()
                    .object()
                    .key("device").value(SdkProvider.getInstance().device())
                    .key("env").value(SdkProvider.getInstance().env())
                    .key("versionName").value(App.versionName())
                    .key("versionCode").value(App.versionCode())
                    .key("ua").value(AlContext.options().userAgent())
                    .key("isPortrait").value(OperateCenter.getInstance().getConfig().isPortrait())
                    .key("couponId").value(couponSelectChanged ? selectedCouponId : null)
                    .key("money").value(PaySession.instance().getOrder().money())
                    .endObject();

            return session.toString();
        }

        @JavascriptInterface
        public String user() throws JSONException {
            UserModel model = SdkProvider.getInstance().getUser();
            // accountType falls back to a fixed default when no login type is stored.
            JSONStringer userJson = new JSONStringer()
                    .object()
                    .key("uid").value(model.uid)
                    .key("accessToken").value(model.accessToken)
                    .key("state").value(model.state)
                    .key("avatar").value(model.avatar)
                    .key("nick").value(model.nick)
                    .key("name").value(model.name)
                    .key("server").value(model.server)
                    .key("accountType").value(
                            SdkPreference.get("key_login_type", "4399"))
                    .endObject();

            return userJson.toString();
        }

    }
}
