package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

/**
 * Builds a jump into a page of the game box app: the page is named by the "router" extra of a
 * ROUTER intent, its values ride along as extras, and the trace tells the box where the jump came
 * from. When the box cannot take it, the box download is offered after prepare(), a toast shown
 * otherwise.
 */
public class GameBoxRouter {
    private static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";
    /**
     * One intent per router: every route call writes into it, so a second route replaces "router"
     * but keeps the first route's other extras.
     */
    private final Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER").setPackage(GAME_BOX_PACKAGE);
    /**
     * Sent as "" when from() is never called.
     */
    private String trace = "";
    /**
     * False until prepare(); without it an unavailable box only gives a toast.
     */
    private boolean download;

    /** The source label (a string resource) reported with the jump. */
    public GameBoxRouter from(int label) {
        // A one-segment trace built from the resource's text.
        return from(new ReportBuilder().appendSegment(Res.getString(label)));
    }

    public GameBoxRouter from(ReportBuilder trace) {
        this.trace = trace.build();
        return this;
    }

    /** Offer the game box download when it is missing. */
    public GameBoxRouter prepare() {
        download = true;
        return this;
    }

    /**
     * Pairs alternate key, value. An odd count throws ArrayIndexOutOfBoundsException, and a
     * non-String key throws ClassCastException.
     */
    private GameBoxRouter route(String name, Object... pairs) {
        intent.putExtra("router", name);
        for (int i = 0; i < pairs.length; i += 2) {
            // Every value goes in as a string: tab 2 becomes "2", and a null extra becomes "null".
            intent.putExtra((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return this;
    }

    public GameBoxRouter home() {
        return route("home");
    }

    public GameBoxRouter update() {
        return route("game_update");
    }

    public GameBoxRouter forum() {
        return route("forum");
    }

    public GameBoxRouter forumTopic(String topic) {
        return route("forum_topic", "topic", topic);
    }

    public GameBoxRouter circle() {
        return route("circle");
    }

    public GameBoxRouter strategy() {
        return route("strategy");
    }

    public GameBoxRouter dynamic() {
        return route("dynamic");
    }

    public GameBoxRouter website() {
        return route("website");
    }

    public GameBoxRouter withTag(String tag) {
        return route("tag", "tag", tag);
    }

    public GameBoxRouter withTab(int tab, String extra) {
        return route("tab", "tab", tab, "extra", extra);
    }

    /** A page the server config names by route id, e.g. a game page opened on a tab. */
    public GameBoxRouter target(int routeId, String routeExtra, String extra) {
        return route("target", "route_id", routeId, "route_extra", routeExtra, "extra", extra);
    }

    public GameBoxRouter couponDetail(int couponId) {
        return route("coupon_detail", "coupon_id", couponId);
    }

    public GameBoxRouter activity(int id, String url) {
        return route("activity", "activity_id", id, "url", url);
    }

    public GameBoxRouter coupon(String coupons) {
        return route("post_coupon", "coupons", coupons);
    }

    public GameBoxRouter gift(String giftId) {
        return route("gift", "gift_id", giftId);
    }

    public GameBoxRouter postDetail(int postId, String forumId, String extra) {
        return route("post_detail", "post_id", postId, "forum_id", forumId, "extra", extra);
    }

    public GameBoxRouter toolDetail(int toolId, String title, String toolName) {
        return route("tool", "tool_id", toolId, "title", title, "tool_name", toolName);
    }

    public void start(Activity activity) {
        start(activity, null);
    }

    /**
     * The listener learns whether the box took the jump (code 3 when it did not).
     */
    public void start(Activity activity, AlListener<Void> listener) {
        // User and client id are read at start time, not when the route was built, so they match
        // the current login.
        UserModel user = SdkProvider.getInstance().getUser();
        intent.putExtra("intent_external_trace", trace)
                .putExtra("uid", user.uid)
                .putExtra("access_token", user.accessToken)
                .putExtra("client_id", SdkProvider.getInstance().getConfig().gameInfo.clientId);
        AlResult<Void> result = AlResult.OK;
        // Only an intent some activity can handle is started; otherwise the listener gets code 3.
        if (AlChecker.isActivityValid(activity) && AlChecker.isIntentSupported(intent)) {
            activity.startActivity(intent);
        } else {
            result = new AlResult<>(3, false, Res.string("m4399_ope_game_box_unavailable"));
            // Download needs prepare(), loaded box info and a still-valid activity; any of these
            // missing falls back to the toast.
            if (download && GameBoxDownloader.getGameBoxInfo() != null && AlChecker.isActivityValid(activity)) {
                new GameBoxDownloader().downloadWithTipText(activity, GameBoxDownloader.getGameBoxInfo().defaultTip, false, trace);
            } else {
                ActivityExt.toast(result.message());
            }
        }
        // The listener is called on both branches, after the jump or the fallback has begun.
        if (listener != null) {
            listener.onFinished(result);
        }
    }
}
