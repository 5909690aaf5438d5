/*
 * Generic web page for payment-status content, using its own layout. It exposes a script bridge
 * named `opeNativeApi` whose `dismiss()` finishes the host activity. It also wires the close
 * button in the error view whenever a URL fails to load.
 */
package cn.m4399.operate.recharge.status;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.web.BasicJsProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

public class CommonHtmlFragment extends HtmlFragment {
    @Override
    protected int layoutId() {
        return Res.layout("m4399_ope_pay_status_common_fragment");
    }

    @Override
    public void onUrlError(String msg, String url) {
        super.onUrlError(msg, url);

        // The close button belongs to the error view, so its listener is attached after the base
        // class handles the error, and it is attached again on every error.
        rootView.findViewById(Res.id("m4399_ope_webview_error_view_close"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        close();
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The bridge is registered before super.onViewCreated so it is in place before the base
        // setup runs.
        webView.addJsInterface(new CommonHtmlJsInterfaces(), CommonHtmlJsInterfaces.exposedName);
        super.onViewCreated(view, savedInstanceState);
    }

    private class CommonHtmlJsInterfaces extends BasicJsProvider {
        /**
         * Name under which page scripts reach this bridge object.
         */
        private static final String exposedName = "opeNativeApi";

        @Override
        @JavascriptInterface
        public void dismiss() {
            // Script bridge calls arrive on a background thread; a detached fragment yields null,
            // and the call is then dropped.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Finishes the whole activity, not just this fragment as close() would.
                    activity.finish();
                }
            });
        }

        @Override
        protected Activity getActivity() {
            return CommonHtmlFragment.this.getActivity();
        }
    }
}
