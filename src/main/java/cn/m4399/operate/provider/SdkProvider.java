package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.SdkCache;
import cn.m4399.operate.account.AccountChecker;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.dll.DLLImplApk;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.persist.PublicSetting;
import cn.m4399.operate.support.persist.SdkPreference;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The SDK's state while the game runs: the server config, the current user (its observers get
 * the new UserModel on every change), the host activity, the common request params and the
 * services the rest of the SDK reaches through it.
 */
public class SdkProvider extends Observable implements AlContext.Properties {
    public static final String TAG = "OperateSDK";
    public static final String PROGRAM_NAME = "OperateSDK";

    private static final String CONFIG_URL = "https://m.sdk-api.example/openapiv2/sdk-init.html";
    private static final String REFRESH_TOKEN_URL = "https://m.4399api.com/openapiv2/oauth-refresh.html";
    private static final String KEY_USER = "SdkProvider.KEY_USER";
    private static final String KEY_UDID = "SdkProvider.KEY_UDID";
    private static final String KEY_DEVICE_ID = "SdkProvider.KEY_DEVICE_ID";
    /**
     * Created eagerly at class load; the constructor subscribes the fab controller, so it gets
     * every user change.
     */
    private static final SdkProvider instance = new SdkProvider();

    /** The coupon view the game box embeds. */
    public final GameBox gameBox = new GameBox();
    private final Screen screen = new Screen();
    private final FabController fab = new FabController();
    private final AccountChecker checker = new AccountChecker();
    private SdkCache cache;
    /**
     * Weak, so the SDK never keeps a finished activity alive; getActivity may return null.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * Filled from nothing so every nested setting exists before the server answers; getConfig is
     * not null before the first fetch.
     */
    private ProviderConfig config = JsonFields.fill(new ProviderConfig(), null);
    private UserModel user = new UserModel();
    private long lastLoginTime;
    private OpeResultListener resultListener;

    private SdkProvider() {
        addObserver(fab);
    }

    public static SdkProvider getInstance() {
        return instance;
    }

    public static String version() {
        return "2.10.1";
    }

    /**
     * Fetches the server config for the configured game; the listener learns whether it came.
     */
    public void init(Activity activity, final AlListener<Void> listener) {
        attachActivity(activity);
        Request.post().api(CONFIG_URL).body(commonParams()).execute(ProviderConfig.class, new AlListener<ProviderConfig>() {
            @Override
            public void onFinished(AlResult<ProviderConfig> result) {
                // The config is replaced only on success; a failed fetch keeps the previous or
                // default one.
                if (result.success()) {
                    config = result.data();
                }
                // The listener is optional and gets the outcome without the config itself.
                if (listener != null) {
                    listener.onFinished(new AlResult<Void>(result));
                }
            }
        });
    }

    /**
     * Fetches the config again, e.g. once the user agreed to the protocol; a failure keeps the
     * current one.
     */
    public void refresh() {
        // Re-attaches whatever activity is current, possibly none, before fetching.
        init(getActivity(), null);
    }

    public void attachActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        return activity.get();
    }

    public Context getAppContext() {
        return AlContext.appContext();
    }

    public ProviderConfig getConfig() {
        return config;
    }

    /**
     * The user of the last session comes back as the current one and is checked again with the
     * server; with none saved the listener gets an empty model at once.
     */
    public void restoreLogin(Activity activity, AlListener<UserModel> listener) {
        // A missing or corrupt saved value parses as empty, so the model stays invalid.
        UserModel saved = JsonFields.fill(new UserModel(), JsonFields.parse(SdkPreference.get(KEY_USER, "{}")));
        if (!saved.isValid()) {
            listener.onFinished(new AlResult<>(AlResult.BAD, saved));
            return;
        }
        // Set without notifying observers or stamping the login time; only setCurrentUser does
        // either.
        user = saved;
        AccountManager.loginWithCache(activity, 10, listener);
    }

    public UserModel getUser() {
        return user;
    }

    /**
     * Saves the user for the next session and tells the observers.
     */
    public void setCurrentUser(UserModel user) {
        this.user = user;
        if (user.isValid()) {
            // The time is kept only for a valid user, so a logout leaves the last login time as it
            // was.
            lastLoginTime = System.currentTimeMillis();
        }
        // Saved even when invalid, so storing an empty model wipes the session that the next
        // restoreLogin would find.
        SdkPreference.set(KEY_USER, JsonFields.dump(user).toString());
        // Observable ignores notifyObservers unless setChanged comes first.
        setChanged();
        notifyObservers(user);
    }

    public boolean isValid() {
        return user.isValid();
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    /**
     * Kept for the phone binding, whose result may come in after the bind page closes.
     */
    public void setResultListener(OpeResultListener listener) {
        resultListener = listener;
    }

    /**
     * No implementation apk is ever loaded, so the built-in code always runs.
     */
    public boolean isDllActive() {
        return DLLImplApk.singleton().getImplObject(Object.class) != null;
    }

    /** The game box's device id, handed over after a login through the box. */
    public void setUdid(String udid) {
        // Null is stored as "", so udid() never returns null.
        SdkPreference.set(KEY_UDID, udid == null ? "" : udid);
    }

    public String udid() {
        return SdkPreference.get(KEY_UDID, "");
    }

    @Override
    public String deviceId() {
        // Generated once and then read back, so the id stays the same for as long as the
        // preference is kept.
        String id = SdkPreference.get(KEY_DEVICE_ID, "");
        if (id.isEmpty()) {
            SdkPreference.set(KEY_DEVICE_ID, id = UUID.randomUUID().toString());
        }
        return id;
    }

    /**
     * The distribution channel the game package names in its manifest meta-data "channel".
     */
    public String channel() {
        try {
            Context context = getAppContext();
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key or meta-data block, or any lookup error, gives ""; a numeric value
            // comes back as its text.
            Object channel = info.metaData == null ? null : info.metaData.get("channel");
            return channel == null ? "" : channel.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Params every SDK request carries; a new map each time, so callers may add to it.
     */
    public HashMap<String, String> commonParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("sdk_version", version());
        params.put("device_id", deviceId());
        params.put("udid", udid());
        params.put("channel", channel());
        return params;
    }

    /**
     * Common params plus uid; the returned map can be chained with more keys.
     */
    public ChainedMap<String, String> userParams(String uid) {
        ChainedMap<String, String> params = new ChainedMap<>();
        params.putAll(commonParams());
        return params.chain("uid", uid);
    }

    /**
     * Logs in with the refresh token the game box handed over.
     */
    public void oauthByRefreshToken(String refreshToken, String uid, String cloud, AlListener<OauthModel> listener) {
        Request.post().api(REFRESH_TOKEN_URL)
                .body(userParams(uid).chain("refresh_token", refreshToken).chain("cloud_ext", cloud))
                .execute(OauthModel.class, listener);
    }

    public FabController fab() {
        return fab;
    }

    public AccountChecker getAccountChecker() {
        return checker;
    }

    public Screen screen() {
        return screen;
    }

    /**
     * Per-user values the SDK pages keep between sessions.
     */
    public SdkCache cache() {
        // Created on first use.
        if (cache == null) {
            cache = new SdkCache();
        }
        return cache;
    }

    public JSONObject device() {
        return object("model", Device.Model, "version", Device.SystemVersion, "api", Device.SDK_INT,
                "network", Device.networkType());
    }

    /**
     * The server environment switches (see PublicSetting) the SDK runs against.
     */
    public JSONObject env() {
        return object("server", PublicSetting.get("server_environment_key", 0),
                "branch", PublicSetting.get("server_branch_key", 0),
                "fcm", PublicSetting.get("fcm_environment_key", 0));
    }

    private static JSONObject object(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Arguments alternate key and value: object("a", 1, "b", 2) gives {"a":1,"b":2}. A
            // failing put ends the loop, keeping the pairs before it.
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (Exception ignored) {
            // Keys are never null.
        }
        return json;
    }

    /**
     * The orientation the host activity shows.
     */
    public class Screen {
        /**
         * Starts at 0, Configuration.ORIENTATION_UNDEFINED, so the first check always reports a
         * change.
         */
        private int last;

        public boolean isPortrait() {
            return orientation() == Configuration.ORIENTATION_PORTRAIT;
        }

        /**
         * Whether the orientation differs from the one seen last; update records the current one.
         */
        public boolean hasScreenChanged(boolean update) {
            int now = orientation();
            boolean changed = now != last;
            if (update) {
                last = now;
            }
            return changed;
        }

        private int orientation() {
            Activity host = getActivity();
            // Falls back to the application context once the host activity is gone.
            Context context = host != null ? host : getAppContext();
            return context.getResources().getConfiguration().orientation;
        }
    }

    /**
     * The coupon page shown inside the game box, signed in with the box's token; the page tells
     * of a kicked-out user or a needed verification through the "opeBoxApi" bridge.
     */
    public class GameBox {
        private AlWebView view;

        public View getView(Activity activity, String boxToken, final OpeResultListener kickOutListener,
                            final OpeResultListener verifyListener) {
            // Each call builds a new view and replaces the held one; refreshCouponView reloads
            // only the latest.
            view = new AlWebView(activity);
            view.addJsInterface(new Object() {
                // Bridge methods run on the WebView's bridge thread, not the main thread; both
                // listeners must be non-null when the page calls them.
                @JavascriptInterface
                public void kickOut(int code, String message) {
                    kickOutListener.onResult(code, message);
                }

                @JavascriptInterface
                public void verify(int code, String message) {
                    verifyListener.onResult(code, message);
                }
            }, "opeBoxApi");
            // The token is added as an encoded query parameter; couponEntry is "" when the server
            // sent none.
            view.loadUrl(Uri.parse(config.userCenter.couponEntry).buildUpon()
                    .appendQueryParameter("box_token", boxToken).build().toString());
            return view;
        }

        public void refreshCouponView() {
            if (view != null) {
                view.reloadUrl(view.getUrl());
            }
        }
    }
}
