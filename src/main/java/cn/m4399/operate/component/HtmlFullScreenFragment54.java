package cn.m4399.operate.component;

import android.app.Activity;

import org.json.JSONObject;

/**
 * A full-screen web page opened with {@link #Creator()} or, from a page's config, {@link #open}.
 */
public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {

    /**
     * Opens the url as a page of this class; config may carry the page's "title".
     */
    public void open(Activity activity, String url, JSONObject config) {
        // getClass() opens the page as the subclass this is called on, such as BBSFragment. A
        // missing config or key leaves the title null.
        Creator().clazz(getClass())
                .title(config != null ? config.optString("title", null) : null)
                .url(url)
                .start(activity, OperateActivity.class);
    }
}
