/*
 * Exposes native actions to the JavaScript of the user-center web page, which calls in on a thread
 * other than the UI thread. Methods that touch views or dialogs therefore post their work through
 * activity.runOnUiThread, while getters read SDK state directly and return at once. Results go
 * back to the page through alWebView, most often by calling opeApi.personalSettingLayoutRefresh
 * after a dialog flow ends. Face verification runs as a loop: faceVerify submits, showFvStatus
 * shows a status dialog, and performFvAction routes that dialog's buttons, which can start
 * faceVerify again, recheck the user or switch account.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.account.AccountExit;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.ResultChecker;
import cn.m4399.operate.component.FullscreenImgDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.web.BasicJsProvider;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.FaceVerifyCallback;
import cn.m4399.operate.SdkCache;
import cn.m4399.operate.dll.DLLImplApk;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.fab.FabShakeListener;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.ChangePasswordDialog;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.LoginResponse;
import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.fv.FvDialogInfo;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.main.authenticate.AuthenticateFlow;
import cn.m4399.operate.RecordHelper;
import cn.m4399.operate.BindPhoneKeys;
import cn.m4399.operate.BindPhoneStats;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.FaceVerifier;
import cn.m4399.operate.GameBoxRouter;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.recharge.coupon.CouponListDialog;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * This class is used to provide interfaces for JS invocation
 */
public class UserCenterJsInterface extends BasicJsProvider {
    /**
     * Hosts every dialog and launched screen, and receives all posted Runnables; getActivity also
     * hands it to the base provider.
     */
    private final Activity activity;
    /**
     * The page that calls in; callbacks reply to it through invokeJsMethod, or through loadUrl
     * when the target lives inside an iframe.
     */
    private final AlWebView alWebView;
    /**
     * Window that hosts the web view: sdk measures it, hidePlaceholder changes its placeholder,
     * and openNewWindow acts only while it is showing. Only openNewWindow checks it for null.
     */
    private final Dialog dialog;
    /**
     * Passed through unchanged to the page as the "cid" field of sdk().
     */
    private final String cid;

    /**
     * Stores the four references as given; they stay fixed for the object's life and are shared by
     * every callback below.
     */
    public UserCenterJsInterface(Activity activity, AlWebView alWebView, Dialog dialog, String cid) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.dialog = dialog;
        this.cid = cid;
    }

    @Override
    protected Activity getActivity() {
        return activity;
    }

    /**
     * Setting the placeholder to GONE changes a view, so the call is posted to the UI thread.
     */
    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowLayoutHelper.setPlaceholderVisibility(dialog, View.GONE);
            }
        });
    }

    /**
     * Both this getter and setFileGrant use the same preference key, so a rename must change both.
     * The value is false until the page first stores one.
     */
    @JavascriptInterface
    public boolean getFileGrant() {
        return SdkPreference.get("KEY_FILE_CHOOSER_SHOW_GRANT", false);
    }

    @JavascriptInterface
    public void setFileGrant(boolean show) {
        SdkPreference.set("KEY_FILE_CHOOSER_SHOW_GRANT", show);
    }

    /**
     * On devices below API 21 the posted Runnable does nothing and the page gets no error; sdk
     * reports screenRecordSupport with the same level check.
     */
    @JavascriptInterface
    public void screenRecordAct() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    RecordHelper.attachActivity(activity);
                }
            }
        });
    }

    /**
     * Builds the page's start-up description as one JSON string. Orientation picks the close-area
     * sizes: portrait uses 64 dp for the corner and 20 dp for the edge, landscape uses 16 dp and
     * 48 dp. Each is converted to pixels here and back to dp when written.
     */
    @Override
    @JavascriptInterface
    public String sdk() throws JSONException {
        boolean isPortrait = SdkProvider.getInstance().screen().isPortrait();
        int cornerSize = Res.dip2px(isPortrait ? 64.0F : 16.0F);
        int edgeSize = Res.dip2px(isPortrait ? 20.0F : 48.0F);
        // Picks the "pay" source text when the host window is a CouponListDialog, and the
        // "general" text for any other host.
        String couponSource = Res.getString(dialog instanceof CouponListDialog ? Res.string("m4399_ope_could_game_coupon_pay")
                : Res.string("m4399_ope_could_game_coupon_general"));
        JSONStringer json = new JSONStringer().object()
                .key("isPortrait").value(isPortrait)
                .key("source").value(couponSource)
                .key("device").value(SdkProvider.getInstance().device())
                .key("env").value(SdkProvider.getInstance().env())
                .key("versionName").value(App.versionName())
                .key("versionCode").value(App.versionCode())
                .key("implVersionCode").value(DLLImplApk.singleton().getVersionSymbol())
                .key("ua").value(AlContext.options().userAgent())
                .key("screenRecordSupport").value(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && RecordHelper.isStarted())
                .key("cid").value(cid);
        // The size keys exist only on API 23 and above; on older devices the page gets none of
        // them. Each window metric is doubled and then converted from px to dp. For example, at
        // density 2.0 a width metric of 500 px becomes 500 dp, and the close area is
        // dip2px(64)=128 px, doubled to 256 px, or 128 dp. That gives width about 372 dp and
        // closeWidth 128 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            json.key("width").value(Res.px2dip(WindowLayoutHelper.getWindowMetric(dialog.getWindow(), "width") * 2) - Res.px2dip(cornerSize * 2))
                    .key("height").value(Res.px2dip(WindowLayoutHelper.getWindowMetric(dialog.getWindow(), "height") * 2))
                    .key("mainWidth").value(Res.px2dip(WindowLayoutHelper.getWindowMetric(dialog.getWindow(), "left") * 2))
                    .key("viceWidth").value(Res.px2dip(WindowLayoutHelper.getWindowMetric(dialog.getWindow(), "viceWidth") * 2) - Res.px2dip(cornerSize * 2))
                    .key("closeWidth").value(Res.px2dip(cornerSize * 2))
                    .key("closeHeight").value(Res.px2dip(edgeSize * 2));
        }
        return json.endObject().toString();
    }

    /**
     * Sets the global BindPhoneKeys.source before the dialog is built, so any bind flow that reads
     * the source later sees the user-center value.
     */
    @JavascriptInterface
    public void bindPhoneClick(final String phone, final String tip, final boolean skippable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BindPhoneKeys.source = Res.string("m4399_ope_bind_phone_source_uc");
                // This local dialog shadows the field, so inside the dismiss listener "dialog"
                // means the bind-phone dialog. On dismiss, only resultCode 1 or 2 refreshes the
                // page and reports success.
                final BindPhoneDialog dialog = new BindPhoneDialog(activity, phone, tip, skippable);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (dialog.resultCode == 1
                                || dialog.resultCode == 2) {
                            alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                            BindPhoneStats.reportBindPhoneSuccess();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * The JSON is parsed on the calling thread, so malformed input throws JSONException back to
     * the bridge and no dialog appears. Only the first button and that button's first url entry
     * are read. For example, {"buttons":[{"name":"Go","url":[{"value":"u"}]}]} gives "Go" and "u",
     * and a missing part leaves an empty string.
     */
    @JavascriptInterface
    public void bindPhone(String bindPhone) throws JSONException {
        final JSONObject root = new JSONObject(bindPhone);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String toastTitle = root.optString("title");
                // The close button shows only when "btn_x" is a JSON object; a missing key or a
                // value of another type hides it.
                boolean isCloseVisible = root.optJSONObject("btn_x") != null;
                String toastContent = root.optString("content");
                JSONArray buttons = root.optJSONArray("buttons");
                JSONObject buttonObject = null;
                String buttonName = "";
                String buttonUrl = "";
                if (buttons != null) {
                    buttonObject = buttons.optJSONObject(0);
                    if (buttonObject != null) {
                        buttonName = buttonObject.optString("name");
                        buttonUrl = "";
                        JSONArray buttonUrlArray = buttonObject.optJSONArray("url");
                        if (buttonUrlArray != null && buttonUrlArray.optJSONObject(0) != null) {
                            buttonUrl = buttonUrlArray.optJSONObject(0).optString("value");
                        }
                    }
                }
                CouponVerifyDialog verifyDialog = new CouponVerifyDialog(
                        activity, toastTitle, toastContent, buttonName, buttonUrl, isCloseVisible, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        // The success hook is defined inside the couponIframe frame, so it is
                        // reached through a javascript: URL rather than invokeJsMethod, which
                        // targets the top page.
                        alWebView.loadUrl("javascript:window.frames['couponIframe']." +
                                "frameElement.contentWindow.opeApi.onBindPhoneSuccess()");
                    }
                });
                verifyDialog.show();
            }
        });
    }

    /**
     * callback names a JS function on the page, which receives the flow's status and message
     * unchanged.
     */
    @JavascriptInterface
    public void authenticate(final String callback) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AuthenticateFlow().start(activity, new OpeResultListener() {
                    @Override
                    public void onResult(int status, String message) {
                        alWebView.invokeJsMethod(callback, status, message);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void cancelAccountClick(final String orderId, final String deviceId, final boolean direction) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CancelAccountHtmlDialog(activity, orderId, deviceId, direction).show();
            }
        });
    }

    @JavascriptInterface
    public void bindIdCardClick(final String name, final String code) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the ID-card screen reports that it has finished, the page re-renders its
                // personal settings.
                NewBindIdCardFragment.launch(activity, name, code, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                    }
                });
            }
        });
    }

    /**
     * The dialog constructor takes eye before userName, which is the reverse of this method's
     * parameter order.
     */
    @JavascriptInterface
    public void changePasswordClick(final String userName, final String eye, final boolean mask) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ChangePasswordDialog(activity, eye, userName, mask).show();
            }
        });
    }

    /**
     * The login branch runs on the calling thread, and only the download branch is posted to the
     * UI thread. A login is requested with code 22 when the box app is installed or disabled in
     * the config; otherwise the user is offered its download. On failure a toast shows, and
     * success does nothing here.
     */
    @JavascriptInterface
    public void switchAccount() {
        if (AlChecker.isGameBoxInstalled() || !SdkProvider.getInstance().getConfig().boxInfo.enabled) {
            AccountManager.requestLogin(activity, 22, new AlListener<UserModel>() {
                @Override
                public void onFinished(AlResult<UserModel> result) {
                    if (!result.success()) {
                        ActivityExt.toast(result.message());
                    }
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GameBoxDownloader().downloadWithTipId(activity,
                            GameBoxDownloader.getGameBoxInfo().switchEntry,
                            false, Res.string("m4399_ope_game_box_from_switch"));
                }
            });
        }
    }

    /**
     * Read synchronously from the floating button's controller; setShowSphere changes it with an
     * extra act and extra pair.
     */
    @JavascriptInterface
    public boolean getShowSphere() {
        return SdkProvider.getInstance().fab().isShown();
    }

    @JavascriptInterface
    public void setShowSphere(final boolean show, final String act, final String extra) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkProvider.getInstance().fab().update(show, act, extra);
            }
        });
    }

    /**
     * Requires a listener registered with CouponManager, which hasGameStore reports. Calling it
     * with (0, "") hands control back before every window is closed.
     */
    @JavascriptInterface
    public void openGameStore() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CouponManager.getInstance().getResultListener().onResult(0, "");
                WindowLayoutHelper.sendCloseBroadcasts(activity);
            }
        });
    }

    @JavascriptInterface
    public boolean hasGameStore() {
        return CouponManager.getInstance().getResultListener() != null;
    }

    /**
     * Logout only happens after confirmation. The positive button logs out, dismisses the dialog
     * and then closes all windows. The negative button only dismisses it.
     */
    @JavascriptInterface
    public void logoutClick() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ConfirmDialog(activity, new AbsDialog.Builder()
                        .positiveButton(Res.string("m4399_ope_uc_action_logout"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int w) {
                                        AccountManager.logout(true);
                                        d.dismiss();
                                        WindowLayoutHelper.sendCloseBroadcasts(activity);
                                    }
                                })
                        .title(Res.string("m4399_ope_uc_logout_warning_msg"))
                        .negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                d.dismiss();
                            }
                        }))
                        .show();
            }
        });
    }

    @JavascriptInterface
    public void openFullscreenImg(final String imageUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current page URL goes along with the image URL, so the viewer knows the page
                // the image came from.
                new FullscreenImgDialog(activity, alWebView.getUrl(), imageUrl).show();
            }
        });
    }

    /**
     * Parsed on the calling thread, so bad JSON throws before anything is posted. A missing
     * "serviceUrl" becomes an empty string and a missing "config" becomes null.
     */
    @JavascriptInterface
    public void serviceClick(String json) throws JSONException {
        final JSONObject root = new JSONObject(json);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new HtmlFullScreenFragment54().open(activity, root.optString("serviceUrl"), root.optJSONObject("config"));
            }
        });
    }

    /**
     * Unlike most actions this one is not posted. It exits through the SDK's current activity
     * rather than this page's activity, passing code 606 and the optional "toast" text.
     */
    @JavascriptInterface
    public void kickOut(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        AccountExit.exitApp(SdkProvider.getInstance().getActivity(),
                606, object.optString("toast"));
    }

    @JavascriptInterface
    public void openFullscreenVideo(final String videoUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The video plays in a separate OperateActivity hosting the compatibility
                // fragment, with the URL under the "VIDEO_URL" argument.
                AbsActivity.Launcher(activity, OperateActivity.class)
                        .fragment(CompatibilityFullscreenVideoFragment.class)
                        .arg("VIDEO_URL", videoUrl)
                        .start();
            }
        });
    }

    /**
     * isSensorSet reports the user's shake setting on the floating button, while supportSensor
     * reports whether the device can detect shakes at all.
     */
    @JavascriptInterface
    public boolean isSensorSet() {
        return SdkProvider.getInstance().fab().isSensorEnabled();
    }

    @JavascriptInterface
    public boolean supportSensor() {
        return FabShakeListener.isSupported();
    }

    @JavascriptInterface
    public void actionSettings() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    /**
     * Does nothing unless the host window is showing. Any open secondary window is closed by
     * broadcast before the new one opens, so at most one is open at a time. A missing boolean is
     * treated as false; showNavigationBar true picks the constructor that adds a titled bar.
     */
    @JavascriptInterface
    public void openNewWindow(final String win) throws JSONException {
        final JSONObject root = new JSONObject(win);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    final String title = root.optString("title");
                    final String url = root.optString("url");
                    boolean showNavigationBar = root.optBoolean("showNavigationBar");
                    boolean closeVisibility = root.optBoolean("closeVisibility");
                    WindowLayoutHelper.sendViceCloseBroadcast(activity);
                    ViceDialog popupDialog = showNavigationBar ?
                            new ViceDialog(activity, url, new AbsDialog.Builder().title(title), closeVisibility) :
                            new ViceDialog(activity, url, closeVisibility);
                    popupDialog.show();
                }
            }
        });
    }

    /**
     * hideWindow closes every window through the broadcasts, while closeNewWindow below closes
     * only the secondary one.
     */
    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowLayoutHelper.sendCloseBroadcasts(activity);
            }
        });
    }

    @JavascriptInterface
    public void closeNewWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowLayoutHelper.sendViceCloseBroadcast(activity);
            }
        });
    }

    /**
     * Shows a progress dialog, then submits data with the app key and the current uid. The
     * callback maps the result code: 184 only toasts the message and stops, 200 gives "success",
     * 201 gives "limit", and any other code, such as 500, gives "fail", which is then shown
     * through showFvStatus.
     */
    @JavascriptInterface
    public void faceVerify(final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This local progress dialog shadows the field, so dismiss inside the callback
                // closes only the progress dialog.
                final Dialog dialog = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));
                FaceVerifier.submit(activity,
                        SdkProvider.getInstance().getConfig().appKey,
                        SdkProvider.getInstance().getUser().uid, data, new FaceVerifyCallback() {
                            @Override
                            public void onResult(int result, String message, String orderNo) {
                                dialog.dismiss();
                                if (result == 184) {
                                    ActivityExt.toast(message);
                                    return;
                                }
                                String type = result == 200 ? FVStatusProvider.Key.success.name() :
                                        (result == 201 ? FVStatusProvider.Key.limit.name() :
                                                FVStatusProvider.Key.fail.name());
                                showFvStatus(type);
                            }
                        });
            }
        });
    }

    /**
     * Fetches the dialog content for a status key in the settings context and builds the status
     * dialog. The positive, negative and link clicks all go through performFvAction with their
     * action's value and data. Showing the dialog hides the floating button under the FV source,
     * and exitPopupHandle shows it again under the same source.
     */
    private void showFvStatus(String key) {
        FVStatusProvider.fetch(null, key, FVStatusProvider.Type.setting.type, new AlListener<FvDialogInfo>() {
            @Override
            public void onFinished(AlResult<FvDialogInfo> result) {
                final FvDialogInfo fvInfo = result.data();
                final FVBaseDialog faceDialog = new FVBaseDialog(activity, fvInfo,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                performFvAction(activity, (FVBaseDialog) dialog, fvInfo.positiveAction.value, fvInfo.positiveAction.data);
                            }
                        }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performFvAction(activity, (FVBaseDialog) dialog, fvInfo.negativeAction.value, fvInfo.negativeAction.data);
                    }
                });
                faceDialog.setLinkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performFvAction(activity, faceDialog, fvInfo.linkAction.value, fvInfo.linkAction.data);
                    }
                }).setServiceListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HtmlFullScreenFragment54
                                .Creator().clazz(CustomerServiceFragment.class)
                                .title(Res.string("m4399_ope_index_customer_service_web_title"))
                                .url(fvInfo.customerService.value)
                                .start(activity, OperateActivity.class);
                    }
                });
                faceDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        SdkProvider.getInstance().fab().hide(FabController.ShowSource.FV);
                    }
                });
                faceDialog.show();
            }
        });
    }

    /**
     * Dispatches a status-dialog action name. "face_detect" starts verification again with param
     * and dismisses this dialog. "go_to_gamebox" leaves the dialog open. "exit_popup" and
     * "switch_account" dismiss it only after their async step succeeds. An unknown name does
     * nothing, and a null action throws NullPointerException from the string switch.
     */
    private void performFvAction(final Activity activity, final Dialog dialog, String action, String param) {
        switch (action) {
            case "face_detect":
                faceVerify(param);
                dialog.dismiss();
                break;
            case "go_to_gamebox":
                new GameBoxRouter().from(Res.string("m4399_ope_game_box_from_index")).prepare().start(SdkProvider.getInstance().getActivity());
                break;
            case "fv_exit_popup":
                dialog.dismiss();
                alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                break;
            case "exit_popup":
                exitPopupHandle(activity, dialog);
                break;
            case "kill_process":
                dialog.dismiss();
                SdkProvider.getInstance().getAccountChecker().end();
                App.forceQuit(SdkProvider.getInstance().getActivity());
                break;
            case "exit_game":
                // Marks initialization as finished without success and with an empty User, logs
                // out, stops the account checker, and then closes every window.
                OperateInitializer.finishInitialize(false, new User());
                OperateCenter.getInstance().logout();
                dialog.dismiss();
                SdkProvider.getInstance().getAccountChecker().end();
                WindowLayoutHelper.sendCloseBroadcasts(activity);
                break;
            case "switch_account":
                switchAccount(activity, dialog);
                break;
            default:
                break;
        }
    }

    /**
     * Rechecks the current user behind a progress dialog. On an error result the popup stays open
     * and a toast shows the message. Otherwise the popup closes and the page refreshes, and
     * ResultChecker state is cleared when a new login is needed. The floating button hidden when
     * the dialog showed is then restored.
     */
    private void exitPopupHandle(Activity activity, final DialogInterface popup) {
        final Dialog progress = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));
        SdkProvider.getInstance().getAccountChecker().checkUser(SdkProvider.getInstance().getUser(), true, false, new AlListener<LoginResponse>() {
            @Override
            public void onFinished(AlResult<LoginResponse> result) {
                progress.dismiss();
                if (ResultChecker.isError(result)) {
                    ActivityExt.toast(result.message());
                } else {
                    popup.dismiss();
                    alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                    if (ResultChecker.needsRelogin(result)) {
                        ResultChecker.clear();
                    }
                    SdkProvider.getInstance().fab().show(FabController.ShowSource.FV);
                }
            }
        });
    }

    /**
     * Requests login with code 25, unlike the public switchAccount, which uses 22. The popup
     * closes and the page refreshes only on success; on failure it stays open and the message is
     * toasted.
     */
    private void switchAccount(Activity activity, final DialogInterface popup) {
        AccountManager.requestLogin(activity, 25,
                new AlListener<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> result) {
                        if (result.success()) {
                            popup.dismiss();
                            alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                });
    }

    @JavascriptInterface
    public int getAntiStatusCode() {
        // The account checker's raw status code is returned to the page as is.
        return SdkProvider.getInstance().getAccountChecker().antiStatusCode();
    }

    @JavascriptInterface
    public void log(String tag, String message) {
        // Writes the page's tag and message to the floating-button logger at verbose level.
        FabController.logger.v("{0}, {1}", tag, message);
    }

    /**
     * Stores each incoming key as "uid-key". getInt throws for a value that is not an int, and
     * keys committed before that point stay written. The method then returns every entry that
     * belongs to this uid.
     */
    @JavascriptInterface
    public String sync(String cache) throws JSONException {
        SdkCache sdkCache = SdkProvider.getInstance().cache();
        JSONObject prop = new JSONObject(cache);
        Iterator<String> names = prop.keys();
        while (names.hasNext()) {
            String key = names.next();
            // User isolation, the "key" should contain the uid.
            sdkCache.json().put(SdkProvider.getInstance().getUser().uid + "-" + key, prop.getInt(key));
            sdkCache.commit();
        }
        // Only this user's entries go back, without the uid prefix.
        String prefix = SdkProvider.getInstance().getUser().uid + "-";
        JSONObject own = new JSONObject();
        // Because the prefix ends in "-", uid "4" does not pick up "42-a". For example, with uid
        // "42" and input {"a":1}, "42-a" is stored and {"a":1} is returned, along with any other
        // "42-" entries. Empty input writes nothing and returns only the existing entries.
        for (Iterator<String> keys = sdkCache.json().keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith(prefix)) {
                own.put(key.substring(prefix.length()), sdkCache.json().get(key));
            }
        }
        return own.toString();
    }
}
