package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Res;

import java.util.Map;

/**
 * Opens the customer-service desk for the current user, passing the game's fields (for a
 * violation report: g_uid, g_tid, g_sid, g_rid, g_content, g_role, g_gname, g_cname, contact) in
 * the page's query.
 */
public class IcsExtension {

    public static void start(Activity activity, Map<String, String> params) {
        // Needs a current user; its uid and state go into the query.
        UserModel user = SdkProvider.getInstance().getUser();
        Uri.Builder url = Uri.parse(SdkProvider.getInstance().getConfig().serviceUrl).buildUpon()
                .appendQueryParameter("uid", user.uid)
                .appendQueryParameter("state", user.state)
                .appendQueryParameter("game_key", SdkProvider.getInstance().commonParams().get("game_key"));
        // Caller fields are appended after the user's fields. A key already present is added
        // again, not replaced. Null params add nothing.
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                url.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        HtmlFullScreenFragment54.Creator()
                .clazz(CustomerServiceFragment.class)
                .title(Res.string("m4399_ope_index_customer_service_web_title"))
                .url(url.build().toString())
                .start(activity, OperateActivity.class);
    }
}
