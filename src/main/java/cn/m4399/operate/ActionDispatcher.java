/*
 * Runs a configured action (an outer or inner link, an SDK page, a box or app launch by intent, an
 * apk download, a popup or a toast) and reports each step through StatsReporter. An action arrives
 * in one of three ways. fetchAction loads it from the server, and dispatchAction later runs it
 * when its key matches. runAction runs a given action, and prepareAction loads the action
 * configuration first. Every path stores the action in the static currentAction and ends in
 * executeAction, which switches on the type on the UI thread. An intent that cannot be resolved
 * hands over to the action's fallback type and arguments, and static flags carry state between
 * these calls.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.component.web.GeneralHtmlFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action dispatcher. It runs a configured action (launching an app, opening a link,
 * downloading, showing a popup or a toast) and reports it.
 */
public class ActionDispatcher {
    static JULLogger logger = JUL.getLogger("Action");

    /**
     * Endpoint that fetchAction posts the action key to, together with the provider's common
     * parameters.
     */
    private static final String ENTER_INDEX_URL = "https://api.example/openapiv2/enter-index.html";
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    /**
     * Box intents are forced to this package. It is also the default for a download's "package"
     * argument, which picks the download prompt over the plain confirm dialog.
     */
    private static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";

    /**
     * Result of the last dispatch. It is 37 when no fetched action matched, 31 after an app
     * launch, and 32 to 36 for the other types. Every dispatch call shares this one value.
     */
    private static int resultCode;
    /**
     * Set by fetchAction, runAction and prepareAction. It is read by executeAction, launchIntent
     * and launchApp for the fallback and the raw report payload.
     */
    private static ActionInfo currentAction;
    /**
     * Trace taken from the last launched intent's extras. showDownloadPrompt and reportIntent use
     * it when their own arguments carry none.
     */
    private static String externalTrace;
    /**
     * True while a download prompt is on screen, so a second prompt request is dropped.
     */
    private static boolean isPromptShowing;
    /**
     * True only after prepareAction. A download then takes its url from ActionConfigLoader.config
     * when that url is non-empty, and a download with null args loads the configuration first.
     */
    private static boolean fromDeepLink;
    /**
     * Set by updateRuntime. When true, openWeibo and openWechat only show a toast and return.
     */
    private static boolean isCloudRuntime;
    /**
     * Set when an intent was unsupported and the fallback runs, so startDownload goes on even
     * though the game box is installed.
     */
    private static boolean fallbackUsed;

    private static SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }

    /**
     * Only a "runtime" value of exactly "yun" turns the flag on; any other or missing value turns
     * it off.
     */
    public static void updateRuntime(JSONObject response) {
        isCloudRuntime = "yun".equals(response.optString("runtime"));
    }

    private static void openSdkPage(Activity activity, JSONObject args) {
        WindowLayoutHelper.sendCloseBroadcasts(activity);

        UrlRouter.route(activity, null, args.optString("url"));
    }

    private static void openPopup(Activity activity, JSONObject args) {
        // A popup has no download projection, so its confirm button only dismisses the dialog.
        showDownloadConfirm(activity, null, args);
    }

    private static void openInnerLink(Activity activity, JSONObject args) {
        GeneralHtmlFragment.launch(activity, args);
    }

    /**
     * Wrap downloading operation.
     *
     * Download the url directly if it points to an apk, otherwise resolve its redirect first.
     *
     * @param activity The activity context
     * @param args     The download or install url.
     * @param manual   The job is manual invoke by the user? It selects the event reported
     *                 from the download prompt.
     */
    private static void startDownload(final Activity activity, final JSONObject args,
                                       final boolean manual) {
        // Game box installed already and no fallback was used.
        if (AlChecker.isGameBoxInstalled() && ! fallbackUsed) {
            // Stops here unless the last intent fell back. For example, a box action whose intent
            // was unsupported sets fallbackUsed, so its download fallback still runs.
            ActivityExt.toast(Res.string("m4399_download_toast_install_already"));
            return;
        }

        // The '.apk' test matches anywhere in the string, the query part included.
        final String url = args.optString("url");
        // Regard it as ready-to-install if it contains '.apk'
        if (url.contains(".apk")) {
            downloadApk(activity, args, manual);
            return;
        }

        // The dialog stays open until DownloadStarter dismisses it after the redirect check, which
        // happens whether or not the check succeeds.
        final ProgressDialog progress = new ProgressDialog(activity,
                Res.string("m4399_ope_loading"));
        progress.show();

        // Resolve a redirect to check whether it points to an apk.
        new Thread(new ApkUrlResolver(url, args, activity, progress, manual)).start();
    }

    /**
     * Load the action configuration, then run the given action.
     *
     * @param activity   Context
     * @param deepAction The action to run
     */
    public static void prepareAction(final Activity activity, ActionInfo deepAction) {
        // State is set before the activity check, so an invalid activity still leaves
        // currentAction and fromDeepLink changed for later calls.
        currentAction = deepAction;
        fromDeepLink = true;
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loaded result is not checked here; the action runs once loading finishes,
                // and downloadApk reads ActionConfigLoader.config itself.
                ActionConfigLoader.load(new AlListener<JSONObject>() {
                    @Override
                    public void onFinished(AlResult<JSONObject> result) {
                        executeAction(activity, new Intent(), currentAction.type, currentAction.args);
                    }
                });
            }
        });
    }

    /**
     * Check the state of the apk at the action's url, then install it, report its state
     * or ask the user to download it.
     *
     * @param activity Context
     * @param args     The arguments of the action.
     * @param manual   The job is manual invoke by the user? It selects the event reported
     *                 from the download prompt.
     */
    static void downloadApk(final Activity activity, final JSONObject args,
                                    final boolean manual) {
        // The url comes from ActionConfigLoader.config when fromDeepLink is set and that url is
        // non-empty, otherwise from args. The downloader branches on the projection's status and
        // hands prj to the dialogs so their confirm button can start the download.
        new WebkitDownloader() {
            @Override
            protected void onResolved(UrlProjection prj) {
                // The status is read from a fresh projection looked up by prj's url, not from prj
                // itself.
                switch (WebkitDownloader.getProjection(prj.url()).status()) {
                    case 0:
                        // Installed already.
                        ActivityExt.toast(Res.string("m4399_download_toast_install_already"));
                        break;
                    case 8:
                        // Downloaded already.
                        final File apk = new File(prj.filepath());
                        // Status 8 with the file gone falls back to the download prompt instead of
                        // installing.
                        if (!apk.exists()) {
                            showDownloadPrompt(activity, prj, args, manual);
                        } else if (App.install(prj.filepath())) {
                            ActivityExt.toast(Res.string("m4399_download_toast_success"));
                        } else {
                            ActivityExt.toast(Res.string("m4399_download_toast_open_file"));
                        }
                        break;
                    case 2:
                        // Downloading.
                        ActivityExt.toast(Res.string("m4399_download_toast_running"));
                        break;
                    default:
                        // A missing "package" counts as the game box package and gets the tracked
                        // download prompt; any other package gets the plain confirm dialog.
                        if (args.optString("package",
                                GAME_BOX_PACKAGE).equals(GAME_BOX_PACKAGE)) {
                            showDownloadPrompt(activity, prj, args, manual);
                        } else {
                            showDownloadConfirm(activity, prj, args);
                        }
                        break;
                }
            }
        }.startDownload(WebkitDownloader.getProjection(fromDeepLink &&
                ! TextUtils.isEmpty(ActionConfigLoader.config.optString("url")) ?
                ActionConfigLoader.config.optString("url") : args.optString("url")).url());
    }

    /**
     * fetch action from remote service.
     */
    public static void fetchAction(String key, final OpeResultListener l) {
        // The loading dialog is shown on the provider's activity and dismissed first in the
        // callback, whatever the outcome.
        final Dialog dialog = ProgressDialog.show(getProvider().getActivity(), Res.string("m4399_ope_loading"));
        Map<String, String> data = SdkProvider.getInstance().commonParams();
        data.put("key", key);

        Request.post().api(ENTER_INDEX_URL).body(data).execute(ActionInfo.class,
                new AlListener<ActionInfo>() {
                    @Override
                    public void onFinished(AlResult<ActionInfo> result) {
                        dialog.dismiss();

                        // Success replaces currentAction and reports 0. Any failure keeps the
                        // previous action and reports 3, with a toast only for network errors.
                        if (result.success()) {
                            currentAction = result.data();

                            l.onResult(0, result.message());
                            return;
                        }

                        if (result.isNetworkError()) {
                            ActivityExt.toast(result.message());
                        }

                        l.onResult(3, result.message());
                    }
                });
    }

    /**
     * Run the fetched action if its key matches.
     *
     * @param type   Key of the action to run
     * @param intent Intent for the action, a new one if null
     * @return Result code of current action.
     */
    public static int dispatchAction(String type, Intent intent) {
        // Returned as is when no action was fetched or its key differs. fromDeepLink is cleared so
        // a download uses args' url.
        resultCode = 37;
        fromDeepLink = false;

        if (intent == null) {
            intent = new Intent();
        }
        // type must not be null. A match runs the fetched action on the provider's activity, not
        // on any activity of the caller.
        if (currentAction != null && type.equals(currentAction.key)) {
            return executeAction(getProvider().getActivity(), intent,
                    currentAction.type, currentAction.args);
        }

        return resultCode;
    }

    /**
     * Run the given action.
     *
     * @param activity Context
     * @param action   Action to run
     * @return Result code of current action.
     */
    public static int runAction(Activity activity, ActionInfo action) {
        // The caller's action replaces currentAction, which the fallback path and the reports read
        // later.
        currentAction = action;
        fromDeepLink = false;

        // No intent from last activity.
        final Intent intent = new Intent();
        return executeAction(activity, intent, currentAction.type, currentAction.args);
    }

    /**
     * The switch runs on the UI thread. A type that matches no case does nothing and leaves
     * resultCode unchanged.
     */
    private static int executeAction(final Activity activity, final Intent intent, final String type, final JSONObject args) {
        // Reported with the action events.
        final String rawResult = currentAction.rawResult;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                switch (type) {
                    case "outer_link":
                        // Open outside browser.
                        resultCode = 33;
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(args.optString("url")));
                        // With no activity to handle the url, the error is only printed; the
                        // reports after the try still run.
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                        StatsReporter.report(47, rawResult);
                        reportIntent(type, args);
                        break;
                    case "sdk":
                        resultCode = 32;
                        openSdkPage(activity, args);

                        reportIntent(type, args);
                        break;
                    case "box":
                    case "app":
                        // Both types set resultCode inside launchApp, or hand off to the fallback
                        // action when the intent is unsupported.
                        launchIntent(activity, intent, args, type);
                        break;
                    case "download":
                        resultCode = 34;
                        // A deep-link download with null args first loads the configuration and
                        // uses its data as args, marked not manual. Report 48 then goes out
                        // without rawResult, and reportIntent below returns early because args is
                        // null.
                        if (fromDeepLink && args == null) {
                            ActionConfigLoader.load(new AlListener<JSONObject>() {
                                @Override
                                public void onFinished(AlResult<JSONObject> result) {
                                    startDownload(activity, result.data(), false);

                                    StatsReporter.report(48);
                                }
                            });
                        } else {
                            // Any other download counts as manual, which picks event 198 instead
                            // of 196 if the download prompt is confirmed.
                            startDownload(activity, args, true);

                            StatsReporter.report(48, rawResult);
                        }

                        reportIntent(type, args);
                        break;
                    case "inner_link":
                        // Open inner link in app
                        resultCode = 32;
                        openInnerLink(activity, args);

                        StatsReporter.report(46, rawResult);
                        reportIntent(type, args);
                        break;
                    case "popup":
                        resultCode = 35;
                        openPopup(activity, args);

                        StatsReporter.report(49, rawResult);
                        reportIntent(type, args);
                        break;
                    case "toast":
                        resultCode = 36;
                        ActivityExt.toast(args.optString("prompt"));

                        StatsReporter.report(50, rawResult);
                        reportIntent(type, args);
                        break;
                }
            }
        });
        return resultCode;
    }

    /**
     * Open weibo with {@code uid}
     *
     * @param activity activity
     * @param uid      Sina weibo's uid
     * @param listener Result callback
     */
    public static void openWeibo(Activity activity, String uid, OpeResultListener listener) {
        // In the cloud runtime the method returns after the toast and never calls listener.
        if (isCloudRuntime) {
            ActivityExt.toast(Res.string("m4399_ope_action_toast_cloud_not_support"));
            return;
        }

        JSONObject data = new JSONObject();
        try {
            data.put("jumpPlatform", Res.getString(Res.string("m4399_ope_action_name_weibo")));
            // If the app is not installed, listener gets 3 and the report records "failed". If it
            // is installed, ThirdPartyJump is attached before the jump and the report carries only
            // the platform name.
            if (!AlChecker.isAppInstalled(WEIBO_PACKAGE)) {
                ActivityExt.toast(Res.string("m4399_ope_action_toast_weibo_install"));
                listener.onResult(3,
                        "weibo client not installed");

                data.put("jumpResult", "failed");
            } else {
                ThirdPartyJump.attach(activity, listener, data);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("sinaweibo://userinfo?uid=" + uid));
                activity.startActivity(intent);
            }
            // Event 203 is sent in both branches. An exception from JSON or startActivity skips it
            // and gives listener 3 with the exception message.
            StatsReporter.report(203,
                    data.toString());
        } catch (Exception e) {
            e.printStackTrace();

            listener.onResult(3, e.getMessage());
        }
    }

    /**
     * Open wechat, and copy uid to the system clipboard for searching.
     *
     * @param activity activity
     * @param uid      official uid
     * @param listener Result callback
     */
    public static void openWechat(final Activity activity, String uid,
                                  final OpeResultListener listener) {
        // Same cloud check as openWeibo; listener is not called on this path either.
        if (isCloudRuntime) {
            ActivityExt.toast(Res.string("m4399_ope_action_toast_cloud_not_support"));
            return;
        }

        final JSONObject data = new JSONObject();
        try {
            data.put("jumpPlatform", Res.getString(Res.string("m4399_record_publish_wechat")));
            if (AlChecker.isWechatInstalled()) {
                data.put("jumpResult", "success"); // the jump below comes after this report
                final ClipboardManager clipboard = (ClipboardManager)
                        activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The uid is on the clipboard before the target app opens, so the user can paste
                // it there.
                clipboard.setText(uid);

                // copy tip
                Toast.makeText(activity, Res.string("m4399_ope_action_toast_copy_search"),
                        Toast.LENGTH_LONG).show();
                // launch delay: 1s
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Attached only when the delayed launch runs, after event 203 was already
                        // reported with "success".
                        ThirdPartyJump.attach(activity, listener, data);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(new ComponentName
                                ("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
                        activity.startActivity(intent);
                    }
                }, 1000);
            } else {
                ActivityExt.toast(Res.string("m4399_ope_action_toast_wechat_install"));
                listener.onResult(3, "wechat not installed");

                data.put("jumpResult", "failed");
            }
            StatsReporter.report(203,
                    data.toString());
        } catch (Exception e) {
            e.printStackTrace();
            listener.onResult(3, e.getMessage());
        }
    }

    private static void launchApp(Activity activity, Intent intent) {
        try {
            if (AlChecker.isActivityValid(activity)) {
                // 31 is set before startActivity, so it stays even if the launch throws.
                resultCode = 31;

                activity.startActivity(intent);

                // The transition uses the start animations from the AlContext options.
                final AlContext.Options options = AlContext.options();

                activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
                StatsReporter.report(45, currentAction.rawResult);
            } else {
                // An invalid activity only logs; nothing is reported and resultCode keeps its
                // earlier value.
                if (activity != null) {
                    logger.e("use Intent Failed, activity {0} invalid",
                            activity.getClass().getName());
                } else {
                    logger.e("use Intent Failed, null activity");
                }
            }
        } catch (Exception e) {
            logger.e("action launch app failed {0}", e.getMessage());
            e.printStackTrace();

            // Launch failures are reported as an ErrorEvent carrying the intent, the error and the
            // activity.
            new ErrorEvent().type("operate.action.launch_app").intent(intent).error(e)
                    .activity(activity).report();
        }
    }

    /**
     * Compares dotted numeric versions and returns 1, 0 or -1. Segments are compared as integers
     * over the shorter length; if all are equal, any non-zero segment left in the longer version
     * decides. For example, "1.10" against "1.9" gives 10 - 9 > 0, so 1. "1.2.0" against "1.2"
     * gives 0 because the extra segment is 0. A non-numeric segment throws NumberFormatException.
     */
    public static int compareVersion(String v1, String v2) {
        if (v1.equals(v2)) {
            return 0;
        }

        // An empty minimum version is always satisfied
        if (TextUtils.isEmpty(v2)) {
            return 1;
        }

        String[] version1 = v1.split("\\.");
        String[] version2 = v2.split("\\.");

        int length = Math.min(version1.length, version2.length);
        int diff = 0;
        int i = 0;
        for (; i < length; i++) {
            diff = Integer.parseInt(version1[i]) - Integer.parseInt(version2[i]);
            if (diff != 0) {
                break;
            }
        }
        if (diff == 0) {
            // i equals length here, so these loops only look at the extra segments of the longer
            // version.
            for (int index = i; index < version1.length; index++) {
                if (Integer.parseInt(version1[index]) > 0) {
                    return 1;
                }
            }

            for (int index = i; index < version2.length; index++) {
                if (Integer.parseInt(version2[index]) > 0) {
                    return -1;
                }
            }

            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    // Check if intent is valid. If not, try the fallback action.
    private static void launchIntent(Activity activity, Intent intent, JSONObject args, String type) {
        // A missing "action" sets an empty action string on the intent.
        intent.setAction(args.optString("action"));
        if (!TextUtils.isEmpty(args.optString("package"))) {
            intent.setPackage(args.optString("package"));
        }

        String uriData = args.optString("uri_data");

        // set flags
        final int flags = args.optInt("flags");
        // A flags value that is 0 or missing keeps the intent's existing flags; any other value
        // replaces them rather than adding to them.
        if (flags != 0) {
            intent.setFlags(flags);
        }

        // set uri data
        if (!TextUtils.isEmpty(uriData)) {
            intent.setData(Uri.parse(uriData));
        }

        final JSONObject extra = args.optJSONObject("extra");
        if (null != extra) {
            Iterator<String> iter = extra.keys();
            while (iter.hasNext()) {
                String key = iter.next();

                // Only Integer and Boolean values keep their type. Any other value, such as a
                // long, a double or a nested object, is passed as its string form.
                if (extra.opt(key) instanceof Integer) {
                    intent.putExtra(key, extra.optInt(key));
                } else if (extra.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extra.optBoolean(key));
                } else {
                    intent.putExtra(key, extra.optString(key));
                }
            }

            // Stored statically, so later download prompts and reports reuse it. An extra without
            // the key sets the field to an empty string.
            externalTrace = extra.optString("intent_external_trace");
        }

        String version = "";
        if ("box".equals(type)) {
            // The account extras are only handed to the game box.
            intent.setComponent(null);
            intent.setPackage(GAME_BOX_PACKAGE);
            intent.putExtra("uid", getProvider().getUser().uid);
            intent.putExtra("access_token", getProvider().getUser().accessToken);
            intent.putExtra("client_id", getProvider().getConfig().gameInfo.clientId);

            // Only box actions read the installed game box version; for app actions version stays
            // empty and is not checked.
            version = App.gameBoxVersionName();
        }
        // Example: an installed "5.2.0" against a min_box_version of "5.1" compares as 1, so the
        // box intent is used. An empty min_box_version always passes, and an empty installed
        // version always fails.
        final boolean supported = AlChecker.isIntentSupported(intent) &&
                // Check the game box version if the type is box.
                (! "box".equals(type) ||
                        (! TextUtils.isEmpty(version) && 0 <= compareVersion(version,
                        args.optString("min_box_version"))));
        if (! supported) {
            logger.w("intent is not supported");

            // The fallback runs with a fresh intent through the same switch. fallbackUsed stays
            // true, so a download fallback is not stopped by an installed game box.
            fallbackUsed = true;
            executeAction(activity, new Intent(),
                    currentAction.fallbackType, currentAction.fallbackArgs);
            return;
        }
        // Cleared on success, so a later download goes back to the installed-box check.
        fallbackUsed = false;
        logger.v("use intent {0}", intent);

        // Launches on the provider's activity, not on the activity parameter.
        launchApp(getProvider().getActivity(), intent);
        reportIntent(type, args);
    }

    /**
     * Maps an action type to a string resource id for reports. An unknown type maps to the box
     * name, the same as "box" and "app".
     */
    private static int getReportName(String type) {
        switch (type) {
            case "sdk":
                return Res.string("m4399_ope_action_report_inner_sdk");
            case "box":
            case "app":
                return Res.string("m4399_ope_action_report_box");
            case "popup":
                return Res.string("m4399_ope_action_report_popup");
            case "toast":
                return Res.string("m4399_ope_action_report_toast");
            case "inner_link":
                return Res.string("m4399_ope_action_report_inner_link");
            case "download":
                return Res.string("m4399_ope_action_report_download");
            case "outer_link":
                return Res.string("m4399_ope_action_report_outer_link");
            default:
                return Res.string("m4399_ope_action_report_box");
        }
    }

    private static void showDownloadConfirm(final Activity activity, final UrlProjection prj,
                                            final JSONObject option) {
        // Used for popups, where prj is null and confirm only dismisses, and for downloads of
        // packages other than the game box. The prompt is parsed as HTML, and the dialog can be
        // cancelled.
        new ConfirmDialog(activity, new AbsDialog.Builder().cancelable(true)
                .title(option.optString("title"))
                .negativeButton(option.optString("negative_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .positiveButton(option.optString("positive_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                if (null != prj) {
                                    prj.download();

                                    // toast starting, waiting for download end.
                                    ActivityExt.toast(Res.string("m4399_download_toast_running"));
                                }
                            }
                        }),
                Html.fromHtml(option.optString("prompt"))).show();
    }

    private static void showDownloadPrompt(final Activity activity, final UrlProjection prj,
                                           final JSONObject action, final boolean manual) {
        // The trace comes from the action args first, then from the last launched intent's extras.
        final String external =
                TextUtils.isEmpty(action.optString("intent_external_trace")) ? externalTrace :
                        action.optString("intent_external_trace");

        // Only one prompt shows at a time; a call made while one is showing returns without any
        // dialog or report.
        if (isPromptShowing) {
            return;
        }

        new DownloadDialog(activity, new AbsDialog.Builder()
                .title(action.optString("title"))
                .negativeButton(action.optString("negative_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Report: interactive proportion click on 'cancel'
                        DownloadDialog.reportEvent(197,
                                external);
                    }
                })
                .positiveButton(action.optString("positive_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Confirm starts the download only when a projection exists, but the event
                        // is reported either way.
                        if (null != prj) {
                            prj.download();

                            // toast starting, waiting for download end.
                            ActivityExt.toast(Res.string("m4399_download_toast_running"));
                        }

                        // Report: interactive proportion click on 'OK'
                        DownloadDialog.reportEvent(manual ?
                                        198 :
                                        196,
                                external);
                    }
                }), action.optString("prompt")) {
            // isPromptShowing is set in onShow and cleared in dismiss, which both buttons call.
            @Override
            public void dismiss() {
                isPromptShowing = false;
                super.dismiss();
            }

            @Override
            protected void onShow() {
                isPromptShowing = true;
                super.onShow();
            }
        }.show();
    }

    private static void reportIntent(String type, JSONObject args) {
        // Null args, as in a deep-link download without arguments, send no report.
        if (args == null) {
            return;
        }

        try {
            final String external = args.optString("intent_external_trace");
            // The trace falls back to externalTrace when args have none, and location is empty
            // when absent.
            final JSONObject report = new JSONObject()
                    .put("type", Res.getString(getReportName(type)))
                    .put("intent_external_trace",
                            TextUtils.isEmpty(external) ? externalTrace : external)
                    .put("location", args.optString("location"));

            StatsReporter.report(199, report.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Server response model for an action and its fallback. isSuccess accepts only a "code" of 200
     * with a non-null "result", and parse fills the fields from the JSON it is given.
     */
    public static class ActionInfo implements ResponseModel {
        String key;
        String type;
        String fallbackType;
        JSONObject args;
        JSONObject fallbackArgs;
        String rawResult;

        @Override
        public boolean isSuccess(int status, JSONObject response) {
            return response.optInt("code") == 200 && ! response.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            // rawResult wraps the whole parsed object under "result" and becomes the payload of
            // the action's stat reports.
            final JSONObject report = new JSONObject();
            try {
                report.put("result", json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rawResult = report.toString();

            key = json.optString("key");
            type = json.optString("action_type");
            fallbackType = json.optString("fallback_type");
            args = json.optJSONObject("action_args");
            fallbackArgs = json.optJSONObject("fallback_args");
        }
    }
}
