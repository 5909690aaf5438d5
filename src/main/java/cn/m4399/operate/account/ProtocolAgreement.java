/*
 * Decides whether login may go on based on protocol acceptance. checkAgreement compares the
 * protocol value stored in preferences with the one in the provider config. On a match it succeeds
 * at once; otherwise it fetches a notice from the server and shows AgreementDialog. The dialog's
 * buttons run server-named actions that settle the caller's listener. Accepting stores the value
 * and reports it to the server, and the static agreePending and retryCount fields let retryAgree
 * resend that report after network failures.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProtocolAgreement {
    /**
     * The dialog constructor sets this preference to true and the ok action sets it back to false,
     * so it stays true after cancel or kill_process.
     */
    public static final String KEY_NEED_AGREE = "key_need_agree";

    /**
     * Preference key for the protocol value last stored by the dialog. The cancel and ok actions
     * both write the current config value here.
     */
    static final String KEY_AUTH_AGREEMENT_PROTOCOL =
            "key_auth_agreement_protocol";
    private static final String NOTICE_URL =
            "https://sdk-api.example/openapiv2/protocol-notice.html";
    private static final String AGREE_URL =
            "https://sdk-api.example/openapiv2/protocol-agree.html";

    /**
     * Set when a report fails with a network error and cleared when a later report succeeds.
     * retryAgree resends only while it is set.
     */
    private static boolean agreePending;
    /**
     * Counts retryAgree resends for as long as the process lives and is never reset, so at most
     * three resends happen in total.
     */
    private static int retryCount;

    /**
     * A response counts as a success only with code 200 and a non-empty result. parse then reads
     * the title, the content, the read text and up to two buttons.
     */
    private static class ProtocolNotice implements ResponseModel {
        private String title;
        private String content;
        private String readText;
        /**
         * The button texts default to empty, and the dialog turns an empty text into a null label.
         */
        private String negativeText = "";
        private String positiveText = "";
        private String negativeFunc;
        private String positiveFunc;

        @Override
        public boolean isSuccess(int statusCode, JSONObject result) {
            return new JSONLint().
                    same(200, "code").
                    notEmpty("result").
                    on(result);
        }

        @Override
        public void parse(JSONObject result) {
            title = result.optString("title");
            content = result.optString("content");
            readText = result.optString("read");
            final JSONArray buttons = result.optJSONArray("buttons");
            if (buttons != null) {
                // With two or more buttons, the first is negative, the second is positive and any
                // extra ones are ignored; a single button becomes the positive one. For example,
                // [{name:No,func:cancel},{name:Yes,func:ok}] gives negative "cancel" and positive
                // "ok".
                if (buttons.length() > 1) {
                    JSONObject n = buttons.optJSONObject(0);
                    JSONObject p = buttons.optJSONObject(1);

                    negativeText = n.optString("name");
                    negativeFunc = n.optString("func");
                    positiveText = p.optString("name");
                    positiveFunc = p.optString("func");
                } else if (buttons.length() > 0) {
                    JSONObject p = buttons.optJSONObject(0);

                    positiveText = p.optString("name");
                    positiveFunc = p.optString("func");
                }
            }
        }
    }

    private static class AgreementDialog extends ActionDialog
            implements AlListener<String> {
        private final ProtocolNotice notice;

        /**
         * Runs the action the server named for the pressed button. cancel dismisses the dialog and
         * fails with code 1, kill_process dismisses it and fails with code 5, and any unknown name
         * does nothing and leaves the dialog open.
         */
        private static void handleAction(String actionFun, DialogInterface dialog,
                                         AlListener<Void> listener) {
            switch (actionFun) {
                case "cancel":
                    dialog.dismiss();
                    SdkPreference.set(KEY_AUTH_AGREEMENT_PROTOCOL,
                            SdkProvider.getInstance().getConfig().agreement.protocol);
                    listener.onFinished(new AlResult<>(1, false,
                            Res.string("m4399_ope_account_login_disagreement")));
                    break;
                case "ok":
                    // To report agree to server, network is need.
                    if (!AlChecker.isNetworkValid()) {
                        ActivityExt.toast(Res.string("m4399_ope_share_pic_down_error"));
                        return;
                    }

                    dialog.dismiss();

                    // User has agreed.
                    SdkPreference.set(KEY_AUTH_AGREEMENT_PROTOCOL,
                            SdkProvider.getInstance().getConfig().agreement.protocol);
                    SdkPreference.set(KEY_NEED_AGREE, false);
                    // After the preferences are stored, the provider is refreshed and the
                    // agreement is reported. The listener gets OK without waiting for that report,
                    // whose outcome only changes agreePending.
                    SdkProvider.getInstance().refresh();
                    // Report agreement to server.
                    reportAgreement(SdkProvider.getInstance().getConfig().agreement.protocol);

                    listener.onFinished(AlResult.OK);
                    break;
                case "kill_process":
                    dialog.dismiss();
                    // The listener receives code 5 and decides what quitting means, since nothing
                    // here ends the process.
                    listener.onFinished(new AlResult<>(
                            5, false, Res.string("m4399_ope_quit_game")));
                    break;
                default:
                    break;
            }
        }

        /**
         * Button texts are rendered as HTML. Building the dialog already sets KEY_NEED_AGREE to
         * true, before it is shown.
         */
        private AgreementDialog(final Activity activity,
                                final ProtocolNotice protocol,
                                final AlListener<Void> listener) {
            super(activity, new AbsDialog.Builder()
                    .layout(Res.layout("m4399_ope_account_agreement_dialog"))
                    .width(Res.dimen("m4399_dialog_width_medium"))
                    .negativeButton(TextUtils.isEmpty(protocol.negativeText) ? null :
                                    Html.fromHtml(protocol.negativeText),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    handleAction(protocol.negativeFunc, dialog,
                                            listener);
                                }
                            })
                    .positiveButton(TextUtils.isEmpty(protocol.positiveText) ? null :
                                    Html.fromHtml(protocol.positiveText),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    handleAction(protocol.positiveFunc, dialog,
                                            listener);
                                }
                            }));
            // The owner activity is what onFinished later hands to UrlRouter when a link is
            // tapped.
            setOwnerActivity(activity);
            notice = protocol;
            SdkPreference.set(KEY_NEED_AGREE, true);
        }

        @Override
        protected void initView() {
            MaxHeightScrollView msvRead =
                    findViewById(Res.id("m4399_ope_id_msv_read"));
            // Caps the read area at 70dp converted to pixels with the display density, so at
            // density 3 this is 210 px.
            msvRead.setMaxHeightIntValue((int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 70,
                    Res.resource().getDisplayMetrics()));

            AlignTextView title = findViewById(
                    Res.id("m4399_ope_id_atv_title"));
            AlignTextView content = findViewById(
                    Res.id("m4399_ope_id_atv_content"));
            AlignTextView read = findViewById(
                    Res.id("m4399_ope_id_atv_read"));

            // Fill
            title.setContent(notice.title, Res.color("m4399_ope_color_333333"), 4.5f,
                    16);
            content.setContent(notice.content, Res.color("m4399_ope_color_333333"),
                    4f, 14);
            read.setContent(notice.readText, Res.color("m4399_ope_color_666666"), 4f,
                    10);

            // Make link clickable
            title.setOnALabelClick(this);
            // Together with the title above, all three views report tapped links to this dialog's
            // onFinished.
            content.setOnALabelClick(this);
            read.setOnALabelClick(this);
        }

        @Override
        public void onFinished(AlResult<String> result) {
            // result.data() is the tapped link, which is routed using the owner activity and this
            // dialog.
            UrlRouter.route(getOwnerActivity(), this, result.data());
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Hide the placeholder, then show it again after a short delay.
            final View ph = findViewById(
                    Res.id("m4399_ope_id_agreement_placeholder"));
            ph.setVisibility(View.GONE);
            // This runs on every focus change, gained or lost, so the placeholder vanishes for 500
            // ms each time.
            ph.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ph.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

    /**
     * Resends the stored protocol value only after a network failure and while fewer than three
     * resends have been made. The count rises right after the request is queued, before its result
     * arrives.
     */
    static void retryAgree() {
        if (agreePending && retryCount < 3) {
            reportAgreement(SdkPreference.get(KEY_AUTH_AGREEMENT_PROTOCOL,
                    ""));
            retryCount++;
        }
    }

    static void checkAgreement(final Activity activity,
                               final AlListener<Void> listener) {
        String userMd5 =
                SdkPreference.get(KEY_AUTH_AGREEMENT_PROTOCOL, "");
        ProviderConfig provider = SdkProvider.getInstance().getConfig();

        // A missing config or missing agreement data fails with code 1, the same result a user
        // gets by declining.
        if (provider == null) {
            listener.onFinished(new AlResult<>(1,
                    false, Res.string("m4399_ope_account_login_disagreement")));
            return;
        }

        ProviderConfig.Agreement p = provider.agreement;

        if (p == null) {
            listener.onFinished(new AlResult<>(1,
                    false, Res.string("m4399_ope_account_login_disagreement")));
            return;
        }

        // An empty stored value never counts as agreed, even when the config value is also empty,
        // so such a user always gets the notice request.
        String configMd5 = p.protocol;

        // Go on if user has agreed.
        if (!TextUtils.isEmpty(userMd5) && userMd5.equals(configMd5)) {
            listener.onFinished(AlResult.OK);
            return;
        }

        // Try to show dialog to notify user to agree with changed protocols.
        HashMap<String, String> params = SdkProvider.getInstance().commonParams();
        // The request carries type 1 and the user's stored protocol value, which is empty if
        // nothing was stored.
        params.put("type", "1");
        params.put("protocol", userMd5);
        Request.post().api(NOTICE_URL).body(params).execute(
                ProtocolNotice.class, new AlListener<ProtocolNotice>() {
                    @Override
                    public void onFinished(AlResult<ProtocolNotice> result) {
                        if (result.success()) {
                            new AgreementDialog(activity,
                                    result.data(), listener
                            ).show();
                        } else {
                            // When no notice can be shown, a result code of 200 still lets login
                            // continue, while any other code such as 500 yields AlResult.BAD.
                            listener.onFinished(
                                    result.code() == 200 ? AlResult.OK : AlResult.BAD
                            );
                        }
                    }
                });
    }

    /**
     * Posts the protocol value with the current user id. Success clears agreePending, a network
     * error sets it, and other failures leave it as it was.
     */
    static void reportAgreement(String protocol) {
        HashMap<String, String> body = SdkProvider.getInstance().commonParams();
        body.put("protocol", protocol);
        body.put("uid", SdkProvider.getInstance().getUser().uid);

        Request.post().api(AGREE_URL).body(body).execute(
                new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        if (result.success()) {
                            agreePending = false;
                        } else if (result.isNetworkError()) {
                            agreePending = true;
                            // Resends chain only after retryAgree has run once. At count 0 the
                            // first network failure just sets the flag; after one external
                            // retryAgree the count is 1, and further network failures resend until
                            // it reaches 3.
                            if (retryCount > 0) {
                                retryAgree();
                            }
                        }
                    }
                });
    }
}
