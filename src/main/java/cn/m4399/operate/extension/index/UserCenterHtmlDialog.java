/*
 * Shows a titled web page in a closable dialog with a navigation bar, and can hand coupon links to
 * an external router. initView chooses the rendering layer and wires the back and tools actions.
 * createUrlInterceptors returns either null or one interceptor, whose test decides which URLs its
 * intercept routes. dismiss destroys the inner WebView after the superclass has dismissed the
 * dialog.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.GameBoxRouter;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class UserCenterHtmlDialog extends BaseHtmlCloseDialog {
    private final String title;

    public UserCenterHtmlDialog(Activity activity, String title, String entry) {
        super(activity, false, entry, 0);
        this.title = title;
    }

    @Override
    protected void initView() {
        super.initView();

        // 信息中心页面关闭硬件加速，改用软件渲染
        View rootContainer = findViewById(Res.id("m4399_ope_id_ll_container"));
        if (title.equals(Res.getString(Res.string("m4399_ope_uc_information_center")))) {
            rootContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // 配置Navigation
        new Navigation(rootContainer)
                .title(title)
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                })
                .toolsLayout(Res.layout("m4399_ope_extension_nav_tools_single_text"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onToolsClick();
                            }
                        });
    }

    @Override
    protected UrlInterceptor[] createUrlInterceptors() {
        // No interceptors are returned for the information-center page, or when the router action
        // is not supported by the target package.
        if (title.equals(Res.getString(Res.string("m4399_ope_uc_information_center")))
                || !AlChecker.isActionSupported("com.m4399.gamecenter.action.ROUTER", "com.m4399.gamecenter")) {
            return null;
        }
        return new UrlInterceptor[]{
                new UrlInterceptor() {
                    @Override
                    public boolean test(String url) {
                        // A URL matches only when all three hold: the game box is installed, the
                        // fixed mobile prefix appears anywhere in the URL, and the last path
                        // segment is a positive number once .html is removed. For example, a path
                        // ending in 123.html gives 123 and matches, while abc.html does not.
                        if (AlChecker.isGameBoxInstalled() &&
                                 TextUtils.indexOf(url, "http://a.gamebox.example/mobile") != -1) {
                            String urlPath = Uri.parse(url).getLastPathSegment();
                            String couponId = urlPath.replace(".html", "");
                            return TextUtils.isDigitsOnly(couponId) && Integer.parseInt(couponId) > 0;
                        }
                        return false;
                    }

                    @Override
                    public boolean intercept(WebView view, String url) {
                        // Derives the coupon id the same way test does, opens its detail through
                        // GameBoxRouter from the owner activity, and returns false.
                        String urlPath = Uri.parse(url).getLastPathSegment();
                        String couponId = urlPath.replace(".html", "");
                        new GameBoxRouter().from(Res.string("m4399_ope_game_box_from_index"))
                                .couponDetail(Integer.parseInt(couponId))
                                .start(getOwnerActivity());
                        return false;
                    }
                }
        };
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The inner WebView is found by id inside alWebView and destroyed only if it is present.
        WebView webView = alWebView.findViewById(Res.id("m4399_native_webview"));
        if (webView != null) {
            webView.destroy();
        }
    }
}
