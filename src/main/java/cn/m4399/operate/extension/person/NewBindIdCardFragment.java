/*
 * Launches the full-screen page in its host activity and keeps the caller's listener in a static
 * field until the activity finishes, then calls it once with OK. Opening again before that
 * replaces the earlier listener, which then is never called.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The real-name (id card) page; whoever opened it hears when it closes.
 */
public class NewBindIdCardFragment extends HtmlFullScreenFragment {
    private static final String URL = "https://m.sdkapi.example/openapiv2/user-bindIdCard.html";
    private static AlListener<Void> listener;

    public static void launch(Activity activity, String name, String code, AlListener<Void> l) {
        // The name and code are sent as query parameters, and no title is passed.
        open(activity, null, Uri.parse(URL).buildUpon().appendQueryParameter("name", name)
                .appendQueryParameter("code", code).toString(), l);
    }

    public static void open(Activity activity, String title, String url, AlListener<Void> l) {
        listener = l;
        HtmlFragment.Creator().clazz(NewBindIdCardFragment.class).title(title).url(url)
                .start(activity, OperateActivity.class);
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        AlListener<Void> l = listener;
        // The field is cleared before the call, so the listener fires only once and can itself
        // reopen the page with a new listener.
        listener = null;
        if (l != null) {
            l.onFinished(AlResult.OK);
        }
    }
}
