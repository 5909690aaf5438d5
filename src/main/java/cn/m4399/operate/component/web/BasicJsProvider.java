/*
 * Exposes native methods to web pages through a JavaScript interface. Through it a page can read
 * device, game, game-box, SDK and user data as JSON strings; open URLs or HTML pages; trigger
 * native actions; report stats and failing domains; and register callbacks for native events.
 * Subclasses supply the Activity and may supply the AlWebView. registerEvent stores a callback
 * name, and handleEvent later looks that name up and invokes it in the web view. A WebView calls
 * @JavascriptInterface methods on a background thread, so the methods here that open fragments or
 * dispatch actions post that work with runOnUiThread.
 */
package cn.m4399.operate.component.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActionDispatcher;
import cn.m4399.operate.PaySession;
import cn.m4399.operate.GameSession;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.dll.DLLImplApk;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public abstract class BasicJsProvider {

    /**
     * The event name that GeneralHtmlFragment passes to handleEvent on a back press, so a page
     * that registered it can handle back itself.
     */
    public static final String E_BACK_PRESSED = "e_back_pressed";

    /**
     * The name a host passes to addJsInterface together with this object.
     */
    public static final String exposedName = "basicNativeApi";

    /**
     * Maps an event name to the JavaScript callback registered for it; registering the same event
     * again replaces the earlier callback.
     */
    private final Map<String, String> events = new HashMap<>();

    protected abstract Activity getActivity();

    /**
     * Returns null by default, which makes handleEvent report every event as unhandled; a subclass
     * must override it for callbacks to run.
     */
    protected AlWebView getWebView() {
        return null;
    }

    @JavascriptInterface
    public void browserByIntent(String uri) {
        try {
            if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
                uri = "http://" + uri;
            }
            Uri url = Uri.parse(uri);
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            getActivity().startActivity(intent);
        } catch (Throwable e) {
            AlLog.e(e, "this is a customer exception: %s", e.getMessage());
        }
    }

    @JavascriptInterface
    public void dismiss() {

    }

    @JavascriptInterface
    public String device() throws JSONException {
        // Builds a flat JSON object with the keys model, version, api and network, returned to the
        // page as a string.
        return new JSONStringer()
                .object()
                .key("model").value(Build.MODEL)
                .key("version").value(Device.SystemVersion)
                .key("api").value(Build.VERSION.SDK_INT)
                .key("network").value(Device.networkType())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public void forwardEvent(int type, String content) {
        StatsReporter.report(type, content);
    }

    @JavascriptInterface
    public String game() throws JSONException {
        // session is null before a game session exists; union is then an empty string rather than
        // a missing key.
        GameSession session = PaySession.instance().session();
        return new JSONStringer()
                .object()
                .key("union").value(session == null ? "" : session.unionId)
                .key("key").value(OperateCenter.getInstance().getConfig()
                        .getGameKey())
                .key("gameName").value(SdkProvider.getInstance().getConfig().gameInfo.name)
                .key("pkgName").value(AlContext.appContext().getPackageName())
                .key("clientId").value(SdkProvider.getInstance().getConfig().gameInfo.clientId)
                .key("boxId").value(SdkProvider.getInstance().getConfig().boxInfo.id)
                .key("forumId").value(SdkProvider.getInstance().getConfig().boxInfo.forumId)
                .key("circleId").value(SdkProvider.getInstance().getConfig().boxInfo.circleId)
                .key("orientation").value(OperateCenter.getInstance().getConfig().getOrientation())
                .key("team").value(SdkProvider.getInstance().getConfig().gameInfo.team)
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String gameBox() throws JSONException {
        return new JSONStringer()
                .object()
                .key("installed").value(AlChecker.isGameBoxInstalled())
                .key("udid").value(SdkProvider.getInstance().udid())
                .key("versionName").value(App.gameBoxVersionName())
                .key("versionCode").value(App.gameBoxVersionCode())
                .endObject()
                .toString();
    }

    public boolean handleEvent(final String event, Object... args) {
        // An event that was never registered yields a null callback, which TextUtils.isEmpty
        // treats as empty. The method then returns false and the caller falls back to its own
        // handling.
        final String cb = events.get(event);
        AlLog.v("[FAB] ========>> '%s <--> %s'", event, cb);
        if (!TextUtils.isEmpty(cb) && getWebView() != null) {
            // The args are passed through to the page's callback.
            getWebView().invokeJsMethod(cb, args);
            return true;
        }

        return false;
    }

    @JavascriptInterface
    public String lookupUrl(final String url) {
        return NetworkContext.recovery().lookup(url);
    }

    @JavascriptInterface
    public void openBrowserPage(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ActivityExt.start(intent);
        } catch (Throwable t) {
            AlLog.e(t, "this is a customer exception: %s", t.getMessage());
        }
    }

    @JavascriptInterface
    public void openHtmlPage(final String json) throws JSONException {
        // The JSON is parsed on the calling thread, so a malformed string throws JSONException
        // back to the page before anything is posted.
        final JSONObject object = new JSONObject(json);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlLog.v("[FAB] ### openHtmlPage?: %s", json);
                GeneralHtmlFragment.launch(getActivity(), object);
            }
        });
    }

    @JavascriptInterface
    public void performAction(final String action) {
        final Activity activity = getActivity();
        // When getActivity returns null, the action is dropped without a message.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Parsing and dispatch run on the UI thread; any failure there is only
                        // printed, so a bad action string has no visible effect.
                        JSONObject value = new JSONObject(action);
                        ActionDispatcher.ActionInfo actionInfo = new ActionDispatcher.ActionInfo();
                        actionInfo.parse(value);
                        ActionDispatcher.prepareAction(activity, actionInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void registerEvent(String event, String callback) {
        AlLog.v("[FAB] ======>> register event and handler: %s, %s", event, callback);
        events.put(event, callback);
    }

    @JavascriptInterface
    public void reportDomain(final String url, final int error) {
        NetworkContext.recovery().reportHttp(url, error);
    }

    @JavascriptInterface
    public String sdk() throws JSONException {
        final boolean isPortrait = SdkProvider.getInstance().screen().isPortrait();
        return new JSONStringer()
                .object()
                .key("isPortrait").value(isPortrait)
                .key("device").value(SdkProvider.getInstance().device())
                .key("env").value(SdkProvider.getInstance().env())
                .key("versionName").value(SdkProvider.version())
                .key("versionCode").value(116L)
                .key("implVersionCode").value(DLLImplApk.singleton()
                        .getVersionSymbol())
                .key("ua").value(AlContext.options().userAgent())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String user() throws JSONException {
        // accountType is taken from SdkPreference under key_login_type and falls back to the
        // default given in the call when nothing is stored.
        UserModel user = SdkProvider.getInstance().getUser();
        return new JSONStringer()
                .object()
                .key("uid").value(user.uid)
                .key("accessToken").value(user.accessToken)
                .key("state").value(user.state)
                .key("avatar").value(user.avatar)
                .key("nick").value(user.nick)
                .key("name").value(user.name)
                .key("server").value(user.server)
                .key("accountType").value(SdkPreference.get("key_login_type", "4399"))
                .key("vipLevel").value(user.level)
                .endObject()
                .toString();
    }
}
