/*
 * Turns a clicked link string into a native action chosen by its prefix. The actions are: copy
 * text to the clipboard, open feedback, open a customer-service page, jump to a GameBoxRouter
 * destination, open the ID-card binding page, or by default load the string as a web page in a
 * full-screen HTML fragment inside OperateActivity. route first ignores a repeat of the same
 * string within CLICK_INTERVAL_MS, using static fields shared by every caller. Several branches
 * take parameters such as a title or id out of the string by searching for fixed markers, then
 * strip those markers from the address they open. routeWithListener sits in front of route and
 * sends the customonclick: scheme to the caller's listener instead.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import cn.m4399.operate.GameBoxRouter;
import cn.m4399.operate.BannerPopup;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

public class UrlRouter {
    /**
     * Debounce window in milliseconds, measured with elapsedRealtime so that changes to the wall
     * clock do not shorten or stretch it.
     */
    private static final int CLICK_INTERVAL_MS = 2000;
    /**
     * lastUrl and lastClickTime are static, so the debounce spans every caller and activity in the
     * process.
     */
    private static String lastUrl = "";
    private static long lastClickTime;

    public static void route(final Activity activity, Object listener, String url) {
        // Ignore the same url clicked again within the interval
        if (lastUrl.equals(url)
                && (SystemClock.elapsedRealtime() - lastClickTime < CLICK_INTERVAL_MS)) {
            return;
        }
        // Both values are recorded before dispatch. Example: the same url at t=1000 runs; at
        // t=2500 it is ignored (1500 < 2000) and not recorded; at t=3100 it runs again (2100 >=
        // 2000).
        lastUrl = url;
        lastClickTime = SystemClock.elapsedRealtime();

        if (url.startsWith("copy:")) {
            AlText.writeClipboard(url.replace("copy:", ""));
            ActivityExt.toast(Res.string("m4399_ope_auth_copy_success"));
        } else if (url.startsWith("jump-to-feedback")) {
            FeedbackFragment.open(activity, url.contains("fullscreen"));
        } else if (url.startsWith("jump-to-server:") || url.startsWith("jump-to-54-server:")) {
            // Only the jump-to-54-server: form, and only on API 23 (M) or higher, opens
            // CustomerServiceFragment54; every other case opens CustomerServiceFragment.
            boolean fromInternal = url.startsWith("jump-to-server:");
            String serverTitle = Res.getString(Res.string("m4399_ope_index_customer_service_web_title"));
            String address = url.replace(fromInternal ? "jump-to-server:" : "jump-to-54-server:", "");
            if (url.contains("&title=")) {
                // The title is the text after "&title=" up to the next '&'. For example,
                // jump-to-server:a.html&title=Help&x=1 gives the title Help and, for the internal
                // form, the address a.html&x=1.
                String params = url.substring(url.indexOf("&title="))
                        .replace("&title=", "");
                serverTitle = params.indexOf("&") > 0
                        ? params.substring(0, params.indexOf("&")) : params;
                if (fromInternal) {
                    // Only the jump-to-server: form removes the title marker from the address; the
                    // 54 form loads the address with it still in place.
                    address = address.replace("&title=" + serverTitle, "");
                }
            }
            HtmlFullScreenFragment54.Creator()
                    .clazz(!fromInternal
                            && Device.SDK_INT >= Build.VERSION_CODES.M
                            ? CustomerServiceFragment54.class
                            : CustomerServiceFragment.class)
                    .title(serverTitle)
                    .url(address)
                    .start(activity, OperateActivity.class);
        } else if (url.startsWith("jump-to-circle")) {
            // The plain jump-to-* targets all tag the request with the same from label and differ
            // only in the GameBoxRouter destination.
            new GameBoxRouter()
                    .from(Res.string("m4399_ope_game_box_from_a_label"))
                    .circle()
                    .start(activity);
        } else if (url.startsWith("jump-to-strategy")) {
            new GameBoxRouter()
                    .from(Res.string("m4399_ope_game_box_from_a_label"))
                    .strategy()
                    .start(activity);
        } else if (url.startsWith("jump-to-dynamic")) {
            new GameBoxRouter()
                    .from(Res.string("m4399_ope_game_box_from_a_label"))
                    .dynamic()
                    .start(activity);
        } else if (url.startsWith("jump-to-gift")) {
            new GameBoxRouter()
                    .from(Res.string("m4399_ope_game_box_from_a_label"))
                    .gift(SdkProvider.getInstance().getConfig().boxInfo.giftId)
                    .start(activity);
        } else if (url.startsWith("jump-to-website")) {
            new GameBoxRouter()
                    .from(Res.string("m4399_ope_game_box_from_a_label"))
                    .website()
                    .start(activity);
        } else if (url.startsWith("jump-to-post-detail:")) {
            // The post id is everything after the prefix and must be a plain integer; otherwise
            // Integer.parseInt throws NumberFormatException out of route.
            final String postId = url.replace("jump-to-post-detail:", "");
            new GameBoxRouter()
                    .from(Res.string("m4399_ope_game_box_from_a_label"))
                    .postDetail(Integer.parseInt(postId),
                            SdkProvider.getInstance().getConfig().boxInfo.forumId,
                            "extra_a_label_click")
                    .start(activity);
        } else if (url.startsWith("jump-to-post-coupon:")) {
            String couponBody = url.replace("jump-to-post-coupon:", "");
            new GameBoxRouter()
                    .from(Res.string("m4399_ope_game_box_from_a_label"))
                    .coupon(couponBody)
                    .start(activity);
        } else if (url.startsWith("jump-to-game-box-activies:")) {
            String activityUrl = url.replace("jump-to-game-box-activies:", "");
            // The activity id is the url's last path segment with ".html" removed, so a path
            // ending in /123.html gives 123.
            int actId = Integer.parseInt(Uri.parse(activityUrl)
                    .getLastPathSegment().replace(".html", ""));
            new GameBoxRouter()
                    .from(Res.string("m4399_ope_game_box_from_a_label"))
                    .activity(actId, activityUrl)
                    .start(activity);
        } else if (url.startsWith("jump-to-game-box-tool:")) {
            // Parse failures in this branch are caught and only printed, so a malformed tool link
            // opens nothing.
            try {
                String toolUrl = url.replace("jump-to-game-box-tool:", "");
                String toolName;
                // toolId stays "-1" when the id marker is absent, so parseInt receives -1 rather
                // than failing.
                String toolId = "-1";
                String title = null;
                // For the link
                // jump-to-game-box-tool:calc&game-box-tool-id=7&game-box-tool-title=Calc, toolName
                // is calc, toolId is 7 (cut at the next '&') and title is Calc.
                if (url.contains("&game-box-tool-id=")) {
                    toolName = toolUrl.substring(0, toolUrl.indexOf("&game-box-tool-id="));
                    toolId = toolUrl.substring(
                            toolUrl.indexOf("&game-box-tool-id=")
                                    + "&game-box-tool-id=".length());
                    if (toolId.contains("&")) {
                        toolId = toolId.substring(0, toolId.indexOf("&"));
                    }
                } else if (url.contains("&game-box-tool-title=")) {
                    toolName = toolUrl.substring(0, toolUrl.indexOf("&game-box-tool-title="));
                } else {
                    toolName = toolUrl;
                }

                if (url.contains("&game-box-tool-title=")) {
                    // The title runs to the end of the string, so the title marker must come last.
                    title = toolUrl.substring(toolUrl.indexOf("&game-box-tool-title=")
                            + "&game-box-tool-title=".length());
                }
                new GameBoxRouter()
                        .from(Res.string("m4399_ope_game_box_from_a_label"))
                        .toolDetail(Integer.parseInt(toolId), title, toolName)
                        .start(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (url.startsWith("jump-to-auth-H5:")) {
            String params = url.replace("jump-to-auth-H5:", "");
            String targetUrl = params;
            String title = null;
            // The orientation marker is only removed from the target URL; this branch does not
            // pass it on.
            if (params.contains("&bindIdCardFragmentOrientation=landscape")) {
                targetUrl = params.replace("&bindIdCardFragmentOrientation=landscape", "");
            } else if (params.contains("&bindIdCardFragmentOrientation=portrait")) {
                targetUrl = params.replace("&bindIdCardFragmentOrientation=portrait", "");
            }
            if (targetUrl.contains("&jump-to-auth-H5-title=")) {
                // Everything after the title marker becomes the title and is then cut off the
                // target URL, so this marker must also come last.
                title = targetUrl.substring(targetUrl.indexOf("&jump-to-auth-H5-title="))
                        .replace("&jump-to-auth-H5-title=", "");
                targetUrl = targetUrl.substring(0, targetUrl.indexOf("&jump-to-auth-H5-title="));
            }

            NewBindIdCardFragment.open(activity, title, targetUrl, new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {

                }
            });
        } else {
            String title = null;
            // The custom title runs to the end of the url. When it is present, the page gets
            // navigation style 0 and loads the url with the marker and title removed; otherwise it
            // gets style 1 and loads the url unchanged.
            if (url.contains("&android-custom-title=")) {
                title = url.substring(url.indexOf("&android-custom-title="))
                        .replace("&android-custom-title=", "");
            }

            HtmlFragment.Creator()
                    .clazz(HtmlFullScreenFragment.class)
                    .navigation(title == null ? 1 : 0)
                    .title(title)
                    .url(title == null
                            ? url
                            : url.replace("&android-custom-title=" +
                            title, ""))
                    .start(activity, OperateActivity.class);
        }
    }

    /**
     * Only urls starting with customonclick: report OK to the listener, so the listener must be
     * non-null for that scheme; every other url goes through route and the listener is not called.
     */
    public static void routeWithListener(Activity activity, BannerPopup target, String url,
                                         final AlListener<Void> listener) {
        if (url.startsWith("customonclick:")) {
            listener.onFinished(new AlResult<>(AlResult.OK));
        } else {
            route(activity, target, url);
        }
    }
}
