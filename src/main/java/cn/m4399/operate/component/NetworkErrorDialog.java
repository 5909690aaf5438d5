/*
 * Shows a dialog that cannot be cancelled and offers two fixes for a network error: one button
 * opens the system Wi-Fi settings and the other opens a help page in a browser. The help page is
 * MIUI_GUIDE_URL or COMMON_GUIDE_URL, chosen by probing a system property, and the app's label is
 * added to its query. The constructor fixes the builder's width, layout, title and cancelability
 * before passing it up, and initView binds the two button handlers. Both lookup helpers swallow
 * every Throwable, so a failed probe falls back to a default instead of crashing the click.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import java.lang.reflect.Method;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.log.JUL;

public class NetworkErrorDialog extends ActionDialog {

    private static final String MIUI_GUIDE_URL = "https://help.gamebox.example/help/abox_guide_miui.html";
    private static final String COMMON_GUIDE_URL = "https://help.gamebox.example/help/abox_guide_common.html";

    /**
     * Calls the builder setters before handing the builder to ActionDialog, so width, layout,
     * title and cancelable(false) are the same for every caller of this dialog.
     */
    public NetworkErrorDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder.
                width(Res.dimen("m4399_ope_dialog_width_304"))
                .layout(Res.layout("m4399_ope_network_error_dialog"))
                .cancelable(false)
                .title(Res.string("m4399_ope_network_error_dialog_title")));
    }

    /**
     * SystemProperties is not public API, so it is reached by reflection; any failure (class or
     * method missing, invoke denied) leaves the result false, which selects the common guide.
     */
    private boolean isMiuiRom() {
        boolean miuiRom = false;
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getMethod("get",
                    new Class<?>[]{String.class, String.class});
            String miuiUi = (String) get.invoke(null,
                    new Object[]{"ro.miui.ui.version.name", ""});
            miuiRom = AlText.nonEmpty(miuiUi);
        } catch (Throwable ignore) {
        }

        return miuiRom;
    }

    @Override
    protected void initView() {
        bindClick(Res.id("m4399_id_btn_check_network"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                Intent enableIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // resolveActivity returns null when no app handles the Wi-Fi settings action, so
                // this check avoids ActivityNotFoundException and only logs.
                if (enableIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(enableIntent);
                } else {
                    JUL.sLog.e("can not open wifi settings");
                }
            }
        });

        bindClick(Res.id("m4399_id_btn_enable_permission"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = isMiuiRom() ? MIUI_GUIDE_URL : COMMON_GUIDE_URL;
                // appendQueryParameter encodes each value, so an app label with spaces or
                // non-ASCII characters still yields a valid query.
                Uri uri = Uri.parse(url)
                        .buildUpon()
                        .appendQueryParameter("from", "sdk")
                        .appendQueryParameter("name", getAppName())
                        .build();
                Intent router = new Intent(Intent.ACTION_VIEW, uri);
                // Unlike the Wi-Fi button, this handler does not check for a handler first; it
                // catches ActivityNotFoundException when no app can view the page.
                try {
                    getContext().startActivity(router);
                } catch (ActivityNotFoundException e) {
                    JUL.sLog.e("can not open webpage");
                }
            }
        });
    }

    /**
     * Returns the application's label from the app-wide context, or an empty string if the lookup
     * throws; the guide link then opens with an empty name parameter.
     */
    private String getAppName() {
        String name = "";
        try {
            Context context = AlContext.appContext();
            PackageManager pm = context.getPackageManager();
            name = pm.getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (Throwable ignore) {
        }

        return name;
    }
}
