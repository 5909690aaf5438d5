/*
 * Opens the account cancellation web page for an order, with a navigation bar that has a back
 * action and a tools action. The page gets the native bridge under the name it calls. The order,
 * device and direction are sent as query parameters.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import cn.m4399.operate.extension.index.BaseHtmlCloseDialog;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.Navigation;

/**
 * The account cancellation page for an order; the page logs out or closes through the user
 * centre's native calls.
 */
public class CancelAccountHtmlDialog extends BaseHtmlCloseDialog {
    private static final String URL = "https://m.sdkapi.example/openapiv2/user-cancelAccount.html";

    public CancelAccountHtmlDialog(Activity activity, String orderId, String deviceId, boolean direction) {
        // Example: direction true with order a1 and device d9 appends order_id=a1, device_id=d9
        // and direction=1; a false direction sends 0.
        super(activity, false, Uri.parse(URL).buildUpon()
                .appendQueryParameter("order_id", orderId)
                .appendQueryParameter("device_id", deviceId)
                .appendQueryParameter("direction", direction ? "1" : "0").toString(), 0);
    }

    @Override
    protected void initView() {
        super.initView();
        // The bridge is added after the base setup; the page reaches it as opeNativeApi.
        alWebView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), alWebView, this, ""), "opeNativeApi");
        new Navigation(findViewById(Res.id("m4399_ope_id_ll_container")))
                .title(Res.string("m4399_ope_uc_cancel_account_title"))
                .backAction(v -> onBackPressed())
                .toolsLayout(Res.layout("m4399_ope_extension_nav_tools_single_text"), v -> onToolsClick());
    }
}
